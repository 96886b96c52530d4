package com.adventnet.me.opmanager.tools.confchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.server.DatabaseMigration;

import java.io.File;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Helpers of the database migration tests, and the branches those migrations rest on. */
public class MigrationBranchesTest {

	/** a product home on a fresh PostgreSQL database m2_&lt;name&gt; made from /m2/&lt;name&gt;.sql */
	static void home(String name) throws Exception {
		// The database name is lower-cased, while the script path keeps the name as given.
		TestHome.layout("mig_" + name.toLowerCase(), "/migrations/" + name + ".sql");
	}

	/** runs (or reverts) the shipped descriptor's entry of the class through DatabaseMigration, from the build below it */
	static void migrate(Class<?> c, boolean revert) throws Exception {
		// The descriptor is cut down to the class's entry.
		String entry = TestHome.keepMigrations(c.getName());
		// The run starts one build below the entry's build so the entry counts as new: build="2"
		// gives 1. The entry must carry one build="<digits>" on one line, or parseInt gets other
		// text and throws.
		int previous = Integer.parseInt(entry.replaceAll(".*build=\"(\\d+)\".*", "$1")) - 1;
		// "none" is used when the home has no database_params.conf.
		String db = new File(TestHome.HOME, "conf/database_params.conf").exists() ? DBConnection.getInstance().getDatabaseType().toLowerCase() : "none";
		if (revert) {
			new DatabaseMigration().revertChanges(previous, db);
		} else {
			new DatabaseMigration().updateChanges(previous, db);
		}
	}

	/** the rows of the query on the migrations' connection (DBConnection) */
	static String rows(String sql) throws Exception {
		// Only the Statement is closed; the shared DBConnection stays open for the next call.
		try (Statement st = DBConnection.getInstance().getStatement()) {
			return TestHome.rows(st, sql);
		}
	}

	static void execute(String sql) throws Exception {
		try (Statement st = DBConnection.getInstance().getStatement()) {
			st.execute(sql);
		}
	}

	/** NTServiceCriteriaMigration closes the shared connection; the step after it in the same run still gets one */
	@Test
	void aStepAfterOneThatClosesTheConnectionStillRuns() throws Exception {
		home("ntservicecriteria");
		execute(TestHome.resource("/migrations/urlobject.sql"));
		// Both entries share build 2, and NT comes first, so MigrateUrlObject runs after the
		// connection has been closed.
		TestHome.write("conf/OpManager/DBMigration.xml", "<DBMigrations><migration class=\"" + NTServiceCriteriaMigration.class.getName() + "\" build=\"2\"/>"
				+ "<migration class=\"" + MigrateUrlObject.class.getName() + "\" build=\"2\"/></DBMigrations>");
		new DatabaseMigration().updateChanges(1, "postgres");
		assertEquals("[1005 7, 1006 8]", rows("SELECT RULEID, ALARMCODE FROM CRITERIAOPTIONS WHERE RULEID > 1000"));
		// The second step ran: the password is stored in encoded form.
		assertEquals("[c2VjcmV0]", rows("SELECT PASSWORD FROM UrlObject WHERE NAME = 'site'"));
	}

	/** steps that find their precondition unmet change nothing */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"runbook | UPDATE RunBookTaskDefinition SET NAME = 'Delay' WHERE TASKID = 1 | RunbookTaskIDMigration | SELECT * FROM RunBookTaskDefinition ORDER BY 1 | [1 Delay, 2 Copy File]",
			"devicetemplates | DELETE FROM VENDORDETAILS WHERE NAME = 'Foundry' | NewDeviceTemplateChanges | SELECT * FROM DevicePackageToVendor | [1 1]",
			"storagegraphs | INSERT INTO StorageGraphs VALUES (5, 'Old') | com.calvodex.opmanager.tools.confchanges.StorageGraphInfoUpdate | SELECT * FROM StorageGraphs | [5 Old]"})
	void stepsWithNothingToDo(String sql, String setup, String step, String query, String expected) throws Exception {
		home(sql);
		execute(setup);
		System.setProperty("server.dir", TestHome.HOME.getPath());
		// Both files are written for every row, but each is read only by its own step.
		TestHome.write("conf/OpManager/do/GraphInfoData_Storage.xml", "<Data><StorageGraphs GRAPHID=\"1\" DISPLAYNAME=\"New\"/></Data>");
		TestHome.write("conf/do/RunBook.xml", "<Data><RunBookTaskDefinition TASKID=\"101\" NAME=\"Delay\"/></Data>");
		// Short names are taken from this package, and names with a dot are used as they are.
		migrate(Class.forName(step.contains(".") ? step : MigrationBranchesTest.class.getPackageName() + "." + step), false);
		System.clearProperty("server.dir");
		assertEquals(expected, rows(query));
	}

	/** with per-user modules, a user with NCM keeps read-only access; users with NCM device groups or the all-devices query do not */
	@Test
	void roleUpdaterWithPerUserModules() throws Exception {
		home("roles");
		execute(TestHome.resource("/migrations/rolesmodules.sql"));
		System.setProperty("proType", "Essential");
		System.setProperty("server.dir", TestHome.HOME.getPath());
		TestHome.write("conf/system_properties.conf", "usermgmnt.userSpecificModule.enable=true\n");
		// The system properties are cleared in finally so that a failed migration does not leak
		// them into other tests.
		try {
			migrate(RoleUpdater.class, false);
		} finally {
			System.clearProperty("proType");
			System.clearProperty("server.dir");
		}
		assertEquals("[1 1, 2 4, 3 4]", rows("SELECT * FROM AaaAuthorizedRole ORDER BY 1"));
		assertEquals("[1 null 2, 1 null 4]", rows("SELECT * FROM AD_Authorization ORDER BY 3"));
	}
}
