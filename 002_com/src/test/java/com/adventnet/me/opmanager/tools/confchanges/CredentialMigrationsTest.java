/*
 * Runs the SMS gateway and SNMP credential migrations forward and back through MigrationStep.run.
 * Each runs on a database laid out from a SQL script and sometimes edited first. The gateway
 * settings, modem profile types and credential tables are then read back as text. GATEWAY turns
 * header newlines into | so each settings row fits on one line of the expected string.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationStep.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.TestHome;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/** The SMS gateway and credential migrations, each run from its entry of the shipped DBMigration.xml. */
class CredentialMigrationsTest {

	static final String GATEWAY = "SELECT URL, UNICODE, REQUEST_PARAMETERS, REPLACE(REQUEST_HEADERS, CHR(10), '|') FROM GATEWAYSMSSETTINGS";
	/**
	 * Gateway type of each modem profile, in profile order.
	 */
	static final String PROFILES = "SELECT GATEWAYTYPEID FROM ModemSMSProfile ORDER BY PROFILEID";

	@Test
	void clickatellCommunicatorBecomesAnHttpGatewayAndRevertsBack() throws Exception {
		String db = layout("mig_clickatell", "/migrations/clickatell.sql");
		run("ClickatellMigration", false);
		// The expected request parameters are form-encoded, with + and %26, and the headers show
		// as one |-joined line.
		assertEquals("[https://api.clickatell.com/http/sendmsg f api_id=a1&user=u+s&password=p%26w&to=$recipient&text=$message Content-Type:application/x-www-form-urlencoded|Accept:application/json]", rows(pg(db), GATEWAY));
		// The first two profiles move from type 2 to 5 and 6, and the third stays at 3; revert
		// sets both moved profiles back to 2.
		assertEquals("[5, 6, 3]", rows(pg(db), PROFILES));
		run("ClickatellMigration", true);
		assertEquals("[]", rows(pg(db), GATEWAY + " UNION ALL SELECT HOST, null, null, null FROM SMPPSETTINGS"));
		assertEquals("[2, 2, 3]", rows(pg(db), PROFILES));
	}

	@Test
	void snmpDevicesMappedToCredentials() throws Exception {
		String db = layout("mig_credentials", "/migrations/credentials.sql");
		run("CredentialMigration", false);
		assertEquals("[1 1, 2 3, 3 4]", rows(pg(db), "SELECT * FROM SNMPCredentialMap ORDER BY MOID"));
		// Device 3 gets a new credential, ID 4, built from its v1 settings.
		assertEquals("[4 SNMPCredential_2 No description for this credential. SNMP v1 secret secret v1 161]", rows(pg(db), "SELECT * FROM CredentialManager NATURAL JOIN SnmpCredentialDetails WHERE CREDENTIALID > 3"));
	}

	/** Clickatell Platform (an API key) gets the JSON gateway; with no Clickatell settings nothing moves, and revert sends SMPP profiles to AppSMS */
	@Test
	void clickatellPlatformOrNone() throws Exception {
		String db = layout("mig_clickatell2", "/migrations/clickatell.sql");
		try (Connection c = TestHome.connect(db)) {
			// Turns the API_ID row into a type-4 entry that holds the key, and deletes the type-2
			// rows.
			c.createStatement().execute("UPDATE SMSGATEWAYDETAILS SET GATEWAYTYPEID = 4, PARAMVALUE = 'key1' WHERE PARAMNAME = 'API_ID'; DELETE FROM SMSGATEWAYDETAILS WHERE GATEWAYTYPEID = 2");
		}
		run("ClickatellMigration", false);
		assertEquals("[https://platform.clickatell.com/messages f {\"to\":[\"$recipient\"],\"content\":\"$message\"} Content-Type:application/json|Accept:application/json|Authorization:key1]", rows(pg(db), GATEWAY));
		assertEquals("[5, 6, 3]", rows(pg(db), PROFILES));

		layout(db, "/migrations/clickatell.sql");
		try (Connection c = TestHome.connect(db)) {
			c.createStatement().execute("DELETE FROM SMSGATEWAYDETAILS");
		}
		run("ClickatellMigration", false);
		assertEquals("[]", rows(pg(db), GATEWAY));
		// With no settings only the second profile moves, to 6; revert then sets it to 3.
		assertEquals("[2, 6, 3]", rows(pg(db), PROFILES));
		run("ClickatellMigration", true);
		assertEquals("[2, 3, 3]", rows(pg(db), PROFILES));
	}
}
