package com.adventnet.nms.tools.confchanges;

import java.util.Vector;

/** An <UpdateNode> of a conf node: the operation (its name) and its property sets. */
public class ConfUpdateNode {

	private final String name;
	private final Vector propertySets = new Vector();

	ConfUpdateNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Vector getAllPropertySet() {
		return propertySets;
	}
}
