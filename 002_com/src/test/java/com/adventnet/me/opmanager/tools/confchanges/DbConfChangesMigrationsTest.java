/*
 * Runs classes that act as both a conf change and a database migration through migrate, against a
 * home built by home(kind, name, script) or by layout. rows(sql) with no connection argument and
 * tables() read the database that home set up, and read reads files under the home. Each test
 * checks the forward run and, where one is defined, the revert.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.DbConfChangesSchemaTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The classes that are both a conf change and a migration, run through DatabaseMigration (and their ConfNode). */
class DbConfChangesMigrationsTest {

	/**
	 * Nine counts in one row, in this order: GRAPHDETAILS, POLLDATATEMPLATE, THRESHOLDTEMPLATE,
	 * MONITORDETAILS, EXCHANGEGRAPHS, WMIClass, WMIPolledData, ServicesDefinition, PolledData.
	 */
	static final String COUNTS = "SELECT (SELECT COUNT(*) FROM GRAPHDETAILS), (SELECT COUNT(*) FROM POLLDATATEMPLATE), (SELECT COUNT(*) FROM THRESHOLDTEMPLATE),"
			+ " (SELECT COUNT(*) FROM MONITORDETAILS), (SELECT COUNT(*) FROM EXCHANGEGRAPHS), (SELECT COUNT(*) FROM WMIClass), (SELECT COUNT(*) FROM WMIPolledData),"
			+ " (SELECT COUNT(*) FROM ServicesDefinition), (SELECT COUNT(*) FROM PolledData)";

	/** the migration adds the Exchange 2007 graphs, WMI data and services, and its revert takes them away */
	@Test
	void exchange2007GraphsAddedAndReverted() throws Exception {
		home("postgres", "exchange", "/dbconfchanges/exchange.sql");
		// Seed state: one graph, monitor, WMI class, WMI polled row and service definition, plus
		// three polled data rows.
		assertEquals("[1 0 0 1 0 1 1 1 3]", rows(COUNTS));
		migrate("Exchange2007Migration", false);
		// For example GRAPHDETAILS goes from 1 to 19 and POLLDATATEMPLATE from 0 to 18, while
		// PolledData stays at 3.
		assertEquals("[19 18 2 4 18 8 19 9 3]", rows(COUNTS));
		assertEquals("[5 0]", rows("SELECT * FROM ExchangeVersion"));
		assertEquals("[Exchange.Transport.MessagesSubmittedPerSecond]", rows("SELECT OID FROM POLLDATATEMPLATE p JOIN GRAPHDETAILS g ON g.GRAPHID = p.GRAPHID WHERE GRAPHNAME = 'MessagesSubmittedPerSecond'"));
		assertEquals("[19 8]", rows("SELECT (SELECT COUNT(*) FROM Exchange2007WMIPolledData), (SELECT COUNT(*) FROM ExchangeServicesDefinition)"));
		migrate("Exchange2007Migration", true);
		// After the revert MONITORDETAILS is 0 and PolledData is 2, unlike the seed's 1 and 3; the
		// other counts are back to their seed values.
		assertEquals("[1 0 0 0 0 1 1 1 2]", rows(COUNTS));
		// tables() returns lower-case names, so the two tables the migration created are looked up
		// in lower case.
		assertFalse(tables().contains("exchangeversion") || tables().contains("exchange2007wmipolleddata"));
	}

	@Test
	void interfaceMigrationLeavesItsIndicator() throws Exception {
		layout(null, null);
		// The migration is checked only through this indicator file, which must exist after both
		// the run and the revert.
		File indicator = new File(HOME, "conf/InterfaceMigration.txt");
		migrate("InterfaceMigration", false);
		assertTrue(indicator.exists());
		migrate("InterfaceMigration", true);
		assertTrue(indicator.exists());
	}

