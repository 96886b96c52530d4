// Stand-in for the OpManager server's OpmPAMImpl: encrypts ("encrypt") or decrypts (any other mode) a stored password,
// AES under the key of the ITOM security stand-in; null when it cannot.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;

public class OpmPAMImpl {

	public String encryptdecryptPassword(String password, String mode) {
		try {
			ITOMSecurityUtil util = ITOMSecurityUtil.getInstance();
			String key = util.getModuleSpecificEARKey("OpManager");
			return "encrypt".equals(mode) ? util.encryptWithKey(key, password) : util.decryptWithKey(key, password);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
