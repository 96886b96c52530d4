/*
 * Runs the virtualization migration steps against database fixtures, each test loading a named SQL
 * script and then checking table contents, columns and foreign keys. Most tests run a step
 * forward, assert the migrated state, then revert and assert that the changes are undone. Some
 * tests first alter the fixture with exec to create an older or conflicting layout and check that
 * the step falls back without losing data. The widget tests also set server.dir and write conf
 * files, because those steps read and edit conf-files.xml under that directory.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.tools.confchanges.MigrationTables.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.TestHome;

import org.junit.jupiter.api.Test;

/** Migration steps of the virtualization monitoring (VMware, Hyper-V, Xen). */
class VirtualMigrationsTest {

	/**
	 * Lists the foreign keys of the current schema by table, so the assertions check both which
	 * keys the step adds and that the revert removes all of them.
	 */
	static final String FKS = "SELECT TABLE_NAME, CONSTRAINT_NAME FROM information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA=database() ORDER BY 1";

	/** MySQL: stale entities go (a stale VM loses its stale host as parent), cascading keys to VIEntity, VMware credentials become CredentialManager rows mapped to the host's MO */
	@Test
	void viCredentialsMovedToCredentialManager() throws Exception {
		my("vimonitor", "/migrations/vimonitor.sql");
		run("VIMonitorDBChanges");
		// Only entities 1 and 2 remain; the stale ones are deleted.
		assertEquals("[1 HostSystem, 2 VirtualMachine]", rows("SELECT * FROM VIEntity"));
		// MO 30 is kept as a managed object but falls back to the Unknown type in the Server
		// category.
		assertEquals("[30 oldesx Unknown Server]", rows("SELECT MOID, m.NAME, TYPE, CATEGORY FROM ManagedObject m JOIN OpManagerObject o ON o.NAME=m.NAME WHERE MOID=30"));
		// MO 31 has a null parent key because its parent was the stale host.
		assertEquals("[31 null]", rows("SELECT MOID, PARENTKEY FROM ManagedObject WHERE MOID=31"));
		assertEquals("[1, 4]", rows("SELECT ID FROM PolledData"));
		assertEquals("[1 20]", rows("SELECT * FROM VIThreshold"));
		// The credential becomes CredentialManager row 8 beside the existing row 5, VICredential
		// keeps only its id and user name, and VICredentialMap maps MO 10 to credential 8.
		assertEquals("[5 SNMPv2, 8 VMware]", rows("SELECT CREDENTIALID, TYPE FROM CredentialManager"));
		assertEquals("[8 root]", rows("SELECT CRED_ID, USERNAME FROM VICredential"));
		assertEquals("[10 8]", rows("SELECT * FROM VICredentialMap"));
		assertEquals("[VHostProps VHostProps_FK1, VICredential VICredential_FK, VIEntityMOMap VIEntityMOMap_FK1, VMProperties VMProperties_FK2]", rows(FKS));
		revert("VIMonitorDBChanges");
		// The revert deletes credential 8, restores VICredential's name and entity id columns, and
		// leaves no foreign keys.
		assertEquals("[5 SNMPv2]", rows("SELECT CREDENTIALID, TYPE FROM CredentialManager"));
		assertEquals("[8 esx1.example 1 root]", rows("SELECT CRED_ID, CRED_NAME, ENTITY_ID, USERNAME FROM VICredential"));
		assertEquals("[]", rows(FKS));
	}

	/** MySQL: an older VICredential (no RETRIES) fails the credential read, so its columns and rows are kept, not dropped unmigrated */
	@Test
	void failedCredentialReadKeepsTheOldColumns() throws Exception {
		my("violdcred", "/migrations/vimonitor.sql");
		// Dropping RETRIES recreates the older layout, whose credential read fails.
		exec("ALTER TABLE VICredential DROP COLUMN RETRIES");
		run("VIMonitorDBChanges");
		// The remaining eight columns and the row with id 7 survive, so the step did not drop data
		// it failed to migrate.
		assertEquals("[CRED_ID,CRED_NAME,ENTITY_ID,USERNAME,PASSWORD,PROTOCOL,PORT,TIMEOUT]", columns("VICredential"));
		assertEquals("[7 esx1.example 1 root]", rows("SELECT CRED_ID, CRED_NAME, ENTITY_ID, USERNAME FROM VICredential"));
	}

