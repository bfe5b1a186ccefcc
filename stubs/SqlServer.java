/*
 * Stand-in for Microsoft SQL Server, for the database settings dialog (DbSetDialog, util/JDBC).
 * It is not SQL Server: a small TDS 7.4 server, without TLS, that speaks enough of the protocol
 * for the mssql-jdbc driver to log in and to run the two statements the manager sends:
 *
 *   select name from sysdatabases where dbid > N
 *   if exists (select name from master.dbo.sysdatabases where name = '..') begin drop database [..] end create database [..]
 *
 * It checks the login against the one it was started with, and keeps one folder per database
 * under its data folder (the database's dbid in a file inside it). dbids 1 to 6 stand for the
 * server's own databases (master, tempdb, model, msdb among them), so created ones start at 7.
 * Anything else gets an error.
 * Run: java stubs/SqlServer.java PORT LOGIN PASSWORD DATA_FOLDER
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServer {
	private static final List<String> SYSTEM_DBS = Arrays.asList("master", "tempdb", "model", "msdb");
	private static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
	private static final Pattern SELECT = Pattern.compile("select name from sysdatabases where dbid > (\\d+)", Pattern.CASE_INSENSITIVE);
	private static final String NAME = "'((?:[^']|'')*)'", ID = "\\[((?:[^\\]]|\\]\\])*)\\]";
	private static final Pattern CREATE = Pattern.compile("if exists \\(select name from master\\.dbo\\.sysdatabases where name = " + NAME
			+ "\\) begin drop database " + ID + " end create database " + ID, Pattern.CASE_INSENSITIVE);

	private static String login;
	private static String password;
	private static File data;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		login = args[1];
		password = args[2];
		data = new File(args[3]);
		data.mkdirs();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("SQL Server stand-in on port " + port + ", databases in " + data.getAbsolutePath());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	private static void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				int type;
				int status;
				do {
					byte[] header = new byte[8];
					in.readFully(header);
					type = header[0];
					status = header[1];
					byte[] body = new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8];
					in.readFully(body);
					message.write(body);
				} while ((status & 1) == 0);
				byte[] reply = answer(type, message.toByteArray());
				if (reply == null) {
					return;
				}
				send(out, reply);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static byte[] answer(int type, byte[] msg) throws IOException {
		Tokens t = new Tokens();
		if (type == 0x12) { // PRELOGIN: VERSION 15.0, ENCRYPTION not supported, INSTOPT, MARS off
			int[][] options = { { 0, 6 }, { 1, 1 }, { 2, 1 }, { 4, 1 } };
			byte[][] values = { { 15, 0, 0x07, (byte) 0xD0, 0, 0 }, { 2 }, { 0 }, { 0 } };
			int offset = options.length * 5 + 1;
			for (int i = 0; i < options.length; i++) {
				t.b(options[i][0]).be16(offset).be16(options[i][1]);
				offset += options[i][1];
			}
			t.b(0xFF);
			for (byte[] v : values) {
				t.bytes(v);
			}
		} else if (type == 0x10) { // LOGIN7
			String user = field(msg, 40, false), pwd = field(msg, 44, true), db = field(msg, 68, false);
			if (db.isEmpty()) {
				db = "master";
			}
			if (!user.equals(login) || !pwd.equals(password)) {
				t.error(18456, 14, "Login failed for user '" + user + "'.").done(2, 0, 0);
			} else if (dbid(db) == 0) {
				t.error(4060, 11, "Cannot open database \"" + db + "\" requested by the login. The login failed.").done(2, 0, 0);
			} else {
				t.envChange(1, db).envChange(4, "4096");
				t.b(0xE3).le16(8).b(7).b(5).bytes(COLLATION).b(0);
				byte[] prog = "Microsoft SQL Server".getBytes(StandardCharsets.UTF_16LE);
				t.b(0xAD).le16(1 + 4 + 1 + prog.length + 4).b(1).bytes(new byte[] { 0x74, 0, 0, 4 }).b(prog.length / 2).bytes(prog)
						.bytes(new byte[] { 15, 0, 0x07, (byte) 0xD0 });
				t.done(0, 0, 0);
			}
		} else if (type == 0x01) { // SQL batch after its ALL_HEADERS block
			int headers = (msg[0] & 0xFF) | (msg[1] & 0xFF) << 8 | (msg[2] & 0xFF) << 16 | (msg[3] & 0xFF) << 24;
			run(new String(msg, headers, msg.length - headers, StandardCharsets.UTF_16LE).trim(), t);
		} else if (type == 0x06) { // attention
			t.done(0x20, 0, 0);
		} else {
			return null;
		}
		return t.toByteArray();
	}

	private static synchronized void run(String sql, Tokens t) throws IOException {
		Matcher select = SELECT.matcher(sql);
		Matcher create = CREATE.matcher(sql);
		if (select.matches()) {
			TreeMap<Integer, String> rows = new TreeMap<>();
			for (File dir : databases()) {
				if (dbid(dir.getName()) > Integer.parseInt(select.group(1))) {
					rows.put(dbid(dir.getName()), dir.getName());
				}
			}
			byte[] column = "name".getBytes(StandardCharsets.UTF_16LE);
			t.b(0x81).le16(1).le16(0).le16(0).le16(1).b(0xE7).le16(256).bytes(COLLATION).b(4).bytes(column);
			for (String name : rows.values()) {
				byte[] value = name.getBytes(StandardCharsets.UTF_16LE);
				t.b(0xD1).le16(value.length).bytes(value);
			}
			t.done(0x10, 0xC1, rows.size());
		} else if (create.matches()) {
			if (dbid(create.group(1).replace("''", "'")) > 0 && !drop(create.group(2).replace("]]", "]"), t)) {
				return;
			}
			String name = create.group(3).replace("]]", "]");
			if (dbid(name) > 0) {
				t.error(1801, 16, "Database '" + name + "' already exists. Choose a different database name.").done(2, 0, 0);
			} else if (name.isEmpty() || name.matches("\\.*") || name.contains("/") || name.contains("\\")) {
				t.error(1038, 15, "The database name '" + name + "' is not valid here.").done(2, 0, 0);
			} else {
				int dbid = 6;
				for (File dir : databases()) {
					dbid = Math.max(dbid, dbid(dir.getName()));
				}
				File dir = new File(data, name);
				dir.mkdirs();
				Files.write(new File(dir, "dbid").toPath(), String.valueOf(dbid + 1).getBytes(StandardCharsets.UTF_8));
				System.out.println("created database " + name);
				t.done(0, 0, 0);
			}
		} else {
			t.error(102, 15, "This stand-in does not run: " + sql).done(2, 0, 0);
		}
	}

	private static boolean drop(String name, Tokens t) throws IOException {
		if (SYSTEM_DBS.contains(name.toLowerCase()) || dbid(name) == 0) {
			t.error(3701, 11, "Cannot drop the database '" + name + "'.").done(2, 0, 0);
			return false;
		}
		File dir = new File(data, name);
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
		System.out.println("dropped database " + name);
		return true;
	}

	private static List<File> databases() {
		File[] dirs = data.listFiles(File::isDirectory);
		return dirs == null ? new ArrayList<>() : Arrays.asList(dirs);
	}

	/** The database's dbid, 0 when the server has no such database. */
	private static int dbid(String name) {
		if (SYSTEM_DBS.contains(name.toLowerCase())) {
			return SYSTEM_DBS.indexOf(name.toLowerCase()) + 1;
		}
		File file = new File(new File(data, name), "dbid");
		try {
			return name.contains("/") || name.matches("\\.*") ? 0 : Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | NumberFormatException e) {
			return 0;
		}
	}

	/** A LOGIN7 string: its offset and length (in characters) stand at `at` in the fixed part. */
	private static String field(byte[] msg, int at, boolean password) {
		int offset = (msg[at] & 0xFF) | (msg[at + 1] & 0xFF) << 8;
		int length = ((msg[at + 2] & 0xFF) | (msg[at + 3] & 0xFF) << 8) * 2;
		byte[] text = Arrays.copyOfRange(msg, offset, offset + length);
		for (int i = 0; password && i < text.length; i++) {
			int b = (text[i] & 0xFF) ^ 0xA5;
			text[i] = (byte) ((b & 0x0F) << 4 | (b & 0xF0) >> 4);
		}
		return new String(text, StandardCharsets.UTF_16LE);
	}

	private static void send(OutputStream out, byte[] reply) throws IOException {
		int packet = 1;
		for (int pos = 0; pos == 0 || pos < reply.length; pos += 4088) {
			int len = Math.min(4088, reply.length - pos);
			boolean last = pos + len >= reply.length;
			out.write(new byte[] { 0x04, (byte) (last ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8), 0, 0, (byte) packet++, 0 });
			out.write(reply, pos, len);
		}
		out.flush();
	}

	/** The tokens of one reply. */
	private static class Tokens extends ByteArrayOutputStream {
		Tokens b(int v) {
			write(v);
			return this;
		}

		Tokens le16(int v) {
			return b(v & 0xFF).b(v >> 8 & 0xFF);
		}

		Tokens be16(int v) {
			return b(v >> 8 & 0xFF).b(v & 0xFF);
		}

		Tokens bytes(byte[] v) {
			write(v, 0, v.length);
			return this;
		}

		Tokens envChange(int type, String value) {
			byte[] v = value.getBytes(StandardCharsets.UTF_16LE);
			return b(0xE3).le16(3 + v.length).b(type).b(v.length / 2).bytes(v).b(0);
		}

		Tokens error(int number, int severity, String text) {
			byte[] msg = text.getBytes(StandardCharsets.UTF_16LE), server = "localhost".getBytes(StandardCharsets.UTF_16LE);
			b(0xAA).le16(4 + 1 + 1 + 2 + msg.length + 1 + server.length + 1 + 4);
			b(number & 0xFF).b(number >> 8 & 0xFF).b(number >> 16 & 0xFF).b(number >> 24 & 0xFF).b(1).b(severity);
			return le16(msg.length / 2).bytes(msg).b(server.length / 2).bytes(server).b(0).bytes(new byte[] { 1, 0, 0, 0 });
		}

		Tokens done(int status, int command, long rows) {
			b(0xFD).le16(status).le16(command);
			for (int i = 0; i < 8; i++) {
				b((int) (rows >> (8 * i)) & 0xFF);
			}
			return this;
		}
	}
}
