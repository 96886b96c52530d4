/*
 * Runs three database migrations against prepared test homes and checks the rows they leave. The
 * first builds TCP service definitions from the discovery XML. The second gives the run book tasks
 * the ids of RunBook.xml, and the third rewrites MySQL polled data in both directions. Each test
 * calls the statically imported home with its own name, writes the files the step reads, runs the
 * step through migrate and compares query results as rows renders them. In the expected strings
 * each row is its space-joined columns, and all rows sit in one bracketed list.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.home;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.migrate;
import static com.adventnet.me.opmanager.tools.confchanges.MigrationBranchesTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;

import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Database migrations: TCP services, run book tasks and the interface polled data. */
public class ServiceMigrationsTest {

	/**
	 * Runs after every test so the en/US locale set by the run book test does not leak into later
	 * tests in the same JVM.
	 */
	@AfterEach
	void clear() {
		System.clearProperty("LOCALE_LANGUAGE");
		System.clearProperty("LOCALE_COUNTRY");
	}

	@Test
	void servicesDumpAddsTheDiscoveryServices() throws Exception {
		home("services");
		// FTP carries timeout 10 and no class of its own, Echo names its own class but no timeout,
		// and NoPort has no PORT element at all; the expected rows show Echo with timeout 5 and
		// NoPort with no row.
		TestHome.write("conf/application/ServiceDiscoveryList.xml", "<List><S ID=\"FTP\"><COMMON-ARGS timeout=\"10\"><PORT number=\"21\"/></COMMON-ARGS></S>"
				+ "<S ID=\"Echo\"><COMMON-ARGS className=\"x.EchoDiscovery\"><PORT number=\"7\"/></COMMON-ARGS></S><S ID=\"NoPort\"><COMMON-ARGS/></S></List>");
		// Only FTP is listed here, and only FTP's expected row has AUTODISCOVERY t; Echo's has f.
		TestHome.write("conf/application/ApplicationDiscovery.xml", "<Apps><A ID=\"FTP\"/></Apps>");
		// The false flag runs the step forward; singlePDMigrationOnMySQL passes true to run the
		// revert.
		migrate(ServicesDump.class, false);
		// Rows are sorted by name, so Echo comes before FTP, and FTP takes ExpectScriptDiscovery
		// because its XML names no class.
		assertEquals("[Echo 7 5 1 f x.EchoDiscovery, FTP 21 10 1 t com.adventnet.me.opmanager.server.services.ExpectScriptDiscovery]",
				rows("SELECT SERVICENAME, PORTNUMBER, TIMEOUT, FAILURETHRESHOLD, AUTODISCOVERY, DISCOVERYCLASSNAME FROM TCPServicesDefinition ORDER BY 1"));
	}

	/** the database names its tasks in the server's language; they get the task ids (and resource keys) of RunBook.xml */
	@Test
	void runbookTaskIDMigrationTakesTheTaskIdsOfRunBookXml() throws Exception {
		home("runbook");
		// en and US match the suffix of the properties file written next, whose values are the
		// localized task names.
		System.setProperty("LOCALE_LANGUAGE", "en");
		System.setProperty("LOCALE_COUNTRY", "US");
		TestHome.write("html/EnglishToNative_en_US.properties", "webclient.wf.task.addtimedelay=Add Time Delay\nwebclient.wf.task.copyfile=Copy File\n"
				+ "webclient.wf.task.copyfiles=Copy Files\n");
		// RunBook.xml gives copyfiles the id 102 and ping the id 103, with an additional property,
		// a supported device and a tag for 103.
		TestHome.write("conf/do/RunBook.xml", "<Data><RunBookTaskDefinition TASKID=\"101\" NAME=\"webclient.wf.task.addtimedelay\"/>"
				+ "<RunBookTaskDefinition TASKID=\"102\" NAME=\"webclient.wf.task.copyfiles\"/><RunBookTaskDefinition TASKID=\"103\" NAME=\"webclient.wf.task.ping\"/>"
				+ "<RBTaskAdditionalProp TASKID=\"103\" PROPNAME=\"count\"/><RBTaskSupportedDevices TASKID=\"103\" DEVICETYPE=\"Server\"/>"
				+ "<OpManagerTag TAGID=\"1\" NAME=\"Network\"/><RunBookTag TAGID=\"1\" TASKID=\"103\"/></Data>");
		migrate(RunbookTaskIDMigration.class, false);
		assertEquals("[101 webclient.wf.task.addtimedelay, 102 webclient.wf.task.copyfiles, 103 webclient.wf.task.ping]",
				rows("SELECT * FROM RunBookTaskDefinition ORDER BY 1"));
		// One joined string checks seven tables; 103 count, 103 Server, 1 Network and 1 103 match
		// the rows of RunBook.xml, while rows such as 500 102 and 102 path refer to task 102.
		assertEquals("[[500 102], [102 path, 103 count], [103 Server], [500 9], [9 copy.sh], [1 Network], [1 103]]", "[" + rows("SELECT * FROM RunBookTaskAssociation")
				+ ", " + rows("SELECT * FROM RBTaskAdditionalProp ORDER BY 1") + ", " + rows("SELECT * FROM RBTaskSupportedDevices") + ", " + rows("SELECT * FROM RunBookScriptMap")
				+ ", " + rows("SELECT * FROM ScriptDetails") + ", " + rows("SELECT * FROM OpManagerTag") + ", " + rows("SELECT * FROM RunBookTag") + "]");
		// The backup must hold Copy Files, the localized value of webclient.wf.task.copyfiles
		// written above.
		assertTrue(TestHome.read("backup/wfBackup.xml").contains("Copy Files"));
	}

