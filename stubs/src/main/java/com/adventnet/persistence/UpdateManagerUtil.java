// Stand-in for the persistence framework's UpdateManagerUtil: the backup folder of the patch being applied, relative to the product home.
package com.adventnet.persistence;

import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;

public class UpdateManagerUtil {

	public static String getBackUpDir() {
		return "Patch" + File.separator + UpdateManager.props.getProperty("patchversion") + File.separator
				+ UpdateManager.props.getProperty("context") + File.separator;
	}
}
