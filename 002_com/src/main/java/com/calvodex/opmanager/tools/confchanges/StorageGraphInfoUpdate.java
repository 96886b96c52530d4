/*
 * Loads the storage graph definitions from GraphInfoData_Storage.xml into the database as a
 * migration step, but only when the StorageGraphs table has no rows. Because of that guard,
 * running the step again after the data is present changes nothing. Exceptions are logged and
 * printed, not thrown.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StorageGraphInfoUpdate implements DBMigrationIfc
{
   public void executeUpdate(Hashtable hash)
   {
    Statement st = null;
    ResultSet rs = null;
    Logger LOGGER = Logger.getLogger(StorageGraphInfoUpdate.class.getName());
    try{
           String serverHome = System.getProperty("server.dir");
           String qry  = "select count(*) from StorageGraphs";
           int count = 0;
           st = DBConnection.getInstance().getStatement();
           rs = st.executeQuery(qry);
           if(rs.next()){
               count = rs.getInt(1);
           }

           // A non-zero count means storage graphs already exist, so population is skipped to
           // avoid loading them twice.
           if(count == 0){
              LOGGER.log(Level.ALL,"Going to update storage graph info file in DB");
              DBConfPopulator dbConf = new DBConfPopulator();
              String DOfile = serverHome+File.separator+"conf"+File.separator+"OpManager"+File.separator+"do"+File.separator+"GraphInfoData_Storage.xml";
              // updateDOFile gets the full path under the server's conf directory. populate then
              // gets the same file as a path relative to that directory, with the module name. The
              // two calls run in this order.
              dbConf.updateDOFile(DOfile);
              dbConf.populate("do/GraphInfoData_Storage.xml", "OpManager");
              LOGGER.log(Level.ALL,"Updated storage graph info file ");
           }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while update storage graph info file ");
            e.printStackTrace();
        }finally
        {
            // The statement and result set are closed in separate try blocks, so a failure closing
            // one does not skip the other.
            try{
                if(st != null){
                    st.close();
                }
            }catch(Exception e){}
            
            try{
                if(rs != null){
                    rs.close();
                }
            }catch(Exception e){}

        }
    }
    /**
     * Revert does nothing, so populated graph rows stay in place.
     */
    public void executeRevert(Hashtable hash)
    {
    }
}
