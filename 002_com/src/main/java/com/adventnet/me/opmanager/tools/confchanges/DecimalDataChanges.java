/*
 * Converts the VAL column of the current raw stats table to DECIMAL(38,10). executeUpdate first
 * closes the open hourly and daily archive entries in MetaTable by stamping their ENDTIME. Then,
 * unless the server role is 1, it builds today's raw table name and alters that table. On MSSQL,
 * tables over 500000 rows are copied aside, truncated, altered and refilled in batches. Any other
 * database gets a single in-place ALTER ... TYPE. Failures are printed and rolled back when a
 * transaction was opened; executeRevert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DecimalDataChanges implements DBMigrationIfc {

    private static final Logger LOG = Logger.getLogger(DecimalDataChanges.class.getName());

    @Override
    public void executeUpdate(Hashtable prop) {
        LOG.log(Level.INFO,"Decimal Data related changes started........");
        boolean isPGSql = DBConnection.getInstance().getDatabaseType().equalsIgnoreCase("POSTGRESQL");
	boolean isMsSql = DBConnection.getInstance().getDatabaseType().equalsIgnoreCase("MSSQL");
	
	// Each archive update catches and logs its own errors, so a failure here never stops the raw
	// table change below.
	updatePresentArchiveTable("STATSDATA_HOURLY");
        updatePresentArchiveTable("STATSDATA_DAILY");
	
	ResultSet rs=null;
	ResultSet newrs=null;
	try
	{
            // Role 1 skips the raw table change entirely, though the archive entries above were
            // still closed.
            if (NmsUtil.getServerRole() != 1) {
                String alterMSSQLStatementQuery = "";
                String alterPGSQLStatementQuery = "";
                String currentStatsData = getCurrentStatsData();
                // Both statements are built before the null check, but neither runs when the table
                // name is null.
                alterMSSQLStatementQuery = "ALTER TABLE "+currentStatsData+" ALTER COLUMN VAL DECIMAL(38,10)";
                alterPGSQLStatementQuery = "ALTER TABLE "+currentStatsData+" ALTER COLUMN VAL TYPE DECIMAL(38,10)";
                
		LOG.log(Level.INFO,"Current statsdata Raw table is:"+currentStatsData);
		if(currentStatsData != null)
		{
			if(isMsSql)
			{
                                LOG.log(Level.INFO,"Raw statsdata alter query:"+alterMSSQLStatementQuery);
				String countQuery = "SELECT COUNT(*) FROM "+currentStatsData;
				LOG.log(Level.INFO,"Raw statsdata countQuery:"+countQuery);
				PreparedStatement countPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(countQuery); 
                                rs=countPreparedStmt.executeQuery();
				if(rs.next())  
				{
		                      	long count = rs.getLong(1);
					LOG.log(Level.INFO,"Raw statsdata no of rows:"+count);
					// Counts up to and including 500000 take the else branch and are altered
					// directly without a backup.
					if(count > 500000)
					{
						// SELECT INTO creates the backup table, so the statement fails if a table
						// with the "_new" name already exists. The exception then jumps to the
						// catch before anything is truncated.
						String backupTable = currentStatsData+"_new";
						String cpTableQuery = "SELECT * INTO "+backupTable+" FROM "+currentStatsData;
						LOG.log(Level.INFO,"Backup raw table query:"+cpTableQuery);
						PreparedStatement cpPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(cpTableQuery);
						cpPreparedStmt.executeUpdate();
						
						String countNewQuery = "SELECT COUNT(*) FROM "+backupTable;
						LOG.log(Level.INFO,"Backup raw table query:"+countNewQuery);
						PreparedStatement newCountPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(countNewQuery);
						newrs=newCountPreparedStmt.executeQuery();
						long backupCount = 0;
						if(newrs.next())  
						{
							backupCount = newrs.getLong(1);
							LOG.log(Level.INFO,"Backup raw table no of rows:"+backupCount);
						}
						// The truncate and alter happen only when the copy holds exactly as many
						// rows as the original. Otherwise the original table is left unaltered and
						// the backup table stays behind.
						if(backupCount == count)
						{
							LOG.log(Level.INFO,"current and backup raw table are same size");
							String truncTableQuery = "TRUNCATE TABLE "+currentStatsData;
							LOG.log(Level.INFO,"current raw table truncate query:"+truncTableQuery);
							// Autocommit is switched off so the truncate, alter and all reinsert
							// batches commit together at the commit call. A failure in between
							// lets the catch block roll them back.
							DBConnection.getInstance().getDatabaseConnection().setAutoCommit(false);
							PreparedStatement truncPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(truncTableQuery);
							truncPreparedStmt.executeUpdate();
							
							LOG.log(Level.INFO,"Current statsdata truncated successfully...");
							PreparedStatement statsAlterPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(alterMSSQLStatementQuery); 
							statsAlterPreparedStmt.executeUpdate();
							LOG.log(Level.INFO,"Current statsdata alter query executed successfully...");
							//insert again into current raw table
							for (long i = 1; i <= backupCount; i += 200000) {
								// Copy the next batch of rows from the backup table into the current raw table
								String insertQuery = "insert into "+currentStatsData+" (POLLID, INSTANCE, TTIME, VAL) " +
										"SELECT derivedTable.POLLID, derivedTable.INSTANCE, derivedTable.TTIME, derivedTable.VAL " +
										"FROM (SELECT *," +
										"ROW_NUMBER() OVER(ORDER BY POLLID ASC, INSTANCE ASC, TTIME ASC, VAL ASC) AS Row FROM "+ backupTable +") AS derivedTable WHERE derivedTable.Row >="+i+" and Row<"+(i+200000)+"";
								LOG.log(Level.INFO,"Current Raw statsdata insert query:"+insertQuery);
								PreparedStatement insertPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(insertQuery);
								// executeUpdate returns the number of rows inserted by this batch,
								// which is logged.
								LOG.log(Level.INFO,"Current Raw insert query update:"+insertPreparedStmt.executeUpdate());
							}
							DBConnection.getInstance().getDatabaseConnection().commit();
						}
					}
					else
					{
						PreparedStatement statsAlterPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(alterMSSQLStatementQuery); 
						statsAlterPreparedStmt.executeUpdate();
						LOG.log(Level.INFO,"Current statsdata alter query executed successfully...if rows less 5000");
					}
				}
			}
			else
			{
				// Every database other than MSSQL, PostgreSQL included, uses the ALTER COLUMN ...
				// TYPE form and alters the table in place whatever its size.
				LOG.log(Level.INFO,"Raw statsdata alter query:alterPGSQLStatementQuery:"+alterPGSQLStatementQuery);
				PreparedStatement statsAlterPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(alterPGSQLStatementQuery);
				statsAlterPreparedStmt.executeUpdate();                        
				LOG.log(Level.INFO,"Current statsdata alter query executed successfully for pgsql");
                        }
                    }
		}
	}
	catch(Exception ex)
	{
            // Autocommit is checked so that rollback is attempted only after the transaction above
            // was opened; errors from the rollback itself are ignored.
            ex.printStackTrace();
            try {
                if (!DBConnection.getInstance().getDatabaseConnection().getAutoCommit()) {
                    DBConnection.getInstance().getDatabaseConnection().rollback();
                }
            } catch(Exception e) {
            }
	}
        finally {
            // Each result set is closed separately, so a failure closing one does not prevent
            // closing the other.
            if (rs != null) {
                try {
                    rs.close();
                } catch(Exception e) {
                }
            }
	    if (newrs != null) {
                try {
                    newrs.close();
                } catch(Exception e) {
                }
            }
        }
    }
    
    
    @Override
    public void executeRevert(Hashtable prop) {
    }
  
    /**
     * Looks up the MetaTable row whose LOOKUPTABLENAME is the given name and whose ENDTIME is -1,
     * then sets that ENDTIME to the current time in milliseconds. getRow yields the first matching
     * row. If no row matches or the query fails, colRow stays null and nothing is written.
     */
    private void updatePresentArchiveTable(String lookUpTableName) {
        LOG.log(Level.INFO,"Archive Table updation started for the lookUpTableName:"+lookUpTableName);
        DataObject dObj = null;
        Row colRow = null;
        SelectQueryImpl selQuery = new SelectQueryImpl(new Table("MetaTable"));
        selQuery.addSelectColumn(new Column("MetaTable", "*"));
        Criteria baseCrit =  new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), lookUpTableName, 0 );
        selQuery.setCriteria(baseCrit.and(new Criteria(new Column("MetaTable", "ENDTIME"), new Long(-1L), 0)));
        try {
            dObj = DataAccess.get(selQuery);
            colRow = dObj.getRow("MetaTable");
            LOG.log(Level.INFO,"Archive Table updating for the colRow:"+colRow);
        } catch (Exception e) {
            LOG.log(Level.INFO,"Exception while getting the lookup table for the Archive Table lookUpTableName:"+lookUpTableName);
            e.printStackTrace();
        }
        if (colRow != null) {
            Long curTime = new Long(Calendar.getInstance().getTimeInMillis());
            colRow.set("ENDTIME", curTime);
            try {
                // The changed row must be registered on the DataObject before DataAccess.update
                // persists it; update errors are logged and swallowed.
                dObj.updateRow(colRow);
                LOG.log(Level.INFO,"Archive Table updating for the dObj:"+dObj);
                DataAccess.update(dObj);
                LOG.log(Level.INFO,"EndTime updated for the Archive lookUpTableName table:"+lookUpTableName);
            } catch (Exception e) {
                LOG.log(Level.INFO,"Exception while updating the EndTime for the Archive lookUpTableName table:"+lookUpTableName);
                e.printStackTrace();
            }
        }
    }
	
    /*
     * Returns name of the current rawtable 
     * @return tablename
     */
    private String getCurrentStatsData() {
        // The name is "STATSDATA" followed by the month_day_year string of the current time. Role
        // 2 appends "_" and the probe key, so an empty probe key leaves the name ending in "_".
        // Any exception yields null, which executeUpdate checks before altering.
        try {
            long currTime = System.currentTimeMillis();
            String tableName = "STATSDATA"+getDateString(currTime);
            if(NmsUtil.getServerRole() == 2) {
                tableName = tableName+"_"+getProbeKey();
            }
            return tableName;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /*
     * Returns probe key of the probe
     */
    private String getProbeKey() {
        // Returns the MOID of the first row from joining ManagedObject with RegionalServerInfo on
        // NAME where TYPE is 'Region'. The value is rendered as a decimal string. It returns an
        // empty string when no row matches or the query fails.
        ResultSet rs = null;
        try {
            String probeKeyQuery = "select MOID from ManagedObject mo INNER JOIN RegionalServerInfo rsi on mo.NAME=rsi.NAME where TYPE='Region'";
            LOG.log(Level.INFO,"Query for getting probeky from RegionalServerInfo:"+probeKeyQuery);
            PreparedStatement probeKeyPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(probeKeyQuery);
            rs=probeKeyPreparedStmt.executeQuery();
            if(rs.next()) {
                return rs.getLong(1)+"";
            }
        } catch(Exception ex) {
            LOG.log(Level.INFO,"Exception while getting the probe key from the RegionalServerInfo...");
            ex.printStackTrace();
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch(Exception e) {
                }
            }
        }
        return "";
    }
    
    /**
     * Calendar.MONTH is zero-based, hence the +1, and no part is zero-padded. The fifth of March
     * therefore gives "3_5_" followed by the four-digit year.
     */
    private String getDateString(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        String tmp = (cal.get(Calendar.MONTH)+1)+"_"+cal.get(Calendar.DAY_OF_MONTH)+"_"+cal.get(Calendar.YEAR); 
        return tmp;
    }
}
