/*
 * Checks the conf-change jobs that rewrite the start scripts, on a home laid out without a
 * database with bin/run.sh written first. Expected scripts are built from RUN with replace, so
 * each assertion shows just what a job changed. One test calls the Windows service programs
 * directly and expects no output and no file change.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static com.adventnet.me.opmanager.tools.confchanges.WrapperChangesTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The conf changes of the start scripts (G1), and the Windows service jobs, which do nothing here. */
class ScriptChangesTest {

	/**
	 * The json.jar in the comment line has no ../lib/ prefix, so replacements of "../lib/json.jar"
	 * touch only the -cp entry.
	 */
	static final String RUN = "#!/bin/sh\n# uses json.jar\njava -Xms512m -Xmx1024m -XX:PermSize=128m -XX:MaxPermSize=256m -cp ../lib/json.jar Main\n";

	@BeforeEach
	void home() throws Exception {
		layout(null, null);
		write("bin/run.sh", RUN);
	}

	@Test
	void jsonJarMigrationRenamesTheJarInCommands() throws Exception {
		runConfNodes(D, P + "JsonJarMigrationInRunBatch", false);
		// Only the classpath jar is renamed, and the comment line stays the same.
		assertEquals(RUN.replace("../lib/json.jar", "../lib/json-20190722.jar"), read("bin/run.sh"));
	}

	@Test
	void migrateRunScriptCarriesMemoryIntoRunNewAsMetaspace() throws Exception {
		// The old script carries 2048m heap and 160m/320m PermGen, and run_new.sh starts from
		// RUN's values.
		write("bin/run.sh", "java -Xms256m -Xmx2048m -XX:PermSize=160m -XX:MaxPermSize=320m Main\n");
		write("bin/run_new.sh", RUN);
		runConfNodes(D, P + "MigrateRunScript", false);
		// Worked example of the merge: -Xms stays at run_new's 512m, -Xmx takes the old 2048m, and
		// PermSize 160m and MaxPermSize 320m become MetaspaceSize 160m and MaxMetaspaceSize 320m.
		assertEquals(RUN.replace("-Xms512m -Xmx1024m -XX:PermSize=128m -XX:MaxPermSize=256m",
				"-Xms512m -Xmx2048m -XX:MetaspaceSize=160m -XX:MaxMetaspaceSize=320m"), read("bin/run_new.sh"));
	}

	@Test
	void updateRunBatchFileMovesTheOldStartScriptSettings() throws Exception {
		// The backed-up start script holds heap sizes plus two -D options, and only the custom
		// option is expected to move.
		write("production_backup/bin/StartOpManagerServer.sh", "java -Xms768m -Xmx2048m -Dcustom.flag=yes -Dcatalina.home=.. Main\n");
		write("conf/system_properties.conf", "existing=1\n");
		runConfNodes(D, P + "UpdateRunBatchFile", false);
		String props = read("conf/system_properties.conf");
		// custom.flag=yes is added to system_properties.conf next to the existing entry, while
		// catalina.home is left out.
		assertTrue(props.contains("existing=1") && props.contains("custom.flag=yes") && !props.contains("catalina"), props);
		// The backed-up -Xms768m and -Xmx2048m replace RUN's heap sizes, and PermSize stays at
		// 128m.
		assertEquals(RUN.replace("-Xms512m -Xmx1024m -XX:PermSize=128m", "-Xms768m -Xmx2048m -XX:PermSize=128m"), read("bin/run.sh"));
	}

	@Test
	void theRunScriptJobsSkipAHomeWithoutBackup() throws Exception {
		// With the empowernobackup.txt marker present, both run-script jobs leave run.sh and
		// run_new.sh exactly as RUN.
		write("empowernobackup.txt", "");
		write("bin/run_new.sh", RUN);
		write("production_backup/bin/StartOpManagerServer.sh", "java -Xms768m -Xmx2048m Main\n");
		runConfNodes(D, P + "MigrateRunScript", false);
		runConfNodes(D, P + "UpdateRunBatchFile", false);
		assertEquals(RUN, read("bin/run.sh"));
		assertEquals(RUN, read("bin/run_new.sh"));
	}

	@Test
	void windowsServiceJobsRunNothingOnLinux() throws Exception {
		write("setEnv.bat", "set DB_CLASSPATH=old.jar\n");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured to prove the jobs print nothing, and the finally block
		// restores it even if a call throws.
		System.setOut(new PrintStream(printed, true));
		try {
			// Each of the three programs is run with both "update" and "revert".
			for (String mode : new String[] {"update", "revert"}) {
				InstallJavaWrapperService.main(new String[] {HOME.getPath(), mode});
				InstallServiceWithApache.main(new String[] {HOME.getPath(), mode});
				UpdateDBClasspath.main(new String[] {HOME.getPath(), mode});
			}
		} finally {
			System.setOut(out);
		}
		assertEquals("", printed.toString());
		// setEnv.bat must keep its old DB_CLASSPATH line.
		assertEquals("set DB_CLASSPATH=old.jar\n", read("setEnv.bat"));
	}

	@Test
	void changeSetEnvParamsIsForWindowsOnly() throws Exception {
		// The JRE folder exists and setEnv.bat points at it, but the job is expected to leave the
		// file unchanged on this host.
		write("jre1.4.1/release", "");
		write("setEnv.bat", "set JAVA_HOME=%NMS_HOME%\\jre1.4.1\n");
		runConfNodes(D, P + "ChangeSetEnvParams", false);
		assertEquals("set JAVA_HOME=%NMS_HOME%\\jre1.4.1\n", read("setEnv.bat"));
	}
}
