package com.adventnet.nms.tools.confchanges;

import java.util.Hashtable;
import java.util.Vector;

/** A <ConfNode> of a descriptor: one target file (name, path), the class that changes it, other attributes, and its update nodes. */
public class ConfNode {

	private final Hashtable attributes;
	private final Vector updateNodes = new Vector();

	ConfNode(Hashtable attributes) {
		this.attributes = attributes;
	}

	public String getName() {
		return (String) attributes.get("name");
	}

	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	public Vector getAllUpdateNodes() {
		return updateNodes;
	}
}
