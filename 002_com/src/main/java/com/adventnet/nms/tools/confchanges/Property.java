package com.adventnet.nms.tools.confchanges;

import java.util.Hashtable;

/** A <Property> of a property set: its attributes (name, value, source, destination, query, file ...). */
public class Property {

	private final Hashtable attributes;

	Property(Hashtable attributes) {
		this.attributes = attributes;
	}

	public Hashtable getAttributeList() {
		return attributes;
	}

	public String getName() {
		return (String) attributes.get("name");
	}

	public String getValue() {
		return (String) attributes.get("value");
	}
}
