/*
 * Runs database migrations for graphs, storage monitors, self-monitoring messages and WMI classes
 * on databases seeded by MigrationBranchesTest.home. Each test writes the conf or language files
 * its step reads, runs the step forward through migrate, and compares query rows. Global state
 * that a step depends on is set just for that run: server.dir is cleared after each test, and the
 * NmsUtil product flags are restored in a finally block.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.home;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.migrate;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.tools.confchanges.SmThresholdMessageUpdate;
import com.calvodex.opmanager.tools.confchanges.SpecialNamedInstanceUpdate;
import com.calvodex.opmanager.tools.confchanges.StorageGraphInfoUpdate;
import com.calvodex.opmanager.tools.confchanges.StorageMonitorsOperation;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Database migrations: graphs, storage monitors, self-monitoring messages and WMI classes. */
public class GraphStorageMigrationsTest {

	@AfterEach
	void clear() {
		// Only the storage graph test sets server.dir; clearing it keeps that setting out of later
		// tests.
		System.clearProperty("server.dir");
	}

	/** the listed graph (by name and OID) and its polled data go, and graphs of one name are merged into one */
	@Test
	void removeDuplicateGraphs() throws Exception {
		home("duplicategraphs");
		migrate(RemoveDuplicateGraphs.class, false);
		// tonerLevelBlack is left out here because its merge is checked on its own below.
		assertEquals("[1 Pagesprinted-Color, 7 jnxOperatingTemp]", rows("SELECT GRAPHID, GRAPHNAME FROM GRAPHDETAILS WHERE GRAPHNAME <> 'tonerLevelBlack' ORDER BY 1"));
		assertEquals("[jnxOperatingTemp .1.3.6.1.4.1.2636.3.1.13.1.7.9.1.0.1]", rows("SELECT * FROM PolledData"));
		// One tonerLevelBlack graph remains, and both GraphToPollMap rows now point to that one
		// graph id.
		assertEquals("[1 2 1]", rows("SELECT (SELECT count(*) FROM GRAPHDETAILS WHERE GRAPHNAME = 'tonerLevelBlack'), count(*), count(DISTINCT g.GRAPHID)"
				+ " FROM GraphToPollMap m JOIN GRAPHDETAILS g ON m.GRAPHID = g.GRAPHID"));
	}

	@Test
	void smThresholdMessageUpdateTranslatesTheSelfMonitoringMessages() throws Exception {
		home("smthreshold");
		// serverparameters.conf selects English and US, so the step reads the en_US file under
		// ancillary/en.
		TestHome.write("conf/serverparameters.conf", "LANGUAGE en\nCOUNTRY US\n");
		TestHome.write("ancillary/en/html/EnglishToNative_en_US.properties", "webclient.sm.processcpu.critical=: Process CPU is {0}%, above {1}%\n"
				+ "webclient.sm.processcpu.clear=: Process CPU is {0}%\nwebclient.sm.diskspace.critical=: Disk Free Space is {0} {2}, below {1} {2}\n"
				+ "webclient.sm.diskspace.clear=: Disk Free Space is {0} {1}\n");
		// These static product flags are saved and turned off for this run only. The finally block
		// restores them even if the migration throws.
		boolean[] flags = {NmsUtil.isNCM, NmsUtil.isNetFlow, NmsUtil.isNetFlowDE, NmsUtil.isFWA, NmsUtil.isOpUtils};
		NmsUtil.isNCM = NmsUtil.isNetFlow = NmsUtil.isNetFlowDE = NmsUtil.isFWA = NmsUtil.isOpUtils = false;
		try {
			migrate(SmThresholdMessageUpdate.class, false);
		} finally {
			NmsUtil.isNCM = flags[0]; NmsUtil.isNetFlow = flags[1]; NmsUtil.isNetFlowDE = flags[2]; NmsUtil.isFWA = flags[3]; NmsUtil.isOpUtils = flags[4];
		}
		// The placeholders are rewritten: {0} becomes $CURRENTVALUE, {1} becomes $THRESHOLDVALUE
		// and {2} becomes $UNITS, and a prefix is added before each colon. The CPU row is not
		// changed.
		assertEquals("[CPU Process CPU high Process CPU normal,"
				+ " SM_CPU OpManager: Process CPU is $CURRENTVALUE%, above $THRESHOLDVALUE% OpManager: Process CPU is $CURRENTVALUE%,"
				+ " SM_DISK OpManager: Disk Free Space is $CURRENTVALUE $UNITS, below $THRESHOLDVALUE $UNITS OpManager: Disk Free Space is $CURRENTVALUE $UNITS]",
				rows("SELECT NAME, MMESSAGE, CLEARMESSAGE FROM ThresholdObjects ORDER BY 1"));
	}

