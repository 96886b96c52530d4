package com.adventnet.me.opmanager.operations.server;

import static com.adventnet.me.opmanager.TestHome.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.persistence.DefaultPostProcessor;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The patch's own processors, each started as the host starts it (the update manager's start, or main), in a JVM of its own. */
class PatchProcessorsTest {

	static final File H = TestHome.HOME;
	static final String PRE = OpManagerPreInvocation.class.getName(), POST = OpmPatchPostProcessor.class.getName();

	/**
	 * Every patch run here passes the Essential edition flag; tests that need other JVM flags call
	 * applyPatch directly.
	 */
	int apply(String pre, String post) throws Exception {
		return applyPatch(pre, post, "-DproType=Essential");
	}

	/** keeps in the home's descriptor only the shipped entry of the class */
	static void keep(String descriptor, String className) throws Exception {
		// DBMigration.xml has its own root and entry form, so it goes through keepMigrations. Any
		// other descriptor is rewritten with a ConfChanges root, and its single entry is always
		// looked up in ConfFileChanges.xml.
		if (descriptor.equals("DBMigration.xml")) {
			keepMigrations(className);
		} else {
			write("conf/OpManager/" + descriptor, "<ConfChanges>" + entry("ConfFileChanges.xml", className) + "</ConfChanges>");
		}
	}

	/** the pre-check refuses a home without an AMS licence, one already on this service pack's build 12010, and one below 12000
	 *  (the build checks run headless: with a display they show their message in a dialog first) */
	@Test
	void preCheckGateRefuses() throws Exception {
		for (String build : new String[] {"125100", "12010", "11000"}) {
			// The home is laid out again each round, so one build's About.properties never carries
			// into the next.
			TestHome.layout(null, null);
			write("conf/OpManager/About.properties", "BUILD_NUMBER " + build + "\n");
			// Only 125100 runs with a display. The other two run headless so the build check's
			// dialog cannot block. Every build must end with exit 255.
			assertEquals(255, applyPatch(PRE, DefaultPostProcessor.class.getName(), "-DproType=Essential", "-Djava.awt.headless=" + !build.equals("125100")), out);
			// The pre-check must stop the run before the post-processor prints its start line.
			assertFalse(out.contains("Running com.adventnet.persistence.DefaultPostProcessor"), out);
		}
	}

	/** a product home on build 125000 getting build 125123 */
	static void patchHome(String db) throws Exception {
		TestHome.layout(db, "/patch/patch.sql");
		// Each descriptor is cut to one entry, so only PropertiesFileChanges, FileChanges and
		// DiskSpaceMonitorChanges run.
		keep("ConfFileChanges.xml", "PropertiesFileChanges");
		keep("ProcessorBasedMigration.xml", "FileChanges");
		keep("DBMigration.xml", "DiskSpaceMonitorChanges");
		// Starting from Avg lets the change to Average be seen, and on failure lets the restore to
		// Avg be checked.
		write("conf/OpManager/Ping.properties", "ResponseTime=Avg\n");
		patchFiles("125000");
	}

	/** the files the post-processor reads or copies, for a home on the given build */
	static void patchFiles(String build) throws Exception {
		write("conf/OpManager/opmanager_graphInfo_lin.xml", "<graphs/>");
		write("conf/OpManager/do/UIPages.xml", "<d><UIPages PAGE_ID=\"1\" PAGE_NAME=\"Home\"/><UIPages PAGE_ID=\"3\" PAGE_NAME=\"New\"/></d>");
		write("conf/OpManager/threshold.conf", "<T><THRESHOLD monitor=\"DiskSpaceMonitor\" THRESHOLDNAME=\"Disk_Critical\" oidType=\"Disk\" consecutiveTime=\"2\" thresholdValue=\"1\" rearmValue=\"2\"/>"
				+ "<THRESHOLD monitor=\"SystemMemoryUtilization\" THRESHOLDNAME=\"Memory_Critical\" consecutiveTime=\"3\" thresholdValue=\"1\" rearmValue=\"2\"/></T>");
		// The patch's previous build is the one given; the home's own html/About.properties
		// already holds the new build 125123.
		write("Patch/SP1/BE/html/About.properties", "BUILD_NUMBER=" + build + "\n");
		write("html/About.properties", "BUILD_NUMBER=125123\n");
		write("Patch/SP1/BE/PreInstall/licenses/OPMLICENSE_AGREEMENT", "OpManager agreement");
		// Every language folder must exist; deleting the ru folder is how
		// aFailingStepRevertsThePatch makes the last step fail.
		for (String l : "en cn jp tw it de sp fr kr ru".split(" ")) {
			write("ancillary/" + l + "/html/" + l + ".html", l);
		}
		// The post-processor is expected to delete this file.
		write("bin/old.bat", "");
	}

