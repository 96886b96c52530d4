package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.server.DatabaseMigration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** Lays out a database, runs steps of the shipped DBMigration.xml through DatabaseMigration, reads tables back. */
class MigrationTables {

	/**
	 * These are set by pg or my. run and rows use whichever was called last.
	 */
	static String url, type;

	static void pg(String db, String sql) throws Exception {
		url = TestHome.pg(TestHome.layout("mig_" + db, sql));
		type = "postgres";
	}

	static void my(String db, String sql) throws Exception {
		url = TestHome.my(TestHome.layoutMySQL("mig_" + db, sql));
		type = "mysql";
	}

	/** the steps' entries, copied from the shipped descriptor into a descriptor of their own, run for a patch on build 125000 */
	static void run(boolean revert, String... steps) throws Exception {
		// The full descriptor is saved first, so it can be written back after keepMigrations trims
		// it. Without this, later runs would find only these steps.
		String shipped = TestHome.read("conf/OpManager/DBMigration.xml");
		TestHome.keepMigrations(steps);
		if (revert) {
			new DatabaseMigration().revertChanges(125000, type);
		} else {
			new DatabaseMigration().updateChanges(125000, type);
		}
		TestHome.write("conf/OpManager/DBMigration.xml", shipped);
	}

	static void run(String step) throws Exception {
		run(false, step);
	}

	static void revert(String step) throws Exception {
		run(true, step);
	}

	static String rows(String sql) throws Exception {
		return TestHome.rows(url, sql);
	}

	static void exec(String sql) throws Exception {
		// Each call opens its own connection and closes it afterwards.
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/** the columns of a table in their order (MariaDB) */
	static String columns(String table) throws Exception {
		// group_concat turns the columns into one row. TABLE_SCHEMA=database() limits the query to
		// the current database.
		return rows("SELECT group_concat(COLUMN_NAME ORDER BY ORDINAL_POSITION) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=database() AND TABLE_NAME='" + table + "'");
	}
}
