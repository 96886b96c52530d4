// Replacement for the persistence framework's Xml2DoConverter: a data XML file (each element under the root is a row of
// the table it is named after, its attributes the columns) becomes a DataObject. A value "TABLE:COLUMN:n" on that
// table's own generated column names the key the row gets on add; elsewhere it refers to that key. Each such
// pattern also gives a UVHValues row (PATTERN, GENVALUES, TABLE_NAME, COLUMN_NAME).
package com.adventnet.persistence.xml;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class Xml2DoConverter {

	private static final Pattern UVH = Pattern.compile("(\\w+)[:.](\\w+):(\\w+)");

	public static DataObject transform(String file) throws DataAccessException {
		return transformURI(new File(file).toURI().toString());
	}

	public static DataObject transform(URL url) throws DataAccessException {
		return transformURI(url.toString());
	}

	private static DataObject transformURI(String uri) throws DataAccessException {
		DataObject dobj = new WritableDataObject();
		Map<String, Object> holders = new HashMap<String, Object>();
		try {
			NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(uri).getDocumentElement().getChildNodes();
			for (int i = 0; i < rows.getLength(); i++) {
				if (rows.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element e = (Element) rows.item(i);
				Row row = new Row(e.getTagName());
				NamedNodeMap attrs = e.getAttributes();
				for (int j = 0; j < attrs.getLength(); j++) {
					String column = attrs.item(j).getNodeName();
					String value = attrs.item(j).getNodeValue();
					Matcher m = UVH.matcher(value);
					if (m.matches() && m.group(1).equalsIgnoreCase(e.getTagName()) && m.group(2).equalsIgnoreCase(column)) {
						Object key = row.get(column);
						holders.put(value, key);
						Row uvh = new Row("UVHValues");
						uvh.set("PATTERN", value);
						uvh.set("GENVALUES", key);
						uvh.set("TABLE_NAME", e.getTagName());
						uvh.set("COLUMN_NAME", column);
						dobj.addRow(uvh);
					} else {
						row.set(column, holders.containsKey(value) ? holders.get(value) : value);
					}
				}
				dobj.addRow(row);
			}
		} catch (Exception ex) {
			throw new DataAccessException("Cannot read " + uri + " : " + ex.getMessage());
		}
		return dobj;
	}
}
