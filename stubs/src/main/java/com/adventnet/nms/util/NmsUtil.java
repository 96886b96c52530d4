// Replacement for the platform's NmsUtil: the server's interfaces list (conf/nmsInterfaces.conf).
package com.adventnet.nms.util;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NmsUtil {

	/** The attributes of the elements of conf/nmsInterfaces.conf (e.g. serverRole, the class that starts the server's role). */
	public static Properties loadInterfacesList() {
		Properties props = new Properties();
		try {
			File file = new File(FileConstants.CONF_DIR + "nmsInterfaces.conf");
			if (file.exists()) {
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					NamedNodeMap attrs = nodes.item(i).getAttributes();
					for (int j = 0; attrs != null && j < attrs.getLength(); j++) {
						Node a = attrs.item(j);
						props.setProperty(a.getNodeName(), a.getNodeValue());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}
}
