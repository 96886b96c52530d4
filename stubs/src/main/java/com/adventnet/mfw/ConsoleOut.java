// Stand-in for the vendor framework's console writer (com.adventnet.mfw.ConsoleOut): prints to standard output.
package com.adventnet.mfw;

public class ConsoleOut {

	public static void println(String s) {
		System.out.println(s);
	}

	public static void print(String s) {
		System.out.print(s);
	}
}
