// Replacement for Network Configuration Manager's API helper: adds an SNMP profile as NCMSharedProfile and NCMProfileProps
// rows (the rows NCMPatchPostProcess reads), and keeps the device scope of an NCM user (NCMUserDevices).
package com.adventnet.ncm.api;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Properties;

public class RESTApiQueryUtil {

	private static final RESTApiQueryUtil INSTANCE = new RESTApiQueryUtil();

	public static RESTApiQueryUtil getInstance() {
		return INSTANCE;
	}

	/** Properties as built from an OpManager credential (credentialName, description, port, version v3|v1/v2, ...); returns the PROFILEID or -1. */
	public long addSNMPProfile(Properties p) {
		try {
			DataObject d = DataAccess.constructDataObject();
			Row profile = new Row("NCMSharedProfile");
			profile.set("PROFILENAME", "Snmp_" + p.getProperty("credentialName"));
			profile.set("DESCRIPTION", p.getProperty("description"));
			profile.set("ISSNMPPROFILE", 1);
			d.addRow(profile);
			boolean v3 = "v3".equals(p.getProperty("version"));
			String[][] props = v3
					? new String[][] {{"SnmpVersion", "3"}, {"SnmpPort", p.getProperty("port")}, {"UserName", p.getProperty("username")},
						{"ContextName", p.getProperty("context")}, {"AuthPassword", p.getProperty("authPwd")}, {"PrivPassword", p.getProperty("privPwd")},
						{"AuthProtocol", "MD5".equals(p.getProperty("authProtocol")) ? "21" : "SHA".equals(p.getProperty("authProtocol")) ? "22" : "0"},
						{"PrivProtocol", "AES-128".equals(p.getProperty("privProtocol")) ? "49" : "DES".equals(p.getProperty("privProtocol")) ? "50" : "0"}}
					: new String[][] {{"SnmpVersion", "1"}, {"SnmpPort", p.getProperty("port")}, {"ReadCommunity", p.getProperty("readCommunity")},
						{"WriteCommunity", p.getProperty("writeCommunity")}};
			for (String[] kv : props) {
				Row r = new Row("NCMProfileProps");
				r.set("PROFILEID", profile.get("PROFILEID"));
				r.set("PROPERTYNAME", kv[0]);
				r.set("PROPERTYVALUE", kv[1]);
				d.addRow(r);
			}
			DataAccess.add(d);
			return ((Number) profile.get("PROFILEID")).longValue();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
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
