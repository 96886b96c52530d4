// Replacement for the persistence framework's MetaDataUtil: table definitions read from the database's own metadata
// (names matched case-insensitively), and the module and column order of a table from conf/<module>/data-dictionary.xml.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetaDataUtil {

	private static final Map<String, TableDefinition> CACHE = new HashMap<>();

	/** The table as it is in the database named by conf/database_params.conf, or null when it has no such table. */
	public static synchronized TableDefinition getTableDefinitionByName(String name) throws SQLException {
		RelationalAPI api = RelationalAPI.getInstance();
		String key = api.getURL() + "|" + name.toUpperCase();
		TableDefinition td = CACHE.get(key);
		if (td == null) {
			try (Connection c = api.getConnection()) {
				td = load(c, name);
			}
			if (td != null) {
				CACHE.put(key, td);
			}
		}
		return td;
	}

	/** forgets the definitions read so far (after DDL) */
	public static synchronized void clear() {
		CACHE.clear();
	}

	private static TableDefinition load(Connection c, String name) throws SQLException {
		DatabaseMetaData md = c.getMetaData();
		String cat = c.getCatalog(), schema = c.getSchema(), real = null;
		for (String n : new String[] {name, name.toLowerCase(), name.toUpperCase(), "%"}) {
			try (ResultSet rs = md.getTables(cat, schema, n, new String[] {"TABLE"})) {
				while (real == null && rs.next()) {
					if (rs.getString("TABLE_NAME").equalsIgnoreCase(name)) {
						real = rs.getString("TABLE_NAME");
					}
				}
			}
			if (real != null) {
				break;
			}
		}
		if (real == null) {
			return null;
		}
		TableDefinition td = new TableDefinition(real);
		try (ResultSet rs = md.getColumns(cat, schema, real, "%")) {
			while (rs.next()) {
				if (!rs.getString("TABLE_NAME").equals(real)) {
					continue;
				}
				String col = rs.getString("COLUMN_NAME"), up = col.toUpperCase();
				td.columns.add(up);
				td.realColumns.put(up, col);
				td.types.put(up, rs.getInt("DATA_TYPE"));
				if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
					td.generated.add(up);
				}
			}
		}
		Map<Integer, String> pk = new java.util.TreeMap<>();
		try (ResultSet rs = md.getPrimaryKeys(cat, schema, real)) {
			while (rs.next()) {
				pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
			}
		}
		td.primaryKey.addAll(pk.values());
		Map<String, String[]> fks = new LinkedHashMap<>();
		try (ResultSet rs = md.getImportedKeys(cat, schema, real)) {
			while (rs.next()) {
				String[] fk = fks.computeIfAbsent(rs.getString("PKTABLE_NAME") + "." + rs.getString("FK_NAME"),
						k -> new String[] {null, null, null});
				fk[0] = rs.getString("PKTABLE_NAME").toUpperCase();
				fk[1] = (fk[1] == null ? "" : fk[1] + ",") + rs.getString("FKCOLUMN_NAME").toUpperCase();
				fk[2] = (fk[2] == null ? "" : fk[2] + ",") + rs.getString("PKCOLUMN_NAME").toUpperCase();
			}
		}
		td.foreignKeys.addAll(fks.values());
		return td;
	}

	/** the table's columns in the order a conf/<module>/data-dictionary.xml defines them, or null when none defines them */
	public static List<String> getDictionaryColumns(String tableName) throws Exception {
		File[] modules = new File(PureUtils.rootDir, "conf").listFiles();
		for (int i = 0; modules != null && i < modules.length; i++) {
			DataDictionary dd = DataDictionaryParser.getDataDictionary(new File(modules[i], "data-dictionary.xml").toURI().toURL());
			for (int j = 0; dd != null && j < dd.getTableDefinitions().size(); j++) {
				TableDefinition td = dd.getTableDefinitions().get(j);
				if (td.getTableName().equalsIgnoreCase(tableName) && !td.columns.isEmpty()) {
					return td.columns;
				}
			}
		}
		return null;
	}

	/** the module whose conf/<module>/data-dictionary.xml defines the table, or null */
	public static String getModuleNameOfTable(String tableName) throws Exception {
		File[] modules = new File(PureUtils.rootDir, "conf").listFiles();
		for (int i = 0; modules != null && i < modules.length; i++) {
			DataDictionary dd = DataDictionaryParser.getDataDictionary(new File(modules[i], "data-dictionary.xml").toURI().toURL());
			for (int j = 0; dd != null && j < dd.getTableDefinitions().size(); j++) {
				if (dd.getTableDefinitions().get(j).getTableName().equalsIgnoreCase(tableName)) {
					return dd.getName().length() > 0 ? dd.getName() : modules[i].getName();
				}
			}
		}
		return null;
	}
}
