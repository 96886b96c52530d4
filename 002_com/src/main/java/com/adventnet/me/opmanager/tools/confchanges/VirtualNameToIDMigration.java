/*
 * Rewrites the virtual-infrastructure rows in PolledData and VIThreshold so that they point to
 * numeric entity IDs instead of entity names, and then repairs the data around that change.
 * executeUpdate sets the order: retrieveESXList fills the shared esxHostIDList and ends the run
 * when it stays empty, removeStaleVirtualDevice prunes VIEntity, performEntityNameToIDMigration
 * rewrites names as IDs, removeStalePollAndThreshEntries deletes rows left unmapped, and
 * validatePollAndThreshTables inserts any polls and thresholds that are missing. All reads go
 * through retrieveFromDB, which turns each row into a map keyed by column label. All writes go
 * through executeQueryList, which keeps running after a statement fails. The isMySql flag, set
 * once, picks the SQL dialect for every dialect-specific statement.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.store.relational.RelationalUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VirtualNameToIDMigration implements DBMigrationIfc
{
    /**
     * Set once in the constructor. True selects MySQL syntax (MODIFY, REGEXP, concat, casts to
     * signed); false selects the other branch (ISNUMERIC, CAST AS VARCHAR, named default
     * constraints, casts to BIGINT).
     */
    private boolean isMySql;
    /**
     * Prepended to every console line, so that all output from this migration can be found
     * together.
     */
    private final String logPrefix = "VMware Migration (Name to ID) : ";
    /**
     * Static, so every instance shares it. retrieveESXList appends ENTITY_IDs of hosts that are
     * mapped to an ESXServer managed object, and validatePollAndThreshTables turns the list into
     * the VHOST_ID filter for its gap-filling queries.
     */
    private static List<Long> esxHostIDList = new ArrayList<Long>(10);

    public VirtualNameToIDMigration()
    {
        // The comparison ignores case, so "mysql" matches as well; any other reported database
        // type falls into the non-MySQL branches.
        this.isMySql = DBConnection.getInstance().getDatabaseType().equalsIgnoreCase("MYSQL");
    }

    @Override
    public void executeRevert(Hashtable params)
    {
        // Only fills the host list. No revert statements run after it, whether or not hosts were
        // found.
        if (retrieveESXList() == -1) {
            return ;
        }
    }

    @Override
    public void executeUpdate(Hashtable params)
    {
        // A -1 result means no host is mapped, and the run stops before any table is touched.
        if (retrieveESXList() == -1) {
            return ;
        }
        // Runs before the name-to-ID updates, so that each positive MO_ID maps to as few VIEntity
        // rows as possible when the scalar subqueries in the migration look entities up.
        this.removeStaleVirtualDevice();
        // When any migration statement fails, the cleanup and gap-filling steps are skipped.
        // removeStalePollAndThreshEntries deletes PolledData rows whose NAME is not an entity ID,
        // so it would wipe rows that a failed update left holding names.
        if (!this.performEntityNameToIDMigration()) {
            return ;
        }
        // Deletion comes before validation so that the "not in PolledData/VIThreshold" checks see
        // only mapped rows; polls and thresholds removed here can then be re-created with ID-based
        // names.
        this.removeStalePollAndThreshEntries();
        this.validatePollAndThreshTables();
    }

    /**
     * Returns -1 when the shared list is empty after this query and 0 otherwise. The check covers
     * everything the static list has gathered, not just this query's rows. retrieveFromDB swallows
     * query errors, so a failed query adds nothing.
     */
    private int retrieveESXList()
    {
        // Only host entities whose MO_ID points to an existing ManagedObject of TYPE 'ESXServer'
        // qualify; MO_ID > 0 excludes unmapped entries.
        String qry = "select ENTITY_ID from VIEntityMOMap join ManagedObject on MO_ID = MOID and MO_ID > 0 and TYPE = 'ESXServer'";
        List<Map> hostList = this.retrieveFromDB(qry);
        if (hostList.size()>0) {
            for (Map<String,Long> hostRow : hostList) {
                esxHostIDList.add(hostRow.get("ENTITY_ID"));
            }
        }
        if (esxHostIDList.size() == 0) {
            System.out.println(this.logPrefix + " : No VMware Host added, skipping this migration.");
            return -1;
        }
        return 0;
    }
    /**
     * Collects delete statements and runs them in one call to executeQueryList, in list order. It
     * first removes entities whose managed object no longer exists, then the extra entities
     * sharing one MO_ID, then hosts and VMs that have no property row.
     */
    private void removeStaleVirtualDevice()
    {
        List<String> staleQueries = new ArrayList<String>(10);
        // Removes VIEntity rows whose map entry points to a positive MO_ID that is no longer in
        // ManagedObject.
        staleQueries.add("delete from VIEntity where ENTITY_ID in (select ENTITY_ID from VIEntityMOMap where MO_ID not in (select MOID from ManagedObject) and MO_ID > 0)");
        // MAX(MO_ID) grouped by MO_ID is the MO_ID itself, so the subquery yields each positive
        // MO_ID mapped more than once. Ordering by MO_ID and then ENTITY_ID keeps each device's
        // rows next to each other, which the loop below needs to find group boundaries.
        String dupMOIDQry = "select vimap.ENTITY_ID as ENTITY_ID, MO_ID, ENTITY_NAME, ENTITY_TYPE from VIEntityMOMap vimap join VIEntity vie on vie.ENTITY_ID = vimap.ENTITY_ID where MO_ID in (select MAX(MO_ID) from VIEntityMOMap where MO_ID > 0 group by MO_ID having count(*) > 1) order by vimap.MO_ID, vimap.ENTITY_ID";
        List<Map> dupVirtualMOList = this.retrieveFromDB(dupMOIDQry);
        if (dupVirtualMOList.size() > 0) {
            System.out.println(this.logPrefix + "Duplicated MO entries in VirtualDevice : " + dupVirtualMOList);
            Map<Long, List<Long>> multiMOVirtualDeviceMap = new HashMap<Long, List<Long>>(5);
            List<Long> entityIDsMappedToOneDevice = new ArrayList<Long>();
            // -1 marks that no group has started yet, so the first row never triggers a flush.
            Long moID = -1L;
            String entityType = "";
            Set<Long> staleEntityIDSet = new HashSet<Long>(10);
            for (Map viEntityRow : dupVirtualMOList) {
                // A change of MO_ID means the previous group is complete. For example, rows (MO 5,
                // E 11), (5, 12), (7, 20), (7, 21) flush [11, 12] when (7, 20) arrives; [20, 21]
                // is flushed after the loop. entityType is taken from the last row read in the
                // group.
                if (moID != -1L && ! moID.equals((Long)viEntityRow.get("MO_ID"))) {
                    // identifyStaleIDs returns the same list object it was given, so addAll must
                    // copy the IDs into the set before clear() empties that list.
                    staleEntityIDSet.addAll(this.identifyStaleIDs(entityIDsMappedToOneDevice, entityType));
                    entityIDsMappedToOneDevice.clear();
                }
                moID = ((Long)viEntityRow.get("MO_ID"));
                entityType = ((String)viEntityRow.get("ENTITY_TYPE"));
                entityIDsMappedToOneDevice.add((Long)viEntityRow.get("ENTITY_ID"));
            }
            // Flushes the last group, which no later MO_ID change could trigger.
            if (entityIDsMappedToOneDevice.size() > 0) {
                staleEntityIDSet.addAll(this.identifyStaleIDs(entityIDsMappedToOneDevice, entityType));
            }
            // The set drops duplicates. getCommaSeperated joins the bare numbers and returns null
            // for an empty set, in which case no delete is added.
            String staleCondition = getCommaSeperated(new ArrayList(staleEntityIDSet), Boolean.FALSE);
            if (staleCondition != null) {
                staleQueries.add("delete from VIEntity where ENTITY_ID in (" + staleCondition + ")");
            }
        }
        // Host and VM entities that have no row in their property table are removed regardless of
        // mapping.
        staleQueries.add("delete from VIEntity where ENTITY_ID not in (select VHOST_ID from VHostProps) and ENTITY_TYPE = 'HostSystem'");
        staleQueries.add("delete from VIEntity where ENTITY_ID not in (select VM_ID from VMProperties) and ENTITY_TYPE = 'VirtualMachine'");
        this.executeQueryList(staleQueries);
    }

    /**
     * Keeps one entity of a duplicated device and returns the others, removing the kept ID from
     * the given list in place. The kept ID is the one with the most rows in the newest hourly
     * stats archive for its type. When no archive or no stats rows are found, the highest
     * ENTITY_ID is kept, because callers pass IDs in ascending order.
     */
    private List identifyStaleIDs(List<Long> entityIDsMappedToOneDevice, String entityType) {
        String tableName = "";
        String entityIdColName = "";
        if ("HostSystem".equals(entityType)) {
            tableName = "VHostStatsHourly";
            entityIdColName = "VHOST_ID";
        }
        else if ("VirtualMachine".equals(entityType)) {
            tableName = "VMStatsHourly";
            entityIdColName = "VM_ID";
        }
        // FROMTIME DESC puts the newest archive table first; only that row is used.
        final String statsTableRetrieveQry = "select ARCHIVETABLENAME from MetaTable where LOOKUPTABLENAME = '" + tableName + "' order by FROMTIME DESC";
        List<Map> statsTableList = this.retrieveFromDB(statsTableRetrieveQry);
        long retainEntityID = -1L;
        if (statsTableList.size() > 0) {
            final String archiveTableName = (String) statsTableList.get(0).get("ARCHIVETABLENAME");
            final String dupMOEntityIDs = getCommaSeperated(entityIDsMappedToOneDevice, Boolean.FALSE);
            if (archiveTableName != null) {
                // Counts stats rows per candidate ID; ordering by TOTAL DESC puts the best-covered
                // entity first. For example, 11 with 40 rows and 12 with 3 rows keeps 11, and [12]
                // is returned as stale.
                String statsDistributionQry = "select max(" + entityIdColName + ") AS ENTITY_ID, count(*) as TOTAL  from " + archiveTableName + " where " + entityIdColName + " in (" + dupMOEntityIDs + ") group by " + entityIdColName + " order by TOTAL DESC";
                List<Map> statsCount = this.retrieveFromDB(statsDistributionQry);
                if (statsCount.size() > 0) {
                    // Parses through toString, so any numeric type the driver returns for the
                    // aggregate becomes a long.
                    retainEntityID = new Long(statsCount.get(0).get("ENTITY_ID").toString());
                }
            }
        }
        if (retainEntityID != -1L) {
            // The long argument cannot narrow to int, so it boxes to Long and remove(Object) runs,
            // removing the matching ID rather than an index.
            entityIDsMappedToOneDevice.remove(retainEntityID);
        }
        else {
            // Fallback: removes the last element, the highest ENTITY_ID. For example, [11, 12]
            // keeps 12 and returns [11].
            retainEntityID = entityIDsMappedToOneDevice.remove(entityIDsMappedToOneDevice.size()-1);
        }
        System.out.println(this.logPrefix + "Retaininig the entityID in duplicated MOs : " + retainEntityID + " : type : " + entityType);
        return entityIDsMappedToOneDevice;
    }

    /**
     * Joins list elements with commas for use in SQL IN lists and returns null for a null or empty
     * list, which callers check. With isString false, [1, 2, 3] becomes "1,2,3". With isString
     * true, each value is quoted and embedded quotes are doubled, so O'Neil becomes 'O''Neil'.
     */
    public static String getCommaSeperated(final List list, final boolean isString) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int size = list.size(), i = 0; i < size; ++i) {
            if (isString) {
                sb.append("'" + String.valueOf(list.get(i)).replace("'", "''") + "'");
            }
            else {
                sb.append(list.get(i));
            }
            // The comma goes only between elements, so no trailing separator is left.
            if (i < size - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Builds an ordered list of updates and runs it at once, returning false if any statement
     * failed. Before each update that matches by name, subQueryFailingExcludeCondition turns
     * ambiguous names into an exclusion clause, so the scalar subquery matches at most one row per
     * name. Name-based passes over the property tables come first, then the INSTANCE_ID column
     * change, then passes keyed on VIEntityMOMap.ENTITY_NAME, then datastores and thresholds, and
     * finally a fallback by MOID.
     */
    private boolean performEntityNameToIDMigration() {
        List<String> queriesToExecuteList = new ArrayList<String>();
        // A VM name repeated under the same host is ambiguous. If "web" appears twice, the
        // condition becomes " WHERE VM_NAME not in  ('web') " and forms the WHERE clause of the
        // inner IN subquery below.
        String subQueryValidation = "select VM_NAME from VMProperties group by VM_NAME, VHOST_ID having count(*) > 1";
        String condition = subQueryFailingExcludeCondition(subQueryValidation, "VM_NAME", " WHERE VM_NAME not in ");
        // Rows that pass the outer filter but whose subquery matches nothing get a NULL NAME under
        // SQL scalar-subquery rules; removeStalePollAndThreshEntries later deletes those through
        // its "NAME is NULL" clause.
        queriesToExecuteList.add(
            // update PolledData for the VM's for VI devices
            "UPDATE PolledData SET PolledData.NAME = ( "
            + "SELECT vm.VM_ID "
            + "FROM VMProperties vm "
            + "join VHostProps vh on vh.VHOST_ID = vm.VHOST_ID "
            + "join VIEntityMOMap on ENTITY_ID = vm.VM_ID and MO_ID > 0 "
            + "WHERE vm.VM_NAME = PolledData.PARENTOBJ "
            + "and PolledData.DNSNAME = vh.VHOST_DNS_NAME "
            + ") WHERE PolledData.COMMUNITY='VirtualMachine' and PolledData.PROTOCOL = 'VIWebService' and PolledData.PARENTOBJ IN "
            + "(SELECT VM_NAME FROM VMProperties join VIEntityMOMap on ENTITY_ID = VM_ID " + condition + " )"
          );
        // Host names repeated for the same DNS name are ambiguous and excluded in the same way.
        subQueryValidation = "select VHOST_NAME from VHostProps group by VHOST_NAME, VHOST_DNS_NAME having count(*) > 1";
        condition = subQueryFailingExcludeCondition(subQueryValidation, "VHOST_NAME", " WHERE VHOST_NAME not in ");
        // Host polls are matched under both the VIWebService and VI_SPOLL protocols, while VM
        // polls only use VIWebService.
        queriesToExecuteList.add(
            // update PolledData for the vHost's for VI devices
            "UPDATE PolledData SET PolledData.NAME = ( "
            + "SELECT vh.VHOST_ID "
            + "FROM VHostProps vh "
            + "join VIEntityMOMap on ENTITY_ID = vh.VHOST_ID and MO_ID > 0 "
            + "WHERE vh.VHOST_NAME = PolledData.PARENTOBJ "
            + "and PolledData.DNSNAME = vh.VHOST_DNS_NAME "
            + ") WHERE PolledData.COMMUNITY='HostSystem' and PolledData.PROTOCOL in ('VIWebService', 'VI_SPOLL') "
            + "and PolledData.PARENTOBJ IN ( SELECT VHOST_NAME FROM VHostProps " + condition + " )"
          );

        // Any ENTITY_NAME that appears more than once in the map is excluded; both
        // ENTITY_NAME-based passes below reuse this one condition.
        subQueryValidation = "select ENTITY_NAME from VIEntityMOMap group by ENTITY_NAME having count(*) > 1";
        condition = subQueryFailingExcludeCondition(subQueryValidation, "ENTITY_NAME", " WHERE ENTITY_NAME not in ");
        // INSTANCE_ID becomes BIGINT NOT NULL with default -1 before the later statements copy
        // numeric ENTITY_NAME values into it.
        if (this.isMySql) {
            queriesToExecuteList.add(
                    // Update the Default Value.
                    "ALTER TABLE VIThreshold MODIFY INSTANCE_ID BIGINT NOT NULL DEFAULT -1"
              );
        }
        else {
            // The non-MySQL sequence drops the named default, changes the column type and then
            // re-adds the default, so the three statements must stay in this order.
            queriesToExecuteList.add("ALTER TABLE VIThreshold DROP CONSTRAINT INSTANCE_ID_DF");
            queriesToExecuteList.add("ALTER TABLE VIThreshold ALTER COLUMN INSTANCE_ID BIGINT NOT NULL");
            queriesToExecuteList.add("ALTER TABLE  VIThreshold ADD CONSTRAINT INSTANCE_ID_DF DEFAULT -1 FOR INSTANCE_ID");
        }

        // Second VM pass: matches PARENTOBJ against the map's ENTITY_NAME for VirtualMachine
        // entities, not against VMProperties.VM_NAME.
        queriesToExecuteList.add(
            // update PolledData for the VM's for VI devices using vi entity table
            "UPDATE PolledData SET PolledData.NAME = ( "
            + "SELECT vm.VM_ID "
            + "FROM VMProperties vm "
            + "join VHostProps vh on vh.VHOST_ID = vm.VHOST_ID "
            + "join VIEntityMOMap on ENTITY_ID = vm.VM_ID and MO_ID > 0 "
            + "WHERE ENTITY_NAME = PolledData.PARENTOBJ "
            + "and PolledData.DNSNAME = vh.VHOST_DNS_NAME "
            + ") WHERE PolledData.COMMUNITY = 'VirtualMachine' and PolledData.PROTOCOL = 'VIWebService' "
            + "and PolledData.PARENTOBJ IN ( "
            + "SELECT vim.ENTITY_NAME "
            + "FROM VIEntityMOMap vim "
            + "join VIEntity vi on vi.ENTITY_ID = vim.ENTITY_ID and vi.ENTITY_TYPE = 'VirtualMachine' "
            + "join VMProperties on VM_ID = vim.ENTITY_ID " + condition + " )"
        );
        queriesToExecuteList.add(
            // update PolledData for the vHost's for VI devices using vi entity table
            "UPDATE PolledData SET PolledData.NAME = ( "
            + "SELECT VHOST_ID "
            + "FROM VHostProps "
            + "join VIEntityMOMap on ENTITY_ID = VHOST_ID and MO_ID > 0 "
            + "WHERE ENTITY_NAME = PolledData.PARENTOBJ "
            + "and PolledData.DNSNAME = VHOST_DNS_NAME "
            + ") WHERE PolledData.COMMUNITY = 'HostSystem' and PolledData.PROTOCOL in ('VIWebService', 'VI_SPOLL') "
            + "and PolledData.PARENTOBJ IN ( "
            + "SELECT vim.ENTITY_NAME "
            + "FROM VIEntityMOMap vim "
            + "join VIEntity vi on vi.ENTITY_ID = vim.ENTITY_ID and vi.ENTITY_TYPE = 'HostSystem' " + condition + " )"
        );
        // Each duplicated datastore name under one host is turned into a candidate poll name with
        // the '_300' suffix. The column alias is the key the exclusion builder reads back, so for
        // "ds1" the condition becomes " and PolledData.NAME not in  ('ds1_300') ".
        if (this.isMySql) {
            subQueryValidation = "select concat(DATASTORE_NAME, '_300') as 'PolledData.NAME' from VDatastoreProps group by VHOST_ID, DATASTORE_NAME having count(*) > 1";
        }
        else {
            subQueryValidation = "select DATASTORE_NAME + '_300' as 'PolledData.NAME' from VDatastoreProps group by VHOST_ID, DATASTORE_NAME having count(*) > 1";
        }
        condition = subQueryFailingExcludeCondition(subQueryValidation, "PolledData.NAME", " and PolledData.NAME not in ");
        if (this.isMySql) {
            // Matches a poll whose NAME is the datastore name, an underscore and the poll PERIOD;
            // with PERIOD 60, "ds1" matches NAME "ds1_60". In Java source "\\_" yields \_ in SQL,
            // which MySQL's default escape reads as a literal underscore.
            queriesToExecuteList.add(
                    // update PolledData for the Datastore's for VI devices
                    "UPDATE PolledData SET PolledData.NAME=( "
                    + "SELECT VDATASTORE_ID "
                    + "FROM VDatastoreProps vd "
                    + "join VHostProps vh on vh.VHOST_ID = vd.VHOST_ID "
                    + "join VIEntityMOMap on ENTITY_ID = vh.VHOST_ID and MO_ID > 0 "
                    + "WHERE PolledData.PARENTOBJ = vh.VHOST_NAME "
                    + "and PolledData.DNSNAME = vh.VHOST_DNS_NAME "
                    + "and PolledData.NAME = concat(vd.DATASTORE_NAME,'_',PolledData.PERIOD) "
                    + ") WHERE PolledData.COMMUNITY='DataStore' and PolledData.PROTOCOL = 'VIWebService' "
                    + "and PolledData.NAME like '%\\_%'" + condition
            );
        }
        else {
            // Same match built with + and a VARCHAR cast; this dialect needs the explicit ESCAPE
            // '\' clause so that \_ matches a literal underscore.
            queriesToExecuteList.add(
                    // update PolledData for the Datastore's for VI devices
                    "UPDATE PolledData SET PolledData.NAME=( "
                    + "SELECT VDATASTORE_ID "
                    + "FROM VDatastoreProps vd "
                    + "join VHostProps vh on vh.VHOST_ID = vd.VHOST_ID "
                    + "join VIEntityMOMap on ENTITY_ID = vh.VHOST_ID and MO_ID > 0 "
                    + "WHERE PolledData.PARENTOBJ = vh.VHOST_NAME "
                    + "and PolledData.DNSNAME = vh.VHOST_DNS_NAME "
                    + "and PolledData.NAME = vd.DATASTORE_NAME + '_' + cast(PolledData.PERIOD as varchar) "
                    + ") WHERE PolledData.COMMUNITY='DataStore' and PolledData.PROTOCOL = 'VIWebService' "
                    + "and PolledData.NAME like '%\\_%' ESCAPE '\\'" + condition
            );
        }
        // Host and VM thresholds are resolved by the (MOID, ENTITY_NAME) pair; names repeated
        // within one MO_ID are excluded.
        subQueryValidation = "select ENTITY_NAME from VIEntityMOMap group by ENTITY_NAME, MO_ID having count(*) > 1";
        condition = subQueryFailingExcludeCondition(subQueryValidation, "ENTITY_NAME", " and VIThreshold.ENTITY_NAME not in ");
        queriesToExecuteList.add(
                // update VIThreshold for VM's and Hosts for VI devices
                "UPDATE VIThreshold SET ENTITY = "
                + "(SELECT ENTITY_ID "
                + "FROM VIEntityMOMap "
                + "WHERE VIEntityMOMap.MO_ID = VIThreshold.MOID AND VIEntityMOMap.ENTITY_NAME = VIThreshold.ENTITY_NAME and VIEntityMOMap.MO_ID > 0) "
                + "WHERE (VIThreshold.TYPE = 'HostSystem' or VIThreshold.TYPE = 'VirtualMachine') " + condition
        );
        // No column name is passed, so each duplicate row becomes an AND group of both aliased
        // columns. For (ds1, 5), the result is " and not  ((VIThreshold.ENTITY_NAME = 'ds1' and
        // VIThreshold.MOID = 5)) "; further rows join with "or".
        subQueryValidation = "select DATASTORE_NAME AS 'VIThreshold.ENTITY_NAME', MO_ID AS 'VIThreshold.MOID' from VDatastoreProps join VIEntityMOMap on VHOST_ID = ENTITY_ID group by MO_ID, DATASTORE_NAME having count(*) > 1";
        condition = subQueryFailingExcludeCondition(subQueryValidation, null, " and not ");
        queriesToExecuteList.add(
                // update VIThreshold for Datastore for VI devices
                "UPDATE VIThreshold SET ENTITY = "
                + "( SELECT VDATASTORE_ID "
                + "FROM VDatastoreProps VD "
                + "JOIN VHostProps VH ON VD.VHOST_ID = VH.VHOST_ID "
                + "JOIN VIEntityMOMap VMO on VH.VHOST_ID = VMO.ENTITY_ID and VMO.MO_ID > 0 "
                + "WHERE VMO.MO_ID = VIThreshold.MOID "
                + "AND VD.DATASTORE_NAME = VIThreshold.ENTITY_NAME "
                + ") WHERE VIThreshold.TYPE='Datastore' " + condition
            );
        if (this.isMySql) {
            // Thresholds whose template has an INSTANCEKEY take INSTANCE_ID from ENTITY_NAME, but
            // only when the name is all digits, for example "42" but not "vm42".
            queriesToExecuteList.add(
                    "UPDATE VIThreshold SET "
                    + "INSTANCE_ID =  ENTITY_NAME "
                    + "WHERE THRESHOLDOID IN "
                    + "( SELECT THRESHOLDOID FROM VIThresholdTemplate WHERE INSTANCEKEY IS NOT NULL ) "
                    + "AND ENTITY_NAME REGEXP '^[0-9]+$'"
                    );
            // Fallback for threshold rows the name match left without an ENTITY: they take the
            // entity mapped to their MOID.
            queriesToExecuteList.add("UPDATE VIThreshold SET ENTITY = "
                    + "(SELECT ENTITY_ID FROM VIEntityMOMap WHERE MO_ID = MOID and MO_ID > 0) "
                    + "WHERE VIThreshold.TYPE != 'DataStore' "
                    + "AND ENTITY IS NULL"
                    );
        }
        else {
            // Same two statements in the other dialect, with ISNUMERIC standing in for the MySQL
            // digit-only REGEXP.
            queriesToExecuteList.add("UPDATE VIThreshold SET INSTANCE_ID =  ENTITY_NAME WHERE THRESHOLDOID IN ( SELECT THRESHOLDOID FROM VIThresholdTemplate WHERE INSTANCEKEY IS NOT NULL ) AND ISNUMERIC(ENTITY_NAME) = 1");
            queriesToExecuteList.add("UPDATE VIThreshold SET ENTITY = (SELECT ENTITY_ID FROM VIEntityMOMap WHERE VIEntityMOMap.MO_ID = VIThreshold.MOID and VIEntityMOMap.MO_ID > 0) WHERE VIThreshold.TYPE != 'DataStore' AND ENTITY IS NULL");
        }
        // True only when every statement in the list ran without an exception.
        return this.executeQueryList(queriesToExecuteList);
    }

    // Builds a condition excluding the values (or column/value combinations) returned by the validation sub query
    private String subQueryFailingExcludeCondition(String subQuery, String excludeColumnName, String prefix) {
        // Returns an empty string when the validation query yields no rows, so the caller's
        // statement is left unchanged. Exceptions are printed, not rethrown.
        String condition = "";
        try {
            List<Map> subQueryResult = this.retrieveFromDB(subQuery);
            if (subQueryResult.size() > 0) {
                boolean reset = Boolean.FALSE;
                for (Map<String, Object> subQueryRow : subQueryResult) {
                    // Multi-column mode: each row becomes a parenthesised AND group of its
                    // non-null columns, and rows are joined with "or (". Column order follows
                    // HashMap iteration and is unspecified, which AND does not depend on.
                    if (excludeColumnName == null || excludeColumnName.trim().equals("")) {
                        for (String colName : subQueryRow.keySet()) {
                            Object value = subQueryRow.get(colName);
                            String toAppend;
                            if (value != null) {
                                toAppend = value.toString();
                                // Numbers go in unquoted; other values are quoted with embedded
                                // quotes doubled, so O'Brien becomes 'O''Brien'.
                                if (!(value instanceof Number)) {
                                    toAppend = "'" + toAppend.replace("'", "''") + "'";
                                }
                                if (condition.equals("")) {
                                    condition = "(" + colName + " = " + toAppend;
                                }
                                else if (reset) {
                                    condition = condition + " or ( " + colName + " = " + toAppend;
                                }
                                else {
                                    condition = condition + " and " + colName + " = " + toAppend;
                                }
                            }
                            // Cleared after each column so that later columns of the same row join
                            // with "and" instead of opening a new group.
                            reset = Boolean.FALSE;
                        }
                        if (!condition.equals("")) {
                            condition += ")";
                        }
                        // Set after finishing a row, so the next row's first column opens a new
                        // "or (" group.
                        reset = Boolean.TRUE;
                    }
                    else {
                        // Single-column mode: non-null values are comma-joined into a NOT IN list;
                        // for example, 'a' and 'b' give "'a','b'".
                        Object value = subQueryRow.get(excludeColumnName);
                        if (value != null) {
                            String toAppend = value.toString();
                            if (!(value instanceof Number)) {
                                toAppend = "'" + toAppend.replace("'", "''") + "'";
                            }
                            if (condition.equals("")) {
                                condition = toAppend;
                            }
                            else {
                                condition = condition + "," + toAppend;
                            }
                        }
                    }
                }
                if (!condition.equals("")) {
                    // Wraps the list in parentheses and puts the caller's prefix first. For
                    // example, "'a','b'" with " WHERE X not in " becomes " WHERE X not in
                    // ('a','b') ".
                    condition = " (" + condition +") ";
                    if (prefix != null) {
                        condition = prefix + " " + condition;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return condition;
    }

    /**
     * Deletes rows the migration could not map. Host and VM polls are removed when NAME matches no
     * positive-mapped ENTITY_ID or is NULL, and datastore polls when NAME matches no
     * VDATASTORE_ID. Thresholds go when ENTITY or MOID is unmapped, or ENTITY is NULL. All
     * statements run in one executeQueryList call.
     */
    private void removeStalePollAndThreshEntries() {
        List<String> queriesToExecuteList = new ArrayList<String>();
        if (this.isMySql) {
            queriesToExecuteList.add("delete from PolledData where PROTOCOL in ('VIWebService', 'VI_SPOLL') and COMMUNITY in ('VirtualMachine', 'HostSystem') and (NAME not in (select ENTITY_ID from VIEntityMOMap where MO_ID > 0) or NAME is NULL)");
            queriesToExecuteList.add("delete from PolledData where PROTOCOL in ('VIWebService') and COMMUNITY = 'Datastore' and (NAME not in (select VDATASTORE_ID from VDatastoreProps) or NAME is NULL)");
        }
        else {
            // NAME holds text, so this dialect casts the numeric IDs to VARCHAR before the NOT IN
            // comparison; the MySQL statements compare them directly.
            queriesToExecuteList.add("delete from PolledData where PROTOCOL in ('VIWebService', 'VI_SPOLL') and COMMUNITY in ('VirtualMachine', 'HostSystem') and (NAME not in (select CAST(ENTITY_ID AS VARCHAR) from VIEntityMOMap where MO_ID > 0) or NAME is NULL)");
            queriesToExecuteList.add("delete from PolledData where PROTOCOL in ('VIWebService') and COMMUNITY = 'Datastore' and (NAME not in (select CAST(VDATASTORE_ID AS VARCHAR) from VDatastoreProps) or NAME is NULL)");
        }
        queriesToExecuteList.add("delete from VIThreshold where TYPE in ('VirtualMachine', 'HostSystem') and (ENTITY not in (select ENTITY_ID from VIEntityMOMap where MO_ID > 0) or MOID not in (select MO_ID from VIEntityMOMap where MO_ID > 0) or ENTITY is NULL)");
        // A datastore threshold survives only if its MOID belongs to a HostSystem entity, since
        // datastores are attached to hosts.
        queriesToExecuteList.add("delete from VIThreshold where TYPE = 'Datastore' and (ENTITY not in (select VDATASTORE_ID from VDatastoreProps) or MOID not in (select MO_ID from VIEntityMOMap vimap join VIEntity vie on vimap.ENTITY_ID = vie.ENTITY_ID where MO_ID > 0 and ENTITY_TYPE = 'HostSystem') or ENTITY is NULL)");
        this.executeQueryList(queriesToExecuteList);
    }

    /**
     * Recreates polls and thresholds that mapped entities lack. New IDs continue from each table's
     * current max(ID), and the running maximum is passed from one insert call to the next. Steps
     * run in order: find missing polls per type, map host DNS names to managed-object names, group
     * threshold templates by VAR_ID, insert polls, insert thresholds, and align TIMEVAL.
     * Exceptions are printed and end the method.
     */
    private void validatePollAndThreshTables() {
        try {
            List<Map> idRow = this.retrieveFromDB("select max(ID) as ID from PolledData");
            Long pdMaxID = null;
            if (idRow != null && idRow.size() > 0) {
                Map row = idRow.get(0);
                if (row != null && row.size() > 0) {
                    // max(ID) on an empty table is NULL, and retrieveFromDB drops null values, so
                    // the row map is empty and pdMaxID stays null; the whole repair is then
                    // skipped.
                    pdMaxID = (Long)row.get("ID");
                }
            }
            if (pdMaxID != null && pdMaxID != -1) {
                //To find the missing periodic VI polls for HostSystem, VirtualMachine and DataStore
                List<String> pdValQryList = new ArrayList<String>();
                // Limits every missing-poll query to hosts in the shared list. When the list is
                // empty the helper returns null and no host filter is added.
                String condition = this.getCommaSeperated(esxHostIDList, Boolean.FALSE);
                if (isMySql) {
                    // The host version is turned into a number for comparison with
                    // SUPPORTED_VERSION. For example, "6.5.0" becomes "6.5000" after the first
                    // replace, then 6005000 after the second, and 6005000000 after multiplying by
                    // 1000.
                    pdValQryList.add("select ENTITY_ID, VAR_PATH, VHOST_NAME AS ENTITY_NAME, VHOST_DNS_NAME, POLL_INTERVAL, ENTITY_TYPE, MO_ID, VAR_ID, SRC_ENTITY "
                            + "from VHostProps "
                            + "join VIEntityMOMap on ENTITY_ID = VHOST_ID "
                            + "join VITemplateProps on ENTITY_TYPE = 'HostSystem' and SUPPORTED_VERSION <= cast(replace(replace(VHOST_VERSION, '.0', '000') , '.', '00') as signed) * 1000 "
                            + "where MO_ID > 0 and VAR_PATH not in "
                            + "(select OID from PolledData where NAME = ENTITY_ID and COMMUNITY = 'HostSystem') "
                            + " and VAR_PATH != 'statusPoll' " + (condition == null ? "" : (" and VHOST_ID in (" + condition + ") ")) + "order by MO_ID"
                               );
                }
                else {
                    pdValQryList.add("select ENTITY_ID, VAR_PATH, VHOST_NAME AS ENTITY_NAME, VHOST_DNS_NAME, POLL_INTERVAL, ENTITY_TYPE, MO_ID, VAR_ID, SRC_ENTITY "
                            + "from VHostProps "
                            + "join VIEntityMOMap on ENTITY_ID = VHOST_ID "
                            + "join VITemplateProps on ENTITY_TYPE = 'HostSystem' and SUPPORTED_VERSION <= cast(replace(replace(VHOST_VERSION, '.0', '000') , '.', '00') as BIGINT) * 1000 "
                            + "where MO_ID > 0 and VAR_PATH not in "
                            + "(select OID from PolledData where NAME = CAST(ENTITY_ID AS VARCHAR) and COMMUNITY = 'HostSystem') "
                            + "and VAR_PATH != 'statusPoll' " + (condition == null ? "" : (" and VHOST_ID in (" + condition + ") ")) + "order by MO_ID"
                               );
                }
                if (isMySql) {
                    pdValQryList.add("select ENTITY_ID, VAR_PATH, VM_NAME AS ENTITY_NAME, VHOST_DNS_NAME, POLL_INTERVAL, ENTITY_TYPE, MO_ID, VAR_ID, SRC_ENTITY "
                            + "from VMProperties vm "
                            + "join VIEntityMOMap on ENTITY_ID = vm.VM_ID "
                            + "join VHostProps vh on vh.VHOST_ID = vm.VHOST_ID "
                            + "join VITemplateProps on ENTITY_TYPE = 'VirtualMachine' and SUPPORTED_VERSION <= cast(replace(replace(vh.VHOST_VERSION, '.0', '000') , '.', '00') as signed) * 1000 "
                            + "where MO_ID > 0 and VAR_PATH not in "
                            + "(select OID from PolledData where NAME = ENTITY_ID and COMMUNITY = 'VirtualMachine') "
                            + (condition == null ? "" : (" and vh.VHOST_ID in (" + condition + ") ")) + "order by MO_ID"
                               );
                }
                else {
                    pdValQryList.add("select ENTITY_ID, VAR_PATH, VM_NAME AS ENTITY_NAME, VHOST_DNS_NAME, POLL_INTERVAL, ENTITY_TYPE, MO_ID, VAR_ID, SRC_ENTITY "
                            + "from VMProperties vm "
                            + "join VIEntityMOMap on ENTITY_ID = vm.VM_ID "
                            + "join VHostProps vh on vh.VHOST_ID = vm.VHOST_ID "
                            + "join VITemplateProps on ENTITY_TYPE = 'VirtualMachine' and SUPPORTED_VERSION <= cast(replace(replace(vh.VHOST_VERSION, '.0', '000') , '.', '00') as BIGINT) * 1000 "
                            + "where MO_ID > 0 and VAR_PATH not in "
                            + "(select OID from PolledData where NAME = CAST(ENTITY_ID AS VARCHAR) and COMMUNITY = 'VirtualMachine') "
                            + (condition == null ? "" : (" and vh.VHOST_ID in (" + condition + ") ")) + "order by MO_ID"
                               );
                }
                if (isMySql) {
                    // For datastores, ENTITY_ID is the VDATASTORE_ID and ENTITY_NAME is the host
                    // name. DATASTORE_NAME is selected so that addPolledData can build the
                    // threshold key.
                    pdValQryList.add("select VDATASTORE_ID as ENTITY_ID, VAR_PATH, VHOST_NAME AS ENTITY_NAME, VHOST_DNS_NAME, POLL_INTERVAL, ENTITY_TYPE, MO_ID, VAR_ID, SRC_ENTITY, DATASTORE_NAME "
                            + "from VDatastoreProps vd join VHostProps vh on vd.VHOST_ID = vh.VHOST_ID "
                            + "join VIEntityMOMap on ENTITY_ID = vh.VHOST_ID "
                            + "join VITemplateProps on ENTITY_TYPE = 'DataStore' and SUPPORTED_VERSION <= cast(replace(replace(vh.VHOST_VERSION, '.0', '000') , '.', '00') as signed) * 1000 "
                            + "where MO_ID > 0 and VAR_PATH not in "
                            + "(select OID from PolledData where NAME = VDATASTORE_ID and COMMUNITY = 'DataStore') "
                            + (condition == null ? "" : (" and vh.VHOST_ID in (" + condition + ") ")) + "order by MO_ID"
                               );
                }
                else {
                    pdValQryList.add("select VDATASTORE_ID as ENTITY_ID, VAR_PATH, VHOST_NAME AS ENTITY_NAME, VHOST_DNS_NAME, POLL_INTERVAL, ENTITY_TYPE, MO_ID, VAR_ID, SRC_ENTITY, DATASTORE_NAME "
                            + "from VDatastoreProps vd join VHostProps vh on vd.VHOST_ID = vh.VHOST_ID "
                            + "join VIEntityMOMap on ENTITY_ID = vh.VHOST_ID "
                            + "join VITemplateProps on ENTITY_TYPE = 'DataStore' and SUPPORTED_VERSION <= cast(replace(replace(vh.VHOST_VERSION, '.0', '000') , '.', '00') as BIGINT) * 1000 "
                            + "where MO_ID > 0 and VAR_PATH not in "
                            + "(select OID from PolledData where NAME = CAST(VDATASTORE_ID AS VARCHAR) and COMMUNITY = 'DataStore')"
                            + (condition == null ? "" : (" and vh.VHOST_ID in (" + condition + ") ")) + "order by MO_ID"
                               );
                }
                // AGENT for each inserted poll is the ManagedObject NAME of the host with that DNS
                // name; if a DNS name repeats, the last row read wins.
                String moNameForHostQry = "select VHOST_DNS_NAME, NAME from VHostProps join VIEntityMOMap on VHOST_ID = ENTITY_ID join ManagedObject on MOID = MO_ID and MO_ID > 0";
                List<Map> moNameList = this.retrieveFromDB(moNameForHostQry);
                Map<String, String> dnsNameVsAgent = new HashMap<String, String>();
                for (Map<String, String> moNameMap : moNameList) {
                    dnsNameVsAgent.put(moNameMap.get("VHOST_DNS_NAME"), moNameMap.get("NAME"));
                }
                final String thersholdTemplateQry = "SELECT VAR_ID, THRESHOLDNAME FROM VIThresholdTemplate";
                List<Map> rowList = this.retrieveFromDB(thersholdTemplateQry);
                Map<String, List> viThresholdTemplate = new HashMap<String, List>();
                // Templates are grouped under the string form of VAR_ID, the same form
                // addPolledData uses for lookup. Two templates with VAR_ID 7 end up in one list
                // under "7".
                for (final Map rowDetails : rowList) {
                    final String varID = rowDetails.get("VAR_ID").toString();
                    if (viThresholdTemplate.containsKey(varID)) {
                        List<Map> groupedOnVarID = (List<Map>)viThresholdTemplate.get(varID);
                        groupedOnVarID.add(rowDetails);
                    }
                    else {
                        List<Map> groupedOnVarID = new ArrayList<Map>();
                        groupedOnVarID.add(rowDetails);
                        viThresholdTemplate.put(varID, groupedOnVarID);
                    }
                }
                for (String pdValQry : pdValQryList) {
                    List<Map> pdMissingList = this.retrieveFromDB(pdValQry);
                    if (pdMissingList != null && pdMissingList.size() > 0) {
                        // Each call returns the last ID it used, so the three query results draw
                        // from one increasing sequence and cannot reuse an ID.
                        pdMaxID = this.addPolledData(pdMissingList, pdMaxID, viThresholdTemplate, dnsNameVsAgent);
                    }
                }
                List<String> viThreshValidationQry = new ArrayList<String>();
                // Finds template thresholds missing for each mapped host entity. THRESHOLDOID NOT
                // IN that entity's existing VIThreshold rows avoids duplicates, and POLL_INTERVAL
                // is aliased to PERIOD for the insert.
                viThreshValidationQry.add("select vi.ENTITY_ID as ENTITY_ID, vth.THRESHOLDOID as THRESHOLDOID, MO_ID, ENTITY_NAME, vt.ENTITY_TYPE as ENTITY_TYPE, POLL_INTERVAL AS PERIOD, THRESHOLDENABLED "
                        + "from VIEntityMOMap vie "
                        + "join VIEntity vi on vi.ENTITY_ID = vie.ENTITY_ID and MO_ID > 0 and vi.ENTITY_TYPE = 'HostSystem' "
                        + "join VITemplateProps vt on vt.ENTITY_TYPE = vi.ENTITY_TYPE "
                        + "join VIThresholdTemplate vth on vt.VAR_ID = vth.VAR_ID and THRESHOLDNAME like '%_1' "
                        + "where THRESHOLDOID not in "
                        + "(select THRESHOLDOID from VIThreshold where ENTITY = vi.ENTITY_ID)"
                        );
                viThreshValidationQry.add("select vi.ENTITY_ID as ENTITY_ID, vth.THRESHOLDOID as THRESHOLDOID, MO_ID, ENTITY_NAME, vt.ENTITY_TYPE as ENTITY_TYPE, POLL_INTERVAL AS PERIOD, THRESHOLDENABLED "
                        + "from VIEntityMOMap vie "
                        + "join VIEntity vi on vi.ENTITY_ID = vie.ENTITY_ID and MO_ID > 0 and vi.ENTITY_TYPE = 'VirtualMachine' "
                        + "join VITemplateProps vt on vt.ENTITY_TYPE = vi.ENTITY_TYPE "
                        + "join VIThresholdTemplate vth on vt.VAR_ID = vth.VAR_ID and THRESHOLDNAME like '%_1' "
                        + "where THRESHOLDOID not in "
                        + "(select THRESHOLDOID from VIThreshold where ENTITY = vi.ENTITY_ID)"
                        );
                // For datastores, the entity is the VDATASTORE_ID and the threshold name is the
                // DATASTORE_NAME, matching what the delete step expects.
                viThreshValidationQry.add("select VDATASTORE_ID as ENTITY_ID, vth.THRESHOLDOID as THRESHOLDOID, MO_ID, DATASTORE_NAME as ENTITY_NAME, vt.ENTITY_TYPE as ENTITY_TYPE, POLL_INTERVAL AS PERIOD, THRESHOLDENABLED "
                        + "from VHostProps vh "
                        + "join VIEntityMOMap vie on vh.VHOST_ID = ENTITY_ID and MO_ID > 0 "
                        + "join VDatastoreProps vd on vd.VHOST_ID = vh.VHOST_ID "
                        + "join VITemplateProps vt on vt.ENTITY_TYPE = 'DataStore' "
                        + "join VIThresholdTemplate vth on vt.VAR_ID = vth.VAR_ID and THRESHOLDNAME like '%_1' "
                        + "where THRESHOLDOID not in "
                        + "(select THRESHOLDOID from VIThreshold where ENTITY = VDATASTORE_ID)"
                        );
                List<Map> viThreshIDRow = this.retrieveFromDB("select max(ID) as ID from VIThreshold");
                Long viThreshMaxID = null;
                if (viThreshIDRow != null && viThreshIDRow.size() > 0) {
                    Map row = viThreshIDRow.get(0);
                    if (row != null && row.size() > 0) {
                        viThreshMaxID = (Long)row.get("ID");
                    }
                }
                // Without a VIThreshold ID the method returns here, after the poll inserts but
                // before threshold inserts and TIMEVAL alignment.
                if (viThreshMaxID == null || viThreshMaxID == -1) {
                    System.out.println(this.logPrefix + "VIThreshold ID is not able to retrieve from DB");
                    return ;
                }
                for (String viThreshValQry : viThreshValidationQry) {
                    List<Map> viThreshMissingList = this.retrieveFromDB(viThreshValQry);
                    if (viThreshMissingList != null && viThreshMissingList.size() > 0) {
                        viThreshMaxID = this.addVIThreshold(viThreshMissingList, viThreshMaxID);
                    }
                }
                String timevalCorrectionQry = "";
                if (this.isMySql) {
                    // Sets TIMEVAL on each VIWebService poll to the highest TIMEVAL among rows
                    // sharing DNSNAME, NAME, COMMUNITY and PERIOD; rows at 1000 and 5000 both end
                    // at 5000. The two dialects differ only in how UPDATE with a join is written.
                    timevalCorrectionQry = "update PolledData pd1 inner join (select max(TIMEVAL) as TIMEVAL, NAME, DNSNAME, COMMUNITY, PERIOD from PolledData group by DNSNAME, NAME, COMMUNITY, PERIOD) as pd2 set pd1.TIMEVAL = pd2.TIMEVAL where pd1.DNSNAME = pd2.DNSNAME and pd1.NAME = pd2.NAME and pd1.COMMUNITY = pd2.COMMUNITY and pd1.PERIOD = pd2.PERIOD and pd1.PROTOCOL = 'VIWebService'";
                }
                else {
                    timevalCorrectionQry = "update pd1 set pd1.TIMEVAL = pd2.TIMEVAL from PolledData pd1 inner join (select max(TIMEVAL) as TIMEVAL, NAME, DNSNAME, COMMUNITY, PERIOD from PolledData group by DNSNAME, NAME, COMMUNITY, PERIOD) as pd2 on pd1.DNSNAME = pd2.DNSNAME and pd1.NAME = pd2.NAME and pd1.COMMUNITY = pd2.COMMUNITY and pd1.PERIOD = pd2.PERIOD and pd1.PROTOCOL = 'VIWebService'";
                }
                List queryList = new ArrayList(2);
                queryList.add(timevalCorrectionQry);
                this.executeQueryList(queryList);
            }
            else {
                System.out.println(this.logPrefix + "PolledData ID is not able to retrieve from DB");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts one PolledData row for each missing-poll row through a single prepared statement and
     * returns the last ID assigned. Rows whose host DNS name has no agent are logged and skipped
     * without using an ID. A failure in one row is logged and the loop continues with the next
     * row.
     */
    private long addPolledData(List<Map> pdMissingList, long pdMaxID, Map<String, List> viThresholdTemplate, Map<String, String> dnsNameVsAgent) {
        System.out.println(this.logPrefix + "PD Missing List" + pdMissingList);
        // 41 columns, matched one to one by the 41 setter calls below; adding or moving a column
        // means adding or moving its setter at the same position.
        List<String> pdColNameInOrder = new ArrayList<String>(Arrays.asList("NAME", "ID", "AGENT", "COMMUNITY", "PERIOD", "ACTIVE", "OID", "LOGDIRECTLY", "LOGFILE", "SSAVE", "THRESHOLD", "ISMULTIPLEPOLLEDDATA", "PREVIOUSSEVERITY", "NUMERICTYPE", "SAVEABSOLUTES", "TIMEAVG", "PORT", "WEBNMS", "GROUPNAME", "LASTCOUNTERVALUE", "LASTTIMEVALUE", "TIMEVAL", "POLICYNAME", "THRESHOLDLIST", "DNSNAME", "SUFFIX", "STATSDATATABLENAME", "POLLERNAME", "FAILURECOUNT", "FAILURETHRESHOLD", "OWNERNAME", "PARENTOBJ", "PROTOCOL", "SAVEPOLLCOUNT", "CURRENTSAVECOUNT", "SAVEONTHRESHOLD", "SNMPVERSION", "USERNAME", "CONTEXTNAME", "SNMPTIMEOUT", "SNMPRETRIES"));
        String pdInsertQry = this.getInsertPreparedStatementQry("PolledData", pdColNameInOrder);
        try {
            PreparedStatement pdInsertPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(pdInsertQry);
            // Rows for one entity share a TIMEVAL, and each new ENTITY_ID moves it 120000 ms
            // further, so entity 11 gets now+120000 and entity 12 gets now+240000. Rows share a
            // value only while they arrive one after another.
            long timeVal = System.currentTimeMillis();
            long entityID = -1;
            List thresholdMappedList = new ArrayList();
            for (Map pdMissingRow : pdMissingList) {
                try {
                    String thresholdList = "";
                    final String varID = pdMissingRow.get("VAR_ID").toString();
                    String entityType = pdMissingRow.get("ENTITY_TYPE").toString();
                    // These casts expect the driver to return Long and Integer; any other type
                    // throws and is caught by the per-row handler.
                    long moID = (Long)pdMissingRow.get("MO_ID");
                    int pollInterval = (Integer)pdMissingRow.get("POLL_INTERVAL");
                    if (entityID != (Long)pdMissingRow.get("ENTITY_ID")) {
                        entityID = (Long)pdMissingRow.get("ENTITY_ID");
                        timeVal += 120000L;
                    }
                    if (viThresholdTemplate.containsKey(varID)) {
                        List<Map> thresholdTemplateList = (List<Map>)viThresholdTemplate.get(varID);
                        for (Map threshTempDetails : thresholdTemplateList) {
                            try {
                                String threshName = (String)threshTempDetails.get("THRESHOLDNAME");
                                String keyPrefix = null;
                                // Keys are built from the MO ID, a type tag and the template name.
                                // MO 5 with template "cpu_1" gives "5_HS_cpu_1" for a host, and
                                // with datastore "ds1" gives "5_DS_ds1_cpu_1".
                                if(entityType.equals("HostSystem")){
                                    keyPrefix = moID+"_HS_";
                                }else if(entityType.equalsIgnoreCase("Datastore")){
                                    keyPrefix = moID+"_DS_"+pdMissingRow.get("DATASTORE_NAME").toString()+"_";
                                }else if(entityType.equals("VirtualMachine")){
                                    keyPrefix = moID+"_VM_";
                                }
                                threshName = keyPrefix + threshName;
                                // Collected across all rows, only for the existence check logged
                                // after the loop.
                                thresholdMappedList.add(threshName);
                                // THRESHOLDLIST stores the row's keys joined by commas.
                                if (thresholdList.equals("")) {
                                    thresholdList = threshName;
                                }
                                else {
                                    thresholdList = thresholdList + "," + threshName;
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    final String dnsName = pdMissingRow.get("VHOST_DNS_NAME").toString();
                    if (!dnsNameVsAgent.containsKey(dnsName)) {
                        System.err.println(this.logPrefix + "ManagedObject missing for ESX Host : " + dnsName);
                    }
                    else {
                        int i = 0;
                        // NAME is the entity ID as text, following the new ID-based naming; the
                        // old name goes into PARENTOBJ further down.
                        pdInsertPreparedStmt.setString(++i, pdMissingRow.get("ENTITY_ID").toString());
                        // Increments and binds in one step; after max ID 100, the first insert
                        // gets 101. An ID used by a row that later fails is still counted.
                        pdInsertPreparedStmt.setLong(++i, pdMaxID += 1L);
                        pdInsertPreparedStmt.setString(++i, dnsNameVsAgent.get(dnsName));
                        pdInsertPreparedStmt.setString(++i, entityType);
                        pdInsertPreparedStmt.setInt(++i, pollInterval);
                        pdInsertPreparedStmt.setString(++i, String.valueOf(Boolean.TRUE));
                        pdInsertPreparedStmt.setString(++i, pdMissingRow.get("VAR_PATH").toString());
                        pdInsertPreparedStmt.setString(++i, String.valueOf(Boolean.FALSE));
                        pdInsertPreparedStmt.setString(++i, "");
                        pdInsertPreparedStmt.setString(++i, String.valueOf(Boolean.TRUE));
                        pdInsertPreparedStmt.setString(++i, String.valueOf(Boolean.FALSE));
                        pdInsertPreparedStmt.setString(++i, String.valueOf(Boolean.TRUE));
                        pdInsertPreparedStmt.setInt(++i, 5);
                        pdInsertPreparedStmt.setInt(++i, -1);
                        pdInsertPreparedStmt.setString(++i, String.valueOf(Boolean.TRUE));
                        pdInsertPreparedStmt.setString(++i, String.valueOf(Boolean.FALSE));
                        pdInsertPreparedStmt.setInt(++i, 161);
                        pdInsertPreparedStmt.setString(++i, "");
                        pdInsertPreparedStmt.setString(++i, "default");
                        pdInsertPreparedStmt.setLong(++i, 0L);
                        pdInsertPreparedStmt.setLong(++i, 0L);
                        pdInsertPreparedStmt.setLong(++i, timeVal);
                        pdInsertPreparedStmt.setString(++i, "VMMonitor");
                        pdInsertPreparedStmt.setString(++i, thresholdList);
                        pdInsertPreparedStmt.setString(++i, pdMissingRow.get("VHOST_DNS_NAME").toString());
                        pdInsertPreparedStmt.setString(++i, "");
                        pdInsertPreparedStmt.setString(++i, "STATSDATA%");
                        pdInsertPreparedStmt.setString(++i, "");
                        pdInsertPreparedStmt.setInt(++i, 0);
                        pdInsertPreparedStmt.setInt(++i, 1);
                        pdInsertPreparedStmt.setString(++i, "NULL");
                        pdInsertPreparedStmt.setString(++i, pdMissingRow.get("ENTITY_NAME").toString());
                        pdInsertPreparedStmt.setString(++i, "VIWebService");
                        pdInsertPreparedStmt.setInt(++i, 1);
                        pdInsertPreparedStmt.setInt(++i, 0);
                        pdInsertPreparedStmt.setString(++i, String.valueOf(Boolean.FALSE));

                        // SNMPVERSION takes the template's SRC_ENTITY when present and "v1"
                        // otherwise.
                        if (pdMissingRow.get("SRC_ENTITY") != null) {
                            pdInsertPreparedStmt.setString(++i, pdMissingRow.get("SRC_ENTITY").toString());
                        }
                        else {
                            pdInsertPreparedStmt.setString(++i, "v1");
                        }

                        pdInsertPreparedStmt.setString(++i, "NULL");
                        pdInsertPreparedStmt.setString(++i, "NULL");
                        pdInsertPreparedStmt.setInt(++i, 5);
                        pdInsertPreparedStmt.setInt(++i, 0);
                        pdInsertPreparedStmt.executeUpdate();
                    }
                }
                catch (Exception ex) {
                    System.err.println(this.logPrefix + "Exception to insert PD data : " + pdMissingRow + " : pdMaxID : " + pdMaxID);
                    ex.printStackTrace();
                }
            }
            if (thresholdMappedList.size() > 0) {
                // Threshold names are quoted for the IN list. The matches are only logged; nothing
                // is inserted or removed.
                final String qry = "select NAME, OID, CATEGORY from ThresholdObjects where NAME in ( " + getCommaSeperated(thresholdMappedList, Boolean.TRUE) + ")";
                System.out.println("Validating the following thresholdNames in TO : " + thresholdMappedList);
                System.out.println("Available thresholds from the Validating list which exist in DB : " + this.retrieveFromDB(qry));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return pdMaxID;
    }

    /**
     * Inserts one VIThreshold row for each missing-threshold row and returns the last ID assigned.
     * The 11 setters follow the 11 listed columns in order. INSTANCE_ID is bound to -1, the same
     * value the migration set as the column default. A failed row is logged and the loop
     * continues.
     */
    private long addVIThreshold(List<Map> viThreshMissingList, long viThreshMaxID) {
        System.out.println(this.logPrefix + "viThreshMaxID : " + viThreshMaxID);
        System.out.println(this.logPrefix + "viThresh MissingList : " + viThreshMissingList);
        List<String> viThreshColNameInOrder = new ArrayList<String>(Arrays.asList("THRESHOLDOID", "MOID", "ENTITY_NAME", "PERIOD", "TYPE", "THRESHOLDENABLED", "PREVIOUSSEVERITY", "FAILURECOUNT", "INSTANCE_ID", "ENTITY", "ID"));
        String viThreshInsertQry = this.getInsertPreparedStatementQry("VIThreshold", viThreshColNameInOrder);
        try {
            PreparedStatement viThreshInsertPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(viThreshInsertQry);
            for (Map viThreshMissingRow : viThreshMissingList) {
                try {
                    int i = 0;
                    viThreshInsertPreparedStmt.setString(++i, viThreshMissingRow.get("THRESHOLDOID").toString());
                    viThreshInsertPreparedStmt.setLong(++i, (Long)viThreshMissingRow.get("MO_ID"));
                    viThreshInsertPreparedStmt.setString(++i, viThreshMissingRow.get("ENTITY_NAME").toString());
                    viThreshInsertPreparedStmt.setInt(++i, (Integer)viThreshMissingRow.get("PERIOD"));
                    viThreshInsertPreparedStmt.setString(++i, viThreshMissingRow.get("ENTITY_TYPE").toString());
                    if (this.isMySql) {
                        // MySQL rows carry THRESHOLDENABLED as a number to parse into a byte; the
                        // other dialect returns a Boolean, which is bound directly.
                        viThreshInsertPreparedStmt.setByte(++i, Byte.parseByte(viThreshMissingRow.get("THRESHOLDENABLED").toString()));
                    }
                    else {
                        viThreshInsertPreparedStmt.setBoolean(++i, (Boolean)viThreshMissingRow.get("THRESHOLDENABLED"));
                    }
                    viThreshInsertPreparedStmt.setInt(++i, 5);
                    viThreshInsertPreparedStmt.setInt(++i, 0);
                    viThreshInsertPreparedStmt.setLong(++i, -1L);
                    viThreshInsertPreparedStmt.setLong(++i, (Long)viThreshMissingRow.get("ENTITY_ID"));
                    // Increments and binds in one step; after max ID 40, the first threshold gets
                    // 41.
                    viThreshInsertPreparedStmt.setLong(++i, viThreshMaxID += 1);
                    viThreshInsertPreparedStmt.executeUpdate();
                }
                catch (Exception ex) {
                    System.err.println(this.logPrefix + "Exception to insert VIThresh data : " + viThreshMissingRow + " : viThreshMaxID : " + viThreshMaxID);
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return viThreshMaxID;
    }

    /**
     * Builds a parameterised INSERT with one placeholder per column; ["A","B","C"] for table T
     * gives "INSERT INTO T(A,B,C) VALUES (?,?,? )". The list must not be empty, because
     * get(columnCount - 1) would then be get(-1) and throw.
     */
    private String getInsertPreparedStatementQry(String tableName, List<String> columnList) {
        final int columnCount = columnList.size();
        String insertString = "INSERT INTO " + tableName + "(";
        for (int i = 0; i < (columnCount - 1); i++) {
            insertString += columnList.get(i) + ",";
        }
        insertString += columnList.get(columnCount - 1) + ") VALUES (";
        for (int i = 0; i < (columnCount - 1); i++) {
            insertString += "?,";
        }
        insertString += "? )";
        return insertString;
    }

    /**
     * Runs a query and returns each row as a map from column label, passed through
     * RelationalUtil.getAlias, to its value. Never throws: on error it logs and returns the rows
     * read so far, possibly none, and finally closes the result set and statement either way.
     */
    private List<Map> retrieveFromDB(String query) {
        List<Map> resultList = new ArrayList<Map>();
        Statement st = null;
        ResultSet rs = null;
        try {
            st = DBConnection.getInstance().getStatement();
            rs = st.executeQuery(query);
            System.out.println(this.logPrefix + " retrieveFromDB query : " + query);
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (rs.next()) {
                Map colVsVal = new HashMap();
                for (int i = 1; i <= columnCount; i++) {
                    // The column label, not the column name, is used, so AS aliases in the queries
                    // become the map keys that callers look up.
                    String columnName = RelationalUtil.getAlias(metaData.getColumnLabel(i));
                    Object value = rs.getObject(i);
                    // Null values are left out, so callers get null for absent keys; max(ID) on an
                    // empty table therefore yields an empty map.
                    if(value != null) {
                        colVsVal.put(columnName, value);
                    }
                }
                if (columnCount > 0) {
                    resultList.add(colVsVal);
                }
            }
        }
        catch (Exception e) {
            System.err.println(this.logPrefix + "Exception occured while retrieving from DB for : " + query + "\n " + e.getMessage());
            return resultList;
        }
        finally{
            closeResultSetAndStatement(rs, st);
        }
        return resultList;
    }

    /**
     * Runs each statement on one Statement, in list order. A failing statement is logged, marks
     * the result false, and does not stop the statements after it. Statements that ran before a
     * failure stay applied as far as this method is concerned.
     */
    private boolean executeQueryList(List<String> qryList) {
        Statement st = null;
        String qry = null;
        boolean executed = true;
        try {
            st = DBConnection.getInstance().getStatement();
            for (int i = 0; i<qryList.size(); i++) {
                qry = qryList.get(i);
                try {
                    st.execute(qry);
                    System.out.println(this.logPrefix + "Executed Query :: " + qry);
                }
                catch (Exception e) {
                    System.err.println(this.logPrefix + "Exception occured on executing query : " + qry + "\n : " + e.getMessage());
                    executed = false;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            executed = false;
        }
        finally {
            closeResultSetAndStatement(null, st);
        }
        return executed;
    }
    /**
     * Closes the statement and then the result set, ignoring any exception from either; null
     * arguments are skipped, so executeQueryList can pass null for the result set.
     */
    public void closeResultSetAndStatement(ResultSet rs, Statement st) {
        try {
            if (st != null) {
                st.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
        catch (Exception e) {
        }
    }
}
