package com.adventnet.me.opmanager.tools.confchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.server.DatabaseMigration;

import java.io.File;

/** Runs one step of the shipped DBMigration.xml through DatabaseMigration. */
public class MigrationStep {

	/** the step's entry, copied from the shipped descriptor into a descriptor of its own, run for a patch on build 125000 */
	static void run(String step, boolean revert) throws Exception {
		// The descriptor is cut down to this one step.
		TestHome.keepMigrations(step);
		File params = new File(TestHome.HOME, "conf/database_params.conf");
		// A params file naming MYSQL gives mysql. Anything else, including no params file, gives
		// postgres.
		String dbType = params.exists() && TestHome.read("conf/database_params.conf").contains("databasename MYSQL") ? "mysql" : "postgres";
		if (revert) {
			new DatabaseMigration().revertChanges(125000, dbType);
		} else {
			new DatabaseMigration().updateChanges(125000, dbType);
		}
	}

	/** a patch run in a JVM of its own (for steps that read the database type once per JVM): step, update|revert */
	public static void main(String[] args) throws Exception {
		// args[1] must be present. Any value other than "revert" runs an update.
		run(args[0], args[1].equals("revert"));
	}

	static void runInJvm(String step, boolean revert) throws Exception {
		// inheritIO shows the child's output. A nonzero exit fails the test.
		Process p = TestHome.java(MigrationStep.class.getName(), step, revert ? "revert" : "update").inheritIO().start();
		assertEquals(0, p.waitFor());
	}
}
