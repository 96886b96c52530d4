// Replacement for the persistence framework's AlterTableQuery (table rename only, as callers use it).
package com.adventnet.ds.query;

public interface AlterTableQuery extends Query {

	void renameTable(String newName);
}
