package com.adventnet.me.opmanager.operations.server;

import java.io.File;
import java.util.Properties;

import com.adventnet.nms.tools.confchanges.ConfUpgradeManager;
import com.adventnet.nms.util.PureUtils;

/**
 * Runs the conf changes of a patch: the nodes of conf/OpManager/ConfFileChanges.xml in the product home
 * whose build is above the build the patch is applied on.
 */
public class ConfFileChanges {

	static final String DESCRIPTOR = "ConfFileChanges.xml";

	public void updateChanges(int previousBuild, Properties props) {
		getManager(previousBuild).updateConfChanges();
	}

	public void revertChanges(int previousBuild, Properties props) {
		getManager(previousBuild).revertConfChanges();
	}

	private ConfUpgradeManager getManager(int previousBuild) {
		ConfUpgradeManager manager = new ConfUpgradeManager(PureUtils.rootDir + "conf" + File.separator + "OpManager", DESCRIPTOR);
		ConfUpgradeManager.setProductConfHome(PureUtils.rootDir);
		ConfUpgradeManager.setProductHome(PureUtils.rootDir);
		manager.setPreviousBuild(previousBuild);
		return manager;
	}
}
