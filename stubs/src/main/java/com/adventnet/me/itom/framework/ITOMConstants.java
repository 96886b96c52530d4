// Stand-in for the ITOM framework's constants: the add-on modules by MODULE_ID (4 is NCM, as RoleUpdater reads it) and the
// SystemSettings entry (PROPNAME) that says whether each is enabled.
package com.adventnet.me.itom.framework;

import java.util.LinkedHashMap;
import java.util.Map;

public class ITOMConstants {

	public static final Map<String, String> MODULE_STATUS_KEY_MAP = new LinkedHashMap<String, String>();

	static {
		MODULE_STATUS_KEY_MAP.put("2", "enableNFAModule");
		MODULE_STATUS_KEY_MAP.put("4", "enableNCMModule");
	}
}