	@Test
	void postProcessingAppliesThePatch() throws Exception {
		patchHome("patch_post");
		// An empty pre-invocation class name means only the post-processor runs.
		assertEquals(0, apply("", POST), out);
		String db = "patch_post";
		assertEquals("[125123]", rows(pg(db), "SELECT * FROM BuildDetails"));
		assertEquals("[125000 SUCCESS Hotfix 125123]", rows(pg(db), "SELECT BUILD_NUMBER, STATUS, BUILD_TYPE, PPM_BUILD_NUMBER FROM InstalledPatchDetails"));
		assertEquals("[125000 125123 SUCCESS]", rows(pg(db), "SELECT PREVIOUS_BUILD, PPM_BUILD_NUMBER, STATUS FROM PPMAuditDetails"));
		assertEquals("[5]", rows(pg(db), "SELECT COUNT(*) FROM PPMAuditSteps WHERE AUDIT_ID = 1"));
		assertEquals("[2048 2148]", rows(pg(db), "SELECT THRESHOLDVALUE, REARMVALUE FROM ThresholdObjects WHERE NAME = 'DiskSpaceMonitor_Critical'"));
		assertEquals("[0]", rows(pg(db), "SELECT COUNT(*) FROM RestApiConfig"));
		assertEquals("[1 Home, 3 New]", rows(pg(db), "SELECT * FROM UIPages ORDER BY 1"));
		assertEquals("[regenerateSQL true isFreshStart false CUST_DNS_CHECK 0]", rows(pg(db), "SELECT s.*, d.*, p.PARAMETER, p.PARAMVALUE FROM SystemConfigurations s,"
				+ " DBPrepopulatedDetails d, System_Properties p"));
		assertEquals("[1]", rows(pg(db), "SELECT COUNT(*) FROM SystemSettings WHERE PROPNAME = 'skipUserCheck'"));
		// the missing self-monitors are added, each with its own threshold's consecutive time and oid type (or none)
		assertEquals("[11]", rows(pg(db), "SELECT COUNT(*) FROM PolledData WHERE PROTOCOL = 'SM_POLL' AND COMMUNITY <> 'public'"));
		// JavaMemoryUtilization has no threshold in threshold.conf, so it ends with no threshold
		// name and consecutive time 1.
		assertEquals("[DiskSpaceMonitor Disk_Critical 2, SystemMemoryUtilization Memory_Critical 3, JavaMemoryUtilization   1]",
				rows(pg(db), "SELECT NAME, THRESHOLDLIST, C30 FROM PolledData WHERE ID IN (10, 11, 12) ORDER BY ID"));
		assertEquals("[Disk_Critical Disk, Memory_Critical null]", rows(pg(db), "SELECT NAME, OIDTYPE FROM ThresholdObjects WHERE NAME <> 'DiskSpaceMonitor_Critical' ORDER BY 1"));
		assertTrue(read("conf/OpManager/Ping.properties").contains("ResponseTime=Average"));
		assertFalse(new File(H, "conf/OpManager/opmanager_graphInfo_lin.xml").exists());
		assertFalse(new File(H, "bin/old.bat").exists());
		assertEquals("OpManager agreement", read("LICENSE_AGREEMENT"));
		assertTrue(new File(H, "html/ru.html").exists() && new File(H, "ppm-applied.txt").exists());
		assertTrue(read("conf/OpManager/TablePopulationChecker.properties").contains("deletePreviousDBEntries=true"));
	}

