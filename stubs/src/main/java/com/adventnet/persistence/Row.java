// Replacement for the persistence framework's Row: one row of a table, columns named case-insensitively. The column list
// comes from the database. On a new row, get() of a column the database generates (serial/identity/auto_increment)
// returns a UniqueValueHolder, which may be set into other rows and becomes the real key when the row is added.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Row implements Cloneable {

	public static class UniqueValueHolder {
		final Row row;
		final String column;
		Object value;

		UniqueValueHolder(Row row, String column) {
			this.row = row;
			this.column = column;
		}

		/** the generated value, or null until the row is added */
		public Object getValue() {
			return value;
		}

		public String toString() {
			return value != null ? value.toString() : "UVH@" + row.tableName + "." + column;
		}
	}

	final String tableName;
	final TableDefinition td;
	LinkedHashMap<String, Object> values = new LinkedHashMap<>();
	/** the values as read from (or last written to) the database; null for a new row */
	LinkedHashMap<String, Object> original;

	public Row(String tableName) {
		this.tableName = tableName;
		TableDefinition d = null;
		try {
			d = MetaDataUtil.getTableDefinitionByName(tableName);
		} catch (SQLException e) {
			// no database at hand: the row keeps the columns it is given
		}
		td = d;
	}

	public String getTableName() {
		return tableName;
	}

	List<String> columns() {
		List<String> cols = new ArrayList<>(td == null ? List.of() : td.columns);
		for (String c : values.keySet()) {
			if (!cols.contains(c)) {
				cols.add(c);
			}
		}
		return cols;
	}

	public Object get(String column) {
		String k = column.toUpperCase();
		Object v = values.get(k);
		if (v == null && original == null && td != null && td.generated.contains(k) && !values.containsKey(k)) {
			v = new UniqueValueHolder(this, k);
			values.put(k, v);
		}
		return v instanceof UniqueValueHolder && ((UniqueValueHolder) v).value != null ? ((UniqueValueHolder) v).value : v;
	}

	public void set(String column, Object value) {
		values.put(column.toUpperCase(), value);
	}

	/** index 1 = the table's first column */
	public void set(int index, Object value) {
		set(columns().get(index - 1), value);
	}

	public Object getOriginalValue(String column) {
		return original == null ? get(column) : original.get(column.toUpperCase());
	}

	public int findColumn(String column) {
		int i = columns().indexOf(column.toUpperCase());
		if (i < 0) {
			throw new IllegalArgumentException("no column " + column + " in table " + tableName);
		}
		return i + 1;
	}

	/** the columns as the product's data dictionary orders them (conf/<module>/data-dictionary.xml), else as the database does */
	public List getColumns() {
		try {
			List<String> dd = MetaDataUtil.getDictionaryColumns(tableName);
			if (dd != null) {
				return new ArrayList<>(dd);
			}
		} catch (Exception e) {
			// no dictionary at hand
		}
		return columns();
	}

	public List getValues() {
		List<Object> l = new ArrayList<>();
		for (String c : columns()) {
			l.add(get(c));
		}
		return l;
	}

	public void setAll(List values) {
		List<String> cols = columns();
		for (int i = 0; i < values.size(); i++) {
			set(cols.get(i), values.get(i));
		}
	}

	public Object clone() {
		Row r = new Row(tableName, td);
		r.values = new LinkedHashMap<>(values);
		r.original = original == null ? null : new LinkedHashMap<>(original);
		return r;
	}

	private Row(String tableName, TableDefinition td) {
		this.tableName = tableName;
		this.td = td;
	}

	public String toString() {
		return tableName + values;
	}
}
