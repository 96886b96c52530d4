// Replacement for the persistence framework's DataDictionaryParser: reads <data-dictionary name=".."><table name=".."><columns><column name=".."/>...</columns></table>...</data-dictionary>.
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.io.InputStream;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataDictionaryParser {

	/** null when the file does not exist */
	public static DataDictionary getDataDictionary(URL url) throws Exception {
		if ("file".equals(url.getProtocol()) && !new java.io.File(url.toURI()).exists()) {
			return null;
		}
		Element root;
		try (InputStream in = url.openStream()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		DataDictionary dd = new DataDictionary(root.getAttribute("name"));
		NodeList tables = root.getElementsByTagName("table");
		for (int i = 0; i < tables.getLength(); i++) {
			TableDefinition td = new TableDefinition(((Element) tables.item(i)).getAttribute("name"));
			NodeList columns = ((Element) tables.item(i)).getElementsByTagName("column");
			for (int j = 0; j < columns.getLength(); j++) {
				// Only column names are read; the framework's parser also fills in data types and
				// primary and foreign keys.
				td.columns.add(((Element) columns.item(j)).getAttribute("name").toUpperCase());
			}
			dd.getTableDefinitions().add(td);
		}
		return dd;
	}
}
