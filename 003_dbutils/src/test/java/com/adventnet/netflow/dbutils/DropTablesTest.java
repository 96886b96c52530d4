/*
 * Runs the two table-dropping programs in JVMs of their own, with the temporary folder as product
 * home and working directory, against a database nfa_drop made afresh from netflow.sql. Each test
 * then checks which tables, meta rows and log lines remain.
 */
package com.adventnet.netflow.dbutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DropTablesTest {

	/**
	 * The child JVMs run on the same Java as the tests.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	@TempDir
	File dir;

	/** A product home whose database_params.conf names a fresh database nfa_drop on the server at url. */
	Home home(String url, String driver) throws Exception {
		Home.fresh(url, "nfa_drop");
		// The programs log to logs/NFADropTable.log, which the Postgres test reads.
		new File(dir, "logs").mkdirs();
		return new Home(dir).write("conf/database_params.conf", "drivername " + driver + "\nurl " + url + "nfa_drop\nusername "
				+ (url.equals(Home.PG) ? "postgres" : "root") + "\npassword \n");
	}

	Home.Run run(String... args) throws Exception {
		return Home.run(dir, false, List.of(), Home.java(JAVA, Stream.concat(Stream.of("-Dserver.home=" + dir), Stream.of(args)).toArray(String[]::new)));
	}

	@Test
	void dropDataTablesPostgres() throws Exception {
		// The expected state, with Base_1 present and as the only row of NFA_MetaTable, shows
		// these troubleshooting scripts are run after the drop.
		Home h = home(Home.PG, "org.postgresql.Driver").write("troubleshooting/createBaseTables_Postgres.sql", "CREATE TABLE Base_1 (V INT);")
				.write("troubleshooting/populateMetaTablePostgres.sql", "INSERT INTO NFA_MetaTable VALUES (0, -1, 'Base_1');");
		Home.Run r = run("com.adventnet.netflow.dbutils.DropDataTablesMssql", "postgres");
		assertEquals(0, r.exit(), r.out());
		String db = Home.PG + "nfa_drop";
		// Bill_Cur survives, empty, and stays listed in BillMetaTable, while FileMetaTable is
		// emptied; a query over no rows gives the empty string.
		assertEquals("base_1 bill_cur billmetatable filemetatable nbar_metatable nfa_metatable qos_metatable rawmetatable", Home.tables(db));
		assertEquals(List.of("Base_1", "Bill_Cur", "", ""), List.of(Home.query(db, "SELECT LOOKUP_TABLENAME FROM NFA_MetaTable"),
				Home.query(db, "SELECT TABLE_NAME FROM BillMetaTable"), Home.query(db, "SELECT V FROM Bill_Cur"), Home.query(db, "SELECT NAME FROM FileMetaTable")));
		// The log names each dropped table on its own line; Raw_2 is expected right before
		// NBA_FE_SDAgg.
		assertTrue(h.read("logs/NFADropTable.log").contains(" Drop Table : Raw_2\n Drop Table : NBA_FE_SDAgg\n"));
	}

	@Test
	void dropDataTablesMysqlKeepsBaseTables() throws Exception {
		// Without the scripts no base table is made again and NFA_MetaTable ends empty.
		home(Home.MY, "org.gjt.mm.mysql.Driver");
		Home.Run r = run("com.adventnet.netflow.dbutils.DropDataTablesMssql", "mysql");
		assertEquals(0, r.exit(), r.out());
		assertEquals("bill_cur billmetatable filemetatable nbar_metatable nfa_metatable qos_metatable rawmetatable", Home.tables(Home.MY + "nfa_drop"));
		assertEquals("", Home.query(Home.MY + "nfa_drop", "SELECT LOOKUP_TABLENAME FROM NFA_MetaTable"));
	}

	@Test
	void dropRawTablesOfDevicesOlderThanDate() throws Exception {
		home(Home.PG, "org.postgresql.Driver").write("conf/netflow/nfa.properties", "Raw_MetaTable=RawMetaTable\n");
		// nfa.properties names RawMetaTable as the raw meta table; with these arguments Raw_1 must
		// go while Raw_2 and its meta row stay.
		Home.Run r = run("com.adventnet.netflow.dbutils.DropRawTablesMssql", "0", "1,2", "2024-01-31/23:59", "");
		assertEquals(0, r.exit(), r.out());
		assertTrue(r.out().contains(" MetaTables :RawMetaTable\nTable Raw_1 dropped\n"), r.out());
		String db = Home.PG + "nfa_drop";
		assertTrue(Home.tables(db).contains("raw_2") && !Home.tables(db).contains("raw_1"));
		assertEquals("Raw_2", Home.query(db, "SELECT LOOKUP_TABLENAME FROM RawMetaTable"));
	}
}
