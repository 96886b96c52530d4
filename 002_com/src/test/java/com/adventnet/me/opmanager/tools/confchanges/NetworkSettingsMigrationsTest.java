/*
 * Checks migration steps for ping settings, polling by IP address, SNMP community encryption,
 * proxy and web server protocol. The database tests lay out a home with home(...) and run the step
 * with migrate. migrate reads the step's build from its descriptor entry and runs
 * DatabaseMigration from the build below it. Results are read back with rows on the migrations'
 * shared connection. migrate passes a database type only when conf/database_params.conf exists and
 * passes "none" otherwise. The ping update and protocol tests lay out a home with no database and
 * compare files instead.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.home;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.migrate;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.calvodex.opmanager.tools.confchanges.PingPropertyMigration;
import com.calvodex.opmanager.tools.confchanges.PingPropertyUpdate;
import com.calvodex.opmanager.tools.confchanges.ProtocolMigration;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Database migrations: ping settings, polling by IP address, SNMP communities, proxy and web server settings. */
public class NetworkSettingsMigrationsTest {

	/**
	 * Captured once when the class loads, so the method after each test can put back the JVM's
	 * language after a test has switched it.
	 */
	static final String LANGUAGE = System.getProperty("user.language");
	/**
	 * Exact text the ping update appends; the expected file is the old content followed by this,
	 * with no trailing newline.
	 */
	static final String TTL = "#Windows TTL expired ping response string\nWindows_ttlExpired=TTL expired in transit.";

	@AfterEach
	void language() {
		System.setProperty("user.language", LANGUAGE);
	}

	@Test
	void pingPropertyMigrationStoresTheFileOverTheDefaults() throws Exception {
		home("pingsettings");
		TestHome.write("conf/OpManager/Ping.properties", "count=3\ntracertPath=/usr/bin/traceroute\n");
		migrate(PingPropertyMigration.class, false);
		// Sorted by property name. Only count and tracertPath come from the file, and the other
		// rows show their defaults, for example retries 0 and packetSize null.
		assertEquals("[count 3, packetSize null, retries 0, timeout 0, tracertPath /usr/bin/traceroute, useICMPForIntf false]",
				rows("SELECT * FROM PingSettings ORDER BY 1"));
	}

	/** the program appends the Windows TTL pattern for English; as a migration step on a French server it adds nothing */
	@Test
	void pingPropertyUpdateAppendsTheTtlPatternForEnglishOnly() throws Exception {
		TestHome.layout(null, null);
		TestHome.write("conf/OpManager/Ping.properties", "count=4\n");
		System.setProperty("user.language", "en");
		// Run as a program with the language set to en, so the TTL pattern is appended.
		PingPropertyUpdate.main(new String[0]);
		assertEquals("count=4\n" + TTL, TestHome.read("conf/OpManager/Ping.properties"));
		System.setProperty("user.language", "fr");
		// Run again as a migration step with the language set to fr. The file must stay exactly as
		// main left it, with no second copy appended.
		migrate(PingPropertyUpdate.class, false);
		assertEquals("count=4\n" + TTL, TestHome.read("conf/OpManager/Ping.properties"));
	}

	@Test
	void pingUsingIPChangesMovesTheParameterIntoSystemSettingsAndBack() throws Exception {
		home("systemsettings");
		TestHome.write("conf/serverparameters.conf", "PING_USING_IPADDRESS true\nLANGUAGE en\n");
		migrate(PingUsingIPChanges.class, false);
		// The forward run writes DYNAMICIPUPDATE with the value false, even though the file said
		// true, and removes the parameter line from serverparameters.conf while keeping the
		// others.
		assertEquals("[DYNAMICIPUPDATE false]", rows("SELECT * FROM SystemSettings WHERE PROPNAME = 'DYNAMICIPUPDATE'"));
		assertEquals("LANGUAGE en\n", TestHome.read("conf/serverparameters.conf"));
		migrate(PingUsingIPChanges.class, true);
		assertEquals("[]", rows("SELECT * FROM SystemSettings WHERE PROPNAME = 'DYNAMICIPUPDATE'"));
		// Revert deletes the setting and appends the parameter at the end of the file, after
		// LANGUAGE, not back in its old place.
		assertEquals("LANGUAGE en\nPING_USING_IPADDRESS true\n", TestHome.read("conf/serverparameters.conf"));
	}

