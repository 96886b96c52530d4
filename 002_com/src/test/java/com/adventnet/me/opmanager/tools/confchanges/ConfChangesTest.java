/*
 * Runs single conf-change classes against a fresh home, each picked by class name from a
 * descriptor: the patch one, the install-time one for the exe, or one written by the test.
 * runConfNodes takes the descriptor file name, the class name and whether to revert. Locale
 * choices come from the LOCALE_LANGUAGE and LOCALE_COUNTRY system properties or from the default
 * Locale, and product choices come from proType. The AfterEach hook clears these properties so
 * that no test sees another test's settings.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.operations.server.NPMMigration;

/** The licence, locale, properties and copy conf changes, each run from its node of the shipped descriptor. */
class ConfChangesTest {

	/**
	 * P is the package prefix joined to the simple class names used below; PATCH and EXE are
	 * descriptor file names.
	 */
	static final String PATCH = "ConfFileChanges.xml", EXE = "ConfFileChangesForExe.xml", P = "com.adventnet.me.opmanager.tools.confchanges.";

	@BeforeEach
	void home() throws Exception {
		// Every test starts from a new home with no database.
		layout(null, null);
	}

	@AfterEach
	void clear() {
		// System properties are JVM-wide; if they stayed set they would change the locale and
		// product seen by later tests.
		System.clearProperty("LOCALE_LANGUAGE");
		System.clearProperty("LOCALE_COUNTRY");
		System.clearProperty("proType");
	}

	@Test
	void brandpropsOfExampleRadioCorpAreRebranded() throws Exception {
		write("conf/OpManager/brandprops.properties", "companyName=Example Radio Corp\nshowLogo=true\n");
		runConfNodes(PATCH, P + "BrandpropsUpdate", false);
		String props = read("conf/OpManager/brandprops.properties");
		// Only three keys are checked: the logo is hidden, and the images and the sales address
		// are replaced.
		assertTrue(props.contains("showLogo=false") && props.contains("restoreImages=tait") && props.contains("salesEmail=sales@vendor.example"), props);
	}

	@Test
	void opmPlusGetsItsTrayName() throws Exception {
		write("conf/OpManager/brandprops.properties", "trayDisplayName=OpManager\n");
		// The tray name is changed only when proType is OPMPLUS.
		System.setProperty("proType", "OPMPLUS");
		runConfNodes(PATCH, P + "UpdateOPMPlusTrayIcon", false);
		assertTrue(read("conf/OpManager/brandprops.properties").contains("trayDisplayName=CalvoDex OpManager Plus"));
	}

	@Test
	void fileChangesDeletesAndRevertRestores() throws Exception {
		File f = write("conf/OpManager/opmanager_graphInfo_lin.xml", "<graphs/>");
		runConfNodes(PATCH, P + "FileChanges", false);
		assertFalse(f.exists());
		// The revert must bring the deleted file back with its original content.
		runConfNodes(PATCH, P + "FileChanges", true);
		assertEquals("<graphs/>", read("conf/OpManager/opmanager_graphInfo_lin.xml"));
	}

	@Test
	void fileChangesCopyOntoAFileAndRevertRestoresIt() throws Exception {
		// A one-node descriptor with a copy UpdateNode whose Property gives the source and
		// destination relative to the home.
		write("conf/OpManager/copy.xml", "<ConfChanges><ConfNode name=\"a.txt\" path=\"conf\" class=\"" + P + "FileChanges\" build=\"1\">"
				+ "<UpdateNode name=\"copy\"><PropertySet name=\"a\"><Property source=\"conf/a.txt\" destination=\"conf/b.txt\"/></PropertySet></UpdateNode></ConfNode></ConfChanges>");
		write("conf/a.txt", "new");
		// b.txt already exists, so the revert must bring back old rather than just delete b.txt.
		write("conf/b.txt", "old");
		runConfNodes("copy.xml", P + "FileChanges", false);
		assertEquals("new", read("conf/b.txt"));
		runConfNodes("copy.xml", P + "FileChanges", true);
		assertEquals("old", read("conf/b.txt"));
	}

