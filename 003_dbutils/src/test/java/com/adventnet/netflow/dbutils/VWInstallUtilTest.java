/*
 * Runs VWInstallUtil in a JVM of its own with the home, host, user and password, and checks that
 * nfa.properties gains the three VW keys beside the kept WORKING_MODE; with only a host given the
 * program exits with status 255.
 */
package com.adventnet.netflow.dbutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VWInstallUtilTest {

	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	@TempDir
	File dir;

	@Test
	void storesVisualWebCredentials() throws Exception {
		Home h = new Home(dir).write("conf/netflow/nfa.properties", "WORKING_MODE=0\n");
		Home.Run r = Home.run(dir, false, List.of(), Home.java(JAVA, "com.adventnet.netflow.dbutils.VWInstallUtil", dir.getPath(), "vwhost", "vwuser", "secret"));
		assertEquals(0, r.exit(), r.out());
		Properties p = new Properties();
		p.load(new FileReader(h.file("conf/netflow/nfa.properties")));
		// TreeMap sorts the keys so the printed map is stable; VW_PWD is not the password as
		// passed.
		assertEquals("{VW_HOST=vwhost, VW_PWD=c2VjcmV0, VW_USERNAME=vwuser, WORKING_MODE=0}", new java.util.TreeMap<>(p).toString());

		r = Home.run(dir, false, List.of(), Home.java(JAVA, "com.adventnet.netflow.dbutils.VWInstallUtil", dir.getPath(), "vwhost"));
		assertEquals(255, r.exit(), r.out());
	}
}
