// Stand-in for the JeansTrayIcon library's WindowsTrayIcon (a native Windows tray icon): no tray icon runs here.
package com.jeans.trayicon;

public class WindowsTrayIcon {

	public static boolean isRunning(String appName) {
		return false;
	}
}
