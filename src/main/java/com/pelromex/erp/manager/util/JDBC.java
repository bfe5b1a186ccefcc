/*
 * Keeps one set of SQL Server connection settings and the last opened connection in static fields
 * shared across the process. The driver is loaded once when the class initializes. setDefault or
 * setDefined must run before getConnection, which opens a connection from the stored settings and
 * keeps it for closeConnection. Failures are shown in a dialog instead of being thrown.
 */
package com.pelromex.erp.manager.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.swing.JOptionPane;

public class JDBC {
	private static final String DRIVERCLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	private static String url;
	private static String databaseName;// 字符数据库名
	private static String userName;
	private static String password;
	private static Connection conn = null;

	static {
		try {
			Class.forName(DRIVERCLASS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 默认数据库连接
	 * 
	 * @param user
	 * @param pwd
	 */
	public static void setDefault(String user,String pwd) {
	   	// Targets the master database on local port 1433; only the credentials vary.
	   	url = "jdbc:sqlserver://localhost:1433;databasename=master";
	    userName = user;
	    password = pwd;
	    databaseName="master";
	}
	
	/**
	 * 自定义数据库连接
	 * 
	 * @param newUrl
	 * @param newDatabaseName
	 * @param newUserName
	 * @param newPassword
	 */
	public static void setDefined(String newUrl, String newDatabaseName,
			String newUserName, String newPassword) {
		url = newUrl;
		userName = newUserName;
		password = newPassword;
		databaseName = newDatabaseName;
	}
	
	public static Connection getConnection() {
		String errMsg = "";
		try {
			// Each call overwrites conn, and closeConnection acts only on the connection stored
			// last.
			conn = DriverManager.getConnection(url, userName, password);
		} catch (SQLException e1) {
			// SQL Server error codes pick the message: 0 means the server is unreachable, 4060
			// means the database cannot be opened and 18456 means the login failed. Any other code
			// shows the driver's own message.
			switch (e1.getErrorCode()) {
			case 0:
				errMsg = "**************************************************************\n"
						+ "\n无法链接到Sql Server服务器，可能原因："
						+ "\n\n1.服务器ip地址或端口填写有误；"
						+ "\n\n2.数据库程序没有打开;"
						+ "\n\n3.网络发生问题，无法连接到数据库服务器。"
						+ "\n\n**************************************************************";
				break;
			case 4060:
				errMsg = "**************************************************************\n"
						+ "\n无法打开目标数据库【"
						+ databaseName
						+ "】，可能原因:\n\n"
						+ "1.数据库名填写错误；\n\n"
						+ "2.正在安装程序，数据库还没有创建。\n\n"
						+ "打开Sql Server企业管理器，查询数据库是否存在。\n\n"
						+ "如果是在安装过程中，请先在企业管理器中创建数据库。\n\n"
						+ "**************************************************************";
				break;
			case 18456:
				errMsg = "用户【" + userName + "】登录失败，请核实登录名和密码是否正确。";
				break;
			default:
				errMsg = e1.getMessage();
				break;
			}
			JOptionPane.showMessageDialog(null, errMsg);
		} catch (Exception e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(null, "数据库驱动注册失败!");
		}
		// After a failure this returns whatever conn held before, which is null if nothing was
		// ever opened.
		return conn;
	}

	/**
	 * Returns true when there is nothing to close. If closing fails, conn stays set and false is
	 * returned.
	 */
	public static boolean closeConnection() {
		boolean isClosed = true;
		if (conn != null) {
			try {
				conn.close();
				conn = null;
			} catch (SQLException e) {
				isClosed = false;
				e.printStackTrace();
			}
		}
		return isClosed;
	}
}
