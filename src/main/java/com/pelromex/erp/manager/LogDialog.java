/*
 * Read-only dialog that shows the text from UpdateUtil.getUpdateLog(0) in a scrolling text pane.
 * The left-aligned FlowLayout keeps the scroll pane at its preferred 500 by 360 size inside the
 * 520 by 420 window.
 */
package com.pelromex.erp.manager;

import com.pelromex.erp.manager.util.UpdateUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class LogDialog extends JDialog{

	public LogDialog(Frame owner,String title, boolean modal) {
		super(owner,title,modal);
		setSize(520, 420);
		setLocationRelativeTo(null);
		
		setLayout(new FlowLayout(FlowLayout.LEFT, 6, 5));
		JTextPane textPane = new JTextPane();
		textPane.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(textPane);
		scrollPane.setPreferredSize(new Dimension(500, 360));
		getContentPane().add(scrollPane);
		
		textPane.setText(UpdateUtil.getUpdateLog(0));
	}

}
