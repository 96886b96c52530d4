package com.adventnet.me.opmanager.operations.server;

import static com.adventnet.me.opmanager.TestHome.pg;
import static com.adventnet.me.opmanager.TestHome.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.migration.PgMigrationTool;
import com.adventnet.me.opmanager.TestHome;

import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

/** The PostgreSQL migration listeners of the shipped PostgresMigration.xml, run from the migration's start. */
public class ListenerPgMigrationTest {

	static final String DB = "op_pgmig";

	/** archived meta entries are removed, then copied back from MetaTable_125000 for each migrated table; duplicates merge */
	@Test
	void metaEntriesComeBackAfterTheMigration() throws Exception {
		// layout writes conf/database_params.conf for op_pgmig, the database the migration below
		// reads.
		TestHome.layout(DB, "/operations/pgmigration.sql");
		PgMigrationTool.main(new String[0]);
		assertEquals("[Avail1_1_2024 DownTime 100 200, Intf1_1_2024 IfHourly 100 200, Intf1_1_2024 IfRaw 100 200, StatsData1_1_2024 StatsData 100 200, "
				+ "StatsData1_2_2024 StatsData 200 -1]", rows(pg(DB), "SELECT * FROM MetaTable ORDER BY 2, 1"));
		assertEquals("[NFA_T1 5, NFA_T2 -1]", rows(pg(DB), "SELECT * FROM NFA_MetaTable ORDER BY 1"));
	}

	/** the raw tables leave out StatsData_*, StatsDataS* and today's tables; the interface entries name a SUM and a RATE table */
	@Test
	void tablesMigratedAfterTheData() throws Exception {
		TestHome.layout(DB, "/operations/pgmigration.sql");
		try (Connection c = TestHome.connect(DB); Statement st = c.createStatement()) {
			// Named from today's date, so it is always the table for today that must be left out.
			st.execute("CREATE TABLE " + TestHome.statsData() + " (a int)");
			assertEquals("{OpMRawTable=[statsdata1_1_2024, stringdata1_1_2024], MetaTable=[StatsData1_1_2024, DownTimeAvail1_1_2024, IFRAW_Intf1_1_2024, "
					+ "IFHOURLYSUM_Intf1_1_2024, IFHOURLYRATE_Intf1_1_2024]}", new OpMPostgresMigrationListener().getTableDetails(c).toString());
		}
	}
}
