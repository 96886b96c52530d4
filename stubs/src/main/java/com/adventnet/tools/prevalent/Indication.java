// Stand-in for the licensing library's cached validation state: there is nothing to clear.
package com.adventnet.tools.prevalent;

public class Indication {

	public static void clearIndication() {
	}
}
