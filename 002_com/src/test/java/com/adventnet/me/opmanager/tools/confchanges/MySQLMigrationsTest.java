/*
 * Runs MySQL-only migration steps, each test loading a SQL fixture into its own schema, running
 * one step forward (and in one test back again), then comparing query results with expected
 * strings. Expected strings give each result row as space-separated values, with rows separated by
 * commas inside brackets. Conf files and extra rows that a step depends on are written before the
 * step runs.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationStep.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The MySQL-only migrations, on MariaDB, each run from its entry of the shipped DBMigration.xml. */
class MySQLMigrationsTest {

	/**
	 * Shared FROM/WHERE fragment for column queries; callers append the quoted schema name, so
	 * every query stays inside the test's own database.
	 */
	static final String COLUMNS = " FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ";

	@Test
	void japaneseColumnsBecomeUtf8() throws Exception {
		String db = layoutMySQL("mig_locale", "/migrations/locale.sql");
		// Written before the step so that it sees a Japanese language and country setting.
		write("conf/serverparameters.conf", "LANGUAGE ja\nCOUNTRY JP\n");
		run("LocaleDBChanges", false);
		// Grouping by character set yields a single group, so all 15 columns in the schema end up
		// utf8mb3 and none keeps its old set.
		assertEquals("[utf8mb3 15]", rows(my(db), "SELECT CHARACTER_SET_NAME, COUNT(*)" + COLUMNS + "'" + db + "' GROUP BY 1"));
		// The character-set change must keep the column definition: PolledData's only column is
		// still varchar(200) and NOT NULL.
		assertEquals("[varchar(200) NO]", rows(my(db), "SELECT COLUMN_TYPE, IS_NULLABLE" + COLUMNS + "'" + db + "' AND TABLE_NAME = 'PolledData'"));
	}

	@Test
	void vendorMappingEmptiedAndRebuiltOnRevert() throws Exception {
		String db = layoutMySQL("mig_movendor", "/migrations/movendor.sql");
		// Sorted constraint names of the mapping table; an empty result shows that the forward
		// step dropped the primary key and both foreign keys.
		String keys = "SELECT CONSTRAINT_NAME FROM information_schema.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA = '" + db + "' AND TABLE_NAME = 'MANAGEDOBJECTTOVENDOR' ORDER BY 1";
		run("ManagedObjectToVendorChanges", false);
		assertEquals("[]", rows(my(db), "SELECT * FROM MANAGEDOBJECTTOVENDOR"));
		assertEquals("[]", rows(my(db), keys));
		// The revert must refill both mapping rows and restore exactly those three constraints.
		run("ManagedObjectToVendorChanges", true);
		assertEquals("[10 1, 20 2]", rows(my(db), "SELECT * FROM MANAGEDOBJECTTOVENDOR ORDER BY 1"));
		assertEquals("[MANAGEDOBJECTTOVENDOR_FK1, MANAGEDOBJECTTOVENDOR_FK2, PRIMARY]", rows(my(db), keys));
		assertEquals("[NAME]", rows(my(db), "SELECT COLUMN_NAME" + COLUMNS + "'" + db + "' AND TABLE_NAME = 'OpManagerObject'"));
	}

	@Test
	void snmpTimeoutAndRetriesCopiedFromTheCollectorAndDroppedOnRevert() throws Exception {
		String db = layoutMySQL("mig_snmptimeout", "/migrations/snmptimeout.sql");
		// The collector's ARGS line carries a timeout of 8 and 2 retries, which the step is
		// expected to copy.
		write("conf/NmsProcessesBE.conf", "PROCESS com.adventnet.nms.poll.Collector\nARGS POLL_OBJECTS 100 DATA_COLLECTION_SNMP_TIMEOUT 8 DATA_COLLECTION_SNMP_RETRIES 2\n");
		runInJvm("MigrateSnmpTimeoutToPolledData", false);
		// The cross join of four single-row tables yields one row: each table's key is followed by
		// the copied 8 and 2, and after the revert only the keys remain, so the added columns are
		// gone.
		assertEquals("[1 8 2 2 8 2 3 8 2 router1 8 2]", rows(my(db), "SELECT * FROM SnmpCredentialDetails, SNMPV3CREDENTIALDETAILS, PolledData, TopoObject"));
		runInJvm("MigrateSnmpTimeoutToPolledData", true);
		assertEquals("[1 2 3 router1]", rows(my(db), "SELECT * FROM SnmpCredentialDetails, SNMPV3CREDENTIALDETAILS, PolledData, TopoObject"));
	}

	@Test
	void instanceDataKeepsTheInterfaceIndexAndDescription() throws Exception {
		String db = layoutMySQL("mig_instancedata", "/migrations/instancedata.sql");
		run("InsertInstanceData", false);
		// One InstanceData row holds the poll id, the interface index with a leading dot, and the
		// interface description.
		assertEquals("[1 .3 Gi0/3]", rows(my(db), "SELECT * FROM InstanceData"));
	}

	@Test
	void instanceDataWrittenForEveryPollPastAnInterfaceWithTwoAddresses() throws Exception {
		String db = layoutMySQL("mig_instancedatatwoaddresses", "/migrations/instancedata.sql");
		// Before the step, router1 gains a second address, and router2 gains an interface and a
		// poll, so the step has to get past a device with two addresses.
		try (Connection c = DriverManager.getConnection(my(db)); Statement st = c.createStatement()) {
			st.execute("INSERT INTO IpAddress VALUES ('IF-10.0.0.2', 'router1'), ('IF-10.0.1.1', 'router2')");
			st.execute("INSERT INTO SnmpInterface VALUES ('IF-10.0.0.2', 3, 'Gi0/3'), ('IF-10.0.1.1', 1, 'Fa0/1')");
			st.execute("INSERT INTO PolledData VALUES (2, 'InterfaceOutUtilization', '.1.3.6.1.2.1.2.2.1.16', 'router2')");
		}
		run("InsertInstanceData", false);
		// Both polls get rows: poll 1 keeps index 3 and Gi0/3, and poll 2 gets router2's index 1
		// and Fa0/1.
		assertEquals("[1 .3 Gi0/3, 2 .1 Fa0/1]", rows(my(db), "SELECT * FROM InstanceData ORDER BY 1"));
	}
}
