/*
 * Runs as a pre-install check for a service pack. preInstall reads the installed build number,
 * then rejects installs that are already on 12010 or below 12000. It also applies an AMS license
 * check, and each rejection ends the JVM with exit code -1. getBuildNumber reads either a
 * space-separated properties file or, if that file is missing, an XML conf. startDBServer boots
 * the database through Starter, and initLog writes and loads a logging configuration. Both read or
 * set system properties that preInstall also sets.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPreProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.LogManager;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class OpManagerPreInvocation extends DefaultPreProcessor
{

    /**
     * Shared message text; each rejecting branch in preInstall overwrites it before showing or
     * exiting.
     */
    String errorMessage = "Kindly install the patch after shutting down OpManager server.";
    
    /**
     * Build number of this service pack; preInstall compares against the same value written as the
     * literal 12010.
     */
    public static int ppmBuildNumber = 12010;


    /**
     * Returns 1 when the install may go on; every rejecting path calls System.exit(-1) instead of
     * returning.
     */
    public int preInstall(Properties properties)
    {
        int returnVal = -1;
        String rootDir = PureUtils.rootDir;
        // Value of the standard java.awt.headless property, which may be null; it is passed on to
        // decide whether dialogs are shown.
        String mode = System.getProperty("java.awt.headless");
        System.out.println("rootDir :::: " + rootDir);
        // server.home is read back by initLog to place the logs and conf folders.
        System.setProperty("server.home", rootDir);
        System.setProperty("rootDir", rootDir);
        
        String autoSP = rootDir+File.separator+"autoUpgrade.tmp";
        // If the autoUpgrade.tmp marker exists, all build and license checks are skipped.
        if(new File(autoSP).exists()) {
        	return 1;
        }

        try {
            System.out.println("before the startDBServer..");
            System.out.println("after the startDBServer..");
        } catch (Exception e) {
            returnVal = 9;
            e.printStackTrace();
        }

        String fileName = FileConstants.ABOUT_PROPERTIES;
        int buildNumber = getBuildNumber(fileName,rootDir);
        // For example, an installed build of 12010 stops here, 11900 fails the next check, and
        // 12005 passes both.
        if (buildNumber == 12010) {
            errorMessage = "You are already in latest build";
            showErrorDialogMessage(mode, errorMessage);
        }
        
        if(buildNumber != 12010 && buildNumber<12000) {
        	errorMessage = "Please upgrade to build number - 12000 before installing this service pack";
            showErrorDialogMessage(mode, errorMessage);
        }
        
        System.getProperty("user.dir");
        // Set here, before the license condition below reads LOCALE_COUNTRY back.
        System.setProperty("LOCALE_COUNTRY", "en");
        // The license check runs only when no empowernobackup.txt file exists under rootDir.
        if(!new File(rootDir+File.separator+"empowernobackup.txt").exists() && !System.getProperty("LOCALE_COUNTRY").equalsIgnoreCase("jp")){
        	 String remDays = LicenseUtil.getInstance().getAmsRemainingdays();
             // When the AMS remaining-days value is not "false", it is parsed as a count, and a
             // value of zero or less ends the install.
             if(!remDays.equals("false")) {
             	long days = Long.parseLong(remDays);
             	if(days <= 0) {
             		errorMessage = "Your AMS license has been expired. Please Renew to upgrade";
             		if (mode!= null && mode.equals("true")) {
             			JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                 	}
                 	System.exit(-1);
             	}
             } else {
             	// When that value is "false", only evaluation users or holders of the free license
             	// type may continue.
             	if(!(LicenseUtil.getInstance().isEvaluationUser())) {
             		if(!(LicenseUtil.getInstance().getLicenseType().equals(NmsUtil.GetString("webclient.lic.free")))) {
             			errorMessage = "Unable to upgrade. Need to buy a AMS license to avail all latest features";
             			if (mode!= null && mode.equals("true")) {
                 			JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                     	}
                     	System.exit(-1);
             		}
             	}
             }
        }
        
        return 1;
    }

    public static void startDBServer() throws Exception {
        try {
            System.setProperty("startscript", "true");
            System.setProperty("LOCALE_COUNTRY", "en");
            Starter.loadSystemProperties();
            Starter.LoadJars();
            Starter.getNewServerClassInstance().startDB();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Takes name "ppm" as an example: it writes conf/ppmlog.props under server.home, loads it into
     * the LogManager, and log files then go to logs with the prefix "ppmlog-" and the suffix
     * ".txt".
     */
    static void initLog(String name) throws Exception {
        String homeDir = System.getProperty("server.home");
        Properties props = new Properties();
        props.setProperty("handlers", "com.adventnet.mfw.logging.DefaultFileHandler");
        props.setProperty("com.adventnet.mfw.logging.DefaultFileHandler.level", "INFO");

        File logFolder = new File(homeDir + "/logs");
        props.setProperty("com.adventnet.mfw.logging.DefaultFileHandler.directory", logFolder.getCanonicalPath());
        props.setProperty("com.adventnet.mfw.logging.DefaultFileHandler.prefix", name + "log-");
        props.setProperty("com.adventnet.mfw.logging.DefaultFileHandler.suffix", ".txt");
        // sets the formatter to print the log
        props.setProperty("com.adventnet.mfw.logging.DefaultFileHandler.formatter", "com.adventnet.mfw.logging.DefaultFormatter");
        FileOutputStream fos = null;
        InputStream in = null;
        try {
            // The properties are stored to disk first and then read back, because
            // LogManager.readConfiguration takes a stream.
            fos = new FileOutputStream(homeDir + "/conf/" + name + "log.props");
            props.store(fos, "Logger for " + name);
            in = new FileInputStream(homeDir + "/conf/" + name + "log.props");
            LogManager.getLogManager().readConfiguration(in);
            // After this, System.out and System.err both go through Starter.SysLogStream, with
            // true for out and false for err.
            System.setOut(new Starter.SysLogStream(true));
            System.setErr(new Starter.SysLogStream(false));

        } finally {
            if (in != null) {
                in.close();
            }
            if (fos != null) {
                fos.close();
            }
            // Set in finally, so log.enabled becomes "true" even if writing or loading the
            // configuration threw.
            System.setProperty("log.enabled", "true");
        }
    }

    /**
     * When mode is anything but "true", including null, the message is shown as HTML in a warning
     * dialog. The process exits with -1 in both branches.
     */
    private void showErrorDialogMessage(String mode, String errorMsg) {
        if (!"true".equals(mode)) {
            JEditorPane editorPane = new JEditorPane();
            editorPane.setContentType("text/html");
            editorPane.setEditable(false);
            editorPane.setOpaque(false);
            editorPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
            editorPane.setText("<html><body>"+errorMsg+"</body></html>");
            JOptionPane.showMessageDialog(null, new JScrollPane(editorPane), "Warning", JOptionPane.WARNING_MESSAGE);
            System.exit(-1);
        }
        else {
            System.exit(-1);
        }
    }

    /**
     * Selects all ServerStatus columns for rows whose STATUS matches "3"; returns null if the
     * query throws.
     */
    private static DataObject getServerStatusDO() {
        try {
            SelectQuery statusSQ = new SelectQueryImpl(new Table("ServerStatus"));
            statusSQ.addSelectColumn(new Column("ServerStatus", "*"));
            Criteria statusCriteria = new Criteria(new Column("ServerStatus", "STATUS"), "3", 0);
            statusSQ.setCriteria(statusCriteria);
            DataObject statusDO = DataAccess.get(statusSQ);
            return statusDO;
        } catch (Exception x) {
            x.printStackTrace();
        }
        return null;

    }

    /**
     * Reads the given file as lines of space-separated key and value pairs, so a line
     * "BUILD_NUMBER 12010" returns 12010; the rootDir argument is not read.
     */
    public static int getBuildNumber(String file,String rootDir) {
        File f = new File(file);
        if (f.exists()) {
            Hashtable hash = new Hashtable();
            try (FileInputStream fin = new FileInputStream(file)) {
                byte ch[] = new byte[fin.available()];
                fin.read(ch);
                String string = new String(ch);
                StringTokenizer st = new StringTokenizer(string, "\n"); //No I18N
                while (st.hasMoreTokens()) {
                    StringTokenizer st1 = new StringTokenizer(st.nextToken().trim(), " "); //No I18N
                    while (st1.hasMoreTokens()) {
                        // Tokens are taken two at a time as key and value, so a later duplicate
                        // key replaces the earlier one.
                        hash.put(st1.nextToken(), st1.nextToken());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new Integer((String) hash.get("BUILD_NUMBER")).intValue();
        }

        // Used only when the properties file does not exist.
        String confFile = FileConstants.CLIENT_PARAMETERS_CONF;


        XMLDataReader reader = new XMLDataReader(confFile, false);
        Vector v = reader.getRootChildNodes(); //Get the root's Children
        int buildNumber = 0;
        // Takes BUILD_NUMBER from the first element child of the root and stops there; returns 0
        // if there is no such child.
        for (int i = 0; i < v.size(); i++) {
            XMLNode node = (XMLNode) v.get(i);
            if (node.getNodeType() == 1)   //Check for Element Node
            {
                String number = ((String) node.getAttribute("BUILD_NUMBER")).trim(); //No I18N
                buildNumber = Integer.parseInt(number.trim());
                break;
            }
        }
        return buildNumber;

    }
    
}
