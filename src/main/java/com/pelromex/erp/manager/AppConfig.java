/*
 * Holds the manager's settings in two Properties sets that the static block loads once. The config
 * set is read from config.properties in the work path, or created there, and saveConfig rewrites
 * it. The appConfig set is only read, from tomcat/app.properties. Getters read these sets and fall
 * back to defaults for the ports and the update address. The update URLs join the update address,
 * a path and the app name.
 */
package com.pelromex.erp.manager;

import com.pelromex.erp.manager.util.AppUtil;
import com.pelromex.erp.manager.util.Convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class AppConfig {
	/** * 压缩包名称编码方式 */

	public static String ZIP_ENCODEING = "GBK";
	private static Properties config = new Properties();
	private static Properties appConfig = new Properties();
	private static int DEFAULT_WEB_PORT = 8080;
	private static int DEFAULT_MANAGER_PORT = 9090;
	private static String DEFAULT_UPDATE_URL = "http://update.example:99";
	private static File configFile = new File(
			AppUtil.getWorkPath("config.properties"));

	private static File appConfigFile = new File(
			AppUtil.getWorkPath("tomcat/app.properties"));
	static {
		try {
			if (configFile.exists()) {
				FileInputStream in = new FileInputStream(configFile);
				config.load(in);
				in.close();
			} else {
				config.setProperty("web_port", String
						.valueOf(DEFAULT_WEB_PORT));
				config.setProperty("manager_port", String
						.valueOf(DEFAULT_MANAGER_PORT));
				config.setProperty("auto_update", "false");
				FileOutputStream out = new FileOutputStream(configFile);
				config.store(out, null);
				out.close();
			}

			if (appConfigFile.exists()) {
				FileInputStream in = new FileInputStream(appConfigFile);
				appConfig.load(in);
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getAppName() {

		String value = appConfig.getProperty("app_name");
		if (value == null || "".equalsIgnoreCase(value)) {
			return "";
		}
		try {
			// Properties.load decodes bytes as ISO-8859-1, so re-encoding that way and decoding as
			// GBK recovers GBK text. If that fails, the value is returned as loaded.
			value = new String(value.getBytes("ISO8859-1"), "GBK");
		} catch (Exception e) {

		}
		return value;

	}
	
	public static String getAppTitle() {

		String value = appConfig.getProperty("app_title");
		if (value == null || "".equalsIgnoreCase(value)) {
			return "";
		}
		try {
			value = new String(value.getBytes("ISO8859-1"), "GBK");
		} catch (Exception e) {

		}
		return value;

	}

	public static String getUpdateUrl() {

		String url = appConfig.getProperty("update_url");
		if (url == null || "".equalsIgnoreCase(url)) {
			url = DEFAULT_UPDATE_URL;
		}
		return url;

	}

	public static String getConfig(String key) {
		return config.getProperty(key);
	}

	public static void saveConfig(String key, String value) throws Exception {
		config.setProperty(key, value);
		// The whole config set is written back, not only the changed key.
		FileOutputStream out = new FileOutputStream(configFile);
		config.store(out, null);
		out.close();
	}

	public static void saveConfig(Map<String, String> map) throws Exception {
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = map.get(key);
			config.setProperty(key, value);
		}
		// All entries are set first so the file is written once for the whole map.
		FileOutputStream out = new FileOutputStream(configFile);
		config.store(out, null);
		out.close();
	}

	public static String getWebRoot() {

		return AppUtil.getWebRoot();
	}

	public static int getWebPort() {

		return Convert.getInt(config.getProperty("web_port"), DEFAULT_WEB_PORT);
	}

	public static int getManagerPort() {

		return Convert.getInt(config.getProperty("manager_port"),
				DEFAULT_MANAGER_PORT);
	}

	public static String getDownloadUrl(long version) {

		// For update address base, app erp and version 3 this gives
		// base/application/download?app=erp&version=3. An empty app name leaves app= blank.
		return getUpdateUrl()
				+ "/application/download?app="
				+ AppConfig.getAppName()
				+ "&version=" + version;

	}

	public static String getVersionUrl() {

		return getUpdateUrl() + "/application/version?app="
				+ AppConfig.getAppName();

	}

	public static String getLogUrl(long version) {

		return getUpdateUrl() + "/application/log?app="
				+ AppConfig.getAppName()
				+ "&version=" + version;

	}

	public static boolean getAutoRun() {

		String autoRun = config.getProperty("auto_run");
		if (autoRun == null) {
			return false;
		} else {
			// Only a value that parses to 1 counts as on, matching the 1 or 0 that ConfigDialog
			// stores.
			return Integer.parseInt(autoRun) == 1;
		}
	}

}
