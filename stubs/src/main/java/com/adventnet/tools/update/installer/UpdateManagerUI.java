// Stand-in for the update manager's main window (GUI mode): it holds the path of the patch chosen.
package com.adventnet.tools.update.installer;

import javax.swing.JFrame;

public class UpdateManagerUI extends JFrame {

	private String ppmPath;

	public UpdateManagerUI(String ppmPath) {
		this.ppmPath = ppmPath;
	}

	public String getPPMPath() {
		return ppmPath;
	}
}
