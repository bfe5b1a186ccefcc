/*
 * Installs an application by copying a source directory tree into a destination and reporting
 * progress through a DownloadListener. run checks the source, measures its size and then calls
 * copyDir, which recurses into subdirectories and adds each copied file's length to downSize. Step
 * 0 marks measuring, 1 the copy start, 2 each copied file, 3 completion and -1 an error. run calls
 * setFinished on each of its return paths.
 */
package com.pelromex.erp.manager.task;

import com.pelromex.erp.manager.event.DownloadListener;
import com.pelromex.erp.manager.util.AppUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

/** 安装应用文件线程 */
public class CopySetupTask extends Task {
	private String sourceDir;
	private String destDir;
	private DownloadListener listener;
	private long fileSize = 0;
	private long downSize = 0;
	/**
	 * Entry names left out of the copy, matched exactly against each file or directory name at
	 * every depth.
	 */
	private String[] filter = { "log", "words", "supplier_files", "photo" };

	public String getDestDir() {
		return destDir;
	}

	public CopySetupTask(String sourceDir, String destDir, DownloadListener listener) {
		this.sourceDir = sourceDir;
		this.destDir = destDir;
		this.listener = listener;
	}

	public void run() {
		File source = new File(sourceDir);
		if (!source.exists()) {
			JOptionPane.showMessageDialog(null, "所选应用不存在");
			this.setFinished();
			return;
		}
		if (!source.canRead()) {
			JOptionPane.showMessageDialog(null, "所选应用不可读");
			this.setFinished();
			return;
		}

		listener.step(0, fileSize, downSize, "正在统计应用大小...");
		fileSize = AppUtil.getDirSize(sourceDir, Arrays.toString(filter));

		listener.step(1, fileSize, downSize, "开始复制应用文件...");
		copyDir(sourceDir, destDir);
		// The final step is reported only when the bytes copied equal the destination's measured
		// size; otherwise the task finishes without step 3.
		if (downSize == AppUtil.getDirSize(destDir, "")) {
			listener.step(3, fileSize, downSize, "应用安装完成!");
		}

		// 执行完成标记
		this.setFinished();
	}

	public void copyDir(String sourceDir, String destDir) {
		try {
			File oriFile = new File(sourceDir);
			File objFile = new File(destDir);
			if (!objFile.exists()) {
				objFile.mkdirs();
			}
			File[] afiles = oriFile.listFiles(new FileFilter() {

				public boolean accept(File file) {
					if (Arrays.asList(filter).contains(file.getName())) {
						return false;
					} else {
						return true;
					}
				}
			});
			for (int i = 0; i < afiles.length; i++) {
				// 被外部强制终止
				if (stoped) {
					return;
				}
				File file = afiles[i];
				if (file.isFile()) {
					File objchildFile = new File(destDir + "/" + file.getName());
					FileUtils.copyFile(file, objchildFile);
					downSize += file.length();
					listener.step(2, fileSize, downSize, "");
				} else {
					copyDir(sourceDir + "/" + file.getName(), destDir + "/" + file.getName());
				}
			}
		} catch (Exception e) {
			// listFiles returns null when the source is not a readable directory, so that case
			// also lands here; end sets stoped so the enclosing recursive calls return at their
			// next check.
			listener.step(-1, fileSize, downSize, e.getMessage());
			this.end();
		}
	}
}
