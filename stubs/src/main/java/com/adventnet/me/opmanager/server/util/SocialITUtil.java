// Replacement for the OpManager server's SocialITUtil: whether a user takes part in Social IT (SocialITUser).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class SocialITUtil {

	private static final SocialITUtil INSTANCE = new SocialITUtil();

	public static SocialITUtil getInstance() {
		return INSTANCE;
	}

	public void addSocialITForUser(Long userId, boolean enabled) throws Exception {
		DataObject dobj = DataAccess.constructDataObject();
		Row r = new Row("SocialITUser");
		r.set("USERID", userId);
		r.set("ENABLED", enabled);
		dobj.addRow(r);
		DataAccess.add(dobj);
	}
}
