// Replacement for the persistence framework's Column: a table's column ("*" for all), optionally MAX()/DISTINCT and an alias.
package com.adventnet.ds.query;

public class Column {

	final String table;
	final String name;
	String function;
	String alias;

	public Column(String table, String name) {
		this.table = table;
		this.name = name;
	}

	public static Column getColumn(String table, String name) {
		return new Column(table, name);
	}

	public Column maximum() {
		Column c = new Column(table, name);
		c.function = "MAX";
		return c;
	}

	public Column distinct() {
		Column c = new Column(table, name);
		c.function = "DISTINCT";
		return c;
	}

	public void setColumnAlias(String alias) {
		this.alias = alias;
	}

	public String toString() {
		return (table == null ? "" : table + ".") + name;
	}
}
