package com.adventnet.nms.tools.confchanges;

import java.io.File;

/**
 * A change to one file of the product, named with its class in a conf-change descriptor and run by ConfUpgradeManager.
 */
public abstract class AbstractConfChanges {

	public abstract boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException;

	public boolean isNodeUpdated() {
		return false;
	}

	public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
	}

	/** Reverts the change made for the given build; by default revertChanges. */
	public void revert(ConfNode node, File productConfHome, File productHome, File backupDir, int build) throws ConfUpgradeException {
		revertChanges(node, productConfHome, productHome, backupDir);
	}
}
