package com.adventnet.netflow.dbutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/** A product home for the tests, the programs run in a JVM of their own, and the test databases. */
class Home {

	static final String PG = "jdbc:postgresql://127.0.0.1:5432/", MY = "jdbc:mysql://127.0.0.1:3306/";
	/**
	 * Child JVMs get the test class path: surefire's property if it is set, else this JVM's own.
	 */
	static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

	record Run(int exit, String out) {
	}

	final File dir;

	Home(File dir) {
		this.dir = dir;
	}

	File file(String rel) {
		return new File(dir, rel);
	}

	Home write(String rel, String content) throws Exception {
		// Creates missing parent folders, so any relative path can be written.
		file(rel).getParentFile().mkdirs();
		Files.writeString(file(rel).toPath(), content);
		return this;
	}

	String read(String rel) throws Exception {
		return Files.readString(file(rel).toPath());
	}

	/** The command line of a program: java -cp <test class path> args. */
	static List<String> java(String java, String... args) {
		List<String> cmd = new ArrayList<>(List.of(java, "-cp", CP));
		cmd.addAll(List.of(args));
		return cmd;
	}

	/** Runs cmd in cwd, with or without the display; each output line ending in ':' (a prompt) gets the next answer. */
	static Run run(File cwd, boolean display, List<String> answers, List<String> cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true);
		if (!display) {
			// Without DISPLAY, the child has no display to open windows on.
			pb.environment().remove("DISPLAY");
		}
		Process p = pb.start();
		// Kills the child after 3 minutes, which also ends the readLine loop below.
		new Thread(() -> {
			try {
				if (!p.waitFor(3, TimeUnit.MINUTES)) {
					p.destroyForcibly();
				}
			} catch (InterruptedException e) {
			}
		}).start();
		Deque<String> in = new ArrayDeque<>(answers);
		StringBuilder out = new StringBuilder();
		try (BufferedReader r = p.inputReader(); Writer w = p.outputWriter()) {
			for (String l; (l = r.readLine()) != null;) {
				out.append(l).append('\n');
				// Only a prompt ending a complete line is seen. Each gets one answer, and prompts
				// after the answers run out get none.
				if (l.trim().endsWith(":") && !in.isEmpty()) {
					w.write(in.poll() + "\n");
					w.flush();
				}
			}
		}
		// Waits for the exit only after the output has closed.
		return new Run(p.waitFor(), out.toString());
	}

	static Connection db(String url) throws SQLException {
		// postgres for PostgreSQL urls and root otherwise, both with an empty password.
		return DriverManager.getConnection(url, url.startsWith(PG) ? "postgres" : "root", "");
	}

	/** Makes the database afresh on the server at url, with the tables and rows of netflow.sql. */
	static void fresh(String url, String db) throws Exception {
		// PostgreSQL needs an existing database to connect to, so it uses postgres. The MySQL url
		// names none.
		try (Connection c = db(url + (url.startsWith(PG) ? "postgres" : "")); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + db);
			st.execute("CREATE DATABASE " + db);
		}
		try (InputStream sql = Home.class.getResourceAsStream("netflow.sql");
				Connection c = db(url + db + (url.startsWith(PG) ? "" : "?allowMultiQueries=true")); Statement st = c.createStatement()) {
			st.execute(new String(sql.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The first column of the rows, joined by spaces. */
	static String query(String url, String sql) throws SQLException {
		StringJoiner j = new StringJoiner(" ");
		try (Connection c = db(url); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				j.add(rs.getString(1));
			}
		}
		return j.toString();
	}

	/** The tables of the database, lower case and sorted. */
	static String tables(String url) throws SQLException {
		TreeSet<String> t = new TreeSet<>();
		// Tables of the connection's current database only.
		try (Connection c = db(url); ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				// Lower-cased so names compare the same on both servers.
				t.add(rs.getString("TABLE_NAME").toLowerCase());
			}
		}
		return String.join(" ", t);
	}
}
