/*
 * Supplies a Postgres migration with the tables to move and keeps MetaTable consistent around the
 * move. getTableDetails returns two lists keyed by "MetaTable" and "OpMRawTable": physical table
 * names rebuilt from MetaTable rows whose ENDTIME is not -1, and raw statsdata/stringdata tables
 * found in information_schema, leaving out today's. For each migrated table, handlePostMigration
 * turns the physical name back into its ARCHIVETABLENAME / LOOKUPTABLENAME values and copies the
 * matching rows from the "<metaTable>_125000" table into the meta table, on a connection it opens
 * itself. removeMetaTableEntries deletes every row whose ENDTIME is not -1.
 * removeMetaTableStaleEntries merges rows that share an archive/lookup pair.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpMPostgresMigrationListener extends DefaultPostgresMigrationListener {

	private static final Logger LOGGER = Logger.getLogger(OpMPostgresMigrationListener.class.getName());
	/**
	 * Index 0 keys the archive table list and index 1 the raw table list; handlePostMigration uses
	 * index 1 to skip raw tables.
	 */
	private static final String[] METATABLE = new String []{"MetaTable","OpMRawTable"};
	
	/**
	 * Returns the tables to be migrated, keyed by meta table name:
	 * the archive tables listed in MetaTable (entries with ENDTIME != -1)
	 * and the raw StatsData / StringData tables.
	 */
	@Override
	public Map<String, List<String>> getTableDetails(final Connection con) {
		final Map<String, List<String>> tableDetails = new HashMap<>();
		final List<String> tableList = new ArrayList<String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	    String[] availLookupTables = {"DownTime","DependentUnavailable","OnHold","OnMaintenance","ParentDown",
									  "TempDownTimeHourly","TempDependentUnavailableHourly","TempOnHoldHourly","TempOnMaintenanceHourly", 
									  "TempParentDownHourly","TempNotMonitoredHourly","ElementAvailabilityHourly","ElementAvailabilityDaily"};
	    String[] intfLookupTables = {"IfRaw","IfHCRaw","IfHourly","IfHCHourly","IfDaily","IfHCDaily"};
		try {

			final List<String> availTables = Arrays.asList(availLookupTables);
			final List<String> intfTables = Arrays.asList(intfLookupTables);
			// ENDTIME -1 marks a row that is still open, so only closed rows give tables to
			// migrate.
			final String tableQuery = "Select * from MetaTable where ENDTIME!=?";
			stmt = con.prepareStatement(tableQuery);
			stmt.setLong(1, -1); // No i18N
			rs = stmt.executeQuery();
			while(rs.next()) {
				String tablename = null;
				String tablename1 = null;
				final String archiveTable = rs.getString("ARCHIVETABLENAME");
				final String lookupTable = rs.getString("LOOKUPTABLENAME");
				// Physical name is LOOKUPTABLENAME followed by ARCHIVETABLENAME; for example,
				// LOOKUPTABLENAME "DownTime" with ARCHIVETABLENAME "StatsData7" gives
				// "DownTimeStatsData7".
				if (availTables.contains(lookupTable)) {
					tablename = lookupTable + archiveTable;
				} else if (intfTables.contains(lookupTable)) {
					// Raw interface tables give one table, e.g. "IFRAW_StatsData7". The other
					// interface lookups give a pair, "IFHOURLYSUM_StatsData7" and
					// "IFHOURLYRATE_StatsData7".
					if (lookupTable.equals("IfRaw") || lookupTable.equals("IfHCRaw")) {
						tablename = lookupTable.toUpperCase() + "_" + archiveTable;
					} else {
						tablename = lookupTable.toUpperCase() + "SUM_" + archiveTable;
						tablename1 = lookupTable.toUpperCase() + "RATE_" + archiveTable;
					}
				} else {
					// Any other lookup adds the archive table name alone, so rows that differ only
					// in lookup collapse to one entry.
					tablename = archiveTable;
				}
				// Several MetaTable rows can map to the same physical table; the contains check
				// keeps each name once.
				if (tablename != null && (!tableList.contains(tablename))) {
					tableList.add(tablename);
				}
				if (tablename1 != null && (!tableList.contains(tablename1))) {
					tableList.add(tablename1);
				}
			}
			tableDetails.put(METATABLE[0], tableList); // No i18N
			tableDetails.put(METATABLE[1], getRawStatsTables(con));
			LOGGER.log(Level.INFO, "OpMPostgresMigrationListener.getTableDetails() :: tableDetails :: {0}", tableDetails); // No i18N
		} catch (final Exception e) {
			LOGGER.log(Level.INFO, "Exception occured while fetching skip table list", e); // No i18N
		} finally {
			try {
				if (rs!=null){
					rs.close();
				}
				if (stmt!=null){
					stmt.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while closing statement", e);
			}
		}
		return tableDetails;
	}
	
	/*Lists the StatsData and StringData tables, leaving out StatsData_* and StatsDataS* tables and the tables of the current date*/
	private List<String> getRawStatsTables(final Connection con) {
		// In SQL the Java "\\_" becomes "\_", which escapes the LIKE wildcard so that only a
		// literal underscore after "statsdata" matches. Tables starting with statsdata_ or
		// statsdatas are left out.
		final String query = "Select table_name from information_schema.tables where " 
							+ "(table_name ilike 'statsdata%' or table_name ilike 'stringdata%') and table_name not in "
							+ "(Select table_name from information_schema.tables where table_name ilike 'statsdata\\_%' or table_name ilike 'statsdatas%')";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<String> tableList = new ArrayList<String>();
		try {
			Calendar startCal   = Calendar.getInstance();
	        startCal.setTimeInMillis(System.currentTimeMillis()); 
			// Calendar.MONTH is zero-based, hence the +1. The result has no zero padding, so month
			// index 2 and day 5 give "3_5_" followed by the year.
			final String currentDate = startCal.get(Calendar.MONTH)+1 + "_" + startCal.get(Calendar.DAY_OF_MONTH) + "_" + startCal.get(Calendar.YEAR);
			LOGGER.log(Level.INFO, "current date string is {0}", currentDate);
			stmt = con.prepareStatement(query);
			rs = stmt.executeQuery();
			while(rs.next()) {
				String table_name = rs.getString(1);
				// The date may appear anywhere in the name; a table holding today's date is still
				// being written, so it is not listed.
				if (table_name.indexOf(currentDate) == -1){
					tableList.add(table_name);
				}
			}
			LOGGER.log(Level.INFO, "OpMPostgresMigrationListener.getRawStatsTables() :: tableList :: {0}", tableList); // No i18N
		} catch (final Exception e) {
			LOGGER.log(Level.INFO, "Exception occured while fetching raw table list", e); // No i18N
		} finally {
			try {
				if (rs!=null){
					rs.close();
				}
				if (stmt!=null){
					stmt.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while closing statement", e);
			}
		}
		return tableList;
	}

	/**
	 * Copies the meta entries of the migrated table from metaTable_125000 into metaTable.
	 * Nothing is done for the raw stats tables.
	 * @param tableName 
	 * @param metaTable 
	 */
	@Override
	public void handlePostMigration(final String tableName, final String metaTable) {
		// Raw stats tables have no MetaTable rows, so there is nothing to copy for them.
		if (METATABLE[1].equals(metaTable)) {
			return;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
	    String[] availLookupTables = {"DownTime","DependentUnavailable","OnHold","OnMaintenance","ParentDown",
									  "TempDownTimeHourly","TempDependentUnavailableHourly","TempOnHoldHourly","TempOnMaintenanceHourly", 
									  "TempParentDownHourly","TempNotMonitoredHourly","ElementAvailabilityHourly","ElementAvailabilityDaily"};
	    String[] intfLookupTables = {"IfRaw","IfHCRaw","IfHourly","IfHCHourly","IfDaily","IfHCDaily"};
		Connection con =null;
		try {
			String lookupTable =null;
			boolean needLookUp = false;
			String archiveTable = tableName;
			final List<String> availTables = Arrays.asList(availLookupTables);
			final List<String> intfTables = Arrays.asList(intfLookupTables);
			if(!needLookUp) {
				// The first prefix that matches wins. The rest of the name is the ARCHIVETABLENAME
				// value, and the prefix is the LOOKUPTABLENAME value. This reverses the naming in
				// getTableDetails, although the variables here hold the opposite column's value.
				for(String table : availTables) {
					if (tableName.startsWith(table)) {
						needLookUp = true;
						lookupTable = tableName.substring(tableName.indexOf(table)+table.length()); //DownTimeStatsData --- So, lookuptable=StatsData
						archiveTable = table;
						break;
					}
				}
			}
			if(!needLookUp) {
				for(String table : intfTables) {
					// the SUM tables get no lookup
					if(tableName.startsWith("IFHOURLYSUM") || (tableName.startsWith("IFHCHOURLYSUM")) || tableName.startsWith("IFDAILYSUM") || tableName.startsWith("IFHCDAILYSUM")) { // No i18N
						continue;
					}
					if (tableName.startsWith(table.toUpperCase())) {
						needLookUp = true;
						if (table.equals("IfRaw") || table.equals("IfHCRaw")) { //IfRaw_StatsData --- So, tableName=IfRaw_StatsData and archiveTable=IfRaw
							// Adding 1 skips the underscore: "IFRAW_StatsData7" gives start index
							// 0 + 5 + 1 = 6, leaving "StatsData7".
							lookupTable = tableName.substring(tableName.indexOf(table.toUpperCase())+table.length()+1);
							archiveTable = table;
						} else {
							// "IFHOURLYRATE_StatsData7" gives 0 + 8 + 5 = 13, leaving
							// "StatsData7".
							lookupTable = tableName.substring(tableName.indexOf(table.toUpperCase())+table.length()+5); //IFHOURLYRATE_StatsData --- skips the 5 characters of RATE_
							archiveTable = table;
						}
						break;
					}
				}
			}
			// Rows are read from the "_125000" copy of the meta table, so that table must exist
			// when this runs. Without a lookup, every row with this ARCHIVETABLENAME is copied,
			// whatever its lookup.
			String tableQuery = "INSERT INTO " + metaTable + " SELECT * FROM " + metaTable + "_125000 where ARCHIVETABLENAME=? "; // No i18N
			if (needLookUp) {
				tableQuery +="AND LOOKUPTABLENAME=?";  // No i18N
			}
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.prepareStatement(tableQuery);
			// In the lookup case, lookupTable holds the ARCHIVETABLENAME value and archiveTable
			// holds the LOOKUPTABLENAME value, matching the parsing above.
			stmt.setString(1, needLookUp ? lookupTable : archiveTable);
			if (needLookUp) {
				stmt.setString(2, archiveTable);
			}
			int rowsCount = stmt.executeUpdate();
			LOGGER.log(Level.INFO, "Inserted {0} rows in MetaTable", rowsCount); // No i18N
		} catch (final Exception e) {
			// Failures are only logged, so the migration goes on even if no rows were copied.
			LOGGER.log(Level.INFO, "Exception occured while migrating skip table list", e); // No i18N
		} finally {
			try {
				if (rs!=null){
					rs.close();
				}
				if (stmt!=null){
					stmt.close();
				}
				if(con != null){
					con.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while closing statement", e);
			}
		}
	}

	/**
	 * Returns the name of the meta table that lists the archive tables.
	 */
	@Override
	public String[] getMetaTableName() {
		return new String[]{"MetaTable"};
	}
	
	/**
	 * Deletes the MetaTable entries whose ENDTIME is not -1.
	 */
	@Override
	public void removeMetaTableEntries(Connection con) {
		PreparedStatement stmt = null;
		try {
			// Runs on the caller's connection and does not close it; rows with ENDTIME -1 stay.
			String tableQuery = "delete from MetaTable where ENDTIME!=?";
			stmt = con.prepareStatement(tableQuery);
			stmt.setLong(1, -1L);
			int rowsCount = stmt.executeUpdate();
			LOGGER.log(Level.INFO, "Deleted the {0} from MetaTable", rowsCount); // No i18N
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while removing metatable entries statement", e);
		} finally {
			try {
				if (stmt!=null){
					stmt.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while closing statement" , e);
			}
		}
	}

	/**
	 * Keeps one MetaTable entry per duplicated ARCHIVETABLENAME / LOOKUPTABLENAME pair: the one with the
	 * earliest FROMTIME, its ENDTIME set to the latest ENDTIME (or the current time if an entry is still open).
	 */
	@Override
	public void removeMetaTableStaleEntries(Connection con) {
		String delimiter = "#####";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<String> tableSet = new HashSet<>();
		HashMap<String, HashMap<String, TreeSet<Long>>> duplicateTablesMap = new HashMap<String, HashMap<String, TreeSet<Long>>>();
		HashMap<String, TreeSet<Long>> timeMap = null;
		String staleQuery = "";
		try {
			// The first pass finds the archive/lookup pairs that occur more than once. Each pair
			// is joined into one key with the delimiter, so that the second pass can test rows
			// with a single set lookup.
			staleQuery = "select ARCHIVETABLENAME, LOOKUPTABLENAME from MetaTable group by ARCHIVETABLENAME, LOOKUPTABLENAME having count(*) > 1";
			LOGGER.log(Level.INFO, "OpMPostgresMigrationListener.removeMetaTableStaleEntries() :: staleQuery :: {0}", staleQuery); // No i18N
			stmt = con.prepareStatement(staleQuery);
			rs = stmt.executeQuery();
			while(rs.next()) {
				String archiveTableName = rs.getString("ARCHIVETABLENAME");
				String lookupTableName = rs.getString("LOOKUPTABLENAME");
				tableSet.add(archiveTableName + delimiter + lookupTableName);
			}
			LOGGER.log(Level.INFO, "OpMPostgresMigrationListener.removeMetaTableStaleEntries() :: Duplicate tables list in MetaTable :: tableSet -> {0}", tableSet);
			// The first result set and statement are closed here because the same variables are
			// reused for the second query, and the finally block only closes the last ones.
			rs.close();
			stmt.close();
			String tableQuery = "Select * from MetaTable";
			stmt = con.prepareStatement(tableQuery);
			rs = stmt.executeQuery();
			while(rs.next()) {
				String archiveTableName = rs.getString("ARCHIVETABLENAME");
				String lookupTableName = rs.getString("LOOKUPTABLENAME");
				String key = archiveTableName + delimiter + lookupTableName;
				if(!tableSet.contains(key)) {
					continue;
				}
				if(!duplicateTablesMap.containsKey(key)) {
					timeMap = new HashMap<>();
					// TreeSets sort the times and drop repeats, so first() gives the smallest
					// value and last() the largest.
					timeMap.put("fromTime", new TreeSet<Long>());
					timeMap.put("endTime", new TreeSet<Long>());
					duplicateTablesMap.put(key, timeMap);
				}
				timeMap = duplicateTablesMap.get(key);
				timeMap.get("fromTime").add(rs.getLong("FROMTIME"));
				timeMap.get("endTime").add(rs.getLong("ENDTIME"));
			}
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting metatable entries statement", e);
			// Clearing the map leaves the delete and update phase with nothing to do, instead of
			// acting on a partial scan.
			duplicateTablesMap.clear();
		} finally {
			try {
				if (rs!=null){
					rs.close();
				}
				if (stmt!=null){
					stmt.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while trying to close result set / statement" , e);
			}
		}
		PreparedStatement delStmt = null;
		PreparedStatement updStmt = null;
		try {
			String deleteQuery = "delete from MetaTable where ARCHIVETABLENAME = ? and LOOKUPTABLENAME = ? and FROMTIME != ?";
			delStmt = con.prepareStatement(deleteQuery);
			
			String updateQuery = "update MetaTable set ENDTIME = ? where ARCHIVETABLENAME = ? and LOOKUPTABLENAME = ?";
			updStmt = con.prepareStatement(updateQuery);
			
			for(Map.Entry<String, HashMap<String, TreeSet<Long>>> entry : duplicateTablesMap.entrySet()) {
				String key = entry.getKey();
				// String.split takes a regex, and "#####" has no special characters, so it splits
				// on the literal delimiter.
				String[] keys = key.split(delimiter);
				String archiveTableName = keys[0];
				String lookupTableName = keys[1];
				LOGGER.log(Level.INFO, "OpMPostgresMigrationListener.removeMetaTableStaleEntries() :: Going to remove the stale entry for the ARCHIVETABLENAME[{0}] & LOOKUPTABLENAME[{1}]", new Object[] {archiveTableName, lookupTableName});
				timeMap = entry.getValue();
				long fromTime = timeMap.get("fromTime").first();
				// With times that are not negative, a -1 sorts first, so any open row makes the
				// merged entry end now. For example, (FROMTIME 100, ENDTIME 200) and (300, -1)
				// become FROMTIME 100 ending at the current time. In the same way, (100, 200) and
				// (300, 400) become 100 to 400.
				long endTime = timeMap.get("endTime").first() == -1 ? System.currentTimeMillis() : timeMap.get("endTime").last();
				
				delStmt.setString(1, archiveTableName);
				delStmt.setString(2, lookupTableName);
				delStmt.setLong(3, fromTime);
				// This batch deletes every row of the pair except those with the earliest
				// FROMTIME.
				delStmt.addBatch();
				
				updStmt.setLong(1, endTime);
				updStmt.setString(2, archiveTableName);
				updStmt.setString(3, lookupTableName);
				updStmt.addBatch();
			}
			LOGGER.log(Level.INFO, "OpMPostgresMigrationListener.removeMetaTableStaleEntries() :: delStmt :: {0}", delStmt.toString());
			LOGGER.log(Level.INFO, "OpMPostgresMigrationListener.removeMetaTableStaleEntries() :: updStmt :: {0}", updStmt.toString());
			// The deletes run before the update, so the new ENDTIME only lands on the rows that
			// were kept.
			delStmt.executeBatch();
			updStmt.executeBatch();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while removing metatable entries statement", e);
		} finally {
			if(updStmt != null) {
				try {
					updStmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(delStmt != null) {
				try {
					delStmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
