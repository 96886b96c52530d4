// Replacement for the persistence framework's DataDictionary: the tables named in a module's data-dictionary.xml.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary {

	final String name;
	final List<TableDefinition> tables = new ArrayList<>();

	public DataDictionary(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<TableDefinition> getTableDefinitions() {
		return tables;
	}
}
