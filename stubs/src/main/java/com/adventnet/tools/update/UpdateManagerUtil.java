// Stand-in for the update manager's UpdateManagerUtil: the patch being applied and the windows of the GUI mode; no install-state display.
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManager;

import java.awt.Font;

public class UpdateManagerUtil {

	public static final int INSTALL_COMPLETED = 3;

	public static String getCMDPatchPath() {
		return UpdateManager.ppmPath;
	}

	public static InstallUI getParent() {
		return UpdateManager.installUI;
	}

	public static Font getFont() {
		return new Font("Dialog", Font.PLAIN, 12);
	}

	public static void setInstallState(int state) {
	}

	public static void startInstallCompletionAnimation() {
	}

	public static void setExitStatus(int status) {
	}
}
