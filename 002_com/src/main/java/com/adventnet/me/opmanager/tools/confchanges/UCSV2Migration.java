/*
 * Upgrades the UCS blade, fan module and PSU tables on either SQL Server or PostgreSQL, choosing a
 * fixed sequence of schema and data statements by the database type read when the object is built.
 * executeUpdate opens a connection and runs that sequence in order through executeTheQuery. The
 * first statement that fails stops the rest. Fan-to-module links are copied into FanModuleToUCSFan
 * before UCSFan loses its FAN_MODULE_ID column, so that order must hold.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;

public class UCSV2Migration implements DBMigrationIfc {

    String mssqlUpdateQuery1 = "ALTER TABLE BladeServer ADD DN VARCHAR(250),USER_LABEL VARCHAR(250),OPERSTATE VARCHAR(50),OPERABILITY VARCHAR(100),SERVICE_PROFILE VARCHAR(50),ASSOCIATION VARCHAR(100)";
    String mssqlUpdateQuery2 = "ALTER TABLE UCSFanModule ADD VENDOR VARCHAR(50),MODEL VARCHAR(100),OPERSTATE VARCHAR(50),OPERABILITY VARCHAR(100),POWER VARCHAR(50),THERMAL VARCHAR(50)";
    String mssqlUpdateQuery3 = "ALTER TABLE UCSPSU ADD DN VARCHAR(250)";
    String mssqlUpdateQuery4 = "ALTER TABLE FloorToRackMappings DROP COLUMN TYPE";
    String mssqlUpdateQuery5 = "IF OBJECT_ID('FloorToRackMappings_FK2') IS NULL BEGIN ALTER TABLE FloorToRackMappings ADD CONSTRAINT FloorToRackMappings_FK2 FOREIGN KEY (RACKID)REFERENCES RackDetails(RACKID) END";
    /**
     * Reads UCSFan.FAN_MODULE_ID, so it must run before query 9 drops that column, or the links
     * are lost.
     */
    String mssqlUpdateQuery6 = "INSERT INTO FanModuleToUCSFan SELECT UCSFan.FAN_MODULE_ID,UCSFan.FAN_ID from UCSFanModule INNER JOIN UCSFan on UCSFanModule.FAN_MODULE_ID=UCSFan.FAN_MODULE_ID";
    /**
     * Queries 7 and 8 remove the constraint and index on UCSFan before query 9 drops the column,
     * since SQL Server rejects a column drop that these depend on. Query 10 then rebuilds
     * UCSFan_IDX0 on FAN_ID alone.
     */
    String mssqlUpdateQuery7 = "IF OBJECT_ID('UCSFan_FK') IS NOT NULL BEGIN ALTER TABLE UCSFan DROP CONSTRAINT UCSFan_FK END";
    String mssqlUpdateQuery8 = "DROP INDEX UCSFan.UCSFan_IDX0";
    String mssqlUpdateQuery9 = "ALTER TABLE UCSFan DROP COLUMN FAN_MODULE_ID";
    String mssqlUpdateQuery10 = "create index UCSFan_IDX0  on UCSFan(FAN_ID)";

    String pgsqlUpdateQuery1 = "ALTER TABLE BladeServer ADD COLUMN DN VARCHAR(250),ADD COLUMN USER_LABEL VARCHAR(250),ADD COLUMN OPERSTATE VARCHAR(50),ADD COLUMN OPERABILITY VARCHAR(100),ADD COLUMN SERVICE_PROFILE VARCHAR(50),ADD COLUMN ASSOCIATION VARCHAR(100)";
    String pgsqlUpdateQuery2 = "ALTER TABLE UCSFanModule ADD COLUMN VENDOR VARCHAR(50),ADD COLUMN MODEL VARCHAR(100),ADD COLUMN OPERSTATE VARCHAR(50),ADD COLUMN OPERABILITY VARCHAR(100),ADD COLUMN POWER VARCHAR(50),ADD COLUMN THERMAL VARCHAR(50)";
    String pgsqlUpdateQuery3 = "ALTER TABLE UCSPSU ADD COLUMN DN VARCHAR(250)";
    String pgsqlUpdateQuery4 = "ALTER TABLE FloorToRackMappings DROP COLUMN TYPE";
    /**
     * Same copy-before-drop order as the SQL Server list. PostgreSQL drops indexes on a dropped
     * column by itself, so there is no index step here.
     */
    String pgsqlUpdateQuery5 = "INSERT INTO FanModuleToUCSFan SELECT UCSFan.FAN_MODULE_ID,UCSFan.FAN_ID from UCSFanModule INNER JOIN UCSFan on UCSFanModule.FAN_MODULE_ID=UCSFan.FAN_MODULE_ID";
    String pgsqlUpdateQuery6 = "ALTER TABLE UCSFan DROP CONSTRAINT IF EXISTS UCSFan_FK";
    String pgsqlUpdateQuery7 = "ALTER TABLE UCSFan DROP COLUMN FAN_MODULE_ID";

    Connection conn = null;
    /**
     * Fixed at construction. Any value other than mssql or postgresql makes executeUpdate open a
     * connection but run nothing.
     */
    String dbType = DBConnection.getInstance().getDatabaseType();

    @Override
    public void executeUpdate(Hashtable prop) {
        try {
            // If no connection can be had, the method returns before any statement runs.
            conn = DBConnection.getInstance().getDatabaseConnection();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (dbType.equalsIgnoreCase("mssql")) {
            // One try covers the whole list, so a failure skips every later statement, while those
            // already run are not undone by this method.
            try {
                executeTheQuery(mssqlUpdateQuery1, conn);
                executeTheQuery(mssqlUpdateQuery2, conn);
                executeTheQuery(mssqlUpdateQuery3, conn);
                executeTheQuery(mssqlUpdateQuery4, conn);
                executeTheQuery(mssqlUpdateQuery5, conn);
                executeTheQuery(mssqlUpdateQuery6, conn);
                executeTheQuery(mssqlUpdateQuery7, conn);
                executeTheQuery(mssqlUpdateQuery8, conn);
                executeTheQuery(mssqlUpdateQuery9, conn);
                executeTheQuery(mssqlUpdateQuery10, conn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (dbType.equalsIgnoreCase("postgresql")) {
            try {
                executeTheQuery(pgsqlUpdateQuery1, conn);
                executeTheQuery(pgsqlUpdateQuery2, conn);
                executeTheQuery(pgsqlUpdateQuery3, conn);
                executeTheQuery(pgsqlUpdateQuery4, conn);
                executeTheQuery(pgsqlUpdateQuery5, conn);
                executeTheQuery(pgsqlUpdateQuery6, conn);
                executeTheQuery(pgsqlUpdateQuery7, conn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Runs one statement on a fresh Statement and passes any failure to the caller. The finally
     * block closes the statement whether or not it succeeded, ignoring errors from close.
     */
    private void executeTheQuery(String qryStr, Connection conn) throws Exception {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeUpdate(qryStr);
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Does nothing, so the changes made by executeUpdate are one-way.
     */
    @Override
    public void executeRevert(Hashtable args) {
    }
}
