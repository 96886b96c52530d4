/*
 * Adds MySQL indexes to the current performance-data tables and to several fixed configuration
 * tables, and drops them again on revert, as one migration step with an execute entry point and a
 * revert entry point. For each time-partitioned family, the code looks up the live table's name in
 * MetaTable using the row whose ENDTIME is -1. It then checks that the table answers a count query
 * and issues ALTER TABLE or DROP INDEX through a Statement taken from DBConnection. Each fixed
 * table (SnmpInterface, today's STATSDATA, PolledData, ProtocolDetails, GraphDetails,
 * NotificationProfile, OpManagerObject) has its own method holding literal SQL for both
 * directions. No method issues DDL unless the database type read at class load is MYSQL, and a
 * failing ALTER or DROP is printed rather than thrown, so the next method still runs.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Execute and revert run the same steps in the same order, and each step's revert branch undoes
 * its execute branch using the same index names.
 */
public class TableIndexMigration implements DBMigrationIfc {
	
	/**
	 * Read once when the class loads. Every update method compares it to MYSQL, so on any other
	 * database both entry points still run the MetaTable lookups but issue no DDL.
	 */
	static String dbType = DBConnection.getInstance().getDatabaseType();
	
	/**
	 * Passed to each lookup; the lookup query itself matches ENDTIME against -1, which selects the
	 * table currently being written.
	 */
	private static Long endTime = new Long("-1");
	
	/**
	 * A single try wraps all steps, so an exception that escapes a step, such as a failing
	 * MetaTable query, skips every later step. SQL errors are caught inside the update methods and
	 * do not escape.
	 */
	@Override
	public void executeUpdate(Hashtable prop) {
		try{
		// Raw tables come back fully named from the lookup (IFRAW_ plus the archive name), so no
		// prefix is added here.
		String rawTableName = getTableFromMetaTable("IfRaw",endTime);
		updateTableIndex("IFRAW",rawTableName,getTableIndexColumns("IF"),"EXECUTE");
		
		String HCrawTableName = getTableFromMetaTable("IfHCRaw",endTime);
		updateTableIndex("IFHCRAW",HCrawTableName,getTableIndexColumns("IF"),"EXECUTE");
		
		// Hourly and daily lookups return only the archive suffix, so the family prefix is added
		// here, and the rate and sum tables of one granularity share one MetaTable row. With no
		// row the name is just the prefix, and a null result becomes the text null after it, so
		// only checkTableExists keeps such names from being altered.
		String hourlyRateTableName = "IFHOURLYRATE_" +getTableFromMetaTable("IfHourly",endTime);
		updateTableIndex("IFHOURLYRATE",hourlyRateTableName,getTableIndexColumns("IF"),"EXECUTE");

		String HChourlyRateTableName = "IFHCHOURLYRATE_" +getTableFromMetaTable("IfHCHourly",endTime);
		updateTableIndex("IFHCHOURLYRATE",HChourlyRateTableName,getTableIndexColumns("IF"),"EXECUTE");

		String hourlySumTableName = "IFHOURLYSUM_" +getTableFromMetaTable("IfHourly",endTime);
		updateTableIndex("IFHOURLYSUM",hourlySumTableName,getTableIndexColumns("IF"),"EXECUTE");

		String HChourlySumTableName = "IFHCHOURLYSUM_" +getTableFromMetaTable("IfHCHourly",endTime);
		updateTableIndex("IFHCHOURLYSUM",HChourlySumTableName,getTableIndexColumns("IF"),"EXECUTE");

		String dailySumTableName = "IFDAILYSUM_" + getTableFromMetaTable("IfDaily",endTime);
		updateTableIndex("IFDAILYSUM",dailySumTableName,getTableIndexColumns("IF"),"EXECUTE");
		
		String HCdailySumTableName = "IFHCDAILYSUM_" + getTableFromMetaTable("IfHCDaily",endTime);
		updateTableIndex("IFHCDAILYSUM",HCdailySumTableName,getTableIndexColumns("IF"),"EXECUTE");
		
		String dailyRateTableName = "IFDAILYRATE_" +getTableFromMetaTable("IfDaily",endTime);
		updateTableIndex("IFDAILYRATE",dailyRateTableName,getTableIndexColumns("IF"),"EXECUTE");

		String HCdailyRateTableName = "IFHCDAILYRATE_" +getTableFromMetaTable("IfHCDaily",endTime);
		updateTableIndex("IFHCDAILYRATE",HCdailyRateTableName,getTableIndexColumns("IF"),"EXECUTE");
		
		// Availability names are the lookup name plus the archive suffix with no separator, and
		// these tables are keyed on ELEMENTID instead of ID.
		String elementHourly = getTableFromMetaTable("ElementAvailabilityHourly",endTime);
		updateTableIndex("ElementAvailabilityHourly",elementHourly,getTableIndexColumns("AVAIL"),"EXECUTE");
		
		String elementDaily = getTableFromMetaTable("ElementAvailabilityDaily",endTime);
		updateTableIndex("ElementAvailabilityDaily",elementDaily,getTableIndexColumns("AVAIL"),"EXECUTE");
		
		// The remaining steps work on fixed table names and need no MetaTable lookup.
		updateSnmpInterfaceTable("EXECUTE");
		
		updateStatsDataTable("EXECUTE");
		
		updatePolledData("EXECUTE");
		
		updateProtocolDetailsTable("EXECUTE");
		
		updateGraphDetailsTable("EXECUTE");
		
		updateNotificationTable("EXECUTE");
		
		updateOpManagerObjectTable("EXECUTE");
		} catch(Exception ce) {
			System.out.println("Problem in Executing Table Index Migration");
			ce.printStackTrace();
		}
	}

