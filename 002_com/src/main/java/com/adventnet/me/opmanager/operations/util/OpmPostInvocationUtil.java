/*
 * Offers one shared helper object for post-install and patch steps: recursive copying, moving and
 * deleting of folders, running OS commands, Windows service and tray-icon control, disk-space and
 * folder-size queries, and lookups in the persistence tables. The folder helpers recurse down to
 * one of two leaf copies, copyFile for line-by-line text or copyBinaryFile for a raw channel
 * transfer. The server-liveness check builds a JDBC connection and reads failover rows through
 * classes loaded by name from the loader given to setJCFLoader. That setter must therefore run
 * before isServerRunning or getMySQLDBDatadir. Many methods catch and print their own errors, so
 * callers often learn of failure only through a false, null, -1 or "-1" result.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.operations.server.PostgresMigrationListener;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds per-instance state that calls on the one shared instance share: the patch backup folder,
 * the reflective class loader, and the list of per-language ancillary html folders.
 */
public class OpmPostInvocationUtil {

    private static final Logger LOGGER = Logger.getLogger(OpmPostInvocationUtil.class.getName());

    /**
     * Created lazily by getInstance on its first call and reused for every later call.
     */
    private static OpmPostInvocationUtil handle = null;

    /**
     * Set only by the constructor, so it reads false until getInstance has run once; killProcess
     * reads it to decide whether to act at all.
     */
    private static boolean isWindows;

    private static String csvFilePath = null;

    /**
     * Only stored by setBackupDir and returned by getBackupDir; no other method here reads it.
     */
    String patchBackupDir;

    /**
     * Class loader through which getTables, getAlias, getGenID and getConnection reach their
     * classes by name. While it is null those helpers fail inside their catch blocks and return
     * null or -1.
     */
    URLClassLoader jfl = null;
    /**
     * Ten per-language html source folders. copyAncillaryHtmlFiles copies every one except the
     * active locale's, then copies the active one last so that its same-named files win.
     */
    String[] anci_dir = { FileConstants.ANCILLARY_DIR + "en" + File.separator + "html",
    		FileConstants.ANCILLARY_DIR
    + "cn" + File.separator + "html", FileConstants.ANCILLARY_DIR + "jp" + File.separator + "html", FileConstants.ANCILLARY_DIR + "tw" + File.separator + "html", FileConstants.ANCILLARY_DIR + "it" + File.separator + "html",
    FileConstants.ANCILLARY_DIR + "de" + File.separator + "html", FileConstants.ANCILLARY_DIR + "sp" + File.separator +
    "html", FileConstants.ANCILLARY_DIR + "fr" + File.separator + "html", FileConstants.ANCILLARY_DIR + "kr" + File.separator +
    "html", FileConstants.ANCILLARY_DIR + "ru" + File.separator + "html" };

