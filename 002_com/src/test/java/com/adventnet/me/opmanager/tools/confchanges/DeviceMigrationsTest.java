/*
 * Runs single database migrations on seeded databases and compares query results. Each test seeds
 * a named database with MigrationBranchesTest.home, runs one migration class forward or in revert
 * with migrate, and checks the rows that rows returns. The revert tests run the forward step
 * first, so they check the state left after going there and back.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.home;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.migrate;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.opmanager.tools.confchanges.ProfileCriteriaTrigger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Database migrations: URL passwords, virtual devices, NT service criteria and device templates. */
public class DeviceMigrationsTest {

	@Test
	void migrateUrlObjectEncodesPasswordsAndRevertDecodes() throws Exception {
		home("urlobject");
		migrate(MigrateUrlObject.class, false);
		// The site password is stored in a form that differs from the plain text, and the null
		// password stays null.
		assertEquals("[open null, site c2VjcmV0]", rows("SELECT * FROM UrlObject ORDER BY 1"));
		migrate(MigrateUrlObject.class, true);
		// The revert brings back the plain value that was seeded.
		assertEquals("[open null, site secret]", rows("SELECT * FROM UrlObject ORDER BY 1"));
	}

	/** both steps change only MSSQL databases */
	@ParameterizedTest
	@ValueSource(classes = {MigrateVIThreshold.class, ProfileCriteriaTrigger.class})
	void mssqlOnlyStepsLeavePostgresAlone(Class<?> step) throws Exception {
		home("mssqlonly");
		migrate(step, false);
		// The column type (integer, default 0) and the empty trigger list show that neither step
		// touched this PostgreSQL database.
		assertEquals("[integer 0]", rows("SELECT data_type, column_default FROM information_schema.columns WHERE table_name = 'vithreshold'"));
		assertEquals("[0]", rows("SELECT count(*) FROM information_schema.triggers"));
	}

	@Test
	void migrateVirtualDevicesRevertRemovesTheEsxHosts() throws Exception {
		home("virtualdevices");
		migrate(MigrateVirtualDevices.class, false);
		// The forward run adds the host esx1 and its child esx1.fan next to vm1.
		assertEquals("[esx1, esx1.fan, vm1]", rows("SELECT NAME FROM ManagedObject ORDER BY 1"));
		migrate(MigrateVirtualDevices.class, true);
		// The revert removes the host rows and clears vm1's PARENTKEY. The checks that follow show
		// vm1 back as a plain Server, with its map entries.
		assertEquals("[vm1 NULL]", rows("SELECT NAME, PARENTKEY FROM ManagedObject"));
		assertEquals("[vm1 Server]", rows("SELECT * FROM OpManagerObject"));
		assertEquals("[vm1 OpManagerServerObjectStatusPoll]", rows("SELECT * FROM PolledData"));
		assertEquals("[]", rows("SELECT * FROM TOPOUSERPROPS"));
		assertEquals("[11]", rows("SELECT * FROM AvailabilityElementID"));
		assertEquals("[0]", rows("SELECT (SELECT count(*) FROM SnmpNode) + (SELECT count(*) FROM Node) + (SELECT count(*) FROM TopoObject)"
				+ " + (SELECT count(*) FROM MapSymbol) + (SELECT count(*) FROM InetService)"));
		assertEquals("[Event Event_1]", rows("SELECT * FROM MetaTable"));
		// No table named vmstats_1 is left after the revert.
		assertEquals("[0]", rows("SELECT count(*) FROM information_schema.tables WHERE table_name = 'vmstats_1'"));
		assertEquals("[vm1 VM One Servers_Map.netmap]", rows("SELECT NAME, LABEL, MAPNAME FROM MapContainer"));
		// The DBMAP key is the device name and the map name separated by a tab.
		assertEquals("[vm1\tServers_Map.netmap MapContainer]", rows("SELECT * FROM DBMAP"));
	}

	@Test
	void ntServiceCriteriaMigrationMergesDuplicatesAndAddsMissingServices() throws Exception {
		home("ntservicecriteria");
		migrate(NTServiceCriteriaMigration.class, false);
		// Criteria 1005 and 1006 are added for services that were missing, and id 1 is merged into
		// id 2.
		assertEquals("[2 NTSERVICES 5, 3 NTSERVICES 6, 4 URL 7, 1005 NTSERVICES 7, 1006 NTSERVICES 8]", rows("SELECT * FROM CRITERIAOPTIONS ORDER BY 1"));
		// Both rule list rows now point to the merged criteria 2.
		assertEquals("[2 100, 2 101]", rows("SELECT * FROM NTServiceRuleList ORDER BY 2"));
	}

	@Test
	void newDeviceTemplateChangesMovesFoundryAndDropsSysOids() throws Exception {
		home("devicetemplates");
		migrate(NewDeviceTemplateChanges.class, false);
		// Vendor 2 is the only vendor left, and the vendor-graph, device-package and
		// managed-object links point to it.
		assertEquals("[2 Foundry Networks, Inc.]", rows("SELECT * FROM VENDORDETAILS"));
		assertEquals("[2 10, 2 11]", rows("SELECT * FROM VENDORGRAPHDETAILS ORDER BY 2"));
		assertEquals("[1 2]", rows("SELECT * FROM DevicePackageToVendor"));
		assertEquals("[switch1 2]", rows("SELECT * FROM MANAGEDOBJECTTOVENDOR"));
		// the Cabletron sysoids other than the three listed go (comparator 9, not in), the listed one stays
		assertEquals("[3 .1.3.6.1.4.1.52.3.9.20.2.16]", rows("SELECT * FROM DeviceTypeToSysOID"));
	}
}
