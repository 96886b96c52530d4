/*
 * Runs one database migration step for virtual-machine monitoring data through executeUpdate, and
 * its reverse through executeRevert. executeUpdate first probes GRAPHDETAILS for four HyperV-
 * graphs and sets the isFromVMManagerInitUpgrade flag. That flag picks between renaming graphs and
 * pruning duplicate protocol rows, and between adding new columns and dropping then re-adding
 * VIRTUALTYPE. SQL changes are built as strings and run in list order through executeQueryList,
 * while widget rows go through the DataAccess persistence API. Errors are printed and swallowed at
 * each step, so a failed statement does not stop the statements or steps after it.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instances carry state across the steps of one run: the flag and the saved virtual types are set
 * by early steps and read by later ones, so update steps depend on being called in the order
 * executeUpdate uses.
 */
public class VMManagerInitialChanges implements DBMigrationIfc{

	/**
	 * Scratch map from current graph name to new graph name. executeUpdate or executeRevert fills
	 * it, excuteHyperVGraphUpdates consumes it, and it is cleared right after, so each pass starts
	 * empty. The capacity of 38 matches the 38 pairs each side puts in.
	 */
	Map<String, String> hyperVGraphsUpdt = new HashMap<String, String>(38);
	/**
	 * Read once when the object is built. It is compared case-insensitively with "postgresql",
	 * "mysql" and "mssql" to pick the DDL dialect; any other value leaves the DDL strings in the
	 * update and revert methods null.
	 */
	String dbType = DBConnection.getInstance().getDatabaseType();
    /**
     * Set to true only by checkIfVMManagerInitalVersionUpdt, when exactly four matching graph rows
     * are found. It stays false on an empty result or on an exception.
     */
    boolean isFromVMManagerInitUpgrade = Boolean.FALSE;
    /**
     * Saved NAME and VIRTUALTYPE values of OpManagerObject, read before the column is dropped and
     * replayed after it is re-added. It is null when never read or when retrieveFromDB failed.
     */
    List<Map> nameToVTypeMap;

	public VMManagerInitialChanges() {}

	/**
	 * Order matters here. The probe runs first because both the branch below and
	 * updateOPMDBChanges read the flag it sets. The graph rename or duplicate cleanup comes next,
	 * then the column changes, then the widget rework, which runs on both paths.
	 */
	@Override
	public void executeUpdate(Hashtable hash) {

        checkIfVMManagerInitalVersionUpdt();

        // A false flag means the four HyperV- graphs were not all found, so the 38 old graph names
        // are mapped to HyperV- names. For example, "vmCPUOverallUsage" becomes
        // "HyperV-vmCPUUtilization" in both GRAPHDETAILS and GRAPHUSERPROPS.
        if(!isFromVMManagerInitUpgrade) {
            hyperVGraphsUpdt.put("vmCPUOverallUsage", "HyperV-vmCPUUtilization");
            hyperVGraphsUpdt.put("hypervmCPUUsed", "HyperV-vmCPUUsed");
            hyperVGraphsUpdt.put("vmCPUWait", "HyperV-vmCPUWait");
            hyperVGraphsUpdt.put("vmCPUReady", "HyperV-vmCpuReadySummation");
            hyperVGraphsUpdt.put("vmCPUUsage", "HyperV-vmCPUUsage");

            hyperVGraphsUpdt.put("vmMemUsage", "HyperV-vmMemoryUtilization");
            hyperVGraphsUpdt.put("vmMemActive", "HyperV-vmMemActive");
            hyperVGraphsUpdt.put("vmMemOverhead", "HyperV-vmMemOverhead");
            hyperVGraphsUpdt.put("vmMemConsumed", "HyperV-vmMemConsumed");

            hyperVGraphsUpdt.put("vmDiskReadKbps", "HyperV-vmDiskReadKbps");
            hyperVGraphsUpdt.put("vmDiskWriteKbps", "HyperV-vmDiskWriteKbps");
            hyperVGraphsUpdt.put("vmDiskNumRead", "HyperV-vmDiskNumRead");
            hyperVGraphsUpdt.put("vmDiskNumWrite", "HyperV-vmDiskNumWrite");

            hyperVGraphsUpdt.put("vmNetworkUsage", "HyperV-vmNetUsageAverage");
            hyperVGraphsUpdt.put("vmNetworkRXkbps", "HyperV-vmNetworkRXkbps");
            hyperVGraphsUpdt.put("vmNetworkTXkbps", "HyperV-vmNetworkTXkbps");
            hyperVGraphsUpdt.put("vmNetworkRXNum", "HyperV-vmNetworkRXNum");
            hyperVGraphsUpdt.put("vmNetworkTXNum", "HyperV-vmNetworkTXNum");

            hyperVGraphsUpdt.put("hostCPUUsage", "HyperV-hostCPUUsage");
            hyperVGraphsUpdt.put("hostCPUUsed", "HyperV-hostCPUUsed");
            hyperVGraphsUpdt.put("hostCPUIdle", "HyperV-hostCPUIdle");
            hyperVGraphsUpdt.put("hostCPUOverallUsage", "HyperV-hostCPUUtilization");

            hyperVGraphsUpdt.put("hostMemoryUsage", "HyperV-hostMemoryUtilization");
            hyperVGraphsUpdt.put("hostMemoryUsed", "HyperV-hostMemoryUsed");
            hyperVGraphsUpdt.put("hostMemoryActive", "HyperV-hostMemoryActive");

            hyperVGraphsUpdt.put("hostDiskUsage", "HyperV-hostDiskUsageAverage");
            hyperVGraphsUpdt.put("hostDiskRead", "HyperV-hostDiskRead");
            hyperVGraphsUpdt.put("hostDiskWrite", "HyperV-hostDiskWrite");
            hyperVGraphsUpdt.put("hostDiskNoReads", "HyperV-hostDiskNoReads");
            hyperVGraphsUpdt.put("hostDiskNoWrites", "HyperV-hostDiskNoWrites");
            hyperVGraphsUpdt.put("hostDiskReadLatency", "HyperV-hostDiskReadLatency");
            hyperVGraphsUpdt.put("hostDiskWriteLatency", "HyperV-hostDiskWriteLatency");
            hyperVGraphsUpdt.put("hostDiskSpaceUsage", "HyperV-hostDiskSpaceUsage");

            hyperVGraphsUpdt.put("hostNetworkUsage", "HyperV-hostNetUsageAverage");
            hyperVGraphsUpdt.put("hostNetworkRX", "HyperV-hostNetworkRX");
            hyperVGraphsUpdt.put("hostNetworkTX", "HyperV-hostNetworkTX");
            hyperVGraphsUpdt.put("hostNetworkRXPak", "HyperV-hostNetworkRXPak");
            hyperVGraphsUpdt.put("hostNetworkTXPak", "HyperV-hostNetworkTXPak");
            // 38 pairs produce 76 UPDATE statements, two per pair. Clearing afterwards leaves the
            // shared map empty for any later pass.
            excuteHyperVGraphUpdates(hyperVGraphsUpdt);
            hyperVGraphsUpdt.clear();
        }

        else {
            //remove duplicate vmware and citrix entries in protocoldetails if they exist.
            removeDuplicateProtoEntriesIfAny();
        }

        // Runs on both paths and reads the flag again, to choose drop-and-re-add versus add-only
        // DDL.
        updateOPMDBChanges();
        // Runs regardless of the flag; its own count of existing widget ids decides whether it
        // changes anything.
        updtWidgetChangesFromInitVersion();

	}

