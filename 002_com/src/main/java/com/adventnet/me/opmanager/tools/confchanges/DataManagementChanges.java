/*
 * Carries the CLEANUP_DATA_OLDER_THAN values from a DataManagement.xml in the patch directory into
 * the live conf copy. updateChanges parses both files and maps each DATA_CLEANUP id to its value
 * in a Properties object. It passes that map to updateCleanUpData, which overwrites matching
 * entries in the live document, and then saves it. updateConfFile is a separate helper that copies
 * DATA elements between documents by TYPE.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataManagementChanges extends AbstractConfChanges{
	/**
	 * Path of the live DataManagement.xml, which is rewritten.
	 */
	String dataMgmt;
	/**
	 * Path of the reference copy whose values are copied into the live file.
	 */
	String backupDataMgmt;
	
	public DataManagementChanges()
	{
		dataMgmt = FileConstants.CONF_DIR+"DataManagement.xml";
		backupDataMgmt = FileConstants.CONF_BACKUP_DIR+"conf"+File.separator+"DataManagement.xml";
		// the backup copy is read from the patch's BE conf directory
		String s = PureUtils.rootDir+File.separator+"Patch"+File.separator+System.getProperty("SP_VERSION")+File.separator+"BE"+File.separator+"conf";
		// This overwrites the CONF_BACKUP_DIR path set above. If the SP_VERSION property is unset,
		// the path contains the literal segment null.
		backupDataMgmt = s+File.separator+"DataManagement.xml";
	}
	
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException	
	{
		try{
			// Both files are parsed before anything changes, so a missing or malformed file leaves
			// the live file untouched and returns false.
			Document dataMgmtDoc = XmlUtil.createDocument(dataMgmt, false);
			Document backupDataMgmtDoc  = XmlUtil.createDocument(backupDataMgmt, false);

			Element dataMgmtRoot = dataMgmtDoc.getDocumentElement();
			Element backupRoot = backupDataMgmtDoc.getDocumentElement();
			
			Properties prop = new Properties();
			NodeList nl = backupRoot.getElementsByTagName("DATA_CLEANUP");
			// getElementsByTagName searches the whole subtree, so DATA_CLEANUP elements at any
			// depth are collected. When two share an id, the later value wins.
			for(int i=0;i<nl.getLength();i++) {
				Node n = nl.item(i);
				if(n.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element)n;
					String id = e.getAttribute("id");
					NodeList propList = e.getChildNodes();
					for(int j=0;j<propList.getLength();j++) {
						Node n1 = propList.item(j);
						if(n1.getNodeType() == Node.ELEMENT_NODE) {
							Element e1 = (Element)n1;
							// Only the first child named CLEANUP_DATA_OLDER_THAN is read for each
							// element. For example, id X with value 30 puts X=30 into prop.
							if(e1.getAttribute("name").equals("CLEANUP_DATA_OLDER_THAN")) {
								prop.setProperty(id, e1.getAttribute("value"));
								break;
							}
						}
					}
				}
			}
			
			updateCleanUpData(dataMgmtRoot, prop);
			
			// The live file is rewritten even when no value changed.
			XmlUtil.saveDocument(dataMgmtDoc, dataMgmt);
			return true;
		}catch(Exception e){
			System.out.println( e );
			return false;
		}
	}
	
	/**
	 * Walks the live document the same way as the read loop. For each DATA_CLEANUP element, it
	 * sets the value attribute of the first CLEANUP_DATA_OLDER_THAN child from prop, keyed by the
	 * element's id.
	 */
	private  void updateCleanUpData(Element elem, Properties prop) {
		NodeList nl = elem.getElementsByTagName("DATA_CLEANUP");
		for(int i=0;i<nl.getLength();i++) {
			Node n = nl.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)n;
				String id = e.getAttribute("id");
				NodeList propList = e.getChildNodes();
				for(int j=0;j<propList.getLength();j++) {
					Node n1 = propList.item(j);
					if(n1.getNodeType() == Node.ELEMENT_NODE) {
						Element e1 = (Element)n1;
						if(e1.getAttribute("name").equals("CLEANUP_DATA_OLDER_THAN")) {
							String backupValue = prop.getProperty(id);
							// keep the current value when the backup has no entry for this id
							if(backupValue != null) {
								e1.setAttribute("value", backupValue);
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Finds each element child of bkpoidRoot whose trimmed TYPE equals node's trimmed TYPE. For
	 * each one it appends a new DATA element to oidDoc's root, copying only those listed
	 * attributes that are present, then saves oidDoc to fileName. Errors are printed and
	 * swallowed.
	 */
	private void updateConfFile(Element node, Document oidDoc,
			Element bkpoidRoot, String fileName) {

		try
		{
			NodeList nl = bkpoidRoot.getChildNodes();
			String val = node.getAttribute("TYPE");
			if (nl != null) 
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Node n = nl.item(i);
					if(n.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) n;
						String value = element.getAttribute("TYPE");
						if(val.trim().equals(value.trim())){

							Element  newElement = oidDoc.createElement("DATA");
							if(element.hasAttribute("OID"))
								newElement.setAttribute("OID", element.getAttribute("OID"));
							if(element.hasAttribute("TYPE"))
								newElement.setAttribute("TYPE", element.getAttribute("TYPE"));
							if(element.hasAttribute("POLL_INTERVAL"))
								newElement.setAttribute("POLL_INTERVAL", element.getAttribute("POLL_INTERVAL"));
							if(element.hasAttribute("iconName"))
								newElement.setAttribute("iconName", element.getAttribute("iconName"));
							if(element.hasAttribute("menuName"))
								newElement.setAttribute("menuName", element.getAttribute("menuName"));

							if(element.hasAttribute("DEFAULT_TRANSPARENT_IMG"))
								newElement.setAttribute("DEFAULT_TRANSPARENT_IMG", element.getAttribute("DEFAULT_TRANSPARENT_IMG"));
							if(element.hasAttribute("MENU"))
								newElement.setAttribute("MENU", element.getAttribute("MENU"));
							oidDoc.getDocumentElement().appendChild(newElement);
						}
					}
				}
				XmlUtil.saveDocument(oidDoc,fileName);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	} 
		
	/**
	 * Always reports the node as updated.
	 */
	public boolean isNodeUpdated() {
		return true;
	}

	/**
	 * Does nothing, so the copied values are not rolled back here.
	 */
	public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
	}
}
