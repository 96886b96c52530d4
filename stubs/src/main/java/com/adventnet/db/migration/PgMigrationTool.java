// Plain stand-in for the vendor's MySQL-to-PostgreSQL migration, the host of the project's PostgreSQL migration listeners:
// it copies no data. Its start, run with the product home as working directory, loads the listeners named in
// conf/OpManager/PostgresMigration.xml (OpmPostInvocationUtil.getPGMigrationListener(), by class name) and calls them
// in the host's order on the database of conf/database_params.conf: the tables each module migrates after the data,
// the removal of their meta-table entries, and, for each of those tables once migrated, the copy of its entries back
// from <metaTable>_125000; last the stale entries.
//   java com.adventnet.db.migration.PgMigrationTool
package com.adventnet.db.migration;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PgMigrationTool {

	public static void main(String[] args) throws Exception {
		Object util = Class.forName("com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil").getMethod("getInstance").invoke(null);
		List listeners = (List) util.getClass().getMethod("getPGMigrationListener").invoke(util);
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			for (Object l : listeners) {
				Class<?> c = l.getClass();
				Map<String, List<String>> tables = (Map<String, List<String>>) c.getMethod("getTableDetails", Connection.class).invoke(l, con);
				System.out.println("Module " + c.getMethod("getModuleName").invoke(l) + ", meta tables "
						+ Arrays.toString((String[]) c.getMethod("getMetaTableName").invoke(l)) + ", tables migrated after the data: " + tables);
				c.getMethod("removeMetaTableEntries", Connection.class).invoke(l, con);
				for (Map.Entry<String, List<String>> e : tables.entrySet()) {
					for (String table : e.getValue()) {
						System.out.println("Migrated " + table);
						c.getMethod("handlePostMigration", String.class, String.class).invoke(l, table, e.getKey());
					}
				}
				c.getMethod("removeMetaTableStaleEntries", Connection.class).invoke(l, con);
			}
		}
	}
}
