/*
 * Migrates an existing Tomcat-style conf/server.xml during an upgrade by parsing it into a DOM,
 * rewriting selected attributes on the access-log valve, the first Connector and the SSL
 * connector, and saving the result. updateChanges fixes the file path in a field, then
 * doServerXmlChanges parses the file once and passes the same Document to five modifier methods in
 * a fixed order. Each modifier edits the shared DOM in place and reports through its boolean
 * result whether it touched anything. The file is rewritten only if at least one modifier returns
 * true.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Upgrade step run by the AbstractConfChanges framework; the path field is the only state shared
 * between calls, so updateChanges must run before any helper reads it.
 */
public class ServerXmlMigrationChanges extends AbstractConfChanges	
{
	private static  final Logger			LOGGER		= Logger.getLogger(ServerXmlMigrationChanges.class.getName());
	
	/**
	 * Absolute path of server.xml. It is assigned in updateChanges, and every modifier rechecks
	 * that this file exists on disk before touching the DOM.
	 */
	String serverXmlPath;
	
	/**
	 * The ConfNode, confHome and updConfFile arguments are not used; only upgHome decides where
	 * server.xml is looked for.
	 */
	@Override
	public boolean updateChanges(ConfNode confNode, File confHome, File upgHome, File updConfFile)
	        throws ConfUpgradeException
	{
		String cwd = System.getProperty("user.dir");
        // A non-null upgHome wins over the process working directory, e.g. upgHome /opt/upg gives
        // /opt/upg/conf/server.xml with Unix separators.
        if (upgHome != null) {
            cwd = upgHome.getAbsolutePath();
        }
        
        serverXmlPath = cwd + File.separator + "conf"+File.separator+"server.xml";
        doServerXmlChanges();
        // Returns true whether or not the file existed, changed or was written, since
        // doServerXmlChanges reports no outcome.
        return true;		
	}
	/**
	 * Method to do all necessary changes in server.xml
	 */
	private void doServerXmlChanges() 
	{
	 	LOGGER.log(Level.INFO, "Entering :: ServerXmlMigrationChanges.doServerXmlChanges()");    	

	 	File serverXmlFile = new File(serverXmlPath);
	 	// A missing server.xml means no parsing, no changes and no error.
	 	if(serverXmlFile.exists()) {
	 		// getServerXML returns null when parsing fails, and that null is what the modifiers
	 		// then receive.
	 		Document serverXml = getServerXML(serverXmlFile);
	 		//call the corresponding methods to do changes accordingly
	 		boolean accessLogRotation 			= modifyAccessLogRotation(serverXml);
	 		// Each modifier is assigned in its own statement, so all five always run; a later one
	 		// is never skipped because an earlier one changed something. The host-config SSL step
	 		// edits the SSLHostConfig element, while the following step edits the Connector
	 		// element itself.
	 		boolean protocolVersionChange 		= modifyProtocolVersion(serverXml);
	 		boolean changeCompressableMimeType 	= modifyCompressableMimeType(serverXml);
	 		boolean sslProtocolChangeWithHostConfig 	= modifySslProtocolWithHostConfig(serverXml);
	 		boolean sslProtocolChangeWithOutHostConfig 	= modifySslProtocolWithOutHostConfig(serverXml);
		 	Transformer xformer = null;
		 	
	 		//transform/write to disk only if any changes has been done to the server.xml properties
		 	if(accessLogRotation || protocolVersionChange || changeCompressableMimeType ||sslProtocolChangeWithHostConfig || sslProtocolChangeWithOutHostConfig)
			 {			 	
				 try {
					 // A default TransformerFactory transformer does an identity copy of the DOM,
					 // so the output reflects the in-memory edits with the transformer's default
					 // formatting.
					 xformer = TransformerFactory.newInstance().newTransformer();
				 } catch (TransformerConfigurationException
						 | TransformerFactoryConfigurationError e) {
					 e.printStackTrace();
				 }
				 try {
					 // The result overwrites the same server.xml it was read from; there is no
					 // separate backup step here.
					 xformer.transform(new DOMSource(serverXml), new StreamResult(new File(serverXmlPath)));
				 } catch (TransformerException e) {
					 e.printStackTrace();
				 }				 			
			 }			 			 		 
	 	}	 		
	}
	/**
	 * Forces five attributes on the first AccessLogValve to fixed rotation settings: prefix
	 * access_log, rotatable true, suffix .txt, renameOnRotate true, maxDays 10. It returns true if
	 * at least one had to be written.
	 */
	private boolean modifyAccessLogRotation(Document serverXmlDocument)
	 {		

		File serverXmlFile = new File(serverXmlPath);
		boolean isChangesDone = false;
		if(serverXmlFile.exists())
		{
			try
			{
				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				// Only the first matching Valve in document order is handled, through nl.item(0);
				// any further AccessLogValve is left as it is.
				XPathExpression expr = xpath.compile("//Valve [@className = 'org.apache.catalina.valves.AccessLogValve']");

				NodeList nl = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
				Node prefixAttribute = null;
				Node rotatableAttribute = null;
				Node suffixAttribute = null;
				Node renameOnRotateAttribute = null;
				Node maxDaysAttribute = null;

				Node currentItem = nl.item(0);

				Element currentElement = null;


				// No access-log valve means nothing to migrate; the DOM stays untouched.
				if(currentItem == null)
				{
					return false;
				}
				else
				{
					LOGGER.log(Level.INFO,"accessLogRotation :: Going to make necessary changes");

					//Migrate prefix attribute
					prefixAttribute 	= currentItem.getAttributes().getNamedItem("prefix");
					// Each attribute follows the same rule: it is left alone only if present with
					// exactly the target value, and is otherwise set, whether absent or different.
					// For example maxDays="30" becomes "10" and marks a change.
					if(prefixAttribute != null && prefixAttribute.getNodeValue().equals("access_log"))
					{
						LOGGER.log(Level.INFO,"prefix attribute changes are not made as they are with the expected value :: ServerXmlMigrationChanges.modifyAccessLogRotation()");
					}
					else
					{
						LOGGER.log(Level.INFO,"prefix attribute current value is {0} :: ServerXmlMigrationChanges.modifyAccessLogRotation()",prefixAttribute);
						// The node came from an XPath that selects elements, so it is cast to
						// Element in order to call setAttribute.
						currentElement = (Element)currentItem;
						currentElement.setAttribute("prefix","access_log");
						LOGGER.log(Level.INFO,"prefix attribute is set to value access_log :: ServerXmlMigrationChanges.modifyAccessLogRotation()");
						isChangesDone = true;

					}

					//Migrate rotatable attribute
					rotatableAttribute 	= currentItem.getAttributes().getNamedItem("rotatable");
					if(rotatableAttribute != null && rotatableAttribute.getNodeValue().equals("true"))
					{
						LOGGER.log(Level.INFO,"rotatable attribute changes are not made as they are with the expected value :: ServerXmlMigrationChanges.modifyAccessLogRotation()");
					}
					else
					{
						LOGGER.log(Level.INFO,"rotatable attribute current value is {0} :: ServerXmlMigrationChanges.modifyAccessLogRotation()",rotatableAttribute);
						currentElement = (Element)currentItem;
						currentElement.setAttribute("rotatable","true");
						LOGGER.log(Level.INFO,"rotatable attribute is set to value true :: ServerXmlMigrationChanges.modifyAccessLogRotation()");
						isChangesDone = true;
					}

					//Migrate suffix attribute
					suffixAttribute 	= currentItem.getAttributes().getNamedItem("suffix");
					if(suffixAttribute != null && suffixAttribute.getNodeValue().equals(".txt"))
					{
						LOGGER.log(Level.INFO,"suffix attribute changes are not made as they are with the expected value :: ServerXmlMigrationChanges.modifyAccessLogRotation()");
					}
					else
					{
						LOGGER.log(Level.INFO,"suffix attribute current value is {0} :: ServerXmlMigrationChanges.modifyAccessLogRotation()",suffixAttribute);
						currentElement = (Element)currentItem;
						currentElement.setAttribute("suffix",".txt");
						LOGGER.log(Level.INFO,"suffix attribute is set to value .txt :: ServerXmlMigrationChanges.modifyAccessLogRotation()");
						isChangesDone = true;
					}

					//Migrate renameOnRotate attribute
					renameOnRotateAttribute 	= currentItem.getAttributes().getNamedItem("renameOnRotate");
					if(renameOnRotateAttribute != null && renameOnRotateAttribute.getNodeValue().equals("true"))
					{
						LOGGER.log(Level.INFO,"renameOnRotate attribute changes are not made as they are with the expected value :: ServerXmlMigrationChanges.modifyAccessLogRotation()");
					}
					else
					{
						LOGGER.log(Level.INFO,"renameOnRotateAttribute attribute current value is {0} :: ServerXmlMigrationChanges.modifyAccessLogRotation()",renameOnRotateAttribute);
						currentElement = (Element)currentItem;
						currentElement.setAttribute("renameOnRotate","true");
						LOGGER.log(Level.INFO,"renameOnRotate attribute is set to value true :: ServerXmlMigrationChanges.modifyAccessLogRotation()");
						isChangesDone = true;
					}

					//Migrate maxDays attribute
					maxDaysAttribute 	= currentItem.getAttributes().getNamedItem("maxDays");
					if(maxDaysAttribute != null && maxDaysAttribute.getNodeValue().equals("10"))
					{
						LOGGER.log(Level.INFO,"maxDays attribute changes are not made as they are with the expected value :: ServerXmlMigrationChanges.modifyAccessLogRotation()");
					}
					else
					{
						LOGGER.log(Level.INFO,"maxDaysAttribute attribute current value is {0} :: ServerXmlMigrationChanges.modifyAccessLogRotation()",maxDaysAttribute);
						currentElement = (Element)currentItem;
						currentElement.setAttribute("maxDays","10");
						LOGGER.log(Level.INFO,"maxDays attribute is set to value 10 :: ServerXmlMigrationChanges.modifyAccessLogRotation()");
						isChangesDone = true;
					}
					return isChangesDone;

				}
			}		        
			catch(Exception e)
			{
				// On an exception the method returns false even if earlier attributes were already
				// set on the DOM; those edits still reach disk if another modifier returns true.
				e.printStackTrace();
			}

		}
		return false ;
	}	

