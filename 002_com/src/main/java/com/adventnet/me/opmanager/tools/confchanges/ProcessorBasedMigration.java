package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.ConfUpgradeManager;
import com.adventnet.nms.util.PureUtils;

import java.io.File;

/**
 * The conf changes the patch post-processor runs itself before the patch's other work (OpmPatchPostProcessor.preInstall
 * calls it with no node): the ConfNodes of conf/OpManager/ProcessorBasedMigration.xml, run through ConfUpgradeManager on
 * the product home (or on the given homes).
 */
public class ProcessorBasedMigration extends AbstractConfChanges {

	static final String DESCRIPTOR = "ProcessorBasedMigration.xml";

	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
		getManager(productConfHome, productHome).updateConfChanges();
		return true;
	}

	private ConfUpgradeManager getManager(File productConfHome, File productHome) {
		ConfUpgradeManager.setProductConfHome(productConfHome != null ? productConfHome.getPath() : PureUtils.rootDir);
		ConfUpgradeManager.setProductHome(productHome != null ? productHome.getPath() : PureUtils.rootDir);
		return new ConfUpgradeManager(PureUtils.rootDir + "conf" + File.separator + "OpManager", DESCRIPTOR);
	}
}