	/**
	 * Adds OpManagerObject2_ndx on CATEGORY, or drops it on revert; one statement either way,
	 * closed in finally.
	 */
	private void updateOpManagerObjectTable(String executeOption) {
			
			String categoryExeQry = "alter table OpManagerObject add index OpManagerObject2_ndx(CATEGORY)";
			String categoryRevQry = " drop index OpManagerObject2_ndx on OpManagerObject";
			
			if (dbType.equals("MYSQL")) {
				Statement stmt = null;
				try {
				// If getting the Statement fails, stmt stays null and the execute call below
				// throws a NullPointerException inside its try, which is printed like an SQL
				// error.
				stmt = DBConnection.getInstance().getStatement();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any value other than EXECUTE takes the revert branch, not only REVERT.
				if(executeOption.equals("EXECUTE")) {
				try{
					System.out.println("Protocol Details   - index qry = " +categoryExeQry);
					stmt.execute(categoryExeQry);
				} catch(Exception cxp) {
					System.out.println("Unable to alter the Index for the table - opmangerobject");
					cxp.printStackTrace();
				}
				finally {
					try {
						if (stmt != null)
							stmt.close();
					} catch (Exception e) {
						// Prevent it from breaking the program flow
					}
				}
				} else {
					try{
						System.out.println("Protocol Details  - Revert  index qry = " +categoryRevQry);
						stmt.execute(categoryRevQry);
					} catch(Exception cxp) {
						System.out.println("Unable to drop the index for  the table - opmangerobject");
						cxp.printStackTrace();
					}
					finally {
						try {
							if (stmt != null)
								stmt.close();
						} catch (Exception e) {
							// Prevent it from breaking the program flow
						}
					}
				}
			}
		
	}
	
	/**
	 * Same single-index pattern, for ProcolDetails0_ndx on PROTOCOLID; both queries use the name
	 * exactly as spelled, so revert finds what execute created.
	 */
	private void updateProtocolDetailsTable(String executeOption) {
		String protocolExeQry = " alter table PROTOCOLDETAILS add index ProcolDetails0_ndx(PROTOCOLID)";
		String protocolRevQry = " drop index ProcolDetails0_ndx on PROTOCOLDETAILS";
		
		if (dbType.equals("MYSQL")) {
			Statement stmt = null;
			try {
				stmt = DBConnection.getInstance().getStatement();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(executeOption.equals("EXECUTE")) {
			try{
				System.out.println("Protocol Details   - index qry = " +protocolExeQry);
				stmt.execute(protocolExeQry);
			} catch(Exception cxp) {
				System.out.println("Unable to alter the Index for the table - Protocol Details");
				cxp.printStackTrace();
			}
			finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception e) {
					// Prevent it from breaking the program flow
				}
			}
			} else {
				try{
					System.out.println("Protocol Details  - Revert  index qry = " +protocolRevQry);
					stmt.execute(protocolRevQry);
				} catch(Exception cxp) {
					System.out.println("Unable to drop the index for  the table - Protocol Details");
					cxp.printStackTrace();
				}
				finally {
					try {
						if (stmt != null)
							stmt.close();
					} catch (Exception e) {
						// Prevent it from breaking the program flow
					}
				}
			}
		}
	}

