/*
 * Runs the online update, patch-file update, online install and patch download jobs against an
 * update server stub process. The stub serves releases built in the class setup: erp versions 1
 * and 2 and a change log. Tests run in name order and depend on each other: a moves erp to version
 * 2, b moves it to 3, and e stops the server so its failure messages are checked last. patch()
 * writes zips whose entries sit under a folder such as erp.2.3.
 */
package com.pelromex.erp.manager;

import static com.pelromex.erp.manager.Gui.*;
import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs against the update server stand-in, serving releases 1 and 2 of erp; the last test stops it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {
	private static Manager manager;
	private static Process server;

	@BeforeClass
	public static void startProgram() throws Exception {
		workFolder(null);
		// Clearing releases first keeps files from earlier runs out of what the stub serves.
		org.apache.commons.io.FileUtils.deleteQuietly(new File("releases"));
		write("releases/erp/1/version.properties", "version=1\n");
		write("releases/erp/1/index.jsp", "<h1>hello <%= 1 + 2 %></h1>");
		write("releases/erp/2/version.properties", "version=2\n");
		write("releases/erp/2/index.jsp", "<h1>release 2</h1>");
		// A non-ASCII file name checks that names survive download and unpacking.
		write("releases/erp/2/WEB-INF/新功能.txt", "new");
		write("releases/erp/log.txt", "版本2：新功能\n");
		// The stub gets the releases folder and the port that update_url in app.properties points
		// to.
		server = stub("UpdateServer", UPDATE_PORT, "releases", String.valueOf(UPDATE_PORT));
		manager = start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	static UpdateDialog openUpdate() throws Exception {
		operate(manager, "erp", "update");
		return window(UpdateDialog.class);
	}

	static JLabel label(UpdateDialog dialog, String text) {
		// Matches by prefix, so a label whose text starts with the given words counts.
		return waitFor(() -> find(dialog.getContentPane(), JLabel.class, l -> l.getText().startsWith(text)));
	}

	@Test
	public void a_onlineUpdateBringsTheAppToTheLatest() throws Exception {
		UpdateDialog dialog = openUpdate();
		// The patch address is built from update_url, the app name and the installed version 1.
		String address = "http://localhost:" + UPDATE_PORT + "/application/download?app=erp&version=1";
		assertEquals(address, valueAfter(dialog.getContentPane(), "补丁地址："));
		// The latest version is fetched in the background, so the label is polled.
		waitFor(() -> "2".equals(valueAfter(dialog.getContentPane(), "最新版本：")));

		click(dialog.getContentPane(), "复制");
		// The copy button puts the address on the system clipboard.
		waitFor(() -> address.equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));

		click(dialog.getContentPane(), "查看更新内容");
		LogDialog log = window(LogDialog.class);
		assertEquals("版本2：新功能\n", find(log.getContentPane(), JTextPane.class, p -> true).getText());
		onEdt(log::dispose);

		click(dialog.getContentPane(), "开始更新");
		label(dialog, "更新完成!");
		// Updating from 1 to 2 replaces index.jsp, adds the new file, and keeps the downloaded zip
		// in update/, named after both versions.
		assertEquals("<h1>release 2</h1>", read("webapps/erp/index.jsp"));
		assertEquals("new", read("webapps/erp/WEB-INF/新功能.txt"));
		assertTrue(new File("update/update.1.2.zip").isFile());
		// The table's version column follows the update.
		waitFor(() -> "2".equals(table(manager).getValueAt(row(manager, "erp"), 2)));

		click(dialog.getContentPane(), "开始更新");
		// A second update, with the app already at version 2, is refused.
		assertEquals("软件已经是最新版本，无需更新!", answer(0));
		click(dialog.getContentPane(), "退 出");
	}

	static void choose(UpdateDialog dialog, File file) {
		click(dialog.getContentPane(), "选择文件...");
		JFileChooser chooser = showing(JFileChooser.class);
		// Selecting and approving are queued on the event thread, because the chooser is modal and
		// blocks until it is approved.
		javax.swing.SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** A zip of the entries, given as name and text pairs. */
	static File patch(String file, String... entries) throws Exception {
		File patch = new File(file).getAbsoluteFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(patch))) {
			// Entries come as name and text pairs, so the array must have even length.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return patch;
	}

	/** The update dialog on its patch tab, with the patch chosen and its version read. */
	static UpdateDialog openPatchTab(File patch, String version) throws Exception {
		UpdateDialog dialog = openUpdate();
		// Tab index 1 is the patch-file tab.
		onEdt(() -> find(dialog.getContentPane(), JTabbedPane.class, t -> true).setSelectedIndex(1));
		choose(dialog, patch);
		// Waits until the dialog has read the version out of the chosen zip.
		waitFor(() -> version.equals(valueAfter(dialog.getContentPane(), "文件版本:")));
		return dialog;
	}

	@Test
	public void b_patchFileUpdatesTheApp() throws Exception {
		File patch = patch("patch3.zip", "erp.2.3/version.properties", "version=3\n", "erp.2.3/index.jsp", "patched");
		UpdateDialog dialog = openUpdate();
		onEdt(() -> find(dialog.getContentPane(), JTabbedPane.class, t -> true).setSelectedIndex(1));
		click(dialog.getContentPane(), "开始更新");
		assertEquals("请选择补丁文件!", answer(0));

		choose(dialog, patch);
		waitFor(() -> "3".equals(valueAfter(dialog.getContentPane(), "文件版本:")));
		// The size is shown with a K suffix.
		assertTrue(valueAfter(dialog.getContentPane(), "文件大小：").endsWith("K"));
		click(dialog.getContentPane(), "开始更新");
		// The patch from 2 to 3 applies over the version 2 that test a left behind.
		assertEquals("补丁文件更新成功!", answer(0));
		assertEquals("patched", read("webapps/erp/index.jsp"));
		click(dialog.getContentPane(), "退 出");

		// the app is at 3 now: the same patch asks first, and No leaves the app alone
		write("webapps/erp/index.jsp", "mine");
		UpdateDialog again = openPatchTab(patch, "3");
		click(again.getContentPane(), "开始更新");
		// Answering No (option 1) to the overwrite question leaves the local edit in place.
		assertEquals("此补丁文件已升级,确认将覆盖原文件!", answer(1));
		assertEquals("mine", read("webapps/erp/index.jsp"));
		click(again.getContentPane(), "退 出");

		// a patch file that cannot be written over the folder WEB-INF fails, and can be tried again
		UpdateDialog failing = openPatchTab(patch("patch4.zip", "erp.3.4/version.properties", "version=4\n", "erp.3.4/WEB-INF", "x"), "4");
		click(failing.getContentPane(), "开始更新");
		// A failed write shows two boxes: the general failure first, then one whose text starts
		// with the patch-failure prefix.
		assertEquals("文件更新失败!", answer(0));
		assertTrue(answer(0).startsWith("补丁文件更新失败："));
		waitFor(() -> find(failing.getContentPane(), JButton.class, b -> "开始更新".equals(b.getText())).isEnabled());
		click(failing.getContentPane(), "退 出");
	}

	@Test
	public void c_onlineInstallDownloadsTheWholeProgram() throws Exception {
		menu(manager, "新增应用");
		SetupDialog dialog = window(SetupDialog.class);
		// The install-type combo has two entries, and choosing online install downloads the
		// program from the server instead of cloning.
		onEdt(() -> find(dialog.getContentPane(), JComboBox.class, c -> c.getItemCount() == 2).setSelectedItem("在线安装"));
		JTextField name = find(dialog.getContentPane(), JTextField.class, f -> true);
		onEdt(() -> name.setText("erp"));
		click(dialog.getContentPane(), "开始安装");
		assertEquals("应用名称已存在，请更改为其他名称!", answer(0));
		onEdt(() -> name.setText("fresh"));
		click(dialog.getContentPane(), "开始安装");
		assertEquals("确定以名称【fresh】创建应用?", answer(0));
		waitFor(() -> row(manager, "fresh") >= 0);
		// A fresh install gets the server's latest version 2 and keeps the full download as
		// update.0.2.zip.
		assertEquals("2", table(manager).getValueAt(row(manager, "fresh"), 2));
		assertEquals("<h1>release 2</h1>", read("webapps/fresh/index.jsp"));
		assertTrue(new File("update/update.0.2.zip").isFile());
		click(dialog.getContentPane(), "关闭");
	}

	@Test
	public void d_downloadPatchRefusesAVersionNotBelowTheServers() throws Exception {
		menu(manager, "下载补丁");
		JTextField input = waitFor(() -> find(pane(), JTextField.class, f -> true));
		onEdt(() -> input.setText("2"));
		// The prompt names the server's latest version 2; entering 2 is not below it, so it is
		// rejected.
		assertEquals("服务端最新版本为【2】，请输入旧程序的版本号:", answer(0));
		assertEquals("输入的旧程序版本号不合法，必须小于服务端最新版本!", answer(0));
	}

	@Test
	public void e_stoppedServerGetsItsMessages() throws Exception {
		// Waiting for the process to end makes sure the port is closed before the dialog asks the
		// server.
		server.destroy();
		server.waitFor();
		UpdateDialog dialog = openUpdate();
		// The label shows the failure text that GetVersionTask produces for a negative version.
		waitFor(() -> valueAfter(dialog.getContentPane(), "最新版本：").equals("获取失败:无法连接到更新服务器"));
		click(dialog.getContentPane(), "开始更新");
		assertEquals("无法获取到服务端版本，请检查网络连接是否异常!", answer(0));
		click(dialog.getContentPane(), "退 出");

		menu(manager, "下载程序");
		// The download-program menu reports the unreachable server directly.
		assertEquals("无法连接到下载服务器，请检查网络连接是否正常!", answer(0));
	}
}
