/*
 * Runs the conf-change nodes that rewrite conf/wrapper.conf, taking them from ConfFileChanges.xml,
 * and calls the InstallationUtil helpers those nodes rely on. Every test starts from the same
 * WRAPPER text, so each expected result is WRAPPER with a string replacement. Passing false to
 * runConfNodes applies a node, and passing true reverts it.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.util.InstallationUtil;

/** The conf changes of conf/wrapper.conf (G1) and the InstallationUtil rules they rest on. */
class WrapperChangesTest {

	/**
	 * D is the rules file. P is the package prefix, and adding a class name to it selects one
	 * node.
	 */
	static final String D = "ConfFileChanges.xml", P = "com.adventnet.me.opmanager.tools.confchanges.";
	/**
	 * The text has three live classpath entries, a commented-out fourth, and three lines that hold
	 * "80". Those three are the only "80"s in it, so replace("80", "8060") in the port test
	 * rewrites exactly them.
	 */
	static final String WRAPPER = "wrapper.java.classpath.1=../lib/wrapper.jar\nwrapper.java.classpath.2=../lib/json.jar\n"
			+ "wrapper.java.classpath.3=../lib/x.jar\n#wrapper.java.classpath.4=../lib/old.jar\n"
			+ "wrapper.java.additional.1=-Dwebserver.port=80\nwrapper.java.additional.2=-Dresource_check=\"80\"\nwrapper.app.parameter.5=80\n";

	@BeforeEach
	void home() throws Exception {
		// Builds a fresh home before each test, so a change made by one test never reaches the
		// next.
		layout(null, null);
		write("conf/wrapper.conf", WRAPPER);
	}

	@Test
	void wrapperFileChangesSwapsTheJsonJarAndKeepsABackup() throws Exception {
		runConfNodes(D, P + "WrapperFileChanges", false);
		// json.jar moves from slot 2 to slot 3 as json-20190722.jar, and x.jar takes slot 2. Every
		// other line, including the commented one, stays as it is.
		assertEquals(WRAPPER.replace("2=../lib/json.jar\nwrapper.java.classpath.3=../lib/x.jar\n",
				"2=../lib/x.jar\nwrapper.java.classpath.3=../lib/json-20190722.jar\n"), read("conf/wrapper.conf"));
		// The backup under conf/OpManager/backup/conf keeps the text as it was before the change.
		assertEquals(WRAPPER, read("conf/OpManager/backup/conf/wrapper.conf"));
	}

	@Test
	void changeRequiredParamsWritesTheWebServerPort() throws Exception {
		write("conf/OpManager/Ports.properties", "WEBSERVER_PORT=8060\n");
		// The URL and the check attribute each hold port 80, and both must become the
		// WEBSERVER_PORT value.
		write("conf/opmanager_processinfo.xml", "<P url=\"http://localhost:80/\" check=\"localhost 80\"/>\n");
		runConfNodes(D, P + "ChangeRequiredParams", false);
		assertEquals("<P url=\"http://localhost:8060/\" check=\"localhost 8060\"/>\n", read("conf/opmanager_processinfo.xml"));
		assertEquals(WRAPPER.replace("80", "8060"), read("conf/wrapper.conf"));
	}

	@Test
	void setWrapperClassPathAddsAJarOnceAndAppendsWhenThereIsNoEntry() throws Exception {
		String conf = new File(HOME, "conf/wrapper.conf").getPath();
		// x.jar is already on classpath.3, so the file must come back byte for byte unchanged.
		InstallationUtil.setWrapperClassPath(conf, new Vector(), new Vector(Arrays.asList("../lib/x.jar")));
		assertEquals(WRAPPER, read("conf/wrapper.conf"));
		write("conf/other.conf", "wrapper.debug=false\n");
		// The file has no classpath entry, so the jar is appended as wrapper.java.classpath.1
		// after the existing line.
		InstallationUtil.setWrapperClassPath(new File(HOME, "conf/other.conf").getPath(), new Vector(), new Vector(Arrays.asList("a.jar")));
		assertEquals("wrapper.debug=false\nwrapper.java.classpath.1=a.jar\n", read("conf/other.conf"));
	}

	@Test
	void dbClasspathFromWrapperConfGoesIntoSetEnvBat() throws Exception {
		write("conf/wrapper.conf", "wrapper.java.classpath.19=..\\mysql\\driver.jar\nwrapper.java.classpath.52=C:\\\\x\n");
		write("setEnv.bat", "set NMS_HOME=.\nset DB_CLASSPATH=old.jar\n");
		assertEquals("..\\mysql\\driver.jar", InstallationUtil.readWrapperConfFile(HOME).getProperty("wrapper.java.classpath.19"));
		// The second entry has doubled backslashes on disk. The expected result joins the entries
		// with ";" and collapses each doubled backslash to one: C:\\Program Files\\b.jar becomes
		// C:\Program Files\b.jar.
		InstallationUtil.updateDBClasspath(new ArrayList(Arrays.asList("a.jar", "\"C:\\\\Program Files\\\\b.jar\"")), HOME + "/setEnv.bat");
		assertEquals("set NMS_HOME=.\nset DB_CLASSPATH=a.jar;\"C:\\Program Files\\b.jar\"\n", read("setEnv.bat"));
	}

	@Test
	void changeWrapperClassPathIsForWindowsOnly() throws Exception {
		runConfNodes(D, P + "ChangeWrapperClassPath", false);
		runConfNodes(D, P + "ChangeWrapperClassPath", true);
		// Applying and then reverting the node on the host that runs the test leaves wrapper.conf
		// unchanged, and no backup is written.
		assertEquals(WRAPPER, read("conf/wrapper.conf"));
		assertFalse(new File(HOME, "conf/OpManager/backup/wrapper.conf").exists());
	}
}
