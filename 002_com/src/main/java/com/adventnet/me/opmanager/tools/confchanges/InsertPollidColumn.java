/*
 * Adds a POLLID BIGINT column, default -1 and not null, to the current event archive table on
 * update, and drops it on revert. Both directions take the first MetaTable row with ENDTIME -1 and
 * an archive name beginning with Event, and do nothing if there is none. On MSSQL the default is
 * created as a named constraint, so revert first looks up and drops a default constraint on that
 * table before dropping the column. Queries are printed to standard error, and exceptions are
 * printed, not rethrown.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Adding the new column named POLLID in the Latest EventTable.
 */
public class InsertPollidColumn implements DBMigrationIfc
{

    public void executeUpdate(Hashtable prop)
    {
        Statement stmt = null;
        ResultSet rs = null;
        String query = "";

        try
        {
            stmt = DBConnection.getInstance().getStatement();
            String latestEventTable = null;
            query = "select ARCHIVETABLENAME from MetaTable where ENDTIME = -1 and ARCHIVETABLENAME like 'Event%'";
            System.err.println("DBmigration:archivetablename query is " + query);
            rs = stmt.executeQuery(query);
            if (rs.next())
            {
                latestEventTable = rs.getString("ARCHIVETABLENAME");
            }
            if (latestEventTable != null) {
            	// The check below ignores case. A null or empty type simply takes the non-MSSQL
            	// branch.
            	String dbType = getDatabaseName();
                // On MSSQL this yields ALTER TABLE <table> ADD POLLID BIGINT CONSTRAINT
                // EventPollidConstraint DEFAULT -1 NOT NULL. On other types the CONSTRAINT clause
                // is omitted. The default gives existing rows -1, so NOT NULL can hold.
                query = "ALTER TABLE " + latestEventTable + " ADD POLLID BIGINT " 
                        + ("MSSQL".equalsIgnoreCase(dbType) ? "CONSTRAINT EventPollidConstraint " : "") + "DEFAULT -1 NOT NULL";
                System.err.println("DBmigration:pollid col addition query is " + query + ",dbType is " + dbType);
                stmt.executeUpdate(query);
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            } catch (Exception e)
            {
            }
        }
    }

    public void executeRevert(Hashtable args)
    {
        Statement stmt = null;
        ResultSet rs = null;
        String query = "";

        try
        {
            stmt = DBConnection.getInstance().getStatement();
            String latestEventTable = null;
            query = "select ARCHIVETABLENAME from MetaTable where ENDTIME = -1 and ARCHIVETABLENAME like 'Event%'";
            System.err.println("DBmigration:archivetabname query is " + query);
            rs = stmt.executeQuery(query);
            if (rs.next())
            {
                latestEventTable = rs.getString("ARCHIVETABLENAME");
            }
            if (latestEventTable != null) {
            	String dbType = getDatabaseName();
            	// SQL Server will not drop a column while a default constraint depends on it. The
            	// constraint name is therefore read from sys.default_constraints rather than
            	// assumed, and only the first one found is dropped.
            	if("MSSQL".equalsIgnoreCase(dbType)) {
                	query = "SELECT dc.name FROM sys.default_constraints dc INNER JOIN sys.tables tb ON dc.parent_object_id=tb.object_id WHERE tb.name='" + latestEventTable + "'";
                	// Executing on the same statement closes the earlier result set. The finally
                	// block closes whichever one rs holds last.
                	rs = stmt.executeQuery(query);
                	String constraintName = null;
                    if (rs.next())
                    {
                        constraintName = rs.getString("name");
                    }
                	if(constraintName != null)
                	{
                		query = "ALTER TABLE " + latestEventTable + " DROP CONSTRAINT " + constraintName;
                    	System.err.println("DBmigration:revert constraint query is " + query + "dbtype is " + dbType);
                    	stmt.executeUpdate(query);
                	}            	
                }
                // Runs on every database type. Only on MSSQL is a constraint drop attempted before
                // it.
                query = "ALTER TABLE " + latestEventTable + " DROP COLUMN POLLID";
                System.err.println("DBmigration:revert column query is " + query + "dbtype is " + dbType);
                stmt.executeUpdate(query);    
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            } catch (Exception e)
            {
            }
        }

    }

    /**
     * Returns "" if the file cannot be read, and null if the key is missing. Both make the MSSQL
     * tests false.
     */
    public String getDatabaseName()
    {
        String dbType = "";
        Properties prop = new Properties();
        try
        {
            prop.load(new FileInputStream(new File(FileConstants.DBPARAMS_CONF)));
            dbType = prop.getProperty("databasename");
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return dbType;
    }
}
