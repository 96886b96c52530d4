/*
 * Seeds the dtdetailsupload property row in BenchmarkUploadDetails with the same STATUS as the
 * existing metrackupload row, so the device type upload setting starts out matching the benchmark
 * upload setting. It loads the whole table once and looks up both rows in memory. Revert is a
 * no-op.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrackDeviceTypeSettings implements DBMigrationIfc {
    private static final Logger LOG = Logger.getLogger(METrackDeviceTypeSettings.class
            .getName());
    @Override
    public void executeUpdate(Hashtable hash) {
        try {
            String tableName = "BenchmarkUploadDetails";
            SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName, "*"));
            DataObject dobj = DataAccess.get(sq);
            Row metrackRow = dobj.getRow(tableName,new Criteria(new Column(tableName, "PROPERTY"),"metrackupload",0));
            // Default used when no metrackupload row exists.
            String status = "disable";
            if(metrackRow != null) {
                status = (String) metrackRow.get("STATUS");
            }
            Row dtRow = dobj.getRow(tableName,new Criteria(new Column(tableName, "PROPERTY"),"dtdetailsupload",0));
            // Inserts only when the row is missing, so an existing dtdetailsupload status is never
            // overwritten and reruns add no duplicate.
            if(dtRow == null) {
                // The new row goes into a fresh data object rather than the loaded one, so only
                // this row is added.
                DataObject dobjNew = DataAccess.constructDataObject();
                dtRow = new Row(tableName);
                dtRow.set("PROPERTY", "dtdetailsupload");
                dtRow.set("STATUS", status);
                dobjNew.addRow(dtRow);
                DataAccess.add(dobjNew);
                LOG.log(Level.INFO, "Updated Device Type Property status::::"+status);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } 
    }

    @Override
    public void executeRevert(Hashtable hashtable) {
        
    }

}
