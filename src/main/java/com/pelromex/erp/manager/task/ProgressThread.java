/*
 * Deletes an application directory on a background thread while a Swing ProgressMonitor shows the
 * percentage done. run measures the total size, then deleteApp walks the tree depth first. It
 * deletes each file and adds its length to delSize before removing the emptied directory. When
 * done, run refreshes the Manager's table and, if fewer bytes were deleted than measured, asks the
 * user to restart first.
 */
package com.pelromex.erp.manager.task;

import com.pelromex.erp.manager.Manager;
import com.pelromex.erp.manager.util.AppUtil;
import com.pelromex.erp.manager.util.Convert;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

/** 删除应用文件线程 */
public class ProgressThread extends Thread {
	private String filePath;
	private ProgressMonitor monitor;
	private Manager manager;
	private long fileSize = 0;
	private long delSize = 0;
	int min = 0;
	int max = 100;

	public ProgressThread(JFrame owner, String filePath) {
		this.filePath = filePath;
		this.manager = (Manager) owner;
		monitor = new ProgressMonitor(owner, "正在删除应用．．．", "Not Started", min, max);// 进度条显示对话框实例化。
	}

	public void run() {
		synchronized (filePath) {
			File file = new File(filePath);
			if (!file.exists()) {
				JOptionPane.showMessageDialog(null, "应用不存在");
				return;
			}

			fileSize = AppUtil.getDirSize(filePath, "");
			deleteApp(filePath);
			monitor.setProgress(max);
			manager.updateTable();
			if (delSize != fileSize)
				JOptionPane.showMessageDialog(null, "请重启软件,再删除此应用...");
		}
	}

	public void deleteApp(String filePath) {
		try {
			// Checked on every recursive call, so cancelling stops any further deletion.
			if (monitor.isCanceled()) {
				return;
			}

			File file = new File(filePath);
			if (file == null || !file.exists()) {
				JOptionPane.showMessageDialog(null, "应用不存在");
			}

			if (file.isFile()) {
				long length = file.length();
				if (file.delete()) {
					delSize += length;
					// Percent of bytes deleted: for example, 250 of 1000 gives 25. Math.max keeps
					// an empty tree from dividing by zero.
					int proValue = Convert.getInt(delSize * 100 / Math.max(fileSize, 1));
					monitor.setProgress(proValue);
					monitor.setNote(proValue + "%");
				}
			} else {
				File[] arrFiles = file.listFiles();
				if (arrFiles.length > 0) {
					for (int i = 0; i < arrFiles.length; i++) {
						deleteApp(arrFiles[i].getAbsolutePath());
					}
				}
				file.delete();
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "应用删除失败");
		}
	}
}
