/*
 * Shows the application title, read from AppConfig.getAppTitle, in a read-only text pane inside a
 * scroll pane, with one button underneath that disposes the dialog.
 */
package com.pelromex.erp.manager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class AboutDialog extends JDialog {
	private JButton btnCancel;
	private JDialog self;

	public AboutDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		setSize(420, 350);
		setLocationRelativeTo(null);
		this.setLayout(new FlowLayout(FlowLayout.RIGHT, 6, 5));

		// Kept so the anonymous listener can dispose the dialog, because this inside the listener
		// means the listener itself.
		self = this;
		JTextPane textPane = new JTextPane();
		textPane.setEditable(false);
		textPane.setText(AppConfig.getAppTitle());
		JScrollPane scrollPane = new JScrollPane(textPane);
		scrollPane.setPreferredSize(new Dimension(400, 260));
		getContentPane().add(scrollPane);

		// The 3000-pixel strut is wider than the dialog, so FlowLayout wraps and the button lands
		// alone on the next row at the right edge.
		getContentPane().add(Box.createHorizontalStrut(3000));
		btnCancel = new JButton("确 定");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				self.dispose();
			}
		});
		getContentPane().add(btnCancel);

	}
}
