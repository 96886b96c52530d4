/*
 * Checks two jobs listed in ConfFileChanges.xml, on a home laid out without a database: the
 * licence update and a properties file change.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The conf changes that copy with OpmPostInvocationUtil. */
class PostInvocationUtilUsersTest {

	/**
	 * Package prefix ending in a dot, so P + "Opm12LicUpdation" gives the job's fully qualified
	 * class name.
	 */
	static final String P = "com.adventnet.me.opmanager.tools.confchanges.";

	@BeforeEach
	void home() throws Exception {
		layout(null, null);
	}

	@Test
	void opm12LicUpdationStopsAtTheLicenceCheckAndRestoresTheBackup() throws Exception {
		String lic = "<License><Product Name=\"OpManager\"/><LicenseKey>K</LicenseKey></License>";
		// The same licence sits in lib and in OpUtils/lib, next to an add-on file and a production
		// backup licence.
		write("lib/AdventNetLicense.xml", lic);
		write("OpUtils/lib/AdventNetLicense.xml", lic);
		write("lib/AddOn_oputils.xml", "<AddOn/>");
		write("production_backup/classes/AdventNetLicense.xml", "<License>production</License>");
		runConfNodes("ConfFileChanges.xml", P + "Opm12LicUpdation", false);
		// The job stops at its licence check and puts back the production_backup copy. 531 shows
		// no _mig file is left, and 532 shows the add-on file stays.
		assertEquals("<License>production</License>", read("lib/AdventNetLicense.xml"));
		assertFalse(new File(HOME, "lib/AdventNetLicense.xml_mig").exists());
		assertTrue(new File(HOME, "lib/AddOn_oputils.xml").exists());
	}

	@Test
	void propertiesFileChangesModifiesAMatchingValueAndRevertRestores() throws Exception {
		write("conf/OpManager/Ping.properties", "count=7\nResponseTime=Avg\n");
		runConfNodes("ConfFileChanges.xml", P + "PropertiesFileChanges", false);
		String props = read("conf/OpManager/Ping.properties");
		// contains is used instead of an exact match because the job's output is not checked for
		// line order. Avg becomes Average, and count stays at 7.
		assertTrue(props.contains("count=7") && props.contains("ResponseTime=Average"), props);
		runConfNodes("ConfFileChanges.xml", P + "PropertiesFileChanges", true);
		// Revert restores the exact original text.
		assertEquals("count=7\nResponseTime=Avg\n", read("conf/OpManager/Ping.properties"));
	}
}
