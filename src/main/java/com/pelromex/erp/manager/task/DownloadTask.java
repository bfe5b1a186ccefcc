/*
 * Downloads one version's file over HTTP to fileName and reports progress through a
 * DownloadListener: step 0 for connecting, 1 for start, 2 for progress, 3 for completion and -1
 * for errors. Bytes go into a sibling .temp file, which is copied to the target only after the
 * whole body is read. If the target already exists, the download is skipped. The finally block
 * closes the streams, deletes the temp file and calls setFinished on every path.
 */
package com.pelromex.erp.manager.task;

import com.pelromex.erp.manager.AppConfig;
import com.pelromex.erp.manager.event.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/** 下载任务线程 */
public class DownloadTask extends Task {
	private int version;
	// 文件名
	private String fileName;
	// 下载监听器
	private DownloadListener listener;

	public DownloadTask(int version, String fileName, DownloadListener listener) {
		this.version = version;
		this.fileName = fileName;
		this.listener = listener;
	}

	public void run() {
		int len = 0;
		// Starting at 100 makes the first chunk trigger a progress report; count then resets to 1
		// and reaches 101 again after 100 more reads, so a report follows every 100 reads of up to
		// 1024 bytes.
		int count = 100;
		long fileSize = 0;
		long downSize = 0;
		URL url = null;
		InputStream input = null;
		OutputStream out = null;
		File file = null;
		File tempFile = null;

		try {
			file = new File(fileName);
			if (file.exists()) {
				fileSize = file.length();
				downSize = fileSize;
				listener.step(1, fileSize, downSize, "补丁文件已存在,跳过下载步骤!");
				listener.step(2, fileSize, downSize, "");
				listener.step(3, fileSize, downSize, "文件下载完成！");
				return;
			}

			String updateUrl = AppConfig.getDownloadUrl(version);
			url = new URL(updateUrl);
			listener.step(0, fileSize, downSize, "开始连接下载服务器【" + url + "】...");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			// 获取下载文件长度
			fileSize = connection.getContentLength();
			// getContentLength gives -1 when the server sends no length, and that is treated as an
			// empty file.
			if (fileSize <= 0) {
				listener.step(-1, fileSize, downSize, "服务端返回文件为空");
				return;
			}

			downSize = 0;
			listener.step(1, fileSize, downSize, "已找到文件，开始下载...");
			input = connection.getInputStream();
			tempFile = new File(fileName + ".temp");
			out = new FileOutputStream(tempFile);

			byte[] buf = new byte[1024];
			do {
				if ((len = input.read(buf)) <= 0) {
					break;
				}
				count++;
				downSize += len;
				out.write(buf, 0, len);
				if (count > 100) {
					listener.step(2, fileSize, downSize, "");
					count = 1;
				}
				if (stoped) {
					throw new Exception("下载操作被取消");
				}
			} while (true);
			out.close();
			FileUtils.copyFile(tempFile, file);
			listener.step(2, fileSize, downSize, "");
			listener.step(3, fileSize, downSize, "文件下载完成！");
		} catch (Exception e) {
			listener.step(-1, fileSize, downSize, e.getMessage());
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
			// 执行完成标记
			this.setFinished();
		}
	}
}
