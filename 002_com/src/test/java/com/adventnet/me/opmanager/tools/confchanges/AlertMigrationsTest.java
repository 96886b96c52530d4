/*
 * Runs the alert, event-table and statistics migrations against PostgreSQL databases seeded from
 * SQL scripts and compares the resulting rows as strings. layout creates the database from a
 * script, run from MigrationStep executes the named migration with the boolean selecting the
 * revert, and rows(pg(db), sql) renders a result as one bracketed list, with columns joined by
 * spaces and rows by commas. Several tests switch NmsUtil's server role to probe (2) or central
 * (1). The AfterEach hook resets the role to 0 so that it does not carry over into later tests.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationStep.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The alert and event-table migrations, each run from its entry of the shipped DBMigration.xml. */
class AlertMigrationsTest {

	/**
	 * The columns are listed in a fixed order and sorted by ID, so the expected strings below stay
	 * stable.
	 */
	static final String ALERTS = "SELECT ID, ENTITY, CATEGORY, SEVERITY, CREATETIME, WHO, ALARMCODE, MMESSAGE FROM Alert ORDER BY ID";
	static final String EVENTS = "SELECT ID, ENTITY, TTIME, ALARMCODE, TEXT, EVENTTYPE FROM Event_1 ORDER BY ID";

	@Test
	void serviceDownAlertsSplitPerService() throws Exception {
		layout("mig_alerts", "/migrations/alerts.sql");
		run("AlertEntityMigration", false);
		// Alert 3 (router1_CPU) is not a service-down alert and is left alone. Each per-device
		// alert is replaced by one alert per service, with new IDs 4 to 6, a numeric suffix on the
		// entity and the service named in the message.
		assertEquals("[3 router1_CPU null 2 null Unacknowledge null null, 4 router1_11 Router 4 1000 admin SERVICE-DOWN_HTTP HTTP Service is Down, "
				+ "5 router1_12 Router 4 1500 admin SERVICE-DOWN_SMTP SMTP Service is Down, 6 server1_21 Server 4 2000 Unacknowledge WINNT-SERVICE-DOWN_Spooler Windows NT Service Spooler is Down]", rows(pg("mig_alerts"), ALERTS));
		// Events are split the same way, with new IDs 8 to 10 after event 7. The last column is
		// the event type: Service Down for router1's services and Windows Services Down for the
		// Windows service.
		assertEquals("[7 router1_poll null null null null, 8 router1_11 1000 SERVICE-DOWN_HTTP HTTP Service is Down Service Down, "
				+ "9 router1_12 1500 SERVICE-DOWN_SMTP SMTP Service is Down Service Down, "
				+ "10 server1_21 2000 WINNT-SERVICE-DOWN_Spooler Windows NT Service Spooler is Down Windows Services Down]", rows(pg("mig_alerts"), EVENTS));
	}

	/** a named database instance's service ($ in its name) gets its alert as the others do */
	@Test
	void serviceNameWithADollarSign() throws Exception {
		layout("mig_alertsdollar", "/migrations/alerts.sql");
		try (Connection c = TestHome.connect("mig_alertsdollar")) {
			// Gives every service a name containing $, which must appear unchanged in the message
			// of alert 6.
			c.createStatement().execute("UPDATE NTServices SET NAME = 'MSSQL$SQLEXPRESS'");
		}
		run("AlertEntityMigration", false);
		assertEquals("[6 server1_21 Windows NT Service MSSQL$SQLEXPRESS is Down]", rows(pg("mig_alertsdollar"), "SELECT ID, ENTITY, MMESSAGE FROM Alert WHERE ID = 6"));
	}

	/** an older schema without NTServices: the caching fails, so the '_poll' service-down alerts stay */
	@Test
	void failedCachingKeepsThePollAlerts() throws Exception {
		layout("mig_alertsnont", "/migrations/alerts.sql");
		try (Connection c = TestHome.connect("mig_alertsnont")) {
			// Alerts 1 and 2 are kept with their original entities and mixed case (router1_Poll,
			// server1_poll), and no per-service alerts are added.
			c.createStatement().execute("DROP TABLE NTServices");
		}
		run("AlertEntityMigration", false);
		assertEquals("[1 router1_Poll, 2 server1_poll, 3 router1_CPU]", rows(pg("mig_alertsnont"), "SELECT ID, ENTITY FROM Alert ORDER BY ID"));
	}

	@Test
	void failedRevertReadKeepsThePerServiceAlerts() throws Exception {
		layout("mig_alertsrevnont", "/migrations/alerts.sql");
		run("AlertEntityMigration", false);
		// The split state is captured first, so the comparison after the failed revert needs no
		// hard-coded rows.
		String split = rows(pg("mig_alertsrevnont"), "SELECT ID, ENTITY FROM Alert ORDER BY ID");
		try (Connection c = TestHome.connect("mig_alertsrevnont")) {
			c.createStatement().execute("DROP TABLE NTServices");
		}
		// The revert also reads NTServices; with the table gone, the per-service alerts must stay
		// exactly as the forward run made them.
		run("AlertEntityMigration", true);
		assertEquals(split, rows(pg("mig_alertsrevnont"), "SELECT ID, ENTITY FROM Alert ORDER BY ID"));
	}