	/**
	 * Creates or drops three indexes on GRAPHDETAILS (GRAPHID, GRAPHNAME, PROTOCOLID); the names
	 * match by position between the two arrays.
	 */
	private void updateGraphDetailsTable(String executeOption) {
		String[] graphIndexExeQry = {"alter table GRAPHDETAILS add index GraphDetails0_ndx(GRAPHID)","alter table GRAPHDETAILS add index GraphDetails1_ndx(GRAPHNAME)", "alter table GRAPHDETAILS add index GraphDetails2_ndx(PROTOCOLID)"};
	    String[] graphIndexRevQry = {"drop index GraphDetails0_ndx on GRAPHDETAILS","drop index GraphDetails1_ndx on GRAPHDETAILS","drop index GraphDetails2_ndx on GRAPHDETAILS"};
		
		if (dbType.equals("MYSQL")) {
			Statement stmt = null;
			try {
			stmt = DBConnection.getInstance().getStatement();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(executeOption.equals("EXECUTE")) {
			// The loop sits inside one try, so the first failing statement, for example an index
			// that already exists, skips the remaining ones.
			try {
				for(int k = 0 ; k < graphIndexExeQry.length; k++) {
				System.out.println("Graph Details  - index qry = " +graphIndexExeQry[k]);
				stmt.execute(graphIndexExeQry[k]);
				}
			} catch(Exception cxp) {
				System.out.println("Unable to alter the table - GraphDetails");
				cxp.printStackTrace();
			}
			finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception e) {
					// Prevent it from breaking the program flow
				}
			}
		} else {
			// Drops run in the same order, so a missing first index likewise stops the other two
			// drops.
			try {
				for(int k = 0 ; k < graphIndexRevQry.length; k++) {
					System.out.println("Graph Details  - Revert  index qry = " +graphIndexRevQry[k]);
					stmt.execute(graphIndexRevQry[k]);
					}
			} catch(Exception cxp) {
				System.out.println("Unable to drop the index for  the table - GraphDetails");
				cxp.printStackTrace();
			}
			finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception e) {
					// Prevent it from breaking the program flow
				}
			}
		}
	}
}
	/**
	 * NotiProfile_ndx on PROFILEID, handled like the single-index steps above.
	 */
	private void updateNotificationTable(String executeOption) {
		String NotiExeQry = "alter table NotificationProfile add index NotiProfile_ndx(PROFILEID)";
		String NotiRevQry = " drop index NotiProfile_ndx on NotificationProfile";
		
		if (dbType.equals("MYSQL")) {
			Statement stmt = null;
			try {
				stmt = DBConnection.getInstance().getStatement();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(executeOption.equals("EXECUTE")) {
			try{
				System.out.println("Notification Profile  - index qry = " +NotiExeQry);
				stmt.execute(NotiExeQry);
			} catch(Exception cxp) {
				System.out.println("Unable to alter the Index for the table - NotificationProfile");
				cxp.printStackTrace();
			}
			finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception e) {
					// Prevent it from breaking the program flow
				}
			}
			} else {
				try{
					System.out.println("NotificationProfile  - Revert  index qry = " +NotiRevQry);
					stmt.execute(NotiRevQry);
				} catch(Exception cxp) {
					System.out.println("Unable to drop the index for  the table - NotificationProfile");
					cxp.printStackTrace();
				}
				finally {
					try {
						if (stmt != null)
							stmt.close();
					} catch (Exception e) {
						// Prevent it from breaking the program flow
					}
				}
			}
		}
	}
		
	/**
	 * Treats a table as present when select count(*) on it succeeds. Count(*) returns one row even
	 * for an empty table, so only an exception, such as a missing table, gives false. Null or
	 * empty names return false without running a query.
	 */
	private boolean checkTableExists(String tableName){
		Statement stmt = null;
		ResultSet rs = null;
		boolean isTablePresent = false;
		String query = "select count(*) from  ";
		if(tableName == null || tableName.isEmpty()) {
			return isTablePresent;
		}
		query = query + tableName;
		try{
			 // Uses its own Statement, separate from the caller's, and closes it together with the
			 // ResultSet in finally.
			 stmt = DBConnection.getInstance().getStatement();
			 rs = stmt.executeQuery(query);
			 if(rs.next()) {
				 isTablePresent = true;
			 }
		} catch(Exception ec) {
			isTablePresent = false;
		}
		finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if (stmt != null)
						stmt.close();
			} catch (Exception e) {
				// Prevent it from breaking the program flow
			}
		}
		return isTablePresent;
	}
	
	
	/**
	 * Runs the same lookups and steps as executeUpdate in the same order, passing REVERT so each
	 * step takes its undo branch.
	 */
	@Override
	public void executeRevert(Hashtable prop) {
		try{

			String rawTableName = getTableFromMetaTable("IfRaw",endTime);
			updateTableIndex("IFRAW",rawTableName,getTableIndexColumns("IF"),"REVERT");
			
			String HCrawTableName = getTableFromMetaTable("IfHCRaw",endTime);
			updateTableIndex("IFHCRAW",HCrawTableName,getTableIndexColumns("IF"),"REVERT");
			
			String hourlyRateTableName = "IFHOURLYRATE_" +getTableFromMetaTable("IfHourly",endTime);
			updateTableIndex("IFHOURLYRATE",hourlyRateTableName,getTableIndexColumns("IF"),"REVERT");

			String HChourlyRateTableName = "IFHCHOURLYRATE_" +getTableFromMetaTable("IfHCHourly",endTime);
			updateTableIndex("IFHCHOURLYRATE",HChourlyRateTableName,getTableIndexColumns("IF"),"REVERT");

			String hourlySumTableName = "IFHOURLYSUM_" +getTableFromMetaTable("IfHourly",endTime);
			updateTableIndex("IFHOURLYSUM",hourlySumTableName,getTableIndexColumns("IF"),"REVERT");

			String HChourlySumTableName = "IFHCHOURLYSUM_" +getTableFromMetaTable("IfHCHourly",endTime);
			updateTableIndex("IFHCHOURLYSUM",HChourlySumTableName,getTableIndexColumns("IF"),"REVERT");

			String dailySumTableName = "IFDAILYSUM_" + getTableFromMetaTable("IfDaily",endTime);
			updateTableIndex("IFDAILYSUM",dailySumTableName,getTableIndexColumns("IF"),"REVERT");
			
			String HCdailySumTableName = "IFHCDAILYSUM_" + getTableFromMetaTable("IfHCDaily",endTime);
			updateTableIndex("IFHCDAILYSUM",HCdailySumTableName,getTableIndexColumns("IF"),"REVERT");
			
			String dailyRateTableName = "IFDAILYRATE_" +getTableFromMetaTable("IfDaily",endTime);
			updateTableIndex("IFDAILYRATE",dailyRateTableName,getTableIndexColumns("IF"),"REVERT");

			String HCdailyRateTableName = "IFHCDAILYRATE_" +getTableFromMetaTable("IfHCDaily",endTime);
			updateTableIndex("IFHCDAILYRATE",HCdailyRateTableName,getTableIndexColumns("IF"),"REVERT");
			
			String elementHourly = getTableFromMetaTable("ElementAvailabilityHourly",endTime);
			updateTableIndex("ElementAvailabilityHourly",elementHourly,getTableIndexColumns("AVAIL"),"REVERT");
			
			String elementDaily = getTableFromMetaTable("ElementAvailabilityDaily",endTime);
			updateTableIndex("ElementAvailabilityDaily",elementDaily,getTableIndexColumns("AVAIL"),"REVERT");
			
			updateSnmpInterfaceTable("REVERT");
			
			updateStatsDataTable("REVERT");
			
			updatePolledData("REVERT");
			
			updateProtocolDetailsTable("REVERT");
			
			updateGraphDetailsTable("REVERT");
			
			updateNotificationTable("REVERT");
			
			updateOpManagerObjectTable("REVERT");
			} catch(Exception en) {
				System.out.println("Problem in Revert - table index migration");
				en.printStackTrace();
			}
	}

	/**
	 * Queries MetaTable for rows with this lookup name and ENDTIME -1 and builds a name from
	 * ARCHIVETABLENAME. If several rows match, the last one iterated wins; with no rows the result
	 * is the empty string.
	 */
	private String getTableFromMetaTable(String lookUpTable,Long endTime) throws Exception {
		String tableName = "";
		SelectQueryImpl selQuery = new SelectQueryImpl(new Table("MetaTable"));
		selQuery.addSelectColumn(new Column("MetaTable", "*"));
		// comparator 0 is an equality match
		selQuery.setCriteria(new Criteria(new Column("MetaTable","LOOKUPTABLENAME"),lookUpTable,0).and(new Criteria(new Column("MetaTable","ENDTIME"),new Long("-1"),0)));
		// An error from this query is not caught here and propagates to the entry point's try.
		DataObject dObj = DataAccess.get(selQuery);
		try {
		Iterator itr = dObj.getRows("MetaTable");
		while (itr.hasNext()) {
			Row tableRow = (Row) itr.next();
			// Naming differs by family. With an archive name of A1, IfHourly gives A1 (the caller
			// adds IFHOURLYRATE_ or IFHOURLYSUM_), ElementAvailabilityDaily gives
			// ElementAvailabilityDailyA1, and IfRaw gives IFRAW_A1.
			if(lookUpTable.equals("IfHourly") || lookUpTable.equals("IfHCHourly") || lookUpTable.equals("IfDaily") || lookUpTable.equals("IfHCDaily")) {
				tableName = (String) tableRow.get("ARCHIVETABLENAME");
			} else if(lookUpTable.equals("ElementAvailabilityHourly") || lookUpTable.equals("ElementAvailabilityDaily")) {
				tableName = lookUpTable + (String) tableRow.get("ARCHIVETABLENAME");
			}else {
				tableName = lookUpTable.toUpperCase() + "_" + (String) tableRow.get("ARCHIVETABLENAME");
			}
		}
		System.out.println("TableName = " +tableName);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while reading rows yields null, which updateTableIndex treats as no table
			// when the name reaches it without a prefix.
			tableName = null;
		}
		return tableName;
	}
	
	/**
	 * Builds one index per pair of columns on tableName, named lookUpTableName plus the pair's
	 * starting position plus _ndx; on revert it drops the index at position 0. Nothing happens
	 * unless the database is MySQL and checkTableExists confirms the table.
	 */
	private void updateTableIndex(String lookUpTableName,String tableName,String[] columnsToBeIndexed,String executeOption) throws Exception {
		
		String indexQuery = "";
		boolean tableExist = false;
		if (dbType.equals("MYSQL")) {
			Statement stmt = null;
			try {
				stmt = DBConnection.getInstance().getStatement();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Null or empty names skip the existence check; any other name is probed with a count
			// query.
			if(tableName == null || tableName.isEmpty()) {
				System.out.println("Table Name - "+tableName + " doesnt exist");
				tableExist = false;
			} else {
				tableExist = checkTableExists(tableName);
			}
			if(tableExist) {
				if(executeOption.equals("EXECUTE")) {
					try{
						for (int i = 0; i < columnsToBeIndexed.length; i++) {
							// Columns are consumed two at a time, so the array length must be
							// even. With {ID, COLLECTIONTIME} on IFRAW_A1, the single query is
							// alter table IFRAW_A1 add Index IFRAW0_ndx(ID,COLLECTIONTIME). An odd
							// length makes the second read run past the end, which the catch below
							// prints.
							indexQuery = "alter table " + tableName + " add Index "+ lookUpTableName + i + "_ndx" + "(" + columnsToBeIndexed[i] + ",";
							i++;
							indexQuery = indexQuery + columnsToBeIndexed[i] + ")";
							System.out.println("Index Qry = " + indexQuery);
							stmt.execute(indexQuery);
							indexQuery = "";
						}
					} catch(Exception et) {
						et.printStackTrace();
					}
					finally {
						try {
							if (stmt != null)
								stmt.close();
						} catch (Exception e) {
							// Prevent it from breaking the program flow
						}
					}
				} else {
					// Revert drops only the index numbered 0, which matches the single pair
					// getTableIndexColumns returns; indexes for any later pairs (2_ndx, 4_ndx) are
					// not dropped.
					indexQuery =  "drop index  " + lookUpTableName + 0 + "_ndx" + " on " + tableName ;
					System.out.println("Index Qry = " + indexQuery);
					try{
						stmt.execute(indexQuery); 
					} catch(Exception et) {
						et.printStackTrace();
					}
					finally {
						try {
							if (stmt != null)
								stmt.close();
						} catch (Exception e) {
							// Prevent it from breaking the program flow
						}
					}
				}
			}
		}
	}

	/**
	 * Returns exactly two columns, so updateTableIndex builds one composite index. IF families key
	 * on ID and every other key, including AVAIL, on ELEMENTID, each with COLLECTIONTIME second.
	 */
	private String[] getTableIndexColumns(String lookUpTableName) {
		
		String[] rawTableArr = null;
		if(lookUpTableName.equals("IF")) {
			rawTableArr = new String[] {"ID","COLLECTIONTIME"};
		} else if(lookUpTableName.equals("AVAIL")) {
			rawTableArr = new String[] {"ELEMENTID","COLLECTIONTIME"};
		} else {
			rawTableArr = new String[] {"ELEMENTID","COLLECTIONTIME"};
		}
		return rawTableArr;
	}
	
	/**
	 * Rebuilds SnmpInterface1_ndx on PHYSMEDIA for execute and back on OWNERNAME for revert. Both
	 * directions drop first because the index name is reused.
	 */
	private void updateSnmpInterfaceTable(String executeOption) {
		
		String[] mysqlUpdateQueries = {"drop index SnmpInterface1_ndx on SnmpInterface","alter table SnmpInterface add index SnmpInterface1_ndx(PHYSMEDIA)"};
		String[] mssqlUpdateQueries = {"drop index SnmpInterface.SnmpInterface1_ndx","create index SnmpInterface1_ndx on SnmpInterface(PHYSMEDIA)"};
		String[] mysqlRevertQueries = {"drop index  SnmpInterface1_ndx on SnmpInterface","alter table SnmpInterface add index SnmpInterface1_ndx(OWNERNAME)"};
		String[] mssqlRevertQueries = {"drop index SnmpInterface.SnmpInterface1_ndx","create index SnmpInterface1_ndx on SnmpInterface(OWNERNAME)"};
		
		
		if (dbType.equals("MYSQL")) {
			Statement stmt = null;
			try {
				stmt = DBConnection.getInstance().getStatement();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(executeOption.equals("EXECUTE")) {
			// One try covers the loop, so if the drop fails the add is not attempted and the index
			// keeps its old column.
			try {
				 for(int k = 0 ; k < mysqlUpdateQueries.length ; k++) {
					 System.out.println("SNMPInterface Qry == " + mysqlUpdateQueries[k]);
					 stmt.execute(mysqlUpdateQueries[k]);
				 }
			} catch(Exception et){
				et.printStackTrace();
			}
			finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception e) {
					// Prevent it from breaking the program flow
				}
			}
			} else {
				try {
					for(int k = 0 ; k < mysqlRevertQueries.length; k++) {
						System.out.println("SNMPInterface Qry == " + mysqlRevertQueries[k]);
						stmt.execute(mysqlRevertQueries[k]);
					}
				} catch(Exception et) {
					et.printStackTrace();
				}
				finally {
					try {
						if (stmt != null)
							stmt.close();
					} catch (Exception e) {
						// Prevent it from breaking the program flow
					}
				}
			}
		}
	
	}
