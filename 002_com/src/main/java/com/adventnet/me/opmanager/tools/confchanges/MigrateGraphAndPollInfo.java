/*
 * Migrates graph definitions and carries each graph's renames into related XML files and the
 * PolledData database table, using one shared instance. getInstance builds that instance once: it
 * loads the polling, snapshot dial, snapshot info and rules documents, indexes each GRAPH-NODE
 * rule by its graphName, and opens a JDBC statement. For every graph element passed in,
 * migrateGraphInfo puts a copy into a new GRAPH-INFO document and, when a rule matches, renames
 * the graph and runs that rule's POLLED-DATA, POLLING_CONF, SNAPSHOT-DIAL and SNAPSHOT-INFO steps.
 * saveDocument writes all four edited documents back, and closeConnections ends the database
 * session. backUpChangedFiles copies the loaded documents as they stand in memory, so it belongs
 * before any migration.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class MigrateGraphAndPollInfo {
    /**
     * Set once by getInstance and returned by every later call; the flag passed on later calls is
     * ignored.
     */
    public static MigrateGraphAndPollInfo mgapi = null;
    /**
     * Built in memory with a GRAPH-INFO root and filled by migrateGraphInfo with one copy of each
     * graph element it receives; saveDocument writes it over opmanager_graphInfo.xml.
     */
    private Document graphInfo = null;
    /**
     * Polling.conf, the snapshot dial file and the snapshot info file, parsed once and edited in
     * place by the migrate methods until saveDocument writes them back.
     */
    private Document pollConf = null;
    private Document snapshotDial = null;
    private Document snapshotInfo = null;
    /**
     * Rules document; each GRAPH-NODE holds a NEW-GRAPHINFO plus optional POLLED-DATA,
     * POLLING_CONF, SNAPSHOT-DIAL and SNAPSHOT-INFO sections.
     */
    private Document graphMigRules = null;
    private boolean isGraphInfoChanged = false;
    private Statement stmt = null;
    private Connection dbCon = null;
    /**
     * Maps a rule's graphName attribute to its GRAPH-NODE element; when two rules share a
     * graphName, the later one replaces the earlier.
     */
    private Hashtable graphMigrationMap = null;
    /**
     * When false, migrateGraphInfo skips POLLED-DATA rules even if a database statement is open.
     */
    private boolean polledDataCreated = false;
    /**
     * Filled during construction, before getInstance sets the other fields; holds null when the
     * properties file has no databasename entry.
     */
    String dbType=getDatabaseName();

    /**
     * The setup steps run in order: initializeGraphInfoMigrationXml reads graphMigRules, so
     * initFilesFromConfDir must come first. If loading failed, the rules index stays empty and
     * migrateGraphInfo only copies graphs without changing them.
     */
    public static MigrateGraphAndPollInfo getInstance(boolean polDataCreated)
    {
        if( mgapi == null)
        {
            mgapi = new MigrateGraphAndPollInfo();
            mgapi.graphInfo = XmlUtil.createDocument();
            mgapi.graphMigrationMap = new Hashtable();
            Element rootNode = mgapi.graphInfo.createElement("GRAPH-INFO");
            mgapi.graphInfo.appendChild(rootNode);

            mgapi.initFilesFromConfDir();
            mgapi.initializeGraphInfoMigrationXml();
            mgapi.stmt = mgapi.getDatabaseConnectionStatement();
            mgapi.polledDataCreated = polDataCreated ;
        }
        return mgapi;
    }

    /**
     * The graph info backup is parsed again from disk, because the graphInfo field is the new
     * document being built. The other three are written from memory, so after migration they would
     * hold already-migrated content. Any failure is swallowed, and the remaining backups are
     * skipped.
     */
    public void backUpChangedFiles()
    {
        try 
		{
            XmlUtil.saveDocument(XmlUtil.createDocument(FileConstants.CONF_DIR +"opmanager_graphInfo.xml"),FileConstants.CONF_DIR +"opmanager_graphInfo.xml.bk");
            XmlUtil.saveDocument(pollConf,FileConstants.CONF_DIR +"Polling.conf.bk");
            XmlUtil.saveDocument(snapshotDial,FileConstants.CONF_DIR +"opmanager_snapshot_dial.xml.bk");
            XmlUtil.saveDocument(snapshotInfo,FileConstants.CONF_DIR +"opmanager_snapshotInfo.xml.bk");
        }catch(Exception e){}
    }

    /**
     * The four loads share one try block, so the first failure leaves that field and every later
     * one null.
     */
    public void initFilesFromConfDir()
    {
        try {
            pollConf = XmlUtil.createDocument(FileConstants.POLLING_CONF);
            snapshotDial = XmlUtil.createDocument(FileConstants.CONF_DIR +"opmanager_snapshot_dial.xml");
            snapshotInfo = XmlUtil.createDocument(FileConstants.CONF_DIR +"opmanager_snapshotInfo.xml");
            graphMigRules = XmlUtil.createDocument(FileConstants.CONF_DIR +"GraphInfoMigration.xml");
        }catch(Exception e)
        {
            e.printStackTrace();
			System.err.println("Error during initlizing files from conf directory "+e.getMessage());
        }
    }

    /**
     * Runs once during getInstance; every later lookup in isGraphInfoChangeRequired and
     * migrateGraphInfo goes through this map.
     */
    public void initializeGraphInfoMigrationXml()
    {
        try {
            NodeList graphNodeList = graphMigRules.getElementsByTagName("GRAPH-NODE");

            int length = graphNodeList.getLength();
            for( int i=0; i<length; i++)
            {
                Element temp = (Element)graphNodeList.item(i);
                String graphName = temp.getAttribute("graphName");
                graphMigrationMap.put(graphName, temp);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads driver, URL and credentials from the DBParams file and loads the driver class by name.
     * Auto-commit is on, so each executeUpdate commits on its own. On failure the connection is
     * closed and the stmt field is returned unchanged, which is null at startup, and
     * migrateGraphInfo then skips POLLED-DATA rules.
     */
    public Statement getDatabaseConnectionStatement()
    {
        try {
            dbCon = null;
            DBParamsParser dbParser =  DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
            Class.forName(dbParser.getDriverName());
            dbCon = DriverManager.getConnection(dbParser.getURL(),dbParser.getUserName(),
                                                dbParser.getPassword());
            dbCon.setAutoCommit(true);
            stmt  = dbCon.createStatement();
        }catch(Exception e)
        {
            System.err.println("Error while trying to obtain the connection " +e.getMessage());
            e.printStackTrace();
            try{
                if(dbCon != null)
                {
                    dbCon.close();
                }
            }catch(SQLException sqe)
            {
                System.out.println("Error has occurred while closing the database connecion ");
            }
        }
        return stmt;
    }

    /**
     * Uses the first descendant with the given tag at any depth; returns null when there is none,
     * otherwise that element's text.
     */
    public String getTextNodeValue( Element elt , String nodeName)
    {
        Element targetNode = (Element)elt.getElementsByTagName(nodeName).item(0);
        return (targetNode == null)? null : getTextNodeValue(targetNode);
    }

    /**
     * Keeps only the last direct Text child, so children "a", <b/>, "c" give "c"; CDATA and
     * comment nodes are not TEXT_NODE and are skipped, and an element with no text child gives "".
     */
    public String getTextNodeValue(Node elt)
    {
        NodeList  nodeList = elt.getChildNodes();
        String value = "";
        int length = nodeList.getLength();
        for( int i=0; i<length ; i++)
        {
            if(nodeList.item(i).getNodeType() == Node.TEXT_NODE)
                value = nodeList.item(i).getNodeValue() ;
        }
        return value;
    }

    /**
     * Looks up by the graph element's Name attribute, while the rules are keyed by their graphName
     * attribute.
     */
    public boolean isGraphInfoChangeRequired(Element graphNode)
    {
        String graphName = graphNode.getAttribute("Name");
        return graphMigrationMap.containsKey(graphName);
    }

    /**
     * Swaps the first child of the first matching descendant for a new Text node created by the
     * graph's own document. If that child is not a Text node, or the descendant is missing, the
     * exception is printed and graphNode comes back unchanged.
     */
    public Element changeTextNodeValue(Element graphNode, String nodeName, String newValue)
    {
        try {
            Document newDoc = graphNode.getOwnerDocument();
            Element node = (Element)graphNode.getElementsByTagName(nodeName).item(0);
            Text oldTextNode = (Text)node.getChildNodes().item(0);
            Text newTextNode = newDoc.createTextNode(newValue);
            node.removeChild(oldTextNode);
            node.appendChild(newTextNode);
        }catch(Exception e) 
		{
			e.printStackTrace();
		}
        return graphNode ;
    }

    /**
     * Only the first NEW-GRAPHINFO in the rule is used: its graphName replaces the Name attribute,
     * and its polledDataName replaces the text of the first "name" descendant. Each attribute is
     * optional. If the rule has no NEW-GRAPHINFO, the error is printed and the node is returned
     * untouched.
     */
    public Element migrateGraphNode(Element upGraphNode, Element graphRules)
    {
        try {
            Element newGraphNode = (Element)graphRules.getElementsByTagName("NEW-GRAPHINFO").item(0);
            if(newGraphNode.hasAttribute("graphName"))
                upGraphNode.setAttribute("Name", newGraphNode.getAttribute("graphName"));
            if(newGraphNode.hasAttribute("polledDataName"))
                changeTextNodeValue(upGraphNode,"name",newGraphNode.getAttribute("polledDataName"));
        }catch(Exception e)
        {
            e.printStackTrace();
			System.err.println("Error has occurred while migrating a graph "+e.getMessage());
        }
        return upGraphNode;
    }

    /**
     * True when the rule has at least one descendant with this tag at any depth, not only among
     * its direct children.
     */
    public boolean isNodeToBeUpdated( Element newGraphNode, String nodeName)
    {
        Element polledData = (Element)newGraphNode.getElementsByTagName(nodeName).item(0);
        if(polledData == null)
            return false;
        return true;
    }
	
    /**
     * The deep import makes a copy owned by graphInfo, so the caller's element stays in its own
     * document. The rule is looked up on the copy's Name before any rename. Afterwards, the copy
     * is appended to the root whether or not a rule matched, in call order.
     */
    public Element migrateGraphInfo(Element graphNode)
    {
        Element newGraphNode = (Element)graphInfo.importNode(graphNode, true);
        if(isGraphInfoChangeRequired(graphNode))
        {
            String graphName = newGraphNode.getAttribute("Name");
            Element graphRules = (Element)graphMigrationMap.get(graphName);
            newGraphNode = migrateGraphNode(newGraphNode,graphRules);
            // The caller's element is renamed too, so the caller's document agrees with the new
            // graph info. The returned element is that renamed source.
            migrateGraphNode(graphNode, graphRules);
            // The database update needs both an open statement and the polledDataCreated flag from
            // getInstance. The XML steps below run regardless, each on its own document.
            if(isNodeToBeUpdated(graphRules, "POLLED-DATA") && (stmt != null) && polledDataCreated )
                migratePolledData(graphRules);

            if(isNodeToBeUpdated(graphRules, "POLLING_CONF"))
                migratePollingConf(graphRules);
            if(isNodeToBeUpdated(graphRules, "SNAPSHOT-DIAL"))
                migrateSnapshotConf(graphRules);
            if(isNodeToBeUpdated(graphRules, "SNAPSHOT-INFO"))
                migrateSnapshotInfo(graphRules);
        }
        graphInfo.getDocumentElement().appendChild(newGraphNode);
        return graphNode;
    }

    /**
     * SNAPSHOT-INFO supplies categoryName, polledDataName and nameAttr to match on, and its
     * NEW-SNAPSHOT-INFO supplies the replacements. Only categories whose Name attribute (capital
     * N) matches are searched. A CHART-INFO is rewritten only when both its PolledDataName and
     * name texts equal the old values, so a chart with "A" and "B" changes only for a rule holding
     * exactly "A" and "B". A chart missing either child gets null back, and the resulting
     * exception stops the loop.
     */
    public void migrateSnapshotInfo(Element graphRules)
    {
        try {
            Element snapInfo = (Element)graphRules.getElementsByTagName("SNAPSHOT-INFO").item(0);
            Element newSnapshotInfo = (Element)snapInfo.getElementsByTagName("NEW-SNAPSHOT-INFO").item(0);
            String categoryName = snapInfo.getAttribute("categoryName");
            String oldPolledDataName = snapInfo.getAttribute("polledDataName");
            String oldNameAttr = snapInfo.getAttribute("nameAttr");
            NodeList categoryList = snapshotInfo.getElementsByTagName("CATEGORY");
            int categoryCount = categoryList.getLength();
            for( int i=0; i<categoryCount;i++)
            {
                Element categoryNode = (Element)categoryList.item(i);
                if(categoryNode.getAttribute("Name").equals(categoryName))
                {
                    NodeList chartInfo = categoryNode.getElementsByTagName("CHART-INFO");
                    int chartCount = chartInfo.getLength();
                    for(int j=0; j <chartCount ; j++)
                    {
                        Element charInfoNode = (Element)chartInfo.item(j);
                        String pollDataName = getTextNodeValue(charInfoNode,"PolledDataName");
                        String nameAttr = getTextNodeValue(charInfoNode,"name");
                        if(pollDataName.equals(oldPolledDataName) && nameAttr.equals(oldNameAttr))
                        {
                            if(pollDataName.equals(oldPolledDataName) && nameAttr.equals(oldNameAttr))
                            {
                                changeTextNodeValue(charInfoNode,"PolledDataName",newSnapshotInfo.getAttribute("polledDataName"));
                                changeTextNodeValue(charInfoNode,"name",newSnapshotInfo.getAttribute("nameAttr"));
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            System.err.println("Error occurred while migrating snapshot Info file "+e.getMessage());
        }
    }

    /**
     * Every CATEGORY under the rule's first SNAPSHOT-DIAL names a target category and dial through
     * categoryName and dialName. Its element children are applied in document order: ADD-NODE
     * appends elements, MODIFY-NODE changes pollKeys, and any other tag is ignored.
     */
    public void migrateSnapshotConf(Element graphRules)
    {
        try {
            Element snapshotNode = (Element)graphRules.getElementsByTagName("SNAPSHOT-DIAL").item(0);
            NodeList categoryList = snapshotNode.getElementsByTagName("CATEGORY");
            int categoryCount = categoryList.getLength();
            for( int i=0 ; i < categoryCount; i++)
            {
                if( (categoryList.item(i)).getNodeType() == Node.ELEMENT_NODE)
                {
                    Element categoryNode = (Element)categoryList.item(i);
                    String categoryName = categoryNode.getAttribute("categoryName");
                    String dialName = categoryNode.getAttribute("dialName");
                    NodeList categoryChildNodes = categoryNode.getChildNodes();
                    int childCount = categoryChildNodes.getLength();
                    for(int j=0; j<childCount ; j++)
                    {
                        if(categoryChildNodes.item(j).getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element addModNode = (Element)categoryChildNodes.item(j);
                            if(addModNode.getTagName().equals("ADD-NODE"))
                            {
                                addSnapshotNode(addModNode,categoryName, dialName);
                            }
                            else if(addModNode.getTagName().equals("MODIFY-NODE"))
                            {
                                modifySnapshotNode(addModNode,categoryName,dialName );
                            }
                        }
                    }
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            System.err.println("Error occurred while upgrading the snapshot file "+e.getMessage());
        }
    }

    /**
     * Matches categories and dials in the snapshot dial document by their lowercase name
     * attribute. DIAL is searched at any depth under the category. Among the dial's direct element
     * children, those whose type and pollKey both equal OLD-DATA's take NEW-DATA's pollKey; their
     * type stays as it was.
     */
    public void modifySnapshotNode(Element modNode, String categoryName, String dialName)
    {
        try {
            NodeList categoryList = snapshotDial.getElementsByTagName("CATEGORY");
            int categoryCount = categoryList.getLength();
            for( int i=0; i<categoryCount; i++)
            {
                Element categoryNode = (Element)categoryList.item(i);
                if(categoryNode.getAttribute("name").equals(categoryName))
                {
                    NodeList dialList = categoryNode.getElementsByTagName("DIAL");
                    int dialCount = dialList.getLength();
                    for(int j=0; j<dialCount; j++)
                    {
                        Element dial = (Element)dialList.item(j);
                        if(dial.getAttribute("name").equals(dialName))
                        {
                            NodeList paramNodes = dial.getChildNodes();
                            Element oldData = (Element)modNode.getElementsByTagName("OLD-DATA").item(0);
                            Element newData = (Element)modNode.getElementsByTagName("NEW-DATA").item(0);
                            int paramCount = paramNodes.getLength();
                            for(int k=0; k<paramCount; k++)
                            {
                                if(paramNodes.item(k).getNodeType() == Node.ELEMENT_NODE)
                                {
                                    Element paramNode = (Element)paramNodes.item(k);
                                    if(paramNode.getAttribute("type").equals(oldData.getAttribute("type")) &&
                                       paramNode.getAttribute("pollKey").equals(oldData.getAttribute("pollKey")))
                                    {
                                        paramNode.setAttribute("pollKey",newData.getAttribute("pollKey"));
                                    }    
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            System.err.println("");
        }
    }

    /**
     * Copies each element child of ADD-NODE into every dial that matches by category and dial
     * name. Only element children are copied; text and whitespace between them are skipped.
     * Running the migration again appends the same elements a second time.
     */
    public void addSnapshotNode(Element addNode, String categoryName, String dialName)
    {
        try {
            NodeList categoryList = snapshotDial.getElementsByTagName("CATEGORY");
            int categoryCount = categoryList.getLength();
            for(int i=0; i< categoryCount; i++)
            {
                Element categoryNode = (Element)categoryList.item(i);
                if(categoryNode.getAttribute("name").equals(categoryName))
                {
                    NodeList dialList = categoryNode.getElementsByTagName("DIAL");
                    int dialCount = dialList.getLength();
                    for(int j=0; j<dialCount ; j++)
                    {
                        Element dial = (Element)dialList.item(j);
                        if(dial.getAttribute("name").equals(dialName))
                        {
                            NodeList addNodeList = addNode.getChildNodes();
                            int childCount = addNodeList.getLength();
                            for(int k=0; k<childCount; k++)
                            {
                                if(addNodeList.item(k).getNodeType() == Node.ELEMENT_NODE)
                                {
                                    Element nodeToBeAdded = (Element)addNodeList.item(k);
                                    // Nodes from the rules document cannot be appended directly to
                                    // the snapshot dial document, so each one is deep-imported
                                    // first. A fresh import per dial gives every matching dial its
                                    // own copy.
                                    nodeToBeAdded = (Element)dial.getOwnerDocument().importNode(nodeToBeAdded,true);
                                    dial.appendChild(nodeToBeAdded);
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps a graph name to an OS by case-sensitive prefix; for example, "WinMemory" gives
     * "Windows". Names with none of the three prefixes give null.
     */
    public String getOS(String graphName)
    {
        String os = null;
        if(graphName.startsWith("Win"))
            os ="Windows";
        else if(graphName.startsWith("Telnet"))
            os ="Linux";
        else if(graphName.startsWith("Solaris"))
            os ="Solaris";
        return os;
    }

    /**
     * Builds one UPDATE from the rule's POLLED-DATA section. Each NEW-DATA attribute becomes a
     * col='value' assignment, and each OLD-DATA attribute becomes a col like 'value' condition
     * joined by AND, both in the attribute map's order. Any specialHandle attribute adds a join to
     * OpManagerObject that limits rows to agents whose OS starts with getOS of the graph name.
     * With OLD-DATA name="X" and NEW-DATA name="Y", the result is UPDATE PolledData set name='Y'
     * WHERE name like 'X'.
     */
    public void migratePolledData(Element graphRules)
    {
        ResultSet rs = null;
        boolean specialHandle = false;
        try {
            Element polledDataNode = (Element)graphRules.getElementsByTagName("POLLED-DATA").item(0);
            if(polledDataNode.hasAttribute("specialHandle"))
                specialHandle = true;
            Element oldData = (Element)polledDataNode.getElementsByTagName("OLD-DATA").item(0);
            Element newData = (Element)polledDataNode.getElementsByTagName("NEW-DATA").item(0);
            StringBuffer updateQuery = null ;
            StringBuffer whereClause = null ;
            if(specialHandle)
            {
                // MySQL takes both tables after UPDATE; other databases get the UPDATE ... SET ...
                // FROM OpManagerObject WHERE form, assembled when whereClause is appended after
                // the assignments.
                if( dbType.equalsIgnoreCase("MySQL"))
                {
                    updateQuery =  new StringBuffer("UPDATE PolledData,OpManagerObject SET ");
                    whereClause = new StringBuffer("WHERE ");
                }
                else
                {
                    updateQuery =  new StringBuffer("UPDATE PolledData SET ");
                    whereClause = new StringBuffer("From OpManagerObject WHERE ");

                }
            }
            else 
            {
                updateQuery = new StringBuffer("UPDATE PolledData set ");
                whereClause = new StringBuffer("WHERE "); 
            }

            String os = getOS(graphRules.getAttribute("graphName"));
            int length = oldData.getAttributes().getLength();
            for( int i=0; i<length ; i++)
            {
                Node column = oldData.getAttributes().item(i);
                String columnName = column.getNodeName();
                String columnValue = column.getNodeValue();
                whereClause.append(columnName);
                whereClause.append(" like ");
                whereClause.append("'");
                whereClause.append(columnValue);
                whereClause.append("'");
                // The join condition goes in only after the last OLD-DATA attribute, so OLD-DATA
                // needs at least one attribute, or the statement ends in a bare WHERE.
                if(i < length - 1)
                    whereClause.append(" AND ");
                else if(specialHandle)
                    // restrict the update to agents whose OS matches the graph
                    whereClause.append(" AND PolledData.AGENT=OpManagerObject.NAME AND OpManagerObject.OS like '"+os+"%'");
            }
            int newLength = newData.getAttributes().getLength();
            for(int i=0; i < newLength; i++)
            {
                Node column = newData.getAttributes().item(i);
                String columnName = column.getNodeName();
                String columnValue = column.getNodeValue();
                updateQuery.append(columnName);
                updateQuery.append("=");
                updateQuery.append("'");
                updateQuery.append(columnValue);
                updateQuery.append("'");
                // The trailing space after the last assignment separates it from the WHERE or FROM
                // text appended next.
                if(i < newLength - 1)
                    updateQuery.append(",");
                else
                    updateQuery.append(" ");
            }
            updateQuery.append(whereClause);
            stmt.executeUpdate(updateQuery.toString());
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
	
	/**
	 * Renames rows named CPUUtilization, MemoryUtilization or DiskUtilization to their own
	 * policyname value. It uses the statement from getInstance; if that is null, the exception is
	 * caught and printed.
	 */
	public void migratePolledDataCPUAndMemoryUtilization()
    {		
        String query = "update PolledData set name=PolledData.policyname where name IN ('CPUUtilization','MemoryUtilization','DiskUtilization')";
		try
		{
			stmt.executeUpdate(query);
			System.out.println("update polleddata query updated successfullllllyyyyyyyyyy");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    }

    /**
     * Call this once all migration is done: the instance keeps its references to the closed
     * statement and connection.
     */
    public void closeConnections()
    {
        try {
            if( stmt != null)
            {
                stmt.close();
            }
            if(dbCon != null)
            {
                dbCon.close();
            }
        }catch(Exception e)
        {
            System.err.println("Error while closing database connections "+ e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the source files with the new graph info and the three edited documents, in that
     * order; a failure stops the saves that follow.
     */
    public void saveDocument()
    {
        try
        {
            XmlUtil.saveDocument(graphInfo,FileConstants.CONF_DIR +"opmanager_graphInfo.xml");
            XmlUtil.saveDocument(pollConf,FileConstants.POLLING_CONF);
            XmlUtil.saveDocument(snapshotDial,FileConstants.CONF_DIR +"opmanager_snapshot_dial.xml");
            XmlUtil.saveDocument(snapshotInfo,FileConstants.CONF_DIR +"opmanager_snapshotInfo.xml");
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Finds DATA_TO_POLL entries whose name equals the old polledDataName and whose oid starts
     * with the old oid, so a rule oid "1.2" matches "1.2.5". The grandparent of each match is the
     * polling object; it takes the new policyName only when its current name equals the old one,
     * so an object already renamed is skipped.
     */
    public void migratePollingConf(Element graphRules)
    {
        try {
            NodeList dataToPollList = pollConf.getElementsByTagName("DATA_TO_POLL");
            Element pollingConfNode = (Element)graphRules.getElementsByTagName("POLLING_CONF").item(0);
            Element oldDataNode = (Element)pollingConfNode.getElementsByTagName("OLD-DATA").item(0);
            Element newDataNode = (Element)pollingConfNode.getElementsByTagName("NEW-DATA").item(0);
            String polledDataName = oldDataNode.getAttribute("polledDataName");
            String policyName = oldDataNode.getAttribute("policyName");
            String oid = oldDataNode.getAttribute("oid");
            int length = dataToPollList.getLength();
            for( int i=0 ; i<length;i++)
            {
                Element elt = (Element)dataToPollList.item(i);
                if(elt.getAttribute("name").equals(polledDataName) && (elt.getAttribute("oid").startsWith(oid)))
                {
                    Element pollingObjectNode = (Element)elt.getParentNode().getParentNode();
                    if(pollingObjectNode.getAttribute("name").equals(policyName))
                    {
                        pollingObjectNode.setAttribute("name", newDataNode.getAttribute("policyName"));
                    }
                }
            }
        }catch(Exception e)
        {
            System.err.println("Error while parsing Polling.conf file ");
            e.printStackTrace();
        }
    }

    /**
     * Reads the same DBParams file used by getDatabaseConnectionStatement as a Java properties
     * file. It returns the databasename entry, "" when the file cannot be read, or null when the
     * entry is absent.
     */
    public String getDatabaseName()
    {
        String dbType="";
        Properties prop = new Properties();
        try{
            prop.load(new FileInputStream(new File(FileConstants.DBPARAMS_CONF)));
            dbType = prop.getProperty("databasename");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return dbType;
    }
}
