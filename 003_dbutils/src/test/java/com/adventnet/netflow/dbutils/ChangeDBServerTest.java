/*
 * Exercises ChangeDBServer against the product home that is the parent of the working directory,
 * rewriting real files under its conf folder and using local PostgreSQL and MySQL servers. Each
 * test writes its own input first, calls the product code, then reads files or databases back and
 * compares exact text, so spacing and line order in the expected strings matter.
 */
package com.adventnet.netflow.dbutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

/** The public calls of ChangeDBServer, made in the product home whose bin folder the tests run in. */
class ChangeDBServerTest {

	/**
	 * Surefire starts the tests in the home's bin folder, so the parent is the home; files written
	 * here replace that home's real configuration.
	 */
	static final Home H = new Home(new File(System.getProperty("user.dir")).getParentFile());

	@Test
	void setPersistenceSwitchesConfigurationAndFilesOnce() throws Exception {
		// The starting state is a PostgreSQL setup with an empty mssql master key, and two
		// SearchViews files whose contents, pg and ms, show which database's copy is active.
		H.write("conf/customer-config.xml", "<customer-config><configuration name=\"DBName\" value=\"postgres\"/><configuration name=\"StartDBServer\" value=\"true\"/>"
				+ "<configuration name=\"DSAdapter\" value=\"postgres\"/><configuration name=\"mssql\"><property name=\"masterkey.password\" value=\"\"/></configuration></customer-config>")
				.write("conf/FirewallAnalyzer/SearchViews.xml", "pg").write("conf/FirewallAnalyzer/SearchViews_mssql.xml", "ms");
		ChangeDBServer.setPersistence("mssql", "Master_x");
		// This second call, without a password, must neither clear the stored key nor swap the
		// SearchViews files back; the assertions below check both.
		ChangeDBServer.setPersistence("mssql"); // as 002_com's saveDBConnection does on each run
		String conf = H.read("conf/customer-config.xml");
		assertTrue(conf.contains("\"DBName\" value=\"mssql\"") && conf.contains("\"StartDBServer\" value=\"false\"")
				&& conf.contains("\"DSAdapter\" value=\"mssql\"") && conf.contains("\"masterkey.password\" value=\"Master_x\""), conf);
		// After the switch the mssql copy is in SearchViews.xml and the former active file is kept
		// under the postgres suffix.
		assertEquals("ms pg", H.read("conf/FirewallAnalyzer/SearchViews.xml") + " " + H.read("conf/FirewallAnalyzer/SearchViews_postgres.xml"));

		ChangeDBServer.setPersistence("postgres");
		assertTrue(H.read("conf/customer-config.xml").contains("\"StartDBServer\" value=\"true\""));
		// Going back to postgres turns StartDBServer on again and swaps once more, leaving pg
		// active and ms kept as the mssql copy.
		assertEquals("pg ms", H.read("conf/FirewallAnalyzer/SearchViews.xml") + " " + H.read("conf/FirewallAnalyzer/SearchViews_mssql.xml"));
	}

	@Test
	void updateRemoteDBParamsRewritesAndKeepsOldLines() throws Exception {
		String file = H.write("conf/database_params.conf", "drivername org.postgresql.Driver\nurl jdbc:postgresql://127.0.0.1:5432/OpManagerDB\n"
				+ "username postgres\npassword x\nmysqluser u\ndatabasename postgres\nother 1\n").file("conf/database_params.conf").getPath();
		// Each known key gets its new value, with the old line kept below it behind #; the unknown
		// key other is left alone, and databasename takes the database type, not the name netflow.
		assertTrue(ChangeDBServer.updateRemoteDBParams("mysql", "pw", file, "root", "dbhost", "13306", "netflow", false, null, null));
		assertEquals("drivername org.gjt.mm.mysql.Driver\n#drivername org.postgresql.Driver\nurl jdbc:mysql://dbhost:13306/netflow\n"
				+ "#url jdbc:postgresql://127.0.0.1:5432/OpManagerDB\nusername root\n#username postgres\npassword pw\n#password x\n"
				+ "mysqluser root\n#mysqluser u\ndatabasename mysql\n#databasename postgres\nother 1\n", H.read("conf/database_params.conf"));

		// Only keys already in the file are rewritten: it holds just url, so no driver, user or
		// password lines appear, and the jTDS url carries the instance and domain.
		ChangeDBServer.updateRemoteDBParams("mssql", null, H.write("conf/database_params.conf", "url x\n").file("conf/database_params.conf").getPath(),
				"sa", "dbhost", "1433", "netflow", true, "DOM", "SQLEXPRESS");
		assertEquals("url jdbc:jtds:sqlserver://dbhost:1433;DatabaseName=netflow;instanceName=SQLEXPRESS;Tds=8.0;PrepareSql=3;XaEmulation=false;Domain=DOM;\n#url x\n",
				H.read("conf/database_params.conf"));
	}

