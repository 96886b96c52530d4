/*
 * Checks two conf-change jobs, ChangeServerPorts and AddDemoUser, on a home laid out without a
 * database. Each test writes its input files, runs the job through runConfNodes and compares the
 * files afterwards.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.WrapperChangesTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The conf changes of the server ports and of the users in conf/security-db.xml (G1). */
class PortsAndUsersTest {

	@BeforeEach
	void home() throws Exception {
		layout(null, null);
	}

	@Test
	void changeServerPortsCollectsThePortsAndRevertRestoresTheFiles() throws Exception {
		// NMS_BE_PORT comes from serverparameters.conf, and the web and shutdown ports come from
		// setEnv.sh.
		write("conf/serverparameters.conf", "NMS_BE_PORT 2000\nWEB_ACCESS true\n");
		write("setEnv.sh", "WEBSERVER_PORT=8060\nTOMCAT_SHUTDOWNPORT=8005\nNMS_HOME=.\n");
		write("bin/StartOpManagerServer.sh", "java -Xmx900m Main\n");
		// The temp copy of the start script carries a different heap size and an extra port line.
		write("bin/temp/StartOpManagerServer.sh", "NMS_BE_PORT 2001\njava -Xmx200m Main\n");
		write("conf/opmanager_processinfo.xml", "<P port=\"80\"/>\n");
		write("conf/tempconf/opmanager_processinfo.xml", "<P port=\"81\"/>\n");
		runConfNodes(D, P + "ChangeServerPorts", false);
		Properties ports = new Properties();
		try (FileInputStream in = new FileInputStream(new File(HOME, "conf/OpManager/Ports.properties"))) {
			ports.load(in);
		}
		// The three ports are collected into Ports.properties. A TreeMap sorts the keys so the
		// string is stable.
		assertEquals("{NMS_BE_PORT=2000, TOMCAT_SHUTDOWNPORT=8005, WEBSERVER_PORT=8060}", new java.util.TreeMap(ports).toString());
		// The port lines are removed from the files they came from, and the other lines stay.
		assertEquals("WEB_ACCESS true\n", read("conf/serverparameters.conf"));
		assertEquals("NMS_HOME=.\n", read("setEnv.sh"));
		// The start script is replaced by the temp copy, except that the old -Xmx900m is carried
		// over.
		assertEquals("NMS_BE_PORT 2001\njava -Xmx900m Main\n", read("bin/StartOpManagerServer.sh"));
		// opmanager_processinfo.xml is replaced by its tempconf copy.
		assertEquals("<P port=\"81\"/>\n", read("conf/opmanager_processinfo.xml"));
		runConfNodes(D, P + "ChangeServerPorts", true);
		// Revert restores serverparameters.conf, the start script and opmanager_processinfo.xml to
		// their original text.
		assertEquals("NMS_BE_PORT 2000\nWEB_ACCESS true\n", read("conf/serverparameters.conf"));
		assertEquals("java -Xmx900m Main\n", read("bin/StartOpManagerServer.sh"));
		assertEquals("<P port=\"80\"/>\n", read("conf/opmanager_processinfo.xml"));
	}

	@Test
	void addDemoUserAddsTheMissingDemoUsers() throws Exception {
		// Only sadmin exists before the job runs.
		write("conf/security-db.xml", "<S><USER-PASSWD><DATA username=\"sadmin\"/></USER-PASSWD><USER-CONF/><USER-GROUP/></S>");
		write("users/defaultsToNewUser/prefs.conf", "view=map\n");
		runConfNodes(D, P + "AddDemoUser", false);
		String xml = read("conf/security-db.xml");
		// nadmin is added with owner NULL and an encoded password.
		assertTrue(xml.contains("<DATA ownername=\"NULL\" password=\"bmFkbWlu\" username=\"nadmin\"/>"), xml);
		assertTrue(xml.contains("groupname=\"Operators\" username=\"vadmin\""), xml);
		// Splitting on sadmin gives two pieces, so sadmin appears exactly once and is not added a
		// second time.
		assertEquals(2, xml.split("username=\"sadmin\"").length);
		// The new user's prefs are copied from defaultsToNewUser.
		assertEquals("view=map\n", read("users/vadmin/prefs.conf"));
		// No user folder is made for sadmin, which already existed.
		assertFalse(new File(HOME, "users/sadmin").exists());
	}
}
