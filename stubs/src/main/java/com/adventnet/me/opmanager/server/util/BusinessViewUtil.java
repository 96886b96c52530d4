// Replacement for the OpManager server's BusinessViewUtil: business views (BusinessView) and the users they are given to (UserToBusinessView).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class BusinessViewUtil {

	private static final BusinessViewUtil INSTANCE = new BusinessViewUtil();

	public static BusinessViewUtil getInstance() {
		return INSTANCE;
	}

	/** bvNames: comma-separated business-view names */
	public void associateBVToUser(String bvNames, Long userId) throws Exception {
		DataObject dobj = DataAccess.constructDataObject();
		for (String name : bvNames.split(",")) {
			if (!name.isEmpty()) {
				Row r = new Row("UserToBusinessView");
				r.set("USERID", userId);
				r.set("NAME", name);
				dobj.addRow(r);
			}
		}
		DataAccess.add(dobj);
	}

	public void addBusinessView(String bvName, String groupName, boolean migrated) throws Exception {
		DataObject dobj = DataAccess.constructDataObject();
		Row r = new Row("BusinessView");
		r.set("NAME", bvName);
		r.set("GROUPNAME", groupName);
		dobj.addRow(r);
		DataAccess.add(dobj);
	}
}
