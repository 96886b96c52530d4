// Replacement for the persistence framework's WritableDataObject, the DataObject implementation.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SQLGenerator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WritableDataObject implements DataObject {

	final LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
	final List<Row> added = new ArrayList<>();
	final List<Row> updated = new ArrayList<>();
	final List<Row> deleted = new ArrayList<>();
	final List<Join> joins = new ArrayList<>();

	static boolean has(Collection<Row> rows, Row row) {
		for (Row r : rows) {
			if (r == row) {
				return true;
			}
		}
		return false;
	}

	static void remove(List<Row> rows, Row row) {
		rows.removeIf(r -> r == row);
	}

	private List<Row> list(String table) {
		return tables.computeIfAbsent(table.toUpperCase(), k -> new ArrayList<>());
	}

	List<Row> rows(String table) {
		List<Row> l = tables.get(table.toUpperCase());
		return l == null ? new ArrayList<>() : new ArrayList<>(l);
	}

	/** a row as read from the database */
	void load(Row row) {
		list(row.tableName).add(row);
	}

	public boolean isEmpty() {
		for (List<Row> l : tables.values()) {
			if (!l.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public List getTableNames() {
		return new ArrayList<>(tables.keySet());
	}

	public boolean containsTable(String table) {
		return !rows(table).isEmpty();
	}

	public int size(String table) {
		return tables.containsKey(table.toUpperCase()) ? rows(table).size() : -1;
	}

	public void addRow(Row row) {
		if (!has(list(row.tableName), row)) {
			list(row.tableName).add(row);
		}
		if (!has(added, row)) {
			added.add(row);
		}
	}

	public void updateRow(Row row) {
		if (!has(list(row.tableName), row)) {
			list(row.tableName).add(row);
		}
		if (!has(added, row) && !has(updated, row)) {
			updated.add(row);
		}
	}

	public void deleteRow(Row row) {
		remove(list(row.tableName), row);
		remove(updated, row);
		if (has(added, row)) {
			remove(added, row);
		} else if (row.original != null && !has(deleted, row)) {
			deleted.add(row);
		}
	}

	public void deleteRows(String table, Criteria criteria) {
		for (Row r : matching(table, criteria)) {
			deleteRow(r);
		}
	}

	public void deleteRows(String table, Row related) throws DataAccessException {
		for (Row r : related(table, related, joins)) {
			deleteRow(r);
		}
	}

	private List<Row> matching(String table, Criteria criteria) {
		List<Row> l = rows(table);
		l.removeIf(r -> !SQLGenerator.matches(criteria, r));
		return l;
	}

	private List<Row> related(String table, Row row, List<Join> via) throws DataAccessException {
		List<Row> l = rows(table);
		if (row != null) {
			try {
				List<String[]> pairs = SQLGenerator.related(via, row.tableName, table);
				l.removeIf(r -> {
					for (String[] p : pairs) {
						if (!SQLGenerator.same(row.get(p[0]), r.get(p[1]))) {
							return true;
						}
					}
					return pairs.isEmpty();
				});
			} catch (SQLException e) {
				throw new DataAccessException(e.getMessage(), e);
			}
		}
		return l;
	}

	private static Row first(List<Row> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Iterator getRows(String table) {
		return rows(table).iterator();
	}

	public Iterator getRows(String table, Criteria criteria) {
		return matching(table, criteria).iterator();
	}

	public Iterator getRows(String table, Row related) throws DataAccessException {
		return related(table, related, joins).iterator();
	}

	public Row getRow(String table) {
		return first(rows(table));
	}

	public Row getRow(String table, Criteria criteria) {
		return first(matching(table, criteria));
	}

	public Row getRow(String table, Row related) throws DataAccessException {
		return first(related(table, related, joins));
	}

	public Row getRow(String table, Criteria criteria, Join join) throws DataAccessException {
		String other = SQLGenerator.getTableName(criteria);
		if (other.equalsIgnoreCase(table)) {
			return getRow(table, criteria);
		}
		for (Row r : matching(other, criteria)) {
			Row row = first(related(table, r, List.of(join)));
			if (row != null) {
				return row;
			}
		}
		return null;
	}

	public Row getFirstRow(String table) {
		return getRow(table);
	}

	public Row getFirstRow(String table, Row related) throws DataAccessException {
		return getRow(table, related);
	}

	public Object getFirstValue(String table, String column) {
		Row r = getRow(table);
		return r == null ? null : r.get(column);
	}

	public Iterator get(String table, String column) {
		List<Object> l = new ArrayList<>();
		for (Row r : rows(table)) {
			l.add(r.get(column));
		}
		return l.iterator();
	}

	public Object getValue(String table, String column, Criteria criteria) {
		Row r = getRow(table, criteria);
		return r == null ? null : r.get(column);
	}

	public DataObject diff(DataObject other) {
		WritableDataObject o = (WritableDataObject) other, d = new WritableDataObject();
		Set<String> names = new LinkedHashSet<>(tables.keySet());
		names.addAll(o.tables.keySet());
		for (String t : names) {
			List<Row> olds = rows(t);
			for (Row n : o.rows(t)) {
				Row old = null;
				for (Row r : olds) {
					if (sameKey(r, n)) {
						old = r;
						break;
					}
				}
				if (old == null) {
					d.addRow(n);
					continue;
				}
				remove(olds, old);
				Row u = (Row) old.clone();
				d.load(u);
				for (String c : n.values.keySet()) {
					if (!SQLGenerator.same(u.get(c), n.get(c))) {
						u.set(c, n.get(c));
						d.updateRow(u);
					}
				}
			}
			for (Row r : olds) {
				Row x = (Row) r.clone();
				d.load(x);
				d.deleteRow(x);
			}
		}
		return d;
	}

	private static boolean sameKey(Row a, Row b) {
		Collection<String> key = a.td != null && !a.td.primaryKey.isEmpty() ? a.td.primaryKey : b.values.keySet();
		for (String c : key) {
			if (!SQLGenerator.same(a.get(c), b.get(c))) {
				return false;
			}
		}
		return true;
	}

	public void merge(DataObject other) {
		WritableDataObject o = (WritableDataObject) other;
		for (List<Row> l : o.tables.values()) {
			for (Row r : l) {
				if (!has(list(r.tableName), r)) {
					list(r.tableName).add(r);
				}
			}
		}
		for (Row r : o.added) {
			addRow(r);
		}
		for (Row r : o.updated) {
			updateRow(r);
		}
		for (Row r : o.deleted) {
			if (!has(deleted, r)) {
				deleted.add(r);
			}
		}
		joins.addAll(o.joins);
	}

	public void append(DataObject other) {
		merge(other);
	}

	public String toString() {
		return "DataObject" + tables + (added.isEmpty() && updated.isEmpty() && deleted.isEmpty() ? ""
				: " added " + added + " updated " + updated + " deleted " + deleted);
	}
}
