/*
 * Starts the program with auto_run set while its configured manager port is already bound. The
 * tests check that the web service still comes up at launch and that the manager port can then be
 * moved through the settings dialog.
 */
package com.pelromex.erp.manager;

import static com.pelromex.erp.manager.Gui.*;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The program starts with auto-run while another program holds its manager port. */
public class AutoRunTest {
	private static Manager manager;

	@BeforeClass
	public static void startProgram() throws Exception {
		workFolder("web_port=18081\nmanager_port=19092\nauto_run=1\n");
		// The ServerSocket is held only until the BindException appears in the console log, then
		// try-with-resources releases it.
		try (ServerSocket taken = new ServerSocket(19092)) {
			manager = start();
			waitFor(() -> log().contains("java.net.BindException"));
		}
	}

	@Test
	public void serviceStartsAtLaunchWithAutoRun() throws Exception {
		waitFor(() -> manager.btnStop.isEnabled() && ManagerTest.page(18081, "erp").contains("hello 3"));
	}

	@Test
	public void managerPortTakenAtLaunchCanBeMoved() throws Exception {
		int port;
		// Binding port 0 picks a free port, which is closed again right away so the program can
		// bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		menu(manager, "常用设置");
		ConfigDialog dialog = window(ConfigDialog.class);
		// The manager-port field is picked by its current text, the port written into
		// config.properties.
		onEdt(() -> find(dialog.getContentPane(), JTextField.class, f -> "19092".equals(f.getText())).setText(String.valueOf(port)));
		click(dialog.getContentPane(), "保存配置");
		assertEquals("修改管理端口,将中断客户端连接!", answer(0));
		assertEquals("保存设置成功!", answer(0));
		// A refused connection throws and waitFor retries, so this returns only once the listener
		// has moved to the new port.
		waitFor(() -> {
			new Socket("localhost", port).close();
			return true;
		});
	}
}