	/**
	 * Undo steps run in a fixed order: protocol and device package row deletes, graph names back
	 * to their old form, table drops, column drops, then widget cleanup. Every SQL step is
	 * attempted even if an earlier one failed, because executeQueryList catches errors per
	 * statement.
	 */
	@Override
	public void executeRevert(Hashtable hash) {

        List<String> queriesList = new ArrayList<String>(5);
        queriesList.add("DELETE FROM PolledData WHERE PROTOCOL = 'XenService'");
        queriesList.add("DELETE FROM PolledData WHERE PROTOCOL = 'VIWebService' AND POLICYNAME != 'VMMonitor'"); //Don't delete the VMMonitor polledData
        // Removes every PROTOCOLDETAILS row for both protocols, including the one
        // removeDuplicateProtoEntriesIfAny keeps during an update.
        queriesList.add("DELETE FROM PROTOCOLDETAILS WHERE PROTOCOLNAME IN ('VIWebService', 'XenService')");
        queriesList.add("DELETE FROM DevicePackage WHERE DEVICETYPE IN ('ESXServer', 'VMwareVirtualMachine', 'XenServer','XenVirtualMachine')");
        queriesList.add("DELETE FROM PolledData WHERE PROTOCOL = 'VIWMI'");
        executeQueryList(queriesList);
        queriesList.clear();

        // The same 38 pairs as executeUpdate with key and value swapped, so
        // "HyperV-vmCPUUtilization" goes back to "vmCPUOverallUsage". Because the map is cleared
        // after each use, only these pairs are sent.
        hyperVGraphsUpdt.put("HyperV-vmCPUUtilization", "vmCPUOverallUsage");
        hyperVGraphsUpdt.put("HyperV-vmCPUUsed", "hypervmCPUUsed");
        hyperVGraphsUpdt.put("HyperV-vmCPUWait", "vmCPUWait");
        hyperVGraphsUpdt.put("HyperV-vmCpuReadySummation", "vmCPUReady");
        hyperVGraphsUpdt.put("HyperV-vmCPUUsage", "vmCPUUsage");

        hyperVGraphsUpdt.put("HyperV-vmMemoryUtilization", "vmMemUsage");
        hyperVGraphsUpdt.put("HyperV-vmMemActive", "vmMemActive");
        hyperVGraphsUpdt.put("HyperV-vmMemOverhead", "vmMemOverhead");
        hyperVGraphsUpdt.put("HyperV-vmMemConsumed", "vmMemConsumed");

        hyperVGraphsUpdt.put("HyperV-vmDiskReadKbps", "vmDiskReadKbps");
        hyperVGraphsUpdt.put("HyperV-vmDiskWriteKbps", "vmDiskWriteKbps");
        hyperVGraphsUpdt.put("HyperV-vmDiskNumRead", "vmDiskNumRead");
        hyperVGraphsUpdt.put("HyperV-vmDiskNumWrite", "vmDiskNumWrite");

        hyperVGraphsUpdt.put("HyperV-vmNetUsageAverage", "vmNetworkUsage");
        hyperVGraphsUpdt.put("HyperV-vmNetworkRXkbps", "vmNetworkRXkbps");
        hyperVGraphsUpdt.put("HyperV-vmNetworkTXkbps", "vmNetworkTXkbps");
        hyperVGraphsUpdt.put("HyperV-vmNetworkRXNum", "vmNetworkRXNum");
        hyperVGraphsUpdt.put("HyperV-vmNetworkTXNum", "vmNetworkTXNum");

        hyperVGraphsUpdt.put("HyperV-hostCPUUsage", "hostCPUUsage");
        hyperVGraphsUpdt.put("HyperV-hostCPUUsed", "hostCPUUsed");
        hyperVGraphsUpdt.put("HyperV-hostCPUIdle", "hostCPUIdle");
        hyperVGraphsUpdt.put("HyperV-hostCPUUtilization", "hostCPUOverallUsage");

        hyperVGraphsUpdt.put("HyperV-hostMemoryUtilization", "hostMemoryUsage");
        hyperVGraphsUpdt.put("HyperV-hostMemoryUsed", "hostMemoryUsed");
        hyperVGraphsUpdt.put("HyperV-hostMemoryActive", "hostMemoryActive");

        hyperVGraphsUpdt.put("HyperV-hostDiskUsageAverage", "hostDiskUsage");
        hyperVGraphsUpdt.put("HyperV-hostDiskRead", "hostDiskRead");
        hyperVGraphsUpdt.put("HyperV-hostDiskWrite", "hostDiskWrite");
        hyperVGraphsUpdt.put("HyperV-hostDiskNoReads", "hostDiskNoReads");
        hyperVGraphsUpdt.put("HyperV-hostDiskNoWrites", "hostDiskNoWrites");
        hyperVGraphsUpdt.put("HyperV-hostDiskReadLatency", "hostDiskReadLatency");
        hyperVGraphsUpdt.put("HyperV-hostDiskWriteLatency", "hostDiskWriteLatency");
        hyperVGraphsUpdt.put("HyperV-hostDiskSpaceUsage", "hostDiskSpaceUsage");

        hyperVGraphsUpdt.put("HyperV-hostNetUsageAverage", "hostNetworkUsage");
        hyperVGraphsUpdt.put("HyperV-hostNetworkRX", "hostNetworkRX");
        hyperVGraphsUpdt.put("HyperV-hostNetworkTX", "hostNetworkTX");
        hyperVGraphsUpdt.put("HyperV-hostNetworkRXPak", "hostNetworkRXPak");
        hyperVGraphsUpdt.put("HyperV-hostNetworkTXPak", "hostNetworkTXPak");

        excuteHyperVGraphUpdates(hyperVGraphsUpdt);
        hyperVGraphsUpdt.clear();


        // Builds one DROP TABLE per name, 58 in all, run in list order. A drop that fails, for
        // instance because the table is absent, is printed and the next drop still runs.
        List<String> vmMgrNewTables = getVMMgrInitialTables();
        List<String> dropQryList = new ArrayList<String>(60);
        for(String tblName : vmMgrNewTables){
            String qry = "DROP TABLE "+ tblName;
            dropQryList.add(qry);
        }
        executeQueryList(dropQryList);
        dropQryList.clear();

        // Column drops and credential removal come after the table drops; widget cleanup runs
        // last.
        revertOPMDBChanges();
        revertWidgetChanges();
    }

