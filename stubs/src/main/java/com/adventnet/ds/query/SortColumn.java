// Replacement for the persistence framework's SortColumn.
package com.adventnet.ds.query;

public class SortColumn {

	final Column column;
	final boolean ascending;

	public SortColumn(String table, String column, boolean ascending) {
		this.column = new Column(table, column);
		this.ascending = ascending;
	}
}