	/** Hyper-V graphs renamed, the virtual columns added, memory OIDs changed, the 18 top widgets added and their associations repointed */
	@Test
	void vmManagerSetUpAndRemoved() throws Exception {
		pg("vmmanager", "/migrations/vmmanager.sql");
		run("VMManagerInitialChanges");
		// Graphs 1 and 2 get the HyperV- prefix, and the user property value follows the rename.
		assertEquals("[1 HyperV-vmCPUUtilization, 2 HyperV-hostNetworkTXPak]", rows("SELECT GRAPHID, GRAPHNAME FROM GRAPHDETAILS ORDER BY 1"));
		assertEquals("[HyperV-vmCPUUtilization]", rows("SELECT PROPVALUE FROM GRAPHUSERPROPS"));
		// Poll 2's OID changes to the memory usage counter.
		assertEquals("[2 vm.mem.usage.average , 3 vm.cpu , 4 x , 5 x ]", rows("SELECT ID, OID, REPORTSERVER FROM PolledData ORDER BY 1"));
		assertEquals("[vm1 ]", rows("SELECT NAME, VIRTUALTYPE FROM OpManagerObject"));
		// The count and the highest id show the widgets were added; the revert count of 17 below
		// shows they are removed again.
		assertEquals("[19 118]", rows("SELECT count(*), max(WIDGETID) FROM Widget"));
		assertEquals("[1 widget.name.topVMsByDiskIOUsage, 2 widget.name.topXenVmsByNetworkConsumers]",
				rows("SELECT a.ID, WIDGETNAME FROM WidgetAssociation a JOIN Widget w ON w.WIDGETID=a.WIDGETID ORDER BY 1"));
		revert("VMManagerInitialChanges");
		// The revert restores the old graph names, the protocols of polls 2 and 5, the VIWMI
		// protocol row and the Router package.
		assertEquals("[1 vmCPUOverallUsage, 2 hostNetworkTXPak]", rows("SELECT GRAPHID, GRAPHNAME FROM GRAPHDETAILS ORDER BY 1"));
		assertEquals("[2 VIWebService, 5 SNMP]", rows("SELECT ID, PROTOCOL FROM PolledData ORDER BY 1"));
		assertEquals("[3 VIWMI]", rows("SELECT * FROM PROTOCOLDETAILS"));
		assertEquals("[Router]", rows("SELECT * FROM DevicePackage"));
		// The added columns are dropped, leaving one column in opmanagerobject and five in
		// polleddata.
		assertEquals("[opmanagerobject 1, polleddata 5]", rows("SELECT table_name, count(*) FROM information_schema.columns WHERE table_name IN ('opmanagerobject', 'polleddata') GROUP BY 1 ORDER BY 1"));
		assertEquals("[17]", rows("SELECT count(*) FROM Widget"));
		assertEquals("[]", rows("SELECT * FROM WidgetDataSource"));
		assertEquals("[dashboard.name.Mine]", rows("SELECT * FROM Dashboard"));
		assertEquals("[2 VMware]", rows("SELECT * FROM CredentialManager"));
		assertEquals("[]", rows("SELECT * FROM information_schema.tables WHERE table_name='vwvmprops'"));
	}

