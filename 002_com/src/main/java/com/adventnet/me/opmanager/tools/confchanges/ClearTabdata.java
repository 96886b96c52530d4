/*
 * Removes stored tab data from the database during an upgrade, unless the marker file
 * empowernobackup.txt exists under PureUtils.rootDir. It drops the TABITEMSLEVEL and TabItems
 * tables, then deletes the ConfFile row for conf/do/Tab.xml. It then drops TabUserDefinition,
 * choosing the SQL form from the database name in the DB params file. revertChanges does nothing,
 * and isNodeUpdated always returns true.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.sql.Statement;

public class ClearTabdata extends AbstractConfChanges {

    public ClearTabdata() {
        super();
    }

    public boolean updateChanges(ConfNode node, File uinfo, File oinfo,
            File root) throws ConfUpgradeException {
        try {
            // If the marker file is present, all database work is skipped and the step still
            // reports success.
            if(new File(PureUtils.rootDir+"empowernobackup.txt").exists()) {
                return true;
            }
            Statement stmt = DBConnection.getInstance().getDatabaseConnection().createStatement();
            try {
                // The statements run in this order. If one throws, for example a DROP TABLE on a
                // table that is already gone, the later statements are skipped and the method
                // returns false.
                stmt.executeUpdate("DROP TABLE TABITEMSLEVEL");
                stmt.executeUpdate("DROP TABLE TabItems");
                stmt.executeUpdate("DELETE from ConfFile where URL='conf/do/Tab.xml'");
                final DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
                // The match is case-insensitive. Any name other than MYSQL gets the OBJECT_ID
                // form, which is SQL Server syntax for a conditional drop.
                if(dbParser.getDatabaseName().equalsIgnoreCase("MYSQL")) {
                    stmt.executeUpdate("DROP TABLE IF EXISTS TabUserDefinition");
                }
                else
                {
                    stmt.executeUpdate("IF OBJECT_ID('TabUserDefinition', 'U') IS NOT NULL DROP TABLE TabUserDefinition");
                }
            }
            catch(Exception e){
                e.printStackTrace();
                return false;
            }finally{
                // This runs even on the false return. An exception from close propagates to the
                // outer catch, which also yields false.
                if(stmt != null){
                    stmt.close();
                }
            }
        } catch(Exception e) {
            // Failures in getting the connection or creating the statement also land here and
            // yield false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void revertChanges(ConfNode node, File uinfo, File oinfo,
            File root) throws ConfUpgradeException {
        //NOT REVERT ANYTHING
    }


    public boolean isNodeUpdated() {
        return true;
    }

}
