/*
 * Builds conf/do/SnapShotDialGraphs.xml, a list of dial settings keyed by device type ID and graph
 * ID, from the dial definitions in opmanager_snapshot_dial.xml and graph data in the database.
 * migrate first parses the source XML into deviceTypeVsMonitors and graphNames. It then opens its
 * own JDBC connection, maps graph names to IDs, expands each device type name to matching
 * DEVICETYPEID values, and writes one SNAPSHOTDIALGRAPHS element per new device type and graph
 * pair. dTvsGIDs holds the pairs already written, and isPgsql, set when the connection is made,
 * picks the LIKE form used for device type lookups. The parse must run first, because population
 * reads only the fields the parse fills.
 */
package com.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SnapShotDialMigration extends AbstractConfChanges {

    /**
     * Device type names from the source file, each mapped to its dial monitors in file order, with
     * no two monitors of one type sharing a graph name.
     */
    private Map<String, List<MonitorInfo>> deviceTypeVsMonitors = new HashMap<String, List<MonitorInfo>>();
    /**
     * Every poll key accepted by parseDial; a key used by several device types appears once per
     * type, which only repeats it in the IN list.
     */
    List<String> graphNames = new ArrayList<String>();
    /**
     * Device type ID to the graph IDs already written for it, consulted by addEntry to skip
     * repeats.
     */
    Map<Long,List<Long>> dTvsGIDs = new HashMap<Long,List<Long>>();
    /**
     * Set by createConnection and false until then.
     */
    boolean isPgsql = false;

    @Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        // Skips the migration and reports success when empowernobackup.txt exists in the working
        // directory.
        if (new File(System.getProperty("user.dir")+ File.separator + "empowernobackup.txt").exists()) {
			return true;
		}
        return migrate();
	}
    @Override
	public boolean isNodeUpdated() {
		return true;
	}

    @Override
	public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
	}
    
    /**
     * Returns false only when reading or parsing the source file fails; populateXML catches its
     * own errors, so a failed database step or write still yields true.
     */
    private boolean migrate() {
        try
        {
            String fileName = new StringBuilder(FileConstants.CONF_DIR + "opmanager_snapshot_dial.xml").toString();
            Document snapshotDoc = XmlUtil.createDocument(fileName);
            parseAndDump(snapshotDoc);
            populateXML();
            return true;
        } catch (Exception x){
            x.printStackTrace();
            return false;
        }
    }
    
    private void populateXML() {
        try {
            Document snapshotDoc = createDocument();
            populate(snapshotDoc);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    private Document createDocument() throws DOMException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.newDocument();
    }

    /**
     * For each device type name, every DEVICETYPEID whose type contains that name is paired with
     * every monitor of the name. A poll key found in graphNameVsGraphID gives one graph ID;
     * otherwise every graph linked to that device type whose name contains the poll key is used,
     * which can give several entries or none.
     */
    private void populate(Document snapshotDoc) {
        Connection connection = null;
        try {
            connection = createConnection();
            Element rootElement = snapshotDoc.createElement("SNAPSHOTDIALGRAPHS_CONF");
            snapshotDoc.appendChild(rootElement);
            Map<String, Long> graphNameVsGraphID = getGraphIds(connection);
            for(Map.Entry<String, List<MonitorInfo>> entry : deviceTypeVsMonitors.entrySet()) {
                String deviceType = entry.getKey();
                List<Long> deviceTypeIds = getTypes(deviceType ,connection);
                List<MonitorInfo> monitorInfoList = entry.getValue();
                for(Long devicetypeID : deviceTypeIds) {
                    for(MonitorInfo monitorInfo : monitorInfoList) {
                        Long graphID = graphNameVsGraphID.get(monitorInfo.graphName);
                        if(graphID == null) {
                            List<Long> graphIDs = getGraphIDs(monitorInfo.graphName, devicetypeID, connection);
                            for(Long graphId : graphIDs) {
                                addEntry(snapshotDoc,rootElement,devicetypeID,graphId,monitorInfo.dialType,monitorInfo.unit);
                            }
                        } else {
                            addEntry(snapshotDoc,rootElement,devicetypeID,graphNameVsGraphID.get(monitorInfo.graphName),monitorInfo.dialType,monitorInfo.unit);
                        }
                    }
                }
            // writeToFile runs inside the outer loop, so the file is rewritten after each device
            // type name with all entries added so far; if no names were parsed, no file is
            // written.
            writeToFile(snapshotDoc);
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException x) {
                x.printStackTrace();
            }
        }
    }

    private void writeToFile(Document snapshotDoc) {
        try
        {
            // The target is resolved against the working directory, not against
            // FileConstants.CONF_DIR as the source file is.
            String fileName = new StringBuilder(".").append(File.separator).append("conf").append(File.separator).append("do").append(File.separator)
                .append("SnapShotDialGraphs.xml").toString();
            File file = new File(fileName);
            // The file is created empty first, and the transform below then overwrites it with the
            // indented document.
            if (!file.exists())
            {
                file.createNewFile();
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            // Only the document element is serialized.
            DOMSource source = new DOMSource(snapshotDoc.getDocumentElement());
            StreamResult result = new StreamResult(new File(fileName).getPath());
            transformer.transform(source, result);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Writes one dial element unless this device type ID and graph ID pair was written before; the
     * pair is recorded even if building the element threw, so it is not tried again.
     */
    private void addEntry(Document snapshotDoc,Element rootElement,Long deviceTypeID, Long graphID, String dialType, String unit)
    {
        List<Long> graphIDs = dTvsGIDs.get(deviceTypeID) == null ? new ArrayList<Long>() : dTvsGIDs.get(deviceTypeID);
        if(graphIDs.contains(graphID)) {
            return;
        }
        try {
            Element dialElement = snapshotDoc.createElement("SNAPSHOTDIALGRAPHS");
            rootElement.appendChild(dialElement);
            dialElement.setAttribute("DEVICETYPEID", deviceTypeID+"");
            dialElement.setAttribute("GRAPHID", graphID+"");
            dialElement.setAttribute("DIALTYPE", dialType);
            dialElement.setAttribute("UNIT", unit);
        } catch(Exception x) {
            x.printStackTrace();
        }
        graphIDs.add(graphID);
        dTvsGIDs.put(deviceTypeID, graphIDs);
    }

    /**
     * Loads the JDBC driver named in conf/database_params.conf for MySQL or PostgreSQL and the
     * jTDS driver for any other database, then connects with auto-commit on. On failure it prints
     * the error and returns null.
     */
    private Connection createConnection()
    {
        Connection dbCon = null;
        try
        {
            DBParamsParser dbParser = DBParamsParser.getInstance(new File("." + File.separator + "conf" + File.separator + "database_params.conf"));
            String dbType = dbParser.getDatabaseName();
            // Set before the driver loads, so it keeps its value even if the connection then
            // fails; getTypes uses it to pick ilike, PostgreSQL's case-insensitive match.
            isPgsql = dbType.equalsIgnoreCase("POSTGRESQL");
            if(dbType.equalsIgnoreCase("MySQL") || dbType.equalsIgnoreCase("POSTGRESQL"))
            {
                Class.forName(dbParser.getDriverName());
            }else{
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
            }
            dbCon = DriverManager.getConnection(dbParser.getURL(), dbParser.getUserName(), dbParser.getPassword());
            dbCon.setAutoCommit(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                if (dbCon != null) {
                    dbCon.close();
                }
            }
            catch (SQLException sqe) {
                sqe.printStackTrace();
            }
        }
        return dbCon;
    }

    /**
     * Maps each name in graphNames to its GRAPHID in one query; when several rows share a name,
     * the last row read wins.
     */
    private Map<String,Long> getGraphIds(Connection connection) {
        Map<String,Long> toRet = new HashMap<String,Long>();
        ResultSet rs = null;
        Statement stmt = null;
        try {
            String query = "select GRAPHID,GRAPHNAME from GRAPHDETAILS where GRAPHNAME IN("+getCriteria(graphNames)+")";
            stmt = connection.createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()) {
                Long graphID = rs.getLong(1);
                String graphName = rs.getString(2);
                toRet.put(graphName, graphID);
            }
        } catch(Exception x) {
            x.printStackTrace();
        } finally {
            closeRsAndStmt(rs,stmt);
        }
        return toRet;
    }

    /**
     * Quotes and comma-joins names for an IN list: for CPU and Mem the builder ends as
     * 'CPU','Mem', with a trailing comma that the regex strips, giving 'CPU','Mem'.
     */
    private String getCriteria(List<String> graphNames) {
        StringBuilder sb = new StringBuilder();
        for(String graphName : graphNames) {
            sb.append("'").append(graphName).append("',");
        }
        return sb.toString().replaceAll(",$", "");
    }
    
    /**
     * Expects the root, then category elements, then dial elements, then parameter elements; only
     * element children are visited at each level, so text and comment nodes are skipped.
     */
    private void parseAndDump(Document categoryDoc) {
        Element root = categoryDoc.getDocumentElement();
        root.normalize();
        NodeList list = root.getChildNodes();
        int length = list.getLength();
        for (int i = 0; i < length; i++) {
            Node nextNode = list.item(i);
            if (nextNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Element categoryNode = (Element) nextNode;
                parseCategory(categoryNode);
            }
        }
    }

    private List<Long> getTypes(String type, Connection connection) {
        // Matches DEVICETYPE by substring, so one name from the file can expand to several device
        // type IDs.
        String query = "select DEVICETYPEID from DEVICEPACKAGE where DEVICETYPE"+(isPgsql ? " ilike" : " like")+" '%"+type+"%'";
        return getResult(query,connection);
    }

    /**
     * Fallback when the poll key is not an exact graph name: a substring match on GRAPHNAME,
     * limited to graphs linked to this device type in DevicePackageToGraph.
     */
    private List<Long> getGraphIDs(String graphName, Long deviceTypeId, Connection connection) {
        String query = "select GRAPHID from GRAPHDETAILS where GRAPHNAME like '%"+graphName+"%' and GRAPHID IN(select GRAPHID from DevicePackageToGraph where DEVICETYPEID='"+deviceTypeId+"')";
        return getResult(query,connection);
    }

    /**
     * Reads column 1 of every row as a long; on error the rows read before it are kept and that
     * partial list is returned.
     */
    private List<Long> getResult(String query,Connection connection) {
        List<Long> toRet = new ArrayList<Long>();
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()) {
                Long deviceTypeId = rs.getLong(1);
                toRet.add(deviceTypeId);
            }
        } catch(Exception x) {
            x.printStackTrace();
        } finally {
            closeRsAndStmt(rs,stmt);
        }
        return toRet;
    }

    /**
     * Closes each resource in its own try, so a failed result-set close still lets the statement
     * close.
     */
    private void closeRsAndStmt(ResultSet rs, Statement stmt) {
        try {
            if(rs != null) {
                rs.close();
            }
        } catch(Exception x) {
        }
        try {
            if(stmt != null) {
                stmt.close();
            }
        } catch(Exception x) {
        }
    }

    private void parseCategory(Element categoryNode) {
        NodeList list = categoryNode.getChildNodes();
        int length = list.getLength();
        for (int i = 0; i < length; i++) {
            Node nextNode = list.item(i);
            if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
                Element dialNode = (Element) nextNode;
                parseDial(dialNode);
            }
        }
    }

    /**
     * Resolves dial type and unit once for all parameters of a dial: a missing dialType becomes
     * number, and number with unit % becomes meter, so unit % with no dialType gives meter, while
     * an explicit dialType is kept whatever the unit.
     */
    private void parseDial(Element dialNode) {
        String dialType = dialNode.getAttribute("dialType");
        dialType = (dialType == null || dialType.equals("")) ? "number" : dialType;
        String unit = dialNode.getAttribute("unit");
        unit = (unit == null || unit.equals("")) ? "" : unit;
        dialType = (dialType.equals("number") && unit.equals("%")) ? "meter" : dialType;

        NodeList list = dialNode.getChildNodes();
        int length = list.getLength();
        for (int i = 0; i < length; i++) {
            Node nextNode = list.item(i);
            if (nextNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Element paramNode = (Element) nextNode;
                String type = paramNode.getAttribute("type");
                // Parameters without a non-blank type attribute are ignored.
                if (type != null && !(type.trim().equals("")))
                {
                    String pollKey = paramNode.getAttribute("pollKey");
                    List<MonitorInfo> monitorsList = deviceTypeVsMonitors.get(type) == null ? new ArrayList<MonitorInfo>() : deviceTypeVsMonitors.get(type);
                    MonitorInfo monitorInfo = new MonitorInfo(pollKey, dialType, unit);
                    // contains uses MonitorInfo.equals, which compares only graph names, so a
                    // later parameter with the same pollKey under the same type is dropped and the
                    // first dial type and unit are kept.
                    boolean isExist = !(monitorsList.isEmpty()) && monitorsList.contains(monitorInfo);
                    if (!isExist)
                    {
                        monitorsList.add(monitorInfo);
                        graphNames.add(pollKey);
                        deviceTypeVsMonitors.put(type,monitorsList);
                    }
                }
            }
        }
    }

    /**
     * Dial settings for one poll key; equality and hash use graphName only, which is what the
     * duplicate check in parseDial relies on.
     */
    class MonitorInfo {
        String graphName;
        String dialType;
        String unit;
        MonitorInfo(String graphName,String dialType,String unit) {
            this.graphName = graphName;
            this.dialType = dialType;
            this.unit = unit;
        }

        @Override
            public boolean equals(Object o) {
            if(o == null) {
                return false;
            } else if(!(o instanceof MonitorInfo)) {
                return false;
            } else if(((MonitorInfo)o).graphName.equals(this.graphName)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
            public int hashCode() {
            int hash = 5;
            hash = 97 * hash + (this.graphName != null ? this.graphName.hashCode() : 0);
            return hash;
        }
    }

    /**
     * Runs the migration directly, relying on the working directory for the conf paths.
     */
    public static void main(String raja[]) {
        SnapShotDialMigration ob = new SnapShotDialMigration();
        ob.migrate();
    }
}
