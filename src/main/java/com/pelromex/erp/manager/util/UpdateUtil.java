/*
 * Updates web apps installed under the configured web root from zip patches. The local version is
 * read from each app's version.properties and the database name from WEB-INF/jdbc.properties. The
 * server version and update log come over HTTP from AppConfig URLs. update unpacks a patch into
 * the app folder, and getPatchVersion reads the version stored inside a patch in the same
 * properties format.
 */
package com.pelromex.erp.manager.util;

import com.pelromex.erp.manager.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class UpdateUtil {
	public static String getUpdateFileName(int localVersion,
			int serverVersion) {
		// Names the patch after both versions, so 3 and 5 give <work>/update/update.3.5.zip. It
		// also creates the update folder so a download can be written there.
		String updateFileName = AppUtil.getWorkPath("update/update."
				+ localVersion + "." + serverVersion + ".zip");
		File updateRoot = new File(updateFileName);
		if (!updateRoot.getParentFile().exists()) {
			updateRoot.getParentFile().mkdirs();
		}
		return updateFileName;
	}

	public static String getLocalAppPath(String appName) {
		return AppConfig.getWebRoot() + appName + "/";
	}

	public static int getLocalVersion(String appName) {
		// 0 means no version: the file is missing, has no value, or cannot be read or parsed.
		int version = 0;
		String filePath = getLocalAppPath(appName)
				+ "version.properties";
		File versionFile = new File(filePath);

		FileInputStream fis = null;
		if (versionFile.exists()) {
			try {
				fis = new FileInputStream(versionFile);
				Properties prop = new Properties();
				prop.load(fis);
				fis.close();
				String value = prop.getProperty("version");
				
				if (value != null && !"".equals(value)) {
					version = Integer.parseInt(prop.getProperty("version"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return version;
	}

	public static String getDbName(String appName) {
		String dbName = "";
		String filePath = getLocalAppPath(appName)
				+ "/WEB-INF/jdbc.properties";
		File jdbcFile = new File(filePath);

		FileInputStream fis = null;
		if (jdbcFile.exists()) {
			try {
				fis = new FileInputStream(jdbcFile);
				Properties prop = new Properties();
				prop.load(fis);
				fis.close();
				String value = prop.getProperty("jdbc.url");
				if (value != null && !"".equals(value)) {
					String[] arr = value.split(";");
					for (String string : arr) {
						if (string.contains("databasename")) {
							dbName = string.split("=")[1];
						}
					}
					return dbName;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dbName;
	}

	public static int getServerVersion() {
		String versionUrl = AppConfig.getVersionUrl();
		int version = 0;
		try {
			URL url = new URL(versionUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(6000);
			connection.connect();
			// The version is taken from the response's content length, not its body. -1 marks a
			// failed request, and a 6-second limit applies to both connecting and reading.
			version = connection.getContentLength();
		} catch (Exception e) {
			e.printStackTrace();
			version = -1;
		}
		return version;
	}

	public static String getUpdateLog(int version) {
		try {
			String updateUrl = AppConfig.getLogUrl(version);
			URL url = new URL(updateUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.connect();
			long fileSize = connection.getContentLength();
			
			// An empty log or one of unknown length (-1) returns "" without reading, the same
			// result as any failure.
			if (fileSize <= 0) {
				return "";
			}
			
			StringBuilder sb = new StringBuilder();
			InputStreamReader streamReader = new InputStreamReader(connection
					.getInputStream(), "utf-8");
			BufferedReader reader = new BufferedReader(streamReader);
			String data = "";
			while ((data = reader.readLine()) != null) {
				sb.append(data + "\n");
			}
			reader.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void update(String patchFileName, String appName)
			throws Exception {

		File updateFile = new File(patchFileName);
		if (!updateFile.exists()) {
			throw new Exception("补丁文件【" + patchFileName + "】不存在!");
		}

		String appPath = getLocalAppPath(appName);
		File appRoot = new File(appPath);
		if (!appRoot.exists()) {
			appRoot.mkdirs();
		}

		byte[] buf = new byte[1024];
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(updateFile, AppConfig.ZIP_ENCODEING);
			Enumeration<ZipEntry> enumeration = zipFile.getEntries();
			ZipEntry zipEntry = null;

			// A trailing separator is added so the prefix check below cannot match a sibling
			// folder whose name only starts with the app name.
			String rootPath = appRoot.getCanonicalPath();
			if (!rootPath.endsWith(File.separator)) {
				rootPath += File.separator;
			}

			String fileName;
			File objFile;
			OutputStream outputStream;
			InputStream inputStream;
			int len;

			while (enumeration.hasMoreElements()) {
				zipEntry = enumeration.nextElement();
				fileName = zipEntry.getName();
				// Drops the first path segment, so "patch/WEB-INF/web.xml" is written to
				// WEB-INF/web.xml. A name without '/' is kept whole, because indexOf gives -1.
				fileName = fileName.substring(fileName.indexOf("/") + 1);
				
				System.out.println("更新文件:" + fileName);
				objFile = new File(appPath + fileName);

				String objPath = objFile.getCanonicalPath();
				// An entry that resolves outside the app folder stops the update with an
				// IOException. Files already written stay in place.
				if (!objPath.startsWith(rootPath)
						&& !(objPath + File.separator).equals(rootPath)) {
					throw new IOException("补丁文件中的路径无效:" + fileName);
				}

				if (zipEntry.isDirectory()) {
					if (!objFile.exists()) {
						objFile.mkdirs();
					}
					continue;
				}

				if (!objFile.getParentFile().exists()) {
					objFile.getParentFile().mkdirs();
				}

				outputStream = new FileOutputStream(objFile);
				inputStream = zipFile.getInputStream(zipEntry);
				// Closes both streams for each entry even if a write fails.
				try {
					while ((len = inputStream.read(buf)) > 0) {
						outputStream.write(buf, 0, len);
					}
				} finally {
					outputStream.close();
					inputStream.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "文件更新失败!");
			throw e;
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}

	}

	public static String getPatchVersion(String patchFileName) {

		File patchFile = new File(patchFileName);
		if (!patchFile.exists()) {
			JOptionPane.showMessageDialog(null, "补丁文件不存在!");
		}

		ZipFile zipFile = null;
		InputStream is = null;
		try {
			zipFile = new ZipFile(patchFile, AppConfig.ZIP_ENCODEING);
			Enumeration<ZipEntry> enumeration = zipFile.getEntries();
			ZipEntry zipEntry = null;

			String fileName;

			while (enumeration.hasMoreElements()) {
				zipEntry = enumeration.nextElement();
				fileName = zipEntry.getName();
				fileName = fileName.substring(fileName.indexOf("/") + 1);
				// Uses the first entry named version.properties, ignoring case, after its first
				// path segment is dropped. Returns null if no such entry exists or reading fails.
				if (!"version.properties".equalsIgnoreCase(fileName)) {
					continue;
				}
				
				is = zipFile.getInputStream(zipEntry);
				Properties prop = new Properties();
				prop.load(is);
				return prop.getProperty("version");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return null;
	}
}
