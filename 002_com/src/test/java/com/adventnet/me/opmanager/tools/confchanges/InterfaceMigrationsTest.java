/*
 * Checks that the interface template migration steps, each run by class name, move threshold,
 * template and default values between tables, and that the revert direction undoes the move. Each
 * test lays out a database from a script under /migrations and runs one step forward. It then
 * reads tables back as bracketed row strings, where each row is its values joined by spaces and
 * rows are separated by commas. Three of the four tests then run the same step with true and check
 * that the earlier state returns.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationStep.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The interface template migrations, each run from its entry of the shipped DBMigration.xml. */
class InterfaceMigrationsTest {

	/**
	 * Tags each threshold table's rows with 'util', 'error' or 'disc', so one row string covers
	 * all three tables. ORDER BY 1, 2 sorts by tag and then by the first column, which keeps the
	 * expected strings stable.
	 */
	static final String THRESHOLDS = "SELECT 'util', * FROM IntfUtilThreshold UNION ALL SELECT 'error', * FROM IntfErrorThreshold UNION ALL SELECT 'disc', * FROM IntfDiscThreshold ORDER BY 1, 2";
	/**
	 * Turns every table name into its template copy, for example IntfUtilThreshold into
	 * IntfTempUtilThreshold. The tags and the ordering stay the same.
	 */
	static final String TEMP = THRESHOLDS.replace("Intf", "IntfTemp");

	@Test
	void polledDataUntouchedOutsideMssql() throws Exception {
		String db = layout("mig_intfpd", "/migrations/intf.sql");
		run("IntfPolledDataMigration", false);
		// Only the forward direction is exercised here, and the single PolledData row must come
		// back exactly as the script laid it out.
		assertEquals("[IF-router1-3 900]", rows(pg(db), "SELECT * FROM PolledData"));
	}

	@Test
	void templateThresholdsMovedAndTemplatesLoaded() throws Exception {
		String db = layout("mig_intftemp", "/migrations/intftemp.sql");
		// The template file adds three types, 233, 250 and 296, plus one entry in each side table
		// and a util threshold of 90/80 for type 233. The assertions at 40 and 41 expect all of
		// these to be loaded.
		write("conf/OpManager/IntfTemplate.xml", "<IntfTemplate><InterfaceDefinitionTemplate typeid=\"233\" name=\"VLAN\" description=\"v\" imagepath=\"v.png\"/>"
				+ "<InterfaceDefinitionTemplate typeid=\"250\" name=\"Bridge\" description=\"b\" imagepath=\"b.png\"/>"
				+ "<InterfaceDefinitionTemplate typeid=\"296\" name=\"Tunnel\" description=\"t\" imagepath=\"t.png\"/>"
				+ "<DefaultTemplateValues typeid=\"233\" pollinterval=\"300\" failurethreshold=\"1\"/><IntfStatusPollEntry id=\"233\"/>"
				+ "<InterfaceIDMapper id=\"233\" typeid=\"233\"/><IntfMonitorValues id=\"250\" pollinterval=\"600\" failurethreshold=\"2\"/>"
				+ "<IntfTempUtilThreshold id=\"233\" thresholdvalue=\"90\" rearmvalue=\"80\" thresholdtype=\"max\" severity=\"2\"/></IntfTemplate>");
		String tables = "SELECT TYPEID, NAME, IMAGEPATH FROM InterfaceDefinitionTemplate ORDER BY 1";
		// Each select is padded to three columns with NULL, because UNION ALL needs the same
		// column count in every branch. ORDER BY 1 sorts by tag only, which is enough here because
		// each tag yields one row.
		String rest = "SELECT 'dtv', TYPEID, POLLINTERVAL FROM DefaultTemplateValues UNION ALL SELECT 'sp', ID, NULL FROM IntfStatusPollEntry"
				+ " UNION ALL SELECT 'map', ID, TYPEID FROM InterfaceIDMapper UNION ALL SELECT 'mon', ID, POLLINTERVAL FROM IntfMonitorValues ORDER BY 1";
		run("IntfTempDBMigration", false);
		// After the forward run only the util row for type 300 is left in the base tables; the
		// rows for 1, 2 and 232 have moved out.
		assertEquals("[util 300 60 50 max 3]", rows(pg(db), THRESHOLDS));
		// The moved rows now sit in the template tables, next to the 233 util threshold read from
		// the XML.
		assertEquals("[error 232 10 5 max 1, util 1 80 70 max 2, util 2 85 75 max 2, util 233 90 80 max 2]", rows(pg(db), TEMP));
		assertEquals("[1 Ethernet null, 2 Serial null, 232 Other null, 233 VLAN v.png, 250 Bridge b.png, 296 Tunnel t.png, 300 Custom null]", rows(pg(db), tables));
		assertEquals("[dtv 233 300, map 233 233, mon 250 600, sp 233 null]", rows(pg(db), rest));
		// Revert returns the moved rows to the base tables, so 43 shows them again beside the row
		// for 300. It also removes every template and side-table row that came from the XML, as 44
		// and 45 check.
		run("IntfTempDBMigration", true);
		assertEquals("[error 232 10 5 max 1, util 1 80 70 max 2, util 2 85 75 max 2, util 300 60 50 max 3]", rows(pg(db), THRESHOLDS));
		assertEquals("[1 Ethernet null, 2 Serial null, 232 Other null, 300 Custom null]", rows(pg(db), tables));
		assertEquals("[]", rows(pg(db), rest));
	}

