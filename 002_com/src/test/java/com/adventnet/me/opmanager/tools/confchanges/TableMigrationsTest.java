/*
 * Checks single migration steps, named as strings, that restructure tables or rewrite stored
 * values on MySQL or PostgreSQL schemas loaded from SQL resources. Each test loads its schema
 * through my or pg, may add a table with exec or a data-dictionary file, then calls run. It
 * compares rows, column lists or index listings read from information_schema. Some tests then call
 * revert and expect the starting state back. The parameterized test runs three steps on the same
 * CPU fixture.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.statsData;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationTables.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.TestHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Migration steps on table layouts and polled values. */
class TableMigrationsTest {

	/**
	 * All ProfileCriteria columns in dictionary order; the reorder test writes it as the
	 * dictionary and expects columns() to return it comma-joined.
	 */
	static final String PROFILE_CRITERIA = "CRITERIAID CRITERIANAME CRITERIADESCRIPTION STATUSPOLL TRAP INTF SERVICE WINSERVICE EVENTLOG SYSLOG ADMONITOR "
			+ "EXCHANGEMONITOR MSSQLMONITOR ADSERVICE EXCHANGESERVICE MSSQLSERVICE THRESHOLD PROCESSMONITOR IPSLAMONITOR FILEMONITOR FOLDERMONITOR "
			+ "PRINTERMONITOR UPSMONITOR URL VIRTUALDEVICEMONITOR SCRIPTMONITOR PROBEDOWN CLEAR";

	/** the product's data dictionary, giving the tables' column order */
	static void dictionary(String table, String columns) throws Exception {
		// Each space becomes the end of one column element and the start of the next, so "ID
		// DEVICETYPEID SYSOID" yields three column elements in that order; the file is rewritten
		// with one table each call.
		TestHome.write("conf/OpManager/data-dictionary.xml", "<data-dictionary name=\"OpManager\"><table name=\"" + table + "\"><columns><column name=\""
				+ columns.replace(" ", "\"/><column name=\"") + "\"/></columns></table></data-dictionary>");
	}

	static String indexes() throws Exception {
		// One row per table and index, with the index's columns joined in index order, such as
		// ELEMENTID,COLLECTIONTIME; group_concat and SEQ_IN_INDEX tie this query to MySQL.
		return rows("SELECT TABLE_NAME, INDEX_NAME, group_concat(COLUMN_NAME ORDER BY SEQ_IN_INDEX) FROM information_schema.STATISTICS "
				+ "WHERE TABLE_SCHEMA=database() GROUP BY 1, 2 ORDER BY 1, 2");
	}

	/** MySQL only: indexes on the current archive tables (MetaTable ENDTIME -1) and on a few tables; the revert drops them again */
	@Test
	void indexesAddedToCurrentTables() throws Exception {
		my("tableindex", "/migrations/tableindex.sql");
		// The expected listing includes this stats table with STATSDATA0_ndx on POLLID,TTIME.
		exec("CREATE TABLE " + statsData() + " (POLLID BIGINT, TTIME BIGINT)");
		// Taken before the step so the revert can be compared against the exact starting indexes.
		String before = indexes();
		TableIndexMigration.dbType = DBConnection.getInstance().getDatabaseType(); // read once per JVM, as a patch run's fresh JVM would read it
		run("TableIndexMigration");
		assertEquals("[ElementAvailabilityHourly4 ElementAvailabilityHourly0_ndx ELEMENTID,COLLECTIONTIME, GRAPHDETAILS GraphDetails0_ndx GRAPHID, "
				+ "GRAPHDETAILS GraphDetails1_ndx GRAPHNAME, GRAPHDETAILS GraphDetails2_ndx PROTOCOLID, IFHOURLYRATE_2 IFHOURLYRATE0_ndx ID,COLLECTIONTIME, "
				+ "IFRAW_1 IFRAW0_ndx ID,COLLECTIONTIME, NotificationProfile NotiProfile_ndx PROFILEID, OpManagerObject OpManagerObject2_ndx CATEGORY, "
				+ "PROTOCOLDETAILS ProcolDetails0_ndx PROTOCOLID, SnmpInterface SnmpInterface1_ndx PHYSMEDIA, " + statsData() + " STATSDATA0_ndx POLLID,TTIME]", indexes());
		revert("TableIndexMigration");
		assertEquals(before, indexes());
	}

	@Test
	void ucsTablesTakeTheV2Columns() throws Exception {
		pg("ucs", "/migrations/ucs.sql");
		run("UCSV2Migration");
		// Fan module 1 maps to fans 10 and 11, and module 2 maps to fan 12.
		assertEquals("[1 10, 1 11, 2 12]", rows("SELECT * FROM FanModuleToUCSFan ORDER BY 2"));
		// Counts the columns of each table to check the new layout; PostgreSQL folds unquoted
		// names to lower case, hence the lower-case table names.
		assertEquals("[bladeserver 7, floortorackmappings 1, ucsfan 1, ucsfanmodule 7, ucspsu 2]", rows("SELECT table_name, count(*) FROM information_schema.columns "
				+ "WHERE table_name IN ('bladeserver', 'floortorackmappings', 'ucsfan', 'ucsfanmodule', 'ucspsu') GROUP BY 1 ORDER BY 1"));
	}

