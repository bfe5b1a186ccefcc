/*
 * Drives the erp app's database settings dialog against a SQL Server stub process on port 1433
 * whose data lives under sqldata. Tests run in name order and share state: c creates the databases
 * that d selects and saves, and e kills the stub, so e must stay last. Helpers open the dialog
 * from the table's config label, fetch its text fields by position and answer each message box.
 */
package com.pelromex.erp.manager;

import static com.pelromex.erp.manager.Gui.*;
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The database settings jobs against the SQL Server stand-in on localhost:1433; the last test stops it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DbSetTest {
	private static Manager manager;
	/**
	 * The stub process is started once for the class and destroyed after all tests; test e stops
	 * it earlier as well.
	 */
	private static Process server;

	@BeforeClass
	public static void startProgram() throws Exception {
		workFolder(null);
		// Deleting sqldata first gives the stub an empty data folder, so databases from earlier
		// runs do not appear.
		FileUtils.deleteQuietly(new File("sqldata"));
		server = stub("SqlServer", 1433, "1433", "sa", "secret", "sqldata");
		manager = start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	static DbSetDialog open(String app) throws Exception {
		operate(manager, app, "config");
		return window(DbSetDialog.class);
	}

	/**
	 * Collects the dialog's text fields in depth-first order. The predicate adds each field and
	 * returns false, so find visits all of them. Index 3 is the password field, and index 4 is the
	 * new-database name field once that panel shows.
	 */
	static JTextField field(DbSetDialog dialog, int index) {
		java.util.List<JTextField> fields = new java.util.ArrayList<>();
		find(dialog.getContentPane(), JTextField.class, f -> !fields.add(f));
		return fields.get(index);
	}

	/**
	 * The first combo box in the dialog, which holds the database names.
	 */
	static JComboBox<?> databases(DbSetDialog dialog) {
		return find(dialog.getContentPane(), JComboBox.class, c -> true);
	}

	/**
	 * Clicks the button and returns the message of the box it opens, pressing that box's first
	 * option.
	 */
	static String button(DbSetDialog dialog, String text) {
		click(dialog.getContentPane(), text);
		return answer(0);
	}

	/**
	 * Waiting until the dialog stops showing keeps a later window() call from finding this
	 * disposed dialog.
	 */
	static void close(DbSetDialog dialog) throws Exception {
		onEdt(dialog::dispose);
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void a_dialogLoadsTheAppsSettings() throws Exception {
		DbSetDialog dialog = open("erp");
		assertEquals("localhost", field(dialog, 0).getText());
		assertEquals("1433", field(dialog, 1).getText());
		assertEquals("sa", field(dialog, 2).getText());
		assertEquals("secret", new String(((JPasswordField) field(dialog, 3)).getPassword()));
		assertEquals("erpdb", databases(dialog).getSelectedItem());
		close(dialog);

		// An app with only a version file has no jdbc.properties, so every field and the database
		// list come up empty. updateTable makes the table list that app first.
		app("bare", 1);
		onEdt(manager::updateTable);
		DbSetDialog empty = open("bare");
		for (int i = 0; i < 4; i++) {
			assertEquals("", field(empty, i).getText());
		}
		assertEquals(0, databases(empty).getItemCount());
		close(empty);
	}

	@Test
	public void b_testConnectionReportsEachFailure() throws Exception {
		DbSetDialog dialog = open("erp");
		onEdt(() -> field(dialog, 0).setText(""));
		assertEquals("服务器ip地址不能为空;\n\n", button(dialog, "测试连接"));
		onEdt(() -> {
			field(dialog, 0).setText("300.1.1.1");
			field(dialog, 1).setText("14x");
		});
		// Problems are reported together: the bad address and the non-numeric port give two
		// messages in one box.
		assertEquals("服务器ip地址【300.1.1.1】设置不合法;\n\n服务器端口【14x】设置不合法;\n\n", button(dialog, "测试连接"));

		onEdt(() -> {
			field(dialog, 0).setText("127.0.0.1");
			field(dialog, 1).setText("1433");
			field(dialog, 3).setText("wrong");
		});
		// With a reachable server the login is checked before the database, so a wrong password
		// reports the user.
		assertEquals("用户【sa】登录失败，请核实登录名和密码是否正确。", button(dialog, "测试连接"));
		onEdt(() -> field(dialog, 3).setText("secret"));
		// erpdb does not exist yet on the empty stub, and the save button stays disabled after a
		// failed test.
		assertTrue(button(dialog, "测试连接").contains("无法打开目标数据库【erpdb】"));
		assertFalse(find(dialog.getContentPane(), JButton.class, b -> "保存设置".equals(b.getText())).isEnabled());
		close(dialog);
	}

	@Test
	public void c_addCreatesTheDatabaseAndTheArrowListsThem() throws Exception {
		DbSetDialog dialog = open("erp");
		click(dialog.getContentPane(), "新增");
		// The name field exists only after the add panel opens, so it is polled for.
		JTextField name = waitFor(() -> field(dialog, 4));
		onEdt(() -> name.setText("erpdb"));
		assertEquals("数据库创建成功", button(dialog, "确定"));
		// A name containing a quote and a closing bracket must also be created.
		onEdt(() -> name.setText("it's]db"));
		assertEquals("数据库创建成功", button(dialog, "确定"));
		onEdt(() -> name.setText("erpdb"));
		// Creating a name that already exists asks first, and Yes replaces the old database.
		click(dialog.getContentPane(), "确定");
		assertEquals("该数据库已存在,确定将删除原有数据库信息!", answer(0));
		assertEquals("数据库创建成功", answer(0));
		click(dialog.getContentPane(), "返回");
		JComboBox<?> combo = databases(dialog);
		waitFor(combo::isShowing);

		// The combo's arrow button gets a full press, release and click sequence, after which the
		// list is expected to reload with both databases.
		JButton arrow = find(combo, JButton.class, b -> true);
		onEdt(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				arrow.dispatchEvent(new MouseEvent(arrow, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
		waitFor(() -> combo.getItemCount() == 2);
		// erpdb was made again after it's]db
		assertEquals("it's]db", combo.getItemAt(0));
		assertEquals("erpdb", combo.getItemAt(1));
		assertEquals("erpdb", combo.getSelectedItem());
		close(dialog);

		// a database that the list does not show yet is asked about too, and No keeps it
		write("sqldata/it's]db/rows", "kept");
		DbSetDialog second = open("erp");
		click(second.getContentPane(), "新增");
		onEdt(() -> field(second, 4).setText("it's]db"));
		click(second.getContentPane(), "确定");
		assertEquals("该数据库已存在,确定将删除原有数据库信息!", answer(1));
		// The rows file written earlier is unchanged, so the database was not dropped.
		assertEquals("kept", read("sqldata/it's]db/rows"));
		close(second);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void d_savedSettingsKeepOtherKeys() throws Exception {
		DbSetDialog dialog = open("erp");
		onEdt(() -> {
			// it's]db, created in test c, is added and selected directly instead of being loaded
			// through the arrow.
			JComboBox<String> combo = (JComboBox<String>) (JComboBox<?>) databases(dialog);
			combo.addItem("it's]db");
			combo.setSelectedItem("it's]db");
		});
		// The connection test must pass here before saving, since b found the save button disabled
		// after a failed test.
		assertEquals("测试通过!", button(dialog, "测试连接"));
		assertEquals("数据库设置成功", button(dialog, "保存设置"));
		String jdbc = read("webapps/erp/WEB-INF/jdbc.properties");
		// Properties files escape colons and equals signs with backslashes, hence the doubled
		// backslashes in the expected URL; the quote and bracket in the name stay unescaped.
		assertTrue(jdbc, jdbc.contains("jdbc.url=jdbc\\:sqlserver\\://localhost\\:1433;databasename\\=it's]db;SelectMethod\\=cursor;user\\=sa;password\\=secret;"));
		// Keys the dialog does not manage, such as other.key, must survive the rewrite.
		assertTrue(jdbc, jdbc.contains("jdbc.username=sa") && jdbc.contains("jdbc.password=secret") && jdbc.contains("other.key=keep"));
		assertTrue(jdbc, jdbc.contains("jdbc.driverClassName=com.microsoft.sqlserver.jdbc.SQLServerDriver"));
		assertTrue(jdbc, jdbc.contains("hibernate.dialect=org.hibernate.dialect.SQLServerDialect"));
		// Column 1 of the main table shows the saved database name.
		assertEquals("it's]db", table(manager).getValueAt(row(manager, "erp"), 1));
	}

	@Test
	public void e_stoppedServerCannotBeReached() throws Exception {
		// Waiting for the process to end makes sure the port is closed before the dialog tests the
		// connection.
		server.destroy();
		server.waitFor();
		DbSetDialog dialog = open("erp");
		assertTrue(button(dialog, "测试连接").contains("无法链接到Sql Server服务器"));
		close(dialog);
	}
}
