/*
 * Applies one-time upgrade changes by reading files under the production_backup tree and rewriting
 * live configuration files from them. updateChanges runs the steps in a fixed order. The only
 * state the steps share is NmsUtil's server role and the files they write. The role set first
 * decides whether the persistence step runs. The keystore step edits the SSL server XML backup
 * that the server XML rewrite reads next. Each step catches its own exceptions, prints the trace
 * and returns, so one failing step does not stop the later ones.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Configuration changes applied during migration:
 * 
 * 1) Initialize the ServerRole ( STANDALONE/CENTRAL/PROBE)
 * 2) Update the persistence configuration on a probe
 * 3) Update the keystore settings and the server.xml
 * 4) Create the Lee.properties file for LEE licenses
 */
public class Opm12ConfUpdation extends AbstractConfChanges {

    private static final Logger LOG = Logger.getLogger(Opm12ConfUpdation.class.getName());

    /**
     * Returns false without touching any file when the marker file empowernobackup.txt exists
     * under the root directory. Otherwise it runs every step and returns true, ignoring the
     * boolean each step reports.
     */
    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
            throws ConfUpgradeException {
        if(new File(PureUtils.rootDir + File.separator + "empowernobackup.txt").exists()){
            return false;
        }
        // Must run first, because the role it stores in NmsUtil is what the probe check on the
        // next line reads.
        intializeServerRole();
        if (NmsUtil.getServerRole() == 2)     {
            updatePersistenceProp();
        }
        // Runs before the server XML rewrite because, with HTTPS on, that rewrite reads the SSL
        // backup file this step edits in place, so the restored keystore settings carry into the
        // final server XML.
        updateKeystore();
        updateAndReplaceServerXML();
        createLEEFile();
        return true;
    }

    /**
     * Always reports the node as updated, whatever updateChanges did.
     */
    @Override
    public boolean isNodeUpdated() {
        return true;
    }

