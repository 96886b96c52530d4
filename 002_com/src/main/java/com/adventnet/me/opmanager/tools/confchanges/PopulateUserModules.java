/*
 * Builds one map of module status flags from SystemSettings and then pushes that same map, through
 * UserUtil, to every Active Directory configuration and to every login. Logins named "admin" and
 * "trialuserlogin" are excluded. An Active Directory id is updated once per ADGroupFilter row when
 * it has filters, and once through the two-argument overload when it has none. The user results
 * are collected into one DataObject and written in a single update at the end.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMConstants;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class PopulateUserModules implements DBMigrationIfc{

	@Override
	public void executeUpdate(Hashtable args) {
		try {
			populateModulesForUsersAndAD();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The order matters: the settings map must be complete before any AD or user update, because
	 * every call receives the same moduleMap.
	 */
	public void populateModulesForUsersAndAD() throws Exception{
		
		Map<String, Boolean> moduleMap =new HashMap<String, Boolean>();
		
        Map  systemSettings = getSystemSettings();
        for( String module:ITOMConstants.MODULE_STATUS_KEY_MAP.keySet()) {
        	// The moduleMap key is the SystemSettings PROPNAME mapped from the module, not the
        	// module key itself.
        	String param = (String) ITOMConstants.MODULE_STATUS_KEY_MAP.get(module);
        	// Boolean.valueOf yields true only for "true" in any letter case; any other value
        	// gives false. Each PROPNAME needs a SystemSettings row, otherwise get returns null,
        	// toString throws, and the run ends before any update.
        	moduleMap.put(param,Boolean.valueOf(systemSettings.get(param).toString()));
        }
        
		Iterator iterator =null;
		Iterator filter =null;
		Row row =null;
		DataObject filters =null;
		DataObject adId =null;
		SelectQuery selFilter =null;
		long filterId =-1l;
		
		SelectQuery selAd = new SelectQueryImpl(new Table("ActiveDirectoryInfo"));
        selAd.addSelectColumn(new Column("ActiveDirectoryInfo", "AD_ID"));
        adId = DataAccess.get(selAd);
        iterator = adId.getRows("ActiveDirectoryInfo");
        while(iterator.hasNext()) {
        	row =  (Row)iterator.next();
        	long adID = (Long)row.get("AD_ID");
        	selFilter = new SelectQueryImpl(new Table("ADGroupFilter"));
        	// Fetches the FILTERID values in ADGroupFilter that are matched with comparator 0
        	// against this AD_ID.
        	selFilter.setCriteria(new Criteria(new Column("ADGroupFilter", "AD_ID"),Long.valueOf(adID),0));
        	selFilter.addSelectColumn(new Column("ADGroupFilter", "FILTERID"));
        	filters = DataAccess.get(selFilter);
        	if(filters != null && !filters.isEmpty()) {
        		filter = filters.getRows("ADGroupFilter");
        		while(filter.hasNext()) {
        			Row filterRow =  (Row)filter.next();
        			filterId =(Long)filterRow.get("FILTERID");
        			UserUtil.getInstance().updateADModuleMap(adID, filterId,moduleMap);
        		}
        	}else {
        		UserUtil.getInstance().updateADModuleMap(adID, moduleMap);
        	}
        }

		SelectQuery selUserId = new SelectQueryImpl(new Table("AaaLogin"));
        // A null table name with "*" selects every column of the queried table.
        selUserId.addSelectColumn(new Column(null, "*"));
        final DataObject users = DataAccess.get(selUserId);
        // Starts as an empty DataObject and collects the rows returned by updateUserModuleMap,
        // which are then written together at the end.
        DataObject moduleObj =DataAccess.constructDataObject();
        iterator = users.getRows("AaaLogin");
        while(iterator.hasNext()) {
        	row =  (Row)iterator.next();
        	long userId = (Long)row.get("USER_ID");
        	String userName =(String)row.get("NAME");
        	if(!(userName.equals("admin") || userName.equals("trialuserlogin"))) {
        	   moduleObj.append(UserUtil.getInstance().updateUserModuleMap(userId,moduleMap));
        	}
        }
        DataAccess.update(moduleObj);
        }
	
	/**
	 * Reads PROPNAME/PROPVAL pairs for the PROPNAMEs listed in MODULE_STATUS_KEY_MAP, using
	 * comparator 8. On error it prints the stack trace and returns whatever was collected,
	 * possibly an empty map.
	 */
	private HashMap getSystemSettings()
    {
        HashMap systemSettingsProps;
        systemSettingsProps = new HashMap();

        SelectQuery sq = new SelectQueryImpl(new Table("SystemSettings"));
        sq.addSelectColumn(new Column("SystemSettings","*"));
        sq.setCriteria(new Criteria(new Column("SystemSettings","PROPNAME"),ITOMConstants.MODULE_STATUS_KEY_MAP.values().toArray(new String[0]),8));
        DataObject dObj = null;
        try
        {
            dObj = DataAccess.get(sq);
            Iterator itr = dObj.getRows("SystemSettings");
            while(itr.hasNext()) {
            	Row row = (Row)itr.next();
            	systemSettingsProps.put((String)row.get("PROPNAME"), (String)row.get("PROPVAL"));
            }
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return systemSettingsProps;
    }

	@Override
	public void executeRevert(Hashtable args) {
	}

}