	/**
	 * Method to set the connector protocol to org.apache.coyote.http11.Http11Nio2Protocol
	 * @param serverXmlDocument
	 */
	private boolean modifyProtocolVersion(Document serverXmlDocument)
	{
		File serverXmlFile = new File(serverXmlPath);

		if(serverXmlFile.exists()) {

			try
			{
				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				XPathExpression expr = xpath.compile("//Connector");

				NodeList nl = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);

				Node 	protocolAttribute =	null; 
				Node currentItem = nl.item(0);

				Element currentElement = null;

				if(currentItem == null)
				{
					return false;
				}
				LOGGER.log(Level.INFO,"protocolVersionChanges :: Going to make necessary changes");


				//Modify protocol attribute
				protocolAttribute = currentItem.getAttributes().getNamedItem("protocol");

				LOGGER.log(Level.INFO,"protocol attribute current value is {0} :: ServerXmlMigrationChanges.modifyProtocolVersion()",protocolAttribute);

				// A Connector without a protocol attribute is left without one and counts as no
				// change. Any other value, e.g. protocol="HTTP/1.1", is replaced with the NIO2
				// class name and true is returned.
				if(protocolAttribute == null ||(protocolAttribute != null && protocolAttribute.getNodeValue().equals("org.apache.coyote.http11.Http11Nio2Protocol")))
				{
					LOGGER.log(Level.INFO,"protocol attribute changes are not made as they are with the expected value :: ServerXmlMigrationChanges.modifyProtocolVersion()");
					return false;
				}
				else
				{
					currentElement = (Element)currentItem;
					currentElement.setAttribute("protocol","org.apache.coyote.http11.Http11Nio2Protocol");
					LOGGER.log(Level.INFO,"protocol attribute is set to value org.apache.coyote.http11.Http11Nio2Protocol ::ServerXmlMigrationChanges.modifyProtocolVersion()");
					return true;
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();

			}
		}
		return false;		

	}
	/**
	 * Change compressableMimeType to compressibleMimeType
	 * @param serverXmlDocument
	 */
	private boolean modifyCompressableMimeType(Document serverXmlDocument)
	{
		File serverXmlFile = new File(serverXmlPath);
		if(serverXmlFile.exists()) {

			try
			{
				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				XPathExpression expr = xpath.compile("//Connector");

				NodeList nl = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);

				Node 	compressableMimeTypeAttribute =	null; 

				Node    compressibleMimeTypeAttribute = null;

				Node currentItem = nl.item(0);

				Element currentElement = null;

				if(currentItem == null)
				{
					LOGGER.log(Level.INFO,"compressableMimeType :: Not going to make changes");
					return false;
				}
				else
				{
					LOGGER.log(Level.INFO,"compressableMimeType :: Going to make necessary changes");

					//Get the current compressableMimeType attribute value
					compressableMimeTypeAttribute = currentItem.getAttributes().getNamedItem("compressableMimeType");

					LOGGER.log(Level.INFO,"compressableMimeType attribute current value is {0} :: ServerXmlMigrationChanges.modifyCompressableMimeType()",compressableMimeTypeAttribute);

					//Remove(if existing) current compressableMimeType attribute in server.xml
					currentElement = (Element)currentItem;

					// The old-spelling attribute is dropped only when present; its value is not
					// carried over to the new attribute.
					if(compressableMimeTypeAttribute != null) {
						currentElement.removeAttribute("compressableMimeType");
						LOGGER.log(Level.INFO,"compressableMimeType attribute removed successfully :: ServerXmlMigrationChanges.modifyCompressableMimeType()");
					}

					//Re-read the compressableMimeType attribute after removal
					compressibleMimeTypeAttribute = currentItem.getAttributes().getNamedItem("compressableMimeType");

					String mimeType = "text/html,text/xml,text/javascript,application/x-javascript,application/javascript,text/css,image/gif";

					//Add compressibleMimeType attribute
					if(compressibleMimeTypeAttribute == null || !compressibleMimeTypeAttribute.getNodeValue().equals(mimeType)) {
						currentElement.setAttribute("compressibleMimeType", mimeType);
						LOGGER.log(Level.INFO,"compressibleMimeType attribute added successfully :: ServerXmlMigrationChanges.modifyCompressableMimeType()");

					}
					// True is returned whenever a Connector exists, even if compressibleMimeType
					// already held this exact list.
					return true;
				}
			}
			catch(Exception e) 
			{
				LOGGER.log(Level.SEVERE,"Exception occured while migrating compressableMimeType :: ServerXmlMigrationChanges.modifyCompressableMimeType()");
				e.printStackTrace();
			}		
			return false;
		}
		return false;

	}

	/**
	 * Method to modify sslProtocol and sslEnabledProtocols to protocols if in config
	 * @param serverXmlDocument
	 */
	private boolean modifySslProtocolWithHostConfig(Document serverXmlDocument)
	{
		File serverXmlFile = new File(serverXmlPath);
		if(serverXmlFile.exists()) {

			try
			{
				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				// Only direct SSLHostConfig children of SSL connectors match, and item(0) takes
				// the first one in document order.
				XPathExpression expr = xpath.compile("//Connector[@SSLEnabled = 'true']/SSLHostConfig");

				NodeList nl = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);

				Node 	sslEnabledProtocolAttribute 	=	null;
				Node	sslProtocolAttribute 			= null;
				Node	protocolsAttribute 				= null;

				Node currentItem = nl.item(0);

				String sslProtocolValue=null, sslEnabledProtocolsValue=null;

				Element currentElement = null;

				if(currentItem == null)
				{
					LOGGER.log(Level.INFO,"SSL is not enabled with host config :: Not going to make changes");
					return false;
				}
				else
				{
					LOGGER.log(Level.INFO,"SSL enabled with host config :: Going to make necessary changes");

					//Remove sslProtocol attribute
					sslProtocolAttribute = currentItem.getAttributes().getNamedItem("sslProtocol");

					LOGGER.log(Level.INFO,"sslProtocol attribute current value is {0} :: ServerXmlMigrationChanges.modifySslProtocolWithHostConfig()",sslProtocolAttribute);

					if(sslProtocolAttribute != null) {
						// The value is kept before removal because, after removeAttribute, it can
						// no longer be read from the element.
						sslProtocolValue = sslProtocolAttribute.getNodeValue();
						currentElement = (Element)currentItem;
						currentElement.removeAttribute("sslProtocol");
						LOGGER.log(Level.INFO,"sslProtocol attribute removed successfully :: ServerXmlMigrationChanges.modifySSLAttributes()");
					}

					//Remove sslEnabledProtocols attribute
					sslEnabledProtocolAttribute = currentItem.getAttributes().getNamedItem("sslEnabledProtocols");

					LOGGER.log(Level.INFO,"sslEnabledProtocols attribute current value is {0} :: ServerXmlMigrationChanges.modifySslProtocolWithHostConfig()",sslEnabledProtocolAttribute);

					if(sslEnabledProtocolAttribute != null) {
						sslEnabledProtocolsValue = sslEnabledProtocolAttribute.getNodeValue();
						currentElement = (Element)currentItem;
						currentElement.removeAttribute("sslEnabledProtocols");
						LOGGER.log(Level.INFO,"sslEnabledProtocols attribute removed successfully :: ServerXmlMigrationChanges.modifySSLAttributes()");
					}

					protocolsAttribute = currentItem.getAttributes().getNamedItem("protocols");

					LOGGER.log(Level.INFO,"protocols attribute current value is {0} :: ServerXmlMigrationChanges.modifySslProtocolWithHostConfig()",protocolsAttribute);

					String protocolValue=null;
					// This branch runs only when at least one old attribute existed and protocols
					// is not yet set; an existing protocols attribute is never overwritten here.
					if((sslProtocolValue != null || sslEnabledProtocolsValue != null) && (protocolsAttribute == null)) {
						currentElement = (Element)currentItem;

						// Net effect: a specific sslProtocol (not all, TLS or the
						// TLSv1.2,TLSv1.1,TLSv1 list) is copied as-is; failing that, a
						// sslEnabledProtocols differing from that list is copied; otherwise
						// protocols becomes all. Examples: sslProtocol="TLSv1.2" gives
						// protocols="TLSv1.2"; sslProtocol="TLS" with
						// sslEnabledProtocols="TLSv1.2" gives "TLSv1.2"; sslProtocol="TLS" alone
						// gives "all".
						if((sslProtocolValue != null && !(sslProtocolValue.equals("all") || sslProtocolValue.equals("TLS") || sslProtocolValue.equals("TLSv1.2,TLSv1.1,TLSv1"))) || (sslEnabledProtocolsValue != null && !sslEnabledProtocolsValue.equals("TLSv1.2,TLSv1.1,TLSv1"))) {
							if((sslProtocolValue != null && !(sslProtocolValue.equals("all") || sslProtocolValue.equals("TLS") || sslProtocolValue.equals("TLSv1.2,TLSv1.1,TLSv1"))) || (sslEnabledProtocolsValue == null)) {
								if(sslProtocolValue != null && !(sslProtocolValue.equals("all") || sslProtocolValue.equals("TLS") || sslProtocolValue.equals("TLSv1.2,TLSv1.1,TLSv1"))) {
									currentElement.setAttribute("protocols", sslProtocolValue);
									// The quotes are added only for the log message; the attribute
									// value itself is unquoted.
									protocolValue = "\""+sslProtocolValue+"\"";
								}
								else if(protocolsAttribute == null) {
									currentElement.setAttribute("protocols", "all");
									protocolValue = "\"all\"";
								}
							}
							else {
								currentElement.setAttribute("protocols", sslEnabledProtocolsValue);
								protocolValue = "\""+sslEnabledProtocolsValue+"\"";
							}
						}
						else {
							currentElement.setAttribute("protocols", "all");
							protocolValue = "\"all\"";
						}

						LOGGER.log(Level.INFO,"protocols attribute is set to value {0} :: ServerXmlMigrationChanges.modifySSLAttributes()",protocolValue);
						return true;
					}else if(protocolsAttribute == null || protocolsAttribute.getNodeValue().equals("TLS")) {
						currentElement = (Element)currentItem;
						currentElement.setAttribute("protocols", "all");
						protocolValue = "\"all\"";
						LOGGER.log(Level.INFO,"protocols attribute is set to value {0} :: ServerXmlMigrationChanges.modifySSLAttributes()",protocolValue);
						return true;
					}
				}
			}
			catch(Exception e) 
			{
				LOGGER.log(Level.SEVERE,"Exception occured while migrating sslEnabledProtocols :: ServerXmlMigrationChanges.modifySSLAttributes()");
				e.printStackTrace();
			}		
			// Leaving the try block without an earlier return, including after an exception, still
			// yields true, as does the missing-file case below.
			return true;
		}
		return true;

	}

	/**
	 * Method to set sslProtocol to TLS on an SSL connector without host config
	 * @param serverXmlDocument
	 */
	private boolean modifySslProtocolWithOutHostConfig(Document serverXmlDocument)
	{
		File serverXmlFile = new File(serverXmlPath);
		if(serverXmlFile.exists()) {

			try
			{
				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				// This matches SSL connectors whether or not they contain an SSLHostConfig, but
				// only the Connector's own sslProtocol attribute is inspected.
				XPathExpression expr = xpath.compile("//Connector[@SSLEnabled = 'true']");

				NodeList nl = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);

				Node 	sslProtocolAttribute 			= null;

				Node currentItem = nl.item(0);

				String sslProtocolValue=null;

				Element currentElement = null;

				if(currentItem != null)
				{					
					LOGGER.log(Level.INFO,"SSL enabled without host config :: Going to check for making necessary changes");

					//check sslProtocol attribute and change its value to TLS
					sslProtocolAttribute = currentItem.getAttributes().getNamedItem("sslProtocol");

					LOGGER.log(Level.INFO,"sslProtocol attribute current value is {0} :: ServerXmlMigrationChanges.modifySslProtocolWithOutHostConfig()",sslProtocolAttribute);

					if(sslProtocolAttribute != null) {
						sslProtocolValue = sslProtocolAttribute.getNodeValue();
						currentElement = (Element)currentItem;
						// contains is a substring test, so any value containing all is rewritten,
						// as is the exact TLSv1.2,TLSv1.1,TLSv1 list; e.g. "all" becomes "TLS",
						// while "TLSv1.2" is kept and false is returned.
						if(sslProtocolValue != null && (sslProtocolValue.contains("all") || sslProtocolValue.equals("TLSv1.2,TLSv1.1,TLSv1"))) {
							currentElement.setAttribute("sslProtocol", "TLS");
							LOGGER.log(Level.INFO,"sslProtocol attribute modified with TLS as value successfully :: ServerXmlMigrationChanges.modifySslProtocolWithOutHostConfig()");
							return true;
						}
						else {
							LOGGER.log(Level.INFO,"sslProtocol attribute is not modified for TLS :: ServerXmlMigrationChanges.modifySslProtocolWithOutHostConfig()");
							return false;
						}

					}
					else {
						// A connector without sslProtocol is left alone.
						return false;
					}

				}
				else
				{
					LOGGER.log(Level.INFO,"SSL is not enabled without host config :: Not going to make changes");
					return false;
				}
			}
			catch(Exception e) 
			{
				// Unlike the other modifiers, this failure is logged at INFO rather than SEVERE
				// before false is returned.
				LOGGER.log(Level.INFO,"Exception occured while migrating sslEnabledProtocols :: ServerXmlMigrationChanges.modifySslProtocolWithOutHostConfig()");
				e.printStackTrace();
			}		
			return false;
		}
		return false;

	}


	/**
	 * Parses server.xml into a DOM through XmlUtil.createDocument using the file's path.
	 */
	private Document getServerXML(final File serverXmlFile){
		if(serverXmlFile.exists())
		{
			try 
			{			 
				// Any exception from parsing is discarded without logging and falls through to the
				// null return, so a malformed file cannot be told apart from a missing one here.
				final Document doc = XmlUtil.createDocument(serverXmlFile.getPath());
				return doc;			 
			} 
			catch (Exception e) 
			{			
			}			 
		}
		return null;
	}

	@Override
    public boolean isNodeUpdated() {
        // Always reports the node as updated, regardless of whether server.xml was found or
        // changed.
        return true;
    }

}
