// Stand-in for the licensing library's licence reader: it validates nothing and reports no valid licence (not bare,
// not registered, not evaluation, no modules such as AMS or LicenseDetails); it never grants one.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield {

	public static Wield getInstance() {
		return new Wield();
	}

	public void validateInvoke(String mode, String dir, boolean showDialog, String licenseDir) {
	}

	public Properties getModuleProperties(String module) {
		return null;
	}

	public String getProductName() {
		return "";
	}

	public String getLicenseTypeString() {
		return "";
	}

	public boolean isBare() {
		return false;
	}

	/** "R" registered, "T" evaluation: neither here, so the free type. */
	public String getUserType() {
		return "F";
	}
}
