// Stand-in for the OpManager server's licence helper: it reports no licence (no AMS, not evaluation, no licence type, so not free); it never grants one.
package com.adventnet.me.opmanager.server.util;

public class LicenseUtil {

	public static LicenseUtil getInstance() {
		return new LicenseUtil();
	}

	/** The days left on the AMS (maintenance) licence, or "false" when there is none. */
	public String getAmsRemainingdays() {
		return "false";
	}

	public boolean isEvaluationUser() {
		return false;
	}

	public String getLicenseType() {
		return "";
	}
}
