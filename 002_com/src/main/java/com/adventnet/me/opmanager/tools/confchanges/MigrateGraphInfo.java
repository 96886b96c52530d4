/*
 * Converts graph definitions from an XML file into two row-data documents, GraphInfoData.xml and
 * GraphToPollMap.xml, and registers them in conf-files.xml. updateChanges drives the run in a
 * fixed order. It loads the vendor lookup from enterprise.txt, opens a JDBC connection and reads
 * the category file. It then has createGraphInfoData write categories, graphs, add-on monitor
 * links and their mappings. Graphs are grouped per vendor in a Swing tree whose user objects
 * collect threshold, poll-map and graph elements until printTree appends them. All ID counters and
 * lookup lists are instance fields that are never reset, so a second run on the same instance
 * continues numbering where the first stopped.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.devicetype.DevicePackageMigration;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Runs once per upgrade as a configuration change. Methods must run in the order updateChanges
 * uses, because each section reads lists, maps and counters filled by the sections before it.
 */
public class MigrateGraphInfo extends AbstractConfChanges implements DBMigrationIfc {
    private Document doc = null;
    private Connection dbCon = null;
    /**
     * The order is fixed: addGraphNode reads these tag names by index 0 to 12, so inserting or
     * reordering entries changes which value lands in which attribute.
     */
    private String[] graphAttrArr = {"name", "Description", "YAXISTEXT", "DISPLAYNAME", "Vendor", "Monitor", "type", "oid", "interval", "timeAvg", "DIAGNOSTICNAME", "GROUPNAME", "SaveAbsolutes"};
    /**
     * Lower-cased graph type names. The list position is used as the zero-based graphtypeid, so
     * the first type seen gets id 0.
     */
    ArrayList graphTypeList = new ArrayList();
    /**
     * Protocol names in first-seen order. The list position plus one is the protocolid, so the
     * first protocol gets id 1.
     */
    ArrayList protocolList = new ArrayList();
    /**
     * Vendor names shared by addMonitorID and migrateMO, so both write the same one-based vendorid
     * for a given name. It is also handed to DevicePackageMigration at the end of the run.
     */
    ArrayList vendorList = new ArrayList();
    /**
     * Category names in the order they appear in the category file. Position plus one is the
     * CATEGORYID, used both in addCategoryDetails and in addCategoryVsStandardMap.
     */
    ArrayList categoryList = new ArrayList();
    /**
     * Standard names in first-seen order. Position plus one is the standardid written to
     * STANDARDDETAILS and STANDARDGRAPHDETAILS.
     */
    ArrayList standardList = new ArrayList();
    /**
     * Key-to-vendor-name pairs loaded from enterprise.txt. A graph's Vendor text, or a managed
     * object's TYPE, is looked up here. A hit selects the vendor path; a miss selects the standard
     * path.
     */
    Properties enterprise_prps = new Properties();
    /**
     * Each counter is read through a post-increment getter, so its first returned ID is 1.
     */
    int groupID = 1, graphID = 1, nodeID = 1, thresholdID = 1, moID = 1, addOnMonitorID = 1;
    /**
     * Set from isPolledDataCreated. Together with a non-null dbCon, it gates the PolledData lookup
     * for each graph.
     */
    private boolean polledDataCreated = false;

    /**
     * Second output document. updateChanges creates its GRAPHTOPOLLMAPS root before generation
     * starts, because addGraphNode, migrateMO and printTree append to it.
     */
    Document graphPollMapDoc = null;
    /**
     * Maps each graph's Name attribute to Properties holding its numeric id and interval. A
     * repeated name keeps only the last graph's values.
     */
    HashMap graphNameVsIDMap = new HashMap();
    /**
     * Name-to-OID pairs written as OTHEROIDDETAILS rows for the graph named Win-MemoryUtilization.
     */
    static final Hashtable RAMPDNAMEANDOID = new Hashtable();
    /**
     * Name-to-OID pairs written as OTHEROIDDETAILS rows for the graph named DiskUtilization.
     */
    static final Hashtable HARDDISKPDNAMEANDOID = new Hashtable();
    /**
     * Monitor name to a list of graph ID strings for the first add-on vendor. addMonitorID fills
     * it and addMSExchangeDetails turns it into rows. adData and mssqlData follow the same pattern
     * for the other two.
     */
    private HashMap exchangeData = new HashMap();
    private HashMap adData = new HashMap();
    private HashMap mssqlData = new HashMap();
    String homeDir;
    /**
     * Category name to the text of its MAPNAME element, filled by getCategoryList. cateVsPoll
     * holds the POLLINGOBJECT text in the same way.
     */
    Properties cateVsMap = new Properties();
    Properties cateVsPoll = new Properties();

    static {
        RAMPDNAMEANDOID.put("hrStorageType_RAM", ".1.3.6.1.2.1.25.2.3.1.2");
        RAMPDNAMEANDOID.put("hrStorageUsed_RAM", ".1.3.6.1.2.1.25.2.3.1.6");
        RAMPDNAMEANDOID.put("hrStorageAllocationUnits_RAM", ".1.3.6.1.2.1.25.2.3.1.4");
        HARDDISKPDNAMEANDOID.put("hrStorageType", ".1.3.6.1.2.1.25.2.3.1.2");
        HARDDISKPDNAMEANDOID.put("hrStorageAllocationUnits", ".1.3.6.1.2.1.25.2.3.1.4");
    }

