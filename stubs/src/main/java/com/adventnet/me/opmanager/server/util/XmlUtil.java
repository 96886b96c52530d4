// Replacement for the OpManager server's XmlUtil: builds DOM documents from files and writes them back.
package com.adventnet.me.opmanager.server.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlUtil {

	public static Document createDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document createDocument(String fileName) throws Exception {
		return createDocument(fileName, false);
	}

	public static Document createDocument(String fileName, boolean validate) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validate);
		return factory.newDocumentBuilder().parse(new File(fileName));
	}

	public static void saveDocument(Document doc, String fileName) {
		saveDocument(doc, new File(fileName));
	}

	public static void saveDocument(Document doc, File file) {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}
}
