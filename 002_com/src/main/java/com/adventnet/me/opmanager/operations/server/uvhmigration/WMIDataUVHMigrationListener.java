/*
 * Runs extra database cleanup before the default pre-migration step, but only when the migrated
 * base file is WMIData.xml. For that file it first calls the inherited updateConfFile. Then, only
 * if the details allow database changes, it merges one duplicate WMIClass row per listed class
 * name into the lowest CLASSID, moving WMIPolledData references before deleting the class row.
 * Last, it deletes the UVHValues rows recorded for the WMIClass and WMIPolledData tables. Any
 * other file, and the post-migration step, go straight to the parent.
 */
package com.adventnet.me.opmanager.operations.server.uvhmigration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.operations.server.UVHMigrationDetails;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMIDataUVHMigrationListener extends DefaultUVHMigrationListener {
    String serverHome = System.getProperty("server.dir");
    private static final Logger LOGGER = Logger.getLogger(WMIDataUVHMigrationListener.class.getName());
    @Override
    public boolean doPreUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception {
        String fileName = uvhMigrationDetails.getBaseFileName();
        LOGGER.log(Level.INFO,"File Name in WMIDataUVHMigrationListener is "+fileName);
        // Only this base file triggers the work below; any other name falls through to the parent
        // unchanged.
        if("WMIData.xml".equals(fileName)){
            // Runs before any database edit, whether or not database changes are allowed.
            updateConfFile(uvhMigrationDetails);
            if(uvhMigrationDetails.isAllowDBChanges()){
                LOGGER.info("Enter into :: PPMPreProcessor.deleteUVHValuesAndDuplicateWMIData() :: ");
                try{
                    String[] duplicatesToRemove = new String[] {"Win32_OperatingSystem","Win32_Processor","Win32_PerfRawData_PerfOS_Processor","Win32_PerfRawData_PerfOS_Memory","Win32_LogicalDisk","Win32_Process","CIM_DataFile"};
                    for(int i = 0; i < duplicatesToRemove.length; i++){
                        SelectQuery sq = new SelectQueryImpl(new Table("WMIClass"));
                        sq.addSelectColumn(new Column("WMIClass","*"));
                        // comparator 0: equal
                        Criteria selCrit = new Criteria(new Column("WMIClass", "CLASSNAME"), duplicatesToRemove[i], 0);
                        sq.setCriteria(selCrit);
                        // Ascending CLASSID order makes the first row the lowest id, which is kept
                        // as the original, and the second row the duplicate; for rows 5, 9 and 12,
                        // orgId is 5, duplicateId is 9, and 12 is left for a later run.
                        sq.addSortColumn(new SortColumn("WMIClass", "CLASSID", true));
                        DataObject dobj = DataAccess.get(sq);
                        int count = 0;
                        int duplicateId = 0;
                        int orgId = 0;
                        Iterator<Row> itr = dobj.getRows("WMIClass");
                        while(itr.hasNext()){
                            Row row = itr.next();
                            // The loop breaks after the second row, so at most one duplicate is
                            // merged per class name in each call.
                            if(++count == 1){
                                orgId = (int) row.get("CLASSID");
                            }else if(count == 2){
                                duplicateId = (int) row.get("CLASSID");
                                break;
                            }
                        }
                        // Polled data is repointed to the kept id before the class row is deleted,
                        // so no WMIPolledData row keeps the removed CLASSID.
                        UpdateQuery uq = new UpdateQueryImpl("WMIPolledData");
                        uq.setUpdateColumn("CLASSID", orgId);
                        Criteria updateCrit = new Criteria(new Column("WMIPolledData", "CLASSID"), duplicateId, 0);
                        uq.setCriteria(updateCrit);
                        DataAccess.update(uq);
                        Criteria delCriteria = new Criteria(new Column("WMIClass", "CLASSID"), duplicateId, 0);
                        DataAccess.delete(delCriteria);
                    }
                    String[] uvhValuesToRemove = new String[] {"WMIClass","WMIPolledData"};
                    // comparator 8: in
                    Criteria delCriteria = new Criteria(new Column("UVHValues", "TABLE_NAME"), uvhValuesToRemove, 8);
                    DataAccess.delete(delCriteria);
                    LOGGER.log(Level.INFO,"PPMPreProcessor.deleteUVHValuesAndDuplicateWMIData() Completed :: ");
                }catch(DataAccessException e){
                    // The exception is printed, not rethrown, so the remaining steps are skipped
                    // but the parent step below still runs.
                    e.printStackTrace();
                }
            }
            
        }
        return super.doPreUVHMigrationProcess(uvhMigrationDetails);
    }

    @Override
    public boolean doPostUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception {
        return super.doPostUVHMigrationProcess(uvhMigrationDetails);
    }
     
    
}
