// Replacement for the OpManager server's UserUtil: user properties in AaaUserProperty.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class UserUtil {

	private static final UserUtil INSTANCE = new UserUtil();

	public static UserUtil getInstance() {
		return INSTANCE;
	}

	/** marks the user as a business-view user ("true") or not: AaaUserProperty(USER_ID, BVUSER, value) */
	public void setBVUserRow(Long userId, String isBVUser) throws Exception {
		DataObject dobj = DataAccess.constructDataObject();
		Row r = new Row("AaaUserProperty");
		r.set("USER_ID", userId);
		r.set("PROP_NAME", "BVUSER");
		r.set("PROP_VALUE", isBVUser);
		dobj.addRow(r);
		DataAccess.add(dobj);
	}
}
