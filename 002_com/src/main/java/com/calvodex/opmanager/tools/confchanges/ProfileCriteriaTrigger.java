/*
 * Makes sure that, on an MSSQL database, the ProfileCriteria table carries an INSTEAD OF DELETE
 * trigger that first clears rows with matching CRITERIAID values from a fixed set of dependent
 * tables and then deletes the ProfileCriteria rows themselves. executeUpdate checks the database
 * type and looks up any trigger already attached to ProfileCriteria in sysobjects. It then either
 * alters that trigger under its existing name or creates one named ProfileCriteria_Trigger.
 * Failures are logged and swallowed, and executeRevert leaves the trigger in place.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the migration contract's update and revert hooks. The only field is the static
 * logger, so separate instances share no state, and neither hook reads the Hashtable it is given.
 */
public class ProfileCriteriaTrigger implements DBMigrationIfc {

    private static final Logger LOGGER = Logger.getLogger(ProfileCriteriaTrigger.class.getName());


    /**
     * Runs one lookup query and one DDL statement on the same Statement, so the lookup must finish
     * before the query text is chosen. Repeated runs are harmless because a trigger that already
     * exists is altered rather than created again.
     */
    @Override
    public void executeUpdate(Hashtable hash) {

        LOGGER.log(Level.INFO, "::::::::::  Going to check ProfileCriteria_Trigger existence ::::::::::");
        Statement st = null;
        ResultSet rs = null;
        // Chooses between the ALTER and CREATE forms of the statement below; it stays false when
        // sysobjects returns no rows.
        boolean exists = false;
        try {
        	String dbType = DBConnection.getInstance().getDatabaseType();
        	// The method continues only when the type equals "mssql" ignoring case, so "MSSQL"
        	// proceeds and any other value returns here. On that early return st and rs are still
        	// null, so the finally block closes nothing.
        	if(!("mssql".equalsIgnoreCase(dbType))) {
        		LOGGER.log(Level.INFO, ":::::::::: ProfileCriteria_Trigger handling skipped for MSSQL DB ::::::::::");
        		return;
        	}
            // This default name is used only by the CREATE branch; when a trigger is found, the
            // name read from the database replaces it.
            String triggerName = "ProfileCriteria_Trigger";
            st = DBConnection.getInstance().getStatement();
            // Selects triggers (type 'TR') whose parent object is the ProfileCriteria table. Only
            // the first returned row is read, so if several triggers exist, just that one is
            // altered.
            rs = st.executeQuery("SELECT name FROM dbo.sysobjects WHERE parent_obj = OBJECT_ID(N'ProfileCriteria') and type='TR'");
            if(rs.next()) {
                exists = true;
                // The stored name is placed inside square brackets in the ALTER text, so an
                // existing trigger keeps whatever name it already had.
                triggerName = rs.getString(1);
                LOGGER.log(Level.INFO, ":::::::::: ProfileCriteria_Trigger already exists ::::::::::");

            }
            String query = "";
            if(exists) {
                // Because the trigger replaces the delete instead of following it, a DELETE on
                // ProfileCriteria removes nothing by itself. The final statement in the body
                // performs that deletion, after the child rows for the same CRITERIAID values are
                // gone. Dropping that last statement would make deletes on ProfileCriteria
                // silently do nothing.
                query = "ALTER trigger [dbo].["+triggerName+"] on [dbo].[ProfileCriteria] instead of delete as begin delete from \"EventLogRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"EventLogRuleList\".\"CRITERIAID\") delete from \"ExchangeServiceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ExchangeServiceRuleList\".\"CRITERIAID\") delete from \"ExchangeMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ExchangeMonitorRuleList\".\"CRITERIAID\") delete from \"MSSQLServiceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"MSSQLServiceRuleList\".\"CRITERIAID\") delete from \"MSSQLMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"MSSQLMonitorRuleList\".\"CRITERIAID\") delete from \"ADServiceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ADServiceRuleList\".\"CRITERIAID\") delete from \"ADMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ADMonitorRuleList\".\"CRITERIAID\") delete from \"ServiceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ServiceRuleList\".\"CRITERIAID\") delete from \"NTServiceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"NTServiceRuleList\".\"CRITERIAID\") delete from \"ThresholdRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ThresholdRuleList\".\"CRITERIAID\") delete from \"URLRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"URLRuleList\".\"CRITERIAID\") delete from \"InterfaceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"InterfaceRuleList\".\"CRITERIAID\") delete from \"TrapRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"TrapRuleList\".\"CRITERIAID\") delete from \"ProfileAssociation\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ProfileAssociation\".\"CRITERIAID\") delete from \"ProcessMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ProcessMonitorRuleList\".\"CRITERIAID\") delete from \"FileMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"FileMonitorRuleList\".\"CRITERIAID\") delete from \"IPSLAMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"IPSLAMonitorRuleList\".\"CRITERIAID\") delete from \"SysLogNotifyRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"SysLogNotifyRuleList\".\"CRITERIAID\") delete from \"NotificationSeverity\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"NotificationSeverity\".\"CRITERIAID\") delete from \"VirtualDeviceMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"VirtualDeviceMonitorRuleList\".\"CRITERIAID\") delete from \"PrinterRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"PrinterRuleList\".\"CRITERIAID\") delete from \"UPSRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"UPSRuleList\".\"CRITERIAID\") delete from \"ScriptMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ScriptMonitorRuleList\".\"CRITERIAID\") delete from \"ProfileCriteria\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ProfileCriteria\".\"CRITERIAID\") end";
                LOGGER.log(Level.INFO, ":::::::::: Alerting existing ProfileCriteria_Trigger ::::::::::");
            } else {
                // Same body as the ALTER text with only the leading verb changed, so any table
                // added to or removed from one string must be mirrored in the other.
                query = "CREATE trigger [dbo].["+triggerName+"] on [dbo].[ProfileCriteria] instead of delete as begin delete from \"EventLogRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"EventLogRuleList\".\"CRITERIAID\") delete from \"ExchangeServiceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ExchangeServiceRuleList\".\"CRITERIAID\") delete from \"ExchangeMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ExchangeMonitorRuleList\".\"CRITERIAID\") delete from \"MSSQLServiceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"MSSQLServiceRuleList\".\"CRITERIAID\") delete from \"MSSQLMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"MSSQLMonitorRuleList\".\"CRITERIAID\") delete from \"ADServiceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ADServiceRuleList\".\"CRITERIAID\") delete from \"ADMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ADMonitorRuleList\".\"CRITERIAID\") delete from \"ServiceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ServiceRuleList\".\"CRITERIAID\") delete from \"NTServiceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"NTServiceRuleList\".\"CRITERIAID\") delete from \"ThresholdRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ThresholdRuleList\".\"CRITERIAID\") delete from \"URLRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"URLRuleList\".\"CRITERIAID\") delete from \"InterfaceRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"InterfaceRuleList\".\"CRITERIAID\") delete from \"TrapRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"TrapRuleList\".\"CRITERIAID\") delete from \"ProfileAssociation\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ProfileAssociation\".\"CRITERIAID\") delete from \"ProcessMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ProcessMonitorRuleList\".\"CRITERIAID\") delete from \"FileMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"FileMonitorRuleList\".\"CRITERIAID\") delete from \"IPSLAMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"IPSLAMonitorRuleList\".\"CRITERIAID\") delete from \"SysLogNotifyRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"SysLogNotifyRuleList\".\"CRITERIAID\") delete from \"NotificationSeverity\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"NotificationSeverity\".\"CRITERIAID\") delete from \"VirtualDeviceMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"VirtualDeviceMonitorRuleList\".\"CRITERIAID\") delete from \"PrinterRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"PrinterRuleList\".\"CRITERIAID\") delete from \"UPSRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"UPSRuleList\".\"CRITERIAID\") delete from \"ScriptMonitorRuleList\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ScriptMonitorRuleList\".\"CRITERIAID\") delete from \"ProfileCriteria\" where exists ( select * from DELETED where DELETED.\"CRITERIAID\" = \"ProfileCriteria\".\"CRITERIAID\") end";
                LOGGER.log(Level.INFO, ":::::::::: Creating ProfileCriteria_Trigger ::::::::::");
            }
            // Under JDBC, executing again on this Statement implicitly closes the ResultSet from
            // the lookup query, which has already been read.
            st.executeUpdate(query);
            LOGGER.log(Level.INFO, ":::::::::: ProfileCriteria_Trigger changes done ::::::::::");
        } catch(Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, ":::::::::: Error while creating ProfileCriteria_Trigger ::::::::::" + e.getLocalizedMessage());
        } finally {
            // Close errors are ignored so that cleanup never throws out of the migration.
            try {
                if (st != null) {
                    st.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
    }

	/**
	 * Does nothing, so after a revert the trigger created or altered by executeUpdate stays on the
	 * table.
	 */
	@Override
	public void executeRevert(Hashtable args) {
		// No revert changes required here
	}
}