	/** an upgrade from the first VM manager build (the four Hyper-V graphs exist): no renames, the duplicate protocol goes, virtual types are kept */
	@Test
	void vmManagerInitialBuildUpgraded() throws Exception {
		pg("vminit", "/migrations/vmmanager.sql");
		// Turns the fixture into the first VM manager build: a duplicate protocol row 4, a
		// VIRTUALTYPE column that is already filled, and the four HyperV graphs with ids 11 to 14.
		exec("INSERT INTO PROTOCOLDETAILS VALUES (4, 'VIWebService'); ALTER TABLE OpManagerObject ADD VIRTUALTYPE VARCHAR(30); UPDATE OpManagerObject SET VIRTUALTYPE='VMware-VM';"
				+ "INSERT INTO GRAPHDETAILS VALUES (11, 'HyperV-vmCPUUtilization', 3), (12, 'HyperV-hostCPUUtilization', 3), (13, 'HyperV-vmMemoryUtilization', 3), (14, 'HyperV-hostMemoryUtilization', 3)");
		run("VMManagerInitialChanges");
		// Graphs below id 10 keep their old names, so no rename happens when the HyperV graphs
		// exist.
		assertEquals("[1 vmCPUOverallUsage, 2 hostNetworkTXPak, 3 vmMemActive]", rows("SELECT GRAPHID, GRAPHNAME FROM GRAPHDETAILS WHERE GRAPHID < 10 ORDER BY 1"));
		// Protocol row 4 is removed, and the virtual type that was already set is kept.
		assertEquals("[1 VIWebService, 2 XenService, 3 VIWMI]", rows("SELECT * FROM PROTOCOLDETAILS ORDER BY 1"));
		assertEquals("[vm1 VMware-VM]", rows("SELECT NAME, VIRTUALTYPE FROM OpManagerObject"));
	}

	/** VMs and hosts without properties fall back to plain servers, stale datastores and mappings go */
	@Test
	void vmwareStaleEntriesRemoved() throws Exception {
		pg("vmwarepre", "/migrations/vmwarepre.sql");
		run("VMwarePreChanges");
		// MO 4 is deleted, while the stale VM and the stale host keep their MOIDs; MANAGEDOBJECTID
		// keeps the same set.
		assertEquals("[1 vm-live, 2 vm-stale, 3 esx-stale, 5 ds-live]", rows("SELECT * FROM ManagedObject ORDER BY 1"));
		assertEquals("[1, 2, 3, 5]", rows("SELECT * FROM MANAGEDOBJECTID ORDER BY 1"));
		// Entity 16's mapping is kept, but with MOID -1.
		assertEquals("[1 11, 5 15, -1 16]", rows("SELECT MOID, ENTITY_ID FROM VwENTITYMOMAPPING ORDER BY ENTITY_ID"));
		// Poll 2 gets a null owner and is marked inactive.
		assertEquals("[1 o r true, 2 NULL  false, 3 o r true]", rows("SELECT ID, OWNERNAME, REPORTSERVER, ACTIVE FROM PolledData ORDER BY 1"));
		// Objects without properties fall back to Server and OPM-DEVICE.
		assertEquals("[vm-live VirtualMachine VMware-VM, vm-stale Server OPM-DEVICE, esx-stale Server OPM-DEVICE]", rows("SELECT * FROM OpManagerObject"));
	}