    /**
     * Entry point that takes no ConfNode. It uses the working directory as product home and passes
     * a null node. updateChanges replaces the conf directory it is given with
     * FileConstants.CONF_DIR. Any exception is printed and not propagated.
     */
    public void executeUpdate(Hashtable args) {
        try {
            String homeDir = System.getProperty("user.dir");
            File productHome = new File(homeDir);
            File productConfHome = new File(homeDir);
            File backupDir = new File(FileConstants.CONF_BACKUP_DIR);
            ConfNode node = null;
            updateChanges(node, productConfHome, productHome, backupDir);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void executeRevert(Hashtable args) {

    }

    /**
     * Steps run in dependency order. Vendor lookup and the conf-files entry come first. The
     * connection and PolledData check come next, because graph rows consult them. The category
     * list is read before createGraphInfoData, because category rows and category-vs-standard rows
     * index into it. The DevicePackageMigration call comes last, since it receives the maps and
     * lists filled during generation. Returns false only when an exception escapes to this level.
     * A connection failure is caught separately, so the run continues with dbCon null and no
     * poll-map rows.
     */
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        try {
            homeDir = productHome.toString();
            productConfHome = new File(FileConstants.CONF_DIR);
            String enterprise_file = FileConstants.CONF_DIR + "enterprise.txt";
            enterprise_prps = loadFile(enterprise_file);
            addEntryInConf_Files(productConfHome.toString());
            try {
            	dbCon = getDatabaseConnection();
            } catch (Exception exps) {
                exps.printStackTrace();
            }
            polledDataCreated = isPolledDataCreated();
            String srcFile = FileConstants.CONF_DIR + "opmanager_graphInfo.xml";
            Document confDataDoc = null;
            graphPollMapDoc = XmlUtil.createDocument();
            Element rtElt = graphPollMapDoc.createElement("GRAPHTOPOLLMAPS");
            graphPollMapDoc.appendChild(rtElt);
            String uri = FileConstants.CONF_DO_DIR + "GraphInfoData.xml";
            String confDataDocPath = replaceBackSlash(uri);
            uri = FileConstants.CONF_DO_DIR + "GraphToPollMap.xml";
            String graphPollMapDocPath = replaceBackSlash(uri);
            srcFile = replaceBackSlash(srcFile);
            doc = XmlUtil.createDocument(srcFile);
            MigrateGraphAndPollInfo.getInstance(polledDataCreated).backUpChangedFiles();
            String categoryFile = FileConstants.CONF_DIR + "opmanager_categoryInfo.xml";
            categoryFile = replaceBackSlash(categoryFile);
            categoryList = getCategoryList(com.adventnet.me.opmanager.server.util.XmlUtil.createDocument(categoryFile));
            confDataDoc = createGraphInfoData(doc);
            com.adventnet.me.opmanager.server.util.XmlUtil.saveDocument(confDataDoc, confDataDocPath);
            com.adventnet.me.opmanager.server.util.XmlUtil.saveDocument(graphPollMapDoc, graphPollMapDocPath);
            MigrateGraphAndPollInfo.getInstance(polledDataCreated).saveDocument();
            MigrateGraphAndPollInfo.getInstance(polledDataCreated).migratePolledDataCPUAndMemoryUtilization();
            new DevicePackageMigration().migrate(productHome.toString(), graphNameVsIDMap, categoryList, enterprise_prps, vendorList);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Parses simple key=value lines. The file is split on newlines, then each line on '=', and
     * both parts are trimmed, so a trailing carriage return is dropped. Any exception, including a
     * missing file or a line without '=', stops parsing. The properties read up to that point are
     * returned.
     */
    private Properties loadFile(String fileName) {
        Properties props = new Properties();
        try {
            FileInputStream fin = new FileInputStream(fileName);
            byte[] ch = new byte[fin.available()];
            fin.read(ch);
            String str = new String(ch);
            StringTokenizer st = new StringTokenizer(str, "\n");
            StringTokenizer st1;
            String key, value;
            while (st.hasMoreTokens()) {
                st1 = new StringTokenizer(st.nextToken(), "=");

                while (st1.hasMoreTokens()) {
                    key = st1.nextToken().trim();
                    value = st1.nextToken().trim();
                    props.setProperty(key, value);
                }
            }
        } catch (Exception e) {
            System.out.println("File not found");
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Returns true only when a connection exists and the count query on PolledData runs without
     * error, which shows that table can be queried. The count itself is never read. Any exception,
     * including a missing table, yields false.
     */
    public boolean isPolledDataCreated() {
        Statement stmt = null;
        try {

            if (this.dbCon == null) {
                return false;
            }
            stmt = this.dbCon.createStatement();
            if (stmt == null) {
                return false;
            }

            stmt.executeQuery("SELECT COUNT(*) from PolledData");
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqe) {
                System.err.println("Error has occurred while we update the datbase " + sqe.getMessage());
                sqe.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Debug dump to standard output of an element's name and attributes. For an element with
     * children, its open and close tags are printed together, and the child elements follow after
     * them. The result is a flat listing rather than nested markup, and text content is not
     * printed.
     */
    public void printXmlDoc(Element node) {

        System.out.print("<" + node.getNodeName() + " ");
        NamedNodeMap attrList = node.getAttributes();
        int attrLength = attrList.getLength();
        for (int i = 0; i < attrLength; i++) {
            Node attrNode = attrList.item(i);
            System.out.print(attrNode.getNodeName() + "=" + attrNode.getNodeValue() + " ");
        }
        if (node.hasChildNodes()) {
            System.out.println(">");
            System.out.println("</" + node.getNodeName() + ">");
        } else {
            System.out.println("/>");
        }
        Node childNode;
        Element childElt;
        if (node.hasChildNodes()) {
            NodeList childNodeList = node.getChildNodes();
            int childCount = childNodeList.getLength();
            for (int i = 0; i < childCount; i++) {
                childNode = childNodeList.item(i);
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    childElt = (Element) childNode;
                    printXmlDoc(childElt);
                }
            }
        }
    }

    /**
     * Walks only the direct CATEGORY children of the root, adding each Name attribute in document
     * order, so a category's position fixes its ID. For MAPNAME and POLLINGOBJECT child elements,
     * the first text child found is stored in cateVsMap or cateVsPoll under the category name. A
     * repeated category name is listed twice, and its later values overwrite the earlier ones.
     */
    private ArrayList getCategoryList(Document catdoc) {
        ArrayList catList = new ArrayList();
        NodeList catNodeList = catdoc.getDocumentElement().getChildNodes();
        int length = catNodeList.getLength();
        Element catNode;
        String catgeory;
        NodeList propertyList;
        for (int i = 0; i < length; i++) {
            if (catNodeList.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            catNode = (Element) catNodeList.item(i);
            if (!catNode.getNodeName().equals("CATEGORY")) {
                continue;
            }
            catgeory = catNode.getAttribute("Name");
            catList.add(catgeory);
            Node propertyNode;
            String propertyName, propertyValue;
            NodeList valueList;
            propertyList = catNode.getChildNodes();
            for (int j = 0; j < propertyList.getLength(); j++) {
                propertyNode = propertyList.item(j);
                if (propertyNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                propertyName = propertyNode.getNodeName();
                if (!propertyName.equals("MAPNAME") && !propertyName.equals("POLLINGOBJECT")) {
                    continue;
                }
                valueList = propertyNode.getChildNodes();
                for (int k = 0; k < valueList.getLength(); k++) {
                    Node valueNode = valueList.item(k);
                    if (valueNode.getNodeType() == Node.TEXT_NODE) {
                        propertyValue = valueNode.getNodeValue();
                        if (propertyName.equals("MAPNAME")) {
                            cateVsMap.setProperty(catgeory, propertyValue);
                        } else {
                            cateVsPoll.setProperty(catgeory, propertyValue);
                        }
                        break;
                    }

                }
            }
        }
        return catList;
    }

    /**
     * Adds ConfFile entries for the two generated documents and two device package files. If any
     * existing ConfFile url already contains GraphInfoData.xml, the method returns without
     * changes, so rerunning the upgrade does not duplicate the four entries. The productConfHome
     * argument is not read; the path comes from FileConstants.CONF_DO_DIR.
     */
    public void addEntryInConf_Files(String productConfHome) {
        String confFilePath = FileConstants.CONF_DO_DIR + "conf-files.xml";
        confFilePath = replaceBackSlash(confFilePath);
        try {
            Document confDoc = com.adventnet.me.opmanager.server.util.XmlUtil.createDocument(confFilePath);
            NodeList confFileList = confDoc.getElementsByTagName("ConfFile");
            int length = confFileList.getLength();
            for (int i = 0; i < length; i++) {
                Element tempElt = (Element) confFileList.item(i);
                if (tempElt.getAttribute("url").indexOf("GraphInfoData.xml") != -1) {
                    return;
                }
            }
            Element graphInfoData = confDoc.createElement("ConfFile");
            graphInfoData.setAttribute("url", "conf/do/GraphInfoData.xml");
            graphInfoData.setAttribute("handlerclass", "com.adventnet.cis.xml.CISPopulationHandler");
            Element graphPollMap = confDoc.createElement("ConfFile");
            graphPollMap.setAttribute("url", "conf/do/GraphToPollMap.xml");
            graphPollMap.setAttribute("handlerclass", "com.adventnet.cis.xml.CISPopulationHandler");
            Element deviceTypeInfoData = confDoc.createElement("ConfFile");
            deviceTypeInfoData.setAttribute("url", "conf/do/DevicePackages.xml");
            deviceTypeInfoData.setAttribute("handlerclass", "com.adventnet.cis.xml.CISPopulationHandler");
            Element shareInfoData = confDoc.createElement("ConfFile");
            shareInfoData.setAttribute("url", "conf/do/DeviceTemplateShare.xml");
            shareInfoData.setAttribute("handlerclass", "com.adventnet.cis.xml.CISPopulationHandler");
            confDoc.getDocumentElement().appendChild(graphInfoData);
            confDoc.getDocumentElement().appendChild(graphPollMap);
            confDoc.getDocumentElement().appendChild(deviceTypeInfoData);
            confDoc.getDocumentElement().appendChild(shareInfoData);
            com.adventnet.me.opmanager.server.util.XmlUtil.saveDocument(confDoc, confFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error has occurred while updating " + confFilePath);
        }

    }

    /**
     * Section order matters. addGraphDetails fills the three add-on monitor maps through
     * addMonitorID, and the three later add*Details calls read those maps. A failure in one
     * section is printed and stops the remaining sections, and the partly built document is still
     * returned.
     */
    private Document createGraphInfoData(Document graphInfoDoc) {

        Document graphInfoData = null;
        try {
            graphInfoData = XmlUtil.createDocument();
            Element rootElt = graphInfoData.createElement("GRAPHINFO-DATA");
            graphInfoData.appendChild(rootElt);
            addCategoryDetails(rootElt, graphInfoDoc);
            addGraphDetails(rootElt, graphInfoDoc);
            addMSExchangeDetails(rootElt, graphInfoDoc);
            addADDetails(rootElt, graphInfoDoc);
            addMSSQLDetails(rootElt, graphInfoDoc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return graphInfoData;
    }

    /**
     * Writes one CategoryDefinition per category, with CATEGORYID equal to list position plus one.
     * For example, the third category gets CategoryDefinition.CATEGORYID:3. MAPDISPLAY falls back
     * to the category name itself when getMapDisplay has no plural for it. Categories listed in
     * statuspollintervals.conf can also get a CustomCategory child and a CategoryPollInterval row
     * carrying the same ID.
     */
    private void addCategoryDetails(Element rootElt, Document graphInfoDoc) throws Exception {
        Map categoryData = getCategoryData();
        Properties mapDisplay = getMapDisplay();
        NodeList graphNodeList = graphInfoDoc.getDocumentElement().getChildNodes();
        Document graphInfoDataDoc = rootElt.getOwnerDocument();
        CategoryObject cateObj = null;
        for (int i = 0; i < categoryList.size(); i++) {
            String category = (String) categoryList.get(i);
            Element categoryElm = graphInfoDataDoc.createElement("CategoryDefinition");
            categoryElm.setAttribute("CATEGORYID", "CategoryDefinition.CATEGORYID:" + String.valueOf(i + 1));
            categoryElm.setAttribute("CATEGORYNAME", category);
            categoryElm.setAttribute("MAPNAME", cateVsMap.getProperty(category));
            categoryElm.setAttribute("POLICYNAME", cateVsPoll.getProperty(category));
            categoryElm.setAttribute("MAPDISPLAY", mapDisplay.getProperty(category, category));
            graphInfoDataDoc.getDocumentElement().appendChild(categoryElm);
            if ((cateObj = (CategoryObject) categoryData.get(category)) != null) {
                if (cateObj.isCustom == true) {
                    categoryElm.appendChild(graphInfoDataDoc.createElement("CustomCategory"));
                }
                if (cateObj.isPollEnabled == true) {
                    Element pollElm = graphInfoDataDoc.createElement("CategoryPollInterval");
                    pollElm.setAttribute("CATEGORYID", "CategoryDefinition.CATEGORYID:" + String.valueOf(i + 1));
                    pollElm.setAttribute("POLLINTERVAL", Integer.toString(cateObj.pollInterval));
                    graphInfoDataDoc.getDocumentElement().appendChild(pollElm);
                }
            }
        }
    }

    /**
     * Gives a custom graph Monitor text Custom and Vendor text Unknown. The new elements go after
     * existing children, so a lookup by tag name still returns any Vendor element the graph
     * already had.
     */
    public void addVendorMonitor(Element graphNode) {
        Document graphInfoDoc = graphNode.getOwnerDocument();
        Element monitorNode = graphInfoDoc.createElement("Monitor");
        Text monitorText = graphInfoDoc.createTextNode("Custom");
        monitorNode.appendChild(monitorText);
        graphNode.appendChild(monitorNode);
        Element vendorNode = graphInfoDoc.createElement("Vendor");
        Text vendorText = graphInfoDoc.createTextNode("Unknown");
        vendorNode.appendChild(vendorText);
        graphNode.appendChild(vendorNode);
    }


    /**
     * For each top-level graph element, the vendor tree node is chosen from the unmodified
     * element. The element is then passed through MigrateGraphAndPollInfo.migrateGraphInfo, and
     * the returned element is written by addGraphNode. After all graphs, migrateMO runs before
     * printTree. If migrateMO throws, this catch skips printTree, so the per-vendor lists are
     * never appended.
     */
    private void addGraphDetails(Element rootElt, Document graphInfoDoc) {
        try {
            TreeUserObject rootUserObj = new TreeUserObject("Root", 0);
            DefaultMutableTreeNode groupTree = new DefaultMutableTreeNode(rootUserObj);
            NodeList graphNodeList = graphInfoDoc.getDocumentElement().getChildNodes();
            Document graphInfoDataDoc = rootElt.getOwnerDocument();
            Element graphNode;
            DefaultMutableTreeNode vendorNode;
            int length = graphNodeList.getLength();
            int gid = -1;
            for (int i = 0; i < length; i++) {
                if (graphNodeList.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                graphNode = (Element) graphNodeList.item(i);
                if (graphNode.getNodeName().equals("CUSTOMGRAPH")) {
                    addVendorMonitor(graphNode);
                }
                vendorNode = addGraphTreeInfo(graphNode, groupTree);
                graphNode = MigrateGraphAndPollInfo.getInstance(polledDataCreated).migrateGraphInfo(graphNode);
                addGraphNode(graphNode, rootElt, graphInfoDataDoc, vendorNode);
            }
            migrateMO(graphInfoDataDoc, graphPollMapDoc);
            printTree(rootElt, groupTree, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This getter and the similar ones that follow return the current counter and then increment
     * it, giving 1, 2, 3 and so on.
     */
    private int getGroupID() {
        return groupID++;
    }

    private int getGraphID() {
        return graphID++;
    }

    private int getThresholdID() {
        return thresholdID++;
    }

    private int getMOID() {
        return moID++;
    }

    private int getAddOnMonitorID() {
        return addOnMonitorID++;
    }

    /**
     * Returns the tree node for the graph's Vendor text, creating and attaching it under the root
     * with a fresh group ID on first sight. Graphs with the same vendor text share one node and
     * its user object's lists.
     */
    private DefaultMutableTreeNode addGraphTreeInfo(Element graphNode, DefaultMutableTreeNode groupTree) throws Exception {
        DefaultMutableTreeNode treeVendorNode = null;
        try {
            Element vendorNode = (Element) graphNode.getElementsByTagName("Vendor").item(0);
            String vendor = getTextNodeValue(vendorNode);
            ArrayList list = null;
            TreeUserObject tvo = null;
            if ((treeVendorNode = isVendorFound(groupTree, vendor)) == null) {
                tvo = new TreeUserObject(vendor, getGroupID());
                treeVendorNode = new DefaultMutableTreeNode(tvo);
                groupTree.add(treeVendorNode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return treeVendorNode;
    }

    /**
     * Searches only direct children. Each child's toString() comes from its user object, because
     * DefaultMutableTreeNode delegates to it. Returns null when no child matches.
     */
    private DefaultMutableTreeNode isVendorFound(DefaultMutableTreeNode node, String name) {
        int childCount = node.getChildCount();
        DefaultMutableTreeNode childNode;
        for (int i = 0; i < childCount; i++) {
            childNode = (DefaultMutableTreeNode) node.getChildAt(i);
            if (childNode.toString().equals(name)) {
                return childNode;
            }
        }
        return null;
    }

    private int getNodeId() {
        return nodeID++;
    }

    /**
     * Recurses from the root to the vendor leaves. At each leaf, it appends the user object's
     * collected elements: diagnostics for graphs carrying a diagnosticName attribute, the
     * IndexColumn and ThresholdList entries, and every GRAPHTOPOLLMAP list into graphPollMapDoc.
     * Elements already in the document are moved to its end rather than copied, because DOM
     * appendChild first detaches a node from its parent.
     */
    private void printTree(Element rootElt, DefaultMutableTreeNode node, int tab) {
        if (node.isLeaf()) {
            TreeUserObject tuo = (TreeUserObject) node.getUserObject();
            if (tuo.getGraphList() != null) {
                ArrayList graphList = tuo.getGraphList();
                Document graphInfoDataDoc = rootElt.getOwnerDocument();
                Element diagnosticNode = null;
                Element graphNode = null;
                int length = graphList.size();
                for (int i = 0; i < length; i++) {
                    graphNode = (Element) graphList.get(i);
                    if (graphNode.hasAttribute("diagnosticName")) {
                        diagnosticNode = graphInfoDataDoc.createElement("GRAPHDIAGNOSTICS");
                        diagnosticNode.setAttribute("graphid", graphNode.getAttribute("graphid"));
                        diagnosticNode.setAttribute("diagnosticname", graphNode.getAttribute("diagnosticName"));
                        rootElt.appendChild(diagnosticNode);
                    }
                }
            }
            if (tuo.isKeyFound("IndexColumn")) {
                ArrayList indexColList = (ArrayList) tuo.getValueForKey("IndexColumn");
                addGraphNodeData(rootElt.getOwnerDocument(), indexColList);
            }
            if (tuo.isKeyFound("ThresholdList")) {
                ArrayList thresholdList = (ArrayList) tuo.getValueForKey("ThresholdList");
                addGraphNodeData(rootElt.getOwnerDocument(), thresholdList);
            }
            Hashtable graphPollHash = (Hashtable) tuo.getValueForKey("GraphPollMap");
            for (Enumeration en = graphPollHash.keys(); en.hasMoreElements();) {
                ArrayList graphPollMapList = (ArrayList) graphPollHash.get(en.nextElement());
                addGraphNodeData(graphPollMapDoc, graphPollMapList);
            }

        } else {
            TreeUserObject tuo = (TreeUserObject) node.getUserObject();
            tab++;
            int childCount = node.getChildCount();
            DefaultMutableTreeNode childNode;
            for (int i = 0; i < childCount; i++) {
                childNode = (DefaultMutableTreeNode) node.getChildAt(i);
                printTree(rootElt, childNode, tab);
            }
        }
    }

    /**
     * Appends each list element to the document root. It expects every element to belong to that
     * document; an element created by another document makes appendChild throw.
     */
    public void addGraphNodeData(Document graphInfoDataDoc, ArrayList arrList) {
        int length = arrList.size();
        for (int i = 0; i < length; i++) {
            graphInfoDataDoc.getDocumentElement().appendChild((Element) arrList.get(i));
        }
    }

    /**
     * IDs are zero-based list positions after lower-casing. For example, Node then node then Table
     * gives ids 0, 0 and 1. A GRAPHTYPE row is written only on first sight. A null type throws
     * here.
     */
    public int getGraphType(Document graphInfoDataDoc, String graphType) {
        graphType = graphType.toLowerCase();
        if (graphTypeList.contains(graphType)) {
            return graphTypeList.indexOf(graphType);
        } else {
            graphTypeList.add(graphType);
            int index = graphTypeList.indexOf(graphType);
            Element graphTypeNode = graphInfoDataDoc.createElement("GRAPHTYPE");
            graphTypeNode.setAttribute("graphtypeid", String.valueOf(index));
            graphTypeNode.setAttribute("graphtypename", graphType);
            graphInfoDataDoc.getDocumentElement().appendChild(graphTypeNode);
            return index;
        }
    }

    /**
     * A null protocol counts as SNMP. IDs are one-based positions, so the first protocol seen gets
     * 1. A PROTOCOLDETAILS row is written only when a protocol is first seen, so repeated calls
     * for the same protocol return the same ID without a new row.
     */
    private int getProtocolID(Document graphInfoDataDoc, String protocol) {
        String protocolStr = "SNMP";
        protocolStr = protocol;
        if (protocol == null) {
            protocolStr = "SNMP";
        }
        if (!protocolList.contains(protocolStr)) {
            protocolList.add(protocolStr);
            Element protocolNode = graphInfoDataDoc.createElement("PROTOCOLDETAILS");
            protocolNode.setAttribute("protocolid", String.valueOf(protocolList.indexOf(protocolStr) + 1));
            protocolNode.setAttribute("protocolname", protocolStr);
            graphInfoDataDoc.getDocumentElement().appendChild(protocolNode);
        }
        return protocolList.indexOf(protocolStr) + 1;
    }

    /**
     * A missing Vendor element counts as General, which gets no row. A vendor absent from
     * enterprise.txt, or the literal Lotus, takes the standard path. Three add-on vendor strings
     * only record the graph ID under its monitor name for the later add*Details passes. Any other
     * standard is registered once with a one-based ID: the SNMP vendor is named HOST-RESOURCES in
     * STANDARDDETAILS and in the category lookup. A vendor found in enterprise.txt is mapped to
     * its vendor name and linked through VENDORDETAILS and VENDORGRAPHDETAILS.
     */
    private void addMonitorID(Document graphInfoDataDoc, Element graphNode, String graphID, String monitor) throws Exception {
        String vendorStr = "General";
        if ((vendorStr = getTextNodeValue(graphNode, "Vendor")) == null) {
            vendorStr = "General";
        }
        if (vendorStr.equals("Lotus") || !enterprise_prps.containsKey(vendorStr)) {
            // A standard already registered skips registration and falls through to the
            // STANDARDGRAPHDETAILS link below.
            if (standardList.contains(vendorStr)) {
            } else {
                if (vendorStr.equals("General")) {
                    return;
                } else if (vendorStr.equals("MSExchange")) {
                    ArrayList graphList = (ArrayList) exchangeData.get(monitor);
                    if (graphList == null) {
                        graphList = new ArrayList();
                    }
                    graphList.add(graphID);
                    exchangeData.put(monitor, graphList);
                    return;
                } else if (vendorStr.equals("Active Directory")) {
                    ArrayList ad_graphList = (ArrayList) adData.get(monitor);
                    if (ad_graphList == null) {
                        ad_graphList = new ArrayList();
                    }
                    ad_graphList.add(graphID);
                    adData.put(monitor, ad_graphList);
                    return;
                }else if (vendorStr.equals("MSSQL")) {
                    ArrayList ms_graphList = (ArrayList) mssqlData.get(monitor);
                    if (ms_graphList == null) {
                        ms_graphList = new ArrayList();
                    }
                    ms_graphList.add(graphID);
                    mssqlData.put(monitor, ms_graphList);
                    return;
                }

                else {
                    standardList.add(vendorStr);
                    String stanID = String.valueOf(standardList.indexOf(vendorStr) + 1);
                    if (vendorStr.equals("SNMP")) {
                        addNode(graphInfoDataDoc, "STANDARDDETAILS", "standardid", stanID, "name", "HOST-RESOURCES", "description", vendorStr);
                        addCategoryVsStandardMap(graphInfoDataDoc, "HOST-RESOURCES", stanID);
                    } else {
                        addNode(graphInfoDataDoc, "STANDARDDETAILS", "standardid", stanID, "name", vendorStr, "description", vendorStr);
                        addCategoryVsStandardMap(graphInfoDataDoc, vendorStr, stanID);
                    }
                }
            }
            // For example, if SNMP was the second standard registered, every SNMP graph gets
            // standardid 2 here.
            int stanID = standardList.indexOf(vendorStr) + 1;
            addNode(graphInfoDataDoc, "STANDARDGRAPHDETAILS", "standardid", String.valueOf(stanID), "graphid", "GRAPHDETAILS.GRAPHID:" + graphID);
        } else {
            String vendorName = enterprise_prps.getProperty(vendorStr);
            if (!vendorList.contains(vendorName)) {
                vendorList.add(vendorName);
                addNode(graphInfoDataDoc, "VENDORDETAILS", "vendorid", String.valueOf(vendorList.indexOf(vendorName) + 1), "name", vendorName);
            }
            int vendorID = vendorList.indexOf(vendorName) + 1;
            addNode(graphInfoDataDoc, "VENDORGRAPHDETAILS", "vendorid", String.valueOf(vendorID), "graphid", "GRAPHDETAILS.GRAPHID:" + graphID);
        }
    }

    /**
     * Gives each monitor name collected in exchangeData a MONITORDETAILS row and links each of its
     * graph IDs. Monitor IDs come from the counter shared with addADDetails and addMSSQLDetails,
     * so IDs stay unique across all three. HashMap key order is unspecified, so which name
     * receives which ID can differ between runs.
     */
    private void addMSExchangeDetails(Element rootElt, Document graphInfoDoc) throws Exception {
        NodeList graphNodeList = graphInfoDoc.getDocumentElement().getChildNodes();
        Document graphInfoDataDoc = rootElt.getOwnerDocument();
        Object[] keyArray = exchangeData.keySet().toArray();
        int listSize;
        String monitorName = null, graphid = null, monid = null;
        ArrayList list;
        int length = keyArray.length;
        for (int i = 0; i < length; i++) {
            int mid = getAddOnMonitorID();
            monid = String.valueOf(mid);
            monitorName = (String) keyArray[i];
            addNode(graphInfoDataDoc, "MONITORDETAILS", "monitorid", monid, "name", monitorName);
            list = (ArrayList) exchangeData.get(monitorName);
            listSize = list.size();
            for (int j = 0; j < listSize; j++) {
                graphid = (String) list.get(j);
                addNode(graphInfoDataDoc, "EXCHANGEGRAPHS", "monitorid", monid, "graphid", "GRAPHDETAILS.GRAPHID:" + graphid);
            }
        }
    }

    /**
     * Same scheme as addMSExchangeDetails over adData. Its monitor IDs continue after the ones
     * already used. For example, with two monitors in exchangeData, the first monitor here gets ID
     * 3.
     */
    private void addADDetails(Element rootElt, Document graphInfoDoc) throws Exception {
        NodeList graphNodeList = graphInfoDoc.getDocumentElement().getChildNodes();
        Document graphInfoDataDoc = rootElt.getOwnerDocument();
        Object[] keyArray = adData.keySet().toArray();
        int listSize;
        String monitorName = null, graphid = null, monid = null;
        ArrayList list;
        int length = keyArray.length;
        for (int i = 0; i < length; i++) {
            int mid = getAddOnMonitorID();
            monid = String.valueOf(mid);
            monitorName = (String) keyArray[i];
            addNode(graphInfoDataDoc, "MONITORDETAILS", "monitorid", monid, "name", monitorName);
            list = (ArrayList) adData.get(monitorName);
            listSize = list.size();
            for (int j = 0; j < listSize; j++) {
                graphid = (String) list.get(j);
                addNode(graphInfoDataDoc, "ADGRAPHS", "monitorid", monid, "graphid", "GRAPHDETAILS.GRAPHID:" + graphid);
            }
        }
    }

     /**
      * Same scheme over mssqlData, continuing the shared add-on monitor counter after the other
      * two passes.
      */
     private void addMSSQLDetails(Element rootElt, Document graphInfoDoc) throws Exception {
        NodeList graphNodeList = graphInfoDoc.getDocumentElement().getChildNodes();
        Document graphInfoDataDoc = rootElt.getOwnerDocument();
        Object[] keyArray = mssqlData.keySet().toArray();
        int listSize;
        String monitorName = null, graphid = null, monid = null;
        ArrayList list;
        int length = keyArray.length;
        for (int i = 0; i < length; i++) {
            int mid = getAddOnMonitorID();
            monid = String.valueOf(mid);
            monitorName = (String) keyArray[i];
            addNode(graphInfoDataDoc, "MONITORDETAILS", "monitorid", monid, "name", monitorName);
            list = (ArrayList) mssqlData.get(monitorName);
            listSize = list.size();
            for (int j = 0; j < listSize; j++) {
                graphid = (String) list.get(j);
                addNode(graphInfoDataDoc, "MSSQLGRAPHS", "monitorid", monid, "graphid", "GRAPHDETAILS.GRAPHID:" + graphid);
            }
        }
    }

    /**
     * Maps a standard name to the category names it applies to. It is rebuilt on each call and is
     * read only by addCategoryVsStandardMap.
     */
    private HashMap getCategoryStandardMap() {
        HashMap catStanMap = new HashMap();
        catStanMap.put("HOST-RESOURCES", new String[]{"Server", "Desktop", "Wireless", "Printer"});
        catStanMap.put("RMON", new String[]{"Server", "Desktop", "Switch", "Firewall", "Router", "UPS"});
        catStanMap.put("RDBMS", new String[]{"Server", "DomainController"});

        catStanMap.put("Lotus", new String[]{"Server", "DomainController"});
        catStanMap.put("MSExchange", new String[]{"Server"});
        catStanMap.put("Telnet", new String[]{"Server"});
        catStanMap.put("Printer", new String[]{"Printer"});
        return catStanMap;
    }

    /**
     * Writes one CATEGORYVSSTANDARD row per mapped category, using the category's list position
     * plus one as its ID. A category missing from categoryList gets ID 0, because indexOf returns
     * -1. A standard with no entry in the map produces no rows.
     */
    private void addCategoryVsStandardMap(Document doc, String standardString, String standardID) throws Exception {
        String[] catArray = (String[]) getCategoryStandardMap().get(standardString);
        if (catArray == null) {
            return;
        }
        for (int i = 0; i < catArray.length; i++) {
            int index = categoryList.indexOf(catArray[i]);
            String categoryID = String.valueOf(index + 1);
            addNode(doc, "CATEGORYVSSTANDARD", "categoryid", categoryID, "standardid", standardID);
        }
    }

    /**
     * Appends an element with two attributes to the document root. The overload below takes a
     * third attribute.
     */
    private void addNode(Document doc, String elementName, String attr1, String val1, String attr2, String val2) {
        Element stdNode = doc.createElement(elementName);
        stdNode.setAttribute(attr1, val1);
        stdNode.setAttribute(attr2, val2);
        doc.getDocumentElement().appendChild(stdNode);
    }

    private void addNode(Document doc, String elementName, String attr1, String val1, String attr2, String val2, String attr3, String val3) {
        Element stdNode = doc.createElement(elementName);
        stdNode.setAttribute(attr1, val1);
        stdNode.setAttribute(attr2, val2);
        stdNode.setAttribute(attr3, val3);
        doc.getDocumentElement().appendChild(stdNode);
    }

    /**
     * Reads the graph's child texts and resolves the protocol: GROUPNAME text wins over Provider,
     * and a blank result becomes SNMP. For example, Provider WMI with an empty GROUPNAME yields
     * WMI. It writes GRAPHDETAILS and POLLDATATEMPLATE, along with optional OTHEROIDDETAILS,
     * column info, diagnostic and threshold rows. It also registers the graph in its vendor node's
     * lists for printTree. Any exception is printed and ends only this graph, so the caller moves
     * on to the next one.
     */
    private void addGraphNode(Element graphNode, Element rootElt, Document graphInfoDataDoc, DefaultMutableTreeNode groupNode) {
        try {
            String name = getTextNodeValue(graphNode, graphAttrArr[0]);
            String desc = getTextNodeValue(graphNode, graphAttrArr[1]);
            String yaxis = getTextNodeValue(graphNode, graphAttrArr[2]);
            String dispName = getTextNodeValue(graphNode, graphAttrArr[3]);
            String vendor = getTextNodeValue(graphNode, graphAttrArr[4]);
            String monitor = getTextNodeValue(graphNode, graphAttrArr[5]);
            String type = getTextNodeValue(graphNode, graphAttrArr[6]);
            String oid = getTextNodeValue(graphNode, graphAttrArr[7]);
            String interval = getTextNodeValue(graphNode, graphAttrArr[8]);
            String timeAvg = getTextNodeValue(graphNode, graphAttrArr[9]);
            String diagnosticName = getTextNodeValue(graphNode, graphAttrArr[10]);
            String groupNameForProtocol = getTextNodeValue(graphNode, graphAttrArr[11]);
            String saveAbsoluteVal = getTextNodeValue(graphNode, graphAttrArr[12]);
            String protocol = getTextNodeValue(graphNode, "Provider");
            if (groupNameForProtocol != null && groupNameForProtocol.trim().length() != 0) {
                protocol = groupNameForProtocol;
            }
            if (protocol == null || protocol.trim().length() == 0) {
                protocol = "SNMP";
            }
            Element graphdetails, pollDataNode, diagnostic;
            // graphName comes from the Name attribute and is the key for GRAPHDETAILS and
            // graphNameVsIDMap. The name child text read above is used only for the PolledData
            // lookup.
            String graphName = graphNode.getAttribute("Name");
            graphdetails = graphInfoDataDoc.createElement("GRAPHDETAILS");
            pollDataNode = graphInfoDataDoc.createElement("POLLDATATEMPLATE");
            diagnostic = graphInfoDataDoc.createElement("GRAPHDIAGNOSTICS");
            Element threshold, oidColumnInfo = null;
            ArrayList arrList = null, thresholdList = null, pollDataList = null, pollDataMapList = null;
            Hashtable graphToPollMap = null;
            TreeUserObject tuo = (TreeUserObject) groupNode.getUserObject();
            graphdetails.setAttribute("graphname", graphName);
            graphdetails.setAttribute("protocolid", String.valueOf(getProtocolID(graphInfoDataDoc, protocol)));
            if (desc != null) {
                graphdetails.setAttribute("description", desc);
            }
            graphdetails.setAttribute("yaxistext", yaxis);
            graphdetails.setAttribute("displayname", dispName);
            graphdetails.setAttribute("graphtypeid", String.valueOf(getGraphType(graphInfoDataDoc, type)));
            // The same numeric ID appears with the GRAPHDETAILS.GRAPHID: prefix in every row that
            // refers to this graph. It appears bare in graphNameVsIDMap and in GRAPHTOPOLLMAP.
            String graphIDVar = String.valueOf(getGraphID());
            graphdetails.setAttribute("graphid", "GRAPHDETAILS.GRAPHID:" + graphIDVar);
            Properties graphProps = new Properties();
            graphProps.setProperty("id", graphIDVar);
            graphProps.setProperty("interval", interval);
            graphNameVsIDMap.put(graphName, graphProps);
            if (tuo.getGraphList() == null) {
                arrList = new ArrayList();
                tuo.setGraphList(arrList);
            } else {
                arrList = tuo.getGraphList();
            }
            arrList.add(graphdetails);
            graphInfoDataDoc.getDocumentElement().appendChild(graphdetails);
            addMonitorID(graphInfoDataDoc, graphNode, graphIDVar, monitor);
            // One Hashtable per vendor node, keyed by the prefixed graph ID. Each graph gets an
            // entry, empty when no poll-data lookup was run.
            if (tuo.getValueForKey("GraphPollMap") == null) {
                graphToPollMap = new Hashtable();
            } else {
                graphToPollMap = (Hashtable) tuo.getValueForKey("GraphPollMap");
            }
            ArrayList graphPollMapList = new ArrayList();
            if (dbCon != null && polledDataCreated == true) {
                addGraphPollMap(name, oid, protocol, graphdetails, graphPollMapList);
            }
            graphToPollMap.put(graphdetails.getAttribute("graphid"), graphPollMapList);
            tuo.setKeyValuePair("GraphPollMap", graphToPollMap);
            if (tuo.getPollDataList() == null) {
                pollDataList = new ArrayList();
                tuo.setPollDataList(pollDataList);
            } else {
                pollDataList = tuo.getPollDataList();
            }
            // Only SNMP graphs whose raw type is exactly node get instance 0 appended to their
            // OIDs. This check is case-sensitive, unlike getGraphType.
            if (type.equals("node") && protocol.equals("SNMP")) {
                oid = getInstanceAppendedOID(oid, "0");
            }
            pollDataList.add(pollDataNode);
            pollDataNode.setAttribute("oid", oid);
            pollDataNode.setAttribute("timeinterval", interval);
            pollDataNode.setAttribute("timeavg", (timeAvg == null) ? "false" : timeAvg);
            pollDataNode.setAttribute("saveabsolutes", (saveAbsoluteVal == null) ? "false" : saveAbsoluteVal);
            pollDataNode.setAttribute("graphid", String.valueOf(graphdetails.getAttribute("graphid")));
            // This second lookup finds the protocol already registered, so it returns the same ID
            // as GRAPHDETAILS without writing another PROTOCOLDETAILS row.
            pollDataNode.setAttribute("protocolid", String.valueOf(getProtocolID(graphInfoDataDoc, protocol)));
            graphInfoDataDoc.getDocumentElement().appendChild(pollDataNode);
            if (isGroupDefined(graphNode)) {
                pollDataNode.setAttribute("groupname", getTextNodeValue(graphNode, "GROUPNAME"));
            }
            // Hashtable iteration order is unspecified, so the order of these extra rows is not
            // fixed.
            if (graphName.equals("Win-MemoryUtilization")) {
                String m_name = null, m_oid = null;
                for (Enumeration enu = RAMPDNAMEANDOID.keys(); enu.hasMoreElements();) {
                    m_name = String.valueOf(enu.nextElement());
                    m_oid = String.valueOf(RAMPDNAMEANDOID.get(m_name));
                    Element otheroiddetails = graphInfoDataDoc.createElement("OTHEROIDDETAILS");
                    otheroiddetails.setAttribute("graphid", "GRAPHDETAILS.GRAPHID:" + graphIDVar);
                    otheroiddetails.setAttribute("graphname", m_name);
                    otheroiddetails.setAttribute("oid", m_oid);
                    graphInfoDataDoc.getDocumentElement().appendChild(otheroiddetails);

                }
            }

            if (graphName.equals("DiskUtilization")) {
                String d_name = null, d_oid = null;
                for (Enumeration enu = HARDDISKPDNAMEANDOID.keys(); enu.hasMoreElements();) {
                    d_name = String.valueOf(enu.nextElement());
                    d_oid = String.valueOf(HARDDISKPDNAMEANDOID.get(d_name));

                    Element otheroiddetails = graphInfoDataDoc.createElement("OTHEROIDDETAILS");
                    otheroiddetails.setAttribute("graphid", "GRAPHDETAILS.GRAPHID:" + graphIDVar);
                    otheroiddetails.setAttribute("graphname", d_name);
                    otheroiddetails.setAttribute("oid", d_oid);
                    graphInfoDataDoc.getDocumentElement().appendChild(otheroiddetails);
                }
            }

            // The Index element only needs to exist. An empty one still produces a row, and its
            // INDEXCOLUMN is then empty.
            if (isIndexColumnDefined(graphNode)) {
                oidColumnInfo = graphInfoDataDoc.createElement("GRAPHOIDCOLUMNINFO");
                oidColumnInfo.setAttribute("GRAPHID", String.valueOf(graphdetails.getAttribute("graphid")));
                oidColumnInfo.setAttribute("INDEXCOLUMN", getTextNodeValue(graphNode, "Index"));
                oidColumnInfo.setAttribute("DISPLAYCOLUMN", getTextNodeValue(graphNode, "DisplayColumn"));
                graphInfoDataDoc.getDocumentElement().appendChild(oidColumnInfo);
            }
            if (diagnosticName != null) {
                diagnostic = graphInfoDataDoc.createElement("GRAPHDIAGNOSTICS");
                diagnostic.setAttribute("GRAPHID", graphdetails.getAttribute("graphid"));
                diagnostic.setAttribute("DIAGNOSTICNAME", diagnosticName);
                graphInfoDataDoc.getDocumentElement().appendChild(diagnostic);
            }
            // Threshold IDs come from their own counter starting at 1. The element is appended now
            // and also recorded in the vendor node's ThresholdList, which printTree appends again
            // and so moves to the document's end.
            if (isThresholdDefined(graphNode)) {
                threshold = graphInfoDataDoc.createElement("THRESHOLDTEMPLATE");
                String thresholdIDVar = String.valueOf(getThresholdID());
                threshold.setAttribute("thresholdid", thresholdIDVar);
                threshold.setAttribute("graphid", graphdetails.getAttribute("graphid"));
                threshold.setAttribute("thresholdname", getTextNodeValue(graphNode, "THRESHOLDNAME"));
                threshold.setAttribute("thresholdenabled", getTextNodeValue(graphNode, "THRESHOLDENABLED"));
                graphInfoDataDoc.getDocumentElement().appendChild(threshold);
                if (tuo.getValueForKey("ThresholdList") == null) {
                    thresholdList = new ArrayList();
                    tuo.setKeyValuePair("ThresholdList", thresholdList);
                } else {
                    thresholdList = (ArrayList) tuo.getValueForKey("ThresholdList");
                }
                thresholdList.add(threshold);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts .instance after each dotted run of digits that ends at a non-digit, non-dot
     * character, and at the end if the string ended after such a run. For example, with instance
     * 0, .1.2+.1.3 becomes .1.2.0+.1.3.0. A string without any dot, such as 5, is returned
     * unchanged because prevChar never becomes a dot.
     */
    private String getInstanceAppendedOID(String exprOID, String instance) {
        String instanceAppendedOID = "";
        char[] exprOIDArr = exprOID.toCharArray();
        char currChar, prevChar = ' ';
        for (int i = 0; i < exprOIDArr.length; i++) {
            currChar = exprOIDArr[i];
            switch (currChar) {
                case '.':
                    prevChar = currChar;
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    break;
                default:
                    if (prevChar == '.') {
                        instanceAppendedOID += "." + instance;
                    }
                    prevChar = currChar;
            }
            instanceAppendedOID = instanceAppendedOID + currChar;
        }
        if (prevChar == '.') {
            instanceAppendedOID = instanceAppendedOID + "." + instance;
        }
        return instanceAppendedOID;
    }

    /**
     * Runs one query over all managed objects, left-joined to OpManagerObject by name and owner. A
     * new MANAGEDOBJECTID row is added to moDO for every result, before the vendor checks, and the
     * rows are stored with DataAccess.add when any were collected. When the join matched and TYPE
     * maps through enterprise.txt, the object's MOID is linked to its one-based vendor ID in
     * graphPollMapDoc. Errors are rethrown after cleanup.
     */
    private void migrateMO(Document graphInfoDataDoc, Document graphPollMapDoc) throws Exception {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = dbCon.createStatement();
            rs = stmt.executeQuery("select ManagedObject.MOID,ManagedObject.TYPE,OpManagerObject.NAME from ManagedObject LEFT JOIN OpManagerObject ON ManagedObject.NAME = OpManagerObject.NAME and ManagedObject.OWNERNAME = " +
                    "OpManagerObject.OWNERNAME order by ManagedObject.MOID");
            String moid = null, type = null, vendorName = null;
            DataObject moDO = new WritableDataObject();
            while (rs.next()) {
                moid = String.valueOf(rs.getInt(1));
                moDO.addRow(new Row("MANAGEDOBJECTID"));
                type = rs.getString(2);
                String opmObjName = rs.getString(3);
                if (opmObjName != null) {
                    vendorName = enterprise_prps.getProperty(type);
                    if (vendorName == null) {
                        continue;
                    }
                    // Shares vendorList with addMonitorID, so a vendor first seen here still gets
                    // one VENDORDETAILS row and the same ID as in graph rows.
                    if (!vendorList.contains(vendorName)) {
                        vendorList.add(vendorName);
                        addNode(graphInfoDataDoc, "VENDORDETAILS", "vendorid", String.valueOf(vendorList.indexOf(vendorName) + 1), "name", vendorName);
                    }
                    int vendorID = vendorList.indexOf(vendorName) + 1;
                    addNode(graphPollMapDoc, "MANAGEDOBJECTTOVENDOR", "MOID", moid, "VENDORID", String.valueOf(vendorID));
                }
            }
            if (!moDO.isEmpty()) {
                DataAccess.add(moDO);
            }
        } catch (Exception e) {
            System.err.println("Error while trying to obtain the connection " + e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqe) {
                System.err.println("Error has occurred while we update the datbase " + sqe.getMessage());
                sqe.printStackTrace();
                throw sqe;
            }
        }
    }

    /**
     * Reads driver, URL and credentials from the database params file and loads the driver class
     * by name. It returns the connection in auto-commit mode, or null when no connection could be
     * opened.
     */
    private Connection getDatabaseConnection() {
        Connection dbCon = null;
        try {

            DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
            Class.forName(dbParser.getDriverName());
            dbCon = DriverManager.getConnection(dbParser.getURL(), dbParser.getUserName(), dbParser.getPassword());
            dbCon.setAutoCommit(true);
        } catch (Exception e) {
            System.err.println("Error while trying to obtain the connection " + e.getMessage());
            e.printStackTrace();
            try {
                if (dbCon != null) {
                    dbCon.close();
                }
            } catch (SQLException sqe) {
                System.err.println("Error has occurred while closing the database connecion ");
            }
        }
        return dbCon;
    }

    /**
     * The numeric graph ID is taken after the last colon, so GRAPHDETAILS.GRAPHID:7 becomes 7.
     * Because AND binds tighter than OR in SQL, a row matches when POLICYNAME equals the name, or
     * when NAME, OID and PROTOCOL all match. Each matching row adds a GRAPHTOPOLLMAP element with
     * its ID column as pollid. Query errors are printed and leave the list as filled so far.
     */
    private void addGraphPollMap(String name, String oid, String protocol, Element graphdetails, ArrayList graphPollMapList) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String graphid = graphdetails.getAttribute("graphid");
        graphid = graphid.substring(graphid.lastIndexOf(":") + 1);

        try {
            stmt = dbCon.prepareStatement("SELECT * FROM PolledData WHERE POLICYNAME=? OR NAME=? AND OID=? AND PROTOCOL=?");
            stmt.setString(1, name);
            stmt.setString(2, name);
            stmt.setString(3, oid);
            stmt.setString(4, protocol);
            rs = stmt.executeQuery();
            Element graphPollElt;
            while (rs.next()) {
                graphPollElt = graphPollMapDoc.createElement("GRAPHTOPOLLMAP");
                graphPollElt.setAttribute("graphid", graphid);
                graphPollElt.setAttribute("pollid", rs.getString("ID"));
                graphPollMapList.add(graphPollElt);
            }
        } catch (Exception e) {
            System.err.println("Error while trying to obtain the connection " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqe) {
                System.err.println("Error has occurred while we update the datbase " + sqe.getMessage());
                sqe.printStackTrace();
            }
        }
    }

    /**
     * True when a THRESHOLDENABLED element exists and its text is not exactly false. An empty
     * element yields an empty string and therefore counts as enabled.
     */
    private boolean isThresholdDefined(Element graphNode) {
        if ((getTextNodeValue(graphNode, "THRESHOLDENABLED") == null) || (getTextNodeValue(graphNode, "THRESHOLDENABLED").equals("false"))) {
            return false;
        }
        return true;
    }

    /**
     * Presence test only: a GROUPNAME element with empty text still counts as defined.
     */
    private boolean isGroupDefined(Element graphNode) {
        if (getTextNodeValue(graphNode, "GROUPNAME") == null) {
            return false;
        }
        return true;
    }

    private boolean isIndexColumnDefined(Element graphNode) {
        if (getTextNodeValue(graphNode, "Index") == null) {
            return false;
        }
        return true;
    }

    /**
     * Searches all descendants by tag name, not only direct children, and uses the first match in
     * document order. Returns null when there is none.
     */
    private String getTextNodeValue(Element elt, String nodeName) {
        Element targetNode = (Element) elt.getElementsByTagName(nodeName).item(0);
        return (targetNode == null) ? null : getTextNodeValue(targetNode);
    }

    /**
     * Returns the value of the last text child, or an empty string when there is none. For
     * example, a<!--x-->b yields b, because the comment splits the text into two nodes.
     */
    private String getTextNodeValue(Node elt) {
        NodeList nodeList = elt.getChildNodes();
        String value = "";
        int length = nodeList.getLength();
        for (int i = 0; i < length; i++) {
            if (nodeList.item(i).getNodeType() == Node.TEXT_NODE) {
                value = nodeList.item(i).getNodeValue();
            }
        }
        return value;
    }

    /**
     * Converts backslashes to forward slashes only when the os.name property starts with Window.
     * On other systems the path is returned unchanged.
     */
    private String replaceBackSlash(String input) {
        if (System.getProperty("os.name").startsWith("Window")) {
            input = input.replace('\\', '/');
        }
        return input;
    }

    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {

    }

    public boolean isNodeUpdated() {
        return true;
    }

    /**
     * Parses statuspollintervals.conf lines of the form category=enabled,interval. For example,
     * Server=true,5 yields poll enabled, interval 5 and not custom, since Server is one of the
     * four default categories. A missing file is printed and gives an empty map. A value without a
     * comma or with a non-numeric interval throws out of this method.
     */
    private Map getCategoryData() {
        Map toRet = new HashMap();
        String[]  defArr = {"Server", "Router", "Switch", "Desktop"};
        List defaultCategories = Arrays.asList(defArr);
        String sPollConf = FileConstants.CONF_DIR + "statuspollintervals.conf";
        Properties sPollProps = new Properties();
        try {
            sPollProps.load(new FileInputStream(sPollConf));
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringTokenizer sTok = null;
        CategoryObject cateObj = null;
        Enumeration en = sPollProps.keys();
        String key = null;
        while (en.hasMoreElements()) {
            sTok = new StringTokenizer(sPollProps.getProperty(key = (String) en.nextElement()), ",");
            cateObj = new CategoryObject();
            cateObj.name = key;
            cateObj.isPollEnabled = Boolean.valueOf(sTok.nextToken()).booleanValue();
            cateObj.pollInterval = Integer.parseInt(sTok.nextToken());
            cateObj.isCustom = !defaultCategories.contains(key);
            toRet.put(key, cateObj);
        }
        return toRet;
    }
    /**
     * Plural display names for known categories. addCategoryDetails falls back to the raw category
     * name for any category not listed here.
     */
    private Properties getMapDisplay() {
        Properties toRet = new Properties();
        toRet.setProperty("Server","Servers");
        toRet.setProperty("Router","Routers");
        toRet.setProperty("Switch","Switches");
        toRet.setProperty("Desktop","Desktops");
        toRet.setProperty("Firewall","Firewalls");
        toRet.setProperty("DomainController","DomainControllers");
        toRet.setProperty("Printer","Printers");
        return toRet;
    }
    /**
     * Per-category poll settings parsed by getCategoryData. Categories outside the four defaults
     * are marked custom.
     */
    class CategoryObject {

        String name;
        boolean isPollEnabled;
        int pollInterval;
        boolean isCustom;
    }
}
