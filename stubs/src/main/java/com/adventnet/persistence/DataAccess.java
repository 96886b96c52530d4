// Replacement for the persistence framework's DataAccess: reads rows into DataObjects and writes them back as SQL on the
// database named in conf/database_params.conf (see RelationalAPI). Each call is one JDBC transaction. A new row gets the key
// the database generates when it is added; UniqueValueHolders set in other rows take that key.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.zoho.cp.TxMgr;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccess {

	private interface Work<T> {
		T run(Statement st, SQLGenerator gen) throws SQLException;
	}

	/** runs the work in one transaction on a new connection */
	private static <T> T run(Work<T> work) throws DataAccessException {
		RelationalAPI api = RelationalAPI.getInstance();
		try (Connection c = api.getConnection()) {
			c.setAutoCommit(false);
			try (Statement st = c.createStatement()) {
				T t = work.run(st, api.getSQLGenerator());
				c.commit();
				return t;
			} catch (SQLException | RuntimeException e) {
				c.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private static int execute(Work<String> sql) throws DataAccessException {
		return run((st, gen) -> st.executeUpdate(sql.run(st, gen)));
	}

	public static DataObject constructDataObject() {
		return new WritableDataObject();
	}

	public static TxMgr getTransactionManager() {
		return TxMgr.getInstance();
	}

	public static DataObject get(SelectQuery query) throws DataAccessException {
		WritableDataObject d = new WritableDataObject();
		d.joins.addAll(SQLGenerator.getJoins(query));
		return run((st, gen) -> {
			List<String[]> items = new ArrayList<>();
			Map<String, Set<List<Object>>> seen = new HashMap<>();
			try (ResultSet rs = st.executeQuery(gen.getSQLForSelect(query, items))) {
				while (rs.next()) {
					Map<String, Row> rows = new LinkedHashMap<>();
					for (int i = 0; i < items.size(); i++) {
						String[] item = items.get(i);
						if (item != null && item[0] != null) {
							Object v = rs.getObject(i + 1);
							rows.computeIfAbsent(item[0].toUpperCase(), k -> new Row(item[0])).values.put(item[1], v instanceof byte[] ? new ByteArrayInputStream((byte[]) v) : v);
						}
					}
					for (Row r : rows.values()) {
						List<Object> key = new ArrayList<>();
						for (String c : r.td != null && !r.td.primaryKey.isEmpty() ? r.td.primaryKey : r.values.keySet()) {
							key.add(r.values.get(c));
						}
						if (r.values.values().stream().anyMatch(v -> v != null) && seen.computeIfAbsent(r.tableName.toUpperCase(), k -> new HashSet<>()).add(key)) {
							r.original = new LinkedHashMap<>(r.values);
							d.load(r);
						}
					}
				}
			}
			return d;
		});
	}

	public static DataObject get(String table, Criteria criteria) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table(table));
		sq.addSelectColumn(new Column(table, "*"));
		sq.setCriteria(criteria);
		return get(sq);
	}

	/** the rows having the non-null values of the given row (all rows when it is null) */
	public static DataObject get(String table, Row row) throws DataAccessException {
		Criteria c = null;
		for (Map.Entry<String, Object> e : row == null ? new HashMap<String, Object>().entrySet() : row.values.entrySet()) {
			if (e.getValue() != null) {
				Criteria one = new Criteria(new Column(table, e.getKey()), e.getValue(), 0);
				c = c == null ? one : c.and(one);
			}
		}
		return get(table, c);
	}

	/** the rows of the tables, each joined (inner) to an earlier one through a foreign key */
	public static DataObject get(List tables, Criteria criteria) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table((String) tables.get(0)));
		try {
			for (int i = 0; i < tables.size(); i++) {
				String t = (String) tables.get(i);
				sq.addSelectColumn(new Column(t, "*"));
				for (int j = 0; j < i; j++) {
					List<String[]> pairs = SQLGenerator.related(List.of(), (String) tables.get(j), t);
					if (!pairs.isEmpty()) {
						String[] from = new String[pairs.size()], to = new String[pairs.size()];
						for (int k = 0; k < pairs.size(); k++) {
							from[k] = pairs.get(k)[0];
							to[k] = pairs.get(k)[1];
						}
						sq.addJoin(new Join((String) tables.get(j), t, from, to, Join.INNER_JOIN));
						break;
					}
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		sq.setCriteria(criteria);
		return get(sq);
	}

	/** inserts every row of the data object */
	public static DataObject add(DataObject dataObject) throws DataAccessException {
		WritableDataObject d = (WritableDataObject) dataObject;
		List<Row> rows = new ArrayList<>();
		for (List<Row> l : d.tables.values()) {
			rows.addAll(l);
		}
		return write(d, rows, List.of(), List.of());
	}

	/** applies the rows added, changed and deleted since the data object was read */
	public static DataObject update(DataObject dataObject) throws DataAccessException {
		WritableDataObject d = (WritableDataObject) dataObject;
		List<Row> inserts = new ArrayList<>(d.added), updates = new ArrayList<>();
		for (List<Row> l : d.tables.values()) {
			for (Row r : l) {
				if (r.original == null && !WritableDataObject.has(inserts, r)) {
					inserts.add(r);
				} else if (r.original != null && (WritableDataObject.has(d.updated, r) || !changed(r).isEmpty())) {
					updates.add(r);
				}
			}
		}
		return write(d, inserts, updates, d.deleted);
	}

	private static Map<String, Object> changed(Row r) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : r.values.entrySet()) {
			if (!r.original.containsKey(e.getKey()) || !SQLGenerator.same(e.getValue(), r.original.get(e.getKey()))) {
				m.put(e.getKey(), e.getValue());
			}
		}
		return m;
	}

	/** the criteria that finds the row in its table: its (original) primary key, else all its original values */
	private static Criteria identity(Row r) {
		Map<String, Object> vals = r.original != null ? r.original : r.values;
		Criteria c = null;
		for (String col : r.td != null && !r.td.primaryKey.isEmpty() ? r.td.primaryKey : vals.keySet()) {
			if (!(vals.get(col) instanceof java.io.InputStream)) {
				Criteria one = new Criteria(new Column(r.tableName, col), vals.get(col), 0);
				c = c == null ? one : c.and(one);
			}
		}
		return c;
	}

	private static DataObject write(WritableDataObject d, List<Row> inserts, List<Row> updates, List<Row> deletes) throws DataAccessException {
		List<Row.UniqueValueHolder> resolved = new ArrayList<>();
		try {
			run((st, gen) -> {
				for (Row r : order(inserts, false)) {
					insert(st, gen, r, resolved);
				}
				for (Row r : updates) {
					Map<String, Object> ch = changed(r);
					if (!ch.isEmpty()) {
						st.executeUpdate(gen.getSQLForUpdate(r.tableName, ch, identity(r)));
					}
				}
				for (Row r : order(deletes, true)) {
					st.executeUpdate(gen.getSQLForDelete(r.tableName, identity(r)));
				}
				return null;
			});
		} catch (DataAccessException e) {
			for (Row.UniqueValueHolder h : resolved) {
				h.value = null;
			}
			throw e;
		}
		for (List<Row> l : d.tables.values()) {
			for (Row r : l) {
				r.values.replaceAll((k, v) -> v instanceof Row.UniqueValueHolder && ((Row.UniqueValueHolder) v).value != null ? ((Row.UniqueValueHolder) v).value : v);
				r.original = new LinkedHashMap<>(r.values);
			}
		}
		d.added.clear();
		d.updated.clear();
		d.deleted.clear();
		return d;
	}

	private static void insert(Statement st, SQLGenerator gen, Row r, List<Row.UniqueValueHolder> resolved) throws SQLException {
		Map<String, Object> vals = new LinkedHashMap<>();
		String generated = null;
		for (Map.Entry<String, Object> e : r.values.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Row.UniqueValueHolder && ((Row.UniqueValueHolder) v).row == r && ((Row.UniqueValueHolder) v).value == null) {
				generated = e.getKey();
			} else {
				vals.put(e.getKey(), v);
			}
		}
		for (String col : r.td == null || generated != null || r.original != null ? List.<String>of() : r.td.generated) {
			if (!r.values.containsKey(col)) {
				generated = col;
				r.get(col);
			}
		}
		String sql = gen.getSQLForInsert(r.tableName, vals);
		if (generated == null) {
			st.executeUpdate(sql);
			return;
		}
		st.executeUpdate(sql, new String[] {r.td.realColumns.get(generated)});
		try (ResultSet rs = st.getGeneratedKeys()) {
			rs.next();
			int type = r.td.types.get(generated);
			Row.UniqueValueHolder h = (Row.UniqueValueHolder) r.values.get(generated);
			h.value = type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT ? (Object) rs.getInt(1) : (Object) rs.getLong(1);
			resolved.add(h);
		}
	}

	/** parent tables (by foreign key) first, or last for deletes; a row waits for the rows whose generated keys it holds */
	private static List<Row> order(List<Row> rows, boolean reverse) throws SQLException {
		List<String> sorted = new ArrayList<>();
		for (Row r : rows) {
			visit(r.tableName.toUpperCase(), rows, sorted, new HashSet<>());
		}
		List<Row> pending = new ArrayList<>(rows);
		pending.sort((a, b) -> (reverse ? -1 : 1) * (sorted.indexOf(a.tableName.toUpperCase()) - sorted.indexOf(b.tableName.toUpperCase())));
		if (reverse) {
			return pending;
		}
		List<Row> out = new ArrayList<>();
		while (!pending.isEmpty()) {
			Row next = pending.get(0);
			for (Row r : pending) {
				boolean ready = true;
				for (Object v : r.values.values()) {
					ready &= !(v instanceof Row.UniqueValueHolder && ((Row.UniqueValueHolder) v).row != r && WritableDataObject.has(pending, ((Row.UniqueValueHolder) v).row));
				}
				if (ready) {
					next = r;
					break;
				}
			}
			WritableDataObject.remove(pending, next);
			out.add(next);
		}
		return out;
	}

	private static void visit(String table, List<Row> rows, List<String> sorted, Set<String> visiting) throws SQLException {
		if (sorted.contains(table) || !visiting.add(table)) {
			return;
		}
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
		for (String[] fk : td == null ? List.<String[]>of() : td.foreignKeys) {
			for (Row r : rows) {
				if (r.tableName.equalsIgnoreCase(fk[0])) {
					visit(fk[0], rows, sorted, visiting);
					break;
				}
			}
		}
		sorted.add(table);
	}

	public static int update(UpdateQuery query) throws DataAccessException {
		return execute((st, gen) -> gen.getSQLForUpdate(query.getTableName(), query.getUpdateColumns(), query.getCriteria()));
	}

	public static int delete(Criteria criteria) throws DataAccessException {
		return execute((st, gen) -> gen.getSQLForDelete(SQLGenerator.getTableName(criteria), criteria));
	}

	public static int delete(DeleteQuery query) throws DataAccessException {
		return execute((st, gen) -> gen.getSQLForDelete(query));
	}

	public static int delete(String table, Criteria criteria) throws DataAccessException {
		return execute((st, gen) -> gen.getSQLForDelete(table, criteria));
	}

	public static int delete(String table, Row row) throws DataAccessException {
		return execute((st, gen) -> gen.getSQLForDelete(table, identity(row)));
	}

	/** creates table <template>_<instanceId> like the template */
	public static void createTableInstance(String template, String instanceId, Object unused) throws DataAccessException {
		execute((st, gen) -> gen.getSQLForCreateInstance(template, template + "_" + instanceId));
		MetaDataUtil.clear();
	}

	public static void dropTable(String table) throws DataAccessException {
		execute((st, gen) -> gen.getSQLForDrop(table));
		MetaDataUtil.clear();
	}

	public static void alterTable(AlterTableQuery query) throws DataAccessException {
		execute((st, gen) -> gen.getSQLForRename(query));
		MetaDataUtil.clear();
	}

	/** gives the new rows their generated-key placeholders (the keys themselves come when the rows are added) */
	public static void fillGeneratedValues(DataObject dataObject) {
		for (List<Row> l : ((WritableDataObject) dataObject).tables.values()) {
			for (Row r : l) {
				for (String col : r.original != null || r.td == null ? List.<String>of() : r.td.generated) {
					r.get(col);
				}
			}
		}
	}
}
