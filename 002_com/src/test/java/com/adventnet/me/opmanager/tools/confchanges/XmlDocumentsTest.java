/*
 * Runs each XML conf-change node from the shipped ConfFileChanges.xml on a fresh test home and
 * checks the rewritten document as text. home() sets SP_VERSION to SP1, which matches the
 * Patch/SP1/BE folder where tests place the patch copies that the changes read. clear() resets the
 * system properties and the server role that some tests set, so none of them carries over into a
 * later test. Each test writes its inputs, calls run and then inspects the files.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.nms.util.NmsUtil;

/** The conf changes of XML documents (G2), each run from the shipped ConfFileChanges.xml. */
public class XmlDocumentsTest {

	static final String PKG = "com.adventnet.me.opmanager.tools.confchanges.";

	/**
	 * Always applies the node. The one revert in this class calls runConfNodes directly with true.
	 */
	static void run(String className) throws Exception {
		TestHome.runConfNodes("ConfFileChanges.xml", PKG + className, false);
	}

	@BeforeEach
	void home() throws Exception {
		TestHome.layout(null, null);
		System.setProperty("SP_VERSION", "SP1");
	}

	@AfterEach
	void clear() {
		System.clearProperty("SP_VERSION");
		System.clearProperty("proType");
		// Resets the role that the NCMEE test sets to 2.
		NmsUtil.setServerRole(0);
	}

	@Test
	void changeMapIconMenu() throws Exception {
		TestHome.write("conf/OpManager/mapIcon.data", "<D menuName=\"routermenu\"/>\n<D menuName=\"portmenu\"/>\n");
		run("ChangeMapIconMenu");
		// Both menu names, routermenu and portmenu, become symbolmenu.
		assertEquals("<D menuName=\"symbolmenu\"/>\n<D menuName=\"symbolmenu\"/>\n", TestHome.read("conf/OpManager/mapIcon.data"));
	}

	@Test
	void oidTypeChangesAddsThePatchEntriesOfCustomTypes() throws Exception {
		// Firewall is the only type listed here, and the test expects only patch entries of listed
		// types to be added.
		TestHome.write("conf/Custom_DeviceInfo.conf", "<C><D TYPE=\"Firewall\"/></C>");
		for (String f : new String[] { "OIDType", "mapIcon", "listIcon" }) {
			TestHome.write("conf/OpManager/" + f + ".data", "<DATA_LIST/>");
			// Each of the three data files gets the same patch content: one Firewall entry with an
			// icon and one Router entry.
			TestHome.write("Patch/SP1/BE/conf/" + f + ".data",
					"<L><DATA OID=\".1.2620\" TYPE=\"Firewall\" iconName=\"fw.png\"/><DATA OID=\".1.9\" TYPE=\"Router\"/></L>");
		}
		run("OIDTypeChanges");
		String oid = TestHome.read("conf/OpManager/OIDType.data");
		assertTrue(oid.contains("<DATA OID=\".1.2620\" TYPE=\"Firewall\" iconName=\"fw.png\"/>"), oid);
		// The Router entry in the patch is left out because Router is not in
		// Custom_DeviceInfo.conf.
		assertFalse(oid.contains("Router"));
		assertTrue(TestHome.read("conf/OpManager/listIcon.data").contains("fw.png"));
	}