    /**
     * Private so that the only instance comes from getInstance; Windows is detected by a
     * case-insensitive search for "windows" in the os.name property.
     */
    private OpmPostInvocationUtil() {
        isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0;
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static OpmPostInvocationUtil getInstance() {
        if (handle == null) {
            handle = new OpmPostInvocationUtil();
        }
        return handle;
    }

    public void setBackupDir(String patchBackupDir) {
        this.patchBackupDir = patchBackupDir;
    }

    public String getBackupDir() {
        return this.patchBackupDir;
    }

    /**
     * Asks cmd to expand %WINDIR% and returns the path with each backslash doubled and a trailing
     * doubled backslash added, e.g. output C:\Windows becomes C:\\Windows\\ as text. If exec
     * throws, the default C:\WINDOWS is returned unchanged.
     */
    public String getWinDir() {
        String dir = "C:\\WINDOWS";
        try {
            Process p = Runtime.getRuntime().exec("cmd /C echo %WINDIR%");

            BufferedInputStream is = new BufferedInputStream(p.getInputStream());
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            byte buffer[] = new byte[4096];
            int len = -1;

            // Reads all of the command's stdout into memory before any parsing, so the process can
            // run to its end.
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                boas.write(buffer, 0, len); // Note only first 'len' bytes are being...
                // written

            }
            dir = boas.toString();
            // Keeps only the first line; trim also drops the carriage return that cmd writes
            // before the newline.
            if (dir.indexOf("\n") != -1) {
                dir = dir.substring(0, dir.indexOf("\n")).trim();
            }

            StringBuffer buf = new StringBuffer();
            String s = "";
            // StringTokenizer never returns empty tokens, so a run of backslashes collapses to a
            // single escaped separator in the result.
            StringTokenizer tok = new StringTokenizer(dir, "\\");
            while (tok.hasMoreTokens()) {
                s = (String) tok.nextElement();
                if (s == null || s.equals("")) {
                    continue;
                }
                buf.append(s + "\\\\");
            }
            dir = buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dir;
    }

    public void copyDirectory(String srcDir, String dstDir) {
        this.copyDirectory(srcDir, dstDir, true);
    }

    /**
     * Overwriting binary copy of a tree; delegates with override set to true.
     */
    public void copyImageDirectory(String srcImg, String dstImg) {
        this.copyImageDirectory(srcImg, dstImg, true);
    }

    /**
     * Recursively copies a tree byte for byte through copyBinaryFile, which suits images that a
     * line-based text copy would alter. Existing destination files are truncated and rewritten,
     * because copyBinaryFile opens them with FileOutputStream.
     */
    public void copyImageDirectory(String srcImg, String dstImg, boolean override) {
        System.out.println("CopyImageDirectory::::::::");
        File destFile = new File(dstImg);
        File srcFile = new File(srcImg);
        // mkdir creates only the last level, so the parent of dstImg must already exist; the
        // recursion then creates deeper levels one at a time.
        if (!destFile.exists()) {
            destFile.mkdir();
        }
        try {
            String srcRootDir = srcImg + File.separator;
            String destRootDir = dstImg + File.separator;
            String listOfFiles[] = srcFile.list();

            // File.list returns null when the source is missing or is not a directory; in that
            // case the method only logs and copies nothing.
            if (listOfFiles == null) {
                System.out.println("list of files is null ::::::::");
            } else {
                System.out.println("list of files is not null:::::::::");
                for (int j = 0; j < listOfFiles.length; j++) {
                    File f = new File(srcRootDir + listOfFiles[j]);
                    if (f.isDirectory()) {
                        this.copyImageDirectory(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], override);
                    } else if (f.isFile()) {
                        copyBinaryFile(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursive text-mode copy: each subfolder recurses, and each regular file goes through
     * copyFile with the same override flag. With override false, files that already exist in the
     * destination are left as they are.
     */
    public void copyDirectory(String srcDir, String dstDir, boolean override) {
        File destFile = new File(dstDir);
        File srcFile = new File(srcDir);
        // mkdirs builds any missing parent folders, unlike the mkdir used in copyImageDirectory
        // and copyEliminateFiles.
        if (!destFile.exists()) {
            destFile.mkdirs();
        }
        try {
            String srcRootDir = srcDir + File.separator;
            String destRootDir = dstDir + File.separator;
            // list is null when the source does not exist. The loop then throws a
            // NullPointerException that the catch prints, so only the empty destination created
            // above remains.
            String listOfFiles[] = srcFile.list();
            for (int j = 0; j < listOfFiles.length; j++) {
                File f = new File(srcRootDir + listOfFiles[j]);
                if (f.isDirectory()) {
                    this.copyDirectory(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], override);
                } else if (f.isFile()) {
                    copyFile(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], override);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void copyFile(String src, String des) {
        this.copyFile(src, des, true);
    }

    /**
     * Copies a text file line by line after validating the source file
     **/
    public boolean copyFile(String src, String des, boolean override) {
        // Returns true only after every line has been written. Any failed precondition returns
        // false without opening either file.
        boolean isFileCopied = false;
        if (src == null || des == null) {
            return isFileCopied;
        }
        File source = null;
        File dest = null;
        dest = new File(des);
        source = new File(src);
        if (!dest.exists()) {
            // Creates the parent folders from everything before the last separator. des must
            // contain File.separator; otherwise substring gets -1 and throws
            // StringIndexOutOfBoundsException outside the try.
            File destDir = new File(des.substring(0, des.lastIndexOf(File.separator)));
            destDir.mkdirs(); // Not all directories are created. so creating
            // all directories
        }
        // Runs after the parent folders are made, so a copy skipped because the file exists still
        // leaves those folders in place.
        if (!override && dest.exists()) {
            return isFileCopied;
        }
        // The source must be an existing, readable and writable regular file. A read-only or
        // missing source, or a folder, returns false.
        if ((!source.exists()) || (!source.isFile()) || (!source.canRead()) || (!source.canRead())
                || (!source.canWrite())) {
            return isFileCopied;
        }

        BufferedReader bufferedreader = null;
        PrintWriter printwriter = null;
        try {
            bufferedreader = new BufferedReader(new FileReader(source));
            // FileWriter truncates any existing destination. println writes the platform line
            // separator, so CRLF and LF endings become the local one and a final newline is always
            // added.
            printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
            String s2;
            while ((s2 = bufferedreader.readLine()) != null) {
                printwriter.println(s2);
            }
            isFileCopied = true;
        } catch (Exception e) {
            System.err.println("Unable to copy the file from " + src + " to  " + des + ". The Error is "
                    + e.getMessage());
        } finally {
            if (bufferedreader != null) {
                try {
                    bufferedreader.close();
                } catch (Exception e1) {
                }
            }
            // Flushing before close makes sure the buffered lines reach the file.
            if (printwriter != null) {
                printwriter.flush();
                printwriter.close();
            }
        }
        return isFileCopied;
    }

    /**
     * Copies only the regular files directly inside srcDir, skipping any whose bare name is in
     * filesToEliminate; subfolders are neither copied nor entered. Vector.contains compares with
     * equals, so the vector must hold Strings with the exact case of the file names.
     */
    public void copyEliminateFiles(String srcDir, String destDir, Vector filesToEliminate) {
        File destFile = new File(destDir);
        File srcFile = new File(srcDir);
        if (!destFile.exists()) {
            destFile.mkdir();
        }
        // Checked after the destination is made, so a missing source still leaves an empty
        // destination folder behind.
        if (!srcFile.exists()) {
            return;
        }
        try {
            String srcRootDir = srcDir + File.separator;
            String destRootDir = destDir + File.separator;
            String listOfFiles[] = srcFile.list();
            for (int j = 0; j < listOfFiles.length; j++) {
                File f = new File(srcRootDir + listOfFiles[j]);
                String fileName = listOfFiles[j];
                if (filesToEliminate.contains(fileName)) {
                    continue;
                }
                if (f.isFile()) {
                    copyFile(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the bytes with a single FileChannel.transferFrom call and returns true when it
     * finishes. Unlike copyFile, it creates no parent folders and has no override flag, so the
     * destination's folder must already exist.
     */
    public boolean copyBinaryFile(String src, String des) {
        boolean isCopied = false;
        File source = null;
        source = new File(src);
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;

        // Same source rules as copyFile: a missing, non-regular, unreadable or read-only source
        // returns false.
        if ((!source.exists()) || (!source.isFile()) || (!source.canRead()) || (!source.canRead())
                || (!source.canWrite())) {
            return isCopied;
        }
        try {
            srcChannel = new FileInputStream(src).getChannel();
            dstChannel = new FileOutputStream(des).getChannel();
            // Transfers srcChannel.size() bytes into the destination starting at position 0.
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            isCopied = true;
        } catch (IOException ie) {
            System.err.println("Error while copying files " + ie.getMessage());
        } finally {
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException e) {
                }
            }
            if (dstChannel != null) {
                try {
                    dstChannel.close();
                } catch (IOException e) {
                }
            }
        }

        return isCopied;
    }

    /**
     * Recursive binary copy like copyImageDirectory, but it builds missing parent folders with
     * mkdirs. The success message is printed before each copy runs, whatever copyBinaryFile
     * returns.
     */
    public void copyDirectoryInBinaryMode(String srcDir, String dstDir, boolean override) {
        File destFile = new File(dstDir);
        File srcFile = new File(srcDir);
        if (!destFile.exists()) {
            destFile.mkdirs();
        }
        try {
            String srcRootDir = srcDir + File.separator;
            String destRootDir = dstDir + File.separator;
            String listOfFiles[] = srcFile.list();
            for (int j = 0; j < listOfFiles.length; j++) {
                File f = new File(srcRootDir + listOfFiles[j]);
                if (f.isDirectory()) {
                    this.copyDirectoryInBinaryMode(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], override);
                } else if (f.isFile()) {
                    System.out.println("File " + srcRootDir + listOfFiles[j] + " is successfully copied..");
                    this.copyBinaryFile(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first delete: each child folder is emptied by recursion before it is deleted, then the
     * top folder itself is deleted. File.delete results are not checked, so a file that cannot be
     * removed leaves its ancestors in place without any error.
     */
    public void deleteDirectory(String path) throws Exception {
        File delDirec = new File(path);

        if (delDirec.exists()) {
            String[] listOfFiles = delDirec.list();
            if (listOfFiles != null) {
                for (int i = 0, length = listOfFiles.length; i < length; i++) {
                    String innerFilePath = path + File.separator + listOfFiles[i];
                    File innerFile = new File(innerFilePath);
                    if (innerFile.isDirectory()) {
                        this.deleteDirectory(innerFilePath);
                    }
                    // Runs for plain files and for subfolders already emptied by the recursive
                    // call above.
                    innerFile.delete();
                }
            }
            delDirec.delete();
        }
    }

    /**
     * Deletes the regular files directly inside dir whose lower-cased name ends with a dot plus
     * ext, e.g. ext "log" removes a.LOG but not a.logx; subfolders are left alone. ext itself is
     * not lower-cased, so it must be passed in lower case to match.
     */
    public void deleteFilesWithExtenstions(String dir, String ext) {
        File dirObj = new File(dir);
        if (dirObj.exists()) {
            String listOfFiles[] = dirObj.list();
            for (int i = 0, length = listOfFiles.length; i < length; i++) {
                String innerFilePath = dir + File.separator + listOfFiles[i];
                File innerFile = new File(innerFilePath);
                if (innerFile.isFile() && innerFile.getName().toLowerCase().endsWith("." + ext)) {
                    innerFile.delete();
                }
            }
        }
    }

    /**
     * Removes a single file if it exists, printing a message before and after the delete.
     */
    public void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
             System.out.println("About to remove : " + file);
            file.delete();
             System.out.println("Successfully removed " + file);
        }
    }

    /**
     * Removes every row of three REST API tables, passing a null Criteria to match all rows.
     * Filters go first, then operations, then config, and any persistence exception goes to the
     * caller.
     */
    public void deleteTables() throws Exception {
    	DataAccess.delete("RestApiLCPFilters", (Criteria) null);
        DataAccess.delete("RestApiOperation", (Criteria) null);
        DataAccess.delete("RestApiConfig", (Criteria) null);
    }

    /**
     * Uses File.renameTo and does not return its boolean result, so callers cannot tell whether
     * the rename happened.
     */
    public void renameDirectory(String originalFileName, String renameFileName) {
        File originalFile = new File(originalFileName);
        File renameFile = new File(renameFileName);
        originalFile.renameTo(renameFile);
    }

    /**
     * Must be called before isServerRunning or getMySQLDBDatadir, because every reflective helper
     * loads its class through this loader.
     */
    public void setJCFLoader(URLClassLoader jfl) {
        this.jfl = jfl;
    }

    /**
     * Invokes a static getTables(Connection) on a metadata class loaded through jfl and returns
     * the Vector it gives. Any failure, including a null loader, returns null.
     */
    private Vector getTables(Connection conn) {
        try {
            Class c1 = jfl.loadClass("com.adventnet.nms.store.relational.MetaDataInfo");
            if (c1 == null) {
                 System.out.println(" Failed loading the class MetaDataInfo");
                return null;
            }
            Method method = c1.getMethod("getTables", new Class[] { Connection.class });
            return (Vector) method.invoke(null, new Object[] { conn });

        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return null;
    }

    /**
     * Reads the client parameters XML and returns the BUILD_NUMBER attribute of the first root
     * child whose node type code is 1, parsed as an int, or 0 if no such child exists. A missing
     * attribute or a non-numeric value throws out of the method.
     */
    public int getBuildNumber() {
        System.getProperty("user.dir");
        String f = FileConstants.CLIENT_PARAMETERS_CONF;

         System.out.println("File " + f);
        XMLDataReader reader = new XMLDataReader(f, false);
        Vector v = reader.getRootChildNodes();
        int buildNumber = 0;
        for (int i = 0; i < v.size(); i++) {
            XMLNode node = (XMLNode) v.get(i);
            if (node.getNodeType() == 1) {
                String number = (String) node.getAttribute("BUILD_NUMBER");
                number = number.trim();
                buildNumber = Integer.parseInt(number.trim());
                break;
            }
        }
         System.out.println("buildNumber in OpmPostInvocationUtil : " + buildNumber);
        return buildNumber;
    }

    /**
     * Maps a logical field name to its column alias through a class loaded by name. On failure it
     * returns null, and isServerRunning then falls back to the raw field name.
     */
    private String getAlias(String fieldN) {
        try {
            Class c1 = jfl.loadClass("com.adventnet.nms.store.relational.RelationalUtil");
            if (c1 == null) {
                 System.out.println(" Failed loading the class RelationalUtil");
                return null;
            }

            Method method = c1.getMethod("getAlias", new Class[] { String.class });
            return (String) method.invoke(null, new Object[] { fieldN });
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return null;
    }

    /**
     * Reads the static int field SERVER_TYPE by reflection. -1 marks failure and makes
     * checkForRunning give up before it opens any socket.
     */
    private int getGenID() {
        try {
            Class c1 = jfl.loadClass("com.adventnet.nms.startnms.GenericConstants");
            if (c1 == null) {
                 System.out.println(" Failed loading the class GenericConstants");
                return -1;
            }
            return c1.getField("SERVER_TYPE").getInt(null);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return -1;
    }

    /**
     * Treats the server as running when the failover table exists and either the PRIMARY host, or
     * failing that the STANDBY host, answers the handshake on its back-end port. It returns false
     * when there is no connection, no failover table or no primary row.
     */
    public boolean isServerRunning(String rootDir) {
        Connection conn = getConnection(rootDir);
        if (conn == null) {
            return false;
        }
        Vector tables = getTables(conn);
        // Vector.contains needs the exact lower-case string befailover among the names returned by
        // getTables.
        if (tables != null && tables.contains("befailover")) {
            String svrRole = "SERVERROLE";
            String aliasN = getAlias(svrRole);
            // Without an alias the column name SERVERROLE is used as is. The name is spliced into
            // the SQL text because a column name cannot be bound as a parameter.
            if (aliasN == null) {
                aliasN = svrRole;
            }
            // get the primary server and ip here for checking...
            String queryForPrimary = "select HOSTADDRESS,NMSBEPORT from BEFailOver where " + aliasN + " = 'PRIMARY'";
            PreparedStatement ps = null;
            ResultSet rs = null;
            String priServerHostName = null;
            int priServerBEPort = 0;
            try {
                ps = conn.prepareStatement(queryForPrimary);
                rs = ps.executeQuery();
                // Only the first row with the primary role is used.
                if (rs.next()) {
                    priServerHostName = rs.getString(1);
                    priServerBEPort = rs.getInt(2);
                }
            } catch (SQLException e) {
                System.err.println(e.getMessage());
            } finally {
                try {
                    if (ps != null) {
                        ps.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception e) {
                }
            }
            // Without a primary row the method returns at once and the standby is never queried.
            if (priServerHostName == null) {
                return false;
            }
            // A responding primary ends the check; the standby query runs only when the primary
            // does not answer.
            if (checkForRunning(priServerHostName, priServerBEPort)) {
                return true;
            }

            // if the primary is not running then check if the secondary is
            // running
            // get the secondary server hostname and port
            String queryForStandBy = "select HOSTADDRESS,NMSBEPORT from BEFailOver where " + aliasN + " = 'STANDBY'";
            String staServerHostName = null;
            int staServerBEPort = 0;
            try {
                // Reuses the ps and rs variables; the previous statement and result set were
                // closed in the finally block above.
                ps = conn.prepareStatement(queryForStandBy);
                rs = ps.executeQuery();
                if (rs.next()) {
                    staServerHostName = rs.getString(1);
                    staServerBEPort = rs.getInt(2);
                }
            } catch (SQLException e) {
                System.err.println(e.getMessage());
            } finally {
                try {
                    if (ps != null) {
                        ps.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception e) {
                }
            }
            // If no standby row exists the host is null, and Socket then targets the loopback
            // address. Any failure is caught in checkForRunning and becomes false.
            return checkForRunning(staServerHostName, staServerBEPort);

        }
        return false;
    }

    /**
     * One-shot handshake: sends a framed message carrying the server-type int under the id
     * GENERIC_ID with unique id "1". It returns true only when the reply's string field equals
     * "BE". Any socket, timeout or parse error returns false.
     */
    private boolean checkForRunning(String hostName, int port) {
        // Checking the connection...
        boolean toRet = false;
        Socket sock = null;
        ByteArrayOutputStream bArr = null;
        DataOutputStream dStream = null;
        byte[] toSend = null;
        try {
            bArr = new ByteArrayOutputStream();
            dStream = new DataOutputStream(bArr);
            int genID = getGenID();
            if (genID == -1) {
                System.err.println("Unable to get genID");
                return false;
            }
            // The payload is only the 4-byte server type; serializeData then wraps it with the two
            // ids and a length.
            dStream.writeInt(genID);
            toSend = serializeData("GENERIC_ID", "1", bArr.toByteArray());
            sock = new Socket(hostName, port);
            sendPdu(sock, toSend);
            // receiveDataFromServer waits up to 30 seconds for a reply before its read times out.
            toRet = receiveDataFromServer(sock).equals("BE");
        } catch (Exception e) {
             System.out.println(" Error in receiving data " + e.getMessage());
        } finally {
            try {
                if (sock != null) {
                    sock.close();
                }
                if (bArr != null) {
                    bArr.close();
                }
                if (dStream != null) {
                    dStream.close();
                }
            } catch (Exception e) {
            }
        }
        return toRet;
    }

    /**
     * Frames the message as a 4-byte big-endian length followed by the bytes, e.g. the 23-byte
     * handshake goes out as 27 bytes. An empty array sends nothing at all, not even a zero length.
     */
    private void sendPdu(Socket sock, byte[] bArr) throws Exception {
        DataOutputStream dos = new DataOutputStream(sock.getOutputStream());
        int len = bArr.length;
        if (len > 0) {
            dos.writeInt(len);
            dos.write(bArr, 0, len);
            dos.flush();
        }
    }

    /**
     * Reads one framed reply: a 4-byte length, then that many bytes, which deSerializeData
     * unwraps. It then skips a leading int and returns the UTF string after it. The 30-second
     * timeout is set before the first read, so a silent peer cannot block the caller forever.
     */
    private String receiveDataFromServer(Socket sock) throws Exception {
        DataInputStream dis = new DataInputStream(sock.getInputStream());
        ByteArrayInputStream bais = null;
        DataInputStream dispdu = null;
        sock.setSoTimeout(30000);
        int len = dis.readInt();
        // The length comes from the peer and sizes the array directly; a negative value throws
        // NegativeArraySizeException, and early end of stream makes readFully throw EOFException.
        byte[] bArr = new byte[len];
        dis.readFully(bArr);

        byte[] data = deSerializeData(bArr);

        bais = new ByteArrayInputStream(data);
        dispdu = new DataInputStream(bais);
        dispdu.readInt();
        String res = dispdu.readUTF();
        return res;
    }

    /**
     * Builds a JDBC connection entirely through jfl. It loads a DB params parser by name and reads
     * URL, driver, user and password from the DB params file. It then instantiates the driver and
     * calls its connect method directly rather than going through DriverManager. It returns null
     * on any failure, and an InvocationTargetException is swallowed without a message.
     */
    private Connection getConnection(String rootDir) {
        String database_params = FileConstants.DBPARAMS_CONF;
        try {
            Class c1 = jfl.loadClass("com.adventnet.nms.util.DBParamsParser");
            if (c1 == null) {
                 System.out.println(" Failed loading the class DBParamsParser");
                return null;
            }

            Method method = c1.getMethod("getInstance", new Class[] { File.class });
            Object inst = method.invoke(null, new Object[] { new File(database_params) });
            String url = (String) c1.getMethod("getURL", null).invoke(inst, null);
            String driverName = (String) c1.getMethod("getDriverName", null).invoke(inst, null);
            String userName = (String) c1.getMethod("getUserName", null).invoke(inst, null);
            String password = (String) c1.getMethod("getPassword", null).invoke(inst, null);

            Class c2 = jfl.loadClass(driverName);

            Properties p = new Properties();
            // User and password are added only when present, so the driver's own defaults apply
            // otherwise.
            if (userName != null) {
                p.setProperty("user", userName);
            }
            if (password != null) {
                p.setProperty("password", password);
            }

            return (Connection) c2.getMethod("connect", new Class[] { String.class, Properties.class }).invoke(
                    c2.newInstance(), new Object[] { url, p });
        } catch (InvocationTargetException e) {

        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return null;
    }

    /**
     * Runs a MySQL SHOW VARIABLES query and returns the value column (second column) of the
     * datadir row. It returns null when no connection can be made or the query fails, for example
     * on another database type.
     */
    public String getMySQLDBDatadir(String rootDir) {
        String datadir = null;
        try {
            String NmsHome = rootDir;
            Connection connection = getConnection(NmsHome);
            if (connection != null) {
                Statement stm = connection.createStatement();
                ResultSet rs = stm.executeQuery("show variables where Variable_name like 'datadir';");
                if (rs.next()) {
                    datadir = rs.getString(2);
                }
            }
        } catch (Exception ex) {
             System.out.println(" Exception while getting datadir " + ex);
        }
        return datadir;
    }

    /**
     * Layout is writeUTF(id), writeUTF(uniqueID), a 4-byte data length, then the data. For
     * GENERIC_ID, "1" and a 4-byte payload that totals 12 + 3 + 4 + 4 = 23 bytes, since writeUTF
     * adds a 2-byte length before the characters. The computed length is only the buffer's
     * starting capacity.
     */
    private byte[] serializeData(String id, String uniqueID, byte[] data) throws Exception {
        int length = id.length();
        length += uniqueID.length();
        length += data.length + 4;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeUTF(id);
        dos.writeUTF(uniqueID);
        int dataLength = data.length;
        dos.writeInt(dataLength);
        dos.write(data, 0, dataLength);
        byte[] barr = baos.toByteArray();
        baos.reset();
        baos.close();
        return barr;
    }

    /**
     * Inverse of serializeData: reads and discards both UTF ids and returns only the data bytes. A
     * declared length past the end of the array throws EOFException.
     */
    private byte[] deSerializeData(byte[] b) throws Exception {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));

        String id = null;
        String uniqueID = null;
        byte[] data = null;
        id = dis.readUTF();
        uniqueID = dis.readUTF();
        int length = dis.readInt();
        data = new byte[length];
        dis.readFully(data, 0, length);

        return data;
    }

    public boolean isLocalInterfaceAddress(String ipaddress) {
        boolean localDB = false;
        try {

            InetAddress dbhostIP = InetAddress.getByName(ipaddress);
            if (dbhostIP != null && dbhostIP.isAnyLocalAddress() || dbhostIP.isLoopbackAddress()) {
                localDB = true;
            } else {
                localDB = false;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localDB;
    }

    /**
     * For each name in dirList, tries a rename from source to des and falls back to a recursive
     * binary copy when the rename fails; after the fallback the source still exists. It returns
     * false only if an exception escapes, such as a non-String element in the list.
     */
    public boolean moveDirectory(String source, String des, ArrayList dirList) {
        try {
            for (int j = 0; j < dirList.size(); j++) {
                File mysql4dir = new File(source + File.separator + (String) dirList.get(j));
                System.out.println("The directory or file " + mysql4dir + " is copied..");
                if (!mysql4dir.renameTo(new File(des + File.separator + (String) dirList.get(j)))) {
                    this.copyDirectoryInBinaryMode(source + File.separator + (String) dirList.get(j), des
                            + File.separator + (String) dirList.get(j), true);
                }
            }
        } catch (Exception ex) {
             System.out.println(" Exception in moveDirectory :: " + ex);
            return false;
        }
        return true;
    }

    /**
     * Returns free space in megabytes as a string with one decimal and '.' as the decimal mark, or
     * "-1" on failure. Windows parses the bytes-free figure from DIR output, Linux reads the Avail
     * column of df -m, and any other OS leaves freeBytes at 0 and returns "0.0".
     */
    public String getFreeDiskSpace(String dir) {
        String freeMB = "-1";
        BufferedReader buff = null;
        String temp = null;
        String strFreeBytes = null;
        try {
            DecimalFormat oneDigit = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ENGLISH));
            String osname = System.getProperty("os.name", "Windows");
            String path = dir;

            System.out.println("------getFreeDiskSpace : path : " + path);
            System.out.println("------getFreeDiskSpace : osname : " + osname);
            long freeBytes = 0;

            if (osname.startsWith("Win")) {
                // Quotes the path so that spaces survive on the cmd line.
                path = "\"" + dir + "\"";
                Process pro = null;
                Runtime rt = Runtime.getRuntime();

                boolean flag = false;
                // DIR /A-D lists files only. The loop keeps the last line printed, which holds the
                // bytes-free summary.
                pro = rt.exec("cmd /c DIR /A-D " + path);
                buff = new BufferedReader(new InputStreamReader(pro.getInputStream()));
                while ((temp = buff.readLine()) != null) {
                    strFreeBytes = temp;
                }
                // If DIR printed nothing, falls back to piping DIR through FIND to get the
                // bytes-free line.
                if (strFreeBytes == null) {
                    pro = rt.exec("cmd /c DIR " + path + " | FIND \"bytes free\"");
                    buff = new BufferedReader(new InputStreamReader(pro.getInputStream()));
                    strFreeBytes = buff.readLine();
                }
                strFreeBytes = strFreeBytes.trim();
                // Skips optional leading digits, then non-digits, and captures the digits and
                // commas that follow, e.g. "2 Dir(s)  15,032,385,536 bytes free" captures
                // 15,032,385,536, which becomes 15032385536 bytes.
                Pattern p = Pattern.compile("\\s*\\d*\\D*([0-9,]*).*");
                Matcher m = p.matcher(strFreeBytes);

                m.matches();
                strFreeBytes = m.group(1);
                strFreeBytes = strFreeBytes.replaceAll(",", "");
                // Dots are removed too, so both 1,234 and 1.234 yield 1234 whichever grouping mark
                // the locale prints.
                strFreeBytes = strFreeBytes.replace('.', ' ');
                strFreeBytes = strFreeBytes.replaceAll(" ", "");
                freeBytes = Long.parseLong(strFreeBytes);
            }

            else if (osname.startsWith("Lin")) {
                Runtime rt = Runtime.getRuntime();
                // df -m reports sizes in blocks of 1 MB.
                Process pro = rt.exec("/bin/df -m " + path);
                buff = new BufferedReader(new InputStreamReader(pro.getInputStream()));
                temp = buff.readLine();
                String[] header = null;
                // The first line is taken as the header and the last line read is kept as the data
                // row; their columns are then matched by position.
                while (temp != null) {
                    if (header == null) {
                        header = temp.split("\\s+");
                    }
                    strFreeBytes = temp;
                    temp = buff.readLine();
                }
                for (int i = 0; i < header.length; i++) {
                    // Picks the column whose header starts with Avail and converts its megabyte
                    // figure to bytes, e.g. 2048 becomes 2147483648.
                    if (header[i].startsWith("Avail")) {
                        String[] values = strFreeBytes.split("\\s+");
                        long freeMByte = Long.parseLong(values[i]);
                        freeBytes = (freeMByte * 1024) * 1024;
                    }
                }
            }
            // Divides by 1048576 bytes per MB, e.g. 15032385536 bytes formats to 14336.0 and
            // 2147483648 formats to 2048.0.
            freeMB = oneDigit.format(freeBytes / 1048576.0);
        } catch (Exception e) {
            e.printStackTrace();
            freeMB = "-1";
            System.out.println("Error while calculating Free disk Space, read line : " + strFreeBytes);
        } finally {
            try {
                if (buff != null) {
                    buff.close();
                }
            } catch (Exception e) {
                buff = null;
            }
        }
        return freeMB;
    }

    /**
     * Sums file lengths recursively. Anything that is not a regular file is treated as a folder,
     * and a folder that cannot be listed adds 0 because listFiles returns null.
     */
    public long getFolderSize(File directory) {
        long size = 0;
        File[] fileLists = directory.listFiles();
        if (fileLists != null) {
            for (int i = 0; i < fileLists.length; i++) {
                File f = fileLists[i];
                if (f.isFile()) {
                    size = size + f.length();
                } else {
                    size = size + getFolderSize(f);
                }
            }
        }
        return size;
    }

    /**
     * Builds a servlet URL from the host, port, servlet name and the parameters joined with '&'.
     * It picks https or http from the communication parser's InitImpl property, opens the
     * connection with the given method and logs the response code. Parameters are appended exactly
     * as given, so they must already be URL-encoded.
     */
    public void sendRequestToRemoteWebServer(final String hostName, final String port, final String[] parameters, final String method, final String servletName, final int readTimeOut, final int conTimeOut) throws Exception {
        String params = "";
        for (int i = 0; i < parameters.length; i++) {
            params += parameters[i] + "&";
        }
        // Drops the trailing separator, e.g. [a=1, b=2] becomes a=1&b=2; an empty array leaves
        // nothing after the '?'.
        if (params.endsWith("&")) {
            params = params.substring(0, params.length() - 1);
        }
        SPPCommParser sppParser = SPPCommParser.getInstance();
        final boolean isHttps = "com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit".equals(sppParser.getMainProps().getProperty("InitImpl"));
        String urlToOpen = null;
        if (isHttps) {
            urlToOpen = "https://" + hostName + ":" + port + "/servlet/" + servletName + "?" + params;
            // Registers the SunJSSE provider; Security.addProvider changes nothing when that
            // provider is already installed.
            Security.addProvider(Security.getProvider("SunJSSE"));
        } else {
            urlToOpen = "http://" + hostName + ":" + port + "/servlet/" + servletName + "?" + params;
        }
        URL url = new URL(urlToOpen);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
        // getResponseCode sends the request and waits for the reply, so this log line is what
        // actually performs the call.
        System.out.println("Remote URL = " + urlToOpen + " Response code = " + conn.getResponseCode());
        out.flush();
        out.close();
    }

    /**
     * Chooses the locale folder from LOCALE_COUNTRY, treating missing, us and in as en. It copies
     * the html files of every other language folder into the html directory first and the chosen
     * one last, so the chosen locale's same-named files overwrite the rest. It then copies that
     * locale's mail.html to the conf folder and updatehelp.html to the help folder. For jp it
     * first copies the locale images into webclient/common/images.
     */
    public void copyAncillaryHtmlFiles() {
        String srchtmlfiles = "";
        String dsthtmlfiles = "";

        Properties props = new Properties();
        String localeCountry = System.getProperty("LOCALE_COUNTRY");
        String country = localeCountry != null ? localeCountry.toLowerCase() : null;
        System.out.println("LOCALE_COUNTRY >>>> " + country);
        String folderName = "";
        if (country == null || country.equals("us") || country.equals("in")) {
            folderName = "en";
        } else {
            folderName = country;
        }

        String anciPath = FileConstants.ANCILLARY_DIR + folderName + File.separator + "html";
        String rootDir = PureUtils.rootDir;

        if("jp".equals(country))
        {
        	String sourceDirPath = FileConstants.ANCILLARY_DIR + "jp" + File.separator + "images";
        	String destDirPath = rootDir+File.separator+"webclient"+ File.separator + "common" + File.separator + "images";
        	this.copyImageDirectory(sourceDirPath, destDirPath);
        }
        for (int i = 0; i < anci_dir.length; i++) {
            // anciPath is built from the same prefix as the anci_dir entries, so string equality
            // finds the chosen folder. A country with no entry in the list still has its own
            // folder copied last.
            if (!anci_dir[i].equals(anciPath)) {
                copyFilesToHtmlFolder(anci_dir[i]);
            }
        }
        copyFilesToHtmlFolder(anciPath);

        String sourcefile = anciPath + File.separator + "mail.html";
        String destfile = FileConstants.CONF_DIR + "mail.html";
        this.copyFile(sourcefile, destfile);
        
        String sourceHelpHtml = anciPath + File.separator + "updatehelp.html";
        String destHelpHtml = rootDir + File.separator + "help" + File.separator + "updatehelp.html";
        this.copyFile(sourceHelpHtml, destHelpHtml);
    }

    /**
     * Copies each entry of srcFolder into the html directory through the text copyFile, which
     * rejects subfolders. listFiles is null for a missing folder, and the loop then throws a
     * NullPointerException to the caller.
     */
    private void copyFilesToHtmlFolder(String srcFolder) {
        File[] files = new File(srcFolder).listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            this.copyFile(f.getAbsolutePath(), FileConstants.HTML_DIR + f.getName());
        }
    }

    /**
     * This method is to remove the other created script based on operating
     * system
     **/
    public void removeUnWatedFiles(File dirName) {
        // Picks the script extension of the other platform and deletes files with it recursively;
        // errors are printed, not thrown.
        try {
            String extension = getUnwantedFileExtension();
            removeUnwatedFiles(dirName, extension);
        } catch (Exception ruwf) {
            ruwf.printStackTrace();
        }

    }

    /**
     * Recursively deletes each file under binDir whose name ends with extension, e.g. .sh on
     * Windows; folders themselves are kept. A null listing, for a missing path or a plain file,
     * ends that branch.
     */
    public void removeUnwatedFiles(File binDir, String extension) throws IOException {

        String[] list = binDir.list();
        if (list == null) {
            return;
        }

        for (int i = 0; i < list.length; i++) {
            File scriptFile = new File(binDir + File.separator + list[i]);
            if (scriptFile.isDirectory()) {
                removeUnwatedFiles(scriptFile, extension);
            } else if (list[i].endsWith(extension)) {
                scriptFile.delete();
            }
        }
    }

    /**
     * Returns the script extension of the other OS: .sh when os.name contains windows, .bat
     * everywhere else.
     */
    private String getUnwantedFileExtension() {
        String os = System.getProperty("os.name");
        os = os.toLowerCase();
        if (os.contains("windows")) {
            return ".sh";
        } else {
            return ".bat";
        }
    }

    /**
     * Starts cmdList in homeDir with stderr merged into stdout, logs each output line, waits for
     * exit and destroys the process in finally. A non-zero exit throws an IOException inside the
     * try that the catch prints, so the caller sees a normal return. Only a failure to start the
     * process reaches the caller as IOException.
     */
    public void executeCmd(java.util.List cmdList, String homeDir) throws IOException {
        LOGGER.log(Level.INFO, "Executing :: " + cmdList);
        ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
        // Merging the streams lets one reader drain all output, so the child cannot block on a
        // full stderr pipe.
        processBuilder.redirectErrorStream(true);
        processBuilder.directory(new File(homeDir));
        Process p = processBuilder.start();
        BufferedReader br = null;
        InputStreamReader isr = null;
        InputStream is = null;
        try {

            BufferedReader brr = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String outLine = null;
            while ((outLine = brr.readLine()) != null) {
                LOGGER.log(Level.INFO, outLine);
            }
            is = p.getErrorStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                LOGGER.log(Level.INFO, line);
            }
            p.waitFor(); // wait for script execution
            int exitVal = p.exitValue();
            if (exitVal != 0) {
                LOGGER.log(Level.INFO, "Problem while executing .{0}", cmdList);
                throw new IOException("Problem while executing ." + cmdList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            p.destroy();
        }
    }

    /**
     * Adds the given system setting unless it is already present.
     */
    public void addSystemSettings(String propKey, String propVal) {
        // Returns early if any SystemSettings row already has this PROPNAME, so an existing value
        // is never replaced. Otherwise it inserts one row with the name and value. The lookup and
        // the insert are separate calls, and any error is only printed.
        DataObject dObj;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("SystemSettings"));
            Criteria crit = new Criteria(new Column("SystemSettings", "PROPNAME"), propKey, 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(new Column("SystemSettings", "*"));
            dObj = DataAccess.get(sq);
            if (!dObj.isEmpty()) {
                return;
            }

            dObj = new WritableDataObject();
            Row row = new Row("SystemSettings");
            row.set("PROPNAME", propKey); // -NO I18N-
            row.set("PROPVAL", propVal); // -NO I18N-
            dObj.addRow(row);
            DataAccess.add(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Windows, finds the first tray executable in the fixed list that exists in the bin folder
     * and runs trayIcon.bat with -stop or -start plus its 1-based list position, e.g. the third
     * entry gives -start 3. Stop also force-kills the executable. Any other operation runs nothing
     * but still ends the search.
     */
    public void trayIcon(String operation) {
        String trayIconArr[] = { "OpManagerTrayIcon.exe", "OpManagerCentralTrayIcon.exe", "OpManagerProbeTrayIcon.exe",
                "FirewallAnalyzerTrayIcon.exe", "NetworkConfigurationManagerTrayIcon.exe",
                "NetFlowAnalyzerTrayIcon.exe", "OpUtilsTrayIcon.exe" };
        try {
            String os = System.getProperty("os.name");
            if (os.toLowerCase().contains("windows")) {
                for (int i = 0; i < trayIconArr.length; i++) {
                    String trayExeName = trayIconArr[i];
                    File fileName = new File(FileConstants.BIN_DIR + trayExeName);
                    if (fileName.exists()) {
                        if (operation.equals("stop")) {
                            LOGGER.log(Level.INFO, "Stopping " + trayExeName);
                            runCommand("\"" + FileConstants.BIN_DIR + "trayIcon.bat\" -stop " + (i + 1), PureUtils.rootDir + File.separator + "bin");
                            this.killProcess(trayExeName);
                        } else if (operation.equals("start")) {
                            LOGGER.log(Level.INFO, "Starting " + trayExeName);
                            runCommand("\"" + FileConstants.BIN_DIR + "trayIcon.bat\" -start " + (i + 1), PureUtils.rootDir + File.separator + "bin");
                        }
                        // only the first installed tray icon is handled
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when isWindows is set: runs taskkill /F /IM in server.dir and adds .exe when the
     * name lacks it, e.g. foo becomes foo.exe. On other platforms it does nothing.
     */
    public void killProcess(String processName) {
        try {
            if (isWindows) {
                String taskKill[] = new String[] { "taskkill", "/F", "/IM", "" };
                if (processName.endsWith(".exe")) {
                    taskKill[3] = processName;
                } else {
                    taskKill[3] = processName + ".exe";
                }
                java.util.List<String> killList = Arrays.asList(taskKill);
                executeCmd(killList, System.getProperty("server.dir"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes sure the Windows service named here runs from this server.dir. It installs the service
     * with the batch file's -i option when sc reports it missing. When its path does not start
     * with server.dir, it removes it with -r and then installs it, in that order. Every step runs
     * through executeCmd in server.dir.
     */
    public void checkAndCreateService() throws Exception {
        String serverDir = System.getProperty("server.dir");
        String serviceDetails = getServiceDetails("OpManager");
        // Detection depends on the literal text "does not exist" appearing in the sc output.
        if (serviceDetails.contains("does not exist")) {
            String installParams[] = new String[] { serverDir + File.separator + "bin" + File.separator
                    + "OpManagerService.bat", "-i" };

            java.util.List installList = Arrays.asList(installParams);
            executeCmd(installList, serverDir);
        } else {
            String servicePath = getServiceInstalledPath(serviceDetails);
            // The comparison is a case-sensitive prefix match on the path as sc prints it. An
            // empty result from getServiceInstalledPath also causes a remove and reinstall.
            if (!servicePath.startsWith(serverDir)) {
                String removeParams[] = new String[] { serverDir + File.separator + "bin" + File.separator
                        + "OpManagerService.bat", "-r" };
                String installParams[] = new String[] { serverDir + File.separator + "bin" + File.separator
                        + "OpManagerService.bat", "-i" };
                java.util.List<String> removeList = Arrays.asList(removeParams);
                executeCmd(removeList, serverDir);
                java.util.List<String> installList = Arrays.asList(installParams);
                executeCmd(installList, serverDir);
            }
        }
    }

    /**
     * Runs sc qc for the service and returns every stdout line, each ending with a newline;
     * getServiceInstalledPath later picks the path line out of this text.
     */
    public String getServiceDetails(String serviceName) throws Exception {
        String script[] = new String[] { "sc", "qc", serviceName };
        Process proc = Runtime.getRuntime().exec(script);
        Scanner sc = new Scanner(proc.getInputStream());
        String data = "";
        while (sc.hasNext()) {
            String line = sc.nextLine();
            data += line + "\n";
        }
        return data;
    }

    /**
     * Returns the text after " : " on the first line that contains PATH, or an empty string when
     * no line has it. A PATH line without " : " throws ArrayIndexOutOfBoundsException.
     */
    public String getServiceInstalledPath(String data) {
        String[] lines = data.split("\n");
        for (String line : lines) {
            if (line.contains("PATH")) {
                String[] path = line.split(" : ");
                return path[1];

            }
        }
        return "";
    }

    /**
     * Keeps doxml.properties in step with PPMDOMigration.xml. Each element under the XML's top
     * level whose name is not already marked true becomes true when isXMLPopulated finds a
     * ConfFile row for it and conf-files.xml lists it; otherwise it becomes false. The properties
     * are then rewritten. A missing properties file starts empty and is created by store, and
     * errors are logged while the method still finishes.
     */
    public void checkDOMigrationProperties() {
        try {
            String serverDir = System.getProperty("server.dir");
            String targetFile = serverDir + File.separator + "conf" + File.separator + "OpManager"
                    + File.separator + "doxml.properties";
            Properties props = new Properties();
            if (new File(targetFile).exists()) {
                props.load(new FileReader(targetFile));
            } else {
                LOGGER.log(Level.INFO, "Target File does Not exists!!");
            }
            String filename = serverDir + File.separator + "conf" + File.separator + "OpManager"
                    + File.separator + "PPMDOMigration.xml";
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(filename);
            // Only the document's top-level nodes and their element children are visited; deeper
            // nesting is not scanned.
            NodeList children = doc.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                NodeList subchild = children.item(i).getChildNodes();
                for (int j = 0; j < subchild.getLength(); j++) {
                    Node ele = subchild.item(j);
                    if (ele.getNodeType() == Node.ELEMENT_NODE) {
                        Element attrs = (Element) ele;
                        String childName = attrs.getAttribute("name");
                        // Entries already true are never checked again, so a true flag stays true
                        // across runs.
                        if (props.getProperty(childName, "false").equals("true")) {
                        } else {
                            if (isXMLPopulated("ConfFile", "URL", childName) && isElementExists(childName)) {
                                props.put(childName, "true");
                                LOGGER.log(Level.INFO, childName + " Populated!!");
                            } else {
                                props.put(childName, "false");
                                LOGGER.log(Level.INFO, childName + " Not Populated!!");
                            }
                        }
                    }
                }
            }
            // Rewrites the whole file, including keys loaded earlier that no longer appear in the
            // XML.
            props.store(new FileWriter(targetFile), "To represent the files are populated or not");
        } catch (Exception e) {
            String errorMessage = "Problem occurred on DOMigration check!!";
            LOGGER.log(Level.INFO, "Error Message ::: " + errorMessage);
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO, "Completing DOMigration Properties check.");
    }

    /**
     * Scans conf-files.xml and returns true when any element's url attribute, taken after its last
     * '/', equals value exactly, e.g. url a/b/x.xml matches x.xml. A url without '/' is compared
     * whole.
     */
    protected boolean isElementExists(String value) throws Exception {
        String serverDir = System.getProperty("server.dir");
        String filename = serverDir + File.separator + "conf" + File.separator + "OpManager"
                + File.separator + "conf-files.xml";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(filename);
        NodeList children = doc.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            NodeList subchild = children.item(i).getChildNodes();
            for (int j = 0; j < subchild.getLength(); j++) {
                Node ele = subchild.item(j);
                if (ele.getNodeType() == Node.ELEMENT_NODE) {
                    Element attrs = (Element) ele;
                    int index = attrs.getAttribute("url").lastIndexOf("/");
                    if (attrs.getAttribute("url").substring((index == -1 ? 0 : index + 1)).equals(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Queries tableName for rows where columnName meets the criteria built from value, and returns
     * true when any row comes back. Lookup errors, including an unknown table, are logged and
     * return false.
     */
    protected boolean isXMLPopulated(String tableName, String columnName, String value) throws Exception {
        boolean returnVal = false;
        try {
            Table table = Table.getTable(tableName);
            SelectQuery sq = new SelectQueryImpl(table);
            Criteria crit = new Criteria(new Column(tableName, columnName), value, 12);
            sq.setCriteria(crit);
            sq.addSelectColumn(new Column(tableName, "*"));
            DataObject obj = DataAccess.get(sq);
            if (!obj.isEmpty()) {
                returnVal = true;
            }
        } catch (Exception ex) {
            returnVal = false;
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor error while checking the values populated in DB or not ::::"
                    + tableName);
            ex.printStackTrace();
        }
        return returnVal;
    }

    /**
     * Runs one command string in workingDir and closes its error stream at once. It then checks
     * every 10 ms and destroys the process once 90 seconds (1000 ms x 90) have passed, still
     * waiting until the process has exited. It returns true whenever the process started, whatever
     * its exit code.
     */
    private boolean runCommand(String command, String workingDir) {
        try {
            Process p = Runtime.getRuntime().exec(command, null, new File(workingDir));
            p.getErrorStream().close();
            long now = System.currentTimeMillis();
            long timeoutInMillis = 1000L * 90;
            long finish = now + timeoutInMillis;
            while (isAlive(p)) {
                Thread.sleep(10);
                if (System.currentTimeMillis() > finish) {
                    p.destroy();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so that
     * exception means alive and a normal return means it has exited.
     */
    public static boolean isAlive(Process p) {
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * Runs chmod -R 755 on rootDirectory/fileName and waits for it; a non-zero exit or any
     * exception only prints a message. Runtime.exec splits the single command string on
     * whitespace, so the path must not contain spaces.
     */
    public void changeFilePermission(String rootDirectory, String fileName) {

        Process process = null;
        String command = "chmod -R 755 ";
        String execFileName = rootDirectory + File.separator + fileName;
        command = command + execFileName;

        try {
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            int errorCode = process.exitValue();
            if (errorCode != 0) {
                // log message to give chmod failure
                System.err.println("File permission not changed for the file " + execFileName);
            }

        } catch (Exception e) {

            // log message to give chmod failure
            System.err.println("Exception in changing permission for file : " + execFileName);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Returns the database name that DBParamsParser reads from the DB params file, or mysql when
     * parsing fails. Unlike getConnection, it uses the parser class directly rather than through
     * jfl.
     */
    public String getDBType() {
        String database_params = FileConstants.DBPARAMS_CONF;
        String dbName = "mysql";
        try {
            DBParamsParser parser = DBParamsParser.getInstance(new File(database_params));
            dbName = parser.getDatabaseName();
        } catch (Exception dbexc) {
            System.out.println("problem in loading the class== DBParamsParser");
            dbexc.printStackTrace();
        }
        return dbName;
    }

    /**
     * Reads PostgresMigration.xml from the conf folder under the root folder. For each element
     * below the top level, it instantiates the class named by migrationClass through its no-arg
     * constructor and sets the module name from name. The listeners keep document order. Any
     * failure, even one bad class, returns null rather than a partial list.
     */
    public java.util.List<PostgresMigrationListener> getPGMigrationListener() {
        FileInputStream fis = null;
        String fileName = Paths.get(PureUtils.rootDir, "conf", "OpManager", "PostgresMigration.xml").toFile().getAbsolutePath();
        java.util.List<PostgresMigrationListener> list = new ArrayList<PostgresMigrationListener>();
        try {
            fis = new FileInputStream(fileName);
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            dbfactory.setValidating(false);
            Document doc = dbfactory.newDocumentBuilder().parse(fis);
            NodeList children = doc.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                NodeList subchild = children.item(i).getChildNodes();
                for (int j = 0; j < subchild.getLength(); j++) {
                    Node ele = subchild.item(j);
                    if (ele.getNodeType() == Node.ELEMENT_NODE) {
                        Element attrs = (Element) ele;
                        String moduleName = attrs.getAttribute("name");
                        String migrationClass = attrs.getAttribute("migrationClass");
                        // Class.forName uses this class's own loader, not jfl, so each migration
                        // class must be visible to it.
                        PostgresMigrationListener listener = (PostgresMigrationListener) Class.forName(migrationClass).newInstance();
                        listener.setModuleName(moduleName);
                        list.add(listener);
                    }
                }
            }
            return list;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while parsing PostgresMigration.xml", e);
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                    fis = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Turns 16 bytes from SecureRandom into 32 uppercase hex characters, high nibble first, e.g.
     * byte 0xA7 gives A7.
     */
    public String getSecureRandomKey() {
        final Random randomSource = new SecureRandom();
        byte[] random = new byte[16];
        StringBuilder buffer = new StringBuilder();
        randomSource.nextBytes(random);
        for (int j = 0; j < random.length; j++) {
            // Masking before the shift keeps negative bytes from sign-extending, so b1 stays
            // within 0 to 15.
            byte b1 = (byte) ((random[j] & 0xf0) >> 4);
            byte b2 = (byte) (random[j] & 0x0f);
            if (b1 < 10) {
                buffer.append((char) ('0' + b1));
            } else {
                buffer.append((char) ('A' + (b1 - 10)));
            }
            if (b2 < 10) {
                buffer.append((char) ('0' + b2));
            } else {
                buffer.append((char) ('A' + (b2 - 10)));
            }
        }
        return buffer.toString();
    }
}
