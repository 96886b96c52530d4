/*
 * Widens the INSTANCE column to varchar(150) in the STATSDATA table named for the current day,
 * which getTableName derives from the current time; revert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class UpdateStatsDataTable implements DBMigrationIfc {
    public void executeUpdate(Hashtable prop) {
        Statement stmt = null;
        String statTableName = "STATSDATA" + getTableName(System.currentTimeMillis());
        
        try {
            stmt = DBConnection.getInstance().getStatement();
			String query = "alter table " + statTableName + " MODIFY INSTANCE varchar(150)";
            stmt.executeUpdate(query);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {

                }
            }
        }
        
    }
    
	public void executeRevert(Hashtable prop) {
    }
    
    /**
     * Builds month_day_year, adding 1 because Calendar months start at 0, with no zero padding, so
     * the first day of the first month gives 1_1_ followed by the year.
     */
    private String getTableName(long forTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(forTime));
        return (cal.get(Calendar.MONTH) + 1) + "_" + cal.get(Calendar.DAY_OF_MONTH) + "_" + cal.get(Calendar.YEAR);
    }
}
