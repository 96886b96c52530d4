/*
 * Rewrites the database schema configuration file in place so that the first line containing
 * "INSTANCE", at or after the "<STATS>" line, becomes a fixed varchar(150) column definition.
 * updateChanges drives modifyStatData, which reads all lines into a vector, edits that vector and
 * passes it to writeFile to write the whole file back. A missing file, a read failure or a file
 * without a "<STATS>" line leaves the file untouched.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfChangeUtil;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

/**
 * This class will change the varchar to 150Varchar
 */
public class OpmanagerSchemaChanges extends AbstractConfChanges {

    /**
     * Returns true whatever happens, because modifyStatData logs its own failures instead of
     * throwing.
     */
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
                                               throws ConfUpgradeException {
        String file = FileConstants.DATABASE_SCHEMA_CONF;
        modifyStatData(new File(file));
        return true;

    }

    public boolean isNodeUpdated() {

        return true;
    }

    private void modifyStatData(File file) {
        if (!file.exists()) {
            return;
        }
        Vector totalLines = null;
        try {
            totalLines = ConfChangeUtil.getLinesInVector(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (totalLines != null) {
            // Vector.indexOf compares whole lines with equals, so the marker must sit alone on its
            // line with no surrounding spaces.
            int index = totalLines.indexOf("<STATS>");
            String newLine = null;
            if (index != -1) {
                // The search starts on the marker line itself and stops at the first match; the
                // file is still rewritten when nothing matches.
                for (int i = index; i < totalLines.size(); i++) {
                    String line = (String)totalLines.get(i);
                    if (line.indexOf("INSTANCE") != -1) {
                        newLine = "INSTANCE varchar(150),";
                        totalLines.remove(i);
                        totalLines.add(i, newLine);
                        break;
                    }
                }
                writeFile(totalLines, file);
            }
        }
    }

    private void writeFile(Vector to, File file) {
        BufferedWriter writer = null;
        try {
            // FileWriter empties the file on open; every line is then written back followed by the
            // platform line separator.
            writer = new BufferedWriter(new FileWriter(file));
            for (int i = 0; i < to.size(); i++) {
                writer.write((String)to.elementAt(i));
                writer.newLine();
            }
            writer.flush();
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (Exception ee) {
            }
        }
    }
}
