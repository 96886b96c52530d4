/*
 * Backs up and then edits conf/DataManagement.xml under the product home. doFilesBackup copies the
 * file between two directory trees and serves both directions. updateChanges uses it to copy the
 * file out to the backup directory before changeDataManagementFile edits it, and revertChanges
 * uses it to copy the file back.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.XMLUtil;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* Backs up conf/DataManagement.xml and sets the cleanup class name of the
 * CLEANUP_HOURLY_DATA entry in it.
 */

public class DataManagementMigration extends AbstractConfChanges 
{
	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
		
		// The copy must come before the edit so that the backup holds the unmodified file.
		doFilesBackup(productHome, backupDir);				//copy DataManagement.xml from productHome to backupDir
		boolean isChanged = changeDataManagementFile(productHome);
		return isChanged;
	}
	
	/**
	 * Copies sourceDir/conf/DataManagement.xml to destination/conf/DataManagement.xml, first
	 * creating the destination conf directory if it is missing.
	 */
	private  void doFilesBackup(File sourceDir,File destination) 
	{
		String srcDir = sourceDir.toString();
		String src = "";
	    String destinationFile = "";
	    String source = "DataManagement.xml";
	    File destinationDir = new File(destination.toString()+File.separator+"conf");
	    if(!destinationDir.exists())
	    {
	    	destinationDir.mkdirs();
	    }
	    destinationFile = destination.toString()+File.separator+"conf"+File.separator+source;
	    src = srcDir +File.separator+"conf"+File.separator+source;
	    System.out.println("Copying files from Source :::"+src+"  to Destination ::: "+destinationFile);
	    PostInvocationUtil.getInstance().copyFile(src,destinationFile);
	    
	}
	
	/**
	 * Always reports the node as updated.
	 */
	@Override
	public boolean isNodeUpdated() {
		return true;
	}
	
	@Override
	public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
		 // Overwrites the edited file with the saved copy; this is the only step the revert takes.
		 doFilesBackup(backupDir, productHome);								//restore DataManagement.xml from backupDir
	}
	
	/**
	 * Looks only at DATA_CLEANUP elements exactly two levels below the root. For each one whose id
	 * is CLEANUP_HOURLY_DATA, it sets className and saves the whole document. Returns false when
	 * no such element exists; with several matches, the result reflects the last save.
	 */
	private boolean changeDataManagementFile(File productHome) 
	{
		boolean isUpdated = false;
		String newClassName = "com.adventnet.me.opmanager.server.dataarchiver.StatsDataCleanUp"; 				// class name
		String fileName = productHome+File.separator+"conf"+File.separator+"DataManagement.xml";
		Document secDoc = XMLUtil.parse(new File(fileName));
		Element rootEle = secDoc.getDocumentElement();
		NodeList childNodes = rootEle.getChildNodes();
		for(int i = 0; i<childNodes.getLength();i++)
		{
			Node node = childNodes.item(i);
			if(node != null && node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element dataGroupNode = (Element) node;
				NodeList groupNodes = dataGroupNode.getChildNodes();
				for(int j = 0; j < groupNodes.getLength();j++)
				{
					Node groupChildNode = groupNodes.item(j);
					if(groupChildNode != null && groupChildNode.getNodeType() == Node.ELEMENT_NODE)
					{
						Element groupChildElement = (Element) groupChildNode;
						groupChildElement.getChildNodes();
						if(groupChildElement.getNodeName().equals("DATA_CLEANUP"))
						{
							String id = groupChildElement.getAttribute("id");
							// getAttribute returns an empty string, not null, for a missing
							// attribute, so the equals check does the filtering.
							if(id != null && id.equals("CLEANUP_HOURLY_DATA"))
							{
								// Replaces any existing className value.
								groupChildElement.setAttribute("className", newClassName);
								try 
								{
									// Saving inside the loop writes the file once per matching
									// element.
									XmlUtil.saveDocument(secDoc, fileName);
									isUpdated = true;
								} 
								catch (Exception xp)
								{
									xp.printStackTrace();
									isUpdated = false;
								}
							}
						}
					}
				}
			}
		}
		return isUpdated;
	}
}