	@Test
	void revertMergesThemPerDevice() throws Exception {
		layout("mig_alertsrev", "/migrations/alerts.sql");
		run("AlertEntityMigration", false);
		run("AlertEntityMigration", true);
		// router1's two services merge into one alert. Its codes and service names are joined by
		// ', ', it has a plural message and it takes the later time 1500. server1's single service
		// keeps the singular message. The merged alerts get new IDs 8 and 9.
		assertEquals("[3 router1_CPU null 2 null Unacknowledge null null, 8 router1_Poll Router 4 1500 Unacknowledge SERVICE-DOWN_HTTP, SERVICE-DOWN_SMTP HTTP, SMTP Services are Down, "
				+ "9 server1_Poll Server 4 2000 Unacknowledge WINNT-SERVICE-DOWN_Spooler Windows NT Service Spooler is Down]", rows(pg("mig_alertsrev"), ALERTS));
		// Only events above ID 10 are checked, which are the rows the revert added (11 and 13).
		assertEquals("[11 router1_Poll 1500 SERVICE-DOWN_HTTP, SERVICE-DOWN_SMTP HTTP, SMTP Services are Down Service Down, "
				+ "13 server1_Poll 2000 WINNT-SERVICE-DOWN_Spooler Windows NT Service Spooler is Down Windows Services Down]",
				rows(pg("mig_alertsrev"), EVENTS.replace("ORDER", "WHERE ID > 10 ORDER")));
	}

	@AfterEach
	void standalone() {
		// The server role is process-wide state; 0 is the standalone role every other test
		// expects.
		NmsUtil.setServerRole(0);
	}

	/** a probe skips the devices whose alarms are suppressed and sends the new alerts and events to the central; a central does nothing */
	@Test
	void probeSendsTheAlertsToTheCentral() throws Exception {
		layout("mig_alertsprobe", "/migrations/alerts.sql");
		try (Connection c = TestHome.connect("mig_alertsprobe")) {
			// Suppresses server1's alarms, so its Windows service alert must be neither migrated
			// nor sent.
			c.createStatement().execute("INSERT INTO SuppressAlarm VALUES ('server1', -1)");
		}
		NmsUtil.setServerRole(2);
		run("AlertEntityMigration", false);
		// As a probe, the server1 alerts are dropped without being replaced, and only router1's
		// split alerts remain.
		assertEquals("[3 router1_CPU, 4 router1_11, 5 router1_12]", rows(pg("mig_alertsprobe"), "SELECT ID, ENTITY FROM Alert ORDER BY ID"));
		// Data for the central is looked for in the high-priority communication folder, where
		// exactly one file is expected.
		File[] sent = new File(TestHome.HOME, "state/communication/highpriority").listFiles();
		String xml = Files.readString(sent[0].toPath());
		// The single file must carry the Alert rows and the Event rows (marked as a dynamic table
		// with ID as its increment column), must include router1_12's values and must not mention
		// server1 anywhere.
		assertTrue(sent.length == 1 && xml.contains("tableName=\"Alert\"") && xml.contains("dynamicTable=\"true\" incrementColumn=\"ID\" tableName=\"Event\"")
				&& xml.contains("'router1_12', '1500', '1500', 'SMTP Service is Down'") && !xml.contains("server1"), xml);

		// The same database is laid out again, so the central run starts from unmigrated data.
		layout("mig_alertsprobe", "/migrations/alerts.sql");
		NmsUtil.setServerRole(1);
		run("AlertEntityMigration", false);
		// As a central the migration changes nothing, so alerts 1 to 3 are still as seeded.
		assertEquals("[1, 2, 3]", rows(pg("mig_alertsprobe"), "SELECT ID FROM Alert ORDER BY ID"));
	}

	/**
	 * Shared tail for information_schema queries; callers append a parenthesised list of
	 * lower-case table names.
	 */
	static final String COLUMNS = " FROM information_schema.columns WHERE table_schema = 'public' AND table_name IN ";

	/** the raw statistics table of today (on a probe, with the probe's MOID), as DecimalDataChanges names it */
	static String rawTable(String db, String suffix) throws Exception {
		// An empty suffix gives the standalone or central name; _42 models a probe's MOID.
		String t = statsData() + suffix;
		try (Connection c = TestHome.connect(db)) {
			// One row with the integer value 75 shows how an existing value reads back after the
			// type change.
			c.createStatement().execute("CREATE TABLE " + t + " (POLLID BIGINT, VAL BIGINT); INSERT INTO " + t + " VALUES (1, 75)");
		}
		// Lower-cased because PostgreSQL keeps unquoted identifiers in lower case in
		// information_schema.
		return t.toLowerCase();
	}

