/*
 * Renames the three built-in dashboards in the Dashboard table between their English titles and
 * resource keys. executeUpdate turns each title into its key and executeRevert turns each key
 * back, both driven by the same map from getLocalDashboardNames. Each direction sends all its
 * UPDATE statements as one batch. Any failure, including an unreadable locale or configuration
 * file, is printed and swallowed, so callers get no signal.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class UpdateDashboardNames implements DBMigrationIfc{

    public void executeUpdate(Hashtable hash) {
        try {
            Hashtable dashNames = getLocalDashboardNames();
            Statement stmt = ConnectionPool.getInstance().getConnection().createStatement();
            Enumeration en = dashNames.keys();
            while (en.hasMoreElements()) {
                String key = en.nextElement().toString();
                // For example, the row named "Overview" becomes "dashboard.name.overview".
                stmt.addBatch("update Dashboard set DASHBOARDNAME='"+dashNames.get(key)+"' where DASHBOARDNAME='"+key+"'"); // No I18N
            }
            stmt.executeBatch();
            stmt.clearBatch();
            stmt.close(); 
        } catch (Exception e) {
            System.out.println("Error occured while localizing dashboard names");
            e.printStackTrace();
        }
    }

    public void executeRevert(Hashtable hash) {
        try {
            Hashtable dashNames = getLocalDashboardNames();
            Statement stmt = ConnectionPool.getInstance().getConnection().createStatement();
            Enumeration en = dashNames.keys();
            while (en.hasMoreElements()) {
                String key = en.nextElement().toString();
                // Mirrors the update by matching on the key, so "dashboard.name.top10" goes back
                // to "Top 10".
                stmt.addBatch("update Dashboard set DASHBOARDNAME='"+key+"' where DASHBOARDNAME='"+dashNames.get(key)+"'"); // No I18N
            }
            stmt.executeBatch();
            stmt.clearBatch();
            stmt.close();
        } catch (Exception e) {
            System.out.println("Error occured while reverting dashboard names");
            e.printStackTrace();
        }
    }
    
    /**
     * The language file named from the locale must be readable, or this throws and the caller
     * skips the whole batch; the returned map is fixed, English title to key.
     */
    private Hashtable getLocalDashboardNames() throws Exception{
        String langPropFileName = FileConstants.HTML_DIR+"EnglishToNative_"+getLocale()+".properties"; // No I18N
        Properties langProp = new Properties();
        langProp.load(new FileInputStream(new File(langPropFileName)));
        Hashtable dashNames = new Hashtable();
        dashNames.put("Network Overview","dashboard.name.nwoverview"); // No I18N
        dashNames.put("Overview","dashboard.name.overview"); // No I18N
        dashNames.put("Top 10","dashboard.name.top10"); // No I18N
        return dashNames;
    }
    
    private String getLocale() throws Exception{
        Properties serverParamProps = new Properties();
        serverParamProps.load(new FileInputStream(new File(FileConstants.SERVERPARAMETERS_CONF)));
        // The trimmed LANGUAGE and COUNTRY values are joined with an underscore, so "en" and "US"
        // give "en_US"; if either key is absent, trim throws.
        return serverParamProps.getProperty("LANGUAGE").trim()+"_"+serverParamProps.getProperty("COUNTRY").trim(); // No I18N
    }
}