	@Test
	void pollUsingIPAddressChangesAddsTheColumnFromDynamicIpUpdate() throws Exception {
		home("systemsettings");
		// No conf file is written here; the inputs come from the systemsettings script.
		migrate(PollUsingIPAddressChanges.class, false);
		// Every managed object gets POLLUSINGIPADDRESS false, and 400 shows a matching
		// POLL_USING_IPADDRESS setting.
		assertEquals("[router1 false, server1 false]", rows("SELECT NAME, POLLUSINGIPADDRESS FROM OpManagerObject ORDER BY 1"));
		assertEquals("[false]", rows("SELECT PROPVAL FROM SystemSettings WHERE PROPNAME = 'POLL_USING_IPADDRESS'"));
	}

	@Test
	void polleddataCommunityEncryptionEncryptsAndRevertDecrypts() throws Exception {
		home("community");
		migrate(PolleddataCommunityEncryption.class, false);
		// The forward run adds one VMEARKEYS row per VM community.
		assertEquals("[Datastore, HostSystem, VirtualMachine]", rows("SELECT COMMUNITY FROM VMEARKEYS ORDER BY 1"));
		// The expected value for POLLEDDATA row 2 is read with a second query, not written as a
		// literal. That row's community must equal the EARKEY stored for VirtualMachine.
		assertEquals(rows("SELECT EARKEY FROM VMEARKEYS WHERE COMMUNITY = 'VirtualMachine'"), rows("SELECT COMMUNITY FROM POLLEDDATA WHERE ID = 2"));
		// No row keeps a plaintext community.
		assertEquals("[0]", rows("SELECT count(*) FROM POLLEDDATA WHERE COMMUNITY IN ('public', 'VirtualMachine')"));
		migrate(PolleddataCommunityEncryption.class, true);
		// Revert brings back the plaintext community of all three rows.
		assertEquals("[1 public, 2 VirtualMachine, 3 public]", rows("SELECT * FROM POLLEDDATA ORDER BY 1"));
	}

	@Test
	void proxyServerMigrationAddsLocalhostToNoProxy() throws Exception {
		home("proxy");
		migrate(ProxyServerMigration.class, false);
		// localhost is appended after the entries already in the no-proxy list.
		assertEquals("[proxy.example 127.0.0.1,*.corp,localhost]", rows("SELECT * FROM ProxyServerConfig"));
	}

	/** over https (not Windows) the new server.xml comes from ssl_server.xml, with the old port and keystore; revert restores the old file */
	@Test
	void protocolMigrationReplacesServerXmlAndRevertRestoresIt() throws Exception {
		TestHome.layout(null, null);
		// The old connector uses port 8061 and a custom keystore, and the migrated file is
		// expected to keep both.
		String old = "<Server><Connector port=\"8061\" keystoreFile=\"conf/my.keystore\" keystorePass=\"pw\"/></Server>";
		TestHome.write("tomcat/conf/server.xml", old);
		// The https template has two connectors, on ports 443 and 80. 433 expects both to take the
		// old port and keystore.
		TestHome.write("conf/ssl_server.xml", "<Server><Connector port=\"443\" protocol=\"Http11Nio2Protocol\"/><Connector port=\"80\"/></Server>");
		// https=Enable selects the ssl_server.xml branch of the step.
		TestHome.write("conf/OpManager/https.properties", "https=Enable\n");
		TestHome.write("conf/OpManager/Ports.properties", "WEBSERVER_PORT=80\n");
		// The backup folder is created up front; the forward run writes server_12200.xml into it.
		new File(TestHome.HOME, "server_xml_bkp").mkdir();
		migrate(ProtocolMigration.class, false);
		assertEquals(old, TestHome.read("server_xml_bkp/server_12200.xml"));
		// The attributes come out in alphabetical order, and the XML declaration is stripped
		// before the comparison.
		assertEquals("<Server><Connector keystoreFile=\"conf/my.keystore\" keystorePass=\"pw\" port=\"8061\" protocol=\"Http11Nio2Protocol\"/>"
				+ "<Connector keystoreFile=\"conf/my.keystore\" keystorePass=\"pw\" port=\"8061\"/></Server>",
				TestHome.read("tomcat/conf/server.xml").replaceAll("<\\?xml[^>]*>", ""));
		// The web server port in Ports.properties follows the old connector, changing from 80 to
		// 8061.
		assertTrue(TestHome.read("conf/OpManager/Ports.properties").contains("WEBSERVER_PORT=8061"));
		migrate(ProtocolMigration.class, true);
		// Revert restores the old file byte for byte, and 439 shows it deletes the backup copy.
		assertEquals(old, TestHome.read("tomcat/conf/server.xml"));
		assertFalse(new File(TestHome.HOME, "server_xml_bkp/server_12200.xml").exists());
	}
}
