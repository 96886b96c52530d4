// Replacement for the platform's XMLDataReader: parses an XML file and hands out the root element's children as XMLNodes.
package com.adventnet.nms.util;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLDataReader {

	private final Element root;

	public XMLDataReader(String fileName, boolean validate) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validate);
			root = factory.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read " + fileName, e);
		}
	}

	/** All child nodes of the root (elements, text and comments), in document order. */
	public Vector getRootChildNodes() {
		Vector children = new Vector();
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			children.add(new XMLNode(nl.item(i)));
		}
		return children;
	}
}
