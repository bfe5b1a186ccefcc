/*
 * Test helpers that drive the Swing program the way a user would, inside the same JVM. They
 * prepare the work folder on disk, call Manager.main, find components by type and predicate, click
 * on the event thread and answer option panes. Lookups that depend on a window appearing go
 * through waitFor, which polls for up to 40 seconds and fails the test on timeout. Files are
 * written relative to the current folder, which is also the program's work folder.
 */
package com.pelromex.erp.manager;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/** Drives the program as a user does: its work folder is the tests' current folder. */
class Gui {
	/**
	 * The basedir system property, when set, locates the stubs folder; otherwise the path is two
	 * folders up from the current one.
	 */
	static final File ROOT = new File(System.getProperty("basedir", "../.."));
	/**
	 * The same port is put in the update_url of app.properties and given to UpdateTest's server
	 * stub.
	 */
	static final int UPDATE_PORT = 18099;

	/** A fresh work folder with the app "erp" at version 1, and config.properties if given. */
	static void workFolder(String config) throws Exception {
		// Only these three entries are deleted; tomcat/app.properties is rewritten just below.
		for (String name : new String[] { "webapps", "update", "config.properties" }) {
			FileUtils.deleteQuietly(new File(name));
		}
		write("tomcat/app.properties", "app_name=erp\napp_title=ERP Manager\nupdate_url=http://localhost:" + UPDATE_PORT + "\n");
		if (config != null) {
			write("config.properties", config);
		}
		app("erp", 1);
		// The extra key in jdbc.properties is what DbSetTest expects to survive a save.
		write("webapps/erp/WEB-INF/jdbc.properties", "jdbc.url=jdbc:sqlserver://localhost:1433;databasename=erpdb;SelectMethod=cursor;user=sa;password=secret;\nother.key=keep\n");
		write("webapps/erp/index.jsp", "<h1>hello <%= 1 + 2 %></h1>");
		write("webapps/erp/log/today.log", "log");
	}

	static void app(String name, int version) throws Exception {
		write("webapps/" + name + "/version.properties", "version=" + version + "\n");
	}

