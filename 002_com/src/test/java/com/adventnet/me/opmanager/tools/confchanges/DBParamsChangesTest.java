/*
 * Checks the conf changes that rewrite conf/database_params.conf and the MySQL conf files, each
 * run through runConfNodes on a home laid out with no database script. Each test starts from
 * PARAMS, whose url line appears once commented and once live. Whole file texts are compared, so
 * any stray line or newline shows.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.WrapperChangesTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The conf changes of conf/database_params.conf and the MySQL conf file (G1). */
class DBParamsChangesTest {

	/**
	 * The commented url already has a query string; the tests expect the steps to change only the
	 * live url.
	 */
	static final String PARAMS = "drivername org.gjt.mm.mysql.Driver\n#url jdbc:mysql://localhost:13306/OpManagerDB?x AppModules\n"
			+ "url jdbc:mysql://localhost:13306/OpManagerDB AppModules\ndatabasename MYSQL\ndb.reconnection.timeout 60000\n";

	@BeforeEach
	void home() throws Exception {
		layout(null, null);
		write("conf/database_params.conf", PARAMS);
	}

	@Test
	void updateDBParamsStopsTrackingOpenResourcesOnMySQLOnly() throws Exception {
		String nms = "com.adventnet.nms.tools.confchanges.UpdateDBParams";
		runConfNodes(D, nms, false);
		String mysql = PARAMS.replace("/OpManagerDB AppModules", "/OpManagerDB?dontTrackOpenResources=true AppModules");
		assertEquals(mysql, read("conf/database_params.conf"));
		// A second run leaves the file as it is, so the parameter is not added twice.
		runConfNodes(D, nms, false);
		assertEquals(mysql, read("conf/database_params.conf"));
		write("conf/database_params.conf", PARAMS.replace("MYSQL", "POSTGRESQL"));
		// With POSTGRESQL as databasename the file is left unchanged.
		runConfNodes(D, nms, false);
		assertEquals(PARAMS.replace("MYSQL", "POSTGRESQL"), read("conf/database_params.conf"));
	}

	@Test
	void dbParamsModifierPointsAtTheCentralOrProbeDatabase() throws Exception {
		write("conf/database_params.conf", PARAMS.replace("OpManagerDB AppModules", "OpManagerDB?a=b AppModules"));
		runConfNodes(D, P + "DBParamsModifier", false);
		// Without NOCServerDetails.xml the url points at port 13307 and CentralDB; with it, at
		// 13308 and ProbeDB. The query string a=b is kept both times.
		assertEquals(PARAMS.replace("13306/OpManagerDB AppModules", "13307/CentralDB?a=b AppModules"), read("conf/database_params.conf"));
		write("conf/database_params.conf", PARAMS.replace("OpManagerDB AppModules", "OpManagerDB?a=b AppModules"));
		write("conf/NOCServerDetails.xml", "<N/>");
		runConfNodes(D, P + "DBParamsModifier", false);
		assertEquals(PARAMS.replace("13306/OpManagerDB AppModules", "13308/ProbeDB?a=b AppModules"), read("conf/database_params.conf"));
	}

	@Test
	void dbReconnectionSettingsMoveFromServerParametersAndTakeTheTimeout() throws Exception {
		write("conf/serverparameters.conf", "NMS_BE_PORT 2000\nENABLE_DB_RECONNECTION false\n");
		runConfNodes(D, P + "DBReconnectionConfChanges", false);
		assertEquals("NMS_BE_PORT 2000\n", read("conf/serverparameters.conf"));
		assertEquals(PARAMS, read("conf/database_params.conf.bkp"));
		String moved = PARAMS + "#Reconnect to DB if connection interrupt occurs\nENABLE_DB_RECONNECTION false\n#DB reconnection timeout in seconds\n";
		// The first step writes the timeout as 30 with no trailing newline; the second rewrites it
		// as 60 with one.
		assertEquals(moved + "DBRECONNECTION_TIMEOUT 30", read("conf/database_params.conf"));
		runConfNodes(D, P + "DbConnectionTimeoutConfChanges", false);
		assertEquals(moved + "DBRECONNECTION_TIMEOUT 60\n", read("conf/database_params.conf"));
	}

	@Test
	void mySQLConfFileUpdaterMergesTheOldSettingsIntoTheNewFile() throws Exception {
		write("mysql/my-huge.cnf", "[mysqld]\nport=13306\nkey_buffer=384M\nmax_connections=200\n");
		write("mysql/my.ini", "[mysqld]\nport=3306\nkey_buffer=16M\n#max_connections=100\ninnodb_buffer_pool_size=1G\n");
		runConfNodes(D, P + "MySQLConfFileUpdater", false);
		// my-huge.cnf keeps its own values, gains innodb_buffer_pool_size from my.ini, and takes
		// nothing from the commented max_connections. my-old.ini holds the former my-huge.cnf
		// text, and my.ini is removed.
		assertEquals("[mysqld]\nport=13306\nkey_buffer=384M\nmax_connections=200\ninnodb_buffer_pool_size=1G\n", read("mysql/my-huge.cnf"));
		assertEquals("[mysqld]\nport=13306\nkey_buffer=384M\nmax_connections=200\n", read("mysql/my-old.ini"));
		assertFalse(new java.io.File(HOME, "mysql/my.ini").exists());
	}
}
