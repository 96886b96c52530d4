/*
 * Migrates accounts that hold the ROAdmin or ROUser role to FullAccessAdmin or FullAccessUser, and
 * deletes AD_Authorization rows for MODULE_ID 4, based on the edition named by the proType system
 * property. For FWA/OPU editions every such account and row is changed. For OPM editions an
 * account is changed only when its NCM module is off and it has NCM device group rows or an NCM
 * device query matching one of two fixed criteria. setProductTypes must run first because it sets
 * the edition flags and those criteria, and the NCM flag is then read either once from
 * SystemSettings or per user and per AD entry. Failures are printed, not thrown.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RoleUpdater implements DBMigrationIfc {

    private boolean isOPM = false;
    private boolean isFwaOrOpu = false;
    /**
     * Holds the global NCM setting, or, when modules are per user, the value for the account or AD
     * row currently being checked.
     */
    private boolean isNCMEnabled = false;
    private boolean isUserSpecificModule = false;
    /**
     * Set in setProductTypes and only used through toString, compared against the criteria text of
     * saved device queries.
     */
    private Criteria allDevicesCrit;
    private Criteria emptyDevicesCrit;

    @Override
    public void executeUpdate(Hashtable args) {
        try {
            // Must come first: the flags and both criteria it sets are read by every later step,
            // and an edition outside both lists makes the migration do nothing.
            setProductTypes();
            if (!isOPM && !isFwaOrOpu) {
                return;
            }

            long roAdminId = getRoleId("ROAdmin");
            long roUserId = getRoleId("ROUser");
            long fullAdminId = getRoleId("FullAccessAdmin");
            long fullUserId = getRoleId("FullAccessUser");
            // These maps stay empty for FWA/OPU editions, where getOrDefault yields false but
            // checkForOPM is false anyway.
            Map<Long, Boolean> deviceGrpProps = new HashMap<>();
            Map<Long, Boolean> devicesProps = new HashMap<>();
            Map<Long, HashMap> modulesEnabledForUser = new HashMap<> ();

            if(isOPM) {
                deviceGrpProps = getNCMDeviceGrpsForUser();
                devicesProps = getNCMAllDevicesForUser();

                // If the file can't be opened, getConfigurationProps returns null and the next
                // line throws, which the outer catch prints, so nothing is updated.
                Properties systemProps = getConfigurationProps(System.getProperty("server.dir") + File.separator + "conf" + File.separator + "system_properties.conf");
                // A missing property gives Boolean.valueOf(null), which is false, so the global
                // SystemSettings flag is used.
                isUserSpecificModule=Boolean.valueOf(systemProps.getProperty("usermgmnt.userSpecificModule.enable"));

                if(isUserSpecificModule) {
                    // Keyed by user id, and the loop below needs an entry with "enableNCMModule"
                    // for every account it visits.
                    modulesEnabledForUser = UserUtil.getInstance().getAllUserModuleMap();
                } else {
                    // valueOf treats anything but "true" (any case) as false.
                    DataObject dObj = getDOForConditions("SystemSettings", "PROPNAME", "enableNCMModule");
                    isNCMEnabled = Boolean.valueOf((String)dObj.getFirstRow("SystemSettings").get("PROPVAL"));
                }
            }
            List updateTables = new ArrayList();
            updateTables.add("AaaLogin");
            updateTables.add("AaaAccount");
            updateTables.add("AaaAuthorizedRole");
            updateTables.add("AaaRole");
            // One joined fetch of login, account and role rows, limited to the two read-only
            // roles.
            Criteria crit = new Criteria(new Column("AaaRole","NAME"), new String[] {"ROAdmin","ROUser"}, QueryConstants.IN);
            DataObject users = DataAccess.get(updateTables, crit);

            // One row per account; its AaaLogin and AaaAuthorizedRole rows are found through the
            // row relations held in the DataObject.
            for (Iterator iterator = users.getRows("AaaAccount"); iterator.hasNext();) {
                Row row = (Row)iterator.next();
                long loginId = (long) row.get("LOGIN_ID");
                long accountId = (long)row.get("ACCOUNT_ID");
                Row user = users.getFirstRow("AaaLogin",row);
                long userId = (Long)user.get("USER_ID");

                isNCMEnabled = isUserSpecificModule ? (boolean)(modulesEnabledForUser.get(userId).get("enableNCMModule")) : isNCMEnabled;

                // Example: OPM edition, NCM off, login 7 has an NCMUserDeviceGroupInfo row, so
                // this is true; with NCM on it is false and the role is kept.
                boolean checkForOPM = isOPM && !isNCMEnabled &&
                    (deviceGrpProps.getOrDefault(loginId, false) || devicesProps.getOrDefault(loginId, false));

                Row role=users.getFirstRow("AaaAuthorizedRole",row);
                if (isFwaOrOpu||checkForOPM) {
                    long curRole = (long)role.get("ROLE_ID");
                    long newRoleId = 0L;
                    // The role row is replaced, not edited: the old AaaAuthorizedRole row is
                    // deleted and a new one added for the same ACCOUNT_ID. The query returns only
                    // the two read-only roles, so one of the branches below sets newRoleId.
                    users.deleteRow(role);

                    if (curRole == roAdminId) {
                        newRoleId = fullAdminId;
                    } else if (curRole == roUserId) {
                        newRoleId = fullUserId;
                    }
                    Row newRoleRow = new Row("AaaAuthorizedRole");

                    newRoleRow.set("ACCOUNT_ID", accountId);
                    newRoleRow.set("ROLE_ID", newRoleId);
                    users.addRow(newRoleRow);
                }
            }
            // All role changes are saved in one update, and only then are the AD authorizations
            // handled.
            DataAccess.update(users);
            updateInADMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks each login with at least one NCMUserDeviceGroupInfo row as true; logins without rows
     * are absent, which the caller reads as false. On an error the entries gathered so far are
     * returned.
     */
    public Map<Long, Boolean> getNCMDeviceGrpsForUser () {
        Map<Long, Boolean> deviceGrpsForUser = new HashMap<>();
        try {
            DataObject ncmDeviceGrps = getDOForConditions("NCMUserDeviceGroupInfo", null, null);

            if (ncmDeviceGrps == null || ncmDeviceGrps.isEmpty()) {
                return deviceGrpsForUser;
            }

            Iterator<Row> ite = ncmDeviceGrps.getRows("NCMUserDeviceGroupInfo");
            while (ite.hasNext()) {
                Row devGrps = ite.next();
                long loginId = (long) devGrps.get("LOGIN_ID");
                deviceGrpsForUser.put(loginId, true);
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return deviceGrpsForUser;
    }

    /**
     * Loads each login's saved device query by QUERY_ID and marks the login true when its criteria
     * text equals either criterion from setProductTypes. If a login has several rows, the last one
     * wins. Needs setProductTypes to have run first.
     */
    public Map<Long, Boolean> getNCMAllDevicesForUser () {
        Map<Long, Boolean> devicesForUser = new HashMap<>();
        try {
            DataObject ncmDevices = getDOForConditions("NCMUserDevicesInfo", null, null);

            if (ncmDevices == null || ncmDevices.isEmpty()) {
                return devicesForUser;
            }

            Iterator<Row> ite = ncmDevices.getRows("NCMUserDevicesInfo");
            while (ite.hasNext()) {
                Row devices = ite.next();
                long loginId = (long) devices.get("LOGIN_ID");
                long queryId = (long) devices.get("QUERY_ID");
                QueryUtil.getSelectQueryDO(queryId);
                SelectQuery usedQuery = QueryUtil.getSelectQuery(queryId);
                String usedCriteria = usedQuery.getCriteria().toString();
                if (usedCriteria.equals(allDevicesCrit.toString()) || usedCriteria.equals(emptyDevicesCrit.toString())) {
                    devicesForUser.put(loginId, true);
                } else {
                    devicesForUser.put(loginId, false);
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return devicesForUser;
    }

    /**
     * Selects all columns of one table; a null colName fetches the whole table. Example:
     * ("AaaRole","NAME","ROAdmin") returns rows whose NAME equals ROAdmin.
     */
    public DataObject getDOForConditions (String tableName, String colName, Object criteria) throws Exception {
        SelectQuery selQuery = new SelectQueryImpl(new Table(tableName));
        if (colName != null) {
            selQuery.setCriteria(new Criteria(Column.getColumn(tableName, colName), criteria, QueryConstants.EQUAL));
        }
        selQuery.addSelectColumn(new Column(null, "*"));
        return DataAccess.get(selQuery);
    }

    private void setProductTypes() {
        String edition = System.getProperty("proType");
        if (edition != null) {
            // The two lists are checked with else-if, so at most one flag is set and unknown or
            // missing editions set neither.
            if (edition.equals("OPUTILS") || edition.equals("FIREWALL") || edition.equals("FWADE") || edition.equals("FWASTD")) {
                isFwaOrOpu = true;
            } else if (edition.equals("Essential") || edition.equals("Professional") || edition.equals("Enterprise") || edition.equals("LEE")
                       || edition.equals("Standard") || edition.equals("Lite") || edition.equals("OPMPLUS")) {
                isOPM = true;
            }
        }
        allDevicesCrit = new Criteria (new Column("NCMDevices", "SIMULATED"), false, QueryConstants.EQUAL);
        emptyDevicesCrit = new Criteria (new Column("NEInterface", "ISPRIMARY"), true, QueryConstants.EQUAL);
        // The result is NEInterface.ISPRIMARY = true AND NCMDevices.RESOURCEID IN ("-1").
        emptyDevicesCrit = emptyDevicesCrit.and(new Criteria(new Column("NCMDevices", "RESOURCEID"), new String[] {"-1"}, QueryConstants.IN));
    }

    private long getRoleId(String role) throws Exception {
        DataObject roles = getDOForConditions("AaaRole", "NAME", role);
        // Takes ROLE_ID from the first row with that name.
        return (long) roles.getFirstValue("AaaRole","ROLE_ID");
    }

    /**
     * Goes through AD_Authorization rows for MODULE_ID 4 and deletes each one for FWA/OPU
     * editions, or for OPM editions when NCM is off for that AD entry.
     */
    public void updateInADMap () throws Exception {
        Map<Long, HashMap> modulesEnabledForDomain = new HashMap<> ();

        if(isUserSpecificModule) {
            modulesEnabledForDomain = UserUtil.getInstance().getAllADModuleMap();
        }

        DataObject authorization = getDOForConditions("AD_Authorization", "MODULE_ID", 4);
        Iterator<Row> authRows = authorization.getRows("AD_Authorization");
        while (authRows.hasNext()) {
            Row auth = authRows.next();
            long ad_id = (long) auth.get("AD_ID");
            // A missing FILTERID becomes -1, so the key below looks like "12:-1" for AD_ID 12.
            Long filterId = auth.get("FILTERID") == null ? -1 : (long) auth.get("FILTERID");

            isNCMEnabled = isUserSpecificModule
                ? (boolean) (modulesEnabledForDomain.get(ad_id+":"+filterId).get("enableNCMModule"))
                : isNCMEnabled;

            if ((isFwaOrOpu) || (isOPM && !isNCMEnabled)) {
                // The row is removed from the iterator and also marked deleted in the DataObject,
                // so the update below removes it from the database.
                authRows.remove();
                authorization.deleteRow(auth);
            }
        }
        DataAccess.update(authorization);
    }

    /**
     * Returns null if the file can't be opened, or an empty or partly loaded set if reading fails;
     * errors on close are ignored.
     */
    private Properties getConfigurationProps(String confFile) {
        Properties props = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(new File(confFile));
            props = new Properties();
            props.load(stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null){
                    stream.close();
                }
            } catch (Exception e){
                
            }
        }
        return props;
    }

    /**
     * Revert makes no changes.
     */
    @Override public void executeRevert(Hashtable args) {

    }

}
