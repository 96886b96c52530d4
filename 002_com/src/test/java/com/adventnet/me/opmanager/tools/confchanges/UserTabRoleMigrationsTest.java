/*
 * Runs user, tab and role migrations by step name through MigrationStep.run, each in its own
 * database laid out by TestHome.layout. Results are read with rows on the connection that pg
 * returns for the same database name. TABS gives the tab-tree shape that both tab tests compare.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationStep.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The user, tab and role migrations, each run from its entry of the shipped DBMigration.xml. */
class UserTabRoleMigrationsTest {

	/**
	 * Sorted by definition, level and position so each definition's tree reads top-down.
	 */
	static final String TABS = "SELECT ITEMID, PARENTID, POSITION, LEVEL, TABDEFINITIONID FROM TABITEMSLEVEL ORDER BY TABDEFINITIONID, LEVEL, POSITION";

	@Test
	void apmTabsAddedForEveryUserButNadmin() throws Exception {
		layout("mig_apmtabs", "/migrations/tabs.sql");
		run("AddAPMTabsForUsers", false);
		// Only definitions 1 and 3 get the new items 2 to 4; no rows for definition 2 are
		// expected.
		assertEquals("[1 1 1 1 1, 2 2 4 1 1, 3 2 1 2 1, 4 2 2 2 1, 1 1 1 1 3, 2 2 4 1 3, 3 2 1 2 3, 4 2 2 2 3]", rows(pg("mig_apmtabs"), TABS));
	}

	@Test
	void itPulseTabAddedAfterEachDefinitionsLastTab() throws Exception {
		layout("mig_itpulse", "/migrations/tabs.sql");
		run("AddITPulseTabForUsers", false);
		assertEquals("[5 webclient.tab.itpulse /itPulse.do?selectedTab=IT Pulse 0 f 1111 t t t]", rows(pg("mig_itpulse"), "SELECT ID, NAME, URL, NEWWINDOW, ISMENU, CONTEXT, OPERATOR, CUSTOMER, DEFAULTVALUE FROM TabItems WHERE ID > 4"));
		// Item 5 takes position 2 in definitions 1 and 3, after their tab at position 1, and
		// position 1 in definition 2.
		assertEquals("[1 1 1 1 1, 5 5 2 1 1, 5 5 1 1 2, 1 1 1 1 3, 5 5 2 1 3]", rows(pg("mig_itpulse"), TABS));
	}

	@Test
	void businessViewUsersGetBusinessViewRoles() throws Exception {
		layout("mig_bvroles", "/migrations/bvroles.sql");
		run("BVRoleUpdater", false);
		assertEquals("[1 BVAdmin, 2 BVOperator, 3 FullAccessUser, 4 FullAccessAdmin]", rows(pg("mig_bvroles"), "SELECT ACCOUNT_ID, NAME FROM AAAAuthorizedRole NATURAL JOIN AAARole ORDER BY 1"));
		// No user properties are left.
		assertEquals("[]", rows(pg("mig_bvroles"), "SELECT * FROM AAAUserProperty"));
	}

	@Test
	void deviceTypeUploadFollowsMetrackUpload() throws Exception {
		// layout returns the database name that pg then opens.
		String db = layout("mig_metrack", "/migrations/metrack.sql");
		run("METrackDeviceTypeSettings", false);
		// A second run must not add rows; the expected result still holds exactly two.
		run("METrackDeviceTypeSettings", false);
		assertEquals("[dtdetailsupload enable, metrackupload enable]", rows(pg(db), "SELECT * FROM BenchmarkUploadDetails ORDER BY 1"));
	}
}
