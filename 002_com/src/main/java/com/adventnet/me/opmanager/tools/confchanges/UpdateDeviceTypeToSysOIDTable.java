/*
 * Reorders the columns of the DeviceTypeToSysOID table when they differ from the expected order,
 * as a database migration step. executeUpdate opens a connection held in a field and compares the
 * live column order with the persistence row definition. If they differ on SQL Server, it rebuilds
 * the table through a temp copy and a rename inside one transaction, using foreign-key scripts
 * read beforehand. On MySQL it moves ID to the first position with a single ALTER. Nothing runs if
 * the order already matches.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UpdateDeviceTypeToSysOIDTable implements DBMigrationIfc {
	String alterTableForMysql = "alter table DeviceTypeToSysOID modify column ID BIGINT NOT NULL FIRST";

	/**
	 * For each foreign key in another table that references DeviceTypeToSysOID, builds the ALTER
	 * TABLE ... ADD CONSTRAINT statement that recreates it, using SQL Server catalog views; each
	 * result row is one runnable statement.
	 */
	String addContraints = "SELECT 'ALTER TABLE ' + OBJECT_NAME(f.parent_object_id)+ ' ADD CONSTRAINT ' +"
			+ "  f.name  + ' FOREIGN KEY'+'('+COL_NAME(fc.parent_object_id,fc.parent_column_id)+')'"
			+ "+'REFERENCES ['+OBJECT_NAME (f.referenced_object_id)+']('+COL_NAME(fc.referenced_object_id,fc.referenced_column_id)+')'"
			+ " as Scripts" + " FROM .sys.foreign_keys AS f"
			+ " INNER JOIN .sys.foreign_key_columns AS fc ON f.OBJECT_ID = fc.constraint_object_id"
			+ " and f.referenced_object_id = object_id('DeviceTypeToSysOID')";

	/**
	 * Same catalog join as above, but each row is the DROP CONSTRAINT statement for such a key.
	 */
	String dropConstraints = "SELECT 'ALTER TABLE ' +  OBJECT_NAME(f.parent_object_id)+ ' DROP  CONSTRAINT ' +"
			+ "  f.name   FROM .sys.foreign_keys AS f"
			+ " INNER JOIN .sys.foreign_key_columns AS fc ON f.OBJECT_ID = fc.constraint_object_id"
			+ " and f.referenced_object_id = object_id('DeviceTypeToSysOID')";

	/**
	 * Both lists are filled from the catalog before the transaction starts and replayed inside it.
	 */
	List<String> constraintsListForAdd = new ArrayList<String>();
	List<String> constraintListForDrop = new ArrayList<String>();
	Connection conn = null;
	/**
	 * Read once, when the object is built, from the shared DBConnection.
	 */
	String dbType = DBConnection.getInstance().getDatabaseType();
	String createTempTableForMSSQL = "create table DeviceTypeToSysOIDTemp (ID BIGINT NOT "
			+ " NULL, DEVICETYPEID BIGINT NOT NULL, SYSOID VARCHAR(150))";

	String renameQry = "EXEC sp_rename 'DeviceTypeToSysOID', 'DeviceTypeToSysOIDTempBackup'";

	/**
	 * Fresh table with the columns in the order ID, DEVICETYPEID, SYSOID, plus the primary key and
	 * unique key the old table had.
	 */
	String createOriginalTable = "create table DeviceTypeToSysOID "
			+ "(ID BIGINT NOT NULL, DEVICETYPEID BIGINT NOT NULL, "
			+ "SYSOID VARCHAR(150) NOT NULL CONSTRAINT DeviceTypeToSysOID_PK1 PRIMARY KEY "
			+ "CLUSTERED (ID ASC), CONSTRAINT DeviceTypeToSysOID_UK0 UNIQUE(DEVICETYPEID, SYSOID))";

	String createIndex = "create index DeviceTypeToSysOID_IDX0 on DeviceTypeToSysOID(ID)";

	String foreignKeyStr = "ALTER TABLE DeviceTypeToSysOID ADD CONSTRAINT DeviceTypeToSysOID_FK1 FOREIGN KEY (DEVICETYPEID) REFERENCES DevicePackage (DEVICETYPEID)";

	@Override
	public void executeUpdate(Hashtable prop) {
		System.getProperty("user.dir");

		try {
			conn = DBConnection.getInstance().getDatabaseConnection();
		} catch (Exception e) {

			e.printStackTrace();
			return;
		}

		// True means the order already matches, so the table is left untouched.
		boolean ok = checkColumnOrder(dbType, conn);
		if (ok)
			return;

		if (dbType.equalsIgnoreCase("mssql")) {
			try {
				// The scripts must be read before anything is dropped, because afterwards the
				// catalog no longer lists those keys.
				constraintsListForAdd = getForeignKeyConstraints("add");
				constraintListForDrop = getForeignKeyConstraints("drop");
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}

			// The caller's auto-commit setting is saved here and restored in finally, whether the
			// rebuild succeeds or not.
			boolean autoCommit = true;
			try {
				autoCommit = conn.getAutoCommit();
				conn.setAutoCommit(false);
				// Each step throws on failure, so later steps are skipped and a rollback is
				// attempted instead of the commit.
				createTable(createTempTableForMSSQL, conn);
				dumpData("DeviceTypeToSysOID", "DeviceTypeToSysOIDTemp", conn);
				dropForeignKeyConstraints(conn);
				executeTheQuery(renameQry, conn);
				createTable(createOriginalTable, conn);
				dumpData("DeviceTypeToSysOIDTemp", "DeviceTypeToSysOID", conn);
				createForeignKeyConstraints(conn);
				executeTheQuery("drop table DeviceTypeToSysOIDTemp", conn);
				executeTheQuery("drop table DeviceTypeToSysOIDTempBackup", conn);
				conn.commit();
			} catch (Exception exc) {
				exc.printStackTrace();
				try {
					conn.rollback();
				} catch (Exception re) {
					re.printStackTrace();
				}
			} finally {
				try {
					conn.setAutoCommit(autoCommit);
				} catch (Exception ae) {
					ae.printStackTrace();
				}
			}

		}

		else if (dbType.equalsIgnoreCase("mysql"))

		{
			try {
				// FIRST moves ID to the first position.
				executeTheQuery(alterTableForMysql, conn);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Uses a statement from DBConnection rather than conn, so it runs outside the migration's
	 * transaction. Any operation other than "add" selects the drop query.
	 */
	private List getForeignKeyConstraints(String operation) throws Exception {

		List constraintsList = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;

		try {

			stmt = DBConnection.getInstance().getStatement();

			if (operation.equals("add")) {
				rs = stmt.executeQuery(addContraints);
			} else {

				rs = stmt.executeQuery(dropConstraints);
			}

			while (rs.next()) {
				constraintsList.add(rs.getString(1));
			}

		} catch (Exception ex) {

			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}

		return constraintsList;
	}

	/**
	 * Runs after the data is copied back, so existing rows must already satisfy the re-added keys;
	 * it also restores the ID index and the table's own key to DevicePackage.
	 */
	private void createForeignKeyConstraints(Connection conn) throws Exception {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();

			for (String conQry : constraintsListForAdd) {

				stmt.executeUpdate(conQry);
			}
			stmt.executeUpdate(createIndex);
			stmt.executeUpdate(foreignKeyStr);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();

				}

			} catch (Exception e) {
			}
		}

	}

	private void executeTheQuery(String qryStr, Connection conn) throws Exception {
		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			stmt.executeUpdate(qryStr);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();

				}

			} catch (Exception e) {
			}
		}

	}

	/**
	 * Referencing keys are dropped so the renamed backup table can be dropped at the end. The
	 * table's own named constraints are dropped because SQL Server constraint names are
	 * schema-wide and survive the rename, so the new table's constraints with the same names would
	 * otherwise clash.
	 */
	private void dropForeignKeyConstraints(Connection conn) throws Exception {
		Statement stmt = null;
		
		
		
		try {
			stmt = conn.createStatement();
			for (String conQry : constraintListForDrop) {
				stmt.executeUpdate(conQry);
			}
			
			stmt.executeUpdate("ALTER TABLE DeviceTypeToSysOID DROP CONSTRAINT DeviceTypeToSysOID_PK1");
			stmt.executeUpdate("ALTER TABLE DeviceTypeToSysOID DROP CONSTRAINT DeviceTypeToSysOID_FK1");
			stmt.executeUpdate("ALTER TABLE DeviceTypeToSysOID DROP CONSTRAINT DeviceTypeToSysOID_UK0");
			

		} catch (Exception ex) {

			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (Exception e) {
			}
		}

	}

	private void dumpData(String src, String dest, Connection conn) throws Exception {

		// The target takes values by position, so dest must list its columns as ID, DEVICETYPEID,
		// SYSOID; both the temp table and the new table do.
		String insertQry = "INSERT INTO " + dest + " SELECT ID , DEVICETYPEID,SYSOID from " + src;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.executeUpdate(insertQry);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {

				if (stmt != null) {
					stmt.close();

				}

			} catch (Exception e) {
			}
		}

	}

	private void createTable(String createTableStr, Connection conn) throws Exception {

		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.executeUpdate(createTableStr);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Compares by position: a database order of [DEVICETYPEID, ID, SYSOID] against an expected
	 * [ID, ...] fails at index 0 and returns false. An empty column list skips the loop and
	 * returns true. Any exception returns false, including when there are fewer expected columns
	 * than database columns.
	 */
	private boolean checkColumnOrder(String dbtype, Connection conn) {

		try {
			String query = dbtype.equalsIgnoreCase("mysql") ? "SHOW COLUMNS FROM DeviceTypeToSysOID"
					: "select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where table_name='DeviceTypeToSysOID'";
			ArrayList columns = getColumns(conn, query);
			List defaultColums = getDefaultColumns();

			for (int i = 0; i < columns.size(); i++) {
				String col = (String) columns.get(i);
				String defaultCol = (String) defaultColums.get(i);
				if (!col.equals(defaultCol)) {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private List getDefaultColumns() {
		// The expected order comes from the persistence layer's row definition for the table.
		Row row = new Row("DeviceTypeToSysOID");
		List toRet = row.getColumns();
		return toRet;
	}

	/**
	 * Errors are printed and swallowed, so a failed read returns the columns read so far, possibly
	 * none.
	 */
	private ArrayList getColumns(Connection conn, String query) {
		ArrayList list = new ArrayList();
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				String columnName = rs.getString(1);
				list.add(columnName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}

		return list;
	}

	@Override
	public void executeRevert(Hashtable args) {

	}
}
