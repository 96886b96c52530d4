/*
 * Configuration upgrade step that runs only when the proType system property equals OPMPLUS,
 * ignoring case. It loads the default branding properties file, sets its trayDisplayName key and
 * writes the whole file back in place. Failures are printed and swallowed, so updateChanges
 * reports success either way, and revert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class UpdateOPMPlusTrayIcon  extends AbstractConfChanges {

    @Override
    public boolean isNodeUpdated() {
        // Reports the node as updated unconditionally.
        return true;
    }

    @Override
    public boolean updateChanges(ConfNode confChangesNode, File confHome, File prodHome, File targetBkHome) throws ConfUpgradeException {

        FileOutputStream defaultRebrandOutput = null;

        try {

            // An unset property defaults to empty, which fails the check below and skips the whole
            // update.
            String productType = System.getProperty("proType", "");
            if ("OPMPLUS".equalsIgnoreCase(productType)) {
                String fileLocation = FileConstants.DEFAULTBRANDPROP_PROPERTIES;
                File defaultRebrandFile = new File(fileLocation);
                Properties defaultBrandProps = new Properties();
                defaultBrandProps.load(new FileInputStream(defaultRebrandFile));

                defaultBrandProps.setProperty("trayDisplayName", "CalvoDex OpManager Plus");
                // The output stream is opened only after loading, because opening it truncates the
                // file; every other key loaded above is written back along with the new value.
                defaultRebrandOutput = new FileOutputStream(defaultRebrandFile);
                defaultBrandProps.store(defaultRebrandOutput, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (defaultRebrandOutput != null) {
                    defaultRebrandOutput.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns true even when loading or writing failed, because the exception is only printed.
        return true;
    }

    @Override
    public void revertChanges(ConfNode confChangesNode, File confHome, File prodHome, File targetBkHome) throws ConfUpgradeException {
    }
}