	/** a patch on a MariaDB home from build 6999 with the shipped entries of StateMigration: the states come from the debounce
	 * counts (MySQL's multi-table UPDATE) and are passed down to interfaces and services, and each element gets one start row */
	@Test
	void patchFromBuild6999MigratesStatesOnce() throws Exception {
		String url = my(TestHome.layoutMySQL("patch_state", "/patch/patch.sql", "/dbconfchanges/state.sql"));
		write("conf/OpManager/ConfFileChanges.xml", "<ConfChanges>" + entries("ConfFileChanges.xml", "StateMigration") + "</ConfChanges>");
		write("conf/OpManager/DBMigration.xml", "<DBMigrations>" + entries("DBMigration.xml", "StateMigration") + "</DBMigrations>");
		patchFiles("6999");
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			// The database's recorded build is moved back to 6999 to match the previous build
			// given to patchFiles.
			st.execute("UPDATE BuildDetails SET CURRENT_BUILD_VERSION = 6999");
		}
		assertEquals(0, apply("", POST), out);
		assertEquals("[1 2, 2 6, 3 6, 4 3, 5 1, 6 4, 7 5, 8 4, 9 7]", rows(url, "SELECT MOID, STATE FROM ManagedObject ORDER BY 1"));
		// State 2 gives a DownTimeStart row, 3 a DependentUnavailableStart row, 4 and 7 an
		// OnHoldStart row, 5 a MaintenanceStart row and 6 a ParentDownStart row; MOID 5, in state
		// 1, gets none.
		assertEquals("[down 1, dep 4, hold 6, hold 8, hold 9, maint 7, pdown 2, pdown 3]", rows(url, "SELECT 'down', ELEMENTID FROM DownTimeStart UNION ALL"
				+ " SELECT 'dep', ELEMENTID FROM DependentUnavailableStart UNION ALL SELECT 'hold', ELEMENTID FROM OnHoldStart UNION ALL"
				+ " SELECT 'maint', ELEMENTID FROM MaintenanceStart UNION ALL SELECT 'pdown', ELEMENTID FROM ParentDownStart"));
		assertEquals("[1]", rows(url, "SELECT ID FROM availability_statistics WHERE UPTIME > 5"));
	}

	/** the last step (the html copy) fails on a missing language folder, after the database was moved to the new build */
	@Test
	void aFailingStepRevertsThePatch() throws Exception {
		patchHome("patch_revert");
		// The file goes first because File.delete does not remove a folder that still has
		// contents.
		new File(H, "ancillary/ru/html/ru.html").delete();
		new File(H, "ancillary/ru/html").delete();
		assertEquals(1, apply("", POST), out);
		// DiskSpaceMonitorChanges is reverted because the failure came after the database
		// migrations had run.
		assertTrue(out.contains("Reverting com.calvodex.opmanager.tools.confchanges.DiskSpaceMonitorChanges"), out);
		// The home's earlier SUCCESS row stays, and this run adds a FAILURE row after it.
		assertEquals("[SUCCESS, FAILURE]", rows(pg("patch_revert"), "SELECT STATUS FROM InstalledPatchDetails ORDER BY APPLIED_DATE"));
		assertEquals("[FAILURE]", rows(pg("patch_revert"), "SELECT STATUS FROM PPMAuditDetails"));
		assertEquals("ResponseTime=Avg\n", read("conf/OpManager/Ping.properties"));
	}

	/** a step failing before the database moved: only the conf changes are reverted */
	@Test
	void aStepFailingBeforeTheBuildMovedRevertsOnlyTheConfChanges() throws Exception {
		patchHome("patch_fail");
		// UIPages.xml is read before the build moves, so removing it fails an early step.
		new File(H, "conf/OpManager/do/UIPages.xml").delete();
		assertEquals(1, apply("", POST), out);
		assertFalse(out.contains("Reverting com.calvodex"), out);
		assertEquals("[125000]", rows(pg("patch_fail"), "SELECT * FROM BuildDetails"));
		assertEquals("[FAILURE]", rows(pg("patch_fail"), "SELECT STATUS FROM InstalledPatchDetails"));
		assertEquals("ResponseTime=Avg\n", read("conf/OpManager/Ping.properties"));
	}

	@Test
	void postProcessorInvocationMain() throws Exception {
		TestHome.layout("patch_inv", "/patch/invocation.sql");
		keep("ConfFileChanges.xml", "PropertiesFileChanges");
		write("conf/OpManager/Ping.properties", "ResponseTime=Avg\n");
		new File(H, "conf/netflow").mkdirs();
		// This runs through main in its own JVM. LOCALE_LANGUAGE=de must end up in
		// conf/netflow/Locale.txt, whose folder is created just above.
		assertEquals(0, runJava("-DLOCALE_LANGUAGE=de", OpMPostProcessorInvocation.class.getName()), out);
		assertEquals("[0 0 0 conf/do/Other.xml SNMP]", rows(pg("patch_inv"), "SELECT (SELECT COUNT(*) FROM DataCollectionRate), (SELECT COUNT(*) FROM FaultRate),"
				+ " (SELECT COUNT(*) FROM RestApiOperation), (SELECT string_agg(URL, ',') FROM ConfFile), (SELECT string_agg(NAME, ',') FROM DataSourceType)"));
		assertEquals("de", read("conf/netflow/Locale.txt"));
		assertTrue(read("conf/OpManager/Ping.properties").contains("ResponseTime=Average"));
		assertTrue(out.contains("Framework schema upgrade"), out);
	}
}
