/*
 * Redirects System.out and System.err, when the single instance is first built, into line buffers
 * inside this scroll pane. On each flush a buffer writes its text to the stream that was current
 * before the swap and appends it to a read-only text area. Both wrapping PrintStreams are built
 * with autoflush, so println and byte-array writes trigger that flush. The text area is only
 * touched from a task queued on the event dispatch thread.
 */
package com.pelromex.erp.manager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 日志窗口：显示程序写到System.out和System.err的内容，原控制台照常输出。
 */
@SuppressWarnings("serial")
public class ConsolePane extends JScrollPane {
	private static ConsolePane instance = null;
	private JTextArea textArea = new JTextArea();

	/**
	 * Lazily creates the one instance; synchronized so two threads cannot both see null and
	 * redirect the streams twice.
	 */
	public static synchronized ConsolePane getInstance() {
		if (instance == null) {
			instance = new ConsolePane();
		}
		return instance;
	}

	private ConsolePane() {
		textArea.setEditable(false);
		setViewportView(textArea);
		// Each wrapper keeps the stream that was current before the swap, so output still reaches
		// the original console as well as the window.
		System.setOut(new PrintStream(new ConsoleStream(System.out), true));
		System.setErr(new PrintStream(new ConsoleStream(System.err), true));
	}

	/** 按行收集输出，写回原控制台并追加到日志窗口 */
	private class ConsoleStream extends OutputStream {
		private PrintStream console;
		private ByteArrayOutputStream line = new ByteArrayOutputStream();

		ConsoleStream(PrintStream console) {
			this.console = console;
		}

		@Override
		public synchronized void write(int b) {
			line.write(b);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			line.write(b, off, len);
		}

		@Override
		public synchronized void flush() {
			final String text = line.toString();
			// The buffer is reset right after reading, so the next bytes start a fresh chunk; a
			// flush with nothing written returns without touching either output.
			line.reset();
			if (text.isEmpty()) {
				return;
			}
			console.print(text);
			console.flush();
			// The append runs later on the event dispatch thread, and moving the caret to the
			// document length makes the view follow new output.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					textArea.append(text);
					textArea.setCaretPosition(textArea.getDocument().getLength());
				}
			});
		}
	}
}
