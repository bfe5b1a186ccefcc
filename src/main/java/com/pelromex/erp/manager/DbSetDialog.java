/*
 * Dialog that edits the SQL Server connection settings of one web application and writes them to
 * that application's WEB-INF/jdbc.properties. The constructor builds the form, fills it from the
 * existing file, then copies the form into the ip, port, databaseName, userName, password and url
 * fields through setDbParam. The test, save and confirm handlers call setDbParam again, so those
 * fields match the form at each action. The save button is enabled only by a connection test that
 * passes, and entering or leaving add mode disables it again. A successful save closes the dialog
 * and makes the owning Manager refresh its table.
 */
package com.pelromex.erp.manager;

import com.pelromex.erp.manager.util.JDBC;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

public class DbSetDialog extends JDialog {
	private static final long serialVersionUID = 526654242342510877L;
	private JTextField ipField;// 服务器ip地址
	private JTextField portField;// 数据库端口号
	private JTextField nameField;// 登陆名
	private JPasswordField passwordField;// 登陆密码
	private JPanel dbPane;// 选择数据库
	private JComboBox dbCombo;// 显示数据库名称的组合框
	/**
	 * Created only when the add button is pressed, so it is null before then; setDbParam reads it
	 * only while the combo is hidden, which happens only after it has been created.
	 */
	private JTextField dbField;// 新增数据库时输入数据库名的文本框
	private String ip;// 服务器ip地址
	private String port;// 数据库端口号
	/**
	 * Full SQL Server JDBC URL built by setDbParam, credentials included; this is what gets tested
	 * and saved as jdbc.url.
	 */
	private String url;// 数据库地址
	private String userName;// 登陆名
	private String password;// 登陆密码
	private String databaseName;
	private JButton test;// 测试连接按钮
	private JButton save;// 保存按钮
	private String jdbcFile;
	/**
	 * Lets the inner listener dispose this dialog.
	 */
	private DbSetDialog self;
	/**
	 * The owner frame cast to Manager; passing any other Frame makes the constructor throw
	 * ClassCastException.
	 */
	private Manager manager;

	public DbSetDialog(Frame owner, String title, String appName,
			boolean modal) {
		super(owner, title, modal);
		// The web root is joined directly to the app name, so it must end with a path separator:
		// root "/srv/web/" and app "erp" give "/srv/web/erp/WEB-INF/jdbc.properties".
		jdbcFile = AppConfig.getWebRoot()+ appName
				+ "/WEB-INF/jdbc.properties";
		self = this;
		manager = (Manager) owner;
		setSize(420, 300);
		setResizable(false);
		setLocationRelativeTo(null);
		// The content pane must exist before loadConfig, which writes into the fields and combo
		// created here; setDbParam then turns the loaded values into the string fields the
		// listeners use.
		setContentPane(createContentPane());
		loadConfig();
		// 设置JDBC参数
		setDbParam();
	}

