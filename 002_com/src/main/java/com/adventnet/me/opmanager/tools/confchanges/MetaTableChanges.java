/*
 * Adds a PROBEID BIGINT NOT NULL column to MetaTable as an upgrade step, choosing the ALTER syntax
 * from the database type in the DB params file. The step is skipped entirely when the
 * empowernobackup.txt marker exists under the product root. A failed ALTER aborts the upgrade with
 * ConfUpgradeException. Revert is empty and isNodeUpdated always reports true.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

public class MetaTableChanges extends AbstractConfChanges
{

      public boolean updateChanges(ConfNode node,File productConfHome,File productHome ,File backupDir) throws ConfUpgradeException 
      {
       
        // Stays MYSQL when the DB params file cannot be parsed, since that failure is only
        // printed.
        String dbType = "MYSQL";
        String query = null;
        
        if (new File(PureUtils.rootDir+"empowernobackup.txt").exists())
        {
            return true;
        }
        
        try
        {
          DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
          dbType = dbParser.getDatabaseName();
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        
        if(dbType.equalsIgnoreCase("MYSQL"))
        {
           query = "ALTER TABLE MetaTable ADD PROBEID BIGINT NOT NULL";
        }
        else
        {
          // Non-MySQL databases get a named default constraint of 0, which gives existing rows a
          // value for the NOT NULL column.
          query = "ALTER TABLE MetaTable ADD PROBEID BIGINT NOT NULL CONSTRAINT META_PROBEID_CONST DEFAULT 0";
        }

        Connection conn   = null;
        Statement stmt     = null;
        try
        {
          conn = DBConnection.getInstance().getDatabaseConnection();
          stmt = conn.createStatement();
          stmt.executeUpdate(query);
        }
        catch(Exception e)
        {
          e.printStackTrace();
          // Unlike the parse failure above, an ALTER failure is rethrown so the upgrade stops, and
          // the statement is still closed in the finally block.
          throw new ConfUpgradeException();
        }
        finally
        {
          try
          {
            if(stmt!=null)
            {
              stmt.close();
            }
          }
          catch(Exception e){}
        }  
        return true;
      }

      public void revertChanges(ConfNode node,File productConfHome,File productHome,File backupDir) throws ConfUpgradeException 
      {

      }
      
      public boolean isNodeUpdated()     
      {
       
        return true; 
      }
}
