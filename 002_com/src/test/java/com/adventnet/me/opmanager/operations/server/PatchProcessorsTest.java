package com.adventnet.me.opmanager.operations.server;

import static com.adventnet.me.opmanager.TestHome.read;
import static com.adventnet.me.opmanager.TestHome.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The patch's own processors, each started as the host starts it (the update manager's start, or main), in a JVM of its own. */
class PatchProcessorsTest {

	static final File H = TestHome.HOME;
	static final String PRE = OpManagerPreInvocation.class.getName(), POST = OpmPatchPostProcessor.class.getName();
	String out;

	int run(String property, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", property, "-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(H).redirectErrorStream(true).start();
		out = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	int apply(String pre, String post) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(H, "SP1.ppm")))) {
			z.putNextEntry(new ZipEntry("patch.properties"));
			z.write(("patchversion=SP1\ncontext=BE\npreprocessors=" + pre + "\npostprocessor=" + post + "\n").getBytes());
		}
		return run("-DproType=Essential", UpdateManager.class.getName(), "-u", "conf", "-c", "-option", "i", "-ppmPath", H + "/SP1.ppm", "-h", H.getPath());
	}

	/** keeps in the home's descriptor only the shipped entry of the class */
	static void keep(String descriptor, String className) throws Exception {
		String root = descriptor.equals("DBMigration.xml") ? "DBMigrations" : "ConfChanges";
		Matcher m = Pattern.compile("<(ConfNode|migration)\\b[^>]*class=\"[\\w.]*\\." + className + "\"[^>]*?(/>|>.*?</ConfNode>)", Pattern.DOTALL)
				.matcher(TestHome.resource("/conf/OpManager/" + (root.equals("DBMigrations") ? descriptor : "ConfFileChanges.xml")));
		assertTrue(m.find(), className);
		write("conf/OpManager/" + descriptor, "<" + root + ">" + m.group() + "</" + root + ">");
	}

	static String rows(String db, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = TestHome.connect(db); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i == 1 ? "" : " ").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows.toString();
	}

	@Test
	void preCheckGateRefusesWithoutAMSLicence() throws Exception {
		TestHome.layout(null, null);
		write("conf/OpManager/About.properties", "BUILD_NUMBER 125100\n");
		assertEquals(255, apply(PRE, DefaultPostProcessor.class.getName()), out);
		assertFalse(out.contains("Running com.adventnet.persistence.DefaultPostProcessor"), out);
		write("empowernobackup.txt", "");
		assertEquals(0, apply(PRE, DefaultPostProcessor.class.getName()), out);
	}

	@Test
	void gateStopsABuildBelow12000UnlessAutoUpgrade() throws Exception {
		TestHome.layout(null, null);
		write("conf/OpManager/About.properties", "BUILD_NUMBER 11000\n");
		write("empowernobackup.txt", "");
		assertEquals(255, apply(PRE, DefaultPostProcessor.class.getName()), out);
		new File(H, "empowernobackup.txt").delete();
		write("autoUpgrade.tmp", "");
		assertEquals(0, apply(PRE, DefaultPostProcessor.class.getName()), out);
	}

	/** a product home on build 125000 getting build 125123 */
	static void patchHome(String db) throws Exception {
		TestHome.layout(db, "/i6/patch.sql");
		keep("ConfFileChanges.xml", "PropertiesFileChanges");
		keep("ProcessorBasedMigration.xml", "FileChanges");
		keep("DBMigration.xml", "DiskSpaceMonitorChanges");
		write("conf/OpManager/Ping.properties", "ResponseTime=Avg\n");
		write("conf/OpManager/opmanager_graphInfo_lin.xml", "<graphs/>");
		write("conf/OpManager/do/UIPages.xml", "<d><UIPages PAGE_ID=\"1\" PAGE_NAME=\"Home\"/><UIPages PAGE_ID=\"3\" PAGE_NAME=\"New\"/></d>");
		write("conf/OpManager/threshold.conf", "<T><THRESHOLD monitor=\"DiskSpaceMonitor\" THRESHOLDNAME=\"Disk_Critical\" oidType=\"Disk\" consecutiveTime=\"2\" thresholdValue=\"1\" rearmValue=\"2\"/>"
				+ "<THRESHOLD monitor=\"SystemMemoryUtilization\" THRESHOLDNAME=\"Memory_Critical\" consecutiveTime=\"3\" thresholdValue=\"1\" rearmValue=\"2\"/></T>");
		write("Patch/SP1/BE/html/About.properties", "BUILD_NUMBER=125000\n");
		write("html/About.properties", "BUILD_NUMBER=125123\n");
		write("Patch/SP1/BE/PreInstall/licenses/OPMLICENSE_AGREEMENT", "OpManager agreement");
		for (String l : "en cn jp tw it de sp fr kr ru".split(" ")) {
			write("ancillary/" + l + "/html/" + l + ".html", l);
		}
		write("bin/old.bat", "");
	}

	@Test
	void postProcessingAppliesThePatch() throws Exception {
		patchHome("i6_post");
		assertEquals(0, apply("", POST), out);
		String db = "i6_post";
		assertEquals("[125123]", rows(db, "SELECT * FROM BuildDetails"));
		assertEquals("[125000 SUCCESS Hotfix 125123]", rows(db, "SELECT BUILD_NUMBER, STATUS, BUILD_TYPE, PPM_BUILD_NUMBER FROM InstalledPatchDetails"));
		assertEquals("[125000 125123 SUCCESS]", rows(db, "SELECT PREVIOUS_BUILD, PPM_BUILD_NUMBER, STATUS FROM PPMAuditDetails"));
		assertEquals("[5]", rows(db, "SELECT COUNT(*) FROM PPMAuditSteps WHERE AUDIT_ID = 1"));
		assertEquals("[2048 2148]", rows(db, "SELECT THRESHOLDVALUE, REARMVALUE FROM ThresholdObjects WHERE NAME = 'DiskSpaceMonitor_Critical'"));
		assertEquals("[0]", rows(db, "SELECT COUNT(*) FROM RestApiConfig"));
		assertEquals("[1 Home, 3 New]", rows(db, "SELECT * FROM UIPages ORDER BY 1"));
		assertEquals("[regenerateSQL true isFreshStart false CUST_DNS_CHECK 0]", rows(db, "SELECT s.*, d.*, p.PARAMETER, p.PARAMVALUE FROM SystemConfigurations s,"
				+ " DBPrepopulatedDetails d, System_Properties p"));
		assertEquals("[1]", rows(db, "SELECT COUNT(*) FROM SystemSettings WHERE PROPNAME = 'skipUserCheck'"));
		// the missing self-monitors are added, each with its own threshold's consecutive time and oid type (or none)
		assertEquals("[11]", rows(db, "SELECT COUNT(*) FROM PolledData WHERE PROTOCOL = 'SM_POLL' AND COMMUNITY <> 'public'"));
		assertEquals("[DiskSpaceMonitor Disk_Critical 2, SystemMemoryUtilization Memory_Critical 3, JavaMemoryUtilization   1]",
				rows(db, "SELECT NAME, THRESHOLDLIST, C30 FROM PolledData WHERE ID IN (10, 11, 12) ORDER BY ID"));
		assertEquals("[Disk_Critical Disk, Memory_Critical null]", rows(db, "SELECT NAME, OIDTYPE FROM ThresholdObjects WHERE NAME <> 'DiskSpaceMonitor_Critical' ORDER BY 1"));
		assertTrue(read("conf/OpManager/Ping.properties").contains("ResponseTime=Average"));
		assertFalse(new File(H, "conf/OpManager/opmanager_graphInfo_lin.xml").exists());
		assertFalse(new File(H, "bin/old.bat").exists());
		assertEquals("OpManager agreement", read("LICENSE_AGREEMENT"));
		assertTrue(new File(H, "html/ru.html").exists() && new File(H, "ppm-applied.txt").exists());
		assertTrue(read("conf/OpManager/TablePopulationChecker.properties").contains("deletePreviousDBEntries=true"));
	}

	/** the last step (the html copy) fails on a missing language folder, after the database was moved to the new build */
	@Test
	void aFailingStepRevertsThePatch() throws Exception {
		patchHome("i6_revert");
		new File(H, "ancillary/ru/html/ru.html").delete();
		new File(H, "ancillary/ru/html").delete();
		assertEquals(1, apply("", POST), out);
		assertTrue(out.contains("Reverting com.calvodex.opmanager.tools.confchanges.DiskSpaceMonitorChanges"), out);
		assertEquals("[SUCCESS, FAILURE]", rows("i6_revert", "SELECT STATUS FROM InstalledPatchDetails ORDER BY APPLIED_DATE"));
		assertEquals("[FAILURE]", rows("i6_revert", "SELECT STATUS FROM PPMAuditDetails"));
		assertEquals("ResponseTime=Avg\n", read("conf/OpManager/Ping.properties"));
	}

	/** a step failing before the database moved: only the conf changes are reverted */
	@Test
	void aStepFailingBeforeTheBuildMovedRevertsOnlyTheConfChanges() throws Exception {
		patchHome("i6_fail");
		new File(H, "conf/OpManager/do/UIPages.xml").delete();
		assertEquals(1, apply("", POST), out);
		assertFalse(out.contains("Reverting com.calvodex"), out);
		assertEquals("[125000]", rows("i6_fail", "SELECT * FROM BuildDetails"));
		assertEquals("[FAILURE]", rows("i6_fail", "SELECT STATUS FROM InstalledPatchDetails"));
		assertEquals("ResponseTime=Avg\n", read("conf/OpManager/Ping.properties"));
	}

	@Test
	void postProcessorInvocationMain() throws Exception {
		TestHome.layout("i6_inv", "/i6/invocation.sql");
		keep("ConfFileChanges.xml", "PropertiesFileChanges");
		write("conf/OpManager/Ping.properties", "ResponseTime=Avg\n");
		new File(H, "conf/netflow").mkdirs();
		assertEquals(0, run("-DLOCALE_LANGUAGE=de", OpMPostProcessorInvocation.class.getName()), out);
		assertEquals("[0 0 0 conf/do/Other.xml SNMP]", rows("i6_inv", "SELECT (SELECT COUNT(*) FROM DataCollectionRate), (SELECT COUNT(*) FROM FaultRate),"
				+ " (SELECT COUNT(*) FROM RestApiOperation), (SELECT string_agg(URL, ',') FROM ConfFile), (SELECT string_agg(NAME, ',') FROM DataSourceType)"));
		assertEquals("de", read("conf/netflow/Locale.txt"));
		assertTrue(read("conf/OpManager/Ping.properties").contains("ResponseTime=Average"));
		assertTrue(out.contains("Framework schema upgrade"), out);
	}
}
