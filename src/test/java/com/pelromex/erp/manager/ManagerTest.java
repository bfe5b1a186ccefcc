/*
 * Exercises the program's own jobs that need no outside server: listing apps, starting and
 * stopping the web service, the remote restart command, deleting and cloning apps, the about and
 * exit dialogs, and the settings dialog. Tests run in name order against one Manager started in
 * the class setup, and each test leaves the service stopped for the next. g changes both ports and
 * so stays last. AutoRunTest also uses page() to check that the erp page renders.
 */
package com.pelromex.erp.manager;

import static com.pelromex.erp.manager.Gui.*;
import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs that need no outside server; the settings test moves the ports, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ManagerTest {
	private static Manager manager;

	@BeforeClass
	public static void startProgram() throws Exception {
		workFolder(null);
		manager = start();
	}

	static String page(int port, String app) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/" + app + "/").openConnection();
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body. A refused connection or an error status throws IOException.
			return scanner.useDelimiter("\\A").next();
		}
	}

	static void startService(Manager manager, int port) {
		click(manager.btnStart);
		// The page text shows that index.jsp was compiled and run, with 1 + 2 giving hello 3.
		waitFor(() -> manager.btnStop.isEnabled() && page(port, "erp").contains("hello 3"));
	}

	@Test
	public void a_startListsAppsAndWritesDefaults() throws Exception {
		JTable table = table(manager);
		int row = row(manager, "erp");
		// Column 1 holds the database name from jdbc.properties and column 2 the version from
		// version.properties.
		assertEquals("erpdb", table.getValueAt(row, 1));
		assertEquals("1", table.getValueAt(row, 2));
		// With no config.properties, the defaults are 8080 for the web port and 9090 for the
		// manager port, and both are written to the file.
		waitFor(() -> log().contains("开始监听端口【9090】"));
		assertEquals("8080", valueAfter(manager.getContentPane(), "访问端口："));
		String config = read("config.properties");
		assertTrue(config.contains("web_port=8080") && config.contains("manager_port=9090"));
	}

	@Test
	public void b_serviceStartsServesAndStops() throws Exception {
		// Entering an app needs a running service, while config, update and delete each need a
		// stopped one.
		operate(manager, "erp", "enter");
		assertEquals("请启动服务后,进行此操作!", answer(0));

		startService(manager, 8080);
		assertFalse(manager.btnStart.isEnabled());
		assertTrue(manager.isStart());
		for (String operation : new String[] { "config", "update", "delete" }) {
			operate(manager, "erp", operation);
			assertEquals("服务已启动,如进行此操作,请先停止服务!", answer(0));
		}

		click(manager.btnStop);
		waitFor(() -> manager.btnStart.isEnabled() && !manager.isStart());
		// Once the service is stopped, the page request must fail with an IOException.
		try {
			page(8080, "erp");
			fail("still served");
		} catch (java.io.IOException expected) {
		}

		// Holding port 8080 makes the next start refuse with a message and leave the buttons as
		// they were.
		try (ServerSocket taken = new ServerSocket(8080)) {
			click(manager.btnStart);
			assertEquals("访问端口【8080】已占用，请先更改应用端口!", answer(0));
			assertTrue(manager.btnStart.isEnabled());
			assertFalse(manager.isStart());
		}
	}

	@Test
	public void c_remoteCommandRestartsTomcat() throws Exception {
		startService(manager, 8080);
		try (Socket socket = new Socket("localhost", 9090)) {
			// DataOutputStream sends the int as four big-endian bytes; the log line checked next
			// shows the program takes 1001 as a restart command.
			new DataOutputStream(socket.getOutputStream()).writeInt(1001);
		}
		// The log must show both the received command and the web server's connectors stopping,
		// before the page is served again.
		waitFor(() -> log().contains("接收到远程重启命令，开始重启服务!") && log().contains("Stopping ProtocolHandler"));
		waitFor(() -> manager.btnStop.isEnabled() && page(8080, "erp").contains("hello 3"));
		click(manager.btnStop);
		waitFor(() -> manager.btnStart.isEnabled());
	}

	@Test
	public void d_deleteRemovesTheAppAfterYes() throws Exception {
		// A web.xml under WEB-INF checks that the whole folder tree is removed, not just the top
		// files.
		app("old", 3);
		write("webapps/old/WEB-INF/web.xml", "<web-app/>");
		onEdt(manager::updateTable);
		operate(manager, "old", "delete");
		// Answering No (option 1) keeps the folder, and the second delete then answers Yes.
		assertEquals("删除应用【old】?", answer(1));
		assertTrue(new File("webapps/old").exists());
		operate(manager, "old", "delete");
		answer(0);
		waitFor(() -> !new File("webapps/old").exists() && row(manager, "old") < 0);
	}

	@Test
	public void e_cloneInstallCopiesTheApp() throws Exception {
		menu(manager, "新增应用");
		SetupDialog dialog = window(SetupDialog.class);
		// The first text field in the dialog is the app name.
		JTextField name = find(dialog.getContentPane(), JTextField.class, f -> true);
		click(dialog.getContentPane(), "开始安装");
		assertEquals("应用名称不能为空!", answer(0));
		onEdt(() -> name.setText("erp"));
		click(dialog.getContentPane(), "开始安装");
		assertEquals("应用名称已存在，请更改为其他名称!", answer(0));
		onEdt(() -> name.setText("copy"));
		click(dialog.getContentPane(), "开始安装");
		assertEquals("确定以名称【copy】创建应用?", answer(0));
		waitFor(() -> row(manager, "copy") >= 0);
		assertEquals(read("webapps/erp/index.jsp"), read("webapps/copy/index.jsp"));
		// The clone copies the source app's files but not its log folder.
		assertFalse(new File("webapps/copy/log").exists());
		click(dialog.getContentPane(), "关闭");
		waitFor(() -> !dialog.isShowing());

		// closing the dialog while it copies removes the half copy
		for (int i = 0; i < 3000; i++) {
			write("webapps/big/f" + i + ".txt", "x");
		}
		// The 3000 one-byte files make the copy take long enough for the dialog to be closed part
		// way through.
		onEdt(manager::updateTable);
		menu(manager, "新增应用");
		SetupDialog second = window(SetupDialog.class);
		onEdt(() -> {
			find(second.getContentPane(), JTextField.class, f -> true).setText("big2");
			// The source combo is told apart by having more than two items once big is listed.
			find(second.getContentPane(), javax.swing.JComboBox.class, c -> c.getItemCount() > 2).setSelectedItem("big");
		});
		click(second.getContentPane(), "开始安装");
		answer(0);
		// Waiting for the target folder makes sure the copy has begun before the dialog is closed.
		waitFor(() -> new File("webapps/big2").exists());
		click(second.getContentPane(), "关闭");
		assertEquals("应用正在安装中, 强行停止将删除该应用，是否继续？", answer(0));
		waitFor(() -> !new File("webapps/big2").exists() && row(manager, "big2") < 0);
	}

	@Test
	public void f_aboutMinimizeAndExitConfirmation() throws Exception {
		menu(manager, "关于...");
		AboutDialog about = window(AboutDialog.class);
		assertEquals("关于ERP Manager", about.getTitle());
		assertEquals("ERP Manager", find(about.getContentPane(), JTextPane.class, p -> true).getText());
		click(about.getContentPane(), "确 定");
		waitFor(() -> !about.isShowing());

		// no tray here to bring a hidden window back, so minimizing keeps it
		onEdt(() -> manager.dispatchEvent(new WindowEvent(manager, WindowEvent.WINDOW_ICONIFIED)));
		assertTrue(manager.isVisible());

		// invokeLater is used because the closing handler shows a modal confirmation; answering No
		// keeps the window displayable.
		SwingUtilities.invokeLater(() -> manager.dispatchEvent(new WindowEvent(manager, WindowEvent.WINDOW_CLOSING)));
		assertEquals("确定要退出系统吗？", answer(1));
		assertTrue(manager.isDisplayable());
	}

	@Test
	public void g_settingsAreSavedAndMoveTheListener() throws Exception {
		menu(manager, "常用设置");
		ConfigDialog dialog = window(ConfigDialog.class);
		JTextField webPort = find(dialog.getContentPane(), JTextField.class, f -> true);
		// The first text field other than the web port field is the manager port field.
		JTextField managerPort = find(dialog.getContentPane(), JTextField.class, f -> f != webPort);
		onEdt(() -> webPort.setText("70000"));
		click(dialog.getContentPane(), "保存配置");
		// 70000 is above 65535, so the save is refused before anything is written.
		assertEquals("访问端口不合法，必须介于0~65535之间!", answer(0));

		// a taken manager port saves nothing and keeps the listener
		try (ServerSocket taken = new ServerSocket(0)) {
			onEdt(() -> {
				webPort.setText("18080");
				managerPort.setText(String.valueOf(taken.getLocalPort()));
			});
			click(dialog.getContentPane(), "保存配置");
			assertEquals("管理端口【" + taken.getLocalPort() + "】已占用，请更换端口!", answer(0));
		}
		// config.properties still has the old web port, and the old listener on 9090 still accepts
		// connections.
		assertTrue(read("config.properties").contains("web_port=8080"));
		new Socket("localhost", 9090).close();

		onEdt(() -> {
			webPort.setText("18080");
			managerPort.setText("19191");
			// The first check box sets auto_run, which is then saved as 1.
			find(dialog.getContentPane(), JCheckBox.class, c -> true).setSelected(true);
		});
		click(dialog.getContentPane(), "保存配置");
		// Changing the manager port shows a warning first, then the success message.
		assertEquals("修改管理端口,将中断客户端连接!", answer(0));
		assertEquals("保存设置成功!", answer(0));
		String config = read("config.properties");
		assertTrue(config, config.contains("web_port=18080") && config.contains("manager_port=19191") && config.contains("auto_run=1"));
		assertEquals("18080", valueAfter(manager.getContentPane(), "访问端口："));
		waitFor(() -> {
			new Socket("localhost", 19191).close();
			return true;
		});
		// Succeeds once 9090 refuses connections, which shows the old listener was closed.
		waitFor(() -> {
			try {
				new Socket("localhost", 9090).close();
				return false;
			} catch (java.io.IOException closed) {
				return true;
			}
		});
	}
}
