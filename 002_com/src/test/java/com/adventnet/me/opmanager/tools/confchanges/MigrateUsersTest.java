/*
 * Checks MigrateUsers on a database laid out from /operations/migrateusers.sql. One test drives
 * main with "update" and then "revert" and compares the feed tables. The other calls
 * migrateAdminUsers with true and then false on a home that holds a user-group file, per-user
 * Tree.xml files and a process list.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MigrateUsersTest {

	/**
	 * Both tests use this one database name, and each lays it out again before using it.
	 */
	static final String DB = "op_migusers";

	/** "update" only reports; any other argument removes NetFlow's feed settings */
	@Test
	void revertRemovesTheNetFlowFeeds() throws Exception {
		layout(DB, "/operations/migrateusers.sql");
		MigrateUsers.main(new String[] {"update"});
		// After "update" both feed tables still hold their NetFlow rows.
		assertEquals("[NetFlowAnalyzer, OpManager][NetFlowInterfaceFeed, Other]", feeds());
		MigrateUsers.main(new String[] {"revert"});
		// After "revert" only the other product's rows are left in the two tables.
		assertEquals("[OpManager][Other]", feeds());
	}

	/** migrateAdminUsers (no caller): the administrators' trees get NetFlow's settings tab and the NetFlow process runs; false undoes both */
	@Test
	void adminTreesGetTheNetFlowSettingsTab() throws Exception {
		layout(DB, "/operations/migrateusers.sql");
		// Only admin belongs to Administrators, so op's tree is expected to stay unchanged.
		write("conf/security-db.xml", "<S><USER-GROUP><DATA username=\"admin\" groupname=\"Administrators\"/><DATA username=\"op\" groupname=\"Operators\"/></USER-GROUP></S>");
		write("conf/netflowAdminSettings.xml", "<LEVEL-1 ID=\"root6admin\"/>");
		// Every tree, including defaultsToNewUser's, starts with the same single node, which makes
		// the appended node easy to spot.
		for (String u : new String[] {"admin", "op", "defaultsToNewUser"}) {
			write("users/" + u + "/Tree.xml", "<TREE><LEVEL-1 ID=\"root1admin\"/></TREE>");
		}
		// The NetFlow process lines start commented out with '#'. The forward call is expected to
		// strip the '#', as checked at 111, and false is expected to put it back, as checked at
		// 115.
		String procs = "PROCESS com.x.Other\nARGS a\n#PROCESS com.adventnet.netflow.flow.collector.NetFlowProcess\n#ARGS b\n";
		write("conf/NmsProcessesBE.conf", procs);
		new MigrateUsers().migrateAdminUsers(true);
		// The node from netflowAdminSettings.xml is appended after the existing node, inside TREE.
		assertTrue(read("users/admin/Tree.xml").contains("<LEVEL-1 ID=\"root1admin\"/><LEVEL-1 ID=\"root6admin\"/></TREE>"));
		assertTrue(read("users/defaultsToNewUser/Tree.xml").contains("root6admin") && !read("users/op/Tree.xml").contains("root6admin"));
		assertEquals(procs.replace("#", ""), read("conf/NmsProcessesBE.conf"));
		assertEquals("[ALL][ALL]", rows(pg(DB), "SELECT * FROM PanelTree") + rows(pg(DB), "SELECT * FROM CustomViewProps"));
		new MigrateUsers().migrateAdminUsers(false);
		assertTrue(!read("users/admin/Tree.xml").contains("root6admin") && !read("users/defaultsToNewUser/Tree.xml").contains("root6admin"));
		assertEquals(procs, read("conf/NmsProcessesBE.conf"));
	}

	static String feeds() throws Exception {
		// Joins the row strings of the two feed tables, each ordered by its first column. For
		// example, after revert this gives "[OpManager][Other]".
		return rows(pg(DB), "SELECT * FROM FEED_LOGIN_PARAMS ORDER BY 1") + rows(pg(DB), "SELECT * FROM FEED_URL ORDER BY 1");
	}
}
