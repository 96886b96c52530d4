// Stand-in for the update manager's console writer: prints to standard output.
package com.adventnet.tools.update.installer;

public class ConsoleOut {

	public static void println(String s) {
		System.out.println(s);
	}
}
