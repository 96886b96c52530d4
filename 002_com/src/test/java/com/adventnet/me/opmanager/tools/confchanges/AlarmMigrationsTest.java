/*
 * Runs single migration steps by name against databases built from SQL scripts and reads the
 * tables back as text. Each test picks one of the two setup helpers, my or pg, together with a
 * script. The trap profile test runs the same step through both helpers. The two link trap tests
 * run the same script through each helper and expect different results.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.statsData;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationTables.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Migration steps on alarms, events and their tables. */
class AlarmMigrationsTest {

	/**
	 * Lists the primary key columns of SystemLog_2 in key order through
	 * information_schema.STATISTICS: [ID] after the step, and the four-column key after revert.
	 */
	static final String PK = "SELECT group_concat(COLUMN_NAME ORDER BY SEQ_IN_INDEX) FROM information_schema.STATISTICS WHERE TABLE_SCHEMA=database() AND TABLE_NAME='SystemLog_2' AND INDEX_NAME='PRIMARY'";

	@Test
	void systemLogArchiveGetsAnIdKeyAndLosesItOnRevert() throws Exception {
		my("syslog", "/migrations/systemlog.sql");
		run("SystemLogPKMigration");
		// The sequence state records 3, the highest ID given to the three archived rows.
		assertEquals("[SystemLog.ID 3]", rows("SELECT * FROM SeqGenState"));
		assertEquals("[ID]", rows(PK));
		assertEquals("[1 1000 1, 2 2000 1, 3 2000 3]", rows("SELECT ID, COLLECTIONTIME, TRIGGERID FROM SystemLog_2 ORDER BY ID"));
		revert("SystemLogPKMigration");
		assertEquals("[]", rows("SELECT * FROM SeqGenState"));
		assertEquals("[TRIGGERTYPE,COLLECTIONTIME,MOID,TRIGGERID]", rows(PK));
	}

	/** threshold alarms take "pollid_instance" (instance from today's stats by the current value), URL alarms "pollid_Url" and the URL's parent as source */
	@Test
	void alarmEntitiesBecomePollIds() throws Exception {
		my("alertdata", "/migrations/alertdata.sql");
		exec("CREATE TABLE " + statsData() + " (POLLID BIGINT, INSTANCE VARCHAR(50), VAL BIGINT)");
		// Poll 5 has two instances with different values and resolves to instance 2, whose value
		// is 95. Poll 6 has three instances, all at 3, and resolves to IIS.
		exec("INSERT INTO " + statsData() + " VALUES (5, '2', 95), (5, '1', 40), (6, 'Apache', 3), (6, 'IIS', 3), (6, 'Other', 3)");
		run("UpdateAlertData");
		assertEquals("[router1 5_2, server1 6_IIS, server1 7_Url]", rows("SELECT SOURCE, ENTITY FROM Alert ORDER BY 2"));
		assertEquals("[router1 5_2, server1 6_IIS, server1 7_Url]", rows("SELECT SOURCE, ENTITY FROM Event ORDER BY 2"));
	}

	@Test
	void linkTrapEntitiesTakeTheIfIndex() throws Exception {
		pg("linktrap", "/migrations/linktrap.sql");
		run("UpdateEventAlertData");
		assertEquals("[router1_3_link_trap, sw1_LinkUp (V2c)_trap, router1_Status]", rows("SELECT ENTITY FROM Event ORDER BY ID"));
		// Revert drops the ifIndex part from the alert entity, giving back router1_link_trap.
		assertEquals("[router1_3_link_trap 1]", rows("SELECT ENTITY, SEVERITY FROM Alert WHERE ENTITY LIKE 'router1%'"));
		revert("UpdateEventAlertData");
		assertEquals("[router1_link_trap 1]", rows("SELECT ENTITY, SEVERITY FROM Alert WHERE ENTITY LIKE 'router1%'"));
	}

	/** "Link" alarms (matched only where LIKE ignores case) of one agent and ifIndex: the older goes, the newer is renamed; severity clear for linkUp */
	@Test
	void linkAlarmsOfOneInterfaceAreMerged() throws Exception {
		my("linktrap", "/migrations/linktrap.sql");
		run("UpdateEventAlertData");
		// sw1 takes severity 5 and sw2 severity 1, while revert restores the entities from before
		// the merge, each with severity 2.
		assertEquals("[router1_3_link_trap 1, sw1_5_Link (V2c)_trap 5, sw2_7_Link (V2c)_trap 1]", rows("SELECT ENTITY, SEVERITY FROM Alert ORDER BY 1"));
		revert("UpdateEventAlertData");
		assertEquals("[router1_link_trap 1, sw1_LinkUp (V2c)_trap 2, sw2_LinkDown (V2c)_trap 2]", rows("SELECT ENTITY, SEVERITY FROM Alert ORDER BY 1"));
	}

	@ParameterizedTest
	@ValueSource(booleans = {true, false})
	void trapProfileCommunityIsCleared(boolean postgres) throws Exception {
		if (postgres) pg("trapprofile", "/migrations/trapprofile.sql"); else my("trapprofile", "/migrations/trapprofile.sql");
		run("UpdateTrapProfile");
		// The space after linkDown is the emptied second column.
		assertEquals("[linkDown ]", rows("SELECT * FROM TrapProfile_11600"));
	}
}