	/** MySQL: columns moved to the data dictionary's order, values kept */
	@Test
	void profileCriteriaAndThresholdColumnsReordered() throws Exception {
		my("colmismatch", "/migrations/colmismatch.sql");
		dictionary("ProfileCriteria", PROFILE_CRITERIA);
		run("UpdateColMismatchTables");
		// Spaces become commas to match the comma-joined list that columns() returns.
		assertEquals("[" + PROFILE_CRITERIA.replace(' ', ',') + "]", columns("ProfileCriteria"));
		// Values follow their columns through the reorder.
		assertEquals("[1 GLOBAL yes yes]", rows("SELECT CRITERIAID, CRITERIANAME, STATUSPOLL, CLEAR FROM ProfileCriteria"));
		// VIThreshold is reordered as well, though the dictionary written here names only
		// ProfileCriteria.
		assertEquals("[ID,THRESHOLDOID,MOID,ENTITY,INSTANCE_ID,PERIOD]", columns("VIThreshold"));
	}

	@Test
	void deviceTypeIdMovedFirst() throws Exception {
		my("devicetype", "/migrations/devicetype.sql");
		dictionary("DeviceTypeToSysOID", "ID DEVICETYPEID SYSOID");
		run("UpdateDeviceTypeToSysOIDTable");
		// The row reads in the dictionary's order: ID 1, DEVICETYPEID 4, then the SYSOID.
		assertEquals("[1 4 .1.3.6.1.4.1.9.1.1]", rows("SELECT * FROM DeviceTypeToSysOID"));
	}

	/** a step that leaves the shared connection out of auto-commit (UpdateColMismatchTables on PostgreSQL) does not lose the next step's work */
	@Test
	void nextStepsWorkIsKept() throws Exception {
		pg("chain", "/migrations/linktrap.sql");
		// Loads the column-mismatch schema on top of the link-trap one so both steps find their
		// tables in the same database.
		exec(TestHome.resource("/migrations/colmismatch.sql"));
		run(false, "UpdateColMismatchTables", "UpdateEventAlertData");
		// router1_3_link_trap is the second step's result and would be absent if that work were
		// not committed.
		assertEquals("[router1_3_link_trap]", rows("SELECT ENTITY FROM Event WHERE ID=1"));
	}

	@Test
	void statsInstanceColumnWidened() throws Exception {
		my("statstable", "/migrations/cpu.sql");
		// INSTANCE starts at 50 characters; the step must widen it to 150.
		exec("CREATE TABLE " + statsData() + " (POLLID BIGINT, INSTANCE VARCHAR(50))");
		run("UpdateStatsDataTable");
		assertEquals("[150]", rows("SELECT CHARACTER_MAXIMUM_LENGTH FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=database() "
				+ "AND TABLE_NAME='" + statsData() + "' AND COLUMN_NAME='INSTANCE'"));
	}

	/** MySQL: every STATSDATA table but STATSDATA_HTML (pollid VAL) */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
			"UpdateCPUCLIData; [1 CPU 10, 2 0 20, 3 0 30, 4 1 40, 5 0 50, 1 CPU 11, 3 0 31, 4 1 41]",
			"UpdateCPUData; [1 0 10, 2 0 20, 3 -1 30, 4 1 40, 5 0 50, 1 0 11, 3 -1 31, 4 1 41]",
			"UpdateStatsData; [1 0 10, 2 0 20, 3 0 30, 4 1 320, 5 0 50, 1 0 11, 3 0 31, 4 1 328]"})
	void polledValuesRewritten(String step, String expected) throws Exception {
		my("cpu", "/migrations/cpu.sql");
		run(step);
		// Both stats tables are read as one list, which the expected strings write as the first
		// table's five rows then the second's three.
		String all = "SELECT * FROM STATSDATA1_1_2024 UNION ALL SELECT * FROM STATSDATA1_2_2024";
		// For UpdateStatsData, pollid 4 goes from 40 to 320 and from 41 to 328, eight times the
		// old value, while other pollids keep theirs; UpdateCPUData sets pollid 3's middle column
		// to -1.
		assertEquals(expected, rows(all));
		// STATSDATA_HTML must be the same after each of the three steps.
		assertEquals("[1 0 0, 3 0 0, 4 1 0]", rows("SELECT * FROM STATSDATA_HTML"));
		// Only UpdateStatsData is reverted here, bringing 320 and 328 back to 40 and 41.
		if (step.equals("UpdateStatsData")) {
			revert(step);
			assertEquals("[1 0 10, 2 0 20, 3 0 30, 4 1 40, 5 0 50, 1 0 11, 3 0 31, 4 1 41]", rows(all));
		}
	}
}
