/*
 * Runs the NetFlow backup program SelectOptions and the restore program RestoreMySql5 end to end
 * against a MariaDB server started once for the class. The order annotations matter because each
 * restore reads the backup folder that the preceding backup wrote. The temp home, its Home helper
 * and the server process are static state shared by all tests. run() starts each program from
 * <home>/bin with a reduced JRE built by jlink, feeding console answers or, when given steps,
 * driving Swing through GuiDriver.
 */
package com.adventnet.netflow.dbutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The NetFlow backup (SelectOptions) and restore (RestoreMySql5) of the product's bundled MySQL: MariaDB stands in for it on
 * port 13310 with its socket under <home>/mysql/tmp, its clients under <home>/mysql/bin, and a JRE at <home>/jre.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackupRestoreTest {

	/**
	 * The port matches the --port given to mariadbd in start().
	 */
	static final String DB = "jdbc:mysql://127.0.0.1:13310/";
	/**
	 * Restore script for System_Properties with one row, X. Each backup test writes it as
	 * ConfigBackup.sql before running.
	 */
	static final String CONFIG = "DROP TABLE IF EXISTS System_Properties;\nCREATE TABLE System_Properties (PROP_ID INT, CATEGORY VARCHAR(40), PROP_NAME VARCHAR(40), PROP_VALUE VARCHAR(40));\n"
			+ "INSERT INTO System_Properties VALUES (1, 'Application', 'X', '1');\n";

	@TempDir
	static File dir;
	static Home h;
	static Process mysqld;

	@BeforeAll
	static void start() throws Exception {
		h = new Home(dir).write("lib/AdventNetLicense.xml", "lic").write("conf/server.xml", "<Server/>").write("conf/netflow/sample-bindings.xml", "<b/>");
		h.file("bin").mkdirs();
		h.file("mysql/tmp").mkdirs();
		h.file("mysql/bin").mkdirs();
		for (String c : new String[] { "mysql", "mysqldump" }) {
			// The mysql and mysqldump clients come from /usr/bin through symbolic links under
			// <home>/mysql/bin.
			Files.createSymbolicLink(h.file("mysql/bin/" + c).toPath(), Path.of("/usr/bin", c));
		}
		// Builds a JRE limited to these modules into <home>/jre, which run() uses to start each
		// program.
		exec(System.getProperty("java.home") + "/bin/jlink", "--add-modules", "java.base,java.desktop,java.sql,java.naming,java.management", "--output", h.file("jre").getPath());
		String data = "--datadir=" + h.file("mysql/data");
		exec("mariadb-install-db", "--no-defaults", data, "--user=root", "--auth-root-authentication-method=normal", "--skip-test-db");
		// The socket path under mysql/tmp is where the programs look for the server. The server
		// log goes to mysqld.log.
		mysqld = new ProcessBuilder("mariadbd", "--no-defaults", data, "--port=13310", "--socket=" + h.file("mysql/tmp/mysql.sock"), "--user=root")
				.redirectErrorStream(true).redirectOutput(h.file("mysql/tmp/mysqld.log")).start();
		// Makes up to 61 attempts to create the netflow database, 500 ms apart, which gives the
		// server about 30 seconds to start. The last failure is rethrown.
		for (int i = 0;; i++) {
			try {
				Home.fresh(DB, "netflow");
				break;
			} catch (Exception e) {
				if (i == 60) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// mysqld is null when start() failed before launching the server.
		if (mysqld != null) {
			mysqld.destroy();
			mysqld.waitFor();
		}
	}

	static void exec(String... cmd) throws Exception {
		Home.Run r = Home.run(dir, false, List.of(), List.of(cmd));
		// The combined output becomes the failure message.
		assertEquals(0, r.exit(), r.out());
	}

	/** Runs the program from <home>/bin with the bundled JRE; with steps, GuiDriver plays the user on the display. */
	static Home.Run run(String program, List<String> answers, String... steps) throws Exception {
		List<String> args = new ArrayList<>(List.of(steps));
		// With steps the arguments are GuiDriver, the program, the steps, "--" and the mysql
		// folder. For example: GuiDriver SelectOptions field:2=out click:OK click:Proceed click:OK
		// -- <home>/mysql. Without steps they are the program and the mysql folder.
		if (steps.length > 0) {
			args.add(0, "com.adventnet.netflow.dbutils.GuiDriver");
			args.add(1, program);
			args.add("--");
		} else {
			args.add(program);
		}
		args.add(h.file("mysql").getPath());
		return Home.run(h.file("bin"), steps.length > 0, answers, Home.java(h.file("jre/bin/java").getPath(), args.toArray(new String[0])));
	}

	static void sql(String sql) throws Exception {
		try (Connection c = Home.db(DB + "netflow?allowMultiQueries=true")) {
			c.createStatement().execute(sql);
		}
	}

	@Test
	@Order(1)
	void backupOnConsole() throws Exception {
		// displayMode=false selects the console. data/d1/f.dat checks that the data folder is
		// copied into the backup.
		h.write("Backup.properties", "displayMode=false\nbuildNumber=7100\n").write("ConfigBackup.sql", CONFIG).write("data/d1/f.dat", "one");
		File out = new File(dir, "out1");
		out.mkdirs();
		// The answers are fed to the program's console in this order.
		Home.Run r = run("com.adventnet.netflow.dbutils.SelectOptions", List.of("3", "30", out.getPath()));
		assertEquals(0, r.exit(), r.out());
		File b = new File(out, "mysql4DataBackUp");
		// The TreeSet sorts the names, so the check does not depend on the order File.list returns
		// them in.
		assertEquals("[AdventNetLicense.xml, Aggr_1.sql, Backup.properties, BillMetaTable.txt, Bill_Cur.sql, FileMetaTable.sql, NBAR_MetaTable.txt, "
				+ "NFA_MetaTable.txt, QOS_MetaTable.txt, RawMetaTable.txt, aaaConfigBackup.sql, conf, data, zRaw_2.sql]", new TreeSet<>(List.of(b.list())).toString());
		assertEquals("1000\t-1\tAggr_1\n", Files.readString(new File(b, "NFA_MetaTable.txt").toPath()));
		assertTrue(Files.readString(new File(b, "Aggr_1.sql").toPath()).contains("INSERT INTO `Aggr_1` VALUES"));
		assertTrue(new File(b, "data/d1/f.dat").isFile() && new File(b, "conf/NetFlow/server.xml").isFile() && new File(b, "conf/netflow/sample-bindings.xml").isFile());
		// The backup consumes ConfigBackup.sql from the home, and its copy is in the backup folder
		// as aaaConfigBackup.sql.
		assertFalse(h.file("ConfigBackup.sql").exists());
	}

	@Test
	@Order(2)
	void restoreOnConsole() throws Exception {
		// Drops the tables and empties the meta table, so the restore must bring both back.
		sql("DROP TABLE Aggr_1, Raw_2; DELETE FROM NFA_MetaTable");
		h.file("data/d1/f.dat").delete();
		Home.Run r = run("com.adventnet.netflow.dbutils.RestoreMySql5", List.of(new File(dir, "out1").getPath()));
		assertEquals(0, r.exit(), r.out());
		// Joins four query results with " | ": the Aggr_1 values, the lookup table name, the Raw_2
		// value, and the property names in PROP_ID order.
		assertEquals("1 2 | Aggr_1 | 3 | X REDIRECT_AGGREGATE SEC_DNS_CHECK", Home.query(DB + "netflow", "SELECT V FROM Aggr_1") + " | "
				+ Home.query(DB + "netflow", "SELECT LOOKUP_TABLENAME FROM NFA_MetaTable") + " | " + Home.query(DB + "netflow", "SELECT V FROM Raw_2") + " | "
				+ Home.query(DB + "netflow", "SELECT PROP_NAME FROM System_Properties ORDER BY PROP_ID"));
		assertTrue(h.file("data/d1/f.dat").isFile() && h.file("AdventNetLicense.xml").isFile() && h.file("ConfigBackup_MySql4.sql").isFile());
		// The restore removes the backup folder it read.
		assertFalse(new File(dir, "out1/mysql4DataBackUp").exists());
	}

	@Test
	@Order(3)
	void backupAndRestoreWithSwing() throws Exception {
		// The Swing test is skipped when no display is set.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		h.write("Backup.properties", "buildNumber=7100\n").write("ConfigBackup.sql", CONFIG); // no displayMode: the Swing frames
		File out = new File(dir, "out2");
		out.mkdirs();
		// Puts the output path in text field 2, then clicks OK, Proceed and OK in that order.
		Home.Run r = run("com.adventnet.netflow.dbutils.SelectOptions", List.of(), "field:2=" + out, "click:OK", "click:Proceed", "click:OK");
		assertEquals(0, r.exit(), r.out());
		assertTrue(new File(out, "mysql4DataBackUp/Aggr_1.sql").isFile());

		// Only Aggr_1 is dropped, so this restore is checked on that table alone.
		sql("DROP TABLE Aggr_1");
		r = run("com.adventnet.netflow.dbutils.RestoreMySql5", List.of(), "field:0=" + out, "click:OK", "click:OK");
		assertEquals(0, r.exit(), r.out());
		assertEquals("1 2", Home.query(DB + "netflow", "SELECT V FROM Aggr_1"));
	}
}