	@Test
	void statsInstanceColumnWidened() throws Exception {
		write("conf/database_schema.conf", "<POLL>\nINSTANCE varchar(50),\n<STATS>\nPOLLID bigint,\nINSTANCE varchar(50),\n");
		runConfNodes(PATCH, P + "OpmanagerSchemaChanges", false);
		// INSTANCE appears under both POLL and STATS; only the one after <STATS> goes from 50 to
		// 150.
		assertEquals("<POLL>\nINSTANCE varchar(50),\n<STATS>\nPOLLID bigint,\nINSTANCE varchar(150),\n", read("conf/database_schema.conf"));
	}

	@Test
	void serverParametersOfTheLocale() throws Exception {
		write("ancillary/en/html/serverparameters.conf", "LANG en\n");
		write("conf/serverparameters.conf", "LANG old\n");
		runConfNodes(PATCH, P + "ServerParameterChanges", false);
		assertEquals("LANG en\n", read("conf/serverparameters.conf"));
		// Japanese comes from ancillary/jp, like every other Japanese ancillary file
		write("ancillary/jp/html/serverparameters.conf", "LANG jp\n");
		Locale before = Locale.getDefault();
		// Locale.JAPAN has language ja, which must map to the jp folder; finally restores the
		// default so that a failure cannot leave it changed.
		Locale.setDefault(Locale.JAPAN);
		try {
			runConfNodes(PATCH, P + "ServerParameterChanges", false);
		} finally {
			Locale.setDefault(before);
		}
		assertEquals("LANG jp\n", read("conf/serverparameters.conf"));
		// the install-time wrapper copies only on the node of LOCALE_LANGUAGE: none is "fr"
		write("conf/serverparameters.conf", "LANG old\n");
		System.setProperty("LOCALE_LANGUAGE", "fr");
		// The wrapper lives in another package, so its full name is given instead of P.
		runConfNodes(EXE, "com.adventnet.nms.tools.confchanges.ServerParametersWrapper", false);
		assertEquals("LANG old\n", read("conf/serverparameters.conf"));
	}

	@Test
	void pingPatternOfTheLocaleKeepsTheUserSettings() throws Exception {
		write("ancillary/jp/html/Ping.properties", "count=1\nResponseTime=Minimum\nPattern=jp\n");
		write("conf/OpManager/Ping.properties", "count=7\nResponseTime=Maximum\nPattern=old\n");
		System.setProperty("LOCALE_LANGUAGE", "ja");
		System.setProperty("LOCALE_COUNTRY", "JP");
		runConfNodes(EXE, P + "PingPatternForLocale", false);
		// Only Pattern comes from the ja_JP file; count and ResponseTime keep the user's values.
		// Carriage returns are stripped because line separators are not part of the check.
		assertEquals("count=7\nResponseTime=Maximum\nPattern=jp\n", read("conf/OpManager/Ping.properties").replace("\r", ""));
	}

	@Test
	void localeTextFile() throws Exception {
		System.setProperty("LOCALE_LANGUAGE", "fr");
		write("conf/netflow/Locale.txt", "en");
		runConfNodes(EXE, P + "UpdateLocaleTextFile", false);
		// Locale.txt gets the bare language code, not a full locale.
		assertEquals("fr", read("conf/netflow/Locale.txt"));
	}

	@Test
	void licenceFilesBackedUp() throws Exception {
		write("lib/product.dat", "p");
		write("lib/AdventNetLicense.xml", "<License/>");
		runConfNodes(PATCH, P + "UpdateLicenseBackup", false);
		// Both licence files are copied into lib/licbackup with their content unchanged.
		assertEquals("p", read("lib/licbackup/product.dat"));
		assertEquals("<License/>", read("lib/licbackup/AdventNetLicense.xml"));
	}

	@Test
	void npmMigrationStopsAtTheLicenceCheck() throws Exception {
		String lic = "<License><Product Name=\"OpManager\"/><LicenseKey>K</LicenseKey></License>";
		write("lib/AdventNetLicense.xml", lic);
		write("OpUtils/lib/AdventNetLicense.xml", lic);
		// Called with no arguments, main must stop at the licence check: the licence file is left
		// as it was and no _mig copy is made.
		NPMMigration.main(new String[0]);
		assertEquals(lic, read("lib/AdventNetLicense.xml"));
		assertFalse(new File(HOME, "lib/AdventNetLicense.xml_mig").exists());
	}
}
