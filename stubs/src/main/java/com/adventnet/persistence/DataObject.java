// Replacement for the persistence framework's DataObject: rows of one or more tables, with the rows added, changed and
// deleted since they were read (applied by DataAccess.update). A row "related" to another is found through the joins of
// the query that read them, else through the database's foreign keys.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.Iterator;

public interface DataObject {

	boolean isEmpty();

	/** the tables the data object holds rows of */
	java.util.List getTableNames();

	boolean containsTable(String table);

	/** number of rows of the table, -1 if the data object never held it */
	int size(String table);

	void addRow(Row row) throws DataAccessException;

	void updateRow(Row row) throws DataAccessException;

	void deleteRow(Row row) throws DataAccessException;

	void deleteRows(String table, Criteria criteria) throws DataAccessException;

	/** the rows of the table related to the given row (all rows when it is null) */
	void deleteRows(String table, Row related) throws DataAccessException;

	Iterator getRows(String table) throws DataAccessException;

	Iterator getRows(String table, Criteria criteria) throws DataAccessException;

	Iterator getRows(String table, Row related) throws DataAccessException;

	Row getRow(String table) throws DataAccessException;

	Row getRow(String table, Criteria criteria) throws DataAccessException;

	Row getRow(String table, Row related) throws DataAccessException;

	/** a row of the table related through the join to a row (of the join's other table) that matches the criteria */
	Row getRow(String table, Criteria criteria, Join join) throws DataAccessException;

	Row getFirstRow(String table) throws DataAccessException;

	Row getFirstRow(String table, Row related) throws DataAccessException;

	Object getFirstValue(String table, String column) throws DataAccessException;

	Iterator get(String table, String column) throws DataAccessException;

	Object getValue(String table, String column, Criteria criteria) throws DataAccessException;

	/** the changes that turn this data object's rows into the other's (rows matched on their primary key) */
	DataObject diff(DataObject other) throws DataAccessException;

	void merge(DataObject other) throws DataAccessException;

	/** adds the other's rows and its pending changes to this data object */
	void append(DataObject other) throws DataAccessException;
}
