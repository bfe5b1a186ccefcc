/*
 * Draws the action column of the application table as the same four bordered labels the button
 * editor uses, but without click listeners, so cells look alike whether or not they are being
 * edited. One panel is built once and returned for every row, whatever the value or selection
 * state.
 */
package com.pelromex.erp.manager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ButtonCellRender implements TableCellRenderer {

	private JPanel panel;
	private JLabel lblConfig;
	private JLabel lblUpdate;
	private JLabel lblDelete;
	private JLabel lblEnter;

	/**
	 * @return the lblEnter
	 */
	public JLabel getLblEnter() {
		return lblEnter;
	}

	public ButtonCellRender() {

		initPanel();
		initLabels();

		panel.add(lblConfig);
		panel.add(lblUpdate);
		panel.add(lblDelete);
		panel.add(lblEnter);
	}

	private void initLabels() {
		lblConfig = new JLabel("设置");
		lblConfig.setBorder(BorderFactory
				.createLineBorder(Color.gray));
		lblConfig.setPreferredSize(new Dimension(30, 18));

		lblUpdate = new JLabel("更新");
		lblUpdate.setBorder(BorderFactory
				.createLineBorder(Color.gray));
		lblUpdate.setPreferredSize(new Dimension(30, 18));

		lblDelete = new JLabel("删除");
		lblDelete.setBorder(BorderFactory
				.createLineBorder(Color.gray));
		lblDelete.setPreferredSize(new Dimension(30, 18));

		lblEnter = new JLabel("进入");
		lblEnter.setBorder(BorderFactory
				.createLineBorder(Color.gray));
		lblEnter.setPreferredSize(new Dimension(30, 18));
		// Hidden to match the editor's enter label. The two are separate objects, so changing one
		// through its getLblEnter leaves the other as it was.
		lblEnter.setVisible(false);
	}

	private void initPanel() {
		panel = new JPanel();
		panel.setBackground(Color.white);
		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 2));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		return panel;
	}

}
