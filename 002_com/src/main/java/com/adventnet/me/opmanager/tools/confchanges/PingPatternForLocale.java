/*
 * Regenerates the Ping properties file from a locale-specific template under the ancillary folder,
 * carrying over the current count, tracertPath and ResponseTime values. updateChanges builds the
 * template path from the LOCALE_LANGUAGE or LOCALE_COUNTRY system property. getPingProperty loads
 * the existing destination values, updatePingPatterns merges them into the template text line by
 * line, and write saves the result in a charset chosen by locale. The whole step is skipped when
 * an "empowernobackup.txt" marker exists in the root directory.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

public class PingPatternForLocale extends AbstractConfChanges {

    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
            throws ConfUpgradeException {
        // The marker's presence counts as success and leaves the destination file as it is.
        if (new File(PureUtils.rootDir + "empowernobackup.txt").exists()) {
            return true;
        }

        try {
            File rootDir = new File(PureUtils.rootDir);
            String src = null;
            // English uses the language folder "en"; every other locale uses the lower-cased
            // country code, so LOCALE_COUNTRY "JP" gives ancillary/jp/html/Ping.properties.
            if ("en".equalsIgnoreCase(System.getProperty("LOCALE_LANGUAGE"))) {
                src = rootDir.getCanonicalPath() + File.separator + "ancillary" + File.separator
                        + System.getProperty("LOCALE_LANGUAGE") + File.separator + "html"
                        + File.separator + "Ping.properties";
            } else {
                src = rootDir.getCanonicalPath() + File.separator + "ancillary" + File.separator
                        + System.getProperty("LOCALE_COUNTRY").toLowerCase() + File.separator
                        + "html" + File.separator + "Ping.properties";
            }

            String dest = FileConstants.PING_PROPERTIES;
            // The destination is loaded before it is overwritten, so the user's current values are
            // captured first.
            return this.updatePingPatterns(src, dest, this.getPingProperty(dest));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached only when resolving the canonical root path throws an IOException.
        return false;
    }

    @Override
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
            throws ConfUpgradeException {
    }

    @Override
    public boolean isNodeUpdated() {
        return true;
    }

    /**
     * If the file is missing or unreadable, an empty Properties is returned, so the defaults in
     * updatePingPatterns apply.
     */
    private Properties getPingProperty(String file) {
        Properties toRet = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            toRet.load(is);
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        return toRet;
    }

    private boolean updatePingPatterns(String src, String dest, Properties prp)
            throws ConfUpgradeException {
        InputStream is = null;
        try {
            is = new FileInputStream(src);
            // The template is read with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder text = new StringBuilder();
            String NL = System.getProperty("line.separator");
            String line = null;
            while ((line = br.readLine()) != null) {
                // Matching is by prefix, and the whole line is replaced: for example "count=2"
                // becomes "count=" plus the old value, or "4" if the destination had no count.
                // tracertPath falls back to "" and ResponseTime to "Average". All other lines,
                // comments included, are copied verbatim.
                if (line.startsWith("count")) {
                    line = "count=" + prp.getProperty("count", "4");
                } else if (line.startsWith("tracertPath")) {
                    line = "tracertPath=" + prp.getProperty("tracertPath", "");
                } else if (line.startsWith("ResponseTime")) {
                    line = "ResponseTime=" + prp.getProperty("ResponseTime", "Average");
                }
                text.append(line + NL);
            }
            // The destination is written only after the whole template has been read, so a read
            // failure returns false and leaves it unchanged.
            this.write(dest, text.toString());
            return true;
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        return false;
    }

    private void write(String dest, String content) throws IOException {
        Writer out = null;
        // Japanese output is written in MS932 and every other locale in UTF-8, while
        // Properties.load in getPingProperty always reads ISO-8859-1.
        if ("ja".equalsIgnoreCase(System.getProperty("LOCALE_LANGUAGE"))) {
            out = new OutputStreamWriter(new FileOutputStream(dest), "MS932");
        } else {
            out = new OutputStreamWriter(new FileOutputStream(dest), "UTF-8");
        }
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }
}
