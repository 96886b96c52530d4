package com.adventnet.nms.tools.confchanges;

import java.util.Hashtable;
import java.util.Vector;

/** A <PropertySet> of an update node; an absent attribute reads as "". */
public class PropertySet {

	private final Hashtable attributes;
	private final Vector properties = new Vector();

	PropertySet(Hashtable attributes) {
		this.attributes = attributes;
	}

	public String getAttribute(String name) {
		String value = (String) attributes.get(name);
		return value == null ? "" : value;
	}

	public Vector getAllProperties() {
		return properties;
	}
}
