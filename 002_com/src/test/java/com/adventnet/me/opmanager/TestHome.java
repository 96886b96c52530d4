package com.adventnet.me.opmanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.adventnet.nms.tools.confchanges.ConfUpgradeManager;
import com.adventnet.tools.update.installer.UpdateManager;

/**
 * The product home of the 002_com tests: the tests run with it as working directory (surefire's workingDirectory),
 * so PureUtils.rootDir and FileConstants point into it. Each test lays it out again (with the descriptors that
 * 002_com ships under src/main/resources/conf) and makes its own database (forgetting the table definitions the
 * persistence replacement has read). The helpers the tests share (tables read back, shipped descriptor entries, child JVMs) are here too.
 */
public class TestHome {

	public static final File HOME = new File(System.getProperty("user.dir")).getAbsoluteFile();

	/** Empties the product home, then writes conf/database_params.conf for a fresh PostgreSQL database made from the given SQL resource (or none). */
	public static String layout(String db, String sqlResource) throws Exception {
		try (Stream<Path> s = Files.walk(HOME.toPath())) {
			// Reverse order deletes children before their directory, which must be empty to go.
			// HOME itself is kept.
			s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(HOME.toPath())).forEach(p -> p.toFile().delete());
		}
		new File(HOME, "conf/OpManager").mkdirs();
		MetaDataUtil.clear();
		// The class-path root holding conf. Paths are relativized against it, so shipped conf/x
		// lands at HOME/conf/x.
		File shipped = new File(TestHome.class.getResource("/conf").toURI()).getParentFile();
		try (Stream<Path> s = Files.walk(new File(shipped, "conf").toPath())) {
			for (Path p : (Iterable<Path>) s::iterator) {
				File to = new File(HOME, shipped.toPath().relativize(p).toString());
				// Files.walk visits a directory before its contents, so each directory exists
				// before its files are copied.
				if (p.toFile().isDirectory()) to.mkdirs(); else Files.copy(p, to.toPath());
			}
		}
		// With db null, no database is made and no database_params.conf is written.
		if (db != null) {
			freshDatabase(db, sqlResource);
			write("conf/database_params.conf", "drivername org.postgresql.Driver\nurl jdbc:postgresql://127.0.0.1:5432/" + db
					+ "\nusername postgres\npassword \ndatabasename POSTGRESQL\n");
		}
		return db;
	}

	/** As layout, on a fresh MariaDB database (BIGSERIAL in the SQL resources becomes BIGINT AUTO_INCREMENT). */
	public static String layoutMySQL(String db, String... sqlResources) throws Exception {
		layout(null, null);
		// allowMultiQueries lets a resource with several statements run in one execute call.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true", "root", "");
				Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + db);
			st.execute("CREATE DATABASE " + db);
			st.execute("USE " + db);
			for (String sql : sqlResources) {
				// Every occurrence of the text BIGSERIAL is replaced, wherever it appears in the
				// resource.
				st.execute(resource(sql).replace("BIGSERIAL", "BIGINT AUTO_INCREMENT"));
			}
		}
		write("conf/database_params.conf", "drivername org.gjt.mm.mysql.Driver\nurl jdbc:mysql://127.0.0.1:3306/" + db
				+ "\nusername root\npassword \ndatabasename MYSQL\n");
		return db;
	}

	public static void freshDatabase(String db, String sqlResource) throws Exception {
		// Connects to the postgres database, since a database cannot be dropped from its own
		// connection.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				Statement st = c.createStatement()) {
			// WITH (FORCE) drops the database even while earlier connections to it are still open.
			st.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
			st.execute("CREATE DATABASE " + db);
		}
		if (sqlResource != null) {
			try (Connection c = connect(db); Statement st = c.createStatement()) {
				st.execute(resource(sqlResource));
			}
		}
	}

	public static Connection connect(String db) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "");
	}

	public static String resource(String name) throws Exception {
		try (InputStream in = TestHome.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static File write(String relative, String content) throws Exception {
		File f = new File(HOME, relative);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content);
		return f;
	}

	/**
	 * Runs the ConfNodes of the shipped descriptor conf/OpManager/&lt;descriptor&gt; that name the given class, as the
	 * patch does, through ConfUpgradeManager; revert runs their revert instead.
	 */
	public static void runConfNodes(String descriptor, String className, boolean revert) throws Exception {
		String xml = read("conf/OpManager/" + descriptor);
		StringBuilder nodes = new StringBuilder();
		// Matches ConfNodes whose class is exactly className, either self-closing or up to the
		// first </ConfNode>. DOTALL lets a body span lines.
		Matcher m = Pattern.compile("<ConfNode\\b[^>]*class=\"" + Pattern.quote(className) + "\"[^>]*?(/>|>.*?</ConfNode>)", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			nodes.append(m.group()).append('\n');
		}
		if (nodes.length() == 0) {
			throw new IllegalArgumentException(className + " is not named in " + descriptor);
		}
		// Only the matched nodes go into one-node.xml, so no other node of the descriptor runs.
		write("conf/OpManager/one-node.xml", "<ConfChanges>\n" + nodes + "</ConfChanges>\n");
		ConfUpgradeManager manager = new ConfUpgradeManager(HOME + "/conf/OpManager", "one-node.xml");
		ConfUpgradeManager.setProductConfHome(HOME.getPath());
		ConfUpgradeManager.setProductHome(HOME.getPath());
		if (revert) {
			manager.revertConfChanges();
		} else {
			manager.updateConfChanges();
		}
	}

	public static String read(String relative) throws Exception {
		return Files.readString(new File(HOME, relative).toPath());
	}

	/** the JDBC url of a PostgreSQL (pg) or MariaDB (my) database */
	public static String pg(String db) {
		return "jdbc:postgresql://127.0.0.1:5432/" + db + "?user=postgres";
	}

	public static String my(String db) {
		return "jdbc:mysql://127.0.0.1:3306/" + db + "?user=root";
	}

	/** the rows of the query, columns separated by spaces */
	public static String rows(String url, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			return rows(st, sql);
		}
	}

	/**
	 * Returns rows as a list string. For example two rows give "[1 a, 2 b]", and a SQL NULL prints
	 * as "null".
	 */
	public static String rows(Statement st, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i == 1 ? "" : " ").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows.toString();
	}

	/** the name of today's STATSDATA table */
	public static String statsData() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1. There is no zero padding, so 5 March 2024
		// gives STATSDATA3_5_2024.
		return "STATSDATA" + (c.get(Calendar.MONTH) + 1) + "_" + c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.YEAR);
	}

	/** the entries (ConfNodes or migrations) of the class (full or simple name) in the shipped descriptor conf/OpManager/&lt;descriptor&gt; */
	public static String entries(String descriptor, String className) throws Exception {
		// Also matches migration entries, and an optional package prefix lets a simple name match.
		// Matches are joined with no separator.
		Matcher m = Pattern.compile("<(ConfNode|migration)\\b[^>]*class=\"([\\w.]*\\.)?" + Pattern.quote(className) + "\"[^>]*?(/>|>.*?</ConfNode>)", Pattern.DOTALL)
				.matcher(resource("/conf/OpManager/" + descriptor));
		String entries = "";
		while (m.find()) {
			entries += m.group();
		}
		return entries;
	}

	public static String entry(String descriptor, String className) throws Exception {
		String entries = entries(descriptor, className);
		assertTrue(!entries.isEmpty(), className + " is not in " + descriptor);
		return entries;
	}

	/** writes the home's conf/OpManager/DBMigration.xml with only the shipped entries of the steps; returns them */
	public static String keepMigrations(String... steps) throws Exception {
		String entries = "";
		for (String step : steps) {
			entries += entry("DBMigration.xml", step);
		}
		write("conf/OpManager/DBMigration.xml", "<DBMigrations>" + entries + "</DBMigrations>");
		return entries;
	}

	/** a JVM of its own on the test class path, in the product home: JVM options, main class, arguments */
	public static ProcessBuilder java(String... command) {
		// Uses the same java.home and class path as the test JVM, in the product home.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(List.of(command));
		return new ProcessBuilder(cmd).directory(HOME);
	}

	/** what the last runJava printed (standard output and error) */
	public static String out;

	/** runs java(command), keeping what it prints in out; returns its exit code */
	public static int runJava(String... command) throws Exception {
		// Standard error is merged into output, so one read to end of stream drains both before
		// waitFor.
		Process p = java(command).redirectErrorStream(true).start();
		out = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	/** applies the patch SP1.ppm of these processors with the update manager's start in a JVM of its own (runJava) */
	public static int applyPatch(String pre, String post, String... jvmOptions) throws Exception {
		// The patch is a zip holding only patch.properties, which names the pre- and postprocessor
		// classes.
		File ppm = new File(HOME, "SP1.ppm");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(ppm))) {
			z.putNextEntry(new ZipEntry("patch.properties"));
			z.write(("patchversion=SP1\ncontext=BE\npreprocessors=" + pre + "\npostprocessor=" + post + "\n").getBytes());
		}
		List<String> cmd = new ArrayList<>(List.of(jvmOptions));
		cmd.addAll(List.of(UpdateManager.class.getName(), "-u", "conf", "-c", "-option", "i", "-ppmPath", ppm.getPath(), "-h", HOME.getPath()));
		return runJava(cmd.toArray(new String[0]));
	}
}