	/** VMware and Xen graphs get their vendor and subcategory rows; the four VMware datastore graphs are added once; the revert deletes them */
	@Test
	void virtualGraphsGetVendors() throws Exception {
		pg("graphvendor", "/migrations/graphvendor.sql");
		run("VirtualGraphVendorUpdate");
		// The second run checks that the step does not add the datastore graphs twice.
		run("VirtualGraphVendorUpdate");
		assertEquals("[1 31 VMware-Host Monitors, 2 31 VMware-VM Monitors, 3 32 Xen-Host Monitors, 4 32 Xen-VM Monitors]",
				rows("SELECT g.GRAPHID, VENDORID, SUBCATEGORYNAME FROM GRAPHDETAILS g JOIN VENDORGRAPHDETAILS USING (GRAPHID) JOIN VENDORSUBCATEGORYDETAILS USING (GRAPHID) WHERE g.GRAPHID < 5 ORDER BY 1"));
		// Each datastore graph gets its type, its OID, interval 900, vendor 31, the datastore
		// subcategory and three user properties.
		assertEquals("[VMware-datastoreReadIops 2 datastore.numberReadAveraged.average 900 31 VMware-Datastore Monitors 3, "
				+ "VMware-datastoreSummaryFreeSpace 1 datastore.summary.freeSpace 900 31 VMware-Datastore Monitors 3, "
				+ "VMware-datastoreThroughputUsageAvg 2 datastore.throughput.usage.average 900 31 VMware-Datastore Monitors 3, "
				+ "VMware-datastoreWriteIops 2 datastore.numberWriteAveraged.average 900 31 VMware-Datastore Monitors 3]",
				rows("SELECT GRAPHNAME, GRAPHTYPEID, OID, TIMEINTERVAL, VENDORID, SUBCATEGORYNAME, (SELECT count(*) FROM GRAPHUSERPROPS p WHERE p.GRAPHID=g.GRAPHID) "
						+ "FROM GRAPHDETAILS g JOIN POLLDATATEMPLATE USING (GRAPHID) JOIN VENDORGRAPHDETAILS USING (GRAPHID) JOIN VENDORSUBCATEGORYDETAILS USING (GRAPHID) ORDER BY 1"));
		revert("VirtualGraphVendorUpdate");
		// After the revert four graphs remain, and no user properties or templates are left.
		assertEquals("[4 0 0]", rows("SELECT (SELECT count(*) FROM GRAPHDETAILS), (SELECT count(*) FROM GRAPHUSERPROPS), (SELECT count(*) FROM POLLDATATEMPLATE)"));
	}

	/** MySQL: VMware polled data and thresholds named by entity id, stale rows removed, the missing host poll and threshold added */
	@Test
	void virtualNamesBecomeIds() throws Exception {
		my("nametoid", "/migrations/nametoid.sql");
		run("VirtualNameToIDMigration");
		assertEquals("[100 HostSystem, 200 VirtualMachine]", rows("SELECT * FROM VIEntity"));
		// The NAME column now holds the entity id and COMMUNITY holds the entity type; poll 4 is
		// the host poll the step adds, with a threshold list.
		assertEquals("[1 100 HostSystem cpu.usage null, 2 200 VirtualMachine vm.cpu null, 3 400 DataStore ds.free null, 4 100 HostSystem mem.usage 10_HS_HostMem_1]",
				rows("SELECT ID, NAME, COMMUNITY, OID, THRESHOLDLIST FROM PolledData ORDER BY 1"));
		// The added host poll shares TIMEVAL with the existing host poll.
		assertEquals("[1]", rows("SELECT count(DISTINCT TIMEVAL) FROM PolledData WHERE COMMUNITY='HostSystem'"));
		// Threshold 2 is the added host threshold, on instance -1 and disabled.
		assertEquals("[1 cpu.usage 100 0 1, 2 mem.usage 100 -1 0]", rows("SELECT ID, THRESHOLDOID, ENTITY, INSTANCE_ID, THRESHOLDENABLED FROM VIThreshold ORDER BY 1"));
	}

	/** MySQL: a VM mapped to two devices fails its rename, so the poll rows not renamed are kept, not deleted as stale */
	@Test
	void failedRenameKeepsThePollRows() throws Exception {
		my("nametoiddup", "/migrations/nametoid.sql");
		// Mapping entity 200 to a second object under the same name makes the rename of vm1 fail.
		exec("INSERT INTO ManagedObject VALUES (21, 'vm1-copy', 'VMwareVirtualMachine')");
		exec("INSERT INTO VIEntityMOMap VALUES (200, 21, 'vm1')");
		run("VirtualNameToIDMigration");
		// Poll 2 keeps its old name instead of being deleted as stale.
		assertEquals("[2 vmcpu]", rows("SELECT ID, NAME FROM PolledData WHERE COMMUNITY='VirtualMachine' AND PARENTOBJ='vm1'"));
	}

