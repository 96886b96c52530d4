/*
 * Prepares the database around migration of ReportDetails.xml, and passes every other base file
 * straight to the parent listener. Before migration it looks up ConfFile rows tied to the
 * ReportDetails_ prefix and clears their UVHValues when DB changes are allowed. It hands their
 * rewritten URLs to removeChildFileEntriesInConfFileXML. It then removes widget associations and
 * reverts or deletes NFAWLC widget rows, depending on the .bkp copy of the base conf XML. After
 * migration it reads the generated values of fixed MOPropsForReport and ReportWidgetID patterns,
 * matches InventoryMOFields rows on a PROPID_REPORTID key, and stores each matched ID in UVHValues
 * under an InventoryFieldUID pattern.
 */
package com.adventnet.me.opmanager.operations.server.uvhmigration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.operations.server.UVHMigrationDetails;
import com.adventnet.me.opmanager.operations.server.UVHPatternHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Both hooks end by delegating to DefaultUVHMigrationListener, so the parent's processing still
 * runs after the ReportDetails.xml work.
 */
public class ReportDetailsUVHMigrationListener extends DefaultUVHMigrationListener {

	String serverHome = System.getProperty("server.dir");
	private static final Logger LOGGER = Logger.getLogger(ReportDetailsUVHMigrationListener.class.getName());