	@Test
	void statsValuesBecomeDecimal() throws Exception {
		String db = layout("mig_decimal", "/migrations/metatables.sql");
		String raw = rawTable(db, "");
		run("DecimalDataChanges", false);
		// ENDTIME > 1000 is false for the day-2 daily entry and true for the day-3 daily and
		// hourly entries.
		assertEquals("[STATSDATA_DAILY_2 f, STATSDATA_DAILY_3 t, STATSDATA_HOURLY_3 t]", rows(pg(db), "SELECT ARCHIVETABLENAME, ENDTIME > 1000 FROM MetaTable WHERE ARCHIVETABLENAME LIKE 'STATS%' ORDER BY 1"));
		// VAL becomes numeric(38,10), so the 75 stored earlier reads back as 75.0000000000.
		assertEquals("[numeric 38 10]", rows(pg(db), "SELECT data_type, numeric_precision, numeric_scale" + COLUMNS + "('" + raw + "') AND column_name = 'val'"));
		assertEquals("[1 75.0000000000]", rows(pg(db), "SELECT * FROM " + raw));
	}

	/** on a probe the raw table carries the probe's MOID; a central has no raw table */
	@Test
	void statsValuesOnProbeAndCentral() throws Exception {
		String db = layout("mig_decimal2", "/migrations/metatables.sql");
		String raw = rawTable(db, "_42");
		NmsUtil.setServerRole(2);
		// As a probe, the _42 table is converted.
		run("DecimalDataChanges", false);
		assertEquals("[numeric 38 10]", rows(pg(db), "SELECT data_type, numeric_precision, numeric_scale" + COLUMNS + "('" + raw + "') AND column_name = 'val'"));
		String central = rawTable(db, "");
		NmsUtil.setServerRole(1);
		// As a central the migration converts nothing, so the table made for it keeps bigint.
		run("DecimalDataChanges", false);
		assertEquals("[bigint]", rows(pg(db), "SELECT data_type" + COLUMNS + "('" + central + "') AND column_name = 'val'"));
	}

	@Test
	void dynamicTablesDroppedOnRevert() throws Exception {
		String db = layout("mig_dynamic", "/migrations/metatables.sql");
		// Forward then revert: afterwards MetaTable lists only the Event and STATSDATA entries,
		// and the public schema holds just these eight tables.
		run("DynamicTablesRevert", false);
		run("DynamicTablesRevert", true);
		assertEquals("[Event_1, Event_2, STATSDATA_DAILY_2, STATSDATA_DAILY_3, STATSDATA_HOURLY_3]", rows(pg(db), "SELECT ARCHIVETABLENAME FROM MetaTable ORDER BY 1"));
		assertEquals("[alert, annotation, event, event_1, event_2, managedobject, metatable, regionalserverinfo]", rows(pg(db), "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public' ORDER BY 1"));
	}

	@Test
	void entityColumnsWidened() throws Exception {
		String db = layout("mig_entity", "/migrations/metatables.sql");
		run("EntityColumnResize", false);
		// ENTITY is 250 characters long in all five alert, annotation and event tables.
		assertEquals("[alert 250, annotation 250, event 250, event_1 250, event_2 250]", rows(pg(db), "SELECT table_name, character_maximum_length" + COLUMNS + "('alert', 'annotation', 'event', 'event_1', 'event_2') AND column_name = 'entity' ORDER BY 1"));
	}

	@Test
	void eventTextUntouchedOutsideMssql() throws Exception {
		String db = layout("mig_eventtext", "/migrations/metatables.sql");
		// Runs on PostgreSQL, where Event_1.TEXT stays at its seeded 200.
		run("EventTextSize", false);
		assertEquals("[200]", rows(pg(db), "SELECT character_maximum_length" + COLUMNS + "('event_1') AND column_name = 'text'"));
	}

	@Test
	void pollIdAddedToTheCurrentEventTableAndDroppedOnRevert() throws Exception {
		String db = layout("mig_pollid", "/migrations/metatables.sql");
		run("InsertPollidColumn", false);
		assertEquals("[1 router1_poll Service down -1]", rows(pg(db), "SELECT * FROM Event_1"));
		// Only event_1 gets POLLID, as a bigint that is not null with default -1, and the existing
		// row is filled with -1; event_2 does not get the column.
		assertEquals("[event_1 bigint '-1'::integer NO]", rows(pg(db), "SELECT table_name, data_type, column_default, is_nullable" + COLUMNS + "('event_1', 'event_2') AND column_name = 'pollid'"));
		run("InsertPollidColumn", true);
		// The revert drops the column again.
		assertEquals("[]", rows(pg(db), "SELECT table_name" + COLUMNS + "('event_1') AND column_name = 'pollid'"));
	}
}
