/*
 * Rounds the critical disk space threshold to the nearest multiple of 1024 and sets its rearm
 * value 100 above it, using direct SQL. Only the first row named DiskSpaceMonitor_Critical is
 * read, and a value already divisible by 1024 is left unchanged.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * This class is to change the threshold value in the disk space monitor
 * as it should be multiple of 1024
 */
public  class DiskSpaceMonitorChanges implements DBMigrationIfc {

  @Override
  public void executeRevert(Hashtable args) {
  
  }

  @Override
  public void executeUpdate(Hashtable hash) {
    Statement st = null;
    ResultSet rs = null;
    try {
     
      st = DBConnection.getInstance().getStatement();
      String query = "Select THRESHOLDVALUE FROM ThresholdObjects WHERE NAME='DiskSpaceMonitor_Critical'";
      rs=st.executeQuery(query);
      if(rs.next()){
        Double val = rs.getDouble("THRESHOLDVALUE");
       
       // Example: 90000 leaves 912 when divided by 1024, and 90000/1024 is 87.89, which rounds to
       // 88, so THRESHOLDVALUE becomes 90112.0 and REARMVALUE becomes 90212.0.
       if ((val % 1024) != 0) {
         int valInt = (int) Math.round(val/1024);
         Double toUpdate = valInt * 1024.0;
         query =  "UPDATE ThresholdObjects SET THRESHOLDVALUE="+toUpdate+",REARMVALUE="+(toUpdate+100)+" WHERE NAME="+"'DiskSpaceMonitor_Critical'";
         st.executeUpdate(query);
                       }                  
        }     
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
            // Close failures are ignored.
            try {
              if(rs != null) rs.close();
              if (st != null)
                  st.close();
              }
              catch (Exception exc)
              {}
        }
    }
}
