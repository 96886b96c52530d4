// Replacement for the persistence framework's SQL generator (reached through RelationalAPI.getDBAdapter().getSQLGenerator()):
// turns the query objects into SQL text for PostgreSQL, MySQL/MariaDB (or MSSQL), with table and column names matched
// case-insensitively against the database and values written as literals. It also evaluates a Criteria on a Row and finds
// the column pairs that relate two tables (through the joins of a query, else through the database's foreign keys).
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SQLGenerator {

	private final String db;

	public SQLGenerator(String db) {
		this.db = db;
	}

	private String quote(String id) {
		return db.equals("postgres") ? "\"" + id + "\"" : db.equals("mysql") ? "`" + id + "`" : "[" + id + "]";
	}

	/** a name not (yet) in the database, spelled as an unquoted name would be stored */
	private String fresh(String name) {
		return quote(db.equals("postgres") ? name.toLowerCase() : name);
	}

	private String table(String table) throws SQLException {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
		return td == null ? fresh(table) : quote(td.tableName);
	}

	private String column(String table, String column) throws SQLException {
		TableDefinition td = table == null ? null : MetaDataUtil.getTableDefinitionByName(table);
		String real = td == null ? null : td.realColumns.get(column.toUpperCase());
		return (table == null ? "" : table(table) + ".") + (real == null ? fresh(column) : quote(real));
	}

	private String column(Column c) throws SQLException {
		return column(c.table, c.name);
	}

	public String getSQLForSelect(SelectQuery query, List<String[]> items) throws SQLException {
		SelectQueryImpl q = (SelectQueryImpl) query;
		Set<String> tables = new LinkedHashSet<>();
		tables.add(q.table.name);
		for (Join j : q.joins) {
			tables.add(j.baseTable);
			tables.add(j.referencedTable);
		}
		List<String[]> cols = new ArrayList<>();
		List<String> select = new ArrayList<>();
		for (Column c : q.columns.isEmpty() ? List.of(new Column(null, "*")) : q.columns) {
			if (c.name.equals("*")) {
				for (String t : c.table == null ? tables : Set.of(c.table)) {
					TableDefinition td = MetaDataUtil.getTableDefinitionByName(t);
					if (td == null) {
						throw new SQLException("no table " + t + " in the database");
					}
					for (String col : td.columns) {
						cols.add(new String[] {t, col});
					}
				}
			} else if (c.function == null && c.alias == null) {
				cols.add(new String[] {c.table, c.name.toUpperCase()});
			} else {
				cols.add(null);
				select.add((c.function == null ? column(c) : c.function.equals("MAX") ? "MAX(" + column(c) + ")" : "DISTINCT " + column(c))
						+ (c.alias == null ? "" : " AS " + quote(c.alias)));
			}
		}
		if (items != null) {
			for (String t : new LinkedHashSet<>(tableNames(cols))) {
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(t);
				for (String pk : td == null ? List.<String>of() : td.primaryKey) {
					if (!contains(cols, t, pk)) {
						cols.add(new String[] {t, pk});
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder("SELECT ");
		int fn = 0;
		for (int i = 0; i < cols.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(cols.get(i) == null ? select.get(fn++) : column(cols.get(i)[0], cols.get(i)[1]));
			if (items != null) {
				items.add(cols.get(i));
			}
		}
		sb.append(" FROM ").append(table(q.table.name));
		Set<String> joined = new LinkedHashSet<>();
		joined.add(q.table.name.toUpperCase());
		for (Join j : q.joins) {
			String other = joined.contains(j.referencedTable.toUpperCase()) && !joined.contains(j.baseTable.toUpperCase()) ? j.baseTable : j.referencedTable;
			joined.add(other.toUpperCase());
			sb.append(j.joinType == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(table(other)).append(" ON ");
			if (j.criteria != null) {
				sb.append(criteria(j.criteria));
			} else {
				for (int i = 0; i < j.baseColumns.length; i++) {
					sb.append(i == 0 ? "" : " AND ").append(column(j.baseTable, j.baseColumns[i])).append(" = ").append(column(j.referencedTable, j.referencedColumns[i]));
				}
			}
		}
		if (q.criteria != null) {
			sb.append(" WHERE ").append(criteria(q.criteria));
		}
		for (int i = 0; i < q.sortColumns.size(); i++) {
			SortColumn s = q.sortColumns.get(i);
			sb.append(i == 0 ? " ORDER BY " : ", ").append(column(s.column)).append(s.ascending ? " ASC" : " DESC");
		}
		if (q.range != null) {
			sb.append(db.equals("mssql") ? " OFFSET " + (q.range.startIndex - 1) + " ROWS FETCH NEXT " + q.range.numOfObjects + " ROWS ONLY"
					: " LIMIT " + q.range.numOfObjects + " OFFSET " + (q.range.startIndex - 1));
		}
		return sb.toString();
	}

	private static List<String> tableNames(List<String[]> cols) {
		List<String> l = new ArrayList<>();
		for (String[] c : cols) {
			if (c != null && c[0] != null) {
				l.add(c[0]);
			}
		}
		return l;
	}

	private static boolean contains(List<String[]> cols, String table, String col) {
		for (String[] c : cols) {
			if (c != null && table.equalsIgnoreCase(c[0]) && col.equalsIgnoreCase(c[1])) {
				return true;
			}
		}
		return false;
	}

	public String getSQLForInsert(String table, Map<String, Object> values) throws SQLException {
		if (values.isEmpty()) {
			return "INSERT INTO " + table(table) + (db.equals("mysql") ? " () VALUES ()" : " DEFAULT VALUES");
		}
		StringBuilder cols = new StringBuilder(), vals = new StringBuilder();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			cols.append(cols.length() == 0 ? "" : ", ").append(columnName(table, e.getKey()));
			vals.append(vals.length() == 0 ? "" : ", ").append(literal(typed(table, e.getKey(), e.getValue())));
		}
		return "INSERT INTO " + table(table) + " (" + cols + ") VALUES (" + vals + ")";
	}

	/** the column's own name in the database (quoted, not qualified) */
	public String columnName(String table, String column) throws SQLException {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
		String real = td == null ? null : td.realColumns.get(column.toUpperCase());
		return real == null ? fresh(column) : quote(real);
	}

	public String getSQLForUpdate(String table, Map columns, Criteria criteria) throws SQLException {
		StringBuilder sb = new StringBuilder("UPDATE ").append(table(table)).append(" SET ");
		int i = 0;
		for (Object o : columns.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			sb.append(i++ == 0 ? "" : ", ").append(columnName(table, (String) e.getKey())).append(" = ").append(literal(typed(table, (String) e.getKey(), e.getValue())));
		}
		return sb.append(criteria == null ? "" : " WHERE " + criteria(criteria)).toString();
	}

	public String getSQLForDelete(String table, Criteria criteria) throws SQLException {
		return "DELETE FROM " + table(table) + (criteria == null ? "" : " WHERE " + criteria(criteria));
	}

	public String getSQLForDelete(DeleteQuery query) throws SQLException {
		return getSQLForDelete(((DeleteQueryImpl) query).table, ((DeleteQueryImpl) query).criteria);
	}

	public String getSQLForRename(AlterTableQuery query) throws SQLException {
		AlterTableQueryImpl q = (AlterTableQueryImpl) query;
		return db.equals("mssql") ? "EXEC sp_rename '" + q.table + "', '" + q.newName + "'" : "ALTER TABLE " + table(q.table) + " RENAME TO " + fresh(q.newName);
	}

	/** a new table named like the template (same columns, keys and indexes) */
	public String getSQLForCreateInstance(String template, String newTable) throws SQLException {
		return db.equals("postgres") ? "CREATE TABLE " + fresh(newTable) + " (LIKE " + table(template) + " INCLUDING ALL)"
				: db.equals("mysql") ? "CREATE TABLE " + fresh(newTable) + " LIKE " + table(template)
				: "SELECT * INTO " + fresh(newTable) + " FROM " + table(template) + " WHERE 1=0";
	}

	public String getSQLForDrop(String table) throws SQLException {
		return "DROP TABLE " + table(table);
	}

	/** the table of the (first) column a criteria names */
	public static String getTableName(Criteria c) {
		return c.operator == null ? c.column.table : getTableName(c.left);
	}

	private String criteria(Criteria c) throws SQLException {
		if (c.operator != null) {
			return "(" + criteria(c.left) + " " + c.operator + " " + criteria(c.right) + ")";
		}
		String col = c.caseSensitive ? column(c.column) : "UPPER(" + column(c.column) + ")";
		Object v = c.value;
		switch (c.comparator) {
		case 0:
		case 1:
			return v == null ? column(c.column) + (c.comparator == 0 ? " IS NULL" : " IS NOT NULL") : col + (c.comparator == 0 ? " = " : " <> ") + value(c, v);
		case 4:
			return col + " >= " + value(c, v);
		case 5:
			return col + " > " + value(c, v);
		case 7:
			return col + " < " + value(c, v);
		case 8:
		case 9:
			Object[] vals = Criteria.values(v);
			if (vals.length == 0) {
				return c.comparator == 8 ? "1 = 0" : "1 = 1";
			}
			StringBuilder sb = new StringBuilder(col).append(c.comparator == 8 ? " IN (" : " NOT IN (");
			for (int i = 0; i < vals.length; i++) {
				sb.append(i == 0 ? "" : ", ").append(value(c, vals[i]));
			}
			return sb.append(")").toString();
		case 12:
		case 13:
			String s = String.valueOf(v).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
			return col + (c.comparator == 12 ? " LIKE " : " NOT LIKE ") + literal("%" + (c.caseSensitive ? s : s.toUpperCase()) + "%");
		default:
			Object[] range = Criteria.values(v);
			return col + " BETWEEN " + value(c, range[0]) + " AND " + value(c, range[1]);
		}
	}

	private String value(Criteria c, Object v) throws SQLException {
		if (v instanceof Column) {
			return c.caseSensitive ? column((Column) v) : "UPPER(" + column((Column) v) + ")";
		}
		return literal(!c.caseSensitive && v instanceof String ? ((String) v).toUpperCase() : typed(c.column.table, c.column.name, v));
	}

	/** a "true"/"false" text for a boolean column becomes a Boolean */
	private static Object typed(String table, String column, Object v) throws SQLException {
		TableDefinition td = v instanceof String && table != null ? MetaDataUtil.getTableDefinitionByName(table) : null;
		Integer type = td == null ? null : td.types.get(column.toUpperCase());
		return type != null && (type == java.sql.Types.BIT || type == java.sql.Types.BOOLEAN) ? (Object) Boolean.valueOf((String) v) : v;
	}

	public String literal(Object v) throws SQLException {
		if (v instanceof Row.UniqueValueHolder) {
			v = ((Row.UniqueValueHolder) v).getValue();
			if (v == null) {
				throw new SQLException("generated value not known yet");
			}
		}
		if (v == null) {
			return "NULL";
		}
		boolean pg = db.equals("postgres");
		if (v instanceof Boolean) {
			return pg ? "'" + v + "'" : (Boolean) v ? "1" : "0";
		}
		if (v instanceof Number) {
			return pg ? "'" + v + "'" : v.toString();
		}
		if (v instanceof InputStream) {
			try {
				v = ((InputStream) v).readAllBytes();
			} catch (IOException e) {
				throw new SQLException(e);
			}
		}
		if (v instanceof byte[]) {
			StringBuilder hex = new StringBuilder();
			for (byte b : (byte[]) v) {
				hex.append(String.format("%02x", b));
			}
			return pg ? "'\\x" + hex + "'" : db.equals("mysql") ? "X'" + hex + "'" : "0x" + hex;
		}
		if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
			v = new java.sql.Timestamp(((java.util.Date) v).getTime());
		}
		String s = v.toString();
		if (db.equals("mysql")) {
			s = s.replace("\\", "\\\\");
		}
		return "'" + s.replace("'", "''") + "'";
	}

	public static boolean matches(Criteria c, Row row) {
		if (c == null) {
			return true;
		}
		if (c.operator != null) {
			return c.operator.equals("AND") ? matches(c.left, row) && matches(c.right, row) : matches(c.left, row) || matches(c.right, row);
		}
		Object a = row.get(c.column.name), v = c.value instanceof Column ? row.get(((Column) c.value).name) : c.value;
		if (!c.caseSensitive) {
			a = a instanceof String ? ((String) a).toUpperCase() : a;
			v = v instanceof String ? ((String) v).toUpperCase() : v;
		}
		switch (c.comparator) {
		case 0:
			return same(a, v);
		case 1:
			return !same(a, v);
		case 4:
			return a != null && compare(a, v) >= 0;
		case 5:
			return a != null && compare(a, v) > 0;
		case 7:
			return a != null && compare(a, v) < 0;
		case 8:
		case 9:
			boolean in = false;
			for (Object o : Criteria.values(v)) {
				in |= same(a, !c.caseSensitive && o instanceof String ? ((String) o).toUpperCase() : o);
			}
			return in == (c.comparator == 8);
		case 12:
		case 13:
			return a != null && String.valueOf(a).contains(String.valueOf(v)) == (c.comparator == 12);
		default:
			Object[] r = Criteria.values(v);
			return a != null && compare(a, r[0]) >= 0 && compare(a, r[1]) <= 0;
		}
	}

	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	/** equal values; numbers of different classes compare by value, other classes by their text */
	public static boolean same(Object a, Object b) {
		a = a instanceof Row.UniqueValueHolder && ((Row.UniqueValueHolder) a).getValue() != null ? ((Row.UniqueValueHolder) a).getValue() : a;
		b = b instanceof Row.UniqueValueHolder && ((Row.UniqueValueHolder) b).getValue() != null ? ((Row.UniqueValueHolder) b).getValue() : b;
		if (a == null || b == null) {
			return a == b;
		}
		if (a.equals(b)) {
			return true;
		}
		if (a instanceof Row.UniqueValueHolder || b instanceof Row.UniqueValueHolder) {
			return false;
		}
		return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : a.toString().equals(b.toString());
	}

	public static List<Join> getJoins(SelectQuery query) {
		return ((SelectQueryImpl) query).joins;
	}

	/** the column pairs {column of from, column of to} relating two tables, or an empty list */
	public static List<String[]> related(List<Join> joins, String from, String to) throws SQLException {
		List<String[]> pairs = new ArrayList<>();
		for (Join j : joins) {
			boolean fwd = j.baseTable.equalsIgnoreCase(from) && j.referencedTable.equalsIgnoreCase(to);
			if (!fwd && !(j.baseTable.equalsIgnoreCase(to) && j.referencedTable.equalsIgnoreCase(from))) {
				continue;
			}
			if (j.criteria == null) {
				for (int i = 0; i < j.baseColumns.length; i++) {
					pairs.add(fwd ? new String[] {j.baseColumns[i], j.referencedColumns[i]} : new String[] {j.referencedColumns[i], j.baseColumns[i]});
				}
			} else {
				columnPairs(j.criteria, from, to, pairs);
			}
			return pairs;
		}
		TableDefinition f = MetaDataUtil.getTableDefinitionByName(from), t = MetaDataUtil.getTableDefinitionByName(to);
		for (int k = 0; k < 2 && f != null && t != null && pairs.isEmpty(); k++) {
			for (String[] fk : (k == 0 ? f : t).foreignKeys) {
				if (fk[0].equalsIgnoreCase((k == 0 ? t : f).tableName)) {
					String[] local = fk[1].split(","), ref = fk[2].split(",");
					for (int i = 0; i < local.length; i++) {
						pairs.add(k == 0 ? new String[] {local[i], ref[i]} : new String[] {ref[i], local[i]});
					}
					break;
				}
			}
		}
		return pairs;
	}

	private static void columnPairs(Criteria c, String from, String to, List<String[]> pairs) {
		if (c.operator != null) {
			columnPairs(c.left, from, to, pairs);
			columnPairs(c.right, from, to, pairs);
		} else if (c.comparator == 0 && c.value instanceof Column) {
			Column v = (Column) c.value;
			if (c.column.table.equalsIgnoreCase(from) && v.table.equalsIgnoreCase(to)) {
				pairs.add(new String[] {c.column.name, v.name});
			} else if (c.column.table.equalsIgnoreCase(to) && v.table.equalsIgnoreCase(from)) {
				pairs.add(new String[] {v.name, c.column.name});
			}
		}
	}
}
