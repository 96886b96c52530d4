// Replacement for the enterprise edition's XmlParseUtil: the root element of an XML file.
package com.me.opmanager.extranet.utils.common;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class XmlParseUtil {

	/** The root element, or null when the file is missing or cannot be parsed. */
	public static Element getXmlDocument(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
