/*
 * Fetches the latest update package and installs it into the named application. download asks
 * UpdateUtil for the server version and the package name. It then either reuses an existing
 * package file or streams the package over HTTP through a .temp file, reporting steps 0 to 3 like
 * DownloadTask and returning true only on success. run installs through UpdateUtil.update only
 * when download returns true: step 4 comes before installing, 5 on success and -1 on failure. run
 * then calls setFinished.
 */
package com.pelromex.erp.manager.task;

import com.pelromex.erp.manager.AppConfig;
import com.pelromex.erp.manager.event.DownloadListener;
import com.pelromex.erp.manager.util.UpdateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/** 下载补丁安装包 */
public class OnlineSetupTask extends Task {
	private String appName;
	private int version;
	private String updateFileName;
	private DownloadListener listener;

	public OnlineSetupTask(String appName, DownloadListener listener) {
		this.appName = appName;
		this.listener = listener;
	}

	/**
	 * Any caught failure reports step -1 with a message and makes this return false; returning
	 * from inside the try still runs the finally block, which removes the temp file.
	 */
	private boolean download() {
		int sVersion = 0;
		int lVersion = 0;
		try {
			sVersion = UpdateUtil.getServerVersion();
		} catch (Exception e) {
			listener.step(-1, 0, 0, "获取服务端最新版本失败!");
			return false;
		}
		updateFileName = UpdateUtil.getUpdateFileName(lVersion, sVersion);

		int len = 0;
		int count = 100;
		long fileSize = 0;
		long downSize = 0;
		URL url = null;
		InputStream input = null;
		OutputStream out = null;
		File file = null;
		File tempFile = null;

		try {
			file = new File(updateFileName);
			if (file.exists()) {
				fileSize = file.length();
				downSize = fileSize;
				listener.step(1, fileSize, downSize, "补丁文件已存在,跳过下载步骤!");
				listener.step(2, fileSize, downSize, "");
				listener.step(3, fileSize, downSize, "文件下载完成！");
				return true;
			}

			String updateUrl = AppConfig.getDownloadUrl(version);
			url = new URL(updateUrl);
			listener.step(0, fileSize, downSize, "开始连接下载服务器【" + url + "】...");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			// 获取下载文件长度
			fileSize = connection.getContentLength();
			if (fileSize <= 0) {
				listener.step(-1, fileSize, downSize, "服务端返回文件为空");
				return false;
			}

			downSize = 0;
			listener.step(1, fileSize, downSize, "已找到文件，开始下载...");
			input = connection.getInputStream();
			tempFile = new File(updateFileName + ".temp");
			out = new FileOutputStream(tempFile);

			byte[] buf = new byte[1024];
			do {
				if ((len = input.read(buf)) <= 0) {
					break;
				}
				count++;
				downSize += len;
				out.write(buf, 0, len);
				// Progress is throttled: count starts at 100, so the first read reports, and after
				// that one report follows every 100 reads.
				if (count > 100) {
					listener.step(2, fileSize, downSize, "");
					count = 1;
				}
				// Cancellation through end is polled once per chunk and surfaces as an exception,
				// so it reports step -1 and download returns false.
				if (stoped) {
					throw new Exception("下载操作被取消");
				}
			} while (true);
			out.close();
			FileUtils.copyFile(tempFile, file);
			listener.step(2, fileSize, downSize, "");
			listener.step(3, fileSize, downSize, "文件下载完成！");
			return true;
		} catch (Exception e) {
			listener.step(-1, fileSize, downSize, "下载失败:" + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			try {
				if (tempFile != null) {
					tempFile.delete();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	public void run() {
		if (download()) {
			try {
				listener.step(4, 0, 0, "补丁下载完毕，开始安装...");
				UpdateUtil.update(updateFileName, appName);
				listener.step(5, 0, 0, "安装成功!");
			} catch (Exception e) {
				listener.step(-1, 0, 0, "安装失败:" + e.getMessage());
			}
		}

		// 执行完成标记
		this.setFinished();
	}

}
