/*
 * Migrates custom WMI graph definitions into the database as two separate batches. executeUpdate
 * loads rows from an XML data file, links each GRAPHDETAILS row to the Microsoft vendor through a
 * new VENDORGRAPHDETAILS row and stores that object. It then fills the pollDO field, through
 * addWMIPolledData, with one WMIPolledData row per counter expression, each tied to a class id
 * from getWMIClassId, and stores that too.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

public class CustomWMIGraphs implements DBMigrationIfc
{
    /**
     * Holds the queued WMIPolledData rows and is null until executeUpdate constructs it, so
     * addWMIPolledData may only run after that point.
     */
    DataObject pollDO = null;
    
    public void executeUpdate(Hashtable args) 
    {
        try
        {
            // The path is relative, so it resolves against the process working directory.
            String fileName = "." + File.separator+"conf"+File.separator+"do"+File.separator+"CustomWMIGraphs.xml";
            DataObject dO    = Xml2DoConverter.transform(fileName);
            // Drops any UVHValues rows from the in-memory object so the add below does not write
            // them.
            dO.deleteRows("UVHValues",(Criteria)null);
            // Falls back to 0 when no vendor named Microsoft exists, and the link rows are then
            // still created with vendor id 0.
            Long vendorId = getMicrosoftVendorID();
            // Adds one link row per graph: three GRAPHDETAILS rows yield three VENDORGRAPHDETAILS
            // rows that share the same vendor id.
            Iterator itr = dO.getRows("GRAPHDETAILS");
            while(itr.hasNext())
            {
                Row tableRow = new Row("VENDORGRAPHDETAILS");
                tableRow.set("VENDORID",vendorId);
                tableRow.set("GRAPHID",((Row) itr.next()).get("GRAPHID"));
                dO.addRow(tableRow);
            }
            // The graph rows and their links are stored here as one batch, before any polled data
            // is built, so a later failure in this method does not take them back.
            DataAccess.add(dO);
            
            pollDO = DataAccess.constructDataObject();
            // A class name missing from WMIClass yields id 0, and the following rows are still
            // added with that id.
            Integer classId = getWMIClassId("Win32_PerfRawData_PerfOS_System");
            addWMIPolledData("System.FileReadOperationsPerSec", classId,"FileReadOperationsPerSec/$DELTA_TIME",null,null);
            addWMIPolledData("System.FileWriteOperationsPerSec", classId,"FileWriteOperationsPerSec/$DELTA_TIME",null,null);
            addWMIPolledData("System.FileReadBytesPerSec", classId,"FileReadBytesPerSec/$DELTA_TIME",null,null);
            addWMIPolledData("System.FileWriteBytesPerSec", classId,"FileWriteBytesPerSec/$DELTA_TIME",null,null);
            addWMIPolledData("System.ProcessorQueueLength", classId,"ProcessorQueueLength",null,null);
            addWMIPolledData("System.ContextSwitchesPerSec", classId,"ContextSwitchesPerSec/$DELTA_TIME",null,null);
            
            classId = getWMIClassId("Win32_PerfRawData_PerfNet_Server");
            addWMIPolledData("Server.BytesReceivedPerSec", classId,"BytesReceivedPerSec/$DELTA_TIME",null,null);
            addWMIPolledData("Server.BytesTransmittedPerSec", classId,"BytesTransmittedPerSec/$DELTA_TIME",null,null);
            addWMIPolledData("Server.BytesTotalPerSec", classId,"BytesTotalPerSec/$DELTA_TIME",null,null);
            
            classId = getWMIClassId("Win32_PerfRawData_PerfOS_Processor");
            // The criteria string limits these processor counters to the instance whose Name is
            // _Total. The other groups pass null and so leave CRITERIA unset.
            addWMIPolledData("Processor.PercentPrivilegedTime", classId,"PercentPrivilegedTime/($DELTA_TIME*100000)","Name='_Total'",null);
            addWMIPolledData("Processor.PercentProcessorTime", classId,"((1-(PercentProcessorTime/($DELTA_TIME*10000000)))*100)","Name='_Total'",null);
            addWMIPolledData("Processor.PercentUserTime", classId,"PercentUserTime/($DELTA_TIME*100000)","Name='_Total'",null);
            addWMIPolledData("Processor.PercentIdleTime", classId,"PercentIdleTime/($DELTA_TIME*100000)","Name='_Total'",null);
            
            classId = getWMIClassId("Win32_PerfRawData_PerfOS_Memory");
            addWMIPolledData("Memory.PageFaultsPerSec", classId,"PageFaultsPerSec/$DELTA_TIME",null,null);
            addWMIPolledData("Memory.PageReadsPerSec", classId,"PageReadsPerSec/$DELTA_TIME",null,null);
            addWMIPolledData("Memory.PageWritesPerSec", classId,"PageWritesPerSec/$DELTA_TIME",null,null);
            addWMIPolledData("Memory.PagesPerSec", classId,"PagesPerSec/$DELTA_TIME",null,null);
            
            classId = getWMIClassId("Win32_OperatingSystem");
            addWMIPolledData("Memory.FreePhysicalMemory", classId,"FreePhysicalMemory/1024",null,null);
            
            DataAccess.add(pollDO);
        } 
        catch (Exception ex)
        {
            // Every failure, including a missing XML file or a lookup error, is only printed, and
            // the caller receives no exception or status.
            System.out.println("Problem in updating the Database");
            ex.printStackTrace();
        }
    }
    /**
     * Does nothing, so rows added by executeUpdate stay in place.
     */
    public void executeRevert(Hashtable modifications) 
    {
    }
    
    /**
     * Builds one WMIPolledData row and queues it in pollDO without touching the database. CRITERIA
     * and INSTANCE are set only when their arguments are non-null.
     */
    private void  addWMIPolledData(String collectDataName, Integer wmiClassID, String expression, String criteria, String instance) throws DataAccessException
    {
        Row pollDetailsRow = new Row("WMIPolledData");
        pollDetailsRow.set("COLLECTDATANAME", collectDataName);
        pollDetailsRow.set("CLASSID", wmiClassID);
        pollDetailsRow.set("EXPRESSION", expression);
        if(criteria !=  null)
        {
            pollDetailsRow.set("CRITERIA", criteria);
        }
        if(instance != null)
        {
            pollDetailsRow.set("INSTANCE",instance);
        }
        pollDO.addRow(pollDetailsRow);
    }
    /**
     * Queries WMIClass with a criteria on CLASSNAME for the given name and returns the first
     * CLASSID found, or 0 when nothing comes back.
     */
    private Integer getWMIClassId(String wmiClassName) throws  DataAccessException
    {
        SelectQuery wmiClassQuery = new SelectQueryImpl(new Table("WMIClass"));
        wmiClassQuery.addSelectColumn(new Column("WMIClass", "*"));
        wmiClassQuery.setCriteria(new Criteria(new Column("WMIClass", "CLASSNAME"), wmiClassName, 0));
        DataObject wmiDefinitionDO = DataAccess.get(wmiClassQuery);
        return (!wmiDefinitionDO.isEmpty() ? (Integer) wmiDefinitionDO.getFirstValue("WMIClass", "CLASSID") : new Integer(0));
    }
    /**
     * Uses the same lookup pattern against VENDORDETAILS by NAME "Microsoft", returning the first
     * VENDORID or 0 when the result is empty.
     */
    private Long getMicrosoftVendorID() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table("VENDORDETAILS"));
        query.addSelectColumn(new Column("VENDORDETAILS", "*"));
        query.setCriteria(new Criteria(new Column("VENDORDETAILS", "NAME"), "Microsoft", 0));
        DataObject DO = DataAccess.get(query);
        return (!DO.isEmpty() ? (Long) DO.getFirstValue("VENDORDETAILS", "VENDORID") : new Long(0));
    }
}
