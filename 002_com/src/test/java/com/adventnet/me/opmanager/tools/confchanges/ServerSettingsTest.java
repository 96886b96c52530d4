/*
 * Tests the server-setting conf steps on a temporary home directory. Each test writes the input
 * files a step reads, runs the step by name through the shared XmlDocumentsTest runner, then
 * checks the files the step writes, moves or deletes. A fresh home is laid out before each test.
 * After each test the proType property and the server role are reset, so a value set in one test
 * does not reach the next. The last test calls the patch entry point directly with a build number
 * instead of running a single step.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.tools.confchanges.XmlDocumentsTest.PKG;
import static com.adventnet.me.opmanager.tools.confchanges.XmlDocumentsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.server.ConfFileChanges;
import com.adventnet.nms.util.NmsUtil;

/** The conf changes of server settings (G2): the product type, server role, web server and scripts. */
public class ServerSettingsTest {

	/**
	 * Interface config whose serverRole names the probe initializer; tests write it into
	 * nmsInterfaces.conf to set up a probe install.
	 */
	static final String PROBE = "<I><INTERFACE serverRole=\"com.me.opmanager.extranet.remote.operations.probe.InitializeProbe\"/></I>";

	/**
	 * Resolves a path against the test home so that assertions can check whether it exists and
	 * what kind of file it is.
	 */
	static File file(String relative) {
		return new File(TestHome.HOME, relative);
	}

	@BeforeEach
	void home() throws Exception {
		TestHome.layout(null, null);
	}

	@AfterEach
	void clear() {
		System.clearProperty("proType");
		// Resets the server role to 0 so that a role set during a test does not carry over.
		NmsUtil.setServerRole(0);
	}

	@Test
	void opm12ConfUpdationOnAProbe() throws Exception {
		// The probe role, the customer start ID and the web port all come from the
		// production_backup copies of the conf files.
		TestHome.write("production_backup/conf/nmsInterfaces.conf", PROBE);
		TestHome.write("production_backup/conf/NOCServerDetails.xml", "<N><CustomerDetails CustomerName=\"acme\" startID=\"5000000\"/></N>");
		TestHome.write("production_backup/conf/Ports.properties", "WEBSERVER_PORT=8060\n");
		TestHome.write("conf/Persistence/persistence-configurations.xml", "<p>\n&customer-config;\n</p>\n");
		TestHome.write("conf/server.xml", "<Connector port=\"WEBSERVER_PORT\" address=\"SERVER_HOST\"/>");
		TestHome.write("classes/AdventNetLicense.xml", "<License><Product Name=\"AdventNet CalvoDex OpManager\" Type=\"LEE\"/></License>");
		file("tomcat/conf").mkdirs();
		run("Opm12ConfUpdation");
		// The start ID 5000000 becomes a SeqGenStartValue configuration placed directly above the
		// entity reference.
		assertTrue(TestHome.read("conf/Persistence/persistence-configurations.xml").contains("<configuration name =\"SeqGenStartValue\" value =\"5000000\"/>\n&customer-config;"));
		assertEquals("<Connector port=\"8060\" address=\"0.0.0.0\"/>\n\n", TestHome.read("tomcat/conf/server.xml"));
		assertTrue(file("conf/Lee.properties").exists());
	}

	@Test
	void opm12ConfUpdationWithoutTheServerXmlBackupKeepsTheServerXml() throws Exception {
		// With neither a backed-up nor a conf server.xml, the existing tomcat copy has to stay
		// exactly as it was.
		TestHome.write("tomcat/conf/server.xml", "<Connector port=\"8060\"/>");
		run("Opm12ConfUpdation");
		assertEquals("<Connector port=\"8060\"/>", TestHome.read("tomcat/conf/server.xml"));
	}

	@Test
	void opm12ConfUpdationCarriesTheKeystorePasswordWithHttpsAndStopsWithoutBackup() throws Exception {
		// With https enabled, the backed-up keystore password replaces the one in the ssl
		// template, and the keystore path is rewritten to the truststore.
		TestHome.write("conf/OpManager/https.properties", "https=Enable\n");
		TestHome.write("production_backup/tomcat/conf/server.xml", "<Connector keystorePass=\"s3cret\"/>");
		TestHome.write("conf/ssl_server.xml", "<Connector keystorePass=\"opmanager\" keystoreFile=\"./conf/OPMTrans.key\"/>");
		file("tomcat/conf").mkdirs();
		run("Opm12ConfUpdation");
		assertTrue(TestHome.read("tomcat/conf/server.xml").startsWith("<Connector keystorePass=\"s3cret\" keystoreFile=\"./conf/OpManager.truststore\"/>"));

		// With the output deleted and the marker file present, the step must not write a
		// server.xml at all.
		file("tomcat/conf/server.xml").delete();
		TestHome.write("empowernobackup.txt", "");
		run("Opm12ConfUpdation");
		assertFalse(file("tomcat/conf/server.xml").exists());
	}

