// Stand-in for the update manager's install dialog (GUI mode), owned by the main window.
package com.adventnet.tools.update.installer;

import javax.swing.JDialog;

public class InstallUI extends JDialog {

	public InstallUI(UpdateManagerUI owner) {
		super(owner);
	}
}
