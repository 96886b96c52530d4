// Stand-in for the virtualization module's logger: writes through java.util.logging.
package com.calvodex.opmanager.virtual.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ignores level: printLog logs INFO, printErr SEVERE.
 */
public class VirtualLogger {

	private static final Logger LOGGER = Logger.getLogger("Virtualization");

	public static void printLog(int level, String message) {
		LOGGER.log(Level.INFO, message);
	}

	public static void printErr(int level, String message, Exception e) {
		LOGGER.log(Level.SEVERE, message, e);
	}
}
