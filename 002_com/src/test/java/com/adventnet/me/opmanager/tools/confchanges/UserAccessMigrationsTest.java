/*
 * Runs migrations on sign-on and AD data, user modules, API keys and read-only roles. They use the
 * same home, migrate and rows helpers as ServiceMigrationsTest, and each test uses its own named
 * home. Some steps depend on the product type, the server directory or the server role, so tests
 * set these first and clear resets them after every test.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.home;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.migrate;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.nms.util.NmsUtil;

import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Database migrations: single sign-on and AD data, user modules, API keys and read-only roles. */
public class UserAccessMigrationsTest {

	@AfterEach
	void clear() {
		// Resets the product type, the server directory and the server role so the next test
		// starts without them.
		System.clearProperty("proType");
		System.clearProperty("server.dir");
		NmsUtil.setServerRole(0);
	}

	@Test
	void populateSSOAndADDataFillsADInfoAndMovesTheJespaConfiguration() throws Exception {
		home("ssoad");
		migrate(PopulateSSOAndADData.class, false);
		// Rows 2 and 3 expect the JVM's default time zone id, so the expectation is built at run
		// time; row 1 keeps UTC.
		String tz = TimeZone.getDefault().getID();
		assertEquals("[1 t UTC t, 2 f " + tz + " f, 3 f " + tz + " f]", rows("SELECT * FROM ADInfo ORDER BY 1"));
		assertEquals("[fallback.location /login?NtlmFailed=true, isEnabled true, jespa.account svc, jespa.domainname CORP.EXAMPLE]",
				rows("SELECT * FROM PassthroughConfiguration ORDER BY 1"));
		// Only the backup table of the old configuration is left under that prefix.
		assertEquals("[jespaconfiguration_backup]", rows("SELECT table_name FROM information_schema.tables WHERE table_name LIKE 'jespa%'"));
	}

	/** NFA is enabled and NCM disabled in SystemSettings: every AD domain (per group filter) and user but admin gets NFA only */
	@Test
	void populateUserModulesWritesTheEnabledModules() throws Exception {
		home("usermodules");
		migrate(PopulateUserModules.class, false);
		// Domain 1 keeps its group filter 7, domain 2 has none, and both end with 2 in the last
		// column.
		assertEquals("[1 7 2, 2 null 2]", rows("SELECT * FROM AD_Authorization ORDER BY 1"));
		assertEquals("[2 2]", rows("SELECT * FROM User_Authorization"));
	}

	@Test
	void regenAPIKeyForAllUsersRenewsTheKeysOfCentralUsersOnAnNcmProbe() throws Exception {
		home("apikeys");
		// The NCMEE type and role 2 set up the case the test name describes.
		System.setProperty("proType", "NCMEE");
		NmsUtil.setServerRole(2);
		migrate(RegenAPIKeyForAllUsers.class, false);
		// A regenerated key is 32 lowercase hexadecimal characters, and key 20 must keep its old
		// value.
		assertTrue(rows("SELECT APIKEY FROM ApiKey WHERE APIKEYID = 10").matches("\\[[0-9a-f]{32}\\]"));
		assertEquals("[old2]", rows("SELECT APIKEY FROM ApiKey WHERE APIKEYID = 20"));
	}

	/** OpManager with NCM disabled: read-only users holding NCM device groups get full access, and the AD NCM rights go */
	@Test
	void roleUpdaterGivesFullAccessToReadOnlyNcmUsers() throws Exception {
		home("roles");
		System.setProperty("proType", "Essential");
		// server.dir points at the test home, where system_properties.conf is written next.
		System.setProperty("server.dir", TestHome.HOME.getPath());
		TestHome.write("conf/system_properties.conf", "usermgmnt.userSpecificModule.enable=false\n");
		migrate(RoleUpdater.class, false);
		assertEquals("[1 3, 2 4, 3 2]", rows("SELECT * FROM AaaAuthorizedRole ORDER BY 1"));
		assertEquals("[1 null 2]", rows("SELECT * FROM AD_Authorization"));
	}
}
