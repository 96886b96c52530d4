package com.adventnet.me.opmanager.operations.server;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OutputStream that logs each line written to it at the given level (System.out/err are sent here through a PrintStream).
 */
public class LoggingOutputStream extends OutputStream {

	private Logger logger;
	private Level level;
	private ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public void write(int b) {
		if (b == '\n') {
			String s = line.toString();
			line.reset();
			logger.log(level, s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
		} else {
			line.write(b);
		}
	}
}
