/*
 * Runs an embedded Tomcat that serves each subdirectory of the web root as its own context on one
 * port. The started flag turns repeated start or stop calls into no-ops, and stop discards the
 * instance so the next start builds a new one.
 */
package com.pelromex.erp.manager;

import com.pelromex.erp.manager.util.AppUtil;

import java.io.File;
import java.io.FileFilter;

import org.apache.catalina.startup.Tomcat;

public class EmbedTomcat {
	private static String ENCODING="GBK";
	private Tomcat tomcat = null;
	private int port = 8080;
	private String path = null;
	private boolean started = false;

	public EmbedTomcat(int port) {
		this.port = port;
		path = AppUtil.getWebRoot();
	}

	public void start() throws Exception {
		if (started)
			return;

		tomcat = new Tomcat();
		tomcat.setPort(port);
		String homePath = AppUtil.getWorkPath("tomcat/temp");
		tomcat.setBaseDir(homePath);
		
		File webRoot = new File(AppUtil.getWebRoot());
		if (webRoot.exists()) {
			File[] apps = webRoot.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return file.isDirectory();
				}
			});
			for (int i = 0; i < apps.length; i++) {
				String appName = apps[i].getName();
				// Directory "erp" becomes context "/erp"; path is joined to the name directly, so
				// the web root must end with a separator.
				tomcat.addWebapp("/" + appName, path + appName).setUseHttpOnly(false);
			}
		}
		
		tomcat.getConnector().setURIEncoding(ENCODING);
		tomcat.start();
		started = true;
	}

	public void stop() throws Exception {
		if (!started) {
			return;
		}
		tomcat.stop();
		tomcat.destroy();
		tomcat = null;
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
