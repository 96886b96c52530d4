/*
 * Fills the TCPServicesDefinition table from ServiceDiscoveryList.xml when the migration runs.
 * executeUpdate ignores its argument and calls execute, which first gathers the IDs of the
 * elements under the root of ApplicationDiscovery.xml, then walks each child element of the
 * service list and turns its first COMMON-ARGS and PORT entries into a row. Rows build up in the
 * shared dobj and are written together by one DataAccess.add at the end, so an exception thrown
 * during the walk means no row is written.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServicesDump implements DBMigrationIfc{
	private final String fileName = FileConstants.CONF_APPLICATION_DIR+"ServiceDiscoveryList.xml";
	
	private final String appfileName = FileConstants.CONF_APPLICATION_DIR+"ApplicationDiscovery.xml";
	
	/**
	 * Holds every row built by addToDB until execute persists them all in one call.
	 */
	private DataObject dobj = null;
	
	/**
	 * Creates a new instance of ServicesDump.java 
	 *
	 */
	public ServicesDump(){
		dobj = new WritableDataObject();
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc#executeUpdate(java.util.Hashtable)
	 */
	public void executeUpdate(Hashtable migratedData) {
		
		execute();
	}

	/* (non-Javadoc)
	 * @see com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc#executeRevert(java.util.Hashtable)
	 */
	public void executeRevert(Hashtable migratedData) {
	}
	
	private void execute(){
		try{
			NodeList list = getNodeList();
			List discServList = getDiscoveryServiceDetails();
			for(int i=0; i< list.getLength();i++){
				Node node = list.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element resourceTypeElem = (Element)node;
					// The ID attribute names the service and is also the key matched against the
					// IDs from ApplicationDiscovery.xml.
					String serviceName = resourceTypeElem.getAttribute("ID");
					if(serviceName!=null){
						dumpToDB(resourceTypeElem,serviceName,discServList);
					}
				}	
			}
			DataAccess.add(dobj);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private NodeList getNodeList() throws Exception{
		Document doc = XmlUtil.createDocument(fileName);
		Element elem = doc.getDocumentElement();
		return elem.getChildNodes();
	}
	
	private List getDiscoveryServiceDetails() throws Exception{
		List<String> toRet = new ArrayList();
		Document appDoc = XmlUtil.createDocument(appfileName);
		Element root = appDoc.getDocumentElement();
		// normalize merges adjacent text nodes and leaves the element children that the loop reads
		// unchanged.
		root.normalize();
		
		NodeList list = root.getChildNodes();
		for(int i=0;i< list.getLength();i++){
			Node nextNode = list.item(i);
			if (nextNode.getNodeType() == Node.ELEMENT_NODE){
				Element resourceTypeNode = (Element)nextNode;
				// An element without an ID attribute makes getNamedItem return null and throws
				// here, which aborts execute before anything is written.
				String serviceName = resourceTypeNode.getAttributes().getNamedItem("ID").getNodeValue();
				toRet.add(serviceName);
			}
		}
		return toRet;
	}
	
	private void dumpToDB(Element resourceTypeElem, String serviceName, List discServList)throws Exception{
		// getElementsByTagName searches all descendants, and only the first COMMON-ARGS and its
		// first PORT are used; an element lacking either, or with an empty port number, adds no
		// row.
		NodeList nodeList = resourceTypeElem.getElementsByTagName("COMMON-ARGS");
		Element nodeArgs = (Element) nodeList.item(0);
		if(nodeArgs!=null){
			String timeout = nodeArgs.getAttribute("timeout");
			String className = nodeArgs.getAttribute("className");
			// Missing or empty attributes fall back to a timeout of 5 and the expect-script
			// discovery class.
			timeout = (timeout==null || timeout.equals(""))?"5":timeout;
			className = (className==null || className.equals(""))?"com.adventnet.me.opmanager.server.services.ExpectScriptDiscovery":className;
			
			NodeList portList = nodeArgs.getElementsByTagName("PORT");
			Element portElement = (Element) portList.item(0);
			if(portElement==null) {
				return;
			}
			String portNumber = portElement.getAttribute("number");
			// Auto discovery is on only for services whose ID also appears in
			// ApplicationDiscovery.xml.
			boolean auto = (discServList.contains(serviceName)?true:false);
			if(portNumber==null || portNumber.equals("")){
				return;
			}
			// A non-numeric port or timeout throws NumberFormatException up to execute, which
			// stops the loop and skips the final DataAccess.add.
			addToDB(serviceName, Integer.parseInt(portNumber), Integer.parseInt(timeout), auto, className);
		}
	}
	
	private void addToDB(String serviceName, int portNumber, int timeout, boolean auto, String className){
		try{
			Row row = new Row("TCPServicesDefinition");

			row.set("SERVICENAME", serviceName);
			row.set("PORTNUMBER", Integer.valueOf(portNumber));
			row.set("TIMEOUT", Integer.valueOf(timeout));
			// The failure threshold of 1 and the test class are the same for every row; only the
			// discovery class comes from the XML.
			row.set("FAILURETHRESHOLD", Integer.valueOf(1));
			row.set("AUTODISCOVERY", Boolean.valueOf(auto));
			row.set("CLASSNAME","com.adventnet.me.opmanager.server.services.ExpectScriptTest");
			row.set("DISCOVERYCLASSNAME",className);
			
			dobj.addRow(row);
 		}catch (DataAccessException dae) {
			dae.printStackTrace();
		}
	}
}
