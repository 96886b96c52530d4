/*
 * Overwrites the server parameters file named by FileConstants.SERVERPARAMETERS_CONF during an
 * upgrade with a copy of the serverparameters.conf shipped for the JVM's default locale. The
 * locale string picks a subfolder under FileConstants.ANCILLARY_DIR: en_US maps to en, zh_CN to
 * cn, ja_JP to jp, zh_TW to tw, and any other locale, such as fr_FR, falls back to en. Before
 * copying, the source file is checked for existence, type and permissions, and problems are
 * printed to standard error rather than thrown.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

public class ServerParameterChanges extends AbstractConfChanges {

    @Override
    public boolean updateChanges(final ConfNode confNode, final File oldConfHome, final File newConfHome, final File patchDir) throws ConfUpgradeException {
        // Locale.toString yields forms like "en_US", which are compared exactly after trimming, so
        // a locale with a variant such as "ja_JP_JP" takes the en fallback.
        final String locale = Locale.getDefault().toString();
        File source = null;
        File dest = null;
        if (locale.trim().equals("en_US")) {
            source = new File(String.valueOf(FileConstants.ANCILLARY_DIR) + "en" + File.separator + "html" + File.separator + "serverparameters.conf");
            dest = new File(FileConstants.SERVERPARAMETERS_CONF);
        }
        else if (locale.trim().equals("zh_CN")) {
            source = new File(String.valueOf(FileConstants.ANCILLARY_DIR) + "cn" + File.separator + "html" + File.separator + "serverparameters.conf");
            dest = new File(FileConstants.SERVERPARAMETERS_CONF);
        }
        else if (locale.trim().equals("ja_JP")) {
            source = new File(String.valueOf(FileConstants.ANCILLARY_DIR) + "jp" + File.separator + "html" + File.separator + "serverparameters.conf");
            dest = new File(FileConstants.SERVERPARAMETERS_CONF);
        }
        else if (locale.trim().equals("zh_TW")) {
            source = new File(String.valueOf(FileConstants.ANCILLARY_DIR) + "tw" + File.separator + "html" + File.separator + "serverparameters.conf");
            dest = new File(FileConstants.SERVERPARAMETERS_CONF);
        }
        else {
            // Same source as en_US, so every unrecognised locale receives the English file.
            source = new File(String.valueOf(FileConstants.ANCILLARY_DIR) + "en" + File.separator + "html" + File.separator + "serverparameters.conf");
            dest = new File(FileConstants.SERVERPARAMETERS_CONF);
        }
        // Copy failures are printed and swallowed inside copyFile, so this method still returns
        // true.
        this.copyFile(source, dest);
        return true;
    }

    /**
     * Returns false on the first check that fails, printing the reason; the write-permission check
     * is applied to the source file.
     */
    private boolean isEveryThingOk(final File file) {
        if (!file.exists()) {
            System.err.println("The File: " + file + " does not exist");
            return false;
        }
        if (!file.isFile()) {
            System.err.println(String.valueOf(file) + " : is not a file");
            return false;
        }
        if (!file.canRead()) {
            System.err.println("The File: " + file + " does not have read permission");
            return false;
        }
        if (!file.canWrite()) {
            System.err.println("The File: " + file + " does not have write permission");
            return false;
        }
        return true;
    }

    private void copyFile(final File source, final File dest) {
        // With both paths always assigned by updateChanges, this guard only matters for other
        // callers.
        if (source == null || dest == null) {
            return;
        }
        if (this.isEveryThingOk(source)) {
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(source));
                // The buffer is sized to the whole file, with the length truncated to an int.
                final byte[] arr = new byte[(int)source.length()];
                // Reads at most the number of bytes available() reports in one call, while the
                // write below writes the full buffer length.
                bis.read(arr, 0, bis.available());
                // Opening the destination truncates the existing file before the new bytes are
                // written.
                bos = new BufferedOutputStream(new FileOutputStream(dest));
                bos.write(arr, 0, arr.length);
                bos.flush();
                // The streams are closed only on the success path; an exception skips both close
                // calls.
                bis.close();
                bos.close();
            }
            catch (Exception ex) {
                System.err.println("Exception while copying file " + source.getAbsolutePath() + " as " + dest.getAbsolutePath());
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean isNodeUpdated() {
        return true;
    }

    @Override
    public void revertChanges(final ConfNode confNode, final File oldConfHome, final File newConfHome, final File patchDir) throws ConfUpgradeException {
    }
}
