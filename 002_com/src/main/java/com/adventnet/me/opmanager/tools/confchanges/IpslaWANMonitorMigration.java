/*
 * Marks the IPSLA WAN monitor data as version 1 by creating an empty marker file in the conf
 * directory on update and deleting it on revert. Both migration entry points pass the same version
 * to one private helper, and a boolean picks the action.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.Hashtable;

/*
 * Creates or removes the IPSLA WAN Monitor version marker file in the conf directory.
 */

public class IpslaWANMonitorMigration implements DBMigrationIfc {

    public static String VERSION_1_FILE = "ipsla_version.properties";
    public static int IPSLA_VERSION_1 = 1;

    @Override
    public void executeUpdate(Hashtable hashtable) {
        notifyOlderVersion(IPSLA_VERSION_1, true);
    }

    @Override
    public void executeRevert(Hashtable hashtable) {
        notifyOlderVersion(IPSLA_VERSION_1, false);
    }

    /**
     * Acts only for version 1. createNewFile leaves an existing file untouched and delete on a
     * missing file just returns false, so repeating either call changes nothing further.
     */
    private void notifyOlderVersion(int version, boolean update) {
        if (version == IPSLA_VERSION_1) {
          File notify_version_1 = new File(FileConstants.CONF_DIR+ VERSION_1_FILE);
          try {
              if (update) {
                notify_version_1.createNewFile();
                } else {
                notify_version_1.delete();
                }
            } catch (Exception e) {
                System.out.println("Error: Please give Read and Write permission to opmanager root  directory");
                e.printStackTrace();
            }
        }
    }


}
