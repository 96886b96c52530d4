package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.server.DatabaseMigration;

/** The conf changes that alter tables and rows, each run from its node of the shipped descriptor on PostgreSQL and MariaDB. */
class DbConfChangesSchemaTest {

	static final String PATCH = "ConfFileChanges.xml", P = "com.adventnet.me.opmanager.tools.confchanges.";
	/**
	 * JDBC url of the last home. rows and tables read it, so home must be called first.
	 */
	static String url;

	/** a product home on a fresh PostgreSQL ("postgres") or MariaDB ("mysql") database i5_&lt;name&gt;_&lt;kind&gt; */
	static void home(String kind, String name, String sql) throws Exception {
		// For example, home("mysql", "tab", ...) uses the database dbconf_tab_mysql.
		String db = "dbconf_" + name + "_" + kind;
		if (kind.equals("mysql")) {
			url = my(layoutMySQL(db, sql));
		} else {
			url = pg(layout(db, sql));
		}
	}

	static String rows(String sql) throws Exception {
		return TestHome.rows(url, sql);
	}

	static String tables() throws Exception {
		// MariaDB filters on the current DATABASE() and PostgreSQL on 'public'. Names are
		// lowercased so both kinds compare alike.
		return rows("SELECT LOWER(table_name) FROM information_schema.tables WHERE table_schema=" + (url.contains("mysql") ? "DATABASE()" : "'public'") + " ORDER BY 1");
	}

	/** runs the shipped DBMigration.xml entry of the class alone through DatabaseMigration */
	static void migrate(String className, boolean revert) throws Exception {
		// Keeps only this class's entry of DBMigration.xml, so no other migration runs.
		keepMigrations(P + className);
		if (revert) {
			new DatabaseMigration().revertChanges(0, "postgres");
		} else {
			new DatabaseMigration().updateChanges(0, "postgres");
		}
	}

	/** on MariaDB the MySQL DROP removes TabUserDefinition; on PostgreSQL the other (MSSQL) form fails and it stays */
	@ParameterizedTest
	@ValueSource(strings = {"postgres", "mysql"})
	void clearTabdataDropsTheTabTables(String kind) throws Exception {
		home(kind, "tab", "/dbconfchanges/schema.sql");
		runConfNodes(PATCH, P + "ClearTabdata", false);
		// tabitems and tabitemslevel go on both kinds, while tabuserdefinition remains on
		// PostgreSQL.
		assertEquals("[conffile, metatable, ntservices, ntservicesdefinition" + (kind.equals("mysql") ? "]" : ", tabuserdefinition]"), tables());
		// Row 1 is deleted on both kinds.
		assertEquals("[2 conf/do/GraphInfoData.xml, 3 RestApi.xml]", rows("SELECT * FROM ConfFile ORDER BY 1"));
	}

	@ParameterizedTest
	@ValueSource(strings = {"postgres", "mysql"})
	void confQueryUpdaterRunsTheQueriesOfItsDatabase(String kind) throws Exception {
		home(kind, "query", "/dbconfchanges/schema.sql");
		runConfNodes(PATCH, P + "ConfQueryUpdater", false);
		// The conf/ prefix is stripped from row 1 and row 2 on both kinds.
		assertEquals("[1 do/Tab.xml, 2 do/GraphInfoData.xml, 3 RestApi.xml]", rows("SELECT * FROM ConfFile ORDER BY 1"));
	}

	@ParameterizedTest
	@ValueSource(strings = {"postgres", "mysql"})
	void metaTableGetsProbeId(String kind) throws Exception {
		home(kind, "meta", "/dbconfchanges/schema.sql");
		runConfNodes(PATCH, P + "MetaTableChanges", false);
		// The new PROBEID column gives existing rows 0.
		assertEquals("[Event Event_1 0]", rows("SELECT * FROM MetaTable"));
	}

	@ParameterizedTest
	@ValueSource(strings = {"postgres", "mysql"})
	void ntServiceTablesRenamedToBackups(String kind) throws Exception {
		home(kind, "rename", "/dbconfchanges/schema.sql");
		runConfNodes(PATCH, P + "RenameTables", false);
		assertEquals("[conffile, metatable, ntservicesbackup, ntservicesdefinitionbackup, tabitems, tabitemslevel, tabuserdefinition]", tables());
		// The rows move with the table into its backup.
		assertEquals("[1 Spooler]", rows("SELECT * FROM NTServicesDefinitionBackup"));
	}

	/** the foreign-key rebuild is MSSQL's only: on PostgreSQL the constraints stay as they are */
	@Test
	void profileAssociationKeysRebuiltOnlyOnMssql() throws Exception {
		home("postgres", "pafk", "/dbmigration/notificationprofile.sql");
		runConfNodes(PATCH, "com.me.opmanager.tools.confchanges.ProfileAssociationFKMigration", false);
		// The primary key keeps its PostgreSQL default name, so it was not rebuilt.
		assertEquals("[profileassociation_pkey]", rows("SELECT constraint_name FROM information_schema.table_constraints WHERE table_name='profileassociation' AND constraint_type='PRIMARY KEY'"));
	}
}
