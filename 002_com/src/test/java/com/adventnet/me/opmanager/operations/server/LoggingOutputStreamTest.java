/*
 * Checks that LoggingOutputStream, written through a PrintStream, logs one record at the given
 * level for each complete line.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LoggingOutputStreamTest {

	@Test
	void logsEachCompleteLineAtTheLevel() {
		List<String> logged = new ArrayList<>();
		Logger logger = Logger.getLogger("LoggingOutputStreamTest");
		// Detaching the parent handlers keeps records off the console, so the capturing handler
		// sees them alone.
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) { logged.add(r.getLevel() + " " + r.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		PrintStream ps = new PrintStream(new LoggingOutputStream(logger, Level.WARNING), true);
		ps.println("one");
		// "\r\n" ends a single line. "two" is logged and "thr" stays buffered.
		ps.print("two\r\nthr");
		ps.print("ee");
		assertEquals(List.of("WARNING one", "WARNING two"), logged);
		ps.println();
		// "three" is logged only once println ends its line.
		assertEquals("WARNING three", logged.get(2));
	}
}
