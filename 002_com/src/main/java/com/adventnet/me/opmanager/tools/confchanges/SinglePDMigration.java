/*
 * Converts interface polling rows in PolledData between two layouts: one 'IntfStats' row per node
 * and ifIndex, or one row per counter name. Both directions start the same way. They compute the
 * next free poll ID, create TempPolledData with its auto-increment or identity seeded at that ID,
 * and fill it with INSERT ... SELECT text chosen by database type. They then copy TempPolledData
 * into PolledData, drop it, and delete the rows of the layout being replaced. On MSSQL the log is
 * truncated, the recovery model is set to SIMPLE and the log cap is raised to 10 GB around the
 * bulk steps; afterwards the model is restored and the cap is set to 2 GB.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Both interface methods ignore their Hashtable argument and act only through the shared
 * DBConnection singleton.
 */
public class SinglePDMigration implements DBMigrationIfc {
	
		/**
		 * The MySQL DDL ends in "AUTO_INCREMENT=", so callers append the starting ID directly,
		 * e.g. CTPD_MYSQL+5001 makes the first generated ID 5001. The column list has to match
		 * PolledData's column order, because rows are later copied with "insert into PolledData
		 * select *".
		 */
		public static final String CTPD_MYSQL = "create table TempPolledData( NAME varchar(170) NOT NULL ,ID BIGINT NOT NULL AUTO_INCREMENT ,AGENT varchar(50) NOT NULL ,COMMUNITY varchar(100) NOT NULL ,PERIOD INTEGER NOT NULL,ACTIVE varchar(10),OID varchar(250) NOT NULL ,LOGDIRECTLY varchar(10),LOGFILE varchar(100),SSAVE varchar(10),THRESHOLD varchar(10),ISMULTIPLEPOLLEDDATA varchar(10),PREVIOUSSEVERITY INTEGER,NUMERICTYPE INTEGER,SAVEABSOLUTES varchar(10),TIMEAVG varchar(10),PORT INTEGER,WEBNMS varchar(100),GROUPNAME varchar(100),LASTCOUNTERVALUE BIGINT ,LASTTIMEVALUE BIGINT ,TIMEVAL BIGINT NOT NULL ,POLICYNAME varchar(100),THRESHOLDLIST varchar(255),DNSNAME varchar(100),SUFFIX varchar(20),STATSDATATABLENAME varchar(100),POLLERNAME varchar(255),FAILURECOUNT INTEGER,FAILURETHRESHOLD INTEGER,OWNERNAME varchar(25) NOT NULL,PARENTOBJ varchar(100),PROTOCOL varchar(50),SAVEPOLLCOUNT INTEGER,CURRENTSAVECOUNT INTEGER,SAVEONTHRESHOLD varchar(10),SNMPVERSION varchar(10),USERNAME varchar(30),CONTEXTNAME varchar(30),SNMPTIMEOUT INTEGER,SNMPRETRIES INTEGER,PRIMARY KEY (ID)) AUTO_INCREMENT=";
		/**
		 * The same table for MSSQL; "$maxid" inside identity(...) is replaced with the start ID
		 * through replaceString, and the identity step is 1.
		 */
		public static final String CTPD_MSSQL = "create table TempPolledData( NAME varchar(170) NOT NULL ,ID BIGINT NOT NULL identity($maxid,1) ,AGENT varchar(50) NOT NULL ,COMMUNITY varchar(100) NOT NULL ,PERIOD INTEGER NOT NULL,ACTIVE varchar(10),OID varchar(250) NOT NULL ,LOGDIRECTLY varchar(10),LOGFILE varchar(100),SSAVE varchar(10),THRESHOLD varchar(10),ISMULTIPLEPOLLEDDATA varchar(10),PREVIOUSSEVERITY INTEGER,NUMERICTYPE INTEGER,SAVEABSOLUTES varchar(10),TIMEAVG varchar(10),PORT INTEGER,WEBNMS varchar(100),GROUPNAME varchar(100),LASTCOUNTERVALUE BIGINT ,LASTTIMEVALUE BIGINT ,TIMEVAL BIGINT NOT NULL ,POLICYNAME varchar(100),THRESHOLDLIST varchar(255),DNSNAME varchar(100),SUFFIX varchar(20),STATSDATATABLENAME varchar(100),POLLERNAME varchar(255),FAILURECOUNT INTEGER,FAILURETHRESHOLD INTEGER,OWNERNAME varchar(25) NOT NULL,PARENTOBJ varchar(100),PROTOCOL varchar(50),SAVEPOLLCOUNT INTEGER,CURRENTSAVECOUNT INTEGER,SAVEONTHRESHOLD varchar(10),SNMPVERSION varchar(10),USERNAME varchar(30),CONTEXTNAME varchar(30),SNMPTIMEOUT INTEGER,SNMPRETRIES INTEGER,PRIMARY KEY (ID))";

