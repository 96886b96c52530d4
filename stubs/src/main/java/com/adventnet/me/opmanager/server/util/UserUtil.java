// Replacement for the OpManager server's UserUtil: user properties in AaaUserProperty, and the add-on modules
// (ITOMConstants.MODULE_STATUS_KEY_MAP) a user or an AD domain's group filter may use, one row per enabled module in
// User_Authorization (USER_ID, MODULE_ID) and AD_Authorization (AD_ID, FILTERID, MODULE_ID).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.itom.framework.ITOMConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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

	public void updateADModuleMap(long adId, long filterId, Map<String, Boolean> modules) throws Exception {
		updateAD(adId, Long.valueOf(filterId), modules);
	}

	public void updateADModuleMap(long adId, Map<String, Boolean> modules) throws Exception {
		updateAD(adId, null, modules);
	}

	private void updateAD(long adId, Long filterId, Map<String, Boolean> modules) throws Exception {
		DataAccess.delete(new Criteria(new Column("AD_Authorization", "AD_ID"), adId, 0).and(new Column("AD_Authorization", "FILTERID"), filterId, 0));
		DataObject d = DataAccess.constructDataObject();
		for (Map.Entry<String, String> m : ITOMConstants.MODULE_STATUS_KEY_MAP.entrySet()) {
			if (Boolean.TRUE.equals(modules.get(m.getValue()))) {
				Row r = new Row("AD_Authorization");
				r.set("AD_ID", adId);
				r.set("FILTERID", filterId);
				r.set("MODULE_ID", Long.valueOf(m.getKey()));
				d.addRow(r);
			}
		}
		DataAccess.add(d);
	}

	/** the user's rows, with the rows of newly enabled modules added and those of disabled ones deleted (for DataAccess.update) */
	public DataObject updateUserModuleMap(long userId, Map<String, Boolean> modules) throws Exception {
		DataObject d = DataAccess.get("User_Authorization", new Criteria(new Column("User_Authorization", "USER_ID"), userId, 0));
		for (Map.Entry<String, String> m : ITOMConstants.MODULE_STATUS_KEY_MAP.entrySet()) {
			Row r = d.getRow("User_Authorization", new Criteria(new Column("User_Authorization", "MODULE_ID"), Long.valueOf(m.getKey()), 0));
			boolean enabled = Boolean.TRUE.equals(modules.get(m.getValue()));
			if (enabled && r == null) {
				r = new Row("User_Authorization");
				r.set("USER_ID", userId);
				r.set("MODULE_ID", Long.valueOf(m.getKey()));
				d.addRow(r);
			} else if (!enabled && r != null) {
				d.deleteRow(r);
			}
		}
		return d;
	}

	/** USER_ID of each AaaLogin → {module status key → enabled} */
	public Map<Long, HashMap> getAllUserModuleMap() throws Exception {
		Map<Long, HashMap> map = new HashMap<Long, HashMap>();
		for (Iterator it = DataAccess.get("AaaLogin", (Criteria) null).getRows("AaaLogin"); it.hasNext();) {
			map.put((Long) ((Row) it.next()).get("USER_ID"), modules());
		}
		fill(map, "User_Authorization", false);
		return map;
	}

	/** "AD_ID:FILTERID" (-1 without a filter) of each AD_Authorization row → {module status key → enabled} */
	public Map getAllADModuleMap() throws Exception {
		Map map = new HashMap();
		fill(map, "AD_Authorization", true);
		return map;
	}

	private static HashMap<String, Boolean> modules() {
		HashMap<String, Boolean> m = new HashMap<String, Boolean>();
		for (String key : ITOMConstants.MODULE_STATUS_KEY_MAP.values()) {
			m.put(key, Boolean.FALSE);
		}
		return m;
	}

	private static void fill(Map map, String table, boolean ad) throws Exception {
		for (Iterator it = DataAccess.get(table, (Criteria) null).getRows(table); it.hasNext();) {
			Row r = (Row) it.next();
			Object key = ad ? r.get("AD_ID") + ":" + (r.get("FILTERID") == null ? -1 : r.get("FILTERID")) : r.get("USER_ID");
			if (!map.containsKey(key)) {
				map.put(key, modules());
			}
			String status = ITOMConstants.MODULE_STATUS_KEY_MAP.get(String.valueOf(r.get("MODULE_ID")));
			if (status != null) {
				((Map) map.get(key)).put(status, Boolean.TRUE);
			}
		}
	}
}
