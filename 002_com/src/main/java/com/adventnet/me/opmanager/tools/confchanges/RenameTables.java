/*
 * Renames the NTServicesDefinition and NTServices tables to backup names as a
 * configuration-upgrade step. updateChanges calls executeRenameQuery, which gets a connection and
 * a database type from DBConnection and picks the rename statements for MySQL, SQL Server or
 * PostgreSQL. Each statement runs through executeQuery, and any failure travels up until
 * updateChanges turns it into false.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

public class RenameTables extends AbstractConfChanges{
    
    String renameQueryNTSDMysql = "RENAME TABLE NTServicesDefinition TO NTServicesDefinitionBackup";
    String renameQueryNTSMysql = "RENAME TABLE NTServices TO NTServicesBackup";
    
    /**
     * SQL Server has no RENAME TABLE statement, so the rename goes through the sp_rename stored
     * procedure.
     */
    String renameQueryNTSDMssql = "EXEC sp_rename 'NTServicesDefinition','NTServicesDefinitionBackup'";
    String renameQueryNTSMssql = "EXEC sp_rename 'NTServices','NTServicesBackup'";

    String renameQueryNTSDPgsql = "ALTER TABLE NTServicesDefinition RENAME TO NTServicesDefinitionBackup";
    String renameQueryNTSPgsql = "ALTER TABLE NTServices RENAME TO NTServicesBackup";
    Connection connect = null;

    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        // Every exception, including the RuntimeException from executeRenameQuery, is caught here,
        // so the upgrade sees false rather than an error.
        try 
        {
            executeRenameQuery();
            return true;
        } catch(Exception e) 
        {
            return false;
        }
    }

    @Override
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
     
    }

    public void executeRenameQuery() {
        try {
            connect = DBConnection.getInstance().getDatabaseConnection();
            String dbType = DBConnection.getInstance().getDatabaseType();
            // The match ignores case; a type that fits none of the three branches runs no
            // statement, and updateChanges still returns true.
            if(dbType.equalsIgnoreCase("mysql")){
                // The definition table is renamed first; if that statement throws, the services
                // rename never runs.
                executeQuery(renameQueryNTSDMysql, connect);
                executeQuery(renameQueryNTSMysql, connect);
            }
            else if(dbType.equalsIgnoreCase("mssql")){
                executeQuery(renameQueryNTSDMssql, connect);
                executeQuery(renameQueryNTSMssql, connect);
            }
            else if(dbType.equalsIgnoreCase("postgresql")){
                executeQuery(renameQueryNTSDPgsql, connect);
                executeQuery(renameQueryNTSPgsql, connect);
            }            
        } catch (Exception e) {
           e.printStackTrace(); 
           // Wrapping the error in an unchecked exception lets it reach updateChanges.
           throw new RuntimeException(e);
        } 
    }
    
    public void executeQuery(String query, Connection connect) throws Exception{
        Statement stmt = null;
        try {
            stmt = connect.createStatement();
            stmt.executeUpdate(query);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // A failed close is only printed, so it never replaces the update's own exception.
            try {
                if(stmt!= null)
                {
                    stmt.close();
                }
            } catch (Exception exe) {
                exe.printStackTrace();
            }
        }
    } 
    
    @Override
    public boolean isNodeUpdated() 
    {
        // Reports the node as updated whatever updateChanges returned.
        return true;
    }
}