    /**
     * Returns false without calling the parent only when the child URL lookup fails and yields
     * null; an empty array still proceeds. The removal status is only logged, so a failed removal
     * does not stop migration.
     */
    @Override
    public boolean doPreUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception {
    	
    	String fileName = uvhMigrationDetails.getBaseFileName();
    	LOGGER.log(Level.INFO, "File Name in ReportDetailsUVHMigrationListener is "+ fileName);
    	
    	if("ReportDetails.xml".equals(fileName)) {
       
    	// Besides the lookup, this call deletes UVHValues rows for the child file ids when the
    	// flag is true.
    	String[] childFileUrls = getChildFileUrls(uvhMigrationDetails.isAllowDBChanges());
    	if(childFileUrls==null) {
    		return false;
    	}
    	boolean status = removeChildFileEntriesInConfFileXML(childFileUrls,uvhMigrationDetails.isAllowDBChanges());
    	LOGGER.log(Level.INFO, "Status of child file removal ReportDetailsUVHMigrationListener is "+ status);
    	if(uvhMigrationDetails.isAllowDBChanges())
    	{
    	// Both helpers catch their own exceptions, so neither can make this hook throw or return
    	// false.
    	checkDuplicateReportWidgetID() ;		
    	LOGGER.log(Level.INFO, "Check DuplicateReportWidgetID ReportDetailsUVHMigrationListener finished");
    	checkNFAWLCWidget(uvhMigrationDetails);
    	LOGGER.log(Level.INFO, "Check NFAWLC widget ReportDetailsUVHMigrationListener finished");
    	}
    	else
    	{
    		LOGGER.log(Level.INFO, "ReportDetailsUVHMigrationListener:: DB Changes already done hence skipping checkNFAWLC Widget check.");
    	}
    	
    	
    }		
    	return super.doPreUVHMigrationProcess(uvhMigrationDetails);
}
    /**
     * The remap runs only for ReportDetails.xml with a non-null file id and DB changes allowed;
     * otherwise nothing is written here.
     */
    @Override
    public boolean doPostUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception {
    	String fileName = uvhMigrationDetails.getBaseFileName();
    	
    	if(!"ReportDetails.xml".equals(fileName)) {
    		return super.doPostUVHMigrationProcess(uvhMigrationDetails);
    	}
    	
    
    	
    	String fileId = UVHPatternHandler.getInstance().getFileId(uvhMigrationDetails.getBaseFileUrl());
    	if(fileId == null) {
    		LOGGER.log(Level.INFO, "File ID in ReportDetailsUVHMigrationListener is null");
			} else if(uvhMigrationDetails.isAllowDBChanges()){
			// The trailing comma adds no element, so there are twelve patterns, and they supply
			// the parts of the keys built below.
			final String[] patterns = {"MOPropsForReport.ID:1",
					"MOPropsForReport.ID:4",
					"MOPropsForReport.ID:6",
					"MOPropsForReport.ID:7",
					"MOPropsForReport.ID:8",
					"ReportWidgetID.ID:69",
					"ReportWidgetID.ID:70",
					"ReportWidgetID.ID:76",
					"ReportWidgetID.ID:77",
					"ReportWidgetID.ID:78",
					"ReportWidgetID.ID:79", 
					"ReportWidgetID.ID:80",};
			// One query fetches the UVHValues rows selected by PATTERN against the whole list.
			Criteria crit = new Criteria(new Column("UVHValues","PATTERN"), patterns, 8);
			DataObject obj = DataAccess.get("UVHValues", crit);
			if(!obj.isEmpty()) {
				Iterator<Row> itr  = obj.getRows("UVHValues");
				
				// A pattern found in several rows keeps the value of the last row read. The cast
				// unboxes GENVALUES, so a null value throws.
				Map<String,Long> patternVsGenValue = new HashMap<>();
				while(itr.hasNext()) {
					Row r = itr.next();
					String pattern = (String) r.get("PATTERN");
					long genValue = (long) r.get("GENVALUES");
					patternVsGenValue.put(pattern, genValue);
				}
				
				
				// Each key is "<generated MOPropsForReport id>_<generated ReportWidgetID id>", the
				// same shape built from PROPID and REPORTID below. For example, if
				// MOPropsForReport.ID:1 was generated as 501 and ReportWidgetID.ID:69 as 902, then
				// "501_902" maps to InventoryFieldUID.ID:1. A pattern absent from UVHValues puts
				// "null" into its keys. Colliding keys keep the later put.
				Map<String, String> mapping = new HashMap<>();
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:1")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:69"), "InventoryFieldUID.ID:1");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:6")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:70"), "InventoryFieldUID.ID:2");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:4")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:76"), "InventoryFieldUID.ID:3");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:1")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:76"), "InventoryFieldUID.ID:4");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:7")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:76"), "InventoryFieldUID.ID:5");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:8")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:76"), "InventoryFieldUID.ID:6");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:4")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:77"), "InventoryFieldUID.ID:7");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:1")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:77"), "InventoryFieldUID.ID:8");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:7")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:77"), "InventoryFieldUID.ID:9");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:8")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:77"), "InventoryFieldUID.ID:10");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:4")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:78"), "InventoryFieldUID.ID:11");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:1")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:78"), "InventoryFieldUID.ID:12");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:7")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:78"), "InventoryFieldUID.ID:13");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:8")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:78"), "InventoryFieldUID.ID:14");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:4")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:79"), "InventoryFieldUID.ID:15");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:1")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:79"), "InventoryFieldUID.ID:16");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:7")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:79"), "InventoryFieldUID.ID:17");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:8")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:79"), "InventoryFieldUID.ID:18");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:4")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:80"), "InventoryFieldUID.ID:19");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:1")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:80"), "InventoryFieldUID.ID:20");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:7")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:80"), "InventoryFieldUID.ID:21");
				mapping.put(patternVsGenValue.get("MOPropsForReport.ID:8")+ "_" +patternVsGenValue.get("ReportWidgetID.ID:80"), "InventoryFieldUID.ID:22");
				
				DataObject obj1 = DataAccess.get("InventoryMOFields",(Row)null);
				LOGGER.log(Level.INFO,
						"ReportDetailsUVHMigrationListener:: InventoryFieldUID Database Entires obj1\n"
								+ obj1);
				LOGGER.log(Level.INFO,
						"ReportDetailsUVHMigrationListener:: InventoryFieldUID Database Entires mapping\n"
								+ mapping);
				LOGGER.log(Level.INFO,
						"ReportDetailsUVHMigrationListener:: InventoryFieldUID Database Entires patternVsGenValue\n"
								+ patternVsGenValue);
				// remove rather than get: the first row that matches consumes the key, so a later
				// row with the same pair is ignored. Keys left in mapping afterwards had no row
				// and are logged as missing.
				Iterator<Row> iterator = obj1.getRows("InventoryMOFields");
				Map<String,Long> dbvalues = new HashMap<>();
				
				while(iterator.hasNext()) {
					Row r = iterator.next();
					long id = (long) r.get("ID");
					long propid = (long) r.get("PROPID");
					long reportid = (long) r.get("REPORTID");
					String uvh = mapping.remove(propid+"_"+reportid);
					if(uvh!=null)
					{
						dbvalues.put(uvh, id);
					}
				}
				// New UVHValues rows are collected here and written together by the single
				// DataAccess.add call.
				DataObject data = DataAccess.constructDataObject();
				if(mapping.size()>0)
				{
					LOGGER.log(Level.INFO,
							"ReportDetailsUVHMigrationListener:: InventoryFieldUID Database Missing Entires in base build \n"
									+ mapping);
				}
				LOGGER.log(Level.INFO,
						"ReportDetailsUVHMigrationListener:: InventoryFieldUID Database Entires \n"
								+ dbvalues);
				if(dbvalues.size()>=0)
				{
				for(Map.Entry<String,Long> entry : dbvalues.entrySet())
				{
					// The InventoryMOFields ID becomes the generated value for the
					// InventoryFieldUID pattern under the base file's id. Long.valueOf throws
					// NumberFormatException out of this hook if fileId is not numeric.
					long uvhValue= entry.getValue();
					Row uvhRow = new Row("UVHValues");
					uvhRow.set("FILEID", Long.valueOf(fileId));
					uvhRow.set("PATTERN", entry.getKey());
					uvhRow.set("GENVALUES", Long.valueOf(uvhValue));
					uvhRow.set("TABLE_NAME", "InventoryFieldUID");
					uvhRow.set("COLUMN_NAME", "id");
					data.addRow(uvhRow);
				}
					DataObject result = DataAccess.add(data);
					LOGGER.log(Level.INFO,
							"ReportDetailsUVHMigrationListener:: Populated UVH Entires \n"
									+ result);
				}
				else
				{
					LOGGER.log(Level.INFO,
							"ReportDetailsUVHMigrationListener:: Failed to populate InventoryFieldUID");
				}
			}
		}
		return super.doPostUVHMigrationProcess(uvhMigrationDetails);
	}
	
	/**
	 * Selects Widget joined to WidgetAssociation on WIDGETID and ASSOCIATIONID, then deletes each
	 * WidgetAssociation row in the result one at a time. Any exception, including one partway
	 * through the deletes, is logged at INFO and swallowed.
	 */
	private void checkDuplicateReportWidgetID() {
		try {
			
			SelectQuery sq = new SelectQueryImpl(new Table("Widget"));
			sq.addSelectColumn(new Column("Widget", "*"));
			sq.addSelectColumn(new Column("WidgetAssociation", "*"));
			Join join = new Join("Widget", "WidgetAssociation", new String[] { "WIDGETID" },
					new String[] { "ASSOCIATIONID" }, 2);
			sq.addJoin(join);
			DataObject obj = DataAccess.get(sq);
			
			if(!obj.isEmpty()) {
				

				LOGGER.log(Level.INFO,
						"ReportDetailsUVHMigrationListener:: DuplicateReportWidgetID \n"
								+ obj);
				
				Iterator<Row> itr  = obj.getRows("WidgetAssociation");
				while(itr.hasNext())
				{
					Row row = itr.next();
					DataAccess.delete("WidgetAssociation",row);
				}
			}
		} catch(Exception e)
		{
			
			LOGGER.log(Level.INFO, "ReportDetailsUVHMigrationListener:: checkDuplicateReportWidgetID.", e);
			}
	}
	
	/**
	 * Reads "<base conf XML path>.bkp" as UTF-8 text. If it contains NFAWLCWidget.InUserSSID, the
	 * four revert helpers rename rows back to the old names. If it contains neither that name nor
	 * NFAWLCWidget.InSSIDTraffic, the new-style rows are deleted. If it contains only
	 * InSSIDTraffic, nothing changes. Any exception, such as a missing .bkp file, is printed and
	 * ignored.
	 */
	private void checkNFAWLCWidget(UVHMigrationDetails uvhMigrationDetails) {
		try {
			byte[] bytes = Files.readAllBytes(Paths.get(uvhMigrationDetails.getBaseConfXmlFilePath()+".bkp"));
			String text = new String(bytes, StandardCharsets.UTF_8);
			if(text.contains("WIDGETNAME=\"NFAWLCWidget.InUserSSID\""))
			{
					// Each helper catches its own DataAccessException, so one failing does not
					// stop the rest.
					revertNFAWidgetDataSrc();
					revertWLCWidgetType();
					revertOPMWidget();
					revertOPMWidgetAssociation();
					LOGGER.log(Level.INFO, "ReportDetailsUVHMigrationListener:: checkNFAWLC Widget done.");
			}
			else
			{
				
				if(!text.contains("WIDGETNAME=\"NFAWLCWidget.InSSIDTraffic\""))
				{
				
				// These four WIDGET_TYPE values are the same ones that revertWLCWidgetType maps
				// back to old types.
				String[] newName = new String[] { "SSID", "ClientIP","wlcConv","ClientMac" };
			
				DeleteQuery nfawidgetinfodelQry = new DeleteQueryImpl("NFAWidgetInfo");	
				nfawidgetinfodelQry.setCriteria(new Criteria(new Column("NFAWidgetInfo","WIDGET_TYPE"),newName,8));
				DataAccess.delete(nfawidgetinfodelQry);
			
				DeleteQuery widgetdelQry = new DeleteQueryImpl("Widget");	
				widgetdelQry.setCriteria(new Criteria(new Column("Widget","WIDGETNAME"),"NFAWLCWidget.InSSIDTraffic",0));
				DataAccess.delete(widgetdelQry);
				
				// These eight association names are the same ones that revertOPMWidgetAssociation
				// would rename.
				String[] newwName = new String[] { "NFAWLCWidget.InSSIDTraffic", "NFAWLCWidget.OutSSIDTraffic",
						"NFAWLCWidget.InClientIP", "NFAWLCWidget.OutClientIP","NFAWLCWidget.INConvTraffic", "NFAWLCWidget.OUTConvTraffic",
						 "NFAWLCWidget.INClientMac", "NFAWLCWidget.OUTClientMac" };
						
				DeleteQuery delQry = new DeleteQueryImpl("WidgetAssociation");	
				delQry.setCriteria(new Criteria(new Column("WidgetAssociation","NAME"),newwName,8));
				DataAccess.delete(delQry);
				}
				else
				{
					LOGGER.log(Level.INFO, "ReportDetailsUVHMigrationListener:: checkNFAWLC Widget not done.");
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	
	/**
	 * Renames WidgetAssociation.NAME from each new name to the old name at the same index, so the
	 * two arrays are paired by position and must have equal length. One UpdateQueryImpl is reused,
	 * and each pass replaces its update column and criteria before calling update. An exception
	 * ends the loop, and later pairs are not renamed.
	 */
	private void revertOPMWidgetAssociation() {
		try {
		String[] oldwName = new String[] { "NFAWLCWidget.InUserSSID", "NFAWLCWidget.OutUserSSID",
				"NFAWLCWidget.AppINByWH", "NFAWLCWidget.AppOUTByWH", "NFAWLCWidget.INUserByMac", "NFAWLCWidget.OUTUserByMac",
				"NFAWLCWidget.INUserByWHMac", "NFAWLCWidget.OUTUserByWHMac" };
		String[] newwName = new String[] { "NFAWLCWidget.InSSIDTraffic", "NFAWLCWidget.OutSSIDTraffic",
				"NFAWLCWidget.InClientIP", "NFAWLCWidget.OutClientIP","NFAWLCWidget.INConvTraffic", "NFAWLCWidget.OUTConvTraffic",
				 "NFAWLCWidget.INClientMac", "NFAWLCWidget.OUTClientMac" };
		UpdateQueryImpl uq = new UpdateQueryImpl("WidgetAssociation");
				
	        for(int i = 0; i < oldwName.length; i++)
	        {	    	
	    	uq.setUpdateColumn("NAME", oldwName[i]);
	    	uq.setCriteria(new Criteria(new Column("WidgetAssociation", "NAME"), newwName[i], 0));
	    	DataAccess.update(uq);
	        }
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Only Widget rows named NFAWLCWidget.InSSIDTraffic are renamed here; the other NFAWLC names
	 * change only in WidgetAssociation.
	 */
	private void revertOPMWidget() {
		try {
			UpdateQueryImpl uq = new UpdateQueryImpl("Widget");
			uq.setUpdateColumn("WIDGETNAME","NFAWLCWidget.InUserSSID");
			uq.setCriteria(new Criteria(new Column("Widget", "WIDGETNAME"), "NFAWLCWidget.InSSIDTraffic", 0));
			DataAccess.update(uq);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same index-paired rename on NFAWidget.WIDGET_NAME. For example, index 0 turns "Top N
	 * SSID by IN traffic" into "Top In N User by Wlan SSID".
	 */
	private void revertNFAWidgetDataSrc() {
		try {
			String[] oldwName = new String[] { "Top In N User by Wlan SSID", "Top Out N User by Wlan SSID",
					"Top In N Application by Wireless Host", "Top Out N Application by Wireless Host", "Top In N User by Mac", "Top Out N User by Mac",
					"Top In N User by Wireless Host With Mac", "Top Out N User by Wireless Host With Mac" };
			String[] newwName = new String[] { "Top N SSID by IN traffic", "Top N SSID by OUT traffic",
					"Top In N Client IPs", "Top Out N Client IPs","Top N Conversation by IN traffic", "Top N Conversation by OUT traffic",
					 "Top In N Client Mac", "Top Out N Client Mac" };
			UpdateQueryImpl uq = new UpdateQueryImpl("NFAWidget");
					
		        for(int i = 0; i < oldwName.length; i++)
		        {	    	
		    	uq.setUpdateColumn("WIDGET_NAME", oldwName[i]);
		    	uq.setCriteria(new Criteria(new Column("NFAWidget", "WIDGET_NAME"), newwName[i], 0));
		    	DataAccess.update(uq);
		        }
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The same pattern on NFAWidgetInfo.WIDGET_TYPE with four pairs. For example, index 1 turns
	 * "ClientIP" back into "Application by Wireless Host".
	 */
	private void revertWLCWidgetType() {
	    try
	    {
	        
	        String oldwName[] = {
	            "User by Wlan SSID", "Application by Wireless Host", "User by Mac", "User by Wireless Host With Mac"
	        };
	        String newwName[] = {
	            "SSID", "ClientIP","wlcConv","ClientMac"
	        };
	        UpdateQueryImpl uq = new UpdateQueryImpl("NFAWidgetInfo");
	        for(int i = 0; i < oldwName.length; i++)
	        {
	            uq.setUpdateColumn("WIDGET_TYPE", oldwName[i]);
	            uq.setCriteria(new Criteria(new Column("NFAWidgetInfo", "WIDGET_TYPE"), newwName[i], 0));
	            DataAccess.update(uq);
	        }

	    }
	    catch(DataAccessException e)
	    {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Selects URL and FILEID from ConfFile, using a criterion on the ReportDetails_ prefix joined
	 * with criteria on two specific file names. It returns the URLs rewritten under
	 * conf/OpManager/. Any exception, even one after the delete, makes it return null, and the pre
	 * hook then returns false.
	 */
	private String[] getChildFileUrls(boolean allowDBChanges) {
		String[] childUrls = null;
		Long[] fileIds = null;
		try {
			String tableName = "ConfFile";
			String xmlFileUrl = "ReportDetails_";
			LOGGER.log(Level.INFO, "Selecting table values...., " + tableName + " " + xmlFileUrl);
			Table selTable = new Table(tableName);
			Column name = new Column(tableName, "URL");
			Column ID = new Column(tableName, "FILEID");
			Criteria centralNotCri = new Criteria(name, "ReportDetails_Distribution.xml", 13);
			Criteria beProbeNotCri = new Criteria(name, "ReportDetails_BE_PROBE.xml", 13);
			Criteria crit = new Criteria(name, xmlFileUrl, 12).and(centralNotCri).and(beProbeNotCri);
			SelectQuery selQry = new SelectQueryImpl(selTable);
			selQry.addSelectColumn(name);
			selQry.addSelectColumn(ID);
			selQry.setCriteria(crit);
			DataObject tabDo = null;
			tabDo = DataAccess.get(selQry);
			
			LOGGER.log(Level.INFO, tabDo.toString());
			Iterator iter = tabDo.getRows(tableName);
			// A size of -1 is treated as zero, so no matching rows gives an empty array rather
			// than null.
			int size = tabDo.size(tableName);
			if (size == -1) {
				size = 0;
			}
			childUrls = new String[size];
			fileIds = new Long[size];
			Row row = null;
			int index = 0;
			while (iter.hasNext()) {
				row = (Row) iter.next();
				String pattern = (String) row.get("URL");
				fileIds[index] = (Long) row.get("FILEID");
				// Keeps the URL from "do/" onward, so "x/do/r.xml" becomes
				// "conf/OpManager/do/r.xml". If "do/" is absent, indexOf gives -1, substring
				// throws, and the method returns null.
				childUrls[index] = "conf/OpManager/" + pattern.substring(pattern.indexOf("do/"));
				index++;
			}
			// The delete runs only when at least one child file was found and DB changes are
			// allowed.
			if(fileIds.length > 0 && allowDBChanges) {
			DeleteQuery deleteUVHValues = new DeleteQueryImpl("UVHValues");
			Criteria criteria = new Criteria(new Column("UVHValues", "FILEID"), fileIds, 8);
			deleteUVHValues.setCriteria(criteria);
			LOGGER.log(Level.INFO, "flushUVHValues() :: Delete UVHVALUES DO ::" + deleteUVHValues);
			DataAccess.delete(deleteUVHValues);
			}
		} catch (Exception e) {
			e.printStackTrace();
			childUrls = null;
		}
		return childUrls;
	}
	
	
}