	// 创建内容面板
	public JPanel createContentPane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(30, 20, 30, 20));
		panel.add(createCenterPane(), BorderLayout.CENTER);
		panel.add(createBtnPane(), BorderLayout.SOUTH);
		return panel;
	}

	// 创建中心面板
	public JPanel createCenterPane() {
		// Four rows: server address and port, login name, password, and the database line.
		JPanel panel = new JPanel(new GridLayout(4, 1, 0, 5));
		// 登陆名、密码文本框
		nameField = new JTextField();
		passwordField = new JPasswordField();
		nameField.setName("user");
		passwordField.setName("password");
		// 添加组件到中心面板
		panel.add(createUrlAndPortPane());
		panel.add(createItemPane("登录名:", nameField));
		panel.add(createItemPane("密码:", passwordField));
		panel.add(createDbPane());
		return panel;
	}

	// 创建服务器地址和数据库端口设置面板
	public JPanel createUrlAndPortPane() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// 服务器地址、端口号标签
		JLabel urlLabel = new JLabel("SQL服务器:");
		// 服务器地址、端口号文本框
		ipField = new JTextField();
		JLabel textlabel = new JLabel(":");
		portField = new JTextField();
		// 设置组件大小
		urlLabel.setPreferredSize(new Dimension(120, 22));
		ipField.setPreferredSize(new Dimension(87, 22));
		textlabel.setPreferredSize(new Dimension(3, 22));
		portField.setPreferredSize(new Dimension(45, 22));
		// 将组件添加到服务器地址、端口号设置面板
		panel.add(urlLabel);
		panel.add(ipField);
		panel.add(textlabel);
		panel.add(portField);
		panel.add(new JLabel("ip地址：端口号"));
		return panel;
	}

	/*
	 * 创建项面板： 参数labelName：提示文字 参数field：文本框
	 */
	public JPanel createItemPane(String labelName, JTextField field) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel(labelName);
		label.setPreferredSize(new Dimension(120, 22));
		field.setPreferredSize(new Dimension(140, 22));
		panel.add(label);
		panel.add(field);
		return panel;
	}

	// 创建选择数据库面板
	public JPanel createDbPane() {
		// Kept as a field so the add button's listener can insert the new-name text field into it.
		dbPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel("数据库:");
		dbCombo = new JComboBox();
		JButton addDb = new JButton("新增");
		JButton confirmDb = new JButton("确定");
		JButton backDb = new JButton("返回");
		// 组件大小设置 , 显示/隐藏设置
		label.setPreferredSize(new Dimension(120, 22));
		dbCombo.setPreferredSize(new Dimension(140, 22));
		addDb.setPreferredSize(new Dimension(60, 22));
		backDb.setPreferredSize(new Dimension(45, 22));
		backDb.setMargin(new Insets(2, 2, 2, 2));
		backDb.setVisible(false);
		confirmDb.setPreferredSize(new Dimension(45, 22));
		confirmDb.setMargin(new Insets(2, 2, 2, 2));
		confirmDb.setVisible(false);
		// 设置UI
		dbCombo.setUI(new MyComboBoxUI());
		// 添加改变组件监听
		confirmDb.addActionListener(new DbSetActionListener("add"));
		addDb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dbField = new JTextField();
				dbField.setPreferredSize(new Dimension(140, 22));
				// Index 1 puts the field right after the label, where the now hidden combo sits;
				// test and save stay disabled while a new name is being typed.
				dbPane.add(dbField, 1);
				dbCombo.setVisible(false);
				test.setEnabled(false);
				save.setEnabled(false);
				addDb.setVisible(false);
				backDb.setVisible(true);
				confirmDb.setVisible(true);
			}
		});

		backDb.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only hides the text field; save stays disabled, so a new test is needed before
				// saving.
				dbField.setVisible(false);
				backDb.setVisible(false);
				confirmDb.setVisible(false);
				addDb.setVisible(true);
				dbCombo.setVisible(true);
				test.setEnabled(true);
				save.setEnabled(false);
			}
		});
		// 添加组件到选择数据库面板
		dbPane.add(label);
		dbPane.add(dbCombo);
		dbPane.add(confirmDb);
		dbPane.add(addDb);
		dbPane.add(backDb);
		return dbPane;
	}

	// 创建按钮面板
	public JPanel createBtnPane() {
		JPanel panel = new JPanel(new FlowLayout());
		test = new JButton("测试连接");
		save = new JButton("保存设置");
		// Starts disabled; only a passing connection test enables it.
		save.setEnabled(false);
		test.addActionListener(new DbSetActionListener("test"));
		save.addActionListener(new DbSetActionListener("save"));
		panel.add(test);
		panel.add(save);
		return panel;
	}

	// 加载当前数据库配置信息
	public void loadConfig() {
		File file = new File(jdbcFile);
		FileInputStream fis;
		try {
			// A missing file leaves every field empty and shows no message.
			if (file.exists()) {
				fis = new FileInputStream(file);
				Properties prop = new Properties();
				prop.load(fis);
				fis.close();
				// A missing jdbc.url key leaves jdbcUrl null, and a server part without ":port"
				// puts urlArr[1] out of range; both land in the catch below and show the
				// load-error message.
				String jdbcUrl = prop.getProperty("jdbc.url");
				jdbcUrl = jdbcUrl.replace("\\", "");
				String[] arrStr = jdbcUrl.split(";");
				for (int i = 0; i < arrStr.length; i++) {
					if (!arrStr[i].contains("=")) {
						String url = arrStr[i].substring(arrStr[i]
								.lastIndexOf("/") + 1);
						String[] urlArr = url.split(":");
						ipField.setText(urlArr[0]);
						portField.setText(urlArr[1]);
					} else {
						// Limit 2 keeps any "=" inside the value, such as a password "a=b"; keys
						// are matched without regard to case, and others such as SelectMethod are
						// skipped.
						String[] valueStr = arrStr[i].split("=", 2);
						if (valueStr.length > 1) {
							if ("databasename".equalsIgnoreCase(valueStr[0])) {
								// The saved name becomes the combo's only entry until the list is
								// reloaded from the server.
								dbCombo.addItem(valueStr[1]);
								databaseName = valueStr[1];
							} else if ("user".equalsIgnoreCase(valueStr[0])) {
								nameField.setText(valueStr[1]);
							} else if ("password"
									.equalsIgnoreCase(valueStr[0])) {
								passwordField.setText(valueStr[1]);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "配置文件加载出错");
		}
	}

	// 设置数据库参数
	public void setDbParam() {
		ip = ipField.getText().trim();
		port = portField.getText().trim();
		// The combo is hidden only in add mode, so in that mode the name comes from the new-name
		// field; an empty combo gives an empty name, which validation rejects.
		if (!dbCombo.isVisible()) {
			databaseName = dbField.getText().trim();
		} else {
			if (dbCombo.getItemCount() <= 0)
				databaseName = "";
			else
				databaseName = dbCombo.getSelectedItem().toString().trim();
		}
		userName = nameField.getText().trim();
		password = new String(passwordField.getPassword()).trim();
		url = "jdbc:sqlserver://" + ip + ":" + port + ";"
					+"databasename=" + databaseName + ";"
					+"SelectMethod=cursor;"
					+"user=" + userName + ";"				
					+"password=" + password + ";";
	}

	// 更新数据库列表
	public void updateDbList() {
		Connection conn = null;
		Statement stat = null;
		ResultSet rs = null;
		try {
			// 设置JDBC参数
			setDbParam();
			// The listing goes through JDBC.setDefault with only the login name and password, not
			// through the url built here.
			JDBC.setDefault(userName, password);
			// Cleared before connecting, so a failed connection or query leaves the list empty.
			dbCombo.removeAllItems();
			conn = JDBC.getConnection();
			if (conn != null) {
				// 执行sql语句
				stat = conn.createStatement();
				rs = stat
						.executeQuery("select name from sysdatabases where dbid > 6");
				// 遍历dbid大于6的数据库
				while (rs.next()) {
					dbCombo.addItem(rs.getString("name"));
					// The database chosen before the reload is selected again if the server still
					// has it.
					if (rs.getString("name").equals(databaseName)) {
						dbCombo.setSelectedItem(databaseName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				JDBC.closeConnection();
				if (stat != null)
					stat.close();
				if (rs != null)
					rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 按钮动作监听类
	class DbSetActionListener implements ActionListener {
		/**
		 * One of "test", "save" or "add", set by the button that owns this listener.
		 */
		private String type;

		public DbSetActionListener(String type) {
			this.type = type;
		}

		public void actionPerformed(ActionEvent e) {
			// Reads the form first so the checks and actions use current values; every problem is
			// collected into one message, and any problem blocks the action.
			setDbParam();
			String errMsg = "";
			if (ip.equals("")) {
				errMsg += "服务器ip地址不能为空;\n\n";
			} else if (!ip.equalsIgnoreCase("localhost")
					&& !Pattern
							.matches(
									"^((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|[1-9])(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}$",
									ip)) {
				errMsg += "服务器ip地址【" + ip + "】设置不合法;\n\n";
			}
			// One to five digits: "1433" passes, while "" and "14a3" fail.
			if (!Pattern.matches("^\\d{1,5}$", port)) {
				errMsg += "服务器端口【" + port + "】设置不合法;\n\n";
			}
			if (databaseName.equals("")) {
				errMsg += "数据库名不能为空;\n\n";
			}
			if (userName.equals("")) {
				errMsg += "登录名不能为空;\n\n";
			}
			if (errMsg.equals("")) {
				if ("test".equals(type)) {// 测试连接
					boolean success = testDbConnection();
					// A failed test disables save again, so save is enabled only after the latest
					// test has passed.
					if (success) {
						save.setEnabled(true);
					} else {
						save.setEnabled(false);
					}
				} else if ("save".equals(type)) {// 保存配置
					saveDbSet();
				} else if ("add".equals(type)) {// 添加数据库
					// A created database enables the test button again, which add mode had
					// disabled; save still waits for a passing test.
					if (addDatabase(databaseName)) {
						test.setEnabled(true);
					}
				}
			} else {
				JOptionPane.showMessageDialog(null, errMsg);
			}
		}

		// 测试数据库连接
		public boolean testDbConnection() {
			boolean result = false;
			Connection conn = null;
			try {
				// Gives the full url and credentials to JDBC.setDefined before asking for a
				// connection; a null connection returns false without a message, and any exception
				// shows the driver-error message.
				JDBC.setDefined(url, databaseName, userName, password);
				conn = JDBC.getConnection();
				if (conn != null) {
					result = true;
					JOptionPane.showMessageDialog(null, "测试通过!");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(null, "数据库驱动注册失败!");
			} finally {
				JDBC.closeConnection();
			}
			return result;
		}

		// 保存数据库设置
		public void saveDbSet() {
			File file = new File(jdbcFile);
			// Keys already in the file are kept; only the five set below are overwritten or added.
			Properties prop = new Properties();
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				// 先读取原有配置，再打开输出流，避免文件被提前清空
				if (file.exists()) {
					fis = new FileInputStream(file);
					prop.load(fis);
				} else {
					file.createNewFile();
				}
				fos = new FileOutputStream(file);
				prop.setProperty("jdbc.driverClassName",
						"com.microsoft.sqlserver.jdbc.SQLServerDriver");
				prop.setProperty("hibernate.dialect",
						"org.hibernate.dialect.SQLServerDialect");
				prop.setProperty("jdbc.url", url);
				prop.setProperty("jdbc.username", userName);
				prop.setProperty("jdbc.password", password);
				prop.store(fos, null);
				if (fis != null)
					fis.close();
				fos.close();
				// The dialog closes and the owner's table refreshes only after both streams are
				// closed; on an I/O error the dialog stays open.
				self.dispose();
				self.setVisible(false);
				manager.updateTable();
				JOptionPane.showMessageDialog(null, "数据库设置成功");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "配置文件路径不存在");
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "配置文件解析错误");
			}
		}

		// 添加数据库
		public boolean addDatabase(String databaseName) {
			boolean result = false;
			// The list is read from the server first, so that every existing name is asked about;
			// the selection stays where the server still lists it, as with the arrow.
			Object selected = dbCombo.getSelectedItem();
			updateDbList();
			if (selected != null)
				dbCombo.setSelectedItem(selected);
			// Declining the prompt for an existing name returns false before the database is dropped.
			for (int i = 0; i < dbCombo.getItemCount(); i++) {// 若已存在该数据库则提示是否删除原有数据库
				if (databaseName.equals(dbCombo.getItemAt(i).toString())) {
					int iValue = JOptionPane.showConfirmDialog(null,
							"该数据库已存在,确定将删除原有数据库信息!", "添加数据库",
							JOptionPane.YES_NO_OPTION);
					if (iValue != JOptionPane.YES_OPTION) {
						return false;
					}
				}
			}
			Connection conn = null;
			Statement stat = null;
			// 数据库名作为标识符加方括号转义，作为字符串时转义单引号
			String quotedName = "[" + databaseName.replace("]", "]]") + "]";
			// Example: "my]db" becomes "[my]]db]", and "o'k" becomes 'o''k' in the literal; for
			// "erp" the batch reads "if exists (select name from master.dbo.sysdatabases where
			// name = 'erp') begin drop database [erp] end create database [erp]".
			String sql = "if exists (select name from master.dbo.sysdatabases where name = '"
					+ databaseName.replace("'", "''")
					+ "') "
					+ "begin drop database "
					+ quotedName
					+ " end "
					+ "create database " + quotedName;
			try {
				// Uses the same default credentials as updateDbList; the result is true only when
				// a connection was obtained and the statement ran without throwing.
				JDBC.setDefault(userName, password);
				conn = JDBC.getConnection();
				if (conn != null) {
					stat = conn.createStatement();
					stat.execute(sql);
					JOptionPane.showMessageDialog(null, "数据库创建成功");
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "创建数据库失败!");
			} finally {
				try {
					JDBC.closeConnection();
					if (stat != null)
						stat.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}
	}

	// 自定义UI类
	class MyComboBoxUI extends MetalComboBoxUI {

		@SuppressWarnings("serial")
		@Override
		protected JButton createArrowButton() {
			JButton button = super.createArrowButton();
			button.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Checks after the click, so the list is reloaded only when the click left the
					// popup open.
					if (dbCombo.isPopupVisible()) {
						updateDbList();
					}
				}
			});
			return button;
		}

		@SuppressWarnings("serial")
		@Override
		protected ComboPopup createPopup() {
			BasicComboPopup popup = new BasicComboPopup(dbCombo) {
				public void show() {
					// The popup is fixed at 138 by 160 and is shown relative to the combo, at its
					// x minus 130 and its y plus 15.
					Dimension popupSize = new Dimension(138, 160);
					scroller.setMaximumSize(popupSize);
					scroller.setPreferredSize(popupSize);
					scroller.setMinimumSize(popupSize);
					show(dbCombo, dbCombo.getX() - 130, dbCombo.getY() + 15);
				}
			};
			return popup;
		}

	}
}
