/*
 * Checks migration steps on users, tabs, credentials, dashboards, passwords and managed objects
 * against PostgreSQL schemas loaded by pg. The run, revert, exec and rows helpers come from
 * MigrationTables. Several tests write the configuration files a step reads into the test home and
 * check those files after the step. The reversible ones compare the state after revert with the
 * starting values.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.tools.confchanges.MigrationTables.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.me.opmanager.TestHome;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** Migration steps on users, settings, credentials and devices. */
class UserDeviceSettingsMigrationsTest {

	@Test
	void usersGetTheSystemUsersTabs() throws Exception {
		pg("systemuser", "/migrations/systemuser.sql");
		run("SystemUserMigrate");
		assertEquals("[admin 1, guest 4, ops 4, system 4]", rows("SELECT * FROM TabUserDefinition ORDER BY 1"));
	}

	/** nodes and the rest are encrypted, a node's interfaces take the node's communities; the revert decrypts */
	@Test
	void topologyCommunitiesEncrypted() throws Exception {
		pg("topo", "/migrations/topo.sql");
		// Nodes come first, then interfaces, then the rest, so the plain list has a fixed order.
		String plain = "[public private, public private, netro netrw]", all = "SELECT COMMUNITY, WRITECOMMUNITY FROM TopoObject ORDER BY ISNODE DESC, ISINTERFACE DESC";
		run("TopoObjectCommunityEncryption");
		String cipher = rows(all);
		// Only inequality is checked, since the encrypted text is not fixed in advance.
		assertNotEquals(plain, cipher);
		assertEquals(rows("SELECT COMMUNITY, WRITECOMMUNITY FROM TopoObject WHERE NAME='router1'"), rows("SELECT COMMUNITY, WRITECOMMUNITY FROM TopoObject WHERE NAME='IF-10.0.0.1'"));
		revert("TopoObjectCommunityEncryption");
		assertEquals(plain, rows(all));
	}

	@Test
	void dashboardNamesBecomeKeys() throws Exception {
		pg("dashboard", "/migrations/dashboard.sql");
		// LANGUAGE en and COUNTRY US select the en_US properties file written next.
		TestHome.write("conf/serverparameters.conf", "LANGUAGE en\nCOUNTRY US\n");
		TestHome.write("html/EnglishToNative_en_US.properties", "dashboard.name.overview=Overview\n");
		run("UpdateDashboardNames");
		// Known English names become keys, such as Overview to dashboard.name.overview, while a
		// name such as My Dashboard stays as it is.
		assertEquals("[dashboard.name.nwoverview, dashboard.name.overview, dashboard.name.top10, My Dashboard]", rows("SELECT DASHBOARDNAME FROM Dashboard ORDER BY DASHBOARDID"));
		revert("UpdateDashboardNames");
		// The revert restores English names even for keys absent from the written properties, such
		// as Network Overview.
		assertEquals("[Network Overview, Overview, Top 10, My Dashboard]", rows("SELECT DASHBOARDNAME FROM Dashboard ORDER BY DASHBOARDID"));
	}

	/** Windows only: host-resource rows without credentials go, except this host's */
	@Test
	void hostResourceRowsWithoutCredentialsRemoved() throws Exception {
		pg("hrdetails", "/migrations/hrdetails.sql");
		String local = InetAddress.getLocalHost().getHostAddress(), os = System.getProperty("os.name");
		// This host's own row, with empty credentials, which the step must keep.
		exec("INSERT INTO HRDetails VALUES ('" + local + "', '', '')");
		// The first run uses the real os.name, and the expected rows after it are the full set.
		run("UpdateHRDetailsForWindows");
		assertEquals("[server2, server3, " + local + "]", rows("SELECT AGENTNAME FROM HRDetails"));
		// Setting os.name to a Windows value makes the step act; the finally block restores the
		// real value even if the step throws.
		System.setProperty("os.name", "Windows 10");
		try {
			run("UpdateHRDetailsForWindows");
		} finally {
			System.setProperty("os.name", os);
		}
		// server2 is removed, while server3 and this host stay.
		assertEquals("[server3, " + local + "]", rows("SELECT AGENTNAME FROM HRDetails"));
	}

	@Test
	void sharedFolderPasswordsEncoded() throws Exception {
		pg("password", "/migrations/password.sql");
		TestHome.write("conf/OpManager/PrimaryServer.properties", "password=secret\n");
		run("UpdatePasswordDetails");
		// Row 1 is encoded, while an empty value stays empty and null stays null.
		assertEquals("[1 aXQncw==, 2 , 3 null]", rows("SELECT * FROM SharedStateFolderDetails ORDER BY 1"));
		// Lines starting with # are dropped before comparing, so only the key line is checked.
		assertEquals("password=c2VjcmV0", TestHome.read("conf/OpManager/PrimaryServer.properties").replaceAll("(?m)^#.*\n", "").trim());
		revert("UpdatePasswordDetails");
		// The revert gives row 1 its plain value back and leaves rows 2 and 3 unchanged.
		assertEquals("[1 it's, 2 , 3 null]", rows("SELECT * FROM SharedStateFolderDetails ORDER BY 1"));
		assertEquals("password=secret", TestHome.read("conf/OpManager/PrimaryServer.properties").replaceAll("(?m)^#.*\n", "").trim());
	}

	@Test
	void smsSerialPortSaved() throws Exception {
		pg("sms", "/migrations/sms.sql");
		TestHome.write("conf/OpManager/smsserver.conf", "serial.port=/dev/ttyS0\n");
		run("UpdateSMSSettings");
		// The serial port from smsserver.conf fills the first column, and the second stays null.
		assertEquals("[/dev/ttyS0 null]", rows("SELECT * FROM SMSSettings"));
	}

	/** storage components hang under their storage device; parentless disks under their RAID, or go */
	@Test
	void storageComponentsReparented() throws Exception {
		pg("storage", "/migrations/storage.sql");
		run("UpdateStorageParentKey");
		// MOIDs 2, 3 and 10 hang under raid1, 4 under sw1 and 12 under ctrl1, while MOID 1 keeps
		// no parent.
		assertEquals("[1 null, 2 raid1, 3 raid1, 4 sw1, 10 raid1, 12 ctrl1]", rows("SELECT MOID, PARENTKEY FROM ManagedObject ORDER BY 1"));
	}
}