    /*
     Reads the ServerRole from the nmsInterfaces.conf XML file in the production backup.
     2 = probe, 1 = central, 0 = standalone.
     */
    private void intializeServerRole() {

        // When the file can't be read, the empty Properties gives a null serverRole that matches
        // neither class name, so the role falls through to standalone.
        Properties p = loadInterfacesList();

        String serverRoleImpl = p.getProperty("serverRole");
        if ("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(serverRoleImpl)) {
            LOG.info("Opm12ConfUpdateion ServerRole :::: OpManager Probe");
            NmsUtil.setServerRole(2);
        } else if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)) {
            LOG.info("Opm12ConfUpdateion ServerRole :::: OpManager Central");
            NmsUtil.setServerRole(1);
        } else {
            LOG.info("Opm12ConfUpdateion ServerRole :::: OpManager StandAlone");
            NmsUtil.setServerRole(0);
        }
    }

    /**
     * Merges into one Properties the attributes of each direct child of the root whose node type
     * is 1. If two children share an attribute name, the later one overwrites the earlier. On any
     * read error it prints the trace and returns whatever was collected so far, possibly nothing.
     */
    public Properties loadInterfacesList() {
        String nmsIfcConfFile = PureUtils.rootDir + "production_backup"
                + File.separator + "conf" + File.separator + "nmsInterfaces.conf";
        Properties interfacesList = new Properties();
        try {
            interfacesList = new Properties();
            XMLDataReader xmlReader = new XMLDataReader(nmsIfcConfFile, false);
            Vector children = xmlReader.getRootChildNodes();
            Enumeration childEnum = children.elements();
            while (childEnum.hasMoreElements()) {
                XMLNode node = (XMLNode) childEnum.nextElement();
                if (node.getNodeType() == 1) {
                    Hashtable attrs = node.getAttributeList();
                    if (attrs != null) {
                        Enumeration keyEnum = attrs.keys();
                        while (keyEnum.hasMoreElements()) {
                            String key = (String) keyEnum.nextElement();
                            interfacesList.put(key, ((String) attrs.get(key)));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return interfacesList;
    }

    /**
     * Inserts a SeqGenStartValue configuration into the live persistence configuration, using the
     * startID from the backed-up NOC server details. It copies the file line by line into a
     * temporary _rem.xml, then deletes the original and renames the copy onto it. Returns false
     * with no change when no startID is found or the temporary file already exists.
     */
    private boolean updatePersistenceProp() {
        try {
            String batchStartID = loadNOCServerDetails().getProperty("startID");
            LOG.info("Opm12ConfUpdateion batchStartID :::: " + batchStartID);
            if (batchStartID == null) {
                return false;
            }
            // Read the old file and add the sequence start value
            FileInputStream fis = null;
            FileOutputStream fos = null;
            BufferedReader in = null;
            PrintWriter out = null;
            try {
                String srcFilePath = PureUtils.rootDir + File.separator
                        + "conf" + File.separator
                        + "Persistence"
                        + File.separator
                        + "persistence-configurations.xml";
                String destFilePath = PureUtils.rootDir + File.separator
                        + "conf" + File.separator
                        + "Persistence"
                        + File.separator + "persistence-configurations_rem.xml";
                File srcFile = new File(srcFilePath);
                File destFile = new File(destFilePath);
                // createNewFile returns false if persistence-configurations_rem.xml is already
                // there, which stops the step before anything is copied.
                boolean destCreated = destFile.createNewFile();
                if (!destCreated) {
                    return false;
                }
                fis = new FileInputStream(srcFile);
                in = new BufferedReader(new InputStreamReader(fis));
                fos = new FileOutputStream(destFile);
                out = new PrintWriter(fos);
                String thisLine = "";
                String endLineToCheck = "&customer-config;";
                while ((thisLine = in.readLine()) != null) {
                    // Example: startID 5000 and a line reading "  &customer-config;" produce the
                    // configuration line with value ="5000" and then the original line. The match
                    // uses trimmed text and ignores case. If no such line exists, the file is
                    // copied unchanged and still swapped in.
                    if (thisLine.trim().equalsIgnoreCase(endLineToCheck)) {    // insert the sequence start value before the customer config
                        out.println("\t <configuration name =\"SeqGenStartValue\" value =\""+ batchStartID +"\"/>");
                    }
                    out.println(thisLine);
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                // The copy replaces the original only after both streams are flushed and closed,
                // so the rename works on a fully written file.
                srcFile.delete();
                destFile.renameTo(srcFile);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Reads only the first CustomerDetails element. startID is set only when both its CustomerName
     * and startID attributes are non-empty, so a blank customer name suppresses the start value.
     * Any failure, including a file with no CustomerDetails element, leaves the returned
     * Properties empty.
     */
    private static Properties loadNOCServerDetails() {
        Properties props = new Properties();
        try {
            String fileName = PureUtils.rootDir + "production_backup"
                    + File.separator + "conf"
                    + File.separator + "NOCServerDetails.xml";
            File file = new File(fileName);
            Element root = XmlParseUtil.getXmlDocument(file);
            if (root == null) {
                return props;
            }
            NodeList custInfoList = root.getElementsByTagName("CustomerDetails");
            Node customerNode = custInfoList.item(0);
            if (customerNode.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) customerNode;
                String customerName = element.getAttribute("CustomerName");
                String startID = element.getAttribute("startID");
                if ((customerName != null) && !((customerName.equals("")))) {
                    if ((startID != null) && (!startID.equals(""))) {
                        props.setProperty("startID", startID);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return props;
    }

    /**
     * Creates an empty Lee.properties in the conf directory when three checks pass: the license
     * root is License or AdventNetLicense, the first Product element's Name matches the expected
     * product string ignoring case, and its Type is exactly LEE. An existing Lee.properties is
     * left as it is and the method returns false.
     */
    private boolean createLEEFile() {
        try {
            String licensePath = PureUtils.rootDir + File.separator + "classes" + File.separator + "AdventNetLicense.xml";
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are turned off before the license file is
            // parsed.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(licensePath);
            Element rootNode = doc.getDocumentElement();
            String rootElement = rootNode.getTagName();
            if ((rootElement != null) && (("License".equals(rootElement)) || ("AdventNetLicense".equals(rootElement)))) {
                Element ele = (Element) doc.getElementsByTagName("Product").item(0);
                String productName = ele.getAttribute("Name");
                LOG.info("Opm12ConfUpdation productName :::: " + productName);
                if ((productName != null) && (productName.equalsIgnoreCase("AdventNet CalvoDex OpManager"))) {
                    String edition = ele.getAttribute("Type");
                    LOG.info("Opm12ConfUpdation edition :::: " + edition);
                    // This Type test is case-sensitive, unlike the Name test above. DOM
                    // getAttribute gives an empty string for a missing attribute, and that also
                    // fails the test.
                    boolean leeEnabled = ((edition != null)  && (edition.equals("LEE")));
                    if (leeEnabled) {
                        String filePath = FileConstants.CONF_DIR + "Lee.properties";
                        File file = new File(filePath);
                        if (file.exists()) {
                            return false;
                        }
                        LOG.info("Opm12ConfUpdation Lee.properties created successfully");
                        file.createNewFile();
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void revert(ConfNode node, File productConfHome, File productHome, File backupDir, int build)
            throws ConfUpgradeException {
    }

    /**
     * Edits the SSL server XML backup in place, and only when HTTPS is enabled. Lines holding the
     * default keystorePass get the password taken from the previous installation's server.xml. The
     * keystoreFile entry naming OPMTrans.key is pointed at the truststore path instead. Nothing is
     * written when the old password is missing or is still the default.
     */
    private boolean updateKeystore() {
        PrintWriter pw = null;
        try {
            boolean isHttps = OpmStartupUtil.getInstance().isHttpsEnabled();
            LOG.info("Opm12ConfUpdateion isHttps :::: " + isHttps);
            if (!isHttps) {
                return false;
            }
            String tobeReplaced = getKeystorePassword();
            LOG.info("Opm12ConfUpdateion keystore password found :::: " + (tobeReplaced != null));
            // getKeystorePassword returns the value already wrapped in double quotes, so the
            // comparison with the default includes those quotes.
            if (tobeReplaced == null || tobeReplaced.equals("\"opmanager\"")) {
                return false;
            }
            String pattern = "keystorePass=\"opmanager\"";
            String destFileName = FileConstants.SSL_SEREVR_XML_BKP;
            File destFile = new File(destFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(destFileName)));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            String keyStoreFile = "keystoreFile=\"./conf/OPMTrans.key\"";
            String keyStoreFilePath = "\"./conf/OpManager.truststore\"";
            LOG.info("Opm12ConfUpdateion keyStoreFilePath :::: " + keyStoreFilePath);
            while ((line = reader.readLine()) != null) {
                if (line.indexOf(pattern) != -1) {
                    // Only the first occurrence on a line is replaced. Example: a line of the form
                    // a keystorePass=<default> b, with tobeReplaced equal to abc in quotes,
                    // becomes a keystorePass="abc" b.
                    line = line.substring(0, line.indexOf(pattern)) + "keystorePass=" + tobeReplaced + line.substring(line.indexOf(pattern) + pattern.length(), line.length());
                }
                if (line.indexOf(keyStoreFile) != -1) {
                    line = line.substring(0, line.indexOf(keyStoreFile)) + "keystoreFile=" + keyStoreFilePath + line.substring(line.indexOf(keyStoreFile) + keyStoreFile.length(), line.length());
                }
                buffer.append(line);
                buffer.append("\n");
            }
            reader.close();
            // The whole rewritten content is held in memory and then written back over the same
            // file it was read from.
            pw = new PrintWriter(new BufferedWriter(new FileWriter(destFile)));
            pw.println(buffer.toString());
            pw.flush();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if (pw != null){
                pw.close();
            }
        }
        return false;
    }

    /**
     * Scans the backed-up server.xml for keystorePass="..." and keeps the last value found, or
     * returns null when there is none. Lines containing <!-- or --> are skipped, so a connector
     * commented out on a single line is ignored. Example: keystorePass="abc" yields abc wrapped in
     * double quotes.
     */
    private String getKeystorePassword() {
        String line = null;
        String password = null;
        try {
            String srcFileName = PureUtils.rootDir + "production_backup" + File.separator + "tomcat" + File.separator + "conf" + File.separator + "server.xml";
            File srcFile = new File(srcFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile)));
            Pattern pattern = Pattern.compile("keystorePass=\"([^\"]*)\"");            
            while ((line = reader.readLine()) != null) {
                if ((line != null) && (!line.contains("<!--")) && (!line.contains("-->"))) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        password = matcher.group(1);
                    }
                }
            }
            reader.close();
            // The quotes are added here so the caller can splice the value directly after
            // keystorePass=.
            password = (password != null) ? "\"" + password + "\"" : password;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return password;
    }

    /**
     * Builds the live server XML from either the SSL or the plain backup, chosen by the HTTPS
     * setting. Placeholder text in it is replaced with values from the backed-up Ports.properties.
     * The destination is deleted and recreated, then filled from the in-memory buffer.
     */
    private boolean updateAndReplaceServerXML() {
        PrintWriter pw = null;
        try {
            boolean isHttps = OpmStartupUtil.getInstance().isHttpsEnabled();
            File srcFile = new File((isHttps) ? FileConstants.SSL_SEREVR_XML_BKP : FileConstants.SEREVR_XML_BKP);
            File destFile = new File(FileConstants.SERVER_XML);
            Properties props = loadPortProps();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile)));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                String finalLine = null;
                // Each property key is used as literal text to search for, and only its first
                // occurrence on the line is replaced by the key's value. Example: with
                // WEBSERVER_PORT=8060, port="WEBSERVER_PORT" becomes port="8060".
                for (Object key : props.keySet()) {
                    String pattern = (String) key;
                    String tobeReplaced = (String) props.get(pattern);
                    if (line.indexOf(pattern) != -1) {
                        line = line.substring(0, line.indexOf(pattern)) + tobeReplaced + line.substring(line.indexOf(pattern) + pattern.length(), line.length());
                    }
                }
                if (finalLine == null) {
                    finalLine = line;
                }
                buffer.append(finalLine);
                buffer.append("\n");
            }
            reader.close();
            if (destFile.exists()) {
                destFile.delete();
            }
            destFile.createNewFile();
            pw = new PrintWriter(new BufferedWriter(new FileWriter(destFile)));
            pw.println(buffer.toString());
            pw.flush();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if (pw != null){
                pw.close();
            }
        }
        return false;
    }

    public Properties loadPortProps() {
        String confFilePath = PureUtils.rootDir + File.separator+ "production_backup" + File.separator + "conf" + File.separator + "Ports.properties";
        Properties tempProp = new Properties();
        try {
            tempProp.load(new FileInputStream(new File(confFilePath)));
            String port = tempProp.getProperty("WEBSERVER_PORT", "80");
            String host = tempProp.getProperty("SERVER_HOST", "0.0.0.0");
            tempProp.setProperty("WEBSERVER_PORT", port);
            tempProp.setProperty("SERVER_HOST", host);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tempProp;
    }
}