	@Test
	void specialNamedInstanceUpdateRenamesTheWmiClasses() throws Exception {
		home("namedinstance");
		migrate(SpecialNamedInstanceUpdate.class, false);
		// Both seeded WMI class names are rewritten for their named instances; the expected names
		// are written in full.
		assertEquals("[1 Win32_PerfRawData_MSSQLSQLEXP1Number2_MSSQLSQLEXP1Number2:BufferManager, 2 Win32_PerfRawData_MSSQLPLAIN_MSSQLPLAIN:Locks]",
				rows("SELECT * FROM WMIClass ORDER BY 1"));
	}

	/** with no storage graph yet, GraphInfoData_Storage.xml is localized (@(key), #(query)) and loaded */
	@Test
	void storageGraphInfoUpdateLoadsTheStorageGraphs() throws Exception {
		home("storagegraphs");
		// server.dir points at the test home so that the step finds conf/OpManager/do there.
		System.setProperty("server.dir", TestHome.HOME.getPath());
		// With StorageGraphs empty, the count query gives 0 + 7 = 7, which becomes the graph id.
		TestHome.write("conf/OpManager/do/GraphInfoData_Storage.xml", "<Data><StorageGraphs GRAPHID=\"#(SELECT count(*) + 7 FROM StorageGraphs)\" DISPLAYNAME=\"@(webclient.storage.iops)\"/></Data>");
		TestHome.write("html/EnglishToNative_en_US.properties", "webclient.storage.iops=IOPS\n");
		migrate(StorageGraphInfoUpdate.class, false);
		assertEquals("[7 IOPS]", rows("SELECT * FROM StorageGraphs"));
		// The loaded file is registered in ConfFile and linked to module 3.
		assertEquals("[conf/OpManager/do/GraphInfoData_Storage.xml 3]", rows("SELECT URL, MODULE_ID FROM ConfFile JOIN ConfFileToModule USING (FILEID)"));
	}

	@Test
	void storageMigrationWidensTheProviderName() throws Exception {
		home("providers");
		migrate(StorageMigration.class, false);
		// The provider name column is widened to 25 characters.
		assertEquals("[25]", rows("SELECT character_maximum_length FROM information_schema.columns WHERE table_name = 'providers'"));
	}

	/** 15-minute storage graphs poll every 30 minutes, 30-minute ones hourly; their device template links and the listed ones go */
	@Test
	void storageMonitorsOperation() throws Exception {
		home("storagemonitors");
		// Intervals of 900 and 1800 become 1800 and 3600; Disk_Status, at 300, keeps its interval.
		TestHome.write("conf/devicepackage/StorageMonitor_Monitors.xml", "<M><StorageModelToGraph graphName=\"Array_IOPS\" minInterval=\"900\"/>"
				+ "<StorageModelToGraph graphName=\"Array_Latency\" minInterval=\"1800\"/><StorageModelToGraph graphName=\"Disk_Status\" minInterval=\"300\"/></M>");
		migrate(StorageMonitorsOperation.class, false);
		assertEquals("[1 1800, 2 3600, 3 300]", rows("SELECT * FROM POLLDATATEMPLATE ORDER BY 1"));
		// Only the device template links to graphs 3 and 5 remain.
		assertEquals("[1 3, 1 5]", rows("SELECT * FROM DevicePackageToGraph ORDER BY 2"));
	}
}
