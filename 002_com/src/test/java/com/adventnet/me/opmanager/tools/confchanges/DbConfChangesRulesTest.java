package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.DbConfChangesSchemaTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.ConfUpgradeManager;

/** The rules the database conf changes rest on. */
class DbConfChangesRulesTest {

	@AfterEach
	void clear() {
		System.clearProperty("proType");
		System.clearProperty("pgsql.mig.bkp.dir");
	}

	/** with &lt;home&gt;/empowernobackup.txt the changes leave the database and the files alone */
	@Test
	void noBackupMarkerSkipsTheChanges() throws Exception {
		home("postgres", "nobackup", "/dbconfchanges/schema.sql");
		write("empowernobackup.txt", "");
		write("conf/OpManager/conf-files.xml", "<ConfFiles><ConfFile url=\"conf/do/Tab.xml\"/></ConfFiles>");
		write("conf/do/Tab.xml", "<Tabs NAME=\"@(webclient.tab.home)\"/>");
		for (String c : new String[] {"ClearTabdata", "ConfQueryUpdater", "MetaTableChanges", "ConfFilesXmlUpdate", "UpdateDOFile"}) {
			runConfNodes(PATCH, P + c, false);
		}
		assertEquals("[conffile, metatable, ntservices, ntservicesdefinition, tabitems, tabitemslevel, tabuserdefinition]", tables());
		assertEquals("[1 conf/do/Tab.xml, 2 conf/do/GraphInfoData.xml, 3 RestApi.xml]", rows("SELECT * FROM ConfFile ORDER BY 1"));
		assertEquals("[Event Event_1]", rows("SELECT * FROM MetaTable"));
		assertEquals("<ConfFiles><ConfFile url=\"conf/do/Tab.xml\"/></ConfFiles>", read("conf/OpManager/conf-files.xml"));
		assertEquals("<Tabs NAME=\"@(webclient.tab.home)\"/>", read("conf/do/Tab.xml"));
	}

	/** only the property sets named after the database run; a failing query stops the node; a second ADD of PROBEID throws */
	@Test
	void queriesOfOtherDatabasesSkippedAndFailuresStop() throws Exception {
		home("postgres", "failing", "/dbconfchanges/schema.sql");
		write("conf/OpManager/q.xml", "<ConfChanges><ConfNode name=\"x\" class=\"" + P + "ConfQueryUpdater\"><UpdateNode name=\"update\">"
				+ "<PropertySet name=\"MSSQL\"><Property query=\"EXEC sp_rename 'ConfFile','X'\"/></PropertySet><PropertySet name=\"POSTGRESQL\">"
				+ "<Property query=\"DELETE FROM ConfFile WHERE FILEID=1\"/><Property query=\"DELETE FROM NoSuchTable\"/><Property query=\"DELETE FROM ConfFile\"/>"
				+ "</PropertySet></UpdateNode></ConfNode></ConfChanges>");
		new ConfUpgradeManager(HOME + "/conf/OpManager", "q.xml").updateConfChanges();
		assertEquals("[2 conf/do/GraphInfoData.xml, 3 RestApi.xml]", rows("SELECT * FROM ConfFile ORDER BY 1"));
		new MetaTableChanges().updateChanges(null, HOME, HOME, HOME);
		assertThrows(ConfUpgradeException.class, () -> new MetaTableChanges().updateChanges(null, HOME, HOME, HOME));
	}

	/** only for Enterprise; without the value in the pgsql backup it comes from BatchStartID; a value already there stays */
	@Test
	void seqGenStartValueSources() throws Exception {
		home("postgres", "seqgenrules", "/dbconfchanges/files.sql");
		System.setProperty("pgsql.mig.bkp.dir", "pgbkp");
		write("Patch/pgbkp/conf/Persistence/persistence-configurations.xml", "<c/>\n");
		write("conf/customer-config.xml", "<customer-config/>");
		runConfNodes(PATCH, P + "SeqGenStartValMigration", false);
		assertEquals("<customer-config/>", read("conf/customer-config.xml"));
		System.setProperty("proType", "Enterprise");
		runConfNodes(PATCH, P + "SeqGenStartValMigration", false);
		String migrated = read("conf/customer-config.xml");
		assertTrue(migrated.endsWith("<customer-config><configuration name=\"SeqGenStartValue\" value=\"300000001\"/></customer-config>"), migrated);
		runConfNodes(PATCH, P + "SeqGenStartValMigration", false);
		assertEquals(migrated, read("conf/customer-config.xml"));
	}

	/** StateMigration's non-MySQL SQL is MSSQL's UPDATE ... FROM with a qualified column: PostgreSQL refuses the first one, no state changes and the change reports it */
	@Test
	void stateMigrationNeedsMySQLOrMSSQL() throws Exception {
		home("postgres", "statepg", "/dbconfchanges/state.sql");
		migrate("StateMigration", false);
		assertEquals("[1]", rows("SELECT DISTINCT STATE FROM ManagedObject"));
		assertEquals("[0]", rows("SELECT COUNT(*) FROM DownTimeStart"));
		assertFalse(new StateMigration().updateChanges(null, HOME, HOME, HOME));
	}
}
