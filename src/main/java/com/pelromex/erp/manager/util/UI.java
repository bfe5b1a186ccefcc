/*
 * Creates Swing widgets with fixed sizes, so rows made of a left-aligned panel, a 70-pixel caption
 * and a 390-pixel value label line up.
 */
package com.pelromex.erp.manager.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class UI {
	public static JPanel newPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 2));
		return panel;
	}

	public static JLabel newLable(String text) {
		JLabel label = new JLabel(text);
		label.setPreferredSize(new Dimension(70, 20));
		return label;
	}

	public static JLabel newValueLable(String text) {
		JLabel label = new JLabel(text);
		label.setPreferredSize(new Dimension(390, 20));
		label.setForeground(Color.blue);
		label.setBackground(Color.white);
		// Without opacity the white background would not be painted.
		label.setOpaque(true);
		return label;
	}
}
