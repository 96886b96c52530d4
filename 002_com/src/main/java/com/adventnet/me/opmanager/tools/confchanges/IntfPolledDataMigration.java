/*
 * Migrates interface polling rows in an MSSQL PolledData table toward one 'IntfStats' row per
 * interface, then deletes the rows made from the two older interface traffic templates.
 * executeUpdate counts the existing rows to decide whether to only delete the old rows or to first
 * build new ones through a staging table. Before bulk writes it truncates the transaction log,
 * switches the recovery model to SIMPLE and caps the log file at 10 GB. deleteOldPDs then restores
 * the saved recovery model and a 2 GB cap. The two instance fields carry the database name and
 * original model from the callers to deleteOldPDs, so they must be read before any switch. Other
 * database types are left untouched.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.regex.Pattern;

/*
 * Script to copy old SPDs to Interfaces with multiple IPs
 * And then remove older SPDs
 */
public class IntfPolledDataMigration implements DBMigrationIfc
{

	/**
	 * Staging table DDL whose column order must match PolledData, because rows are later copied
	 * with select *. The $maxid placeholder seeds the identity, e.g. maxID 5001 gives
	 * identity(5001,1), so new rows get ids 5001, 5002 and so on.
	 */
	public static final String CTPD_MSSQL =
			"create table TempPolledData( " + "NAME varchar(170) NOT NULL ," + "ID BIGINT NOT NULL identity($maxid,1) ,"
			+ "AGENT varchar(100) NOT NULL ," + "COMMUNITY varchar(100) NOT NULL ," + "PERIOD INTEGER NOT NULL," +
			"ACTIVE varchar(10)," + "OID varchar(250) NOT NULL ," + "LOGDIRECTLY varchar(10)," + "LOGFILE varchar(100)," +
			"SSAVE varchar(10)," + "THRESHOLD varchar(10)," + "ISMULTIPLEPOLLEDDATA varchar(10)," +
			"PREVIOUSSEVERITY INTEGER," + "NUMERICTYPE INTEGER," + "SAVEABSOLUTES varchar(10)," +
			"TIMEAVG varchar(10)," + "PORT INTEGER," + "WEBNMS varchar(100)," + "GROUPNAME varchar(100)," +
			"LASTCOUNTERVALUE BIGINT ," + "LASTTIMEVALUE BIGINT ," + "TIMEVAL BIGINT NOT NULL ," +
			"POLICYNAME varchar(100),THRESHOLDLIST varchar(255),DNSNAME varchar(100),SUFFIX varchar(20)," +
			"STATSDATATABLENAME varchar(100),POLLERNAME varchar(255),FAILURECOUNT INTEGER,FAILURETHRESHOLD INTEGER," +
			"OWNERNAME varchar(25) NOT NULL,PARENTOBJ varchar(100),PROTOCOL varchar(50),SAVEPOLLCOUNT INTEGER," +
			"CURRENTSAVECOUNT INTEGER,SAVEONTHRESHOLD varchar(10),SNMPVERSION varchar(10),USERNAME varchar(30),"
			+"CONTEXTNAME varchar(30),SNMPTIMEOUT INTEGER,SNMPRETRIES INTEGER,PRIMARY KEY (ID))";

	/**
	 * Defaults kept if the lookups are never run; both fields are overwritten before any
	 * recovery-model switch and read back by deleteOldPDs.
	 */
	String databaseNameFromDBParams = "OpManagerDB";
	String originalRecoveryModel = "FULL";

