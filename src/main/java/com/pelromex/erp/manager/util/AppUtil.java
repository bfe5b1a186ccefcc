/*
 * Static helpers for the manager: timestamped console logging, paths built on the process's
 * current directory, port checks, an HTTP download with progress output, app folder creation and
 * recursive size totals. The path methods chain: getAppPath("erp") gives the canonical current
 * directory plus "webapps/erp/".
 */
package com.pelromex.erp.manager.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

public class AppUtil {
	public static void info(String msg) {
		System.out.println(Convert.getDateTimeString() + ":" + msg);
	}
	
	public static void err(String msg) {
		System.err.println(Convert.getDateTimeString() + ":" + msg);
	}

	public static String getWorkPath() {
		return getWorkPath("");
	}

	/**
	 * If canonicalization fails, the absolute path is used instead. A slash is added only when
	 * neither separator ends the path, so from /opt/m the call getWorkPath("update/x.zip") gives
	 * /opt/m/update/x.zip.
	 */
	public static String getWorkPath(String subFile) {
		String workPath = "";
		try {
			workPath = new File(".").getCanonicalPath();
		} catch (Exception e) {
			workPath = new File(".").getAbsolutePath();
		}

		if (!workPath.endsWith("\\") && !workPath.endsWith("/")) {
			workPath += "/";
		}
		workPath += subFile;

		return workPath;
	}

	public static String getWebRoot() {
		return getWorkPath("webapps/");
	}

	public static String getAppPath(String appName) {
		return getWebRoot() + appName + "/";
	}

	/**
	 * Tests the port by binding a socket and closing it at once. Any failure, whether the port is
	 * in use or out of range, gives false.
	 */
	public static boolean isPortFree(int port) {
		try {
			ServerSocket serverSocket = new ServerSocket(port);
			serverSocket.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Accepts only 1 to 65535 inclusive.
	 */
	public static boolean validatePort(int port) {
		if (port <= 0 || port > 65535) {
			return false;
		}
		return true;
	}

	public static void download(String serverUrl, int version,
			String objFileName) throws Exception {
		InputStream input = null;
		OutputStream out = null;

		try {
			// The version is appended with '&', so serverUrl must already carry a query string.
			URL url = new URL(serverUrl + "&version=" + version);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.connect();
			long fileSize = connection.getContentLength();

			// A reported length of -1 (unknown) is rejected here along with zero, before any file
			// is created.
			if (fileSize <= 0) {
				throw new Exception("文件内容为空！");
			}

			// 总共下载了多少
			long downSize = 0;
			input = connection.getInputStream();
			File file = new File(objFileName);
			out = new FileOutputStream(file);
			int len = 0;
			// Starting at 100 makes the first read print progress. After each print the count
			// resets to 1, so the next line comes after another 100 reads.
			int count = 100;
			byte[] buf = new byte[1024];

			while ((len = input.read(buf)) > 0) {
				count++;
				downSize += len;
				out.write(buf, 0, len);

				if (count > 100) {
					System.out.println("总大小:"
							+ Convert.round((fileSize * 1.0 / 1024 / 1024), 3)
							+ "M,已下载:"
							+ Convert.round((downSize * 1.0 / 1024 / 1024), 3)
							+ "M,百分比:"
							+ Convert.round((downSize * 100.0 / fileSize), 2));
					count = 1;
				}
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void downloadAndUpdate(String serverUrl, int version,
			String appName) throws Exception {

	}

	public static void setup(String appName) throws Exception {
		String appPath = getAppPath(appName);

		File appRoot = new File(appPath);
		if (appRoot.exists()) {
			throw new Exception("应用【" + appName + "】已经存在!");
		}

		appRoot.mkdirs();
	}

	/**
	 * Sums file lengths recursively. A missing path counts as 0.
	 */
	public static long getDirSize(String filePath, final String filter) {
		long size = 0;
		File file = new File(filePath);

		if (file.exists()) {
			if (file.isDirectory()) {
				File childrens[] = file.listFiles(new FileFilter() {
					public boolean accept(File file) {
						// The filter is split on runs of brackets, commas and spaces, so "[logs,
						// tmp]" skips entries named logs or tmp at any depth.
						if (Arrays.asList(filter.split("[\\[\\], ]+")).contains(file.getName())) {
							return false;
						}
						return true;
					}
				});

				for (File child : childrens) {
					size += getDirSize(child.getAbsolutePath(), filter);
				}
			} else {
				size += file.length();
			}
		}

		return size;
	}
}
