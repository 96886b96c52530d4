/*
 * Tests DatabaseMigration against the migration descriptor. The parameterized test lays out a
 * PostgreSQL or MySQL database from one SQL script, runs updateChanges from build 125000 and
 * checks the rows that result. The other test writes a descriptor that lists the nested step
 * classes, runs an update and then a revert, and reads the order of calls from the shared static
 * CALLS list. Every step appends to that same list.
 */
package com.adventnet.me.opmanager.operations.server;

import static com.adventnet.me.opmanager.TestHome.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DatabaseMigrationTest {

	/** the shipped descriptor's steps (DiskSpaceMonitorChanges, NotificationProfileMigration) on PostgreSQL and MariaDB */
	@ParameterizedTest
	@ValueSource(strings = {"postgres", "mysql"})
	void runsTheShippedMigrations(String db) throws Exception {
		// url is the connection string that rows() queries later. The branch picks the layout
		// helper and URL helper that match the database name passed to updateChanges.
		String url;
		if (db.equals("postgres")) {
			url = TestHome.pg(TestHome.layout("dbl_mig_pg", "/dbmigration/notificationprofile.sql"));
		} else {
			url = TestHome.my(TestHome.layoutMySQL("dbl_mig_my", "/dbmigration/notificationprofile.sql"));
		}
		// 125000 is the previous build. Only steps whose build lies above it run, so the shipped
		// steps apply here.
		new DatabaseMigration().updateChanges(125000, db);

		// rows() returns every row with its columns joined by spaces, and the rows joined by
		// commas inside brackets. Here there is one row with threshold 2048 and rearm 2148.
		assertEquals("[2048 2148]", rows(url, "SELECT THRESHOLDVALUE, REARMVALUE FROM ThresholdObjects"));
		// stray criteria 4 is gone; the device criteria and the second GLOBAL criteria of MailAlert got profiles of their own
		assertEquals("[1 MailAlert, 2 Single, 3 MailAlert_router1, 4 MailAlert(1)]", rows(url, "SELECT PROFILEID, PROFILENAME FROM NotificationProfile ORDER BY 1"));
		// Criteria id 4 is absent. Ids 2, 3 and 5 all keep the name GLOBAL.
		assertEquals("[1 router1_3, 2 GLOBAL, 3 GLOBAL, 5 GLOBAL]", rows(url, "SELECT CRITERIAID, CRITERIANAME FROM ProfileCriteria ORDER BY 1"));
		// Each pair is an association id followed by the profile id it now points to.
		assertEquals("[1 3, 2 1, 3 4, 4 2]", rows(url, "SELECT ID, PROFILEID FROM ProfileAssociation ORDER BY 1"));
		assertEquals("[1 noc@example.com, 2 ops@example.com, 3 noc@example.com, 4 noc@example.com]", rows(url, "SELECT * FROM EMailProfile ORDER BY 1"));
		// Time windows exist only for profiles 1, 3 and 4. No row was added for profile 2.
		assertEquals("[1 08:00, 3 08:00, 4 08:00]", rows(url, "SELECT * FROM NotificationTimeWindow ORDER BY 1"));
		// A single row pairs 4 and 1, the ids of MailAlert(1) and MailAlert.
		assertEquals("[4 1]", rows(url, "SELECT * FROM ParentChildNPDetails"));
	}

	/**
	 * Static and shared by every step instance, so the test clears it before it runs the
	 * migration.
	 */
	static final List<String> CALLS = new ArrayList<>();

	/**
	 * Listed twice in the descriptor, at builds 125101 and 125100, so it shows which of its two
	 * entries runs.
	 */
	public static class First implements DBMigrationIfc {
		public void executeUpdate(Hashtable args) {
			CALLS.add("first");
		}

		public void executeRevert(Hashtable args) {
			CALLS.add("revert first");
		}
	}

	/**
	 * Throws on update and on revert. The expected list shows that neither failure stops the step
	 * after it.
	 */
	public static class Failing implements DBMigrationIfc {
		public void executeUpdate(Hashtable args) {
			throw new IllegalStateException("broken step");
		}

		public void executeRevert(Hashtable args) {
			throw new IllegalStateException("broken step");
		}
	}

	/**
	 * Overrides both methods of First, so only its own labels are recorded.
	 */
	public static class Last extends First {
		public void executeUpdate(Hashtable args) {
			CALLS.add("last");
		}

		public void executeRevert(Hashtable args) {
			CALLS.add("revert last");
		}
	}

	/** steps of builds at or below the previous build are skipped, a failing step does not stop the next, a revert runs backwards */
	@Test
	void runsTheStepsAboveThePreviousBuild() throws Exception {
		// The home is laid out with no database, since these steps never touch one.
		TestHome.layout(null, null);
		String t = DatabaseMigrationTest.class.getName();
		// The entries are First 125101, Failing 125102, Last 125103 and First 125100. From
		// previous build 125100 the last entry is skipped because it is not above the previous
		// build. The update records first, then nothing for Failing, then last. The revert walks
		// the same steps backwards: revert last, then nothing for Failing, then revert first.
		TestHome.write("conf/OpManager/DBMigration.xml", "<DBMigrations><migration class=\"" + t + "$First\" build=\"125101\"/>"
				+ "<migration class=\"" + t + "$Failing\" build=\"125102\"/><migration class=\"" + t + "$Last\" build=\"125103\"/>"
				+ "<migration class=\"" + t + "$First\" build=\"125100\"/></DBMigrations>");
		CALLS.clear();
		new DatabaseMigration().updateChanges(125100, "postgres");
		new DatabaseMigration().revertChanges(125100, "postgres");
		assertEquals(List.of("first", "last", "revert last", "revert first"), CALLS);
	}
}
