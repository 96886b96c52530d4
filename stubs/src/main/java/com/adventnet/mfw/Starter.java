// Plain stand-in for the framework's server starter (com.adventnet.mfw.Starter): the database runs on its own here; SysLogStream writes to the console.
package com.adventnet.mfw;

import java.io.PrintStream;

public class Starter {

	public static class SysLogStream extends PrintStream {
		public SysLogStream(boolean out) {
			super(out ? System.out : System.err, true);
		}
	}

	public static void loadSystemProperties() {
	}

	public static void LoadJars() {
	}

	public static Starter getNewServerClassInstance() {
		return new Starter();
	}

	public void startDB() {
		System.out.println("Starter: the database is started outside the product here");
	}
}