	@Override
	public void executeUpdate(Hashtable args)
	{
		// Counts that fail to load stay 0, which the branch below treats as "no IntfStats rows
		// yet".
		String dbType = DBConnection.getInstance().getDatabaseType();
		String query = "";
		Statement stmt = null;
		ResultSet rs = null;
		if (dbType.equals("MSSQL"))
		{
			int pdCount = 0;
			int ifCount = 0;
			int oldPDCount=0;
			try
			{
				query = "select count(*) rowC from PolledData where NAME like 'IntfStats'";
				stmt =DBConnection.getInstance().getStatement();
				rs = stmt.executeQuery(query);
				if(rs.next()){
					pdCount = rs.getInt(1);
				}
				// Counts distinct parent node and interface index pairs among interfaces that have
				// an IpAddress row, the same grouping the insert uses, so pdCount == ifCount means
				// those interfaces already have their rows.
				query="select count(*) ifC from (select count(*) rowc from SnmpInterface si,IpAddress ipa where si.NAME=ipa.NAME group by PARENTNODE,IFINDEX) as temp";
				rs = stmt.executeQuery(query);
				if(rs.next()){
					ifCount = rs.getInt(1);
				}
				query = "select count(*) rowC from PolledData where POLICYNAME IN ('IntfTemplate_InterfaceHcTraffic','IntfTemplate_InterfaceTraffic') and NAME not like 'IntfStats'";
				rs = stmt.executeQuery(query);
				if(rs.next()){
					oldPDCount=rs.getInt(1);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
			   closeResultSetAndStmt(rs, stmt);
			}
			// E.g. pdCount 40, ifCount 40, oldPDCount 80 only deletes; pdCount 0 inserts even with
			// no old rows; pdCount 30, ifCount 40, oldPDCount 0 does nothing.
			if(pdCount == ifCount && oldPDCount > 0)
			{
				// Name and current model are read before switching so deleteOldPDs can restore the
				// model.
				databaseNameFromDBParams = getDatabaseNameFromDBParams();
				originalRecoveryModel = getRecoveryModel(databaseNameFromDBParams);
				executeBackupLog(databaseNameFromDBParams);
				modifyRecoveryModelTo("SIMPLE",originalRecoveryModel,databaseNameFromDBParams);
				executeLogModifyQuery(databaseNameFromDBParams,10);
				deleteOldPDs();
			}
			else if(pdCount == 0 || oldPDCount > 0)
			{
				int maxID = getMaxPollID();
				// 0 means the id query failed or found no ids, so no insert is tried.
				if(maxID != 0)
				{
					insertSinglePDsForInterfaces(maxID);
				}
			}
		}
	}

	/**
	 * No undo is done.
	 */
	@Override
	public void executeRevert(Hashtable args)
	{
	}

	/*
	 * To obtain the next free poll id
	 * @return max pollid + 1
	 */
	private int getMaxPollID()
	{
		int maxID = 0;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			// Takes the max across all three id sources so the staging identity starts past every
			// id in use; if all are empty, max is NULL and getInt yields 0.
			String maxQuery = "select max(ID)+1 as maxID from  ((select id from PolledData)" +
					" union all (select id from PollIDToKeyMap) union all (select COMMONPOLLID from COMMONPOLLEDDATAID)) as test";
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(maxQuery);
			if(rs.next())
			{
				maxID = rs.getInt(1);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return maxID;
		}
		finally
		{
		    closeResultSetAndStmt(rs, stmt);
		}
		return maxID;
	}

	/*
	 * To add single interface PDs for all interfaces
	 * With multiple ips
	 */
	private void insertSinglePDsForInterfaces(int maxID)
	{
		String query = null;
		Statement stmt = null;
		boolean recoveryModelChanged = false;
	    try
		{
	    	stmt = DBConnection.getInstance().getStatement();
	    	// Drops a staging table left over from an earlier run so the create below succeeds.
	    	query = "if exists (select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_NAME='TempPolledData') drop table TempPolledData";
	    	stmt.execute(query);
	    	// The dollar sign is escaped because find is a regular expression and a bare $ would
	    	// match end of input.
	    	query = replaceString(CTPD_MSSQL,"\\$maxid",new Integer(maxID).toString());
	    	stmt.execute(query);
	    	String insertQuery="insert into TempPolledData (NAME,AGENT,COMMUNITY,PERIOD,ACTIVE,OID,LOGDIRECTLY," +
	    			 "LOGFILE,SSAVE,THRESHOLD,ISMULTIPLEPOLLEDDATA,PREVIOUSSEVERITY,NUMERICTYPE,SAVEABSOLUTES," +
	    			 "TIMEAVG,PORT,WEBNMS,GROUPNAME,LASTCOUNTERVALUE,LASTTIMEVALUE, TIMEVAL,POLICYNAME,THRESHOLDLIST, " +
	    			 "DNSNAME,SUFFIX,STATSDATATABLENAME,POLLERNAME,FAILURECOUNT,FAILURETHRESHOLD," +
	    			 "OWNERNAME,PARENTOBJ,PROTOCOL,SAVEPOLLCOUNT,CURRENTSAVECOUNT,SAVEONTHRESHOLD,SNMPVERSION,USERNAME," +
	    			  " CONTEXTNAME,SNMPTIMEOUT,SNMPRETRIES)";
	    	// The subquery keeps the lowest MOID per parent node and interface index. Settings
	    	// come from the interface's ifInOctets row when present, else defaults: period 900,
	    	// failure threshold 1, and TIMEVAL as current UTC epoch milliseconds plus 120000. The
	    	// OID is built from the index, e.g. index 3 gives '2.2.1.10.3'.
	    	query=insertQuery+"(select 'IntfStats',ipa.PARENTNODE,topo.COMMUNITY,case when pd.PERIOD >0 then PERIOD else 900  end,mo.MANAGED,"+
	    			"'2.2.1.10.'+CONVERT(varchar,si.IFINDEX),'false','','false','false','false',5,-1,'false','false',topo.SNMPPORT,'NULL','default',0,0,case when pd.TIMEVAL>0 then pd.TIMEVAL else convert(bigint,DATEDIFF(S,'1970-01-01 00:00:00',GETUTCDATE()))*1000+120000 end," +
	    			"'IntfTemplate_InterfaceTraffic','',ipa.PARENTNODE,si.IFINDEX,'STATSDATA%','',0,case when pd.FAILURETHRESHOLD>0 then pd.FAILURETHRESHOLD else 1 end," +
	    			"topo.OWNERNAME,si.name,'INTF',1,0,'false',topo.VERSION,topo.USERNAME,topo.CONTEXTNAME,topo.SNMPTIMEOUT,topo.SNMPRETRIES from (select mo. NAME," +
	    			"IFINDEX from ManagedObject mo,SnmpInterface intf where mo.NAME=intf.NAME and MOID in (select min(MOID) from SnmpInterface si,ManagedObject mo,IpAddress ipa " +
	    			"where si.NAME=mo.NAME and si.NAME=ipa.NAME group by ipa.PARENTNODE,IFINDEX)) si inner join IpAddress ipa on si.NAME=ipa.NAME inner join ManagedObject mo on si.NAME=mo.NAME " +
	    			"inner join TopoObject topo on ipa.PARENTNODE=topo.NAME  left join PolledData pd on si.NAME=pd.PARENTOBJ and pd.NAME='ifInOctets') ";

	    	databaseNameFromDBParams = getDatabaseNameFromDBParams();
			originalRecoveryModel = getRecoveryModel(databaseNameFromDBParams);
			executeBackupLog(databaseNameFromDBParams);
			modifyRecoveryModelTo("SIMPLE",originalRecoveryModel,databaseNameFromDBParams);
			// Set only after the switch so the catch restores the model just when it was changed.
			recoveryModelChanged = true;
    		executeLogModifyQuery(databaseNameFromDBParams,10);
	    	stmt.execute(query);
	    	// Skips interfaces whose PARENTOBJ already has an IntfStats row, so a rerun adds no
	    	// duplicates.
	    	query="insert into PolledData select * from TempPolledData where PARENTOBJ not in (select PARENTOBJ from PolledData where NAME like 'IntfStats') ";
	    	stmt.execute(query);
	    	query="drop table TempPolledData";
	    	stmt.execute(query);
	    	// deleteOldPDs also restores the recovery model and the 2 GB log cap for this path.
	    	deleteOldPDs();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// On failure after the switch, the staging table is dropped and the model and 2 GB cap
			// restored here, since deleteOldPDs never ran; the old rows stay.
			if(recoveryModelChanged)
			{
				try
				{
					stmt.execute("if exists (select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_NAME='TempPolledData') drop table TempPolledData");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				modifyRecoveryModelTo(originalRecoveryModel,"SIMPLE",databaseNameFromDBParams);
				executeLogModifyQuery(databaseNameFromDBParams,2);
			}
			return;
		}
		finally
		{
		    closeResultSetAndStmt(null, stmt);
		}
	}

	/*
	 * To delete older pds and restore the recovery model
	 */
	private void deleteOldPDs(){
		Statement stmt=null;
		try{
			String query = "delete from PolledData where POLICYNAME IN ('IntfTemplate_InterfaceHcTraffic','IntfTemplate_InterfaceTraffic') and NAME not like 'IntfStats' ";
			stmt = DBConnection.getInstance().getStatement();
			stmt.execute(query);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		finally
		{
			modifyRecoveryModelTo(originalRecoveryModel,"SIMPLE",databaseNameFromDBParams);
			executeLogModifyQuery(databaseNameFromDBParams,2);
		  closeResultSetAndStmt(null, stmt);
		}
	}

	/*
	 * To change recovery model 
	 */

	private void modifyRecoveryModelTo(String toChange,String originalRecoveryModel,String databaseNameFromParams)
	{
		Statement stmt = null;
		try
		{
			stmt = DBConnection.getInstance().getStatement();
			if(!toChange.equalsIgnoreCase(originalRecoveryModel))
			{
				String query = "alter database "+databaseNameFromParams+" set RECOVERY "+ toChange;
				stmt.execute(query);
				System.err.println("Query executed successfully===>"+query);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
		    closeResultSetAndStmt(null, stmt);
		}
	}
	
	/*
	 * To get recovery model from SQL
	 * @Return current recovery model
	 */

	private String getRecoveryModel(String databaseName)
	{
		// "FULL" is returned when the query fails or yields no row.
		String recoveryModel = "FULL";
		String queryToExecute = "select DATABASEPROPERTYEX('"+databaseName+"','Recovery')";
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(queryToExecute);
			if(rs.next())
			{
				recoveryModel = rs.getString(1);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
            closeResultSetAndStmt(rs, stmt);
		}
		return recoveryModel;
	}
	
	/*
	 * To truncate the transaction log
	 */

	private void executeBackupLog(String databaseNameFromDBParams)
	{
		Statement stmt = null;
		try
		{
			stmt = DBConnection.getInstance().getStatement();
			// Discards the log contents without writing a backup, so the log has room before the
			// recovery model changes.
			String query = "BACKUP LOG "+databaseNameFromDBParams+" WITH TRUNCATE_ONLY";
			stmt.execute(query);
			System.err.println("Query executed successfully===>"+query);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
		    closeResultSetAndStmt(null, stmt);
		}
	}
	
	/*
	 * To set the max size (in GB) of the database log file
	 */

	private void executeLogModifyQuery(String databaseNameFromDBParams,int maxSize)
	{
		Statement stmt = null;
		try
		{
			stmt = DBConnection.getInstance().getStatement();
			// Assumes the log's logical name is the database name plus "_log", e.g. database X and
			// 10 give modify file(Name="X_log",MAXSIZE=10 GB).
			String query = "alter database "+databaseNameFromDBParams+" modify file(Name=\""+databaseNameFromDBParams+"_log\",MAXSIZE="+maxSize+" GB)";
			stmt.execute(query);
			System.err.println("Query Executed successfully ===>"+query);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
             closeResultSetAndStmt(null, stmt);
		}
	}

	/*
	 * To get database name from dbparams.conf
	 */

	private String getDatabaseNameFromDBParams()
	{
		DBParamsParser parser;
		// Falls back to this default when the config cannot be read or parsed.
		String databaseNameFromDBParams = "OpManagerDB";
		try
		{
			parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			String urlName = parser.getURL();
			// Keeps the text after the last '/', e.g. ".../host:1433/mydb" gives "mydb"; with no
			// '/', lastIndexOf returns -1 and the whole URL is kept.
			databaseNameFromDBParams = urlName.substring(urlName.lastIndexOf("/") + 1);
			databaseNameFromDBParams = databaseNameFromDBParams.trim();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return databaseNameFromDBParams;
	}

	/*
	 * To replace string bit
	 */
	private String replaceString(String query,String find,String replace)
	{
		// find is compiled as a regex, and replace is read as a replacement pattern where $ and
		// backslash are special.
		return Pattern.compile(find).matcher(query).replaceAll(replace);
	}
	/*
	 * To close result and statement
	 */
  private void closeResultSetAndStmt(ResultSet rs, Statement stmt)
  {
    // ResultSet and Statement are closed in separate try blocks so a failure closing one still
    // closes the other; null arguments are skipped.
    try
    {
      if(rs != null)
      {
          rs.close();
      }
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
    try
    {
      if(stmt != null)
      {
          stmt.close();
      }
    }
    catch (Exception ex)
    {
        ex.printStackTrace();
    }
  }

}
