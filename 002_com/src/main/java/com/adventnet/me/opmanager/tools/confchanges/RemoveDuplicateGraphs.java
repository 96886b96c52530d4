/*
 * Runs as a database migration step that removes unwanted graph definitions and merges graphs that
 * share a name. executeUpdate first renames one graph name, then deletes a fixed list of name/OID
 * pairs from GRAPHDETAILS and PolledData, and deletes one graph matched by its description. It
 * then reads GRAPHDETAILS rows whose names are in duplicatedMonitors and groups their IDs by name,
 * keeping the first ID seen for each name. For each group it points GraphToPollMap rows at that
 * kept ID and then deletes GRAPHDETAILS rows matched by a combined GRAPHID criteria. Every stage
 * prints and swallows its own exceptions, so a failure in one stage does not stop the later
 * stages.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * executeRevert has an empty body, so nothing that executeUpdate changes is undone through this
 * class.
 */
public class RemoveDuplicateGraphs implements DBMigrationIfc {
    private static final Logger LOG = Logger.getLogger(RemoveDuplicateGraphs.class.getName());
    /**
     * Holds entries of the form "name###oid" and is filled only by loadGraphsToBeDeleted. Because
     * this is an instance field, running deleteDuplicateGraphs twice on one object appends the
     * entries again, which only repeats OR clauses.
     */
    private  List<String> graphsToBeDeleted = new ArrayList();
    /**
     * Lists the graph names whose GRAPHDETAILS rows are grouped and merged by getGraphDO and
     * getDuplicatedGraphsMap.
     */
    private String[] duplicatedMonitors = new String[]{"Amount_of_black_developer_cartridge_remaining", "Amount_of_black_drum_remaining", "bsnApIfNoOfUsers", "CartridgedrumlevelPercent-Cyan",
            "CartridgedrumlevelPercent-Magenta", "CartridgedrumlevelPercent-Yellow", "CartridgetonerlevelPercent-black", "CartridgetonerlevelPercent-Magenta", "CartridgetonerlevelPercent-Yellow", "cefcFRUCurrent",
            "cefcFRUPowerOperStatus", "ciscoEnvMonTemperatureStatusValue", "ciscoEnvMonVoltageThresholdHigh", "cpmCPUTotal1minRev", "cpmCPUTotal5minRev", "hpSwitchCpuStat", "hrPrinterDetectedErrorState", "iveCpuUtil",
            "Pages_printed_total", "Pagesprinted-black", "Pagesprinted-Color", "Pagesprinted-color", "prtMarkerLifeCount", "prtMarkerSuppliesLevel", "sgiCpuUsage", "tonerLevelBlack", "tonerLevelCyan", "tonerLevelMagenta",
            "tonerLevelYellow", "totalprinterduplex", "upsAdvBatteryCapacity", "upsAdvBatteryRunTimeRemaining", "upsAdvBatteryTemperature", "Currentcartridgetonerlevel-black", "CartridgedrumlevelPercent-black",
            "CartridgetonerlevelPercent-Cyan", "hwEntityCpuUsage", "hwEntityMemUsage", "iveMemoryUtil"};
    
