/*
 * Runs the graph, map, monitor and datastore migrations through MigrationStep and compares the
 * results with expected strings. The database tests use layout with a script and read back through
 * rows(pg(db), sql). The file-only tests use layout(null, null) and check files under
 * TestHome.HOME. The datastore tests switch NmsUtil to the probe role 2, and the AfterEach hook
 * resets it to 0 after every test.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationStep.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The graph, map and monitor migrations, each run from its entry of the shipped DBMigration.xml. */
class GraphMapMonitorMigrationsTest {

	@AfterEach
	void standalone() {
		// The role is process-wide, so it is reset to keep the probe role from reaching the next
		// test.
		NmsUtil.setServerRole(0);
	}

	@Test
	void cliPartitionGraphAddedOnce() throws Exception {
		String db = layout("mig_cligraph", "/migrations/cligraph.sql");
		run("CLIPartitionGraphMigration", false);
		// The second run must not add the graph again, so only one CLI-PartitionDetails row
		// exists.
		run("CLIPartitionGraphMigration", false);
		// The new graph gets ID 8 after the seeded 7, with protocol 3 and graph type 2, and a
		// standard-graph row links it.
		assertEquals("[7 CPUUtilization 1 1, 8 CLI-PartitionDetails 3 2]", rows(pg(db), "SELECT GRAPHID, GRAPHNAME, PROTOCOLID, GRAPHTYPEID FROM GRAPHDETAILS ORDER BY 1"));
		assertEquals("[8 Partition Details of the Device 3600 0 0 3 1]", rows(pg(db), "SELECT * FROM POLLDATATEMPLATE"));
		assertEquals("[5 8]", rows(pg(db), "SELECT * FROM STANDARDGRAPHDETAILS"));
	}

	/** an older schema without STANDARDGRAPHDETAILS: the last insert fails, so the graph and its poll template are not left half added */
	@Test
	void cliPartitionGraphNotLeftHalfAdded() throws Exception {
		String db = layout("mig_cligraphfail", "/migrations/cligraph.sql");
		try (Connection c = TestHome.connect(db)) {
			// Dropping this table makes the last of the graph inserts fail.
			c.createStatement().execute("DROP TABLE STANDARDGRAPHDETAILS");
		}
		run("CLIPartitionGraphMigration", false);
		// Only the seeded graph 7 remains and POLLDATATEMPLATE is empty, so the earlier inserts
		// were rolled back.
		assertEquals("[7 CPUUtilization]", rows(pg(db), "SELECT GRAPHID, GRAPHNAME FROM GRAPHDETAILS ORDER BY 1"));
		assertEquals("[]", rows(pg(db), "SELECT * FROM POLLDATATEMPLATE"));
	}