	static void write(String path, String text) throws Exception {
		File file = new File(path).getAbsoluteFile();
		// Parent folders are made first, so nested paths such as webapps/erp/WEB-INF can be
		// written into an empty work folder.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** Starts the program as its main does. */
	static Manager start() {
		// main is called directly, so the program shares this JVM and its static state, such as
		// the ConsolePane instance that log() reads.
		Manager.main(new String[0]);
		return waitFor(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof Manager && frame.isShowing()) {
					return (Manager) frame;
				}
			}
			return null;
		});
	}

	/** Polls until the value is non-null and not false. */
	@SuppressWarnings("unchecked")
	static <T> T waitFor(Callable<T> check) {
		// An exception from the check counts as not ready, so a check such as a refused Socket
		// connect is simply retried every 100 ms. After 40 seconds fail throws an AssertionError,
		// so the return after it is never reached.
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			try {
				T value = check.call();
				// Boolean.FALSE is rejected, so boolean checks finish on TRUE and object checks
				// finish on the first non-null value.
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
			} catch (Exception e) {
				// not yet
			}
			sleep(100);
		}
		fail("timed out waiting");
		return null;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Depth-first search of the component tree that returns the first match or null. A predicate
	 * that returns false visits every match, which the field and button collectors rely on. JMenu
	 * items are not its children, so the popup items are checked separately, one level deep.
	 */
	static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		if (container instanceof javax.swing.JMenu) {
			for (Component item : ((javax.swing.JMenu) container).getMenuComponents()) {
				if (type.isInstance(item) && test.test(type.cast(item))) {
					return type.cast(item);
				}
			}
		}
		return null;
	}

	static <T extends Window> T window(Class<T> type) {
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			return null;
		});
	}

	/** The text that follows the label with this text (a value label beside its caption). */
	static String valueAfter(Container container, String caption) {
		JLabel label = find(container, JLabel.class, l -> caption.equals(l.getText()));
		// A label that is not found throws here, which waitFor treats as not ready. A caption in
		// the last position returns null, because the loop stops before the last child.
		Container parent = label.getParent();
		for (int i = 0; i < parent.getComponentCount() - 1; i++) {
			if (parent.getComponent(i) == label) {
				return ((JLabel) parent.getComponent(i + 1)).getText();
			}
		}
		return null;
	}

	static void click(AbstractButton button) {
		// doClick is queued and the helper returns at once, because a click that opens a modal
		// dialog would block invokeAndWait until the dialog closed.
		SwingUtilities.invokeLater(button::doClick);
	}

	static void click(Container container, String text) {
		// Only a showing button counts, so a hidden button with the same text is skipped.
		AbstractButton button = waitFor(() -> find(container, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()));
		click(button);
	}

	static void menu(Manager manager, String text) {
		click(find(manager.getJMenuBar(), JMenuItem.class, m -> text.equals(m.getText())));
	}

	static void onEdt(Runnable task) throws Exception {
		// Runs the task on the event thread and waits, so a field change is done before the next
		// step; the task must not open a modal dialog.
		SwingUtilities.invokeAndWait(task);
	}

	/** Presses option `option` (0: OK or Yes, 1: No) of the option pane showing now, and returns its message. */
	static String answer(int option) {
		JOptionPane pane = pane();
		java.util.List<JButton> buttons = new java.util.ArrayList<>();
		// Buttons are collected in the pane's order, so index 0 is the first option.
		find(pane, JButton.class, b -> !buttons.add(b));
		click(buttons.get(option));
		// Waiting until the pane hides keeps the next answer call from finding this same pane
		// again.
		waitFor(() -> !pane.isShowing());
		return String.valueOf(pane.getMessage());
	}

	/** The option pane showing now. */
	static JOptionPane pane() {
		return showing(JOptionPane.class);
	}

	/** The first component of the type in a showing window. */
	static <T extends Component> T showing(Class<T> type) {
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Only showing windows are searched, so disposed dialogs still listed by
				// Window.getWindows() are skipped.
				T found = w.isShowing() ? find(w, type, c -> true) : null;
				if (found != null) {
					return found;
				}
			}
			return null;
		});
	}

	static JTable table(Manager manager) {
		return find(manager.getContentPane(), JTable.class, t -> true);
	}

	/** The table's row of the app, -1 when it is not listed. */
	static int row(Manager manager, String app) {
		JTable table = table(manager);
		for (int i = 0; i < table.getRowCount(); i++) {
			if (app.equals(table.getValueAt(i, 0))) {
				return i;
			}
		}
		return -1;
	}

	/** Clicks an operation label (config, update, delete, enter) on the app's row. */
	static void operate(Manager manager, String app, String name) throws Exception {
		JTable table = table(manager);
		onEdt(() -> {
			int row = row(manager, app);
			table.setRowSelectionInterval(row, row);
			// The operation labels live in the cell editor of column 3, so the editor component is
			// built for the selected row and the label is found by its component name.
			Component panel = table.getCellEditor(row, 3).getTableCellEditorComponent(table, null, true, row, 3);
			JLabel label = find((Container) panel, JLabel.class, l -> name.equals(l.getName()));
			// The click is dispatched later rather than inside invokeAndWait, because it may open
			// a modal dialog that would block the wait.
			SwingUtilities.invokeLater(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
		});
	}

	static String log() {
		// Reads the console pane's text area, which holds everything printed since ConsolePane was
		// first created.
		return ((JTextArea) ConsolePane.getInstance().getViewport().getView()).getText();
	}

	/** Starts a stand-in from stubs/ and waits until it listens on the port. */
	static Process stub(String name, int port, String... args) throws Exception {
		// Runs the stub's single source file with the java launcher of the running JDK, passing
		// the given arguments, and shares this console through inheritIO.
		String[] command = new String[args.length + 2];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = new File(ROOT, "stubs/" + name + ".java").getAbsolutePath();
		System.arraycopy(args, 0, command, 2, args.length);
		Process process = new ProcessBuilder(command).inheritIO().start();
		// Returns only once a connection to the port succeeds, so callers can use the stub right
		// away.
		waitFor(() -> {
			new Socket("localhost", port).close();
			return true;
		});
		return process;
	}
}
