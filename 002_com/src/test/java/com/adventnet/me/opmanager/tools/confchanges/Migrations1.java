package com.adventnet.me.opmanager.tools.confchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.server.DatabaseMigration;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** For the Migrations1*Test: runs one step of the shipped DBMigration.xml through DatabaseMigration, and reads tables back. */
public class Migrations1 {

	/** the step's entry, copied from the shipped descriptor into a descriptor of its own, run for a patch on build 125000 */
	static void run(String step, boolean revert) throws Exception {
		Matcher m = Pattern.compile("<migration class=\"[\\w.]+\\." + step + "\"[^>]*/>").matcher(TestHome.read("conf/OpManager/DBMigration.xml"));
		assertTrue(m.find(), step + " is not in the descriptor");
		TestHome.write("conf/OpManager/DBMigration.xml", "<DBMigrations>" + m.group() + "</DBMigrations>");
		File params = new File(TestHome.HOME, "conf/database_params.conf");
		String dbType = params.exists() && TestHome.read("conf/database_params.conf").contains("databasename mysql") ? "mysql" : "postgres";
		if (revert) {
			new DatabaseMigration().revertChanges(125000, dbType);
		} else {
			new DatabaseMigration().updateChanges(125000, dbType);
		}
	}

	/** a patch run in a JVM of its own (for steps that read the database type once per JVM): step, update|revert */
	public static void main(String[] args) throws Exception {
		run(args[0], args[1].equals("revert"));
	}

	static void runInJvm(String step, boolean revert) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Migrations1.class.getName(),
				step, revert ? "revert" : "update").directory(TestHome.HOME).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	static String pg(String db) {
		return "jdbc:postgresql://127.0.0.1:5432/" + db + "?user=postgres";
	}

	static String my(String db) {
		return "jdbc:mysql://127.0.0.1:3306/" + db + "?user=root";
	}

	/** the rows of the query, columns separated by spaces */
	static String rows(String url, String sql) throws Exception {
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
}
