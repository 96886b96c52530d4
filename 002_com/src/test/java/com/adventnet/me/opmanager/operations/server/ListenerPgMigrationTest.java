package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.migration.PgMigrationTool;
import com.adventnet.me.opmanager.TestHome;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The PostgreSQL migration listeners of the shipped PostgresMigration.xml, run from the migration's start. */
public class ListenerPgMigrationTest {

	static final String DB = "i10_pgmig";

	/** archived meta entries are removed, then copied back from MetaTable_125000 for each migrated table; duplicates merge */
	@Test
	void metaEntriesComeBackAfterTheMigration() throws Exception {
		TestHome.layout(DB, "/i10/pgmigration.sql");
		PgMigrationTool.main(new String[0]);
		assertEquals("[Avail1_1_2024 DownTime 100 200, Intf1_1_2024 IfHourly 100 200, Intf1_1_2024 IfRaw 100 200, StatsData1_1_2024 StatsData 100 200, "
				+ "StatsData1_2_2024 StatsData 200 -1]", rows(DB, "SELECT * FROM MetaTable ORDER BY 2, 1"));
		assertEquals("[NFA_T1 5, NFA_T2 -1]", rows(DB, "SELECT * FROM NFA_MetaTable ORDER BY 1"));
	}

	/** the raw tables leave out StatsData_*, StatsDataS* and today's tables; the interface entries name a SUM and a RATE table */
	@Test
	void tablesMigratedAfterTheData() throws Exception {
		TestHome.layout(DB, "/i10/pgmigration.sql");
		LocalDate d = LocalDate.now();
		try (Connection c = TestHome.connect(DB); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE StatsData" + d.getMonthValue() + "_" + d.getDayOfMonth() + "_" + d.getYear() + " (a int)");
			assertEquals("{OpMRawTable=[statsdata1_1_2024, stringdata1_1_2024], MetaTable=[StatsData1_1_2024, DownTimeAvail1_1_2024, IFRAW_Intf1_1_2024, "
					+ "IFHOURLYSUM_Intf1_1_2024, IFHOURLYRATE_Intf1_1_2024]}", new OpMPostgresMigrationListener().getTableDetails(c).toString());
		}
	}

	public static String rows(String db, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = TestHome.connect(db); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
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
