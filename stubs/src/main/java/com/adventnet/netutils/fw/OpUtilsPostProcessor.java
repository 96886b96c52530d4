// Plain stand-in for OpUtils' patch post-processor: its Windows tray icon is not installed here.
package com.adventnet.netutils.fw;

public class OpUtilsPostProcessor {

	public static OpUtilsPostProcessor getInstance() {
		return new OpUtilsPostProcessor();
	}

	public void installOpUtilsTrayIcon() {
	}
}
