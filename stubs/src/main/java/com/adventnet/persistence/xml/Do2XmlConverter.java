// Replacement for the persistence framework's Do2XmlConverter: writes a DataObject as a data XML file, one element per
// row named after its table, its non-null columns as attributes (the form Xml2DoConverter reads).
package com.adventnet.persistence.xml;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class Do2XmlConverter {

	public static void transform(DataObject dobj, String file) throws DataAccessException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("Data");
			doc.appendChild(root);
			for (Iterator t = dobj.getTableNames().iterator(); t.hasNext();) {
				for (Iterator it = dobj.getRows((String) t.next()); it.hasNext();) {
					Row row = (Row) it.next();
					Element e = doc.createElement(row.getTableName());
					List columns = row.getColumns();
					for (int i = 0; i < columns.size(); i++) {
						Object value = row.get((String) columns.get(i));
						if (value != null) {
							e.setAttribute((String) columns.get(i), value.toString());
						}
					}
					root.appendChild(e);
				}
			}
			new File(file).getAbsoluteFile().getParentFile().mkdirs();
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.transform(new DOMSource(doc), new StreamResult(new File(file)));
		} catch (Exception ex) {
			throw new DataAccessException("Cannot write " + file + " : " + ex.getMessage());
		}
	}
}
