/*
 * Loads a license XML file and derives a trimmed license key from it. process must run first: it
 * parses the file, takes the text of the first LicenseKey element, and then removes three derived
 * keys from that text one after another. Each removed key comes from Encode.getFinalKey over a
 * string built from the Product attributes, the AMS expiry in the supplied Wield and the
 * LicenseDetails properties. The getters expose the result and the parsed document.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.tools.prevalent.Encode;
import com.adventnet.tools.prevalent.Wield;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ParseLicense {

	private Document doc = null;

	private String licenseKey = null;

	private String path = null;

	public void process(String licensePath, Wield pluginWield) {
		path = licensePath;
		// setUpDocument has to come first because every removal step reads doc and licenseKey.
		setUpDocument(licensePath);
		removeProductTag(pluginWield);
		removeAms(pluginWield);
		removeLicenseDetails();
	}

	public void setUpDocument(String path) {
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setValidating(false);
			// The resolver below returns an empty input for every external entity, so DTDs and
			// entities referenced by the file are never fetched.
			docBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			docBuilder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			doc = docBuilder.parse(path);
			licenseKey = doc.getElementsByTagName("LicenseKey").item(0).getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeProductTag(Wield pluginWield) {
		// Only the first Product element is used. Its Name, Version, Type and Category attributes
		// are concatenated after the fixed prefix IDID, in that order, to build the key that is
		// removed.
		Element product = (Element) doc.getElementsByTagName("Product").item(0);
		StringBuffer prdBuffer = new StringBuffer();
		prdBuffer.append("ID");
		prdBuffer.append("ID");
		prdBuffer.append(product.getAttribute("Name"));
		prdBuffer.append(product.getAttribute("Version"));
		prdBuffer.append(product.getAttribute("Type"));
		prdBuffer.append(product.getAttribute("Category"));
		String rmKey = Encode.getFinalKey(prdBuffer);
		updateKey(rmKey, "Product");
	}

	private void removeAms(Wield pluginWield) {
		// The AMS key is removed only when the Wield has AMS module properties. The buffer is AMS,
		// then Expiry, then that module's Expiry value.
		if (pluginWield.getModuleProperties("AMS") != null) {
			StringBuffer amsBuffer = new StringBuffer();
			amsBuffer.append("AMS");
			amsBuffer.append("Expiry");
			amsBuffer.append(pluginWield.getModuleProperties("AMS").getProperty("Expiry"));
			String rmKey = Encode.getFinalKey(amsBuffer);
			updateKey(rmKey, "Ams");
		}
	}

	private void removeLicenseDetails() {
		NodeList components = doc.getElementsByTagName("Component");
		StringBuffer lDetBuf = new StringBuffer();
		for (int i = 0; i < components.getLength(); i++) {
			String componentName = ((Element) components.item(i)).getAttribute("Name");
			// Each component named LicenseDetails adds that prefix followed by Name and Value
			// pairs of its Properties elements in document order, all into one buffer, so a single
			// key is removed.
			if ("LicenseDetails".equals(componentName)) {
				NodeList propertyNodeList = ((Element) components.item(i)).getElementsByTagName("Properties");
				lDetBuf.append("LicenseDetails");
				for (int j = 0; j < propertyNodeList.getLength(); j++) {
					Element poperty = (Element) propertyNodeList.item(j);
					lDetBuf.append(poperty.getAttribute("Name"));
					lDetBuf.append(poperty.getAttribute("Value"));
				}
			}
		}
		String rmKey = Encode.getFinalKey(lDetBuf);
		updateKey(rmKey, "LicenseDetails");
	}

	private void updateKey(String removeKey, String module) {
		// replaceAll treats removeKey as a regular expression and deletes every match, not just
		// the first.
		licenseKey = licenseKey.replaceAll(removeKey, "");
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public NodeList getLicenseDetails() {
		// Queries LicenseeDetails elements, which differ from the Component named LicenseDetails
		// used above.
		return doc.getElementsByTagName("LicenseeDetails");
	}

	public NodeList getLicenseComponents() {
		return doc.getElementsByTagName("Component");
	}

	public String getPluginLicensePath() {
		return path;
	}
	
	public Document getLicenseDocument() {
		return doc;
	}

}
