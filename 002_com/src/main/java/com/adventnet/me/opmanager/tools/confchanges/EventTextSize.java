/*
 * On update, widens the TEXT column of the current event archive table to VARCHAR(5000), only when
 * the configured database is MSSQL. Revert does nothing. The table is the first MetaTable row with
 * ENDTIME -1 and an archive name starting with Event. The database type is read from the
 * databasename property of the DBPARAMS_CONF file.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This Class increasing the text size of the Event table
 */
public class EventTextSize implements DBMigrationIfc {
    String getEventTable = "SELECT ARCHIVETABLENAME from MetaTable where ENDTIME = -1 and ARCHIVETABLENAME like 'Event%'";
    Connection conn = null;

    @Override
    public void executeUpdate(Hashtable prop) {
        conn = DBConnection.getInstance().getDatabaseConnection();
        Statement stmt = null;
        ResultSet rs = null;
        String eventTable = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getEventTable);
            // Only the first matching row is used. With no match, nothing is altered.
            if (rs.next()) {
                eventTable = rs.getString("ARCHIVETABLENAME");
                if (eventTable != null) {
                    String dbType = getDatabaseName();
                    // The comparison is case-sensitive, unlike the equalsIgnoreCase check in
                    // InsertPollidColumn. Other database types are left unchanged.
                    if (dbType.equals("MSSQL")) {
                        String query = "ALTER TABLE " + eventTable + " ALTER COLUMN TEXT VARCHAR(5000) ";
                        stmt.executeUpdate(query);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public void executeRevert(Hashtable prop)
    {}

    /**
     * Returns "" if the file cannot be read, and null if it loads but has no databasename key.
     */
    public String getDatabaseName() {
        String dbType = "";
        Properties prop = new Properties();
        try {
            prop.load(new FileInputStream(new File(FileConstants.DBPARAMS_CONF)));
            dbType = prop.getProperty("databasename");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dbType;
    }
}
