/*
 * On an NCMEE install whose server role is 2, removes entries from conf/ncm/conf-files.xml that
 * are listed in conf/ncm/NCMEEConfFileChanges.xml. updateChanges loads both documents, keeps their
 * root elements in the static fields and calls parseXML, which drops matching ConfFile children
 * from the destination root. The edited destination document is then written back to its own path.
 * Any other product or role returns true without touching files; a failure while parsing, matching
 * or writing is logged and returns false.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.XMLUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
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

public class NCMEEDataUpdater extends AbstractConfChanges {

	private static final Logger LOGGER = Logger.getLogger(NCMEEDataUpdater.class.getName());

	String rootDir;
	String srcXMLPath;
	String destXMLPath;
	/**
	 * Root elements shared between updateChanges and parseXML; both must be set before parseXML
	 * runs.
	 */
	private static Element element;
	private static Element destElement;

	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
		if (System.getProperty("proType").equals("NCMEE") && (NmsUtil.getServerRole() == 2)) {
			// The working directory is the base only when no product home is passed.
			rootDir = System.getProperty("user.dir");
			if (productHome != null) {
				rootDir = productHome.getAbsolutePath();
			}
			srcXMLPath = rootDir + File.separator + "conf" + File.separator + "ncm" + File.separator + "NCMEEConfFileChanges.xml";
			destXMLPath = rootDir + File.separator + "conf" + File.separator + "ncm" + File.separator + "conf-files.xml";
			try {
				Document doc = XMLUtil.parse(new File(srcXMLPath));
				doc.getDocumentElement().normalize();
				element = doc.getDocumentElement();

				// doc is reassigned to the destination so the transformer below writes the edited
				// conf-files.xml, not the source list.
				doc = XMLUtil.parse(new File(destXMLPath));
				doc.getDocumentElement().normalize();
				destElement = doc.getDocumentElement();
				parseXML();

				// Use a Transformer to write the in-memory DOM to an XML file
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(destXMLPath);
				transformer.transform(source, result);
				return true;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while doing NCMEEConfFile Changes ::: ", e);
				e.printStackTrace();
				return false;
			}
		} else {
			LOGGER.log(Level.INFO, "Returning from NCMEEDataUpdater without performing any action since installed product in not NCM Probe");
			return true;
		}

	}
	

	private void parseXML() throws Exception {
		LOGGER.log(Level.INFO, "Entered into parseXML() ::: NCMEEConfFileChanges");
		NodeList dataRemList = element.getElementsByTagName("ConfFile");
		if (dataRemList == null) {
			return;
		}
		// get an XPath factory
		XPathFactory xpathFactory = XPathFactory.newInstance();

		// get an xpath instance
		XPath xpath = xpathFactory.newXPath();
		// remove from the destination the first ConfFile whose url contains each listed url
		for (int i = 0; i < dataRemList.getLength(); i++) {
			Node e = dataRemList.item(i);
			// Each url is spliced into an XPath such as ConfFile[contains(@url,'ssh')], evaluated
			// relative to the destination root so only its direct ConfFile children match; being a
			// substring test, "ssh" also matches a url like "ssh-backup".
			String url = e.getAttributes().getNamedItem("url").getTextContent();
			if (e.getNodeName().equals("ConfFile")) {
				String xpathExpression = "ConfFile[contains(@url,'" + url + "')]";
				XPathExpression expr = xpath.compile(xpathExpression);
				NodeList nodes = (NodeList) expr.evaluate(destElement, XPathConstants.NODESET);
				// Only the first match is removed per listed url, so listing a url twice removes
				// up to two matching entries.
				if (nodes.getLength() > 0) {
					destElement.removeChild(nodes.item(0));
				}
			}
		}
		LOGGER.log(Level.INFO, "Process inside the NCMEEConfFileChanges has been completed successfully");
	}

	@Override
	public boolean isNodeUpdated() {
		return true;
	}

}