	@Test
	void thresholdChangeGivesPlainMessagesTheDefaultFormats() throws Exception {
		File strings = TestHome.write("html/EnglishToNative_en_US.properties", "webclient.alarmmessage.threshold.nodealarmmsg={0} is {1}, over {2}{4}\n"
				+ "webclient.alarmmessage.rearm.nodealarmmsg={0} is back to {1}{4}\n");
		try (FileInputStream in = new FileInputStream(strings)) {
			// Loads the bundle so that the change can read the default message formats from it.
			NmsUtil.initializeResourceBundle(in);
		}
		// The first entry holds plain text and the second already uses $MONITOR, so the test can
		// check which entries are rewritten.
		TestHome.write("conf/OpManager/threshold.conf", "<T><THRESHOLD message=\"CPU high\" clrMessage=\"ok\"/>"
				+ "<THRESHOLD message=\"$MONITOR up\" clrMessage=\"$MONITOR ok\"/></T>");
		run("ThresholdChange");
		String conf = TestHome.read("conf/OpManager/threshold.conf");
		// The plain entry takes the bundle formats with placeholders mapped: {0} to $MONITOR, {1}
		// to $CURRENTVALUE, {2} to $THRESHOLDVALUE and {4} to $UNITS. For example, "{0} is back to
		// {1}{4}" becomes "$MONITOR is back to $CURRENTVALUE$UNITS". The written attributes appear
		// with clrMessage before message.
		assertTrue(conf.contains("<THRESHOLD clrMessage=\"$MONITOR is back to $CURRENTVALUE$UNITS\" message=\"$MONITOR is $CURRENTVALUE, over $THRESHOLDVALUE$UNITS\"/>"), conf);
		// The entry that already uses $MONITOR keeps its own messages.
		assertTrue(conf.contains("<THRESHOLD clrMessage=\"$MONITOR ok\" message=\"$MONITOR up\"/>"));
		// an entry without a message stops the change and leaves the file as it was
		String broken = "<T><THRESHOLD clrMessage=\"ok\"/></T>";
		TestHome.write("conf/OpManager/threshold.conf", broken);
		run("ThresholdChange");
		assertEquals(broken, TestHome.read("conf/OpManager/threshold.conf"));
	}

	@Test
	void dataManagementChangesTakesTheRetentionOfThePatchFile() throws Exception {
		// The installed file keeps HOURLY for 30 and DAILY for 365. The patch file lists only
		// HOURLY, with 7.
		TestHome.write("conf/DataManagement.xml", "<DM><G><DATA_CLEANUP id=\"HOURLY\"><P name=\"CLEANUP_DATA_OLDER_THAN\" value=\"30\"/></DATA_CLEANUP>"
				+ "<DATA_CLEANUP id=\"DAILY\"><P name=\"CLEANUP_DATA_OLDER_THAN\" value=\"365\"/></DATA_CLEANUP></G></DM>");
		TestHome.write("Patch/SP1/BE/conf/DataManagement.xml", "<DM><G><DATA_CLEANUP id=\"HOURLY\"><P name=\"CLEANUP_DATA_OLDER_THAN\" value=\"7\"/></DATA_CLEANUP></G></DM>");
		run("DataManagementChanges");
		String dm = TestHome.read("conf/DataManagement.xml");
		assertTrue(dm.contains("<DATA_CLEANUP id=\"HOURLY\"><P name=\"CLEANUP_DATA_OLDER_THAN\" value=\"7\"/>"), dm);
		// DAILY is absent from the patch, so it keeps its installed value of 365.
		assertTrue(dm.contains("<DATA_CLEANUP id=\"DAILY\"><P name=\"CLEANUP_DATA_OLDER_THAN\" value=\"365\"/>"));
	}

	@Test
	void dataManagementMigrationSetsTheHourlyCleanerAndRevertRestoresTheFile() throws Exception {
		String before = "<DM><G><DATA_CLEANUP id=\"CLEANUP_HOURLY_DATA\" className=\"old\"/></G></DM>\n";
		TestHome.write("conf/DataManagement.xml", before);
		run("DataManagementMigration");
		assertTrue(TestHome.read("conf/DataManagement.xml").contains("className=\"com.adventnet.me.opmanager.server.dataarchiver.StatsDataCleanUp\""));
		// Passing true reverts the node. The restored file must equal the original text exactly.
		TestHome.runConfNodes("ConfFileChanges.xml", PKG + "DataManagementMigration", true);
		assertEquals(before, TestHome.read("conf/DataManagement.xml"));
	}

	@Test
	void serverXmlMigrationChanges() throws Exception {
		TestHome.write("conf/server.xml", TestHome.resource("/confchanges/server.xml"));
		run("ServerXmlMigrationChanges");
		String xml = TestHome.read("conf/server.xml");
		// The connector must carry this compressibleMimeType list, port 8060 and the NIO2 protocol
		// class.
		assertTrue(xml.contains("<Connector compressibleMimeType=\"text/html,text/xml,text/javascript,application/x-javascript,application/javascript,text/css,image/gif\" "
				+ "port=\"8060\" protocol=\"org.apache.coyote.http11.Http11Nio2Protocol\"/>"), xml);
		assertTrue(xml.contains("sslProtocol=\"TLS\"><SSLHostConfig protocols=\"TLSv1.2\"/>"));
		assertTrue(xml.contains("maxDays=\"10\" prefix=\"access_log\" renameOnRotate=\"true\" rotatable=\"true\" suffix=\".txt\""));
	}

