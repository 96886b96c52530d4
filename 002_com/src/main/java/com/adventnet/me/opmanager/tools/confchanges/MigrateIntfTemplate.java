/*
 * Migrates interface monitoring settings between two layouts and back. The forward step folds
 * per-template rows from IntfMonitorValues, IntfUtilThreshold, IntfErrorThreshold,
 * IntfDiscThreshold and IntfStatusPollEntry into flag and value columns of DefaultTemplateValues,
 * and the revert step rebuilds those rows from the flags. Both steps first write the rows they
 * read to an XML file in the process working directory. Persistence goes partly through DataAccess
 * and partly through raw SQL on a connection from DBConnection; the shared executeQuery helper
 * never closes that connection, so each caller closes it. The forward step moves leftover
 * non-template monitor rows into IntfCommonThresholdDetails, and the revert step copies them back
 * per polled data entry before dropping that table.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Keeps no fields, so executeUpdate and executeRevert each open and close their own connection and
 * share nothing between calls.
 */
public class MigrateIntfTemplate implements DBMigrationIfc
{
    /**
     * Runs three stages in order: copy template settings into DefaultTemplateValues, delete the
     * template rows from the old tables, then move the remaining monitor rows into
     * IntfCommonThresholdDetails and empty the old tables. The prop table is not read.
     */
    @Override
    public void executeUpdate(Hashtable prop)
    {
	    // Copy the interface threshold values into DefaultTemplateValues
        try {
                // Builds one row per interface template, with its five per-type tables joined on
                // template TYPEID to row ID and DefaultTemplateValues joined on TYPEID, so
                // intfDO.getRow can fetch each related row for a template below.
                SelectQueryImpl selQuery = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
                selQuery.addSelectColumn(new Column("InterfaceDefinitionTemplate","*"));
                selQuery.addSelectColumn(new Column("IntfUtilThreshold","*"));
                selQuery.addSelectColumn(new Column("IntfErrorThreshold","*"));
                selQuery.addSelectColumn(new Column("IntfDiscThreshold","*"));
                selQuery.addSelectColumn(new Column("IntfMonitorValues","*"));
                selQuery.addSelectColumn(new Column("IntfStatusPollEntry","*"));
                selQuery.addJoin(new Join("InterfaceDefinitionTemplate","IntfUtilThreshold", new String[] {"TYPEID"}, new String[] {"ID"},1));
                selQuery.addJoin(new Join("InterfaceDefinitionTemplate","IntfErrorThreshold", new String[] {"TYPEID"}, new String[] {"ID"},1));
                selQuery.addJoin(new Join("InterfaceDefinitionTemplate","IntfDiscThreshold", new String[] {"TYPEID"}, new String[] {"ID"},1));
                selQuery.addJoin(new Join("InterfaceDefinitionTemplate","IntfMonitorValues", new String[] {"TYPEID"}, new String[] {"ID"},1));
                selQuery.addJoin(new Join("InterfaceDefinitionTemplate","IntfStatusPollEntry", new String[] {"TYPEID"}, new String[] {"ID"},1));
                selQuery.addJoin(new Join("InterfaceDefinitionTemplate","DefaultTemplateValues", new String[] {"TYPEID"}, new String[] {"TYPEID"},2));
                DataObject intfDO = DataAccess.get(selQuery);
                // Take back up
                String rootDir = System.getProperty("user.dir");
                String backupFile = rootDir+File.separator+"BackUpIntfBeforeMigration.xml";
                // Keeps a copy of the joined rows as they were before the deletions further down
                // remove them from the source tables.
                Do2XmlConverter.transform(intfDO,backupFile);
                Iterator intfRows = intfDO.getRows("InterfaceDefinitionTemplate");
                while(intfRows.hasNext())
                {
                    Row intfRow = (Row)intfRows.next();
                    // A missing monitor row marks interface monitoring as off for this type, which
                    // the else branch records by setting all five flags to false.
                    Row intfmon = intfDO.getRow("IntfMonitorValues",intfRow);
                    SelectQueryImpl sqi = new SelectQueryImpl(new Table("DefaultTemplateValues"));
                    sqi.addSelectColumn(new Column("DefaultTemplateValues", "*"));
                    if(intfmon != null)
                    {
                        // The join matched IntfMonitorValues.ID to the template TYPEID, so both
                        // branches look up the same key; for example, a template with TYPEID 5
                        // reads the DefaultTemplateValues row with TYPEID 5 either way.
                        sqi.setCriteria(new Criteria(new Column("DefaultTemplateValues", "TYPEID"), (Long)intfmon.get("ID"), 0));
                    }
                    else
                    {
                        sqi.setCriteria(new Criteria(new Column("DefaultTemplateValues", "TYPEID"), (Long)intfRow.get("TYPEID"), 0));
                    }
                    DataObject dObj = DataAccess.get(sqi);
                    // Any exception from here to the end of the loop leaves through the catch
                    // below, which returns before any source rows are deleted.
                    Row row = dObj.getRow("DefaultTemplateValues");
                    if(intfmon != null)	
                    {
                        row.set("INTFENABLE", Boolean.TRUE);
                        // Poll interval and failure threshold exist only when monitoring is
                        // enabled, so they are copied only in this branch.
                        row.set("POLLINTERVAL", (Long)intfmon.get("POLLINTERVAL"));
                        row.set("FAILURETHRESHOLD", (Long)intfmon.get("FAILURETHRESHOLD"));
                        Row row1 = intfDO.getRow("IntfUtilThreshold",intfRow);
                        if(row1 != null)
                        {
                            // Each threshold kind maps THRESHOLDVALUE, REARMVALUE and
                            // THRESHOLDTYPE into its own prefixed columns plus an enable flag.
                            // When the threshold row is missing, only the flag is cleared and the
                            // value columns are left as they were.
                            row.set("UTILIZATIONTHRESHOLD", (Float)row1.get("THRESHOLDVALUE"));
                            row.set("UTILIZATIONREARM", (Float)row1.get("REARMVALUE"));
                            row.set("UTILTHTYPE", (String)row1.get("THRESHOLDTYPE"));
                            row.set("UTILTHENABLE", Boolean.TRUE);
                        }
                        else
                        {
                            row.set("UTILTHENABLE", Boolean.FALSE);
                        }
                        Row row2 = intfDO.getRow("IntfErrorThreshold",intfRow);
                        if(row2 != null)
                        {
                            row.set("ERRORTHRESHOLD", (Float)row2.get("THRESHOLDVALUE"));
                            row.set("ERRORREARM", (Float)row2.get("REARMVALUE"));
                            row.set("ERRORTHTYPE", (String)row2.get("THRESHOLDTYPE"));
                            row.set("ERRTHENABLE", Boolean.TRUE);
                        }
                        else
                        {
                            row.set("ERRTHENABLE", Boolean.FALSE);
                        }
                        Row row3 = intfDO.getRow("IntfDiscThreshold",intfRow);
                        if(row3 != null)
                        {
                            row.set("DISCARDTHRESHOLD", (Float)row3.get("THRESHOLDVALUE"));
                            row.set("DISCARDREARM", (Float)row3.get("REARMVALUE"));
                            row.set("DISCTHTYPE", (String)row3.get("THRESHOLDTYPE"));
                            row.set("DISCTHENABLE", Boolean.TRUE);
                        }
                        else
                        {
                            row.set("DISCTHENABLE", Boolean.FALSE);
                        }
                        Row row4 = intfDO.getRow("IntfStatusPollEntry",intfRow);
                        if(row4 != null)
                        {
                            row.set("STATUSPOLLENABLE", Boolean.TRUE);
                            // STATUSPOLLFT is read from the template row itself; the
                            // IntfStatusPollEntry row only signals that status polling is on.
                            row.set("STATUSPOLLFT", intfRow.get("STATUSPOLLFT"));
                        }
                        else
                        {
                            row.set("STATUSPOLLENABLE", Boolean.FALSE);
                        }
                    }
                    else
                    {
                        row.set("INTFENABLE", Boolean.FALSE);
                        row.set("UTILTHENABLE", Boolean.FALSE);
                        row.set("ERRTHENABLE", Boolean.FALSE);
                        row.set("DISCTHENABLE", Boolean.FALSE);
                        row.set("STATUSPOLLENABLE", Boolean.FALSE);
                    }
                    // Each template is written and committed on its own, so a failure midway
                    // leaves the earlier templates already migrated.
                    dObj.updateRow(row);
                    DataAccess.update(dObj);
                } 
        }catch(Exception ex)
        {
            // Returning here skips the deletion and copy stages, so the old tables keep their data
            // when the copy fails.
            ex.printStackTrace();
            return;
        }

        //Delete the values that are already available in DB 
        Connection connect = null;
        Statement stmt1 = null;
        ResultSet rs = null;
        try{
            // This connection is reused by the final stage and closed in that stage's finally
            // block.
            connect = DBConnection.getInstance().getDatabaseConnection();
            String intfDefn="Select TYPEID from InterfaceDefinitionTemplate";
            stmt1 = connect.createStatement();
            rs =stmt1.executeQuery(intfDefn);
            while(rs.next())
            {
                // Removes the template-keyed rows whose values now live in DefaultTemplateValues.
                // Rows whose ID is not a template TYPEID survive and are handled below.
                // IntfStatusPollEntry is emptied wholesale later rather than here.
                DataAccess.delete("IntfMonitorValues",new Criteria(new Column("IntfMonitorValues", "ID"),Long.valueOf(rs.getLong("TYPEID")), 0));	
                DataAccess.delete("IntfUtilThreshold",new Criteria(new Column("IntfUtilThreshold", "ID"),Long.valueOf(rs.getLong("TYPEID")), 0));	
                DataAccess.delete("IntfErrorThreshold",new Criteria(new Column("IntfErrorThreshold", "ID"),Long.valueOf(rs.getLong("TYPEID")), 0));	
                DataAccess.delete("IntfDiscThreshold",new Criteria(new Column("IntfDiscThreshold", "ID"),Long.valueOf(rs.getLong("TYPEID")), 0));	
            }
        }catch( Exception ex)
        {
            // A failure here does not stop the next stage. If connect is still null, only the
            // DELETE statements there fail, after the copy into IntfCommonThresholdDetails has
            // already run.
            ex.printStackTrace();
        }
        try
        {
            //Added the ID and FAILURETHRESHOLD to all the devices under IntfCommonThresholdDetails
            SelectQueryImpl getQuery = new SelectQueryImpl(new Table("IntfMonitorValues"));
            getQuery.addSelectColumn(new Column("IntfMonitorValues", "*"));
            // After the deletions, the rows left in IntfMonitorValues are the non-template ones.
            // Each becomes an IntfCommonThresholdDetails row keeping only ID and FAILURETHRESHOLD;
            // POLLINTERVAL is not carried over.
            DataObject getDO = DataAccess.get(getQuery);
            DataObject dobj = DataAccess.constructDataObject();
            Iterator<Row> itr = getDO.getRows("IntfMonitorValues");
            while(itr.hasNext())
            {
                Row intRow = itr.next();
                Row row = new Row("IntfCommonThresholdDetails");
                row.set("ID", (Long)intRow.get("ID"));
                row.set("FAILURETHRESHOLD", (Long)intRow.get("FAILURETHRESHOLD"));
                dobj.addRow(row);
            }
            // All copied rows are inserted with one add call, and the source tables are emptied
            // only after it returns, so a failed add leaves IntfMonitorValues intact.
            DataAccess.add(dobj);

            //Delete entries from IntfMonitorValues and IntfStatusPollEntry
            String delMon = "DELETE FROM IntfMonitorValues";
            executeQuery(delMon,connect);

            String delSP = "DELETE FROM IntfStatusPollEntry";
            executeQuery(delSP,connect);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }finally
        {
            // Also closes the statement and result set from the deletion stage, since they were
            // opened in the earlier try block.
            try
            {
                if(stmt1 != null)
                {
                    stmt1.close();
                }
                if(rs != null)
                {
                    rs.close();
                }
                if(connect != null)
                {
                    connect.close();
                }
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reverses executeUpdate in three stages: restore monitor rows from IntfCommonThresholdDetails
     * with raw SQL and drop that table, rebuild the per-type rows and STATUSPOLLFT from
     * DefaultTemplateValues, then drop the flag columns that executeUpdate filled. The prop table
     * is not read.
     */
    @Override
    public void executeRevert(Hashtable prop)
    {
        // Recovers the poll interval from PolledData.PERIOD, joining through the managed object
        // whose MOID is the stored ID and whose NAME is the polled data's parent. A device with
        // several polled data entries yields one inserted row per entry, and a device with none
        // yields no row.
        String addIntfMon = "INSERT INTO IntfMonitorValues"
                + " Select ictd.ID,pd.PERIOD,ictd.FAILURETHRESHOLD"
                + " FROM IntfCommonThresholdDetails ictd,PolledData pd,ManagedObject mo"
                + " WHERE mo.MOID=ictd.ID and mo.NAME=pd.PARENTOBJ";  

        Connection connect = null;
        Statement stmt = null;
        Statement stmtIntfMon = null;
        try {
            connect = DBConnection.getInstance().getDatabaseConnection();
            //Fill the IntfMonitorValues table from IntfCommonThresholdDetails
            executeQuery(addIntfMon,connect);

            //Delete IntfCommonThresholdDetails
            String deleteTable = "DROP TABLE IntfCommonThresholdDetails";
            executeQuery(deleteTable,connect); 
        } catch (Exception ex) {
            // A failure in the insert or the drop is only printed; the template stage below still
            // runs.
            ex.printStackTrace();
        }
        try {
            // back up the values and fill the values in threshold table from DefaultTemplateValues
            SelectQueryImpl getQuery = new SelectQueryImpl(new Table("DefaultTemplateValues"));
            getQuery.addSelectColumn(new Column("DefaultTemplateValues","*"));
            DataObject getDO = DataAccess.get(getQuery);
            String rootDir = System.getProperty("user.dir");
            String backupFile = rootDir+File.separator+"BackUpIntfRevert.xml";
            // Saves DefaultTemplateValues before its flag columns are dropped at the end of this
            // method.
            Do2XmlConverter.transform(getDO,backupFile);
            Iterator<Row> itr = getDO.getRows("DefaultTemplateValues");
            DataObject dobj = DataAccess.constructDataObject();
            while(itr.hasNext()) {
                Row intRow = itr.next();
                // Unboxing a null flag throws, which sends control to the catch that closes the
                // connection and returns without dropping any columns.
                if((Boolean)intRow.get("INTFENABLE")) {
                    Row row = new Row("IntfMonitorValues");
                    // TYPEID becomes the row ID again, restoring the template-keyed layout that
                    // executeUpdate read through its TYPEID-to-ID joins.
                    row.set("ID", (Long)intRow.get("TYPEID"));
                    row.set("POLLINTERVAL", (Long)intRow.get("POLLINTERVAL"));
                    row.set("FAILURETHRESHOLD", (Long)intRow.get("FAILURETHRESHOLD"));
                    dobj.addRow(row);
                    
                }
                if((Boolean)intRow.get("UTILTHENABLE")) {
                    Row rowUtil = new Row("IntfUtilThreshold");
                    rowUtil.set("ID", (Long)intRow.get("TYPEID"));
                    rowUtil.set("THRESHOLDVALUE", (Float)intRow.get("UTILIZATIONTHRESHOLD"));
                    rowUtil.set("REARMVALUE", (Float)intRow.get("UTILIZATIONREARM"));
                    rowUtil.set("THRESHOLDTYPE", (String)intRow.get("UTILTHTYPE"));
                    dobj.addRow(rowUtil);
                }
                if((Boolean)intRow.get("ERRTHENABLE")) {
                    Row rowError = new Row("IntfErrorThreshold");
                    rowError.set("ID", (Long)intRow.get("TYPEID"));
                    rowError.set("THRESHOLDVALUE", (Float)intRow.get("ERRORTHRESHOLD"));
                    rowError.set("REARMVALUE", (Float)intRow.get("ERRORREARM"));
                    rowError.set("THRESHOLDTYPE", (String)intRow.get("ERRORTHTYPE"));
                    dobj.addRow(rowError);
                }
                if((Boolean)intRow.get("DISCTHENABLE")) {
                    Row rowDisc = new Row("IntfDiscThreshold");
                    rowDisc.set("ID", (Long)intRow.get("TYPEID"));
                    rowDisc.set("THRESHOLDVALUE", (Float)intRow.get("DISCARDTHRESHOLD"));
                    rowDisc.set("REARMVALUE", (Float)intRow.get("DISCARDREARM"));
                    rowDisc.set("THRESHOLDTYPE", (String)intRow.get("DISCTHTYPE"));
                    dobj.addRow(rowDisc);
                }
                if((Boolean)intRow.get("STATUSPOLLENABLE")) {
                    Row rowSP = new Row("IntfStatusPollEntry");
                    rowSP.set("ID", (Long)intRow.get("TYPEID"));
                    dobj.addRow(rowSP);
                }
                // STATUSPOLLFT is written back to the template row whatever STATUSPOLLENABLE
                // holds. Each template update commits on its own, while the rebuilt threshold rows
                // wait for the single add after the loop.
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
                sqi.addSelectColumn(new Column("InterfaceDefinitionTemplate", "*"));
                sqi.setCriteria(new Criteria(new Column("InterfaceDefinitionTemplate", "TYPEID"), (Long)intRow.get("TYPEID"), 0));
                DataObject dObjSP = DataAccess.get(sqi);
                Row rowIntf = dObjSP.getRow("InterfaceDefinitionTemplate");
                rowIntf.set("STATUSPOLLFT",(Integer)intRow.get("STATUSPOLLFT"));
                dObjSP.updateRow(rowIntf);
                DataAccess.update(dObjSP);
            }
            // If this add fails, the template updates already committed inside the loop stay in
            // place.
            DataAccess.add(dobj);
        } catch(Exception ex) {
            ex.printStackTrace();
            try
            {
                if(connect != null)
                {
                    connect.close();
                }
            }catch(Exception exe)
            {
                exe.printStackTrace();
            }
            // Returning here leaves the flag columns in DefaultTemplateValues, so the values the
            // revert reads are still present.
            return;
        } 
        String dbType = DBConnection.getInstance().getDatabaseType();
        String removedefColumn = null;
        // SQL Server requires the default constraints on these columns to be dropped before the
        // columns themselves, and both are listed in one ALTER TABLE. Other databases get one DROP
        // COLUMN clause per column.
        if(dbType.equalsIgnoreCase("mssql"))
        {
            removedefColumn = "ALTER TABLE DefaultTemplateValues"+
                            " DROP CONSTRAINT DEFAULT_CONST_INTFENABLE,"+
                            " DEFAULT_CONST_STATUSPOLLENABLE,"+
                            " DEFAULT_CONST_STATUSPOLLFT,"+
                            " DEFAULT_CONST_UTILTHENABLE,"+
                            " DEFAULT_CONST_ERRTHENABLE,"+
                            " DEFAULT_CONST_DISCTHENABLE,"+
                            " COLUMN INTFENABLE, STATUSPOLLENABLE, STATUSPOLLFT, UTILTHENABLE, ERRTHENABLE, DISCTHENABLE";
        }
        else
        {
            removedefColumn = "ALTER TABLE DefaultTemplateValues"+
                            " DROP COLUMN INTFENABLE, DROP COLUMN STATUSPOLLENABLE, DROP COLUMN STATUSPOLLFT, DROP COLUMN UTILTHENABLE, DROP COLUMN ERRTHENABLE, DROP COLUMN DISCTHENABLE";
        }
        try{
            // If the first stage could not open connect, executeQuery throws here and the columns
            // stay.
            executeQuery(removedefColumn,connect);
        }catch(Exception exc)
        {
            exc.printStackTrace();
        }finally
        {
            try
            {
                if(connect != null)
                {
                    connect.close();
                }
            }catch(Exception exe)
            {
                exe.printStackTrace();
            }
        }
    }

    /**
     * Runs a single update or DDL statement on the caller's connection and closes only the
     * statement. Any exception is printed and rethrown, so each caller decides whether to
     * continue.
     */
    public void executeQuery(String query,Connection connect) throws Exception
    {
        Statement stmt = null;
        try{
            stmt = connect.createStatement();
            stmt.executeUpdate(query);
        }catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }finally
        {
            try
            {
                if(stmt != null)
                {
                    stmt.close();
                }
            }catch(Exception exe)
            {
                exe.printStackTrace();
            }
        }
    }
}
