// Stand-in for OpManager's server logger: writes through java.util.logging.
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger {

	private static final Logger LOGGER = Logger.getLogger("OpManager");

	public static void printLog(int level, String message) {
		LOGGER.log(Level.INFO, message);
	}

	public static void printErr(int level, String message, Throwable t) {
		LOGGER.log(Level.SEVERE, message, t);
	}
}