	@Test
	void snapshotDialGraphsRemovedByTheStepAndByItsMain() throws Exception {
		layout(null, null);
		// Pass 0 runs the step through the migration runner and pass 1 calls main directly; both
		// start from the same files and must give the same result.
		for (int i = 0; i < 2; i++) {
			write("conf/do/SnapShotDialGraphs.xml", "<SNAPSHOTDIALGRAPHS_CONF/>");
			// Of the three entries only the SnapShotDialGraphs one must go; the other two keep
			// their order.
			write("conf/do/conf-files.xml", "<ConfFiles><ConfFile url=\"conf/do/Tab.xml\"/><ConfFile url=\"conf/do/SnapShotDialGraphs.xml\"/><ConfFile url=\"do/x.xml\"/></ConfFiles>");
			if (i == 0) {
				run("CustomDialCleanup", false);
			} else {
				CustomDialCleanup.main(new String[0]);
			}
			assertFalse(new File(TestHome.HOME, "conf/do/SnapShotDialGraphs.xml").exists());
			// The rewritten file gains an XML declaration in front.
			assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ConfFiles><ConfFile url=\"conf/do/Tab.xml\"/><ConfFile url=\"do/x.xml\"/></ConfFiles>", read("conf/do/conf-files.xml"));
		}
	}

	@Test
	void customWmiGraphsAddedForMicrosoft() throws Exception {
		String db = layout("mig_wmigraphs", "/migrations/wmigraphs.sql");
		// The graph and its template are linked through the GRAPHDETAILS:GRAPHID:1 key; in the
		// database the graph gets ID 2.
		write("conf/do/CustomWMIGraphs.xml", "<CustomWMIGraphs><GRAPHDETAILS GRAPHID=\"GRAPHDETAILS:GRAPHID:1\" GRAPHNAME=\"WMI-FileReads\"/>"
				+ "<POLLDATATEMPLATE GRAPHID=\"GRAPHDETAILS:GRAPHID:1\" OID=\"System.FileReadOperationsPerSec\"/></CustomWMIGraphs>");
		run("CustomWMIGraphs", false);
		// The natural join puts the graph, its template OID and its vendor row in one result row.
		assertEquals("[2 WMI-FileReads System.FileReadOperationsPerSec 2]", rows(pg(db), "SELECT * FROM GRAPHDETAILS NATURAL JOIN POLLDATATEMPLATE NATURAL JOIN VENDORGRAPHDETAILS"));
		// WMI polled data counts per class, for classes 0 to 4, after the migration.
		assertEquals("[0 1, 1 6, 2 3, 3 4, 4 4]", rows(pg(db), "SELECT CLASSID, COUNT(*) FROM WMIPolledData GROUP BY CLASSID ORDER BY 1"));
		// The $DELTA_TIME expression and the _Total filter are stored as plain text.
		assertEquals("[Processor.PercentUserTime 3 PercentUserTime/($DELTA_TIME*100000) Name='_Total' null]", rows(pg(db), "SELECT * FROM WMIPolledData WHERE COLLECTDATANAME = 'Processor.PercentUserTime'"));
	}

	@Test
	void datastoreNamesGetTheProbeId() throws Exception {
		String db = layout("mig_datastore", "/migrations/datastore.sql");
		NmsUtil.setServerRole(2);
		run("DatastoreUpdate", false);
		// Only the datastore is renamed (ds1 to ds1_10000000001); srv1 keeps its name.
		assertEquals("[srv1 Windows 10000000001, ds1_10000000001 VMware-Datastore 10000000001]", rows(pg(db), "SELECT * FROM ManagedObject"));
		// In PolledData both name columns of the datastore row carry the same suffix.
		assertEquals("[srv1 srv1 public probe-10000000001, ds1_10000000001 ds1_10000000001 Datastore probe-10000000001]", rows(pg(db), "SELECT * FROM PolledData"));
	}

	/** a standalone server, or a probe whose ids were migrated (RegionalServerInfo.STARTID 1), keeps the names */
	@Test
	void datastoreNamesKeptOnStandaloneOrMigratedProbe() throws Exception {
		String db = layout("mig_datastore2", "/migrations/datastore.sql");
		// The first run is standalone (role 0), and it renames nothing.
		run("DatastoreUpdate", false);
		try (Connection c = TestHome.connect(db)) {
			// Set before the probe run so that the second run covers the migrated-probe case.
			c.createStatement().execute("UPDATE RegionalServerInfo SET STARTID = 1");
		}
		NmsUtil.setServerRole(2);
		run("DatastoreUpdate", false);
		// Both devices keep their plain names as the PolledData parent and agent.
		assertEquals("[ds1 ds1, srv1 srv1]", rows(pg(db), "SELECT m.NAME, AGENT FROM ManagedObject m, PolledData p WHERE m.NAME = p.PARENTOBJ ORDER BY 1"));
	}

	@Test
	void ipslaVersionMarkerWrittenAndRemovedOnRevert() throws Exception {
		layout(null, null);
		File marker = new File(HOME, "conf/ipsla_version.properties");
		// The marker is created by the forward run and removed by the revert.
		run("IpslaWANMonitorMigration", false);
		assertTrue(marker.exists());
		run("IpslaWANMonitorMigration", true);
		assertFalse(marker.exists());
	}

	@Test
	void hyperVHostsBackToServersOnRevert() throws Exception {
		String db = layout("mig_hyperv", "/migrations/hyperv.sql");
		run("MigrateHyperVDevices", false);
		// Forward then revert; the checks below describe only the state after the revert.
		run("MigrateHyperVDevices", true);
		// Each UNION branch tags its table with a letter (e VIEntity, m VIEntityMOMap, h
		// VHostProps, v VMProperties). No v row is expected, while entity 103 keeps its e, m and h
		// rows.
		assertEquals("[e 103, h 103, m 103]", rows(pg(db), "SELECT 'e', ENTITY_ID FROM VIEntity UNION ALL SELECT 'm', ENTITY_ID FROM VIEntityMOMap UNION ALL SELECT 'h', VHOST_ID FROM VHostProps"
				+ " UNION ALL SELECT 'v', VM_ID FROM VMProperties ORDER BY 1"));
		// After the revert hv1 and vm1 have category Server, while esx1 stays a VirtualDevice.
		assertEquals("[esx1 ESXServer null VirtualDevice, hv1 Windows 2016 null Server, vm1 Windows NULL Server]", rows(pg(db), "SELECT NAME, TYPE, PARENTKEY, CATEGORY FROM ManagedObject NATURAL JOIN OpManagerObject ORDER BY 1"));
		assertEquals("[hv1 SNMP OpManagerServerObjectStatusPoll]", rows(pg(db), "SELECT * FROM PolledData"));
		assertEquals("[hv1 hv1 Servers_Map.netmap NULL HyperV 1 map_server.png -1 -1 -1 -1 false service $service true -1 2]", rows(pg(db), "SELECT * FROM MapContainer"));
		// KEYSTRING holds a tab-separated pair; the tab is shown as | so that the expected string
		// stays readable.
		assertEquals("[hv1|Servers_Map.netmap MapContainer, vm1|Servers_Map.netmap MapContainer]", rows(pg(db), "SELECT REPLACE(KEYSTRING, CHR(9), '|'), VALUESTRING FROM DBMAP ORDER BY 1"));
	}
}