	@Test
	void oldDefaultValuesBecomeThresholdsAndReturnOnRevert() throws Exception {
		String db = layout("mig_intftemplate", "/migrations/intf.sql");
		run("IntfTemplateMigration", false);
		// The forward run turns the old default values into five threshold rows across the disc,
		// error and util tables, for types 1 and 2.
		assertEquals("[disc 1 5 2 max, disc 2 20 15 min, error 2 10 5 max, util 1 80 70 max, util 2 90 85 max]", rows(pg(db), THRESHOLDS));
		run("IntfTemplateMigration", true);
		// The expected string lists every column of the type 2 row, nulls included, so adding,
		// dropping or reordering a column in DefaultTemplateValues breaks it.
		assertEquals("[2 null null null 90 85 max null 10 5 max null 20 15 min null null null]", rows(pg(db), "SELECT * FROM DefaultTemplateValues WHERE TYPEID = 2"));
	}

	@Test
	void thresholdsFoldedIntoDefaultTemplateValuesAndBackOnRevert() throws Exception {
		String db = layout("mig_migintf", "/migrations/intf.sql");
		String defaults = "SELECT * FROM DefaultTemplateValues ORDER BY 1";
		run("MigrateIntfTemplate", false);
		// After the forward run each DefaultTemplateValues row carries extra t/f columns. Type 2
		// has no values, so it shows only nulls and f.
		assertEquals("[1 t 300 2 80 70 max t null null null f 5 2 max t t 3, 2 f null null null null null f null null null f null null null f f null]", rows(pg(db), defaults));
		// The replace inserts three more tagged selects in front of the ORDER BY, each padded with
		// NULL to the width of the threshold selects. The single common row shows that threshold,
		// monitor and status poll rows are all gone and only IntfCommonThresholdDetails holds
		// data.
		assertEquals("[common 100 4 null null]", rows(pg(db), THRESHOLDS.replace(" ORDER", " UNION ALL SELECT 'mon', ID, POLLINTERVAL, FAILURETHRESHOLD, NULL FROM IntfMonitorValues"
				+ " UNION ALL SELECT 'sp', ID, NULL, NULL, NULL FROM IntfStatusPollEntry UNION ALL SELECT 'common', ID, FAILURETHRESHOLD, NULL, NULL FROM IntfCommonThresholdDetails ORDER")));
		// The forward run leaves a backup file in the home directory.
		assertTrue(new File(HOME, "BackUpIntfBeforeMigration.xml").exists());
		run("MigrateIntfTemplate", true);
		// Revert drops the t/f columns again, which is why each row is shorter.
		assertEquals("[1 300 2 80 70 max null null null 5 2 max, 2 null null null null null null null null null null null]", rows(pg(db), defaults));
		// The same trick reads the tables back, this time with the STATUSPOLLFT values of
		// InterfaceDefinitionTemplate tagged 'ft', to show the thresholds, monitor values and
		// status poll entries restored.
		assertEquals("[disc 1 5 2 max, ft 1 3 null null, ft 2 null null null, mon 1 300 2 null, mon 100 900 4 null, sp 1 null null null, util 1 80 70 max]", rows(pg(db), THRESHOLDS.replace(" ORDER", " UNION ALL SELECT 'mon', ID, POLLINTERVAL, FAILURETHRESHOLD, NULL FROM IntfMonitorValues"
				+ " UNION ALL SELECT 'sp', ID, NULL, NULL, NULL FROM IntfStatusPollEntry UNION ALL SELECT 'ft', TYPEID, STATUSPOLLFT, NULL, NULL FROM InterfaceDefinitionTemplate ORDER")));
		// The name is given in lower case because PostgreSQL folds unquoted identifiers to lower
		// case. An empty result means revert dropped the table.
		assertEquals("[]", rows(pg(db), "SELECT table_name FROM information_schema.tables WHERE table_name = 'intfcommonthresholddetails'"));
		// Revert writes its own backup, separate from the forward run's.
		assertTrue(new File(HOME, "BackUpIntfRevert.xml").exists());
	}
}
