// Stand-in for the update manager's window helpers.
package com.adventnet.tools.update.installer;

import java.awt.Window;

public class Assorted {

	public static void positionTheWindow(Window w, String position) {
		w.setLocationRelativeTo(null);
	}
}
