/*
 * When the JVM's language is English, appends a Windows "TTL expired" ping response entry,
 * preceded by a comment line, to the ping properties file. The update method runs from main with
 * null arguments or through the migration interface, and revert does nothing.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

public class PingPropertyUpdate implements DBMigrationIfc {

    @Override
    public void executeUpdate(Hashtable args) {
        String language = System.getProperty("user.language");
        OpManagerLogger.printLog(1, "PingPropertyUpdate: Language : " + language);
        if (language.equals("en")) {
            BufferedWriter out = null;
            try {
                String property = "#Windows TTL expired ping response string\n"
                        + "Windows_ttlExpired=TTL expired in transit.";
                // The true flag opens the file in append mode, which keeps existing properties and
                // adds this text after them.
                out = new BufferedWriter(new FileWriter(FileConstants.PING_PROPERTIES, true));
                out.write(property);
                OpManagerLogger.printLog(1, "PingPropertyUpdate: Property : " + property);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        // Closing flushes the buffered text, so the property reaches the file only
                        // here.
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void executeRevert(Hashtable args) {
    }

    public static void main(String[] args) {
        PingPropertyUpdate pingPropertyUpdate = new PingPropertyUpdate();
        // The arguments are not read by executeUpdate, so null works here.
        pingPropertyUpdate.executeUpdate(null);

    }
}
