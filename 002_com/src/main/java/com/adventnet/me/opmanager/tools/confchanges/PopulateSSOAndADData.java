/*
 * Adds default ADInfo rows for Active Directory ids, then moves the old JespaConfiguration
 * key/value rows into PassthroughConfiguration and renames the old table to
 * JespaConfiguration_Backup. executeUpdate runs these two steps in that order, and executeRevert
 * does nothing. The new ADInfo rows take their AD_ID values from ActiveDirectoryInfo, filtered
 * against the ids that ADInfo already holds.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class PopulateSSOAndADData implements DBMigrationIfc{
	@Override
	public void executeUpdate(Hashtable args) {
        // Every exception ends here as a printed stack trace and is not passed to the caller. An
        // exception that escapes populateADInfoTable skips the rename step.
        try {
        	populateADInfoTable();
            renameOldPassthroughTable();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
	}

	@Override
	public void executeRevert(Hashtable args) {
	}
	
	private void populateADInfoTable() throws DataAccessException {
		try {
		  // The whole ActiveDirectoryInfo DataObject is loaded only to serve as the container that
		  // the new ADInfo rows are added to and written through.
		  final SelectQuery selAdId = new SelectQueryImpl(new Table("ActiveDirectoryInfo"));
		  selAdId.addSelectColumn(new Column("ActiveDirectoryInfo", "*"));
		  DataObject adinfo = DataAccess.get(selAdId);
		  List<Long> adInfoIds = getAdIdsAsList("ADInfo",null);
		  // The ADInfo ids from the previous line become the criteria list here, so only
		  // ActiveDirectoryInfo ids filtered against them get a new row.
		  List<Long> activeDirectoryInfoIds = getAdIdsAsList("ActiveDirectoryInfo",adInfoIds);
		  Long[] adIds=activeDirectoryInfoIds.toArray(new Long[0]);
		  for(Long adId : adIds)
		  {
			  Row missingRow = new Row("ADInfo");
			  missingRow.set("AD_ID", adId);
			  missingRow.set("AUTOLOGIN",Boolean.valueOf(false));
			  // TIMEZONE is set to the id of the JVM's default zone at the moment the migration
			  // runs.
			  missingRow.set("TIMEZONE",TimeZone.getDefault().getID());
			  missingRow.set("SIPENABLED", Boolean.valueOf(false));
			  adinfo.addRow(missingRow);
			  // The same DataObject is written once per id after each addRow, so every pass writes
			  // everything accumulated so far.
			  DataAccess.update(adinfo);
		  }
		} catch (DataAccessException dex) {
			dex.printStackTrace();
		}
	}

	/**
	 * Reads the AD_ID column of tableName into a list. A null idList means no criteria and every
	 * row. Otherwise the criteria compares ActiveDirectoryInfo.AD_ID with comparator 9 against the
	 * ids in idList.
	 */
	private List<Long> getAdIdsAsList(String tableName,List<Long> idList) throws DataAccessException
	{
		List<Long> adIds =new ArrayList<Long>();
		SelectQuery selAdId = new SelectQueryImpl(new Table(tableName));
		selAdId.addSelectColumn(new Column(tableName, "AD_ID"));
		if(idList !=null)
		{
			Criteria notInAdIds =  new Criteria(new Column("ActiveDirectoryInfo", "AD_ID"),idList.toArray(new Long[0]),9);
			selAdId.setCriteria(notInAdIds);
		}
		DataObject adId = DataAccess.get(selAdId);
		 Iterator it = adId.getRows(tableName);
	      while (it.hasNext()) {
	          final Row row = (Row)it.next();
	          // The cast assumes that AD_ID values come back as Long.
	          adIds.add((Long)row.get("AD_ID"));
		  }
		 return adIds;
	}
	

	/**
	 * Copies the rows of JespaConfiguration (old Passthrough Config) into PassthroughConfiguration,
	 * adds an "isEnabled" row and renames JespaConfiguration to JespaConfiguration_Backup
	 * @throws Exception
	 */
	 private void renameOldPassthroughTable() throws Exception {
		 SelectQuery ssoOldTable =new SelectQueryImpl(new Table("JespaConfiguration"));
		 ssoOldTable.addSelectColumn(new Column("JespaConfiguration", "*"));
		 DataObject ssoOldObj = DataAccess.get(ssoOldTable);
		 // With no old rows, nothing is copied and no isEnabled row is added, but the rename below
		 // still runs.
		 if(ssoOldObj != null && !ssoOldObj.isEmpty())
		 {
			 Iterator it = ssoOldObj.getRows("JespaConfiguration");
			 while(it.hasNext())
			 {
				 Row ssoNewRow = new Row("PassthroughConfiguration");
				 Row row= (Row)it.next();
				 // Keys are copied unchanged. Only the value is adjusted, and only for the two
				 // keys tested below.
				 ssoNewRow.set("CONFIG_KEY",row.get("JESPACONFIG_KEY").toString());
				 if(row.get("JESPACONFIG_KEY").toString().equals("fallback.location"))
				 {
					 // For example, a value of "/login.do" becomes "/login.do?NtlmFailed=true".
					 ssoNewRow.set("CONFIG_VALUE",(row.get("JESPACONFIG_VALUE").toString())+"?NtlmFailed=true");
				 }
				 else if(row.get("JESPACONFIG_KEY").toString().equals("jespa.domainname"))
				 {
					 // For example, a domain name of "corp" is stored as "CORP".
					 ssoNewRow.set("CONFIG_VALUE",(row.get("JESPACONFIG_VALUE").toString()).toUpperCase());
				 }
				 else{
					 ssoNewRow.set("CONFIG_VALUE",row.get("JESPACONFIG_VALUE").toString());
				 }
				 
				 // The new rows join the DataObject that already holds the old rows, so the single
				 // update below writes all of them at once.
				 ssoOldObj.addRow(ssoNewRow);
			 }
			 Row ssoNewRow = new Row("PassthroughConfiguration");
			 ssoNewRow.set("CONFIG_KEY","isEnabled");
			 ssoNewRow.set("CONFIG_VALUE","true");
			 ssoOldObj.addRow(ssoNewRow);
			 
			 DataAccess.update(ssoOldObj);
		 }
		 
		 // The rename runs after the copy, so the data is read before the table name changes. A
		 // failure here propagates to executeUpdate.
		 AlterTableQuery renameQuery = new AlterTableQueryImpl("JespaConfiguration");
		 renameQuery.renameTable("JespaConfiguration_Backup");
		 DataAccess.alterTable(renameQuery);
		 
	 }
}
