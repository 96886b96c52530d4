// Replacement for the platform's XMLNode: one child node of an XML document read by XMLDataReader.
package com.adventnet.nms.util;

import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLNode {

	private final Node node;

	XMLNode(Node node) {
		this.node = node;
	}

	/** The DOM node type: 1 for an element. */
	public int getNodeType() {
		return node.getNodeType();
	}

	/** The attribute's value, or null when the element has none. */
	public Object getAttribute(String name) {
		Hashtable attrs = getAttributeList();
		return attrs == null ? null : attrs.get(name);
	}

	/** The attributes of an element (name to value), or null for other nodes. */
	public Hashtable getAttributeList() {
		NamedNodeMap map = node.getAttributes();
		if (map == null) {
			return null;
		}
		Hashtable attrs = new Hashtable();
		for (int i = 0; i < map.getLength(); i++) {
			attrs.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		return attrs;
	}
}
