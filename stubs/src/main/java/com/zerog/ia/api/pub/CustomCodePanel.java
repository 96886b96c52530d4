// Stand-in for InstallAnywhere's CustomCodePanel: a Swing panel the installer shows between setupUI and okToContinue.
package com.zerog.ia.api.pub;

import javax.swing.JPanel;

public abstract class CustomCodePanel extends JPanel {

	public abstract boolean setupUI(CustomCodePanelProxy proxy);

	public abstract boolean okToContinue();

	public abstract String getTitle();
}
