/*
 * Applies Tomcat upgrade edits to an installation rooted at productHome, or at the working
 * directory when productHome is null. It adds relaxedQueryChars="[]" to each Connector in
 * conf/server.xml that lacks the attribute, and deletes ecj*.jar files in lib/tomcat except one
 * kept jar. The rootDir field is set by updateChanges and read by every helper, so the helpers
 * depend on it running first. Failures are logged at INFO, updateChanges always returns true, and
 * revert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TomcatUpgradeChanges extends AbstractConfChanges {
	
	private static final Logger LOGGER = Logger.getLogger(TomcatUpgradeChanges.class.getName());
	
	/**
	 * Shared between updateChanges and the helpers; it is null until updateChanges runs.
	 */
	String rootDir ;
	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
			throws ConfUpgradeException {
		rootDir = System.getProperty("user.dir");
		if(productHome != null){
			rootDir = productHome.getAbsolutePath();
		}
		try
		{
		// An exception that escapes the first call skips the jar cleanup.
		updateRelaxedQueryChars();
		removeOldECJJars();
		}
		catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception occured while updating server xml changes",e);
		}
		return true;
	}

	@Override
	public boolean isNodeUpdated() {
		return true;
	}

	@Override
	public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
			throws ConfUpgradeException {
		
	}

	  /**
	   * Selects Connector elements anywhere in server.xml and sets the attribute only where it is
	   * absent, so existing values are kept. The file is written only if something changed, which
	   * makes reruns no-ops. Example: of two connectors, one already has the attribute, so one is
	   * added and the file is saved once.
	   */
	  private void updateRelaxedQueryChars(){
	    	File serverXmlFile = new File(rootDir + File.separator + "conf" + File.separator + "server.xml");
	        try
	        {
	            // A missing file is only logged. Parsing then fails, and that failure is caught
	            // below.
	            if(serverXmlFile.exists() == false)
	            {
	            	LOGGER.log(Level.INFO,"FATAL: {0} not found.",serverXmlFile.getAbsolutePath());
	            }
	            Document serverxml = XmlUtil.createDocument(serverXmlFile.getPath());
	            XPathFactory xPathfactory = XPathFactory.newInstance();
	            XPath xpath = xPathfactory.newXPath();
	            XPathExpression sslConnector = xpath.compile("//Connector");
	            boolean nodeUpdated = false;
	            
	            NodeList nl = (NodeList) sslConnector.evaluate(serverxml, XPathConstants.NODESET);
        		if(nl.getLength() == 0) {
	            	LOGGER.log(Level.INFO,"No Connector tag found. So not editing {0}", serverXmlFile.getAbsolutePath());
	            	return;
	            }
	           
	            for (int i = 0; i < nl.getLength(); i++) {
	            	Element currentItem = (Element) nl.item(i);
	                Node queryCharEle = currentItem.getAttributes().getNamedItem("relaxedQueryChars");
	                if(queryCharEle == null)
	                {
	                	LOGGER.log(Level.INFO,"relaxedQueryChars attribute not found, Hence adding....");
	                	currentItem.setAttribute("relaxedQueryChars", "[]");
	                	nodeUpdated = true;
	                }
	                	
	            }
	            if(nodeUpdated)
	            	XmlUtil.saveDocument(serverxml, serverXmlFile);
	            
	        }
	        catch (XPathExpressionException e) {
				LOGGER.log(Level.INFO,"Exception occured while updating server xml",e);
			}
	        catch (Exception e) {
				LOGGER.log(Level.INFO,"Exception occured while updating server xml",e);
			}
	    }
	
	/**
	 * Moves the sslProtocol value to a protocols attribute on an SSLHostConfig under an
	 * SSL-enabled Connector. It returns early when no Connector has SSLEnabled='true'.
	 */
	private void updateServerXML() {
		File serverXmlFile = new File(rootDir + File.separator + "conf" + File.separator + "server.xml");
        try
        {
            if(serverXmlFile.exists() == false)
            {
            	LOGGER.log(Level.INFO,"FATAL: {0} not found.",serverXmlFile.getAbsolutePath());
            }
            Document serverxml = XmlUtil.createDocument(serverXmlFile.getPath());
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            XPathExpression sslConnector = xpath.compile("//Connector[@SSLEnabled = 'true']");
            
            NodeList nl = (NodeList) sslConnector.evaluate(serverxml, XPathConstants.NODESET);
    		if(nl.getLength() == 0) {
            	LOGGER.log(Level.INFO,"SSL not enabled. So not editing {0}", serverXmlFile.getAbsolutePath());
            	return;
            }
            boolean nodeUpdated = false;
            XPathExpression expr = xpath.compile("//Connector[@SSLEnabled = 'true']/SSLHostConfig");
            
            nl = (NodeList) expr.evaluate(serverxml, XPathConstants.NODESET);
            for (int i = 0; i < nl.getLength(); i++) {
            	Element currentItem = (Element) nl.item(i);
            	if(currentItem.hasAttribute("sslProtocol"))
            	{
            		LOGGER.log(Level.INFO,"SSL Protocol enabled....");
            		Node protocolAttr = currentItem.getAttributes().getNamedItem("sslProtocol");
            		String value = protocolAttr.getNodeValue();
            		currentItem.removeAttribute("sslProtocol");
            		currentItem.setAttribute("protocols", value);
            		nodeUpdated = true;
            		// Only the first SSLHostConfig that has sslProtocol is converted; later ones
            		// keep their old attribute.
            		break;
            	}
            }
            if(nodeUpdated) {
            	XmlUtil.saveDocument(serverxml, serverXmlFile);
            }
          
        }
        catch (XPathExpressionException e) {
			LOGGER.log(Level.INFO,"Exception occured while updating server xml",e);
		}
        catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception occured while updating server xml",e);
		}
	}
	
	/**
	 * Lists names in lib/tomcat that start with "ecj" and deletes every one except the exact kept
	 * name; delete results are not checked. A missing folder makes listFiles return null, and the
	 * resulting exception is caught and logged.
	 */
	private void removeOldECJJars() {
		try
		{
			File libTomcatFolder = new File(rootDir + File.separator + "lib" + File.separator + "tomcat");
			File[] ecjJar = libTomcatFolder.listFiles(new FilenameFilter() {
			    @Override
			    public boolean accept(File dir, String name) {
			        if(name.startsWith("ecj")) {
			            return true;
			        } else {
			            return false;
			        }
			    }
			});
			for(File f : ecjJar)
			{
				if(f.getName().equals("ecj-4.6.3.jar"))
				{
					LOGGER.log(Level.INFO,"Skipping the file {0}",f.getName());
				}
				else {
					LOGGER.log(Level.INFO,"Going to delete the file {0}",f.getName());
					f.delete();
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception occured while removing ecj old jars",e);
		}
	}
}