	@Test
	void installTrayIconNamesTheProbe() throws Exception {
		// A product type and the probe role are both set, so the tray name is expected to gain a
		// Probe suffix.
		System.setProperty("proType", "Enterprise");
		TestHome.write("conf/nmsInterfaces.conf", PROBE);
		TestHome.write("conf/OpManager/brandprops.properties", "trayDisplayName=OpManager\n");
		TestHome.write("bin/OpManagerTrayIcon.exe", "");
		run("InstallTrayIcon");
		Properties brand = new Properties();
		brand.load(new StringReader(TestHome.read("conf/OpManager/brandprops.properties")));
		assertEquals("CalvoDex OpManager Probe", brand.getProperty("trayDisplayName"));
		// The tray executable is also removed.
		assertFalse(file("bin/OpManagerTrayIcon.exe").exists());
	}

	@Test
	void addSilentUpdateEntries() throws Exception {
		System.setProperty("proType", "Essential");
		// The silent-patch block is appended after the existing lines of wrapper.conf.
		TestHome.write("conf/wrapper.conf", "a=1\nwrapper.jvm_exit.timeout=30\n");
		TestHome.write("bin/run.sh", ". ./JREMigration.sh\njava\n");
		run("AddSilentUpdateEntries");
		assertTrue(TestHome.read("conf/wrapper.conf").startsWith("a=1\nwrapper.jvm_exit.timeout=30\n\n#Entry for Silent Patch Migration\n"
				+ "wrapper.event.wrapper_start.command.argv.1=./SilentPatchMigration.sh\n"));
		// The call is inserted right after the JRE migration line in run.sh, with blank lines
		// around it, and a quickfixer/qppm directory is created.
		assertEquals(". ./JREMigration.sh\n\n. ./SilentPatchMigration.sh\n\n\njava\n", TestHome.read("bin/run.sh"));
		assertTrue(file("quickfixer/qppm").isDirectory());
	}

	@Test
	void withoutAProductTypeTheTrayAndSilentUpdateChangesLeaveTheFiles() throws Exception {
		TestHome.write("conf/wrapper.conf", "wrapper.jvm_exit.timeout=30\n");
		TestHome.write("conf/OpManager/brandprops.properties", "trayDisplayName=OpManager\n");
		run("AddSilentUpdateEntries");
		run("InstallTrayIcon");
		assertEquals("wrapper.jvm_exit.timeout=30\n", TestHome.read("conf/wrapper.conf"));
		assertEquals("trayDisplayName=OpManager\n", TestHome.read("conf/OpManager/brandprops.properties"));
	}

	@Test
	void tomcatMigrationUnpacksTomcatAndRevertRemovesIt() throws Exception {
		// Builds a zip holding two empty scripts; after the step only the .sh file is present.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file("tomcat.zip")))) {
			for (String name : new String[] { "tomcat/bin/catalina.sh", "tomcat/bin/catalina.bat" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.closeEntry();
			}
		}
		// A backed-up ssl.conf is expected to switch https on in https.properties.
		TestHome.write("apache/ssl/backup/ssl.conf", "");
		run("TomcatMigration");
		assertTrue(file("tomcat/bin/catalina.sh").exists());
		assertFalse(file("tomcat/bin/catalina.bat").exists());
		// After the step apache-old must exist as a directory and the zip must be gone.
		assertTrue(file("apache-old").isDirectory() && !file("tomcat.zip").exists());
		assertTrue(TestHome.read("conf/OpManager/https.properties").contains("https=Enable"));
		// The revert runs through the conf nodes directly with the revert flag; it removes tomcat
		// and brings back an apache directory.
		TestHome.runConfNodes("ConfFileChanges.xml", PKG + "TomcatMigration", true);
		assertFalse(file("tomcat").exists());
		assertTrue(file("apache").isDirectory());
	}

	/** ConfFileChanges (the patch) runs only the nodes above the build the patch is applied on, and reverts them. */
	@Test
	void thePatchRunsOnlyTheNodesAboveThePreviousBuild() throws Exception {
		// Seeds a WEB-INF directory and a map icon file before applying the patch for build
		// 125000.
		file("apiclient/ember/WEB-INF").mkdirs();
		TestHome.write("conf/OpManager/mapIcon.data", "<D menuName=\"routermenu\"/>\n");
		// The WEB-INF node runs and moves the directory to WEB-INF-NO_USE, while the mapIcon file
		// stays unchanged, so its node does not run for this build.
		new ConfFileChanges().updateChanges(125000, new Properties());
		assertTrue(file("apiclient/ember/WEB-INF-NO_USE").isDirectory());
		assertFalse(file("apiclient/ember/WEB-INF").exists());
		assertEquals("<D menuName=\"routermenu\"/>\n", TestHome.read("conf/OpManager/mapIcon.data"));
		// Reverting for the same build moves WEB-INF back.
		new ConfFileChanges().revertChanges(125000, new Properties());
		assertTrue(file("apiclient/ember/WEB-INF").isDirectory());
	}
}