	@Test
	void createDBAndIsDBServerRunning() throws Exception {
		// Both servers are cleared of nfa_cdb first so that createDB reports success; the
		// PostgreSQL url needs a database, the MySQL one does not.
		for (String url : new String[] { Home.PG + "postgres", Home.MY }) {
			try (Connection c = Home.db(url)) {
				c.createStatement().execute("DROP DATABASE IF EXISTS nfa_cdb");
			}
		}
		String ok = "Database successfully created !!!";
		assertEquals(ok, ChangeDBServer.createDB("postgres", "127.0.0.1", "5432", false, null, "postgres", "", "nfa_cdb"));
		assertEquals(ok, ChangeDBServer.createDB("mysql", "127.0.0.1", "3306", false, null, "root", "", "nfa_cdb"));
		assertEquals("nfa_cdb", Home.query(Home.PG + "postgres", "SELECT datname FROM pg_database WHERE datname = 'nfa_cdb'"));
		assertEquals("nfa_cdb", Home.query(Home.MY, "SHOW DATABASES LIKE 'nfa_cdb'"));
		assertTrue(ChangeDBServer.createDB("postgres", "127.0.0.1", "5432", false, null, "postgres", "", "nfa_cdb").contains("already exists"));

		assertEquals("yes", ChangeDBServer.isDBServerRunning("postgres", "127.0.0.1", "5432", false, null, "postgres", ""));
		// Nothing listens on port 1, so each database type's failure yields its own message
		// instead of yes.
		assertTrue(ChangeDBServer.isDBServerRunning("postgres", "127.0.0.1", "1", false, null, "postgres", "").startsWith("Please verify the following"));
		assertTrue(ChangeDBServer.isDBServerRunning("mssql", "127.0.0.1", "1", false, null, "sa", "").startsWith("Connection refused  exception is thrown by SQL server"));
		assertEquals("Access denied :-( please check the User name and password",
				ChangeDBServer.isDBServerRunning("mysql", "127.0.0.1", "3306", false, null, "nfa_nobody", "x"));
		// Without IF EXISTS the drop, and so the test, fails if createDB made no database.
		for (String url : new String[] { Home.PG + "postgres", Home.MY }) {
			try (Connection c = Home.db(url)) {
				c.createStatement().execute("DROP DATABASE nfa_cdb");
			}
		}
	}

	@Test
	void updateDataSourceFilePointsAdapterAtMysql() throws Exception {
		// The assertion checks that the public DOCTYPE survives the rewrite, along with the new
		// adapter class, name, JNDI name and SQL generator.
		H.write("conf/netflow/datasource-configuration.xml", "<?xml version=\"1.0\"?><!DOCTYPE datasource-configuration PUBLIC \"-//NFA//DTD DS//EN\" \"http://localhost/ds.dtd\">"
				+ "<datasource-configuration><adapter classname=\"pg\" name=\"postgres\"><properties><property><name>jndiname</name><value>PgDS</value></property>"
				+ "<property><name>sqlgenerator</name><value>PgGen</value></property></properties></adapter></datasource-configuration>");
		new ChangeDBServer().updateDataSourceFile("mysql", H.dir.getPath());
		String xml = H.read("conf/netflow/datasource-configuration.xml");
		assertTrue(xml.contains("<adapter classname=\"com.adventnet.db.adapter.mysql.MysqlDBAdapter\" name=\"mysql\">") && xml.contains("<value>MySqlDS</value>")
				&& xml.contains("<value>com.adventnet.nfaee.db.generator.NFAEEMySQLGenerator</value>") && xml.contains("\"-//NFA//DTD DS//EN\""), xml);
	}
}
