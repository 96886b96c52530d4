/*
 * Runs saveDBConnection's main in a separate JVM for each call and checks its exit code and the
 * files it rewrites under the test home. layout() copies the installer's database templates and
 * writes a PostgreSQL database_params.conf as a baseline, so tests can tell whether main replaced
 * it. A hosts file passed to the child JVM restricts name lookups to a single localhost entry.
 */
package com.adventnet.me.opmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.nms.util.DBParamsParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** saveDBConnection's main, run from the product home in a JVM of its own (it ends with System.exit). */
class SaveDBConnectionTest {

	static final File H = TestHome.HOME;

	static int run(String... args) throws Exception {
		// jdk.net.hosts.file makes the child JVM resolve names only from H/hosts. That file maps
		// localhost alone, so a name such as db.sdb.example does not resolve.
		List<String> cmd = new ArrayList<>(List.of("-Djdk.net.hosts.file=" + H + "/hosts", saveDBConnection.class.getName()));
		cmd.addAll(List.of(args));
		// Output and errors of the child go to out.txt. waitFor returns the exit code that main
		// passed to System.exit.
		return TestHome.java(cmd.toArray(new String[0])).redirectErrorStream(true).redirectOutput(new File(H, "out.txt")).start().waitFor();
	}

	/** A product home holding the installer's database templates (test resources sdb/conf). */
	static void layout() throws Exception {
		TestHome.layout(null, null);
		for (String f : new String[] {"MYSQL/database_params.conf", "MYSQL/mysql/my.ini", "MSSQL/database_params.conf", "customer-config.xml"}) {
			TestHome.write("conf/" + f, TestHome.resource("/sdb/conf/" + f));
		}
		TestHome.write("conf/database_params.conf", "url jdbc:postgresql://127.0.0.1:5432/OpManagerDB\ndatabasename POSTGRESQL\n");
		TestHome.write("hosts", "127.0.0.1 localhost\n");
	}

	@Test
	void mysqlModeCopiesTheMySQLConfiguration() throws Exception {
		layout();
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "root", ""); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS sdb_mysql");
			st.execute("CREATE DATABASE sdb_mysql");
		}
		assertEquals(0, run("MYSQL"));
		// The MYSQL mode must have copied the my.ini template into conf/mysql.
		assertEquals("[mysqld]\nport=3306\n", TestHome.read("conf/mysql/my.ini"));
		DBParamsParser p = DBParamsParser.getInstance(new File(H, "conf/database_params.conf"));
		assertEquals("MYSQL", p.getDatabaseName());
		// Connects using the written URL and credentials. SELECT DATABASE() proves that the URL
		// selects sdb_mysql.
		try (Connection c = DriverManager.getConnection(p.getURL(), p.getUserName(), p.getPassword());
				ResultSet rs = c.createStatement().executeQuery("SELECT DATABASE()")) {
			rs.next();
			assertEquals("sdb_mysql", rs.getString(1));
		}
	}

	@Test
	void mssqlExpressModeWritesTheParamsAndThePersistence() throws Exception {
		layout();
		// Arguments in order: mode, host, port, database, user, password and one more value.
		assertEquals(0, run("MSSQLEXPRESS", "dbhost", "1433", "sdb_opm", "sa", "S3cret", "x"));
		String params = TestHome.read("conf/database_params.conf");
		assertTrue(params.startsWith("url jdbc:jtds:sqlserver://dbhost:1433/sdb_opm\nAppModules TopoDB-MapDB-EventDB-AlertDB-PollDB-PolicyDB-USERSTORAGEDB\n"
				+ "drivername net.sourceforge.jtds.jdbc.Driver\nusername sa\npassword "), params);
		// The password given on the command line must not appear in plain text in the params file.
		assertFalse(params.contains("S3cret"));
		String config = TestHome.read("conf/customer-config.xml");
		assertTrue(config.contains("name=\"DBName\" value=\"mssql\"") && config.contains("name=\"StartDBServer\" value=\"false\"")
				&& config.contains("value=\"Master_"), config);
	}

	@Test
	void mssqlArgumentErrorsReturnTheirExitCodes() throws Exception {
		layout();
		// Port 1 on the local address makes main exit with 2.
		assertEquals(2, run("MSSQL", "127.0.0.1", "1", "sdb_opm", "sa", "pw", "false", "0"));
		// Same call with a host that the hosts file cannot resolve, which gives exit code 3.
		assertEquals(3, run("MSSQL", "db.sdb.example", "1433", "sdb_opm", "sa", "pw", "false", "0"));
		// The "true" flag with a bcp.exe path inside a folder that does not exist gives exit code
		// 13.
		assertEquals(13, run("MSSQL", "127.0.0.1", "1", "sdb_opm", "sa", "pw", "true", H + "/nowhere/bcp.exe", "0"));
		// None of the failing runs replaced the baseline params.
		assertTrue(TestHome.read("conf/database_params.conf").contains("postgresql"));
	}
}
