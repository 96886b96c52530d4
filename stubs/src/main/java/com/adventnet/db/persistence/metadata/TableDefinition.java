// Replacement for the persistence framework's TableDefinition: a table as the database (or a data-dictionary.xml) describes it.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableDefinition {

	/** Column names are kept upper-case; realColumns maps them to the database's spelling. */
	public final String tableName;
	public final List<String> columns = new ArrayList<>();
	public final Map<String, String> realColumns = new HashMap<>();
	public final Map<String, Integer> types = new HashMap<>();
	public final Set<String> generated = new HashSet<>();
	public final List<String> primaryKey = new ArrayList<>();
	/** foreign keys: {referenced table, local columns, referenced columns}, columns upper-case and comma separated */
	public final List<String[]> foreignKeys = new ArrayList<>();

	public TableDefinition(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}
}