	/**
	 * For each entry, builds two UPDATEs: one renames the graph in GRAPHDETAILS and one rewrites
	 * matching PROPVALUEs in GRAPHUSERPROPS. All of them then run in one batch. Entry order
	 * follows HashMap iteration, which does not matter for either direction map, since no new name
	 * equals any old name. Names go into the SQL text as-is.
	 */
	private void excuteHyperVGraphUpdates(Map<String, String> hyperVGraphs) {
        List<String> updtList = new ArrayList<String>(80);
        for (final String currentName : hyperVGraphs.keySet()) {
            final String updtName = hyperVGraphs.get(currentName);
            String graphUpdt = "UPDATE GRAPHDETAILS SET GRAPHNAME = '" + updtName + "' WHERE GRAPHNAME='" + currentName + "'";
            String policyUpdt = "UPDATE GRAPHUSERPROPS SET PROPVALUE = '" + updtName + "' WHERE PROPVALUE='" + currentName + "'";
            updtList.add(graphUpdt);
            updtList.add(policyUpdt);
        }
        executeQueryList(updtList);
    }

    /**
     * Queries GRAPHDETAILS joined to PROTOCOLDETAILS on PROTOCOLID, with the four HyperV-
     * utilization graph names as the criteria values. The flag is set only when exactly four
     * GRAPHDETAILS rows come back. Example: each name present once gives 4 and sets it; three
     * found, or one name stored twice giving five rows, leaves it false.
     */
    private void checkIfVMManagerInitalVersionUpdt() {
        try {
            final SelectQueryImpl sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));
            sqi.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));

            String[] checkHyperVGraphs = {"HyperV-vmCPUUtilization", "HyperV-hostCPUUtilization", "HyperV-vmMemoryUtilization", "HyperV-hostMemoryUtilization"};
            // The join brings PROTOCOLDETAILS columns into the same DataObject, but only the
            // GRAPHDETAILS row count is used below.
            sqi.addJoin(new Join("GRAPHDETAILS", "PROTOCOLDETAILS", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, 2));
            final Criteria criteria1 = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), checkHyperVGraphs, 8);
            sqi.setCriteria(criteria1);
            DataObject checkDO =  DataAccess.get(sqi);
            // An empty result returns early with the flag still false, as does any exception
            // caught below.
            if(checkDO.isEmpty()){
                return;
            }
            int size = checkDO.size("GRAPHDETAILS");
            if(size == 4){
                isFromVMManagerInitUpgrade = Boolean.TRUE;
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only on the flag-true path. It loads PROTOCOLDETAILS rows named VIWebService or
     * XenService, keeps the first two PROTOCOLIDs seen per name, and deletes the larger of each
     * pair. Example: VIWebService ids 12 and 40 queue "DELETE FROM PROTOCOLDETAILS WHERE
     * PROTOCOLID=40", leaving 12.
     */
    private void removeDuplicateProtoEntriesIfAny() {
        try{
            List<String> executeQueries = new ArrayList<String>(2);
            final SelectQueryImpl sqi = new SelectQueryImpl(new Table("PROTOCOLDETAILS"));
            sqi.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));

            String[] checkProtos = {"VIWebService", "XenService"};
            final Criteria criteria1 = new Criteria(new Column("PROTOCOLDETAILS", "PROTOCOLNAME"), checkProtos, 8);
            sqi.setCriteria(criteria1);
            DataObject checkDO =  DataAccess.get(sqi);
            if(checkDO.isEmpty()){
                return;
            }

            // Two slots per protocol name hold the first two PROTOCOLIDs met while iterating;
            // which rows fill them follows the DataObject row order.
            Long vmwareProto1 = null, vmwareProto2 = null;
            Long xenProto1 = null, xenProto2 = null;

            Iterator<Row> chkItr = checkDO.getRows("PROTOCOLDETAILS");
            while(chkItr.hasNext()){
                Row chkRow = chkItr.next();
                Long chkId = (Long)chkRow.get("PROTOCOLID");
                String chkName = (String)chkRow.get("PROTOCOLNAME");
                // Rows with a null name are passed over and fill neither slot.
                if(chkName == null){
                    continue;
                }
                if(chkName.equals("VIWebService")){
                    if(vmwareProto1 == null){
                        vmwareProto1 = (Long)chkRow.get("PROTOCOLID");
                        continue;
                    }
                    if(vmwareProto2 == null){
                        vmwareProto2 = (Long)chkRow.get("PROTOCOLID");
                        continue;
                    }
                }
                else{
                    if(xenProto1 == null){
                        xenProto1 = (Long)chkRow.get("PROTOCOLID");
                        continue;
                    }
                    if(xenProto2 == null){
                        xenProto2 = (Long)chkRow.get("PROTOCOLID");
                        continue;
                    }
                }
            }

            // A delete is queued only when both slots are filled. Equal ids queue nothing, and
            // with three or more rows only one of the first two is removed.
            if(vmwareProto1 != null && vmwareProto2 != null){
                if(vmwareProto1 > vmwareProto2){
                    executeQueries.add("DELETE FROM PROTOCOLDETAILS WHERE PROTOCOLID=" +vmwareProto1);
                }
                else if(vmwareProto2 > vmwareProto1){
                    executeQueries.add("DELETE FROM PROTOCOLDETAILS WHERE PROTOCOLID=" +vmwareProto2);
                }
            }

            if(xenProto1 != null && xenProto2 != null){
                if(xenProto1 > xenProto2){
                    executeQueries.add("DELETE FROM PROTOCOLDETAILS WHERE PROTOCOLID=" +xenProto1);
                }
                else if(xenProto2 > xenProto1){
                    executeQueries.add("DELETE FROM PROTOCOLDETAILS WHERE PROTOCOLID=" +xenProto2);
                }
            }
            // With no duplicates the list is empty, and executeQueryList opens and closes a
            // statement without running anything.
            executeQueryList(executeQueries);
            executeQueries.clear();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds and runs the column and polled-data changes in one ordered batch, then, on the
     * flag-true path, replays the saved virtual types. The DDL depends on dbType: with an
     * unrecognised type virtualTypeUpdt stays null, no statement is queued, and the batch is
     * empty.
     */
    private void updateOPMDBChanges() {

        String virtualTypeUpdt = null;
        String reportServerUpdt = null;
        String virtualTypeDrop = null;

        List<String> executeQueries = new ArrayList<String>(5);

        if(isFromVMManagerInitUpgrade){
            //columns already exist. keep the current virtual types, recreate the VIRTUALTYPE column
            //and restore the saved values afterwards.

            String vTypeQry = "SELECT NAME AS \"NAME\", VIRTUALTYPE AS \"VIRTUALTYPE\" FROM OpManagerObject";
            // Read before the drop so the values survive it. A null result from a failed read
            // prevents the drop and re-add below, while the OID changes still go ahead.
            nameToVTypeMap = retrieveFromDB(vTypeQry);

                if (dbType.equalsIgnoreCase("postgresql")) {
                    virtualTypeDrop = "ALTER TABLE OpManagerObject DROP COLUMN VIRTUALTYPE";
                    // PostgreSQL and MySQL use ADD COLUMN with an inline default. The mssql form
                    // names its default constraint OpManagerObject_VTYPE, so revertOPMDBChanges
                    // can drop it by name.
                    virtualTypeUpdt = "ALTER TABLE OpManagerObject ADD COLUMN VIRTUALTYPE VARCHAR(30) DEFAULT '' NOT NULL ";
                } else if (dbType.equalsIgnoreCase("mysql")) {
                    virtualTypeDrop = "ALTER TABLE OpManagerObject DROP COLUMN VIRTUALTYPE";
                    virtualTypeUpdt = "ALTER TABLE OpManagerObject ADD COLUMN VIRTUALTYPE VARCHAR(30) DEFAULT '' NOT NULL ";
                } else if (dbType.equalsIgnoreCase("mssql")) {
                    virtualTypeDrop = "ALTER TABLE OpManagerObject DROP COLUMN VIRTUALTYPE";
                    virtualTypeUpdt = "ALTER TABLE OpManagerObject ADD VIRTUALTYPE VARCHAR(30) NOT NULL CONSTRAINT OpManagerObject_VTYPE DEFAULT '' ";
                }

                if (virtualTypeUpdt != null) {

                    // The drop is queued before the add, and both come before the OID updates, all
                    // within one batch run in list order.
                    if (nameToVTypeMap != null) {
                        executeQueries.add(virtualTypeDrop);
                        executeQueries.add(virtualTypeUpdt);
                    }

                    // Repoints templates and polled data from vm.mem.active.average to
                    // vm.mem.usage.average, then removes the HyperV-vmMemActive polled data and
                    // graph. The same four statements also run on the flag-false path.
                    String vmMemOidUpdtQry = "UPDATE POLLDATATEMPLATE SET OID='vm.mem.usage.average' WHERE OID='vm.mem.active.average'";
                    String vmMemOidUpdtQry2 = "UPDATE PolledData SET OID='vm.mem.usage.average' WHERE OID='vm.mem.active.average'";
                    String delVMActiveQry = "DELETE FROM PolledData WHERE NAME='HyperV-vmMemActive'";
                    String delVMActiveQry2 = "DELETE FROM GRAPHDETAILS WHERE GRAPHNAME='HyperV-vmMemActive'";

                    executeQueries.add(vmMemOidUpdtQry);
                    executeQueries.add(vmMemOidUpdtQry2);
                    executeQueries.add(delVMActiveQry);
                    executeQueries.add(delVMActiveQry2);
                }
        }
        else {
            // A false flag means the columns are new: VIRTUALTYPE on OpManagerObject and
            // REPORTSERVER on PolledData. Each is NOT NULL with an empty-string default, so
            // existing rows receive ''. The mssql forms name both defaults so the revert can drop
            // them.
            if (dbType.equalsIgnoreCase("postgresql")) {
                virtualTypeUpdt = "ALTER TABLE OpManagerObject ADD COLUMN VIRTUALTYPE VARCHAR(30) DEFAULT '' NOT NULL ";
                reportServerUpdt = "ALTER TABLE PolledData ADD COLUMN REPORTSERVER VARCHAR(100) DEFAULT '' NOT NULL ";
            } else if (dbType.equalsIgnoreCase("mysql")) {
                virtualTypeUpdt = "ALTER TABLE OpManagerObject ADD COLUMN VIRTUALTYPE VARCHAR(30) DEFAULT '' NOT NULL ";
                reportServerUpdt = "ALTER TABLE PolledData ADD COLUMN REPORTSERVER VARCHAR(100) DEFAULT '' NOT NULL ";
            } else if (dbType.equalsIgnoreCase("mssql")) {
                virtualTypeUpdt = "ALTER TABLE OpManagerObject ADD VIRTUALTYPE VARCHAR(30) NOT NULL CONSTRAINT OpManagerObject_VTYPE DEFAULT '' ";
                reportServerUpdt = "ALTER TABLE PolledData ADD REPORTSERVER VARCHAR(100) NOT NULL CONSTRAINT PolledData_RSERVER DEFAULT '' ";
            }

            if (virtualTypeUpdt != null) {

                executeQueries.add(virtualTypeUpdt);
                executeQueries.add(reportServerUpdt);

                String vmMemOidUpdtQry = "UPDATE POLLDATATEMPLATE SET OID='vm.mem.usage.average' WHERE OID='vm.mem.active.average'";
                String vmMemOidUpdtQry2 = "UPDATE PolledData SET OID='vm.mem.usage.average' WHERE OID='vm.mem.active.average'";
                String delVMActiveQry = "DELETE FROM PolledData WHERE NAME='HyperV-vmMemActive'";
                String delVMActiveQry2 = "DELETE FROM GRAPHDETAILS WHERE GRAPHNAME='HyperV-vmMemActive'";

                executeQueries.add(vmMemOidUpdtQry);
                executeQueries.add(vmMemOidUpdtQry2);
                executeQueries.add(delVMActiveQry);
                executeQueries.add(delVMActiveQry2);
            }
        }
        // If an ADD fails, for instance because the column already exists, the error is printed
        // and the remaining statements in the batch still run.
        executeQueryList(executeQueries);
        executeQueries.clear();

        // Replays one UPDATE per saved object whose VIRTUALTYPE was read as non-null.
        // retrieveFromDB leaves null values out of each map, so those objects get no UPDATE and
        // keep the empty default. Both values go through escapeQuote, so a name vm'01 is written
        // as 'vm''01'.
        if(isFromVMManagerInitUpgrade && nameToVTypeMap != null){
            try{
                executeQueries = new ArrayList<String>(nameToVTypeMap.size());
                for(Map eachObj : nameToVTypeMap){
                    String objName = (String)eachObj.get("NAME");
                    if(eachObj.get("VIRTUALTYPE") != null){
                        String vtype = (String)eachObj.get("VIRTUALTYPE");
                        executeQueries.add("UPDATE OpManagerObject SET VIRTUALTYPE='"+escapeQuote(vtype)+"' WHERE NAME='"+escapeQuote(objName)+"'");
                    }
                }
                executeQueryList(executeQueries);
                executeQueries.clear();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    //doubles single quotes so the value can be used inside a SQL string literal.
    private String escapeQuote(String value) {
        // Example: ab'c becomes ab''c, and null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Drops both added columns and deletes Citrix credentials. For mssql the named default
     * constraints are dropped first, because SQL Server will not drop a column that a default
     * constraint depends on.
     */
    private void revertOPMDBChanges() {
        String virtualTypeUpdt = null;
        String reportServerUpdt = null;
        String removeCitrixCred = null;
        String virtualTypeUpdt1 = null;
        String reportServerUpdt1 = null;

        if (dbType.equalsIgnoreCase("postgresql")) {
            virtualTypeUpdt = "ALTER TABLE OpManagerObject DROP COLUMN VIRTUALTYPE";
            reportServerUpdt = "ALTER TABLE PolledData DROP COLUMN REPORTSERVER";
            removeCitrixCred = "DELETE FROM CredentialManager WHERE TYPE='Citrix' ";
        } else if (dbType.equalsIgnoreCase("mysql")) {
            virtualTypeUpdt = "ALTER TABLE OpManagerObject DROP COLUMN VIRTUALTYPE";
            reportServerUpdt = "ALTER TABLE PolledData DROP COLUMN REPORTSERVER";
            removeCitrixCred = "DELETE FROM CredentialManager WHERE TYPE='Citrix' ";
        } else if (dbType.equalsIgnoreCase("mssql")) {
            virtualTypeUpdt1 = "ALTER TABLE OpManagerObject DROP OpManagerObject_VTYPE";
            virtualTypeUpdt = "ALTER TABLE OpManagerObject DROP COLUMN VIRTUALTYPE";
            reportServerUpdt1 = "ALTER TABLE PolledData DROP PolledData_RSERVER";
            reportServerUpdt = "ALTER TABLE PolledData DROP COLUMN REPORTSERVER";
            removeCitrixCred = "DELETE FROM CredentialManager WHERE TYPE='Citrix' ";
        }

        List<String> executeQueries = new ArrayList<String>(5);
        // The constraint-drop strings are set only in the mssql branch, so for the other database
        // types these two adds are skipped.
        if(virtualTypeUpdt1 != null)
            executeQueries.add(virtualTypeUpdt1);
        if(reportServerUpdt1 != null)
            executeQueries.add(reportServerUpdt1);
        executeQueries.add(virtualTypeUpdt);
        executeQueries.add(reportServerUpdt);
        executeQueries.add(removeCitrixCred);
        executeQueryList(executeQueries);
        executeQueries.clear();
    }

	/**
	 * Runs each string on one shared Statement in list order. Each execute has its own catch, so a
	 * failing statement is printed and the loop moves on. The outer catch covers a failure to
	 * obtain the statement, and the finally closes it either way, ignoring close errors. Nothing
	 * here rolls back statements that already ran when a later one fails.
	 */
	private void executeQueryList(List<String> qryList) {
		Statement stmt = null;
		String qry = null;
		try {
			stmt = DBConnection.getInstance().getStatement();
			for (int i = 0; i < qryList.size(); i++) {
                qry = qryList.get(i);
				try {
					stmt.execute(qry);
				} catch (Exception e){
                    e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Runs a SELECT and turns each result row into a map from column name, passed through
	 * RelationalUtil.getAlias, to value. Any exception returns null rather than a partial list;
	 * updateOPMDBChanges relies on this to tell a failed read from an empty one.
	 */
	private List<Map> retrieveFromDB(final String query) {
        final List<Map> resultList = new ArrayList<Map>(2);
        Statement st = null;
        ResultSet rs = null;
        try {
            st = DBConnection.getInstance().getStatement();
            rs = st.executeQuery(query);
            final ResultSetMetaData metaData = rs.getMetaData();
            final int columnCount = metaData.getColumnCount();
            while (rs.next()) {
                final Map colVsVal = new HashMap(columnCount);
                // JDBC columns are numbered from 1, hence the loop bounds.
                for (int i = 1; i <= columnCount; ++i) {
                    final String columnName = RelationalUtil.getAlias(metaData.getColumnName(i));
                    final Object value = rs.getObject(i);
                    // Null column values are left out, so callers must treat a missing key as a
                    // null value.
                    if (value != null) {
                        colVsVal.put(columnName, value);
                    }
                }
                // A row map is added even when every value was null, as long as the result has at
                // least one column.
                if (columnCount > 0) {
                    resultList.add(colVsVal);
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
            catch (final Exception ex) {}
        }
        return resultList;
    }

    /**
     * Gives the 18 listed widgets their own Widget rows and points their WidgetAssociation rows at
     * them. It does nothing in three cases: no associations match, more than two distinct
     * WIDGETIDs already exist among them, or the VirtualDeviceWidget data source or
     * widget.typename.health type is missing.
     */
    public void updtWidgetChangesFromInitVersion() {

        String dataSourceName = "VirtualDeviceWidget";
        String widgetType = "widget.typename.health";
        // name and description are parallel arrays: index i of each describes one widget, so both
        // must keep 18 entries in the same order.
        String[] name = {"widget.name.topHostsByDiskIOUsage", "widget.name.topHostsByNetworkConsumers", "widget.name.topVMsByDiskIOUsage", "widget.name.topVmsByNetworkConsumers",
                "widget.name.topVMwareHostsByDiskIOUsage", "widget.name.topVMwareHostsByNetworkConsumers", "widget.name.topVMwareHostsBySwapMemoryConsumers",
                "widget.name.topVMwareVMsByDiskIOUsage", "widget.name.topVMwareVmsByNetworkConsumers", "widget.name.topVMwareVmsByCPUReadyConsumers",
                "widget.name.topVMwareVmsBySwapMemoryConsumers", "widget.name.topHyperVHostsByDiskIOUsage", "widget.name.topHyperVHostsByNetworkConsumers",
                "widget.name.topHyperVVmsByNetworkConsumers", "widget.name.topHyperVVmsByCPUReadyConsumers", "widget.name.topXenHostsByNetworkConsumers",
                "widget.name.topXenVMsByDiskIOUsage", "widget.name.topXenVmsByNetworkConsumers"};

        String[] description = {"Top Hosts by Disk I/O Usage", "Top Hosts By Network Usage", "Top VMs by Disk I/O Usage", "Top Vms By Network Usage",
                "Top VMware Hosts by Disk I/O Usage", "Top VMware Hosts By Network Usage", "Top VMware Hosts By Swap Memory Usage",
                "Top VMware VMs by Disk I/O Usage", "Top VMware Vms By Network Usage", "Top VMware Vms By CPU Ready Usage",
                "Top VMware Vms By Swap Memory Usage", "Top HyperV Hosts by Disk I/O Usage", "Top HyperV Hosts By Network Usage",
                "Top HyperV Vms By Network Usage", "Top HyperV Vms By CPU Ready Usage", "Top Xen Hosts By Network Usage",
                "Top Xen VMs by Disk I/O Usage", "Top Xen Vms By Network Usage"};
        boolean timeBased = true;
        boolean rangeBased = true;
        String img = "/webclient/common/images/widgets/TopUtil.jpg";
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
            sqi.addSelectColumn(new Column("WidgetAssociation", "*"));

            final Criteria cri = new Criteria(new Column("WidgetAssociation", "NAME"), name, 8);
            sqi.setCriteria(cri);
            final DataObject checkDO = DataAccess.get(sqi);
            if(checkDO.isEmpty()){
                return;
            }

            // Distinct WIDGETIDs of the matching associations; the contains check drops repeats.
            List<Long> chkIdList = new ArrayList<Long>();
            Iterator<Row> chkItr = checkDO.getRows("WidgetAssociation");
            while(chkItr.hasNext()){
                Row chkRow = chkItr.next();
                Long chkId = (Long)chkRow.get("WIDGETID");
                if(!chkIdList.contains(chkId)){
                    chkIdList.add(chkId);
                }
            }

            // Example: associations that share one id, or split over two, go on to the rework;
            // three or more distinct ids return here.
            if(chkIdList.size() > 2){
                //widgets already have their own ids, so skip adding them.
                return;
            }

            sqi = new SelectQueryImpl(new Table("WidgetDataSource"));
            sqi.addSelectColumn(new Column("WidgetDataSource", "*"));

            Criteria cri1 = new Criteria(new Column("WidgetDataSource", "DATASOURCENAME"), dataSourceName, 0);
            sqi.setCriteria(cri1);
            DataObject dsDO = DataAccess.get(sqi);
            // A missing data source leaves dsRow null and skips all further work without any
            // message.
            Row dsRow = dsDO.getRow("WidgetDataSource");

            if (dsRow != null) {
                long dsID = (Long) dsRow.get("DATASOURCEID");

                sqi = new SelectQueryImpl(new Table("WidgetType"));
                sqi.addSelectColumn(new Column("WidgetType", "*"));

                Criteria cri3 = new Criteria(new Column("WidgetType", "TYPENAME"), widgetType, 0);
                sqi.setCriteria(cri3);
                Row typeRow = DataAccess.get(sqi).getRow("WidgetType");

                // A missing widget type likewise ends the method without changes, after the
                // association read.
                if (typeRow != null) {

                    long typeID = (Long) typeRow.get("TYPEID");
                    Map<String, Long> nameVsID = new HashMap<String, Long>();

                    DataObject widgetDO = new WritableDataObject();
                    // Each iteration adds a ReportWidgetID row and a Widget row to the same
                    // writable object. The Widget's WIDGETID is taken from that ReportWidgetID
                    // row's ID, tying each pair together, and DataAccess.add then writes all 36
                    // rows in one call.
                    for (int i = 0; i < name.length; i++) {
                        final Row rptWidRow = new Row("ReportWidgetID");
                        widgetDO.addRow(rptWidRow);

                        final Row widgetRow = new Row("Widget");
                        widgetRow.set("WIDGETID", rptWidRow.get("ID"));
                        widgetRow.set("WIDGETNAME", name[i]);
                        widgetRow.set("WIDGETDESCRIPTION", description[i]);
                        widgetRow.set("DATASOURCEID", dsID);
                        widgetRow.set("TYPEID", typeID);
                        widgetRow.set("TIMEBASED", timeBased);
                        widgetRow.set("RANGEBASED", rangeBased);
                        widgetRow.set("IMAGELOCATION", img);
                        widgetDO.addRow(widgetRow);
                    }
                    DataAccess.add(widgetDO);

                    // Re-reads the Widget rows by name to learn the ids they were stored with. For
                    // example, widget.name.topXenVmsByNetworkConsumers maps to whatever id its new
                    // row received.
                    sqi = new SelectQueryImpl(new Table("Widget"));
                    sqi.addSelectColumn(new Column("Widget", "*"));

                    final Criteria cri2 = new Criteria(new Column("Widget", "WIDGETNAME"), name, 8);
                    sqi.setCriteria(cri2);
                    DataObject updatedDO = DataAccess.get(sqi);
                    Iterator<Row> updtItr = updatedDO.getRows("Widget");
                    while (updtItr.hasNext()) {
                        Row updtRow = updtItr.next();
                        nameVsID.put((String) updtRow.get("WIDGETNAME"), (Long) updtRow.get("WIDGETID"));
                    }

                    // Reuses the association rows from the first read. Each row's WIDGETID is set
                    // to the id of the Widget with the same NAME, and one DataAccess.update writes
                    // every change.
                    Iterator<Row> itr = checkDO.getRows("WidgetAssociation");
                    while (itr.hasNext()) {
                        Row wRow = itr.next();
                        final String wName = wRow.get("NAME").toString();
                        wRow.set("WIDGETID", nameVsID.get(wName));
                        checkDO.updateRow(wRow);
                    }

                    DataAccess.update(checkDO);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the widget setup for the same 18 names. It collects their distinct WIDGETIDs,
     * deletes the VirtualDeviceWidget and VMCapacityPlanning data sources and five dashboards by
     * name, then deletes the ReportWidgetID rows of the collected ids. With no matching
     * associations it returns before any delete, so the data sources and dashboards also stay.
     */
    public void revertWidgetChanges() {
        try {

            String[] name = {"widget.name.topHostsByDiskIOUsage", "widget.name.topHostsByNetworkConsumers", "widget.name.topVMsByDiskIOUsage", "widget.name.topVmsByNetworkConsumers",
                    "widget.name.topVMwareHostsByDiskIOUsage", "widget.name.topVMwareHostsByNetworkConsumers", "widget.name.topVMwareHostsBySwapMemoryConsumers",
                    "widget.name.topVMwareVMsByDiskIOUsage", "widget.name.topVMwareVmsByNetworkConsumers", "widget.name.topVMwareVmsByCPUReadyConsumers",
                    "widget.name.topVMwareVmsBySwapMemoryConsumers", "widget.name.topHyperVHostsByDiskIOUsage", "widget.name.topHyperVHostsByNetworkConsumers",
                    "widget.name.topHyperVVmsByNetworkConsumers", "widget.name.topHyperVVmsByCPUReadyConsumers", "widget.name.topXenHostsByNetworkConsumers",
                    "widget.name.topXenVMsByDiskIOUsage", "widget.name.topXenVmsByNetworkConsumers"};


            SelectQueryImpl sqi = new SelectQueryImpl(new Table("WidgetAssociation"));

            sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
            sqi.addSelectColumn(new Column("WidgetAssociation", "*"));

            final Criteria cri = new Criteria(new Column("WidgetAssociation", "NAME"), name, 8);
            sqi.setCriteria(cri);
            final DataObject checkDO = DataAccess.get(sqi);
            if(checkDO.isEmpty()){
                return;
            }
            // Ids are gathered before any delete runs, from the associations as they stand at that
            // moment.
            List<Long> delIdList = new ArrayList<Long>();
            Iterator<Row> chkItr = checkDO.getRows("WidgetAssociation");
            while(chkItr.hasNext()){
                Row chkRow = chkItr.next();
                Long delId = (Long)chkRow.get("WIDGETID");
                if(!delIdList.contains(delId)){
                    delIdList.add(delId);
                }
            }

            DataAccess.delete(new Criteria(new Column("WidgetDataSource", "DATASOURCENAME"), "VirtualDeviceWidget", 0));
            DataAccess.delete(new Criteria(new Column("WidgetDataSource", "DATASOURCENAME"), "VMCapacityPlanning", 0));
            DataAccess.delete(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), "dashboard.name.VirtualizationSummary", 0));
            DataAccess.delete(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), "dashboard.name.VMware", 0));
            DataAccess.delete(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), "dashboard.name.HyperV", 0));
            DataAccess.delete(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), "dashboard.name.Xen", 0));
            DataAccess.delete(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), "dashboard.name.VMWareCapacityPlanning", 0));

            // One delete per distinct id collected above; any exception ends the loop and is
            // printed.
            for(Long id : delIdList) {
                DataAccess.delete(new Criteria(new Column("ReportWidgetID", "ID"), id, 0));
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the 58 table names that executeRevert drops, in drop order, as a freshly built list
     * on each call. The capacity of 38 is only an initial size; the list grows past it.
     */
    public List<String> getVMMgrInitialTables() {

        List<String> vmMgrNewTables = new ArrayList<String>(38);
        vmMgrNewTables.add("VwEventMapping");
        vmMgrNewTables.add("VwEventTemplate");
        vmMgrNewTables.add("VwHostLunMapping");
        vmMgrNewTables.add("VwDatastoreExtents");
        vmMgrNewTables.add("VwLUNMultiPath");
        vmMgrNewTables.add("VwLUNProps");
        vmMgrNewTables.add("VwSCSITargetProps");
        vmMgrNewTables.add("VwHostBusAdapters");
        vmMgrNewTables.add("VwVMNicProps");
        vmMgrNewTables.add("VwHostPortGroup");
        vmMgrNewTables.add("VwHostSwitchProps");
        vmMgrNewTables.add("VwPhysicalNicProps");
        vmMgrNewTables.add("VwHostCPUProps");
        vmMgrNewTables.add("VwVMNetworkMap");
        vmMgrNewTables.add("VwVMDatastoreMap");
        vmMgrNewTables.add("VwVMDVPortGroupMap");
        vmMgrNewTables.add("VwHostDVPortGroupMap");
        vmMgrNewTables.add("VwHostNetworkMap");
        vmMgrNewTables.add("VwHostDatastoreMap");
        vmMgrNewTables.add("VwDVPORTGROUPPROPS");
        vmMgrNewTables.add("VwDVSWITCHPROPS");
        vmMgrNewTables.add("VwNETWORKPROPS");
        vmMgrNewTables.add("VwVirtualAppProps");
        vmMgrNewTables.add("VwRESOURCEPOOLPROPS");
        vmMgrNewTables.add("VwDATASTOREPROPS");
        vmMgrNewTables.add("VwVMProps");
        vmMgrNewTables.add("VwHOSTPROPS");
        vmMgrNewTables.add("VwCLUSTERPROPS");
        vmMgrNewTables.add("VwDATACENTERPROPS");
        vmMgrNewTables.add("VwFOLDERPROPS");
        vmMgrNewTables.add("VwENTITYPARENTMAPPING");
        vmMgrNewTables.add("VwENTITYMOMAPPING");
        vmMgrNewTables.add("VwVCENTERPROPS");
        vmMgrNewTables.add("HyperVVMResSharing");
        vmMgrNewTables.add("HyperVVMNICProps");
        vmMgrNewTables.add("HyperVVMDiskShare");
        vmMgrNewTables.add("HyperVVMCPUInstance");
        vmMgrNewTables.add("HyperVVMProps");
        vmMgrNewTables.add("HyperVHostNICProps");
        vmMgrNewTables.add("HyperVHostDiskProps");
        vmMgrNewTables.add("HyperVHostCPUInstance");
        vmMgrNewTables.add("HyperVHostProps");
        vmMgrNewTables.add("HyperVEntityMOMap");
        vmMgrNewTables.add("XenVIFToNetworkMap");
        vmMgrNewTables.add("XenPIFToNetworkMap");
        vmMgrNewTables.add("XenVDIToVMMap");
        vmMgrNewTables.add("XenSRToHostMap");
        vmMgrNewTables.add("XenVMToHostMap");
        vmMgrNewTables.add("XenVMVIFProps");
        vmMgrNewTables.add("XenSRVDIProps");
        vmMgrNewTables.add("XenServerPIFProps");
        vmMgrNewTables.add("XenServerCPUProps");
        vmMgrNewTables.add("XenNetworkProps");
        vmMgrNewTables.add("XenSRProps");
        vmMgrNewTables.add("XenVMProps");
        vmMgrNewTables.add("XenServerProps");
        vmMgrNewTables.add("XenServerPools");
        vmMgrNewTables.add("XenEntityMOMap");

        return vmMgrNewTables;
    }
}
