package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.Migrations1.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The user, tab and role migrations of part 1, each run from its entry of the shipped DBMigration.xml. */
class Migrations1UsersTest {

	static final String TABS = "SELECT ITEMID, PARENTID, POSITION, LEVEL, TABDEFINITIONID FROM TABITEMSLEVEL ORDER BY TABDEFINITIONID, LEVEL, POSITION";

	@Test
	void apmTabsAddedForEveryUserButNadmin() throws Exception {
		layout("m1_apmtabs", "/m1/tabs.sql");
		run("AddAPMTabsForUsers", false);
		assertEquals("[1 1 1 1 1, 2 2 4 1 1, 3 2 1 2 1, 4 2 2 2 1, 1 1 1 1 3, 2 2 4 1 3, 3 2 1 2 3, 4 2 2 2 3]", rows(pg("m1_apmtabs"), TABS));
	}

	@Test
	void itPulseTabAddedAfterEachDefinitionsLastTab() throws Exception {
		layout("m1_itpulse", "/m1/tabs.sql");
		run("AddITPulseTabForUsers", false);
		assertEquals("[5 webclient.tab.itpulse /itPulse.do?selectedTab=IT Pulse 0 f 1111 t t t]", rows(pg("m1_itpulse"), "SELECT ID, NAME, URL, NEWWINDOW, ISMENU, CONTEXT, OPERATOR, CUSTOMER, DEFAULTVALUE FROM TabItems WHERE ID > 4"));
		assertEquals("[1 1 1 1 1, 5 5 2 1 1, 5 5 1 1 2, 1 1 1 1 3, 5 5 2 1 3]", rows(pg("m1_itpulse"), TABS));
	}

	@Test
	void businessViewUsersGetBusinessViewRoles() throws Exception {
		layout("m1_bvroles", "/m1/bvroles.sql");
		run("BVRoleUpdater", false);
		assertEquals("[1 BVAdmin, 2 BVOperator, 3 FullAccessUser, 4 FullAccessAdmin]", rows(pg("m1_bvroles"), "SELECT ACCOUNT_ID, NAME FROM AAAAuthorizedRole NATURAL JOIN AAARole ORDER BY 1"));
		assertEquals("[]", rows(pg("m1_bvroles"), "SELECT * FROM AAAUserProperty"));
	}

	@Test
	void deviceTypeUploadFollowsMetrackUpload() throws Exception {
		String db = layout("m1_metrack", "/m1/metrack.sql");
		run("METrackDeviceTypeSettings", false);
		run("METrackDeviceTypeSettings", false);
		assertEquals("[dtdetailsupload enable, metrackupload enable]", rows(pg(db), "SELECT * FROM BenchmarkUploadDetails ORDER BY 1"));
	}
}
