/*
 * Splits notification profiles so that each device criterion or each extra global criterion gets
 * its own profile, and rewrites the related rows to match. executeUpdate logs the table counts and
 * then removes ProfileCriteria rows that no ProfileAssociation row refers to. It then gathers the
 * profiles tied to exactly one distinct criterion and passes them to the device-specific migration
 * and then the global one. Each migration loads a DataObject through getNPMigrationDO, edits it in
 * memory and writes it back with DataAccess.update. Exceptions are printed, not rethrown, so a
 * failed run ends quietly after its closes.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationProfileMigration implements DBMigrationIfc 
{
    private static final Logger LOG = Logger.getLogger(NotificationProfileMigration.class.getName());
    
    public NotificationProfileMigration() 
    {
    }

    /**
     * Runs the whole migration on one connection; every failure in these steps is caught below, so
     * callers never see an exception.
     */
    @Override
    public void executeUpdate(Hashtable hash) 
    {
        Connection connect = null;
        Statement stmt = null;
        Statement stmt1 = null;
        Statement debugStmt = null;
        ResultSet rs = null;
        ResultSet debugRS = null;
        try
        {
            // Counts are logged before and after the run so the two log lines can be compared to
            // see how many rows the migration added.
            printNotificationProfileCount();
            List<Long> singleProfList;
            String singleProfQry;
            connect = DBConnection.getInstance().getDatabaseConnection();
            // These rows are only logged here; the DELETE below removes the same set, so the log
            // keeps a record of what was dropped.
            String strayEntryQry = "SELECT CRITERIAID,CRITERIANAME FROM ProfileCriteria WHERE CRITERIAID NOT IN (SELECT CRITERIAID FROM ProfileAssociation)";
            debugStmt = connect.createStatement();
            debugRS = debugStmt.executeQuery(strayEntryQry);  
            while(debugRS.next())
            {
               LOG.log(Level.INFO, "Stray Entry CRITERIAID : "+debugRS.getLong(1));
               LOG.log(Level.INFO, "Stray Entry CRITERIANAME : "+debugRS.getString(2));
            }
            stmt = connect.createStatement();
            // The delete runs before the single-profile query, so criteria that no association
            // refers to never reach either migration.
            String querytoDelStrayEntries = "DELETE FROM ProfileCriteria WHERE CRITERIAID NOT IN (SELECT CRITERIAID FROM ProfileAssociation)";
            stmt.execute(querytoDelStrayEntries);
            singleProfList = new ArrayList<Long>();
            // The inner query makes distinct (PROFILEID, CRITERIAID) pairs and the outer one keeps
            // profiles with one pair; association rows (7,3),(7,3) keep profile 7, while
            // (8,3),(8,4) drop profile 8.
            singleProfQry = "SELECT PROFILEID FROM (SELECT PROFILEID,CRITERIAID FROM ProfileAssociation GROUP BY PROFILEID,CRITERIAID) AS temp GROUP BY PROFILEID HAVING (COUNT(CRITERIAID)=1)";
            stmt1 = connect.createStatement();
            rs = stmt.executeQuery(singleProfQry);
            while (rs.next()) 
            {
                singleProfList.add(rs.getLong(1));
            }
            LOG.log(Level.INFO, "Profiles that are associated to Single Criteria : " + singleProfList);
            Object[] singleProfilesArr = singleProfList.toArray();
            // Device-specific profiles are migrated first; both calls get the same ID array read
            // before either one changes the data.
            migrateDeviceSpecificProfiles(singleProfilesArr);
            migrateGlobalProfiles(singleProfilesArr);
            printNotificationProfileCount();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try 
            {
                if (rs != null) 
                {
                    rs.close();
                }
                if (debugRS != null)
                {
                    debugRS.close();
                }
                if (debugStmt != null)
                {
                    debugStmt.close();
                }
                if (stmt != null) 
                {
                    stmt.close();
                }
                if (stmt1 != null) {
                    stmt1.close();
                }
                if (connect != null) {
                    connect.close();
                }
            } 
            catch (Exception ex) 
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void executeRevert(Hashtable hash) 
    {
    }

    /**
     * Opens its own connection, separate from the one in executeUpdate, and closes it in the
     * finally block.
     */
    private void printNotificationProfileCount() 
    {
        Connection connect = null;
        java.sql.Statement stmt = null;
        ResultSet rs = null;
        try {
            connect = DBConnection.getInstance().getDatabaseConnection();
            stmt = connect.createStatement();
            // The two scalar subqueries put all three table counts into a single result row, so
            // only the first row is read.
            String query = "SELECT COUNT(PROFILEID) AS COUNT1, (SELECT COUNT(CRITERIAID) FROM ProfileCriteria) AS COUNT2, (SELECT COUNT(ID) FROM ProfileAssociation) AS COUNT3 FROM NOTIFICATIONPROFILE";
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                LOG.log(Level.INFO, "Notification Profile Migration :: History Data :: NotificationProfile table count : {0}, ProfileCriteria table count : {1},  ProfileAssociation table count : {2}", new Object[]{rs.getInt(1), rs.getInt(2), rs.getInt(3)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (connect != null) {
                    connect.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds one query rooted at ProfileCriteria that pulls rows from every table a profile
     * touches, so the callers can look up association, profile, time window and action rows in
     * memory by their related row.
     */
    private DataObject getNPMigrationDO(Criteria criteria, Object[] singleProfilesArr) throws Exception {
        List criteriaColmnsList = Arrays.asList(new Column("ProfileCriteria", "CRITERIAID"),
                new Column("ProfileCriteria", "CRITERIANAME"));
        SelectQuery sq = new SelectQueryImpl(new Table("ProfileCriteria"));
        sq.addSelectColumns(criteriaColmnsList);
        // Selecting every column of each joined table puts full rows in the DataObject, which the
        // callers copy with setAll(getValues()).
        sq.addSelectColumn(new Column("ProfileAssociation", "*"));
        sq.addSelectColumn(new Column("NotificationProfile", "*"));
        sq.addSelectColumn(new Column("NotificationTimeWindow", "*"));
        sq.addSelectColumn(new Column("NotificationProfile_PIDX", "*"));
        sq.addSelectColumn(new Column("RunCommandProfile", "*"));
        sq.addSelectColumn(new Column("RunProgramProfile", "*"));
        sq.addSelectColumn(new Column("EMailProfile", "*"));
        sq.addSelectColumn(new Column("SMSProfile", "*"));
        sq.addSelectColumn(new Column("ModemSMSProfile", "*"));
        sq.addSelectColumn(new Column("LogTicket", "*"));
        sq.addSelectColumn(new Column("WebAlarmProfile", "*"));
        sq.addSelectColumn(new Column("WebAlarmProfileUserDetails", "*"));
        sq.addSelectColumn(new Column("IPSLAUserSelectedProfile", "*"));
        sq.addSelectColumn(new Column("TwitterProfile", "*"));
        sq.addSelectColumn(new Column("SYSLOGPROFILE", "*"));
        sq.addSelectColumn(new Column("TRAPPROFILE", "*"));
        sq.addSelectColumn(new Column("URLEMailProfile", "*"));
        sq.addJoin(new Join("ProfileCriteria", "ProfileAssociation",
                new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"},
                2));
        // Besides matching PROFILEID, this join keeps only profiles in singleProfilesArr and adds
        // a condition on ACTIONNAME against "Run Book".
        sq.addJoin(new Join(
                "ProfileAssociation",
                "NotificationProfile",
                new Criteria(new Column("ProfileAssociation", "PROFILEID"),
                new Column("NotificationProfile", "PROFILEID"),
                0)
                .and(new Column("NotificationProfile", "PROFILEID"), singleProfilesArr, 9)
                .and(new Column("NotificationProfile", "ACTIONNAME"), "Run Book", 1),
                2));
        // The time window and action tables use join type 1, while the association, profile and
        // PIDX joins use type 2.
        sq.addJoin(new Join("NotificationProfile", "NotificationTimeWindow",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        // The PIDX join also compares TABLE_NAME with "NotificationProfile"; the TABLE_NAME values
        // it returns are later used as table names to find each profile's action rows.
        sq.addJoin(new Join(
                "NotificationProfile",
                "NotificationProfile_PIDX",
                new Criteria(new Column("NotificationProfile", "PROFILEID"),
                new Column("NotificationProfile_PIDX", "PROFILEID"),
                0)
                .and(new Column("NotificationProfile_PIDX", "TABLE_NAME"), "NotificationProfile", 1),
                2));
        sq.addJoin(new Join("NotificationProfile", "RunCommandProfile",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "RunProgramProfile",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "EMailProfile",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "SMSProfile",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "ModemSMSProfile",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "LogTicket",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "WebAlarmProfile",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "WebAlarmProfileUserDetails",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "IPSLAUserSelectedProfile",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "TwitterProfile",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "SYSLOGPROFILE",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "TRAPPROFILE",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        sq.addJoin(new Join("NotificationProfile", "URLEMailProfile",
                new String[]{"PROFILEID"}, new String[]{"PROFILEID"},
                1));
        // The caller's criteria on CRITERIANAME decides which criteria rows, and therefore which
        // profiles, are loaded.
        sq.setCriteria(criteria);
        return DataAccess.get(sq);
    }

    /**
     * This migrates the Notification profiles that are applied to one device
     * (or more than one interface of the same device). A new NP is created for
     * each device criteria and the association is moved to it.
     *
     * @param singleProfilesArr - list of profiles whose Profile Criteria size
     * is 1 .
     * @throws Exception
     */
    private void migrateDeviceSpecificProfiles(Object[] singleProfilesArr) throws Exception {
        // Same column and value as in migrateGlobalProfiles, but with a different operator code,
        // so each migration reads its own set of criteria.
        Criteria criteria = new Criteria(new Column("ProfileCriteria", "CRITERIANAME"),
                "GLOBAL", 1);
        DataObject nonGlobalDO = getNPMigrationDO(criteria, singleProfilesArr);

        LOG.log(Level.INFO, "Device Specific Notification Profiles DataObject : " + nonGlobalDO);

        if (nonGlobalDO.isEmpty()) {
            return;
        }
        Iterator<Row> critItr = nonGlobalDO.getRows("ProfileCriteria");

        Map<Long, String> criteriaNameMap = new HashMap<Long, String>();
        while (critItr.hasNext()) {
            Row critRow = critItr.next();
            // The device name drops the text after the last underscore: "router1_eth0" gives
            // "router1", "a_b_c" gives "a_b", and a name with no underscore is used whole.
            String criteriaName = critRow.get("CRITERIANAME").toString();
            String deviceName = criteriaName;
            if (criteriaName.indexOf("_") != -1) {
                deviceName = criteriaName.substring(0, criteriaName.lastIndexOf("_"));
            }
            // Create the new profile for this criteria
            Row profAssoRow = nonGlobalDO.getRow("ProfileAssociation", critRow);
            Row notifProfRow = nonGlobalDO.getRow("NotificationProfile",
                    new Criteria(new Column("NotificationProfile", "PROFILEID"),
                    profAssoRow.get("PROFILEID"), 0));
            String profileName = (String) notifProfRow.get("PROFILENAME");
            Row newProfRow = new Row("NotificationProfile");
            // The new name joins the old profile name and the device name, so "Mail" for "router1"
            // becomes "Mail_router1".
            newProfRow.set("PROFILENAME", profileName + "_" + deviceName);
            newProfRow.set("ACTIONNAME", notifProfRow.get("ACTIONNAME"));
            nonGlobalDO.addRow(newProfRow);

            // Migrate Profile Actions
            Iterator<Row> npActionTablesItr = nonGlobalDO.getRows("NotificationProfile_PIDX", notifProfRow);
            // Each PIDX row names one action table; every row of that table for the old profile is
            // copied with its PROFILEID set to the new profile.
            while (npActionTablesItr.hasNext()) {
                Row npActionRow = npActionTablesItr.next();
                String npActionTableName = (String) npActionRow.get("TABLE_NAME");
                Iterator<Row> actionTblItr = nonGlobalDO.getRows(npActionTableName, notifProfRow);
                while (actionTblItr.hasNext()) {
                    Row npActionTableRow = actionTblItr.next();
                    Row npActionTableNewRow = new Row(npActionTableName);
                    npActionTableNewRow.setAll(npActionTableRow.getValues());
                    npActionTableNewRow.set("PROFILEID", newProfRow.get("PROFILEID"));
                    nonGlobalDO.addRow(npActionTableNewRow);
                }
            }

            // Migrate Profile Association
            Iterator<Row> assoItr = nonGlobalDO.getRows("ProfileAssociation", critRow);
            // Association rows are moved, not copied: the old profile loses these associations and
            // the new one takes them over.
            while (assoItr.hasNext()) {

                profAssoRow = assoItr.next();
                profAssoRow.set("PROFILEID", newProfRow.get("PROFILEID"));
                nonGlobalDO.updateRow(profAssoRow);
            }

            // Add to map to update later
            criteriaNameMap.put((Long) critRow.get("CRITERIAID"), deviceName);

            // Copy Notification Profile Time Window
            Row notifTWRow = nonGlobalDO.getRow("NotificationTimeWindow", notifProfRow);
            // A time window is copied only when the old profile has one; the new profile gets its
            // own row and the old row stays.
            if (notifTWRow != null) {
                Row newTWRow = new Row("NotificationTimeWindow");
                newTWRow.setAll(notifTWRow.getValues());
                newTWRow.set("PROFILEID", newProfRow.get("PROFILEID"));
                nonGlobalDO.addRow(newTWRow);
            }

            // Update IPSLAUserSelectedProfile
            Row ipslaRow = nonGlobalDO.getRow("IPSLAUserSelectedProfile", notifProfRow);
            // The IPSLA row is repointed to the new profile instead of being copied, so it leaves
            // the old profile.
            if (ipslaRow != null) {
                ipslaRow.set("PROFILEID", newProfRow.get("PROFILEID"));
                nonGlobalDO.updateRow(ipslaRow);
            }
        }
        LOG.log(Level.INFO, "Device Specific Notification Profiles DataObject After Migration : " + nonGlobalDO);
        // The first update writes the new profiles and moved rows; the returned DataObject is used
        // for renaming because the criteria names need the PROFILEID values as stored.
        DataObject updatedDO = DataAccess.update(nonGlobalDO);
        Iterator<Row> updatedItr = updatedDO.getRows("ProfileCriteria");
        while (updatedItr.hasNext()) {
            Row criteriaRow = updatedItr.next();
            Row profAssoRow = updatedDO.getRow("ProfileAssociation", criteriaRow);
            String deviceName = criteriaNameMap.get((Long) criteriaRow.get("CRITERIAID"));
            // Criteria not handled in the loop above have no map entry, so their name falls back
            // to the association row's AGENT value.
            if(deviceName==null)
            {    
                deviceName = profAssoRow.get("AGENT").toString();
            }
            // Names become device name, underscore and profile ID, so device "router1" with
            // profile 305 gives "router1_305".
            criteriaRow.set("CRITERIANAME", deviceName + "_" + profAssoRow.get("PROFILEID"));
            updatedDO.updateRow(criteriaRow);
        }
        // A second update is needed because the names depend on data that is only final after the
        // first update.
        DataAccess.update(updatedDO);
        LOG.log(Level.INFO, "Device Specific Notification Profiles DataObject After Updating CriteriaName : " + updatedDO);
    }

    /**
     * This migrates all the Notification Profiles which are associated to
     * Global Criteria. The first criteria of a profile name keeps the profile;
     * every further one gets a numbered child profile.
     */
    private void migrateGlobalProfiles(Object[] singleProfilesArr) throws Exception {
        // The criteria handled here are the global ones; unlike device-specific profiles, the
        // first one of each name keeps its profile.
        Criteria criteria = new Criteria(new Column("ProfileCriteria", "CRITERIANAME"),
                "GLOBAL", 0);
        DataObject globalDO = getNPMigrationDO(criteria, singleProfilesArr);

        LOG.log(Level.INFO, "Global Notification Profiles DataObject : " + globalDO);

        if (globalDO.isEmpty()) {
            return;
        }
        Iterator<Row> critItr = globalDO.getRows("ProfileCriteria");

        // Counts how many criteria have been seen per profile name so far, which is used to number
        // each extra copy.
        Map<String, Integer> profileNamingMap = new HashMap<String, Integer>();
        String newProfileNameAppendStr = null;
        while (critItr.hasNext()) {
            Row critRow = critItr.next();
            Row profAssoRow = globalDO.getRow("ProfileAssociation", critRow);
            Row notifProfRow = globalDO.getRow("NotificationProfile",
                    new Criteria(new Column("NotificationProfile", "PROFILEID"),
                    profAssoRow.get("PROFILEID"), 0));
            String profileName = (String) notifProfRow.get("PROFILENAME");
            // The first criterion of each name is skipped and keeps the original profile with its
            // associations and actions unchanged.
            if (profileNamingMap.get(profileName) == null) {
                profileNamingMap.put(profileName, 1);
                continue;
            } else {
                int numberToBeAppended = profileNamingMap.get(profileName);
                profileNamingMap.put(profileName, numberToBeAppended + 1);
                // The number is the count before incrementing, so "Mail" seen three times gives
                // "Mail", "Mail(1)" and "Mail(2)".
                profileName = profileName + "(" + numberToBeAppended + ")";
            }

            // Create the new profile
            Row newProfRow = new Row("NotificationProfile");
            newProfRow.set("PROFILENAME", profileName);
            newProfRow.set("ACTIONNAME", notifProfRow.get("ACTIONNAME"));
            globalDO.addRow(newProfRow);

            // Records the new profile as a child of the original one; this table is filled only in
            // the global migration.
            Row parentChildRow = new Row("ParentChildNPDetails");
            parentChildRow.set("CHILDPROFILEID", newProfRow.get("PROFILEID"));
            parentChildRow.set("PARENTPROFILEID", notifProfRow.get("PROFILEID"));
            globalDO.addRow(parentChildRow);
            // Migrate Profile Actions
            Iterator<Row> npActionTablesItr = globalDO.getRows("NotificationProfile_PIDX", notifProfRow);
            while (npActionTablesItr.hasNext()) {
                Row npActionRow = npActionTablesItr.next();
                String npActionTableName = (String) npActionRow.get("TABLE_NAME");
                // Unlike the device-specific loop, only one row per action table is copied here,
                // read with getRow.
                Row npActionTableRow = globalDO.getRow(npActionTableName, notifProfRow);
                Row npActionTableNewRow = new Row(npActionTableName);
                npActionTableNewRow.setAll(npActionTableRow.getValues());
                npActionTableNewRow.set("PROFILEID", newProfRow.get("PROFILEID"));
                globalDO.addRow(npActionTableNewRow);
            }
            // Migrate Profile Association
            Iterator<Row> assoItr = globalDO.getRows("ProfileAssociation", critRow);
            while (assoItr.hasNext()) {
                profAssoRow = assoItr.next();
                profAssoRow.set("PROFILEID", newProfRow.get("PROFILEID"));
                globalDO.updateRow(profAssoRow);
            }
            // Copy Notification Profile Time Window
            Row notifTWRow = globalDO.getRow("NotificationTimeWindow", notifProfRow);
            if (notifTWRow != null) {
                Row newTWRow = new Row("NotificationTimeWindow");
                newTWRow.setAll(notifTWRow.getValues());
                newTWRow.set("PROFILEID", newProfRow.get("PROFILEID"));
                globalDO.addRow(newTWRow);
            }
            // Copy IPSLAUserSelectedProfile
            Row ipslaRow = globalDO.getRow("IPSLAUserSelectedProfile", notifProfRow);
            // The IPSLA row is copied for the child profile, so the parent keeps its own row,
            // unlike the device-specific move.
            if (ipslaRow != null) {
                Row newIpslaRow = new Row("IPSLAUserSelectedProfile");
                newIpslaRow.setAll(ipslaRow.getValues());
                newIpslaRow.set("PROFILEID", newProfRow.get("PROFILEID"));
                globalDO.addRow(newIpslaRow);
            }
        }
        LOG.log(Level.INFO, "Global Notification Profiles DataObject After Migration : " + globalDO);
        // A single update writes the child profiles, the parent-child rows, the copied action,
        // window and IPSLA rows and the moved associations.
        DataAccess.update(globalDO);
    }
}
