/*
 * Reverts a migration by dropping the archive tables listed in MetaTable for two groups of lookup
 * tables, then deleting those MetaTable rows. The update step does nothing. executeRevert passes
 * each group as a quoted, comma-separated SQL list to the helper. The helper reads every matching
 * ARCHIVETABLENAME through one statement, drops each table, then removes the rows. Errors are
 * printed, not rethrown.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * On revert, drops the archive tables of the process statistics and VM adapter tables and removes their MetaTable
 * entries.
 */
public class DynamicTablesRevert implements DBMigrationIfc {
    @Override
    public void executeUpdate(Hashtable prop)
    {}

    @Override
    public void executeRevert(Hashtable prop)
    {
        try {
            // The string is spliced verbatim inside IN (...), so each name must stay single-quoted
            // and comma-separated.
            String processLookupTableName = "'ProcessStatistics','ProcessStatisticsHourly','ProcessStatisticsDaily'";
            // The helper catches its own exceptions, so a failure in the process group does not
            // stop the VM group.
            dropArchieveTablesAndMetaTableEntry(processLookupTableName);
            String vmLookupTableName = "'VMStorageAdapters','VMNetworkAdapters','VMStorageAdaptersHourly','VMNetworkAdaptersHourly','VMStorageAdaptersDaily','VMNetworkAdaptersDaily'";
            dropArchieveTablesAndMetaTableEntry(vmLookupTableName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dropArchieveTablesAndMetaTableEntry(String lookupTableName) {
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            String query = new String("select ARCHIVETABLENAME from MetaTable where LOOKUPTABLENAME in (" +
                    lookupTableName + ")");
            stmt = DBConnection.getInstance().getStatement();
            resultSet = stmt.executeQuery(query);
            // All names are collected before any drop, because executing another statement on the
            // same Statement closes its open ResultSet.
            Vector vec = new Vector();
            while (resultSet.next()) {
                String tableName = resultSet.getString("ARCHIVETABLENAME");
                vec.addElement(tableName);
            }
            if (vec.size() > 0) {
                for (int i = 0; i < vec.size(); i++) {
                    String delTable = (String) vec.get(i);
                    stmt.execute("drop table " + delTable);
                }
            }
            if (lookupTableName != null) {
                // The rows are deleted only after every drop has run. If a drop throws, the catch
                // skips this delete and the rows remain.
                stmt.execute("delete from MetaTable where lookuptablename in (" + lookupTableName + ")");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
