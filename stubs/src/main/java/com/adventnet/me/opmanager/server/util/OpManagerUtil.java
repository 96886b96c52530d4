// Stand-in for OpManager's server utility: the alarm severities (OpManager's numbering: 1 Critical, 2 Trouble,
// 3 Attention, 4 Service Down (the platform's "warning"), 5 Clear).
package com.adventnet.me.opmanager.server.util;

public class OpManagerUtil {

	private static final OpManagerUtil INSTANCE = new OpManagerUtil();

	public static OpManagerUtil getInstance() {
		return INSTANCE;
	}

	public int getWarningSeverity() {
		return 4;
	}

	public int getClearSeverity() {
		return 5;
	}
}
