/*
 * Tests the conf changes that rewrite product files from database rows and from other files. Each
 * test builds a product home, writes the input files, runs one class's node from the PATCH
 * descriptor with runConfNodes, and then compares the rewritten file's text. Two tests set the
 * proType and pgsql.mig.bkp.dir system properties, which are shared by the whole JVM, so clear
 * removes both after every test and later tests see neither.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.DbConfChangesSchemaTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.server.util.OpmPAMImpl;
import com.me.opmanager.tools.confchanges.SnapShotDialMigration;

/** The conf changes that write product files from the database, each run from its node of the shipped descriptor on PostgreSQL. */
class DbConfChangesFilesTest {

	@AfterEach
	void clear() {
		System.clearProperty("proType");
		System.clearProperty("pgsql.mig.bkp.dir");
	}

	@Test
	void confFilesMoveToThePersistenceHandler() throws Exception {
		// This test needs only the conf files, so it passes no database name and no SQL script.
		layout(null, null);
		write("conf/OpManager/conf-files.xml", "<ConfFiles><ConfFile url=\"conf/do/Tab.xml\" handlerclass=\"com.adventnet.cis.xml.CISPopulationHandler\"/></ConfFiles>");
		runConfNodes(PATCH, P + "ConfFilesXmlUpdate", false);
		// The expected text uses DataAccessPopulationHandler in place of the CIS handler, drops
		// the conf/ prefix from the url, and appends a service.xml entry. endsWith leaves out
		// whatever is written before the root element.
		assertTrue(read("conf/OpManager/conf-files.xml").endsWith("<ConfFiles><ConfFile handlerclass=\"com.adventnet.persistence.xml.DataAccessPopulationHandler\""
				+ " url=\"do/Tab.xml\"/><ConfFile url=\"service.xml\"/></ConfFiles>\n"));
	}

	@Test
	void doFileLocalizedAndQueried() throws Exception {
		home("postgres", "dofile", "/dbconfchanges/files.sql");
		write("html/EnglishToNative_en_US.properties", "webclient.tab.home=Home Page\n");
		// The step replaces #(query) with the query's result and @(key) with the English text for
		// that key. The seeded TabItems rows make max(ID) come out as 7.
		write("conf/do/Tab.xml", "<Tabs><TabItems ID=\"#(select max(ID) from TabItems)\" NAME=\"@(webclient.tab.home)\"/></Tabs>\n");
		runConfNodes(PATCH, P + "UpdateDOFile", false);
		assertEquals("<Tabs><TabItems ID=\"7\" NAME=\"Home Page\"/></Tabs>\n", read("conf/do/Tab.xml"));
	}

	@Test
	void seqGenStartValueTakenFromThePgsqlBackup() throws Exception {
		home("postgres", "seqgen", "/dbconfchanges/files.sql");
		// Without proType Enterprise, the step leaves customer-config.xml as it is.
		System.setProperty("proType", "Enterprise");
		System.setProperty("pgsql.mig.bkp.dir", "pgbkp");
		// The backup is read from Patch/<pgsql.mig.bkp.dir>/conf/Persistence, and its
		// SeqGenStartValue is copied unchanged into customer-config.xml.
		write("Patch/pgbkp/conf/Persistence/persistence-configurations.xml", "<c>\n<configuration name=\"SeqGenStartValue\" value=\"200000001\"/>\n</c>\n");
		write("conf/customer-config.xml", "<customer-config/>");
		runConfNodes(PATCH, P + "SeqGenStartValMigration", false);
		assertTrue(read("conf/customer-config.xml").endsWith("<customer-config><configuration name=\"SeqGenStartValue\" value=\"200000001\"/></customer-config>"));
	}

	@Test
	void mailServerCopiedIntoStartupProperties() throws Exception {
		home("postgres", "startup", "/dbconfchanges/files.sql");
		write("conf/OpManager/Startup.properties", "SUPPORT_MAIL_ID=old@example\nOTHER=1\n");
		runConfNodes(PATCH, P + "StartupHandlerConfChanges", false);
		Properties p = new Properties();
		p.load(new java.io.StringReader(read("conf/OpManager/Startup.properties")));
		// The password is stored encrypted, so it is decrypted and compared with the seeded plain
		// value. It is then removed before the map check, because its stored text isn't fixed.
		assertEquals("secret", new OpmPAMImpl().encryptdecryptPassword(p.getProperty("MAIL_SERVER_PSWD"), "decrypt"));
		p.remove("MAIL_SERVER_PSWD");
		// TreeMap sorts the keys, which makes the toString order stable. The check shows
		// SUPPORT_MAIL_ID overwritten, OTHER kept, and every MAIL_SERVER_ key added.
		assertEquals("{MAIL_SERVER_FROMID=, MAIL_SERVER_NAME=smtp.example, MAIL_SERVER_PORT=25, MAIL_SERVER_SSL=true, MAIL_SERVER_TIMEOUT=30, MAIL_SERVER_TLS=false, "
				+ "MAIL_SERVER_TOID=noc@example.com, MAIL_SERVER_USERNAME=ops, OTHER=1, SUPPORT_MAIL_ID=monitor-support@vendor.example}", new TreeMap<>(p).toString());
	}

	/** the node and the program write the same file; POSTGRESQL takes the case-blind ilike for device types */
	@Test
	void snapshotDialGraphsWrittenByNodeAndMain() throws Exception {
		home("postgres", "snapshot", "/dbconfchanges/files.sql");
		write("conf/opmanager_snapshot_dial.xml", "<SNAPSHOT><CATEGORY name=\"Server\"><DIAL name=\"cpu\" unit=\"%\"><PARAM type=\"windows\" pollKey=\"CPUUtilization\"/></DIAL>"
				+ "<DIAL name=\"disk\" dialType=\"bar\" unit=\"MB\"><PARAM type=\"Windows\" pollKey=\"WinDiskUtilization\"/></DIAL></CATEGORY></SNAPSHOT>");
		// The conf/do directory has to exist before the node writes SnapShotDialGraphs.xml into
		// it.
		new File(HOME, "conf/do").mkdirs();
		runConfNodes(PATCH, "com.me.opmanager.tools.confchanges.SnapShotDialMigration", false);
		// The cpu dial has no dialType, so it becomes meter; the disk dial yields two graph rows.
		// The rows come sorted by DIALTYPE.
		String expected = "<SNAPSHOTDIALGRAPHS_CONF>\n    <SNAPSHOTDIALGRAPHS DEVICETYPEID=\"10\" DIALTYPE=\"bar\" GRAPHID=\"2\" UNIT=\"MB\"/>\n"
				+ "    <SNAPSHOTDIALGRAPHS DEVICETYPEID=\"10\" DIALTYPE=\"bar\" GRAPHID=\"3\" UNIT=\"MB\"/>\n"
				+ "    <SNAPSHOTDIALGRAPHS DEVICETYPEID=\"10\" DIALTYPE=\"meter\" GRAPHID=\"1\" UNIT=\"%\"/>\n</SNAPSHOTDIALGRAPHS_CONF>\n";
		assertTrue(read("conf/do/SnapShotDialGraphs.xml").endsWith(expected));
		// The file is deleted so that the second check sees what main writes, not the node's
		// leftover output.
		new File(HOME, "conf/do/SnapShotDialGraphs.xml").delete();
		SnapShotDialMigration.main(new String[0]);
		assertTrue(read("conf/do/SnapShotDialGraphs.xml").endsWith(expected));
	}
}