    @Override
    public void executeUpdate(Hashtable hash) {
        try {
            deleteDuplicateGraphs();
            // An exception here skips the merge entirely, although the deletions above have
            // already run.
            DataObject graphDO = getGraphDO();
            LOG.log(Level.INFO,"RemoveDuplicateGraphs graphDO::::" + graphDO);
            
            // This can be null when no rows match, and updateDuplicateGraphIDs returns early in
            // that case.
            Map<Long, List<Long>> duplicatesMap = getDuplicatedGraphsMap(graphDO);
            LOG.log(Level.INFO,"RemoveDuplicateGraphs getDuplicatedGraphsMap::::" + duplicatesMap);
            
            updateDuplicateGraphIDs(duplicatesMap);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void executeRevert(Hashtable hash) {
    }

    /**
     * deleteGraphs splits each entry on "###" and trims the OID part, so an entry such as the
     * Yellow one with a space after "###" matches its OID without that space.
     */
    private void loadGraphsToBeDeleted() {
        graphsToBeDeleted.add("CartridgetonerlevelPercent-black###(.1.3.6.1.2.1.43.11.1.1.9.1.4)*100/(.1.3.6.1.2.1.43.11.1.1.8.1.4)");
        graphsToBeDeleted.add("CartridgetonerlevelPercent-Magenta###(.1.3.6.1.2.1.43.11.1.1.9.1.2)*100/(.1.3.6.1.2.1.43.11.1.1.8.1.2)");
        graphsToBeDeleted.add("CartridgetonerlevelPercent-Yellow###(.1.3.6.1.2.1.43.11.1.1.9.1.2)*100/(.1.3.6.1.2.1.43.11.1.1.8.1.2)");
        graphsToBeDeleted.add("CartridgetonerlevelPercent-Yellow### (.1.3.6.1.2.1.43.11.1.1.9.1.3)*100/(.1.3.6.1.2.1.43.11.1.1.8.1.3)");
        graphsToBeDeleted.add("jnxOperatingTemp###.1.3.6.1.4.1.2636.3.1.13.1.7.9.1.0.0");
        graphsToBeDeleted.add("ozone.cartridge.procents###.1.3.6.1.2.1.43.11.1.1.9.1.7");
        graphsToBeDeleted.add("Pages_printed_total### ");
        graphsToBeDeleted.add("Pagesprinted-black###.1.3.6.1.2.1.43.15.1.1.2.1.5");
        graphsToBeDeleted.add("Pagesprinted-total###.1.3.6.1.4.1.253.8.53.13.2.1.6.1.20.34");
        graphsToBeDeleted.add("PrinterStatus###.1.3.6.1.2.1.43.18.1.1.8.1.1");
        graphsToBeDeleted.add("prtBlackTonerLevel###.1.3.6.1.2.1.43.11.1.1.9.1.4");
        graphsToBeDeleted.add("prtCyanTonerLevel###.1.3.6.1.2.1.43.11.1.1.9.1.2");
        graphsToBeDeleted.add("prtMagentaTonerLevel###.1.3.6.1.2.1.43.11.1.1.9.1.3");
        graphsToBeDeleted.add("prtYellowTonerLevel###.1.3.6.1.2.1.43.11.1.1.9.1.4");
        graphsToBeDeleted.add("rolodetransferencia###.1.3.6.1.2.1.43.11.1.1.9.1.16");
        graphsToBeDeleted.add("RxRate###.1.3.6.1.4.1.14988.1.1.1.3.1.3");
        graphsToBeDeleted.add("s5ChasUtilCPUUsageLast1Minute###.1.3.6.1.4.1.45.1.6.3.8.1.1.5.3.10.0");
        graphsToBeDeleted.add("s5ChasUtilMemoryAvailable###.1.3.6.1.4.1.45.1.6.3.8.1.1.9.3.10.0");
        graphsToBeDeleted.add("s5ChasUtilTotalCPUUsage###.1.3.6.1.4.1.45.1.6.3.8.1.1.4.3.10.0");
        graphsToBeDeleted.add("sonicCurrentConnCacheEntries###.1.3.6.1.4.1.8741.1.3.1.2.0");
        graphsToBeDeleted.add("SuppliesPercentage###(.1.3.6.1.2.1.43.11.1.1.9)*100/ (.1.3.6.1.2.1.43.11.1.1.8)");
        graphsToBeDeleted.add("swCpuOrMemoryUsage###.1.3.6.1.4.1.1588.2.1.1.1.26.6");
        graphsToBeDeleted.add("TotalPagesprinted###.1.3.6.1.4.1.253.8.53.13.2.1.6.1.20.1");
        graphsToBeDeleted.add("totalPrints###.1.3.6.1.4.1.18334.1.1.1.5.7.2.1.1.0");
        graphsToBeDeleted.add("TxRate###.1.3.6.1.4.1.15983.1.1.3.1.7.1.8");
        graphsToBeDeleted.add("upsEstimatedMinutesRemaining###.1.3.6.1.2.1.33.1.2.3");
        graphsToBeDeleted.add("fuser.cartridge.procents###.1.3.6.1.2.1.43.11.1.1.9.1.14");
        graphsToBeDeleted.add("InTotalBytes###.1.3.6.1.4.1.11898.2.1.33.1.1.12");
        graphsToBeDeleted.add("InTotalBytes###.1.3.6.1.4.1.8744.5.4.1.5.1.23");
        graphsToBeDeleted.add("Currentcartridgetonerlevel-black###.1.3.6.1.2.1.43.11.1.1.9.1.4");
        graphsToBeDeleted.add("jnxJsSPUMonitoringCPUUsage###.1.3.6.1.4.1.2636.3.39.1.12.1.1.1.4.0");
        graphsToBeDeleted.add("CartridgedrumlevelPercent-black###.1.3.6.1.2.1.43.11.1.1.9.1.2");
        graphsToBeDeleted.add("OutTotalBytes###.1.3.6.1.4.1.14823.2.2.1.1.2.3.1.3");
        graphsToBeDeleted.add("OutTotalBytes###.1.3.6.1.4.1.8744.5.4.1.5.1.24");
        graphsToBeDeleted.add("OutTotalBytes###.1.3.6.1.4.1.9.9.273.1.3.1.1.7");
        graphsToBeDeleted.add("Pagesprinted-total###.1.3.6.1.4.1.253.8.53.13.2.1.6.1.20.1");
        graphsToBeDeleted.add("Pagesprinted-total###.1.3.6.1.2.1.43.10.2.1.4.1.1");
        graphsToBeDeleted.add("cpuTemperature###.1.3.6.1.4.1.20632.3.1.10.3");
        graphsToBeDeleted.add("ciscoMemoryPoolFree###.1.3.6.1.4.1.9.9.48.1.1.1.6");
        graphsToBeDeleted.add("ciscoMemoryPoolUsed###.1.3.6.1.4.1.9.9.48.1.1.1.5");
        graphsToBeDeleted.add("blackTonerLevel###.1.3.6.1.4.1.367.3.2.1.2.24.1.1.5.1");
        graphsToBeDeleted.add("MemoryUtilization###((.1.3.6.1.4.1.2011.6.3.5.1.1.2 - .1.3.6.1.4.1.2011.6.3.5.1.1.3)*100)/( .1.3.6.1.4.1.2011.6.3.5.1.1.2)");
    }
    
    /**
     * Builds one OR-joined condition for GRAPHDETAILS and a parallel one for PolledData from the
     * same entries.
     */
    private void deleteGraphs() throws Exception {
        String criteria = "";
        String pollCriteria = "";
        for(String val : graphsToBeDeleted){
            String[] values = val.split("###");
            String name = values[0];
            String oid = values[1].trim();
            // For the entry "A###x", this step appends " (GRAPHNAME = 'A' AND OID='x') OR", and
            // the substring below removes the final "OR". The result is " (GRAPHNAME = 'A' AND
            // OID='x') ", with its trailing space kept.
            criteria = criteria + " (GRAPHNAME = '"+name+"' AND OID='"+oid+"') OR";
            pollCriteria = pollCriteria + " (POLICYNAME = '"+name+"' AND OID='"+oid+"') OR";
        }
        // The check keeps substring from running on an empty string, which would throw.
        if(!criteria.equals("")){
            criteria = criteria.substring(0,criteria.length()-2);
        }
        if(!pollCriteria.equals("")){
            pollCriteria = pollCriteria.substring(0,pollCriteria.length()-2);
        }
        // The default statement uses the DELETE ... USING join form, while MSSQL gets the DELETE
        // alias FROM ... INNER JOIN form. Both delete GRAPHDETAILS rows joined to POLLDATATEMPLATE
        // on GRAPHID.
        boolean isMsSql = DBConnection.getInstance().getDatabaseType().equalsIgnoreCase("MSSQL");
        String queryToDelete = "DELETE FROM GRAPHDETAILS USING POLLDATATEMPLATE WHERE GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID AND ("+criteria+")";
        // PolledData is matched on POLICYNAME rather than GRAPHNAME, with the same name/OID pairs.
        String queryToDeletePD = "DELETE FROM PolledData WHERE "+pollCriteria;
        if(isMsSql){
            queryToDelete = "DELETE g FROM GRAPHDETAILS g INNER JOIN POLLDATATEMPLATE p ON g.GRAPHID=p.GRAPHID WHERE "+criteria;
        }
        // executeDeleteQuery catches its own errors, so the PolledData delete still runs if the
        // graph delete fails.
        executeDeleteQuery(queryToDelete);
        executeDeleteQuery(queryToDeletePD);
    }
    
    private void deleteGraphsByDesc() throws Exception {
        // Only a row whose name and full description both match this exact text is removed.
        String queryToDelete = "DELETE FROM GRAPHDETAILS WHERE GRAPHNAME='cpmCPUTotal5MinRev' AND DESCRIPTION='The overall CPU busy percentage in the last 5 minute period. This object deprecates the object cpmCPUTotal5min and increases the value range to (0..100).'";
        executeDeleteQuery(queryToDelete);
    }
    private void updateGraphsName() {
        // Sent through executeDeleteQuery, which runs any update statement. In this case the count
        // it logs is the number of renamed rows.
        String queryToUpdate = "UPDATE GRAPHDETAILS SET GRAPHNAME='Pagesprinted-Color' WHERE GRAPHNAME='Pagesprinted-color'";
        executeDeleteQuery(queryToUpdate);
    }
    
    /**
     * Runs the rename, then fills the list and deletes by name/OID. The list must be loaded before
     * deleteGraphs reads it. An exception in deleteGraphs skips deleteGraphsByDesc.
     */
    private void deleteDuplicateGraphs() {
        try {
            updateGraphsName();
            loadGraphsToBeDeleted();
            deleteGraphs();
            deleteGraphsByDesc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prepares the statement on the connection returned by DBConnection and closes only the
     * statement, not the connection. Errors are printed and not rethrown, so callers cannot tell a
     * failed statement from one that matched no rows.
     */
    private void executeDeleteQuery(String queryToDelete) {
        PreparedStatement countPreparedStmt = null;
        try {
            LOG.log(Level.INFO,"RemoveDuplicateGraphs queryToDelete::::" + queryToDelete);
            
            countPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(queryToDelete);
            int count = countPreparedStmt.executeUpdate();
            LOG.log(Level.INFO,"RemoveDuplicateGraphs Rows deleted::::" + count);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (countPreparedStmt != null) {
                try {
                    countPreparedStmt.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    private DataObject getGraphDO() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHNAME"));
        
        // Compares GRAPHNAME against the duplicatedMonitors array and sorts ascending by name. The
        // ID order within one name follows the order in which rows are returned.
        Criteria graphCri = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), duplicatedMonitors, 8);
        sq.setCriteria(graphCri);
        SortColumn column = new SortColumn("GRAPHDETAILS", "GRAPHNAME", true);
        sq.addSortColumn(column);
        return DataAccess.get(sq);
    }

    /**
     * Example: the rows (10,"A"), (12,"A") and (15,"B") give graphNameMap A→[10,12] and B→[15],
     * and graphIDUniqueMap A→10 and B→15. The result is {10→[10,12], 15→[15]}. Each list includes
     * its own kept ID.
     */
    private Map<Long, List<Long>> getDuplicatedGraphsMap(DataObject dObj){
        Map<Long, List<Long>> graphIDMap = new HashMap<Long, List<Long>>();
        try {
            Map<String, List<Long>> graphNameMap = new HashMap<String, List<Long>>();
            Map<String, Long> graphIDUniqueMap = new HashMap<String, Long>();
            
            Iterator graphItr = dObj.getRows("GRAPHDETAILS");
            while (graphItr.hasNext()) {
                Row graphRow = (Row) graphItr.next();
                Long graphID = (Long) graphRow.get("GRAPHID");
                String graphName = (String) graphRow.get("GRAPHNAME");
                
                List<Long> graphIDList = graphNameMap.get(graphName);
                // The first row seen for a name creates its list and records that row's ID as the
                // one to keep.
                if(graphIDList == null){
                    graphIDList = new ArrayList<Long>();
                    graphIDUniqueMap.put(graphName, graphID);
                }
                graphIDList.add(graphID);
                graphNameMap.put(graphName, graphIDList);
            }
            LOG.log(Level.INFO,"RemoveDuplicateGraphs graphNameMap::::" + graphNameMap);
            // Returns null instead of an empty map when the query gave no rows.
            if(graphNameMap.isEmpty()){
                return null;
            }
            LOG.log(Level.INFO,"RemoveDuplicateGraphs graphIDUniqueMap::::" + graphIDUniqueMap);
            Iterator<Map.Entry<String, List<Long>>> itr = graphNameMap.entrySet().iterator();
            while(itr.hasNext()) {
                Map.Entry<String, List<Long>> entry = itr.next();
                String key = entry.getKey();
                List<Long> graphs = entry.getValue();
                Long graphID = graphIDUniqueMap.get(key);
                if(graphID == null){
                    continue;
                }
                graphIDMap.put(graphID, graphs);
            }
        } catch (Exception ex) {
            // After an exception, the map is returned with whatever entries were added before the
            // failure.
            ex.printStackTrace();
        }
        return graphIDMap;
    }
    
    /**
     * Calls updateGraphIDs for every entry, including names that have a single ID, whose list
     * holds only the kept ID.
     */
    private void updateDuplicateGraphIDs(Map<Long, List<Long>> graphIDMap){
        if(graphIDMap == null){
            return;
        }
        Iterator<Map.Entry<Long, List<Long>>> itr = graphIDMap.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<Long, List<Long>> entry = itr.next();
            Long uniqueID = entry.getKey();
            List<Long> graphList = entry.getValue();
            Long[] graphArray = graphList.toArray(new Long[0]);
            updateGraphIDs(uniqueID, graphArray);
        }
    }
    
    /**
     * Takes the kept graphID and every ID of its group, including the kept one. In GraphToPollMap,
     * rows carrying the kept ID are rewritten to the same value.
     */
    public void updateGraphIDs(Long graphID, Long[] toBeUpdated) {
        try{
            // GraphToPollMap rows are repointed before any GRAPHDETAILS rows are removed, so the
            // mappings already refer to the kept ID when the delete runs.
            UpdateQuery updateCriteria = new UpdateQueryImpl("GraphToPollMap");
            updateCriteria.setCriteria(new Criteria(new Column("GraphToPollMap", "GRAPHID"), toBeUpdated, 8));
            updateCriteria.setUpdateColumn("GRAPHID", graphID);
            DataAccess.update(updateCriteria);

            // Combines a condition against the group's ID array with a second condition against
            // the kept graphID, both on GRAPHDETAILS.GRAPHID. DataAccess.delete acts on the table
            // named by these columns.
            Criteria crit = new Criteria(new Column("GRAPHDETAILS","GRAPHID"),toBeUpdated,8).and(new Criteria(new Column("GRAPHDETAILS","GRAPHID"),graphID,1));
            DataAccess.delete(crit);
            LOG.log(Level.INFO,"RemoveDuplicateGraphs retained graphID::::" + graphID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
