/*
 * Turns the action column of the application table into clickable labels for setting up, updating,
 * deleting and opening an app. One panel with four labels is returned for every edited cell. A
 * click reads the app name from column 0 of the table's selected row and hands it to the matching
 * Manager method, or opens a browser for the enter label. Opening needs the service to be running,
 * while the other three actions need it to be stopped.
 */
package com.pelromex.erp.manager;

import com.pelromex.erp.manager.util.Convert;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

public class ButtonCellEditor extends DefaultCellEditor {

	private JTable ptable;
	private Manager pframe;

	private JPanel panel;
	private JLabel lblConfig;
	private JLabel lblUpdate;
	private JLabel lblDelete;
	private JLabel lblEnter;
	private Desktop desktop = Desktop.getDesktop();

	/**
	 * @return the lblEnter
	 */
	public JLabel getLblEnter() {
		return lblEnter;
	}

	public ButtonCellEditor(JTable table, Manager frame) {
		// DefaultCellEditor needs a component to wrap, and the check box serves only that purpose,
		// since getTableCellEditorComponent returns the label panel instead.
		super(new JCheckBox());
		// Editing starts on a single click, so one click on a cell installs the label panel.
		this.setClickCountToStart(1);
		ptable = table;
		pframe = frame;

		initPanel();
		initLabels();

		panel.add(lblConfig);
		panel.add(lblUpdate);
		panel.add(lblDelete);
		panel.add(lblEnter);

	}

	private class LabelClickListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			Object source = e.getSource();
			if (source instanceof JLabel) {
				JLabel label = (JLabel) source;
				// The row comes from the table's selection, not from the cell being edited, so it
				// relies on the click having selected that row.
				int rowIndex = ptable.getSelectedRow();
				String appName = Convert.getString(ptable.getValueAt(
						rowIndex, 0), "");
				// Labels are told apart by the names set in initLabels, so a renamed label stops
				// dispatching.
				if ("enter".equals(label.getName())) {

					if (!pframe.isStart()) {
						JOptionPane.showMessageDialog(null, "请启动服务后,进行此操作!");
						return;
					}

					try {
						// For web port 8080 and app erp, the browser opens path /erp on localhost
						// port 8080.
						String uri = "http://localhost:"
								+ AppConfig.getWebPort() + "/" + appName;
						desktop.browse(new URI(uri));
					} catch (Exception e1) {
						JOptionPane.showMessageDialog(null, "请检查网络连接是否正常!");
					}
				} else {

					if (pframe.isStart()) {
						JOptionPane.showMessageDialog(null, "服务已启动,如进行此操作,请先停止服务!");
						return;
					}
					// Each name is checked on its own, and a name matching none of them does
					// nothing.
					if ("config".equals(label.getName())) {
						pframe.configApp(appName);
					}
					if ("update".equals(label.getName())) {
						pframe.updateApp(appName);
					}
					if ("delete".equals(label.getName())) {
						pframe.deleteApp(appName);
					}
				}
			}
		}
	}

	private void initLabels() {
		lblConfig = new JLabel("设置");
		lblConfig.setName("config");
		lblConfig.setBorder(BorderFactory
				.createLineBorder(Color.gray));
		lblConfig.setPreferredSize(new Dimension(30, 18));
		lblConfig.addMouseListener(new LabelClickListener());
		lblConfig.setCursor(new Cursor(Cursor.HAND_CURSOR));

		lblUpdate = new JLabel("更新");
		lblUpdate.setName("update");
		lblUpdate.setBorder(BorderFactory
				.createLineBorder(Color.gray));
		lblUpdate.setPreferredSize(new Dimension(30, 18));
		lblUpdate.addMouseListener(new LabelClickListener());
		lblUpdate.setCursor(new Cursor(Cursor.HAND_CURSOR));

		lblDelete = new JLabel("删除");
		lblDelete.setName("delete");
		lblDelete.setBorder(BorderFactory
				.createLineBorder(Color.gray));
		lblDelete.setPreferredSize(new Dimension(30, 18));
		lblDelete.addMouseListener(new LabelClickListener());
		lblDelete.setCursor(new Cursor(Cursor.HAND_CURSOR));

		lblEnter = new JLabel("进入");
		lblEnter.setName("enter");
		lblEnter.setBorder(BorderFactory
				.createLineBorder(Color.gray));
		lblEnter.setPreferredSize(new Dimension(30, 18));
		lblEnter.addMouseListener(new LabelClickListener());
		lblEnter.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// The enter label starts hidden and is reachable through getLblEnter.
		lblEnter.setVisible(false);
	}

	private void initPanel() {
		panel = new JPanel();
		panel.setBackground(Color.white);
		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 2));
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {

		return panel;
	}
}