/**
 * Indexes the STATSDATA table named for today's date on (POLLID, TTIME), or drops that index on
 * revert.
 */
private void updateStatsDataTable(String executeOption) {
	String currentdate = null;
	Calendar cal = Calendar.getInstance();
	// The month is made 1-based and nothing is zero-padded: month 3, day 5 gives STATSDATA3_5_
	// followed by the year. Revert uses the date it runs on, so it reaches the table that execute
	// altered only on the same calendar day.
	currentdate = "" + (cal.get(Calendar.MONTH) + 1) + "_"
			+ cal.get(Calendar.DATE) + "_"
			+ cal.get(Calendar.YEAR);
	String alterQry = "";
	Statement stmt = null;
	if (dbType.equals("MYSQL")) {
		try {
			stmt = DBConnection.getInstance().getStatement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(executeOption.equals("EXECUTE")) {
		alterQry = "alter table STATSDATA" + currentdate
				+ " add index STATSDATA0_ndx(POLLID,TTIME)";
		try{
			 System.out.println("Stats Data - index qry = "+alterQry);
			 stmt.execute(alterQry);
		} catch(Exception cxp){
			System.out.println("Unable to alter the table Statsdata" + currentdate);
			cxp.printStackTrace();
		}
		finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				// Prevent it from breaking the program flow
			}
		}
		} else {
			alterQry = "drop index STATSDATA0_ndx on STATSDATA" + currentdate;                                                                 
			try{
				System.out.println("Stats Data - index qry = "+alterQry);
				 stmt.execute(alterQry);
			} catch(Exception cxp) {
				System.out.println("Unable to alter the table Statsdata" + currentdate);
				cxp.printStackTrace();
			}
			finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception e) {
					// Prevent it from breaking the program flow
				}
			}
		}
	}
}
	/**
	 * Execute drops PolledData7_ndx and PolledData4_ndx; revert recreates them on OWNERNAME and
	 * COMMUNITY.
	 */
	private void updatePolledData(String executeOption) {
		
		String[] mysqlUpdateQry = {"drop index PolledData7_ndx on PolledData","drop index PolledData4_ndx on PolledData"};
		String[] mssqlUpdateQry = {"drop index PolledData.PolledData7_ndx","drop index PolledData.PolledData4_ndx"};
		String[] mysqlRevertQry = {"alter table PolledData add index PolledData7_ndx(OWNERNAME)","alter table PolledData add index PolledData4_ndx(COMMUNITY)"};
		String[] mssqlRevertQry = {"create index PolledData7_ndx on PolledData(OWNERNAME)","create index PolledData4_ndx on PolledData(COMMUNITY)"};
		if(dbType.equals("MYSQL")) {
			Statement stmt = null;
			try {
				stmt = DBConnection.getInstance().getStatement();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(executeOption.equals("EXECUTE")) {
			for(int k = 0 ; k < mysqlUpdateQry.length; k++) {
			// Each drop has its own try, so a missing first index does not stop the second drop.
			try {
				System.out.println("Polled Data Qry == "+ mysqlUpdateQry[k]);
				stmt.execute(mysqlUpdateQry[k]);
			} catch (Exception et) {
				et.printStackTrace();
			}
			}
			} else {
				// Revert wraps both creates in one try, so a failure on the first skips the
				// second.
				try {
					for(int k = 0 ; k < mysqlRevertQry.length; k++) {
						System.out.println("Polled Data Qry == "+ mysqlRevertQry[k]);
						stmt.execute(mysqlRevertQry[k]); 	
					}
				} catch(Exception et) {
					et.printStackTrace();
				}
				finally {
					try {
						if (stmt != null)
							stmt.close();
					} catch (Exception e) {
						// Prevent it from breaking the program flow
					}
				}
			}
		}
	}
}
