// Replacement for NCM's RESTApiQueryUtil: the device scope of an NCM user (NCMUserDevices: all devices or not).
package com.adventnet.ncm.api;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;

public class RESTApiQueryUtil {

	private static final RESTApiQueryUtil INSTANCE = new RESTApiQueryUtil();

	public static RESTApiQueryUtil getInstance() {
		return INSTANCE;
	}

	public void updateDevicesForUser(Long userId, boolean allDevices, List devices, List groups, List roles) throws Exception {
		DataObject dobj = DataAccess.constructDataObject();
		Row r = new Row("NCMUserDevices");
		r.set("USERID", userId);
		r.set("ALLDEVICES", allDevices);
		dobj.addRow(r);
		DataAccess.add(dobj);
	}
}
