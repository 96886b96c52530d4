package com.adventnet.me.opmanager.tools.confchanges;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.server.DatabaseMigration;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers of the database migrations part 2 tests, and the branches those migrations rest on. */
public class Migrations2Test {

	/** a product home on a fresh PostgreSQL database m2_&lt;name&gt; made from /m2/&lt;name&gt;.sql */
	static void home(String name) throws Exception {
		TestHome.layout("m2_" + name.toLowerCase(), "/m2/" + name + ".sql");
	}

	/** runs (or reverts) the shipped descriptor's entry of the class through DatabaseMigration, from the build below it */
	static void migrate(Class<?> c, boolean revert) throws Exception {
		Matcher m = Pattern.compile("<migration class=\"" + Pattern.quote(c.getName()) + "\" build=\"(\\d+)\"/>")
				.matcher(TestHome.read("conf/OpManager/DBMigration.xml"));
		assertTrue(m.find(), c + " is not in the descriptor");
		TestHome.write("conf/OpManager/DBMigration.xml", "<DBMigrations>" + m.group() + "</DBMigrations>");
		int previous = Integer.parseInt(m.group(1)) - 1;
		String db = new File(TestHome.HOME, "conf/database_params.conf").exists() ? DBConnection.getInstance().getDatabaseType().toLowerCase() : "none";
		if (revert) {
			new DatabaseMigration().revertChanges(previous, db);
		} else {
			new DatabaseMigration().updateChanges(previous, db);
		}
	}

	/** the rows of the query, columns joined by a space */
	static String rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Statement st = DBConnection.getInstance().getStatement(); ResultSet rs = st.executeQuery(sql)) {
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
