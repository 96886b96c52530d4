/*
 * Before migration, strips leading and trailing spaces from every rule name in SYSLOGRULESLIST,
 * then runs the inherited pre-migration step. A failed update is only logged, so migration carries
 * on.
 */
package com.adventnet.me.opmanager.operations.server.uvhmigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.operations.server.UVHMigrationDetails;

import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyslogRulesUVHMigrationListener extends DefaultUVHMigrationListener {

    private static final Logger LOGGER = Logger.getLogger(SyslogRulesUVHMigrationListener.class.getName());

    @Override
    public boolean doPreUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception {
        LOGGER.log(Level.INFO, "Entering SyslogRulesUVHMigrationListener.doPreUVHMigrationProcess");
        Connection connection = null;
        Statement statement =  null;
        try {
            String trimRuleNamesQuery = "UPDATE SYSLOGRULESLIST SET RULENAME=TRIM(RULENAME);";
            // On MSSQL the update nests RTRIM and LTRIM to get the same two-sided trim.
            if (uvhMigrationDetails.isMssql()) {
                trimRuleNamesQuery = "UPDATE SYSLOGRULESLIST SET RULENAME=RTRIM(LTRIM(RULENAME));";
            }
            LOGGER.log(Level.INFO, "SyslogRulesUVHMigrationListener trimRuleNamesQuery --> "+trimRuleNamesQuery);
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            statement.executeUpdate(trimRuleNamesQuery);
            LOGGER.log(Level.INFO, "SyslogRulesUVHMigrationListener Trim RuleNames query executed successfully");
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "SyslogRulesUVHMigrationListener Trim RuleNames query failed. ",exception);
        } finally {
            if(statement != null) {
                statement.close();
            }
            if(connection != null) {
                connection.close();
            }
        }
        // Returns true whatever the inherited step returns.
        super.doPreUVHMigrationProcess(uvhMigrationDetails);
        return true;
    }
}
