/*
 * Removes the snapshot dial graph configuration. It deletes conf/do/SnapShotDialGraphs.xml under
 * rootDir, then takes ConfFile elements whose url is conf/do/SnapShotDialGraphs.xml out of
 * conf/do/conf-files.xml and rewrites that file. The work runs in the constructor and again in
 * executeUpdate, so updating through a new instance repeats the deletion and the rewrite.
 * executeRevert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomDialCleanup implements DBMigrationIfc {

	/**
	 * "." resolves against the process's working directory, so paths depend on where the JVM was
	 * started.
	 */
	String rootDir = ".";

	public CustomDialCleanup() {

		removeEntries();
	}

	public void executeUpdate(Hashtable ht) {

		removeEntries();

	}

	public void executeRevert(Hashtable ht) {

	}

	private void removeEntries() {
		try {

			// This produces "./conf/do/" with the platform separator, for example ".\conf\do\" on
			// Windows.
			String filePath = new StringBuilder(rootDir).append(File.separator)
					.append("conf").append(File.separator).append("do")
					.append(File.separator).toString();

			String fileName = filePath + "SnapShotDialGraphs.xml";
			File file = new File(fileName);
			if (file.exists()) {
				// The delete result is ignored, and a missing file is simply skipped.
				file.delete();
			}

			String xmlFile = filePath + "conf-files.xml";
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// If conf-files.xml is missing or unparsable, the exception is printed and the XML is
			// not touched, although the dial file may already be deleted.
			Document document = builder.parse(new File(xmlFile));
			removeNode(document);

		} catch (Exception x) {
			x.printStackTrace();
		}

	}

	private void removeNode(Document doc) throws Exception {
		FileOutputStream fos = null;
		try {
			Element rootElem = doc.getDocumentElement();
			// This is an exact string match with forward slashes, whatever the platform separator.
			String url = "conf/do/SnapShotDialGraphs.xml";

			NodeList childElementList = rootElem.getElementsByTagName("ConfFile");

			for (int j = 0; j < childElementList.getLength(); j++) {
				Element confElm = (Element) childElementList.item(j);
				NamedNodeMap nodeMap = confElm.getAttributes();
				// Every attribute is scanned and matched by name, instead of reading url directly.
				for (int i = 0; i < nodeMap.getLength(); i++) {
					Node node = nodeMap.item(i);
					if (node.getNodeName().equals("url")
							&& node.getNodeValue().equals(url)) {
						rootElem.removeChild(confElm);
					}
				}
			}

			// The file is rewritten even when no entry matched.
			Source src = new DOMSource(rootElem);
			fos = new FileOutputStream(new File(rootDir + File.separator
					+ "conf" + File.separator + "do" + File.separator
					+ "conf-files.xml"));
			Result dest = new StreamResult(fos);
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.transform(src, dest);

		} catch (Exception x) {
			x.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Constructing an instance performs the cleanup once.
	 */
	public static void main(String args[]) {
		new CustomDialCleanup();
	}

}
