// Replacement for the persistence framework's AlterTableQueryImpl.
package com.adventnet.ds.query;

public class AlterTableQueryImpl implements AlterTableQuery {

	final String table;
	String newName;

	public AlterTableQueryImpl(String table) {
		this.table = table;
	}

	public void renameTable(String newName) {
		this.newName = newName;
	}
}