	    @Override
		public void executeUpdate(Hashtable args) {
			// A result of 0 means either that all three ID sources are empty or that the query
			// failed; both cases skip the migration.
			int maxID = this.getMaxPollID();
			if(maxID != 0)
				  this.insertSinglePDsForInterfaces(maxID);
		}

		@Override
		public void executeRevert(Hashtable args) {
			// Seeding at the next free ID keeps the recreated rows from colliding with poll IDs
			// still held in PollIDToKeyMap or COMMONPOLLEDDATAID.
			int maxID = this.getMaxPollID();
			if(maxID != 0)
			this.insertDataToTemp(maxID);
			
		}
		
		// next free poll ID across PolledData, PollIDToKeyMap and COMMONPOLLEDDATAID
		private int getMaxPollID(){
			int maxID=0;
			Statement stmt = null;
			ResultSet rs = null;
			try {
			  // UNION ALL stacks the three ID columns into one list, and max+1 gives the first
			  // unused value, e.g. highest IDs 10, 40 and 7 give 41. With no rows the max is SQL
			  // NULL, and getInt then returns 0.
			  String maxQuery ="select max(ID)+1 as maxID from  ((select id from PolledData) union all (select id from PollIDToKeyMap) union all (select COMMONPOLLID from COMMONPOLLEDDATAID)) as test";
			  stmt = DBConnection.getInstance().getStatement();
			  rs = stmt.executeQuery(maxQuery);
			  if(rs.next()){
				  maxID = rs.getInt(1);
			  }
			}catch(Exception e){
				// Errors are only printed, so maxID stays 0 and the caller does nothing.
				e.printStackTrace();
			}finally{
			   closeResultSetAndStmt(rs, stmt);
			} 
			return maxID;
		}
		
		
		private void insertSinglePDsForInterfaces(int maxID){
			String query = null;
			String dbType = DBConnection.getInstance().getDatabaseType();
			String databaseNameFromDBParams = "OpManagerDB";
			String originalRecoveryModel="FULL";
			Statement stmt = null;
			try{
				stmt = DBConnection.getInstance().getStatement();
				if(dbType.equals("MYSQL")){
					query=CTPD_MYSQL+maxID;
				}else if(dbType.equals("MSSQL")){
					// The pattern is escaped as "\\$maxid" because an unescaped '$' is an
					// end-of-input anchor in a regex and would never match the text.
					query = replaceString(CTPD_MSSQL, "\\$maxid", new Integer(maxID).toString());
				}
				
				stmt.execute(query);
								
				String insertQuery = "insert into TempPolledData (NAME,AGENT,COMMUNITY,PERIOD,ACTIVE,OID,LOGDIRECTLY,LOGFILE,SSAVE,THRESHOLD,ISMULTIPLEPOLLEDDATA,PREVIOUSSEVERITY,NUMERICTYPE,SAVEABSOLUTES,TIMEAVG,PORT,WEBNMS,GROUPNAME,LASTCOUNTERVALUE,LASTTIMEVALUE, TIMEVAL,POLICYNAME,THRESHOLDLIST, DNSNAME,SUFFIX,STATSDATATABLENAME,POLLERNAME,FAILURECOUNT,FAILURETHRESHOLD,OWNERNAME,PARENTOBJ,PROTOCOL,SAVEPOLLCOUNT,CURRENTSAVECOUNT,SAVEONTHRESHOLD,SNMPVERSION,USERNAME, CONTEXTNAME,SNMPTIMEOUT,SNMPRETRIES)" ;
				if(dbType.equals("MYSQL")){
					// One 'IntfStats' row per (PARENTNODE, IFINDEX) group is built. The left join
					// to the existing 'ifInOctets' row supplies PERIOD, TIMEVAL and
					// FAILURETHRESHOLD. When there is no such row those columns are NULL, "NULL>0"
					// is not true, and the defaults apply: PERIOD 900, FAILURETHRESHOLD 1, and
					// TIMEVAL set to the current epoch milliseconds plus 120000, which is two
					// minutes ahead.
					query=insertQuery+ "(select 'IntfStats',ipa.PARENTNODE,topo.COMMUNITY,case when pd.PERIOD >0 then pd.PERIOD else 900 end ,mo.MANAGED,CONCAT('2.2.1.10.',CAST(si.IFINDEX as char)),'false','','false','false','false',5,-1,'false','false',topo.SNMPPORT,'NULL','default',0,0,case when  pd.TIMEVAL>0 then pd.TIMEVAL else unix_timestamp(now())*1000+120000 end ,'IntfTemplate_InterfaceTraffic','',ipa.PARENTNODE,si.IFINDEX,'STATSDATA%','',0,case when pd.FAILURETHRESHOLD >0 then pd.FAILURETHRESHOLD else 1 end ,topo.OWNERNAME,si.NAME,'INTF',1,0,'false',topo.VERSION,topo.USERNAME,topo.CONTEXTNAME,topo.SNMPTIMEOUT,topo.SNMPRETRIES from (select si.NAME NAME,IFINDEX from SnmpInterface si,IpAddress ipa where si.NAME=ipa.Name group by PARENTNODE,IFINDEX)  si inner join IpAddress ipa on si.NAME=ipa.NAME inner join ManagedObject mo on si.NAME=mo.NAME inner join TopoObject topo on ipa.PARENTNODE=topo.NAME  left join PolledData pd on si.NAME=pd.PARENTOBJ and pd.NAME='ifInOctets')";
				}else if(dbType.equals("MSSQL")){
					// MSSQL needs every selected column to be grouped, so it picks each group's
					// row by the smallest MOID instead of grouping SnmpInterface directly. Epoch
					// milliseconds come from the seconds since 1970 UTC times 1000.
					query=insertQuery+ "(select 'IntfStats',ipa.PARENTNODE,topo.COMMUNITY,case when pd.PERIOD >0 then PERIOD else 900  end,mo.MANAGED,'2.2.1.10.'+CONVERT(varchar,si.IFINDEX),'false','','false','false','false',5,-1,'false','false',topo.SNMPPORT,'NULL','default',0,0,case when pd.TIMEVAL>0 then pd.TIMEVAL else convert(bigint,DATEDIFF(S,'1970-01-01 00:00:00',GETUTCDATE()))*1000+120000 end,'IntfTemplate_InterfaceTraffic','',ipa.PARENTNODE,si.IFINDEX,'STATSDATA%','',0,case when pd.FAILURETHRESHOLD>0 then pd.FAILURETHRESHOLD else 1 end,topo.OWNERNAME,si.name,'INTF',1,0,'false',topo.VERSION,topo.USERNAME,topo.CONTEXTNAME,topo.SNMPTIMEOUT,topo.SNMPRETRIES from (select mo. NAME,IFINDEX from ManagedObject mo,SnmpInterface intf where mo.NAME=intf.NAME and MOID in (select min(MOID) from SnmpInterface si,ManagedObject mo,IpAddress ipa where si.NAME=mo.NAME and si.NAME=ipa.NAME group by ipa.PARENTNODE,IFINDEX)) si inner join IpAddress ipa on si.NAME=ipa.NAME inner join ManagedObject mo on si.NAME=mo.NAME inner join TopoObject topo on ipa.PARENTNODE=topo.NAME  left join PolledData pd on si.NAME=pd.PARENTOBJ and pd.NAME='ifInOctets')";
				}
				
				stmt.execute(query);
				// TempPolledData already holds IDs from maxID upward, so this copy keeps them
				// unchanged in PolledData.
				query= "insert into PolledData select * from TempPolledData";
				stmt.execute(query);
				query = "drop table TempPolledData";
				stmt.execute(query);
				// The log handling runs after the copy and before the large delete below, so that
				// delete runs under SIMPLE recovery with the larger log cap.
				if(dbType.equalsIgnoreCase("MSSQL")){
					databaseNameFromDBParams = getDatabaseNameFromDBParams();
					originalRecoveryModel=getRecoveryModel(databaseNameFromDBParams);
					executeBackupLog(databaseNameFromDBParams);
					modifyRecoveryModelTo("SIMPLE",originalRecoveryModel,databaseNameFromDBParams);
					executeLogModifyQuery(databaseNameFromDBParams,10);
				}
			
				// Only the old per-counter rows for the two interface traffic policies are
				// removed; "not like 'IntfStats'" keeps the rows just inserted.
				query = "delete from PolledData where POLICYNAME IN ('IntfTemplate_InterfaceHcTraffic','IntfTemplate_InterfaceTraffic') and NAME not like 'IntfStats' ";
				stmt.execute(query);
				if(dbType.equalsIgnoreCase("MSSQL")){
					// The arguments are swapped compared with the call above, so the original
					// model is restored only if it differed from SIMPLE.
					modifyRecoveryModelTo(originalRecoveryModel,"SIMPLE",databaseNameFromDBParams);
					executeLogModifyQuery(databaseNameFromDBParams,2);
				}
			}catch(Exception ex){
				ex.printStackTrace();
				// The temp table is dropped so that a later run can create it again. The exception
				// is then rethrown unchecked to abort the migration.
				dropTempPolledData(stmt);
				throw new RuntimeException(ex);
			}finally{
			  closeResultSetAndStmt(null, stmt);
			}
		 
			
			
		}
		/**
		 * Any error, including the table already being gone, is printed and swallowed so that the
		 * caller's original exception is still the one thrown.
		 */
		private void dropTempPolledData(Statement stmt){
			try{
				if(stmt != null){
					stmt.execute("drop table TempPolledData");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Nothing runs when toChange equals originalRecoveryModel (case ignored). Example:
		 * original FULL switches to SIMPLE and is later switched back to FULL; original SIMPLE
		 * skips both calls.
		 */
		private void modifyRecoveryModelTo(String toChange,String originalRecoveryModel,String databaseNameFromParams){
			Statement stmt = null;
			try{
				stmt = DBConnection.getInstance().getStatement();
				 if(!toChange.equalsIgnoreCase(originalRecoveryModel)){
		              String query = "alter database "+databaseNameFromParams+" set RECOVERY "+toChange;
		              stmt.execute(query);
		              System.err.println("Query executed successfully===>"+query);
				 }
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				closeResultSetAndStmt(null, stmt);
			}
		}
		
		/**
		 * FULL is returned when the query fails or returns no row, so a later restore would switch
		 * the database to FULL.
		 */
		private String getRecoveryModel(String databaseName){
			String recoveryModel="FULL";
			String queryToExecute = "select DATABASEPROPERTYEX('"+databaseName+"','Recovery')";
			Statement stmt = null;
			ResultSet rs = null;
			try{
				stmt = DBConnection.getInstance().getStatement();
				rs = stmt.executeQuery(queryToExecute);
				if(rs.next()){
					recoveryModel=rs.getString(1);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				closeResultSetAndStmt(rs, stmt);
			}
			return recoveryModel;
		}
		
		private void executeBackupLog(String databaseNameFromDBParams){
			Statement stmt = null;
			try{
				stmt = DBConnection.getInstance().getStatement();
				// Must run before switching to SIMPLE, so the log is truncated while the database
				// is still in its original model.
				String query = "BACKUP LOG "+databaseNameFromDBParams+" WITH TRUNCATE_ONLY";
				stmt.execute(query);
				System.err.println("Query executed successfully===>"+query);
				
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				closeResultSetAndStmt(null, stmt);
			}
		}
		
		private void executeLogModifyQuery(String databaseNameFromDBParams,int maxSize){
			Statement stmt = null;
			try{
				stmt = DBConnection.getInstance().getStatement();
				// The log file's logical name is taken to be the database name plus "_log", and
				// maxSize is in gigabytes: 10 during the bulk work, 2 afterwards.
				String query = "alter database "+databaseNameFromDBParams+" modify file(Name=\""+databaseNameFromDBParams+"_log\",MAXSIZE="+maxSize+" GB)";
				stmt.execute(query);
				System.err.println("Query Executed successfully ===>"+query);
			}catch(Exception ex){
				ex.printStackTrace();
	
			}finally{
				closeResultSetAndStmt(null, stmt);
			}
		}
		
        /**
         * Used only on MSSQL to get the database name for the ALTER and BACKUP statements.
         */
        private String getDatabaseNameFromDBParams() {
        	String databaseNameFromDBParams = "OpManagerDB";
	    	try{
	    		DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
	    		String urlName = parser.getURL();
	    		// Keeps the text after the last '/', e.g. ".../host/MyDb" gives "MyDb". With no
	    		// '/', lastIndexOf returns -1, and +1 gives 0, so the whole URL is kept.
	    		databaseNameFromDBParams = urlName.substring(urlName.lastIndexOf("/")+1); //OpManagerDB extracted
	    		databaseNameFromDBParams=databaseNameFromDBParams.trim();
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    	}
	    	return databaseNameFromDBParams;
        }


		/**
		 * Rebuilds per-counter rows from the 'IntfStats' rows, then removes those rows and the
		 * IntfThresholdSeverity table. Unlike the update path, this one tracks whether the
		 * recovery model was touched so that its catch block can restore it.
		 */
		private void insertDataToTemp(int maxID) {
			String query=null;
			String dbType=DBConnection.getInstance().getDatabaseType();
			String databaseNameFromDBParams = "OpManagerDB";
	    	Statement stmt = null;
	    	 String originalRecoveryModel="FULL";
	    	 boolean recoveryModelChanged=false;
			try{
			 stmt = DBConnection.getInstance().getStatement();
			 if(dbType.equals("MYSQL")){
			   query=CTPD_MYSQL+maxID;
			   }else if(dbType.equals("MSSQL")){
			  query = replaceString(CTPD_MSSQL, "\\$maxid", new Integer(maxID).toString());}	
		      stmt.execute(query);
		      
		      String insertCols = "insert into TempPolledData (NAME,AGENT,COMMUNITY,PERIOD,ACTIVE,OID,LOGDIRECTLY,LOGFILE,SSAVE,THRESHOLD,ISMULTIPLEPOLLEDDATA,PREVIOUSSEVERITY,NUMERICTYPE,SAVEABSOLUTES,TIMEAVG,PORT,WEBNMS,GROUPNAME,LASTCOUNTERVALUE,LASTTIMEVALUE, TIMEVAL,POLICYNAME,THRESHOLDLIST, DNSNAME,SUFFIX,STATSDATATABLENAME,POLLERNAME,FAILURECOUNT,FAILURETHRESHOLD,OWNERNAME,PARENTOBJ,PROTOCOL,SAVEPOLLCOUNT,CURRENTSAVECOUNT,SAVEONTHRESHOLD,SNMPVERSION,USERNAME, CONTEXTNAME,SNMPTIMEOUT,SNMPRETRIES)" ;
		      String insertQuery =null;
		      if(dbType.equals("MYSQL")){
		        // A template with three placeholders. $pdName is the counter name, $OID is its
		        // prefix, with the ifIndex appended, and $HcTraffic is the HCTRAFFIC value to
		        // exclude. For 'ifInUnknownProtos', 'ifInErrors' and 'ifInDiscards',
		        // PREVIOUSSEVERITY and FAILURECOUNT come from IntfThresholdSeverity; other names
		        // get 5 and 0. POLICYNAME follows the node's HCTRAFFIC flag.
		        insertQuery = insertCols + " (select '$pdName',ipa.PARENTNODE,topo.COMMUNITY,case  when pd.PERIOD>0 then pd.PERIOD else 900 end,mo.MANAGED,CONCAT('$OID',CAST(si.IFINDEX as char)),'false','','false','false','false',case '$pdName' when 'ifInUnknownProtos' then its.UTILTHSEVERITY when 'ifInErrors' then its.ERRTHSEVERITY when 'ifInDiscards' then its.DISCTHSEVERITY else 5 end,-1,'false','false',topo.SNMPPORT,'NULL','default',0,0,case when pd.TIMEVAL>0 then pd.TIMEVAL else unix_timestamp(now())*1000+120000 end,case HCTRAFFIC when 'true' then 'IntfTemplate_InterfaceHcTraffic' else 'IntfTemplate_InterfaceTraffic' end,'',ipa.PARENTNODE,si.IFINDEX,'STATSDATA%','',case '$pdName' when 'ifInUnknownProtos' then its.UTILFAILURECOUNT when 'ifInErrors' then its.ERRFAILURECOUNT when 'ifInDiscards' then its.DISCFAILURECOUNT else 0 end,case when pd.FAILURETHRESHOLD >0  then pd.FAILURETHRESHOLD else 1 end,topo.OWNERNAME,si.NAME,'SNMP',1,0,'false',topo.VERSION,topo.USERNAME,topo.CONTEXTNAME,topo.SNMPTIMEOUT,topo.SNMPRETRIES from (select si.NAME NAME,IFINDEX from SnmpInterface si,IpAddress ipa where si.NAME=ipa.Name group by PARENTNODE,IFINDEX) si  inner join IpAddress ipa on si.NAME=ipa.NAME inner join ManagedObject mo on si.NAME=mo.NAME inner join TopoObject topo on ipa.PARENTNODE=topo.NAME inner join SnmpNode sn on ipa.PARENTNODE=sn.NAME and sn.HCTRAFFIC not like  '$HcTraffic' left join PolledData pd on si.NAME=pd.PARENTOBJ and pd.NAME='IntfStats' left join IntfThresholdSeverity its on mo.MOID=its.ID)";
		      }else if(dbType.equals("MSSQL")){
				  insertQuery = insertCols + " (select '$pdName',ipa.PARENTNODE,topo.COMMUNITY,case  when pd.PERIOD>0 then pd.PERIOD else 900 end,mo.MANAGED,'$OID'+CONVERT(VARCHAR,si.IFINDEX),'false','','false','false','false',case '$pdName' when 'ifInUnknownProtos' then its.UTILTHSEVERITY when 'ifInErrors' then its.ERRTHSEVERITY when 'ifInDiscards' then its.DISCTHSEVERITY else 5 end,-1,'false','false',topo.SNMPPORT,'NULL','default',0,0,case when pd.TIMEVAL>0 then pd.TIMEVAL else convert(bigint,DATEDIFF(S,'1970-01-01 00:00:00',GETUTCDATE()))*1000+120000 end,case HCTRAFFIC when 'true' then 'IntfTemplate_InterfaceHcTraffic' else 'IntfTemplate_InterfaceTraffic' end,'',ipa.PARENTNODE,si.IFINDEX,'STATSDATA%','',case '$pdName' when 'ifInUnknownProtos' then its.UTILFAILURECOUNT when 'ifInErrors' then its.ERRFAILURECOUNT when 'ifInDiscards' then its.DISCFAILURECOUNT else 0 end,case when pd.FAILURETHRESHOLD>0 then pd.FAILURETHRESHOLD else 1 end,topo.OWNERNAME,si.NAME,'SNMP',1,0,'false',topo.VERSION,topo.USERNAME,topo.CONTEXTNAME,topo.SNMPTIMEOUT,topo.SNMPRETRIES from (select mo.NAME,IFINDEX from ManagedObject mo,SnmpInterface intf where mo.NAME=intf.NAME and MOID in (select min(MOID) from SnmpInterface si,ManagedObject mo,IpAddress ipa where si.NAME=mo.NAME and si.NAME=ipa.NAME group by ipa.PARENTNODE,IFINDEX)) si inner join IpAddress ipa on si.NAME=ipa.NAME inner join ManagedObject mo on si.NAME=mo.NAME inner join TopoObject topo on ipa.PARENTNODE=topo.NAME inner join SnmpNode sn on ipa.PARENTNODE=sn.NAME and sn.HCTRAFFIC not like  '$HcTraffic' left join PolledData pd on si.NAME=pd.PARENTOBJ and pd.NAME='IntfStats' left join IntfThresholdSeverity its on mo.MOID=its.ID)";
		  }
		  // The three sets together add 7+4+8 = 19 batched inserts. With "NULL" the common
		  // counters go to every node whose HCTRAFFIC is not the text 'NULL'. The 32-bit ones skip
		  // nodes marked 'true', and the 64-bit ones skip nodes marked 'false'.
		  Map pdNameVsOids = getCommonOids();
		  setRevertQueries(pdNameVsOids,insertQuery,stmt,"NULL");
		  pdNameVsOids = get32bitOids();
		  setRevertQueries(pdNameVsOids,insertQuery,stmt,"true");
		  pdNameVsOids = get64bitOids();
		  setRevertQueries(pdNameVsOids,insertQuery,stmt,"false");
		  if(dbType.equalsIgnoreCase("MSSQL")){
				databaseNameFromDBParams = getDatabaseNameFromDBParams();
				originalRecoveryModel=getRecoveryModel(databaseNameFromDBParams);
				executeBackupLog(databaseNameFromDBParams);
				modifyRecoveryModelTo("SIMPLE",originalRecoveryModel,databaseNameFromDBParams);
				// Set even when modifyRecoveryModelTo made no change; that is harmless, because
				// the restore call then also makes no change.
				recoveryModelChanged=true;
				executeLogModifyQuery(databaseNameFromDBParams,10);
			}
		  // The inserts run here, after the MSSQL log settings, not when they were added. HashMap
		  // iteration order decides which counter gets which block of IDs.
		  stmt.executeBatch();
		  stmt.clearBatch();
		  query = "insert into PolledData select * from TempPolledData";
		  stmt.execute(query);
		  // IntfThresholdSeverity is read only by the batched inserts above, so it can be dropped
		  // once they have run.
		  query = "drop table IntfThresholdSeverity";
		  stmt.execute(query);
		  query = "drop table TempPolledData";
		  stmt.execute(query);
		  // The 'IntfStats' rows are deleted only after their PERIOD, TIMEVAL and FAILURETHRESHOLD
		  // have been copied into the per-counter rows.
		  query = "delete from PolledData where NAME='IntfStats'";
		  stmt.execute(query);
		  if(dbType.equalsIgnoreCase("MSSQL")){
				modifyRecoveryModelTo(originalRecoveryModel,"SIMPLE",databaseNameFromDBParams);
				executeLogModifyQuery(databaseNameFromDBParams,2);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			dropTempPolledData(stmt);
			if(recoveryModelChanged){
				modifyRecoveryModelTo(originalRecoveryModel,"SIMPLE",databaseNameFromDBParams);
				executeLogModifyQuery(databaseNameFromDBParams,2);
			}
			throw new RuntimeException(ex);
		}finally{
		  closeResultSetAndStmt(null, stmt);
		}
   }
		// fills $pdName, $OID and $HcTraffic in the template and batches one insert per polled data name
		private void setRevertQueries(Map pdNamesVsOids,String qString,Statement stmt,String hcTraffic) {
			String query=null;
			Iterator ite = pdNamesVsOids.entrySet().iterator();
			
			while(ite.hasNext()){
		    Map.Entry entry = (Map.Entry)ite.next();
			// Each placeholder is replaced by a regex, so '$' is escaped in the patterns. The
			// replacement values here contain no '$' or '\\', which replaceAll would treat as
			// group references or escapes.
			query = replaceString(replaceString(replaceString(qString, "\\$pdName", entry.getKey().toString()), "\\$OID", entry.getValue().toString()),"\\$HcTraffic",hcTraffic);
			try {
				stmt.addBatch(query);
			} catch (SQLException sqe) {
				sqe.printStackTrace();
			}
			}
		}
		
       /**
        * Compiles find as a regex on every call and replaces every match, not just the first.
        */
       private String replaceString(String query, String find, String replace) {
        Pattern templ = Pattern.compile(find);
        Matcher match = templ.matcher(query);
         return match.replaceAll(replace);
       }

       /**
        * Counter name to OID prefix, ending in '.', so that the SQL can append the ifIndex. These
        * are batched with $HcTraffic set to "NULL".
        */
       private Map getCommonOids(){
    	   Map pdNameVsOids = new HashMap();
   	       pdNameVsOids.put("ifInOctets",".1.3.6.1.2.1.2.2.1.10.");
           pdNameVsOids.put("ifOutOctets", ".1.3.6.1.2.1.2.2.1.16.");
           pdNameVsOids.put("ifInErrors", ".1.3.6.1.2.1.2.2.1.14.");
           pdNameVsOids.put("ifInDiscards", ".1.3.6.1.2.1.2.2.1.13.");
           pdNameVsOids.put("ifOutErrors", ".1.3.6.1.2.1.2.2.1.20.");
           pdNameVsOids.put("ifOutDiscards", ".1.3.6.1.2.1.2.2.1.19.");
           pdNameVsOids.put("ifInUnknownProtos", ".1.3.6.1.2.1.2.2.1.15.");
           return pdNameVsOids;
       }
	   
	   /**
	    * Counters that are added only for nodes whose HCTRAFFIC is not 'true'.
	    */
	   private Map get32bitOids(){
		   Map pdNameVsOids = new HashMap();
		   pdNameVsOids.put("ifInUcastPkts", ".1.3.6.1.2.1.2.2.1.11.");
		   pdNameVsOids.put("ifInNUcastPkts", ".1.3.6.1.2.1.2.2.1.12.");
		   pdNameVsOids.put("ifOutUcastPkts", ".1.3.6.1.2.1.2.2.1.17.");
		   pdNameVsOids.put("ifOutNUcastPkts", ".1.3.6.1.2.1.2.2.1.18.");
		   return pdNameVsOids;
	   }
	   /**
	    * Counters that are added only for nodes whose HCTRAFFIC is not 'false'.
	    */
	   private Map get64bitOids(){
		   Map pdNameVsOids = new HashMap();
		   
		   pdNameVsOids.put("ifHCInOctets", ".1.3.6.1.2.1.31.1.1.1.6.");
		   pdNameVsOids.put("ifHCOutOctets", ".1.3.6.1.2.1.31.1.1.1.10.");
	       pdNameVsOids.put("ifHCInUcastPkts", ".1.3.6.1.2.1.31.1.1.1.7.");
		   pdNameVsOids.put("ifHCOutUcastPkts", ".1.3.6.1.2.1.31.1.1.1.11.");
		   pdNameVsOids.put("ifHCInMulticastPkts", ".1.3.6.1.2.1.31.1.1.1.8.");
		   pdNameVsOids.put("ifHCInBroadcastPkts", ".1.3.6.1.2.1.31.1.1.1.9.");
		   pdNameVsOids.put("ifHCOutMulticastPkts", ".1.3.6.1.2.1.31.1.1.1.12.");
		   pdNameVsOids.put("ifHCOutBroadcastPkts", ".1.3.6.1.2.1.31.1.1.1.13.");
		   
		   return pdNameVsOids;
	   }
	   
	   /**
	    * Each close has its own try, so a failure to close the ResultSet still lets the Statement
	    * close; null arguments are skipped.
	    */
	   private void closeResultSetAndStmt(ResultSet rs,Statement stmt){
		   try{
		   	  if(rs != null){
		   		 rs.close();
		   	  }
		   }catch(Exception e){
		   	 e.printStackTrace();
		   }
		   try{
		   	if(stmt != null){
		   		stmt.close();
		   	 }
		   }catch(Exception ex){
		   	ex.printStackTrace();
		   }
		   
	   }
		

}
