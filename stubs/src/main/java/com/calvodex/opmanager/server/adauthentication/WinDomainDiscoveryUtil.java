// Replacement for the OpManager server's WinDomainDiscoveryUtil: the AD domains users log in with (ADDomainDetails) and
// the AD groups given read-only (0) or full control (1) (ADDomainGroups).
package com.calvodex.opmanager.server.adauthentication;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Map;

public class WinDomainDiscoveryUtil {

	private static final WinDomainDiscoveryUtil INSTANCE = new WinDomainDiscoveryUtil();

	public static WinDomainDiscoveryUtil getInstance() {
		return INSTANCE;
	}

	/** keys: domainName, domainController, autoLogin ("Enable"), sipenabled, loginType, privilege, readOnlyList, fullCtrlList */
	public void addDomainDetails(Map params) throws Exception {
		DataObject dobj = DataAccess.constructDataObject();
		Row r = new Row("ADDomainDetails");
		r.set("DOMAINNAME", params.get("domainName"));
		r.set("DOMAINCONTROLLER", params.get("domainController"));
		r.set("AUTOLOGIN", "Enable".equals(params.get("autoLogin")));
		r.set("SIPENABLED", "true".equals(params.get("sipenabled")));
		r.set("LOGINTYPE", params.get("loginType"));
		r.set("PRIVILEGE", params.get("privilege"));
		dobj.addRow(r);
		String[] lists = {"readOnlyList", "fullCtrlList"};
		for (int i = 0; i < lists.length; i++) {
			for (Object group : params.get(lists[i]) == null ? List.of() : (List) params.get(lists[i])) {
				Row g = new Row("ADDomainGroups");
				g.set("DOMAINNAME", params.get("domainName"));
				g.set("GROUPNAME", group);
				g.set("PRIVILEGE", i);
				dobj.addRow(g);
			}
		}
		DataAccess.add(dobj);
	}
}
