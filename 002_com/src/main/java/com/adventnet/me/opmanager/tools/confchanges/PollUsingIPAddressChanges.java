/*
 * Adds a POLLUSINGIPADDRESS column to OpManagerObject and fills both that column and the
 * POLL_USING_IPADDRESS system setting with a flag derived from the DYNAMICIPUPDATE setting.
 * executeUpdate runs three steps in a required order: create the column, fill it, update the
 * setting. The last two share the pollUsingIpAddress field, which updateColumn sets and
 * updateSystemSettingsRow reads. Revert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.PureServerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

public class PollUsingIPAddressChanges implements DBMigrationIfc {

    
        /**
         * Two ALTER variants exist because PostgreSQL takes the ADD COLUMN form and MSSQL takes
         * plain ADD.
         */
        String mssqlQuery = "ALTER TABLE OpManagerObject ADD POLLUSINGIPADDRESS VARCHAR(5)";
        String pgsqlQuery = "ALTER TABLE OpManagerObject ADD COLUMN POLLUSINGIPADDRESS VARCHAR(5)";
        String updateQuery = "Update OpManagerObject set POLLUSINGIPADDRESS=?";
        String updateSystemSettingsQuery = "Update SystemSettings set PROPVAL=? where PROPNAME='POLL_USING_IPADDRESS'";
        
        /**
         * Stays "true" when no DYNAMICIPUPDATE row exists, because the loop in updateColumn then
         * never assigns it.
         */
        String pollUsingIpAddress = "true";
    
       public void executeUpdate(Hashtable prop) {
            addColumntoOpmObject();
            updateColumn();
            updateSystemSettingsRow();
            
        }

      public void executeRevert(Hashtable prop) {

      }

      public void addColumntoOpmObject(){
          
          // Only mssql and postgresql get an ALTER statement. Any exception here, such as the
          // column already existing, is logged, and the later steps still run.
          String dbType =  PureServerUtils.getDatabaseName().toLowerCase();
          PreparedStatement ps = null;
          try {
               if("mssql".equalsIgnoreCase(dbType)){
                   ps = DBConnection.getInstance().getDatabaseConnection().prepareStatement(mssqlQuery);
               }else if("postgresql".equalsIgnoreCase(dbType)){
                   ps = DBConnection.getInstance().getDatabaseConnection().prepareStatement(pgsqlQuery);
               }
               ps.executeUpdate();
          } catch (Exception ex) {
                ex.printStackTrace();
          } 
      }
      
      public void updateColumn(){
          
         PreparedStatement ps = null;
         ResultSet rs = null;
         try {
             String pollUsingIpAddressQry = "Select PROPVAL from SystemSettings where PROPNAME='DYNAMICIPUPDATE'";
             ps = DBConnection.getInstance().getDatabaseConnection().prepareStatement(pollUsingIpAddressQry);
             rs = ps.executeQuery();
             // The value is inverted: "false" gives "true", and any other value, including null,
             // gives "false". With several rows, the last one wins.
             while (rs.next()) {
                 String result = rs.getString(1);
                 if ("false".equalsIgnoreCase(result)) {
                     pollUsingIpAddress = "true";
                 } else {
                     pollUsingIpAddress = "false";
                 }
             }
            // The UPDATE has no WHERE clause, so every OpManagerObject row receives the same flag.
            PreparedStatement updateColumnStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(updateQuery);
            updateColumnStmt.setString(1, pollUsingIpAddress);
            updateColumnStmt.executeUpdate();
        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
      }
      
      
      public void updateSystemSettingsRow(){
         try {
             // Changes only an existing POLL_USING_IPADDRESS row; if that row is absent, no row is
             // inserted.
             PreparedStatement updateRowStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(updateSystemSettingsQuery);
             updateRowStmt.setString(1, pollUsingIpAddress);
             updateRowStmt.executeUpdate();
         } catch (Exception ex) {
              ex.printStackTrace();
         }
      }
}
