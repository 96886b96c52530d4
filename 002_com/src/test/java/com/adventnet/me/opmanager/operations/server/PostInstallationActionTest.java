/*
 * Runs PostInstallationAction in a separate JVM against a freshly built home directory and checks
 * the files it leaves behind. Each test writes its inputs by hand, starts the process with the
 * home path ending in the separator, en_US and BE, and requires exit code 0 before reading
 * anything. The first test checks the locale copies, the merged Ping settings, the generated
 * cookie key, the rewritten database credentials and the deleted leftovers. The second checks that
 * the prepopulated users file is kept when the credential update fails.
 */
package com.adventnet.me.opmanager.operations.server;

import static com.adventnet.me.opmanager.TestHome.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class PostInstallationActionTest {

	@Test
	void installOnEnglish() throws Exception {
		// No database name or script is given, so every file the action reads is written below.
		layout(null, null);
		// no Korean folder
		for (String l : new String[] { "en", "cn", "jp", "tw", "it", "de", "sp", "fr", "ru" }) {
			// Each index file holds only its language code, so reading html/index_ru.html after
			// the run shows which folder it came from.
			write("ancillary/" + l + "/html/index_" + l + ".html", l);
		}
		write("ancillary/en/html/serverparameters.conf", "LANG en\n");
		write("ancillary/en/html/Ping.properties", "count=1\nPattern=en\n");
		// The installed count=7 must survive while Pattern comes from the en file, so the two
		// files are merged, not copied over.
		write("conf/OpManager/Ping.properties", "count=7\n");
		write("conf/serverparameters.conf", "LANG old\n");
		write("conf/system_properties.conf", "a=b\n");
		// The space-separated password and superuser_pass lines are expected to become password=
		// and ro_password= lines taken from the users file, while the url line stays.
		write("conf/database_params.conf", "url jdbc:postgresql://127.0.0.1/opm\npassword old\nsuperuser_pass s\n");
		// dbuser: "dbpass123" encrypted the way the CryptoUtil stand-in decrypts
		write("pgsql/data/prepopulatedusers.properties", "dbuser=THF/fikvYh1NDE1u5kO3vw==\nrouser=ro456\n");
		write("conf/OpManager/opmanager_graphInfo_lin.xml", "<x/>");
		write("conf/OpManager/backup/old.xml", "<x/>");
		// Created up front so that the outputs checked below, including the backup under
		// POSTGRESQL, have a parent directory.
		for (String dir : new String[] { "conf/OpManager/POSTGRESQL", "conf/netflow", "html" }) {
			new File(HOME, dir).mkdirs();
		}

		Process p = java(PostInstallationAction.class.getName(), HOME + File.separator, "en_US", "BE").inheritIO().start();
		assertEquals(0, p.waitFor());

		assertEquals("en", read("conf/netflow/Locale.txt"));
		assertEquals("LANG en\n", read("conf/serverparameters.conf"));
		assertEquals("count=7\nPattern=en\n", read("conf/OpManager/Ping.properties"));
		assertEquals("ru", read("html/index_ru.html"));
		assertFalse(new File(HOME, "html/serverparameters.conf").exists());
		// The appended key is random, so only its form is checked: exactly 64 hex digits after the
		// existing a=b line.
		assertTrue(read("conf/system_properties.conf").matches("a=b\nkeepmesignedin.cookie.key=\\p{XDigit}{64}\n"));
		String db = "url jdbc:postgresql://127.0.0.1/opm\npassword=dbpass123\nro_password=ro456\n";
		assertEquals(db, read("conf/database_params.conf"));
		// The backup must hold the rewritten content, not the original one.
		assertEquals(db, read("conf/OpManager/POSTGRESQL/database_params_dbconfig.conf.bkp"));
		for (String gone : new String[] { "pgsql/data/prepopulatedusers.properties", "conf/OpManager/backup", "conf/OpManager/opmanager_graphInfo_lin.xml" }) {
			assertFalse(new File(HOME, gone).exists(), gone);
		}
	}

	@Test
	void failedCredentialUpdateKeepsThePrepopulatedUsers() throws Exception {
		layout(null, null);
		write("conf/database_params.conf", "url jdbc:postgresql://127.0.0.1/opm\npassword old\nsuperuser_pass s\n");
		// Here rouser has an empty value; the run must still exit 0.
		write("pgsql/data/prepopulatedusers.properties", "dbuser=THF/fikvYh1NDE1u5kO3vw==\nrouser=\n");
		Process p = java(PostInstallationAction.class.getName(), HOME + File.separator, "en_US", "BE").inheritIO().start();
		assertEquals(0, p.waitFor());
		assertTrue(new File(HOME, "pgsql/data/prepopulatedusers.properties").exists(), "prepopulatedusers.properties");
	}
}
