package com.adventnet.me.opmanager.tools.confchanges;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.server.DatabaseMigration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** For the Migrations3*Test: lays out a database, runs steps of the shipped DBMigration.xml through DatabaseMigration, reads tables back. */
class Migrations3 {

	static String url, type;

	static void pg(String db, String sql) throws Exception {
		TestHome.layout("m3_" + db, sql);
		url = "jdbc:postgresql://127.0.0.1:5432/m3_" + db + "?user=postgres";
		type = "postgres";
	}

	static void my(String db, String sql) throws Exception {
		TestHome.layoutMySQL("m3_" + db, sql);
		url = "jdbc:mysql://127.0.0.1:3306/m3_" + db + "?user=root";
		type = "mysql";
	}

	/** the steps' entries, copied from the shipped descriptor into a descriptor of their own, run for a patch on build 125000 */
	static void run(boolean revert, String... steps) throws Exception {
		String shipped = TestHome.read("conf/OpManager/DBMigration.xml"), entries = "";
		for (String step : steps) {
			Matcher m = Pattern.compile("<migration class=\"[\\w.]+\\." + step + "\"[^>]*/>").matcher(shipped);
			assertTrue(m.find(), step + " is not in the descriptor");
			entries += m.group();
		}
		TestHome.write("conf/OpManager/DBMigration.xml", "<DBMigrations>" + entries + "</DBMigrations>");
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

	/** the rows of the query, columns separated by spaces */
	static String rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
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

	static void exec(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/** the name of today's STATSDATA table */
	static String statsData() {
		Calendar c = Calendar.getInstance();
		return "STATSDATA" + (c.get(Calendar.MONTH) + 1) + "_" + c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.YEAR);
	}

	/** the columns of a table in their order (MariaDB) */
	static String columns(String table) throws Exception {
		return rows("SELECT group_concat(COLUMN_NAME ORDER BY ORDINAL_POSITION) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=database() AND TABLE_NAME='" + table + "'");
	}
}
