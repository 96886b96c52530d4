/*
 * Carries JVM memory settings and -D system properties from a backed-up start script into the
 * current installation during an upgrade. updateChanges chooses the .bat or .sh script by OS name,
 * or returns early when a marker file is present. It passes the backup script to
 * updateSystemProps, which collects the -D key=value pairs that are not on the skip list and
 * writes them into system_properties.conf together with that file's existing entries. It then
 * scans the backup script for memory flags, builds a replacement memory string, and
 * findAndReplaceStr puts it in place of a fixed default string in the run script. Errors are
 * printed; updateChanges turns them into false, and the helpers swallow them.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class moves the custom system properties of the old start script
 * to system_properties.conf and updates the run script with the old VM memory settings
 *
 */
public class UpdateRunBatchFile extends AbstractConfChanges {

    /**
     * Reports the node as updated regardless of its state.
     */
    @Override
    public boolean isNodeUpdated() {
        return true;
    }

    /**
     * Returns true when the marker file exists or processing completes, and false when either
     * script is missing or any exception is thrown.
     */
    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
            throws ConfUpgradeException {
        try {
            String osName = System.getProperty("os.name");
            String fileExtension = "bat";
            // When this marker file exists under the root directory, the whole step is skipped and
            // reported as success.
            File fileHome = new File(PureUtils.rootDir + File.separator+ "empowernobackup.txt");
            if(fileHome.exists())
            {
                return true;
            }
            // Any OS name not starting with "Win", such as "Linux", selects the .sh scripts.
            if (!osName.startsWith("Win")) {
                fileExtension = "sh";
            }
            // Paths are appended directly to PureUtils.rootDir with no separator, so rootDir is
            // expected to end with one.
            String sourceFilePath = PureUtils.rootDir + "production_backup"
                    + File.separator + "bin" + File.separator
                    + "StartOpManagerServer." + fileExtension;
            updateSystemProps(sourceFilePath);
            String destFilePath = PureUtils.rootDir + "bin" + File.separator
                    + "run." + fileExtension;
            updateSystemProps(sourceFilePath);

            // The reluctant groups capture the text between a flag and the first following "m", so
            // "-Xmx2048m" yields "2048".
            String minMemoryPattern = "-Xms(.*?)m";
            String maxMemoryPattern = "-Xmx(.*?)m";
            String minPermSizePattern = "-XX:PermSize=(.*?)m";
            String maxPermSizePattern = "-XX:MaxPermSize=(.*?)m";

            File sFile = new File(sourceFilePath);
            File dFile = new File(destFilePath);

            // This check runs after the property copy, so a missing script still leaves
            // system_properties.conf updated.
            if (!sFile.exists() || !dFile.exists()) {
                return false;
            }

            // Customized JVM Memory settings
            Scanner scnr = new Scanner(sFile);

            while (scnr.hasNextLine()) {
                String line = scnr.nextLine();
                // Only uncommented lines carrying both -Xms and -Xmx are used.
                if (!line.startsWith("#") && line.contains("-Xms")
                        && line.contains("-Xmx")) {

                    String minMemStr = getPatternValue(minMemoryPattern, line);
                    String maxMemStr = getPatternValue(maxMemoryPattern, line);
                    String minPremMemStr = getPatternValue(minPermSizePattern,
                            line);
                    String maxPremMemStr = getPatternValue(maxPermSizePattern,
                            line);

                    String minMemSt = (minMemStr != null) ? minMemStr : "512";

                    // A captured value below the floor is raised, so "-Xms256m" becomes 512; a
                    // non-numeric capture makes Long.valueOf throw, and updateChanges returns
                    // false.
                    if (Long.valueOf(minMemSt) < 512) {
                        minMemSt = "512";
                    }

                    String maxMemSt = (maxMemStr != null) ? maxMemStr : "1024";

                    if (Long.valueOf(maxMemSt) < 1024) {
                        maxMemSt = "1024";
                    }
                    // The perm sizes get defaults when absent but have no floor.
                    String minPremMemSt = (minPremMemStr != null) ? minPremMemStr
                            : "128";
                    String maxPremMemSt = (maxPremMemStr != null) ? maxPremMemStr
                            : "256";

                    // For the line "-Xms1024m -Xmx2048m", this builds "-Xms1024m -Xmx2048m
                    // -XX:PermSize=128m -XX:MaxPermSize=256m".
                    String replaceStr = "-Xms" + minMemSt + "m -Xmx"
                            + maxMemSt + "m" + " -XX:PermSize=" + minPremMemSt
                            + "m -XX:MaxPermSize=" + maxPremMemSt + "m";

                    // Each matching line rewrites the run script, but only while the default
                    // memory string is still present in it.
                    findAndReplaceStr(destFilePath, replaceStr);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;

    }

    @Override
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
            throws ConfUpgradeException {

    }

    /**
     * Scans every match and keeps the group of the last one, so "-Xmx512m ... -Xmx1024m" gives
     * "1024". Returns null when nothing matches.
     */
    private static String getPatternValue(String patternStr, String orgStr) {
        String value = null;
        try {
            Matcher matcher = Pattern.compile(patternStr).matcher(orgStr);
            while (matcher.find()) {
                value = matcher.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Only the exact default memory string is replaced; a script carrying any other values is
     * written back unchanged.
     */
    public static void findAndReplaceStr(String scriptFile, String replaceStr) {

        Pattern memPat = Pattern
                .compile("-Xms512m -Xmx1024m -XX:PermSize=128m -XX:MaxPermSize=256m");

        // readFileContent rejoins lines with "\n", so the rewritten script ends up with "\n" line
        // endings.
        String scriptContent = readFileContent(scriptFile);

        Matcher memMat = memPat.matcher(scriptContent);
        String memOutput = memMat.replaceAll(replaceStr);
        try {
            BufferedWriter bwout = new BufferedWriter(new FileWriter(
                    scriptFile));
            bwout.write(memOutput);
            bwout.close();
        } catch (Exception me) {
            me.printStackTrace();
        }

    }

    /**
     * Returns "" for a missing file; on a read error it returns whatever lines were read before
     * the failure.
     */
    public static String readFileContent(String fileName) {

        String content = "";
        BufferedReader targetFileReader = null;
        try {
            File targetFile = new File(fileName);
            if (!targetFile.exists()) {
                return "";
            }
            targetFileReader = new BufferedReader(new FileReader(targetFile));
            String line = "";
            while ((line = targetFileReader.readLine()) != null) {
                content += line + "\n";
            }
            targetFileReader.close();
            targetFileReader = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closes the reader only when the try block left before its own close.
            try {
                if (targetFileReader != null) {
                    targetFileReader.close();
                    targetFileReader = null;
                }
            } catch (Exception e) {
            }

        }

        return content;
    }

    // Find and update the customzed System Properties
    private static void updateSystemProps(String sourceFilePath) {
        BufferedReader br = null;
        Properties props = new Properties();
        try {
            br = new BufferedReader(new FileReader(sourceFilePath));
            String temp = null;

            List propsToSkip = getSkipList();

            while ((temp = br.readLine()) != null) {
                if (!temp.startsWith("#") && (temp.contains("-D"))) {

                    // The key runs to the first "=" and the value to the first whitespace. In
                    // "-Dfoo=bar -Dx=1" only foo=bar matches, because readLine strips the newline
                    // and no whitespace follows the last value.
                    String sysPropPattern = "-D(.*?)=(.*?)\\s";

                    Pattern pattern = Pattern.compile(sysPropPattern);
                    Matcher matcher = pattern.matcher(temp);

                    while (matcher.find()) {
                        String key = matcher.group(1);
                        // Skipped keys move straight to the next match.
                        if (propsToSkip.contains(key)) {
                            continue;
                        }

                        System.out.println(key);
                        String value = matcher.group(2);
                        System.out.println(value);
                        // A key repeated later in the script overwrites the earlier value.
                        props.put(key, value);
                    }
                }
            }

            // Nothing is written when no properties were collected.
            if (props.isEmpty()) {
                return;
            }

            updateToFile(props);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Any failure, including a missing file, yields null, which the caller replaces with an empty
     * set.
     */
    private static Properties loadSystemProps(String filePath) {
        try (InputStream inStream = new FileInputStream(new File(filePath))) {
            Properties props = new Properties();
            props.load(inStream);
            return props;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The lookup uses equals, so keys must match exactly and case-sensitively.
     */
    private static List getSkipList() {
        String[] propsToSkip = { "catalina.home", "java.library.path",
                "webserver.rootdir", "java.rmi.server.codebase",
                "java.util.logging.manager", "java.util.logging.config.file",
                "tier-type", "db.home", "webnms.rootdir" };
        return Arrays.asList(propsToSkip);
    }

    // Update the system constant properties to system_properties.conf
    private static void updateToFile(Properties props) {
        FileOutputStream fos = null;
        try {
            String filePath = PureUtils.rootDir + "conf"+File.separator+"system_properties.conf";
            Properties sysProps = loadSystemProps(filePath);
            if (sysProps == null) {
                sysProps = new Properties();
            }
            // Opening the stream truncates the file, so the existing entries are loaded first and
            // written back.
            fos = new FileOutputStream(filePath);
            sysProps.store(fos, "");
            fos.flush();
            // Both sets go into one stream, existing entries first. Properties.load keeps the last
            // occurrence of a key, so a key present in both takes the value from the script.
            props.store(fos, "");
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
