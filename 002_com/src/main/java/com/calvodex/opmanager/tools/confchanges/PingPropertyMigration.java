/*
 * Copies ping settings from the ping properties file into the PingSettings table, one row per
 * property name with its value. Defaults for five keys are set before the file is read, so the
 * file's values override them and keys absent from the file still get rows. The literal text
 * "null" becomes a database null. Errors are printed and not rethrown, and revert does nothing.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

public class PingPropertyMigration implements DBMigrationIfc {

    @Override
    public void executeUpdate(Hashtable args) {
        // load() overwrites only keys that appear in the file, so a file holding just count=2
        // yields rows count=2, timeout=0, retries=0, useICMPForIntf=false and packetSize with a
        // null value.
        Properties pingProp = new Properties();
        pingProp.put("count", "4");
        pingProp.put("timeout", "0");
        pingProp.put("retries", "0");
        pingProp.put("useICMPForIntf", "false");
        // The string "null" marks a value to be stored as SQL null, because Properties cannot hold
        // a real null.
        pingProp.put("packetSize", "null");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(FileConstants.PING_PROPERTIES);
            pingProp.load(fis);

            OpManagerLogger.printLog(1, "PingPropertyMigration : "
                    + FileConstants.PING_PROPERTIES + " File loaded. Loaded properties are : " + pingProp);
            // All rows are collected in one data object and written by a single add call, so an
            // exception before that call leaves nothing saved.
            DataObject objToSave = DataAccess.constructDataObject();
            for (Object key : pingProp.keySet()) {
                Row tableRow = new Row("PingSettings");
                tableRow.set("PROPNAME", (String) key);
                String value = (String) pingProp.get(key);
                // The match is exact and case-sensitive, so "NULL" or " null" is stored as text.
                if(value.equals("null")){
                    tableRow.set("PROPVAL", null);
                } else {
                    tableRow.set("PROPVAL", value);
                }
                objToSave.addRow(tableRow);
            }
            DataAccess.add(objToSave);
            OpManagerLogger.printLog(1, "PingPropertyMigration : Loaded properties are saved in DB.");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void executeRevert(Hashtable args) {
    }
}