	/** MySQL only: one IntfStats polled data per interface replaces the traffic ones; revert brings back one per counter */
	@Test
	void singlePDMigrationOnMySQL() throws Exception {
		TestHome.layoutMySQL("mig_singlepd", "/migrations/singlepd.sql");
		try (Statement st = DBConnection.getInstance().getStatement()) {
			// Reuses the step's own CTPD_MYSQL statement with the table name swapped, so
			// PolledData gets the same layout as the step's temporary table.
			st.execute(SinglePDMigration.CTPD_MYSQL.replace("TempPolledData", "PolledData") + "1");
			// Only IF-r1-1 gets a traffic row here; IF-r1-2 in the expected result is not inserted
			// by this test.
			st.execute("INSERT INTO PolledData (NAME, ID, AGENT, COMMUNITY, PERIOD, OID, TIMEVAL, OWNERNAME, PARENTOBJ, POLICYNAME)"
					+ " VALUES ('ifInOctets', 7, 'r1', 'public', 300, '.1.3.6.1.2.1.2.2.1.10.1', 1, 'NULL', 'IF-r1-1', 'IntfTemplate_InterfaceTraffic')");
		}
		migrate(SinglePDMigration.class, false);
		// The new ids 31 and 32 and the shortened OIDs show one IntfStats row per interface,
		// keeping period 300 and active true for IF-r1-1 but 900 and false for IF-r1-2.
		assertEquals("[31 IntfStats IF-r1-1 2.2.1.10.1 300 true INTF, 32 IntfStats IF-r1-2 2.2.1.10.2 900 false INTF]",
				rows("SELECT ID, NAME, PARENTOBJ, OID, PERIOD, ACTIVE, PROTOCOL FROM PolledData ORDER BY 1"));
		migrate(SinglePDMigration.class, true);
		// After the revert each interface has 11 rows, all under the traffic policy.
		assertEquals("[IF-r1-1 11 IntfTemplate_InterfaceTraffic, IF-r1-2 11 IntfTemplate_InterfaceTraffic]",
				rows("SELECT PARENTOBJ, count(*), min(POLICYNAME) FROM PolledData GROUP BY PARENTOBJ ORDER BY 1"));
		// The restored ifInErrors row of IF-r1-1 takes that interface's period 300, with severity
		// 3 and failure count 1.
		assertEquals("[.1.3.6.1.2.1.2.2.1.14.1 300 3 1]", rows("SELECT OID, PERIOD, PREVIOUSSEVERITY, FAILURECOUNT FROM PolledData WHERE NAME = 'ifInErrors' AND PARENTOBJ = 'IF-r1-1'"));
		// The revert leaves neither IntfThresholdSeverity nor TempPolledData in the current
		// schema.
		assertEquals("[0]", rows("SELECT count(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name IN ('IntfThresholdSeverity', 'TempPolledData')"));
	}
}
