/*
 * Re-keys runbook task rows in the database to the TASKID values defined in RunBook.xml, matching
 * each database task to an XML task by its resolved NAME. It runs only when isReApplyPPM finds the
 * add-time-delay task, or when that check fails. The locale bundle is loaded first because every
 * name lookup goes through NmsUtil.GetString. The flow is: read the XML, fetch the task
 * definitions with four child tables, rename the copy and move file tasks, back up those rows and
 * the association and script tables to XML, build the re-keyed set with compareDO, empty the old
 * tables, and insert the result. The backup is written before any delete, and the deletion runs
 * just before the insert, so the re-keyed rows go into emptied tables.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.CommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

public class RunbookTaskIDMigration implements DBMigrationIfc{
    @Override
    public void executeUpdate(Hashtable prop)
    {
        try
        {
            String rootDir = PureUtils.rootDir;
            String fileName = FileConstants.CONF_DO_DIR + "RunBook.xml";
            String backupFile = FileConstants.CONF_BACKUP_DIR + "wfBackup.xml";
            try {
                // The bundle file name is built from the LOCALE_LANGUAGE and LOCALE_COUNTRY system
                // properties; a failure is only printed and the migration goes on.
                String localePropertiesFileName = FileConstants.HTML_DIR + "EnglishToNative_" + System.getProperty("LOCALE_LANGUAGE") + "_" + System.getProperty("LOCALE_COUNTRY") + ".properties";
                InputStream inputstream = CommonUtil.openFile(new File(localePropertiesFileName));
                NmsUtil.initializeResourceBundle(inputstream);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            DataObject dobj = Xml2DoConverter.transform(fileName);
            // Left joins keep tasks that have no child rows.
            SelectQuery sq = new SelectQueryImpl(new Table("RunBookTaskDefinition"));
            sq.addSelectColumn(new Column("RunBookTaskDefinition", "*"));
            sq.addSelectColumn(new Column("RunBookTaskAssociation", "*"));
            sq.addSelectColumn(new Column("RunBookEvaluatorTask", "*"));
            sq.addSelectColumn(new Column("RBTaskAdditionalProp", "*"));
            sq.addSelectColumn(new Column("RBTaskSupportedDevices", "*"));
            sq.addJoin(new Join("RunBookTaskDefinition", "RunBookTaskAssociation", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));
            sq.addJoin(new Join("RunBookTaskDefinition", "RunBookEvaluatorTask", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));
            sq.addJoin(new Join("RunBookTaskDefinition", "RBTaskAdditionalProp", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));
            sq.addJoin(new Join("RunBookTaskDefinition", "RBTaskSupportedDevices", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));
            DataObject updateTaskIDDO=DataAccess.get(sq);

            if(isReApplyPPM(updateTaskIDDO)){
                // Only the first task with the copy-file name is renamed to the copy-files name,
                // and this happens before the backup and compareDO read these rows.
                Iterator<Row> ite1 = updateTaskIDDO.getRows("RunBookTaskDefinition",new Criteria(new Column("RunBookTaskDefinition","NAME"),NmsUtil.GetString("webclient.wf.task.copyfile"),QueryConstants.EQUAL));
                if (ite1.hasNext())
                {
                    Row rbtdName = ite1.next();
                    rbtdName.set("NAME",NmsUtil.GetString("webclient.wf.task.copyfiles"));
                    updateTaskIDDO.updateRow(rbtdName);
                }

                Iterator<Row> ite2 = updateTaskIDDO.getRows("RunBookTaskDefinition",new Criteria(new Column("RunBookTaskDefinition","NAME"),NmsUtil.GetString("webclient.wf.task.movefile"),QueryConstants.EQUAL));
                if (ite2.hasNext())
                {
                    Row rbtdName = ite2.next();
                    rbtdName.set("NAME",NmsUtil.GetString("webclient.wf.task.movefiles"));
                    updateTaskIDDO.updateRow(rbtdName);
                }

                // The backup merges the current task rows, including these renames, with the
                // untouched association and script tables, and is written to wfBackup.xml.
                DataObject backUpDO =new WritableDataObject();
                DataObject toupdate = updateDataObject();
                backUpDO.merge(updateTaskIDDO);
                backUpDO.merge(toupdate);
                Do2XmlConverter.transform(backUpDO, backupFile);

                // compareDO adds into toupdate and returns it, so finalobj is that same
                // DataObject.
                DataObject finalobj = compareDO(dobj,updateTaskIDDO,toupdate);
                deleteOldEntries();
                DataAccess.add(finalobj);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * For each XML task it finds the database task with the same resolved name. If one is found,
     * that task's first additional-prop, supported-device and evaluator rows and all its
     * associations move to the XML TASKID and are added to toupdate. If none is found, the XML
     * task and its XML child rows are added as new. Example: a database task with TASKID 305 whose
     * name matches an XML task with TASKID 12 has all of those rows set to 12. All tag rows from
     * the XML are then added too.
     */
    public DataObject compareDO(DataObject dobj,DataObject updateTaskIDDO, DataObject toupdate) throws Exception {
        Iterator<Row> ite = dobj.getRows("RunBookTaskDefinition");
        while (ite.hasNext())
        {
            Row xmlrbtd = ite.next();
            Iterator<Row> ite1 = updateTaskIDDO.getRows("RunBookTaskDefinition",new Criteria(new Column("RunBookTaskDefinition","NAME"),NmsUtil.GetString((xmlrbtd.get("NAME")).toString()),QueryConstants.EQUAL));
            if (ite1.hasNext()){
                Row rbtd = ite1.next();
                Object taskid = rbtd.get("TASKID");

                // Only the first row is carried over here and for supported devices and evaluator
                // tasks; associations below are all carried over.
                Iterator<Row> it = updateTaskIDDO.getRows("RBTaskAdditionalProp",new Criteria(new Column("RBTaskAdditionalProp","TASKID"),taskid,QueryConstants.EQUAL));
                if (it.hasNext()){
                    Row rbap = it.next();
                    if(rbap != null)
                    {
                        rbap.set("TASKID", xmlrbtd.get("TASKID"));
                        toupdate.addRow(rbap);
                    }
                }
                
               Iterator<Row> it2 = updateTaskIDDO.getRows("RBTaskSupportedDevices",new Criteria(new Column("RBTaskSupportedDevices","TASKID"),taskid,QueryConstants.EQUAL));
                if (it2.hasNext()){                       
                    Row rbtsd = it2.next();
                    if(rbtsd != null)
                    {
                        rbtsd.set("TASKID", xmlrbtd.get("TASKID"));
                        toupdate.addRow(rbtsd);
                    }
                }

                Iterator<Row> it1 = updateTaskIDDO.getRows("RunBookEvaluatorTask",new Criteria (new Column("RunBookEvaluatorTask", "TASKID"), taskid, QueryConstants.EQUAL));
                if (it1.hasNext()){
                    Row rbet = it1.next();
                    if(rbet != null)
                    {
                        rbet.set("TASKID", xmlrbtd.get("TASKID"));
                        toupdate.addRow(rbet);
                    }
                }

                Iterator<Row> ite3 = updateTaskIDDO.getRows("RunBookTaskAssociation",new Criteria (new Column("RunBookTaskAssociation", "TASKID"), taskid, QueryConstants.EQUAL));
                while (ite3.hasNext())
                {
                    Row rbta = ite3.next();
                    if(rbta != null)
                    {
                        rbta.set("TASKID", xmlrbtd.get("TASKID"));
                        toupdate.addRow(rbta);
                    }
                }					

                // The definition is re-keyed last; the old id was kept in taskid for the child
                // lookups above.
                rbtd.set("TASKID",xmlrbtd.get("TASKID"));
                rbtd.set("NAME",xmlrbtd.get("NAME"));
                toupdate.addRow(rbtd);
            }
            else{
                System.out.println("Newly added Task Name:::"+xmlrbtd.get("NAME"));
                toupdate.addRow(xmlrbtd);
                // getRow fetches the child row that the XML holds for this task.
                toupdate.addRow(dobj.getRow("RBTaskAdditionalProp", xmlrbtd));
                toupdate.addRow(dobj.getRow("RBTaskSupportedDevices", xmlrbtd));
            }
        }

        // OpManagerTag is emptied in deleteOldEntries and filled again from these XML rows.
        Iterator<Row> ite4 = dobj.getRows("OpManagerTag");
        while(ite4.hasNext()){
            Row optag = ite4.next(); 
            if(optag != null){
                toupdate.addRow(optag);
            }
        }

        Iterator<Row> ite2 = dobj.getRows("RunBookTag");
        while(ite2.hasNext()){
            Row rbtag = ite2.next(); 
            if(rbtag != null){
                toupdate.addRow(rbtag);
            }
        }

        return toupdate;
    }

    /**
     * Deletes every row of the three tables, since the criteria are null; all three are in one
     * try, so a failure skips the remaining deletes.
     */
    private void deleteOldEntries(){
        try {
            DataAccess.delete("RunBookTaskDefinition", (Criteria)null);	
            DataAccess.delete("ScriptDetails", (Criteria)null);
            DataAccess.delete("OpManagerTag", (Criteria)null);
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
        }
    }
   
    /**
     * Fetches RunBookTaskAssociation with ten tables left-joined on ASSOCID, plus all of
     * ScriptDetails. On a failure it returns whatever was read so far.
     */
    private DataObject updateDataObject()
    {

       DataObject UnaffectedTableDO = new WritableDataObject();
	String[] tablearr = {"RunBookScriptMap","RBTaskAssocProcessDetails","RBTaskVsElement","RBTaskAssocNTServices","RunBookTaskAssocMainTask","RunBookTaskHierarchy","RunBookEvalTaskHierarchy","RBTaskAssocAdditionalProp","RBTaskAssocVariables","RBTaskAssocDisplayProp"};								
	try
	{   
	    SelectQuery sq = new SelectQueryImpl(new Table("RunBookTaskAssociation"));
	    for(String tableName : tablearr) {
	    	sq.addSelectColumn(new Column(tableName, "*"));
	    	sq.addJoin(new Join("RunBookTaskAssociation", tableName, new String[] {"ASSOCID"}, new String[] {"ASSOCID"}, Join.LEFT_JOIN));
		}
	    UnaffectedTableDO = DataAccess.get(sq);
            
            SelectQuery sq1 = new SelectQueryImpl(new Table("ScriptDetails"));
            sq1.addSelectColumn(new Column("ScriptDetails", "*"));
            UnaffectedTableDO.merge(DataAccess.get(sq1));           
	}
	catch(Exception exc)
	{
		exc.printStackTrace();
	}
	return UnaffectedTableDO;							
    }	
		
    /**
     * Returns true when a task with the add-time-delay name exists, and also when the lookup
     * throws; otherwise it returns false.
     */
    public Boolean isReApplyPPM(DataObject dobj){
        try{
            Iterator<Row> ite = dobj.getRows("RunBookTaskDefinition",new Criteria(new Column("RunBookTaskDefinition","NAME"),NmsUtil.GetString("webclient.wf.task.addtimedelay"),QueryConstants.EQUAL));
            if(ite.hasNext()){
                return true;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            return true;
        }
        return false;
    }

   /**
    * Revert makes no changes.
    */
   @Override
    public void executeRevert(Hashtable prop) {}
}
