/*
 * Checked exception declared by the conf-change methods for a failed change.
 */
package com.adventnet.nms.tools.confchanges;

public class ConfUpgradeException extends Exception {

	public ConfUpgradeException() {
		super();
	}

	public ConfUpgradeException(String message) {
		super(message);
	}
}