	@Test
	void tomcatUpgradeChangesRelaxesQueryCharsAndDropsOldEcjJars() throws Exception {
		TestHome.write("conf/server.xml", TestHome.resource("/confchanges/server.xml"));
		TestHome.write("lib/tomcat/ecj-4.4.jar", "");
		TestHome.write("lib/tomcat/ecj-4.6.3.jar", "");
		run("TomcatUpgradeChanges");
		// The connector gains relaxedQueryChars="[]", while its other attributes stay as this test
		// expects them.
		assertTrue(TestHome.read("conf/server.xml").contains("<Connector compressableMimeType=\"text/html\" port=\"8060\" protocol=\"HTTP/1.1\" relaxedQueryChars=\"[]\"/>"));
		assertFalse(new File(TestHome.HOME, "lib/tomcat/ecj-4.4.jar").exists());
		// Only the ecj-4.4 jar is deleted. The ecj-4.6.3 jar must stay.
		assertTrue(new File(TestHome.HOME, "lib/tomcat/ecj-4.6.3.jar").exists());
	}

	@Test
	void ncmeeDataUpdaterRemovesCentralOnlyFilesOnAProbe() throws Exception {
		System.setProperty("proType", "NCMEE");
		// proType NCMEE together with server role 2 is the setup under which this test expects the
		// listed entries to be dropped.
		NmsUtil.setServerRole(2);
		// The list names ncm/central.xml without the conf/ prefix, yet the entry
		// conf/ncm/central.xml must still be removed.
		TestHome.write("conf/ncm/NCMEEConfFileChanges.xml", "<C><ConfFile url=\"ncm/central.xml\"/></C>");
		TestHome.write("conf/ncm/conf-files.xml", "<C><ConfFile url=\"conf/ncm/common.xml\"/><ConfFile url=\"conf/ncm/central.xml\"/></C>");
		run("NCMEEDataUpdater");
		String xml = TestHome.read("conf/ncm/conf-files.xml");
		assertTrue(xml.contains("common.xml"));
		assertFalse(xml.contains("central.xml"), xml);
	}

	@Test
	void sensitiveDataRemoverDeletesFilesFoldersAndLinesOnce() throws Exception {
		// There are four rules: delete *.txt files under logs, delete folders named dump* under
		// logs, remove lines with "password=" from conf/app.conf, and delete keep.log.
		TestHome.write("conf/sensitive-data-remover.xml", "<S><data id=\"f\" type=\"file\" directory=\"logs\" namePattern=\".*\\.txt\"/>"
				+ "<data id=\"d\" type=\"folder\" directory=\"logs\" namePattern=\"dump.*\"/>"
				+ "<data id=\"l\" type=\"line\" directory=\"conf\" namePattern=\"app\\.conf\" string=\"password=\"/>"
				+ "<data id=\"done\" type=\"file\" directory=\"logs\" namePattern=\"keep\\.log\"/></S>");
		// done=true marks the fourth rule as already run, so keep.log must survive even though it
		// matches the rule.
		TestHome.write("conf/sensitiveDataRemover.properties", "done=true\n");
		TestHome.write("logs/a.txt", "");
		TestHome.write("logs/keep.log", "");
		TestHome.write("logs/dump1/x", "");
		TestHome.write("conf/app.conf", "a=1\npassword=secret\n");
		run("SensitiveDataRemover");
		assertFalse(new File(TestHome.HOME, "logs/a.txt").exists());
		assertFalse(new File(TestHome.HOME, "logs/dump1").exists());
		assertTrue(new File(TestHome.HOME, "logs/keep.log").exists());
		// Only the line holding "password=" is removed. The a=1 line stays.
		assertEquals("a=1\n", TestHome.read("conf/app.conf"));
		String status = TestHome.read("conf/sensitiveDataRemover.properties");
		// Each rule that ran is recorded as <id>=true in the status file.
		assertTrue(status.contains("f=true") && status.contains("d=true") && status.contains("l=true"), status);
	}
}