	/** with no virtual data sources, the VM manager dashboards file is entered in conf-files.xml, localized and populated */
	@Test
	void virtualDashboardsPopulated() throws Exception {
		pg("widgets", "/migrations/widgets.sql");
		// server.dir points at the test home so that the step finds conf-files.xml and the data
		// file there.
		System.setProperty("server.dir", TestHome.HOME.getPath());
		TestHome.write("conf/OpManager/conf-files.xml", "<conf-files><ConfFile url=\"do/Widgets.xml\"/></conf-files>");
		TestHome.write("html/EnglishToNative_en_US.properties", "dashboard.desc.vmware=VMware overview\n");
		// The data file takes the module id from a #(...) subquery and the description from an
		// @(...) key in the English properties.
		TestHome.write("conf/OpManager/do/ReportDetails_VMManager.xml", "<Data><WidgetDataSource DATASOURCEID=\"7\" DATASOURCENAME=\"VirtualDeviceWidget\" "
				+ "MODULEID=\"#(SELECT MODULE_ID FROM Module WHERE MODULENAME='OpManager')\"/><Dashboard DASHBOARDNAME=\"dashboard.name.VMware\" DESCRIPTION=\"@(dashboard.desc.vmware)\"/></Data>");
		run("VirtualWidgetsUpdate");
		// The file is entered as ConfFile 2 and mapped to module 3.
		assertEquals("[2 conf/OpManager/do/ReportDetails_VMManager.xml 3]", rows("SELECT FILEID, URL, MODULE_ID FROM ConfFile JOIN ConfFileToModule USING (FILEID)"));
		assertEquals("[7 VirtualDeviceWidget 3]", rows("SELECT * FROM WidgetDataSource"));
		// The VMware dashboard gets the localized description from the properties file.
		assertEquals("[dashboard.name.Mine mine, dashboard.name.VMware VMware overview]", rows("SELECT * FROM Dashboard ORDER BY 1"));
		// Counting split pieces checks that the new entry appears in conf-files.xml exactly once.
		assertEquals(1, TestHome.read("conf/OpManager/conf-files.xml").split("url=\"do/ReportDetails_VMManager.xml\"").length - 1);
	}

	/** with the capacity-planning source but not its dashboard, the VM sprawl file is entered and populated; with everything present, nothing is done */
	@Test
	void vmSprawlDashboardPopulated() throws Exception {
		pg("sprawl", "/migrations/widgets.sql");
		exec("INSERT INTO WidgetDataSource VALUES (8, 'VMCapacityPlanning', 3)");
		System.setProperty("server.dir", TestHome.HOME.getPath());
		TestHome.write("conf/OpManager/conf-files.xml", "<conf-files/>");
		TestHome.write("conf/OpManager/do/ReportDetails_VMSprawl.xml", "<Data><Dashboard DASHBOARDNAME=\"dashboard.name.VMWareCapacityPlanning\" DESCRIPTION=\"sprawl\"/></Data>");
		run("VirtualWidgetsUpdate");
		// With source 7 present too, the second run must add nothing more.
		exec("INSERT INTO WidgetDataSource VALUES (7, 'VirtualDeviceWidget', 3)");
		run("VirtualWidgetsUpdate");
		assertEquals("[1 conf/OpManager/do/ReportDetails_VMManager.xml, 2 conf/OpManager/do/ReportDetails_VMSprawl.xml]", rows("SELECT FILEID, URL FROM ConfFile ORDER BY 1"));
		assertEquals("[dashboard.name.Mine, dashboard.name.VMWareCapacityPlanning, dashboard.name.VMware]", rows("SELECT DASHBOARDNAME FROM Dashboard ORDER BY 1"));
		// The XML declaration is stripped before comparing, and the single entry names the
		// population handler class.
		assertEquals("<conf-files><ConfFile handlerclass=\"com.adventnet.persistence.xml.DataAccessPopulationHandler\" url=\"do/ReportDetails_VMSprawl.xml\"/></conf-files>",
				TestHome.read("conf/OpManager/conf-files.xml").replaceAll("<\\?xml[^>]*>", ""));
	}
}
