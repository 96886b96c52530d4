/*
 * Sets the Community column to an empty string on every row of TrapProfile_11600; revert does
 * nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateTrapProfile implements DBMigrationIfc {
    private static final Logger LOGGER = Logger.getLogger( UpdateTrapProfile.class.getName());

    public void executeUpdate(Hashtable prop) {
        Statement stmt = null;
        ResultSet rs = null;
        try {

        	LOGGER.log(Level.INFO,"Going to update TrapProfile_11600 table :::: ");
			String query = "Update TrapProfile_11600 SET Community=''";
			stmt = DBConnection.getInstance().getStatement();
			stmt.executeUpdate(query);
			
			
		} catch (Exception ex) {

		    // Every exception is logged with the missing-table message, so any SQL error here is
		    // reported that way and the migration carries on without rethrowing.
		    LOGGER.log(Level.SEVERE, "TrapProfile_11600 table does not exists. So skipping the update ..");

		} finally {

		    try {
		        if (stmt != null) {
		            stmt.close();
		        }
		        if (rs != null) {
		            rs.close();
		        }
            } catch (Exception ex) {

		        LOGGER.log(Level.SEVERE,"Exception occured while trying to close connection",ex);
		    }
		}
	}
	public void executeRevert(Hashtable prop) {
    }
}