	/** on PostgreSQL and on MariaDB (MySQL's multi-table UPDATE) */
	@ParameterizedTest
	@ValueSource(strings = {"postgres", "mysql"})
	void graphInfoMovedToDataFiles(String kind) throws Exception {
		// The same scenario runs for each database kind given by ValueSource.
		home(kind, "graph", "/dbconfchanges/graph.sql");
		for (String f : new String[] {"opmanager_graphInfo.xml", "GraphInfoMigration.xml", "Polling.conf", "opmanager_snapshot_dial.xml", "opmanager_snapshotInfo.xml",
				"opmanager_categoryInfo.xml", "enterprise.txt", "statuspollintervals.conf"}) {
			// Conf inputs are copied from test resources; conf-files.xml starts empty so that the
			// added entry can be matched exactly.
			write("conf/" + f, resource("/dbconfchanges/graph/" + f));
		}
		write("conf/do/conf-files.xml", "<ConfFiles/>");
		// mgapi is static, so it is cleared to keep a value from the previous parameterized run
		// out of this one.
		MigrateGraphAndPollInfo.mgapi = null;
		migrate("MigrateGraphInfo", false);
		// Row 2 still names Win-CPU, while the conf files below use Win-CPUUtilization; the old
		// Win-CPU graph remains only in the .bk file.
		assertEquals("[1 cpuload Win-CPUUtilization, 2 cpuload Win-CPU, 3 Win-CPUUtilization Win-CPUUtilization, 4 temp Temp]", rows("SELECT ID, NAME, POLICYNAME FROM PolledData ORDER BY 1"));
		assertEquals("[3]", rows("SELECT COUNT(*) FROM MANAGEDOBJECTID"));
		// The map ends with one MOID-to-vendor entry and two pairs: graph 1 to poll 3 and graph 2
		// to poll 4.
		assertTrue(read("conf/do/GraphToPollMap.xml").endsWith("<GRAPHTOPOLLMAPS><MANAGEDOBJECTTOVENDOR MOID=\"1\" VENDORID=\"2\"/>"
				+ "<GRAPHTOPOLLMAP graphid=\"1\" pollid=\"3\"/><GRAPHTOPOLLMAP graphid=\"2\" pollid=\"4\"/></GRAPHTOPOLLMAPS>"));
		String data = read("conf/do/GraphInfoData.xml");
		// IDs are written as GRAPHDETAILS.GRAPHID:n references; graph 1 gets a vendor row and
		// graph 2 a standard row.
		assertTrue(data.contains("<GRAPHDETAILS displayname=\"CPU\" graphid=\"GRAPHDETAILS.GRAPHID:1\" graphname=\"Win-CPUUtilization\"")
				&& data.contains("<VENDORGRAPHDETAILS graphid=\"GRAPHDETAILS.GRAPHID:1\" vendorid=\"1\"/>")
				&& data.contains("<STANDARDGRAPHDETAILS graphid=\"GRAPHDETAILS.GRAPHID:2\" standardid=\"1\"/>"), data);
		// The new data file is registered in conf-files.xml with the CIS population handler.
		assertTrue(read("conf/do/conf-files.xml").contains("<ConfFile handlerclass=\"com.adventnet.cis.xml.CISPopulationHandler\" url=\"conf/do/GraphInfoData.xml\"/>"));
		assertTrue(read("conf/Polling.conf").contains("<POLLING_OBJECT name=\"Win-CPUUtilization\">"));
		assertTrue(read("conf/opmanager_snapshot_dial.xml").contains("pollKey=\"Win-CPUUtilization\""));
		assertTrue(read("conf/opmanager_snapshotInfo.xml").contains("<PolledDataName>CPUUtilization</PolledDataName><name>CPU Utilization</name>"));
		assertTrue(read("conf/opmanager_graphInfo.xml").contains("<GRAPH Name=\"Win-CPUUtilization\">"));
		// The graph file is rewritten with the new name, and its previous content is kept in the
		// .bk file.
		assertTrue(read("conf/opmanager_graphInfo.xml.bk").contains("<GRAPH Name=\"Win-CPU\">"));
	}
}
