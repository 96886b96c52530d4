/*
 * Puts the columns of the ProfileCriteria and VIThreshold tables into a fixed order. It does so
 * only when the names read from the database differ, position by position, from the column list of
 * a ProfileCriteria Row. executeUpdate opens one connection with auto-commit off and checks the
 * order. For SQL Server it rebuilds both tables: copy to a backup table, rename the original
 * aside, create it anew, copy back, and drop and re-add the constraints around the rebuild. For
 * MySQL it moves the columns in place with ALTER TABLE. The constraint scripts are read into the
 * list fields before any table is touched, and one commit or rollback ends the run.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UpdateColMismatchTables implements DBMigrationIfc{
	/* Fixes the column position of ProfileCriteria and VIThreshold.
	 * In MSSQL first all constraints are dropped, the data is copied to a backup table,
	 * the original table is renamed and created again with the expected column order,
	 * the data is copied back and the constraints are created again.
	 * In MySQL the columns are moved with ALTER TABLE.
	 */
	
	String createTableStrForPC = "CREATE TABLE  ProfileCriteriaBackUp "
			+ "(CRITERIAID bigint NOT NULL,"
			+ "CRITERIANAME VARCHAR (250) NOT NULL,"
			+ "CRITERIADESCRIPTION VARCHAR (250) NULL,"
			+ "STATUSPOLL VARCHAR (100),"
			+ "TRAP VARCHAR (100), "
			+ "INTF VARCHAR (100),"
			+ "SERVICE VARCHAR(100),"
			+ "WINSERVICE VARCHAR(100),"
			+ "EVENTLOG VARCHAR(100),"
			+ "SYSLOG VARCHAR(100),"
			+ "ADMONITOR VARCHAR(100),"
			+ "EXCHANGEMONITOR VARCHAR(100),"
			+ "MSSQLMONITOR VARCHAR(100),"
			+ "ADSERVICE VARCHAR(100),"
			+ "EXCHANGESERVICE VARCHAR(100),"
			+ "MSSQLSERVICE VARCHAR(100),"
			+ "THRESHOLD VARCHAR(100),"
			+ "PROCESSMONITOR VARCHAR(100),"
			+ "IPSLAMONITOR VARCHAR(100),"
			+ "FILEMONITOR VARCHAR(100),"
			+ "FOLDERMONITOR VARCHAR(100),"
			+ "PRINTERMONITOR VARCHAR(100),"
			+ "UPSMONITOR VARCHAR(100),"
			+ "URL VARCHAR(100),"
			+ "VIRTUALDEVICEMONITOR VARCHAR(100),"
			+ "SCRIPTMONITOR VARCHAR(100),"
			+ "PROBEDOWN VARCHAR(100),"
			+ "CLEAR VARCHAR(100))";
	
	/**
	 * Target layout of ProfileCriteria. dumpData inserts without a column list, so this column
	 * order must stay identical to dumpData's SELECT list and to the backup table above. The
	 * primary key name ProfileCriteria_PK1 is reused, which is why the old key is dropped before
	 * this runs.
	 */
	String createTableStr = "CREATE TABLE  ProfileCriteria "
			+ "(CRITERIAID bigint NOT NULL,"
			+ "CRITERIANAME VARCHAR (250) NOT NULL,"
			+ "CRITERIADESCRIPTION VARCHAR (250) NULL,"
			+ "STATUSPOLL VARCHAR (100) NOT NULL " 
			+ " default 'no',"
			+ "TRAP VARCHAR (100) NOT NULL " 
			+ " default 'no', "
			+ "INTF VARCHAR (100) NOT NULL default 'no',"
			+ "SERVICE VARCHAR(100) NOT NULL " 
			+ " default 'no',"
			+ "WINSERVICE VARCHAR(100) NOT NULL " 
			+ " default 'no',"
			+ "EVENTLOG VARCHAR(100) NOT NULL " 
			+ " default 'no' ,"
			+ "SYSLOG VARCHAR(100) NOT NULL " 
			+ " default 'no',"
			+ "ADMONITOR VARCHAR(100) NOT NULL " 
			+ " default 'no',"
			+ "EXCHANGEMONITOR VARCHAR(100) NOT NULL " 
			+ " default 'no',"
			+ "MSSQLMONITOR VARCHAR(100) NOT NULL " 
			+ " default 'no',"
			+ "ADSERVICE VARCHAR(100) NOT NULL " 
			+ " default 'no',"
			+ "EXCHANGESERVICE VARCHAR(100) NOT NULL default 'no',"
			+ "MSSQLSERVICE VARCHAR(100) NOT NULL default 'no',"
			+ "THRESHOLD VARCHAR(100) NOT NULL default 'no',"
			+ "PROCESSMONITOR VARCHAR(100) NOT NULL default 'no',"
			+ "IPSLAMONITOR VARCHAR(100) NOT NULL default 'no',"
			+ "FILEMONITOR VARCHAR(100) NOT NULL default 'no',"
			+ "FOLDERMONITOR VARCHAR(100) NOT NULL default 'no',"
			+ "PRINTERMONITOR VARCHAR(100) NOT NULL " 
			+ " default 'no',"
			+ "UPSMONITOR VARCHAR(100) NOT NULL default 'no',"
			+ "URL VARCHAR(100) NOT NULL default 'no',"
			+ "VIRTUALDEVICEMONITOR VARCHAR(100) NOT NULL default 'no',"
			+ "SCRIPTMONITOR VARCHAR(100) NOT NULL default 'no',"
			+ "PROBEDOWN VARCHAR(100) NOT NULL default 'no',"
			+ "CLEAR VARCHAR(100) NOT NULL default 'no', "
			+ "CONSTRAINT ProfileCriteria_PK1 PRIMARY KEY CLUSTERED (CRITERIAID ASC) " 
			+ ")";

	/**
	 * Ten columns in the same order as createTableVI and without NOT NULL. dumpVIData copies back
	 * with SELECT *, so the two orders must match column for column.
	 */
	String createTableStrForVI = "CREATE TABLE VIThresholdBackUp " + 
			"(ID bigint ," 
			+ " THRESHOLDOID CHAR(50), " 
			+ "MOID bigint, " 
			+ "ENTITY bigint, " 
			+ "INSTANCE_ID bigint, " 
			+ "PERIOD Integer," 
			+ "TYPE CHAR(20)," 
			+ "THRESHOLDENABLED bit, " 
			+ "PREVIOUSSEVERITY INTEGER, " 
			+ "FAILURECOUNT INTEGER)";
	
	/**
	 * New VIThreshold in the target order. Rows copied back must have non-null ID, THRESHOLDOID,
	 * MOID, ENTITY, INSTANCE_ID, TYPE and FAILURECOUNT, or the insert fails.
	 */
	String createTableVI = "CREATE TABLE VIThreshold " + 
			"(ID bigint NOT NULL, " 
			+ "THRESHOLDOID CHAR(50) NOT NULL, " 
			+ "MOID bigint NOT NULL, " 
			+ "ENTITY bigint NOT NULL, " 
			+ "INSTANCE_ID bigint NOT NULL " 
			+ " default '-1', " 
			+ "PERIOD Integer NULL," 
			+ "TYPE CHAR(20) NOT NULL," 
			+ "THRESHOLDENABLED bit, " 
			+ "PREVIOUSSEVERITY INTEGER NULL, " 
			+ "FAILURECOUNT INTEGER NOT NULL default '0'" 
			+ ")";

	
	
	/**
	 * SQL Server catalog query that returns one ALTER TABLE ... ADD CONSTRAINT ... FOREIGN KEY
	 * script for each foreign key column pointing at ProfileCriteria. It must run while those keys
	 * still exist, since afterwards the catalog no longer lists them.
	 */
	String addContraints = "SELECT 'ALTER TABLE ' + "
			+ "OBJECT_NAME(f.parent_object_id)+ ' ADD "
			+ "CONSTRAINT ' +  f.name  + ' FOREIGN KEY'+'('+COL_NAME(fc.parent_object_id,"
			+ "fc.parent_column_id)+')'+'REFERENCES "
			+ "['+OBJECT_NAME (f.referenced_object_id)+']('+COL_NAME(fc.referenced_object_id,"
			+ "fc.referenced_column_id)+')' as Scripts FROM "
			+ ".sys.foreign_keys AS f INNER JOIN .sys.foreign_key_columns AS "
			+ "fc ON f.OBJECT_ID = fc.constraint_object_id and f.referenced_object_id = object_id('ProfileCriteria')";
	
	/**
	 * Same join as addContraints, but each row is a DROP CONSTRAINT script for a foreign key on
	 * another table that references ProfileCriteria.
	 */
	String dropConstraints = "SELECT 'ALTER TABLE ' +  "
			+ "OBJECT_NAME(f.parent_object_id)+ ' DROP  CONSTRAINT ' +  f.name   "
			+ "FROM .sys.foreign_keys AS f INNER JOIN .sys.foreign_key_columns AS "
			+ "fc ON f.OBJECT_ID = fc.constraint_object_id and f.referenced_object_id = object_id('ProfileCriteria')";
	
	/**
	 * Moves the old table aside so a new table can take the name ProfileCriteria. The renamed
	 * table is dropped near the end of executeUpdate.
	 */
	String renameQry = "EXEC sp_rename 'ProfileCriteria', 'ProfileCriteriaTempBackup'";
	/**
	 * Frees the name VIThreshold for createTableVI. The renamed table is dropped once the data has
	 * been copied back.
	 */
	String renameVIQry = "EXEC sp_rename 'VIThreshold', 'VIThresholdTempBackup'";
	
	/**
	 * Filled in executeUpdate before any change and run by createForeignKeyConstraints after the
	 * new table exists.
	 */
	List<String> constraintsListForAdd = new ArrayList<String>();
	/**
	 * Filled together with constraintsListForAdd and run by dropForeignKeyConstraints before the
	 * rename.
	 */
	List<String> constraintListForDrop = new ArrayList<String>();
	/**
	 * Constraint names of VIThreshold, each appended to an ALTER TABLE ... DROP CONSTRAINT in
	 * dropVIThresholdConstraints.
	 */
	List<String> viConstraintsList = new ArrayList<String>();
	/**
	 * Each CHANGE keeps the column name and places it AFTER the previous one, chaining from
	 * CRITERIAID so the final order equals createTableStr. The type and default are repeated
	 * because CHANGE redefines the whole column.
	 */
	String mysqlQryForPC = "ALTER TABLE ProfileCriteria change CRITERIANAME CRITERIANAME VARCHAR(250) NOT NULL after CRITERIAID,change CRITERIADESCRIPTION CRITERIADESCRIPTION VARCHAR(250) after CRITERIANAME,change STATUSPOLL STATUSPOLL VARCHAR (100) NOT NULL default 'no' after CRITERIADESCRIPTION,change TRAP TRAP VARCHAR (100) NOT NULL default 'no' after STATUSPOLL,change INTF INTF VARCHAR (100) NOT NULL default 'no' after TRAP,change SERVICE SERVICE VARCHAR (100) NOT NULL default 'no' after INTF,change WINSERVICE WINSERVICE VARCHAR (100) NOT NULL default 'no' after SERVICE,change EVENTLOG EVENTLOG VARCHAR (100) NOT NULL default 'no' after WINSERVICE,change SYSLOG SYSLOG VARCHAR (100) NOT NULL default 'no' after EVENTLOG,change ADMONITOR ADMONITOR VARCHAR (100) NOT NULL default 'no' after SYSLOG,change EXCHANGEMONITOR EXCHANGEMONITOR VARCHAR (100) NOT NULL default 'no' after ADMONITOR,change MSSQLMONITOR MSSQLMONITOR VARCHAR (100) NOT NULL default 'no' after EXCHANGEMONITOR,change ADSERVICE ADSERVICE VARCHAR (100) NOT NULL default 'no' after MSSQLMONITOR,change EXCHANGESERVICE EXCHANGESERVICE VARCHAR (100) NOT NULL default 'no' after ADSERVICE,change MSSQLSERVICE MSSQLSERVICE VARCHAR (100) NOT NULL default 'no' after EXCHANGESERVICE,change THRESHOLD THRESHOLD VARCHAR (100) NOT NULL default 'no' after MSSQLSERVICE,change PROCESSMONITOR PROCESSMONITOR VARCHAR (100) NOT NULL default 'no' after THRESHOLD,change IPSLAMONITOR IPSLAMONITOR VARCHAR (100) NOT NULL default 'no' after PROCESSMONITOR,change FILEMONITOR FILEMONITOR VARCHAR (100) NOT NULL default 'no' after IPSLAMONITOR,change FOLDERMONITOR FOLDERMONITOR VARCHAR (100) NOT NULL default 'no' after FILEMONITOR,change PRINTERMONITOR PRINTERMONITOR VARCHAR (100) NOT NULL default 'no' after FOLDERMONITOR,change UPSMONITOR UPSMONITOR VARCHAR (100) NOT NULL default 'no' after PRINTERMONITOR,change URL URL VARCHAR (100) NOT NULL default 'no' after UPSMONITOR,change VIRTUALDEVICEMONITOR VIRTUALDEVICEMONITOR VARCHAR (100) NOT NULL default 'no' after URL,change SCRIPTMONITOR SCRIPTMONITOR VARCHAR (100) NOT NULL default 'no' after VIRTUALDEVICEMONITOR,change PROBEDOWN PROBEDOWN VARCHAR (100) NOT NULL default 'no' after SCRIPTMONITOR,change CLEAR CLEAR VARCHAR (100) NOT NULL default 'no' after PROBEDOWN";
	
	/**
	 * Puts ID at the front of VIThreshold. The following statement positions only the columns
	 * after MOID.
	 */
	String viQryToMoveFirst = "ALTER TABLE VIThreshold MODIFY COLUMN ID BIGINT NOT NULL FIRST";
	
	/**
	 * Places ENTITY after MOID, INSTANCE_ID after ENTITY and PERIOD after INSTANCE_ID, keeping
	 * INSTANCE_ID's default of -1.
	 */
	String mysqlQryForVI = "ALTER TABLE VIThreshold change ENTITY ENTITY BIGINT NOT NULL after MOID, change INSTANCE_ID INSTANCE_ID BIGINT NOT NULL default '-1' after ENTITY, change PERIOD PERIOD INTEGER after INSTANCE_ID ";
	
	/**
	 * type_desc LIKE '%CONSTRAINT' matches every constraint kind SQL Server lists, such as primary
	 * key, default and foreign key, so all constraints on VIThreshold are returned.
	 */
	String viConstraintQry = "SELECT OBJECT_NAME(object_id) AS ConstraintName FROM sys.objects WHERE type_desc LIKE '%CONSTRAINT' AND OBJECT_NAME(parent_object_id)='VIThreshold'";
	
	/**
	 * Set in executeUpdate and passed to most helpers, so every change runs inside the one
	 * transaction on this connection.
	 */
	Connection conn =  null;
	/**
	 * Entry point of the migration. It returns early, without changes, when the connection cannot
	 * be opened, when the order already matches, or when reading the constraints fails. A database
	 * type other than mssql or mysql also leaves the tables untouched.
	 */
	@Override
	public void executeUpdate(Hashtable prop) {
		try {
			conn = DBConnection.getInstance().getDatabaseConnection();
			// With auto-commit off, every statement below stays pending until the single commit or
			// rollback in the matching branch.
			conn.setAutoCommit(false);
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}
		String dbType = DBConnection.getInstance().getDatabaseType();
		// true means the order already matches, so nothing is changed. A failure inside the check
		// returns false and leads into the rebuild.
		boolean ok  = checkColumnOrder(dbType,conn);
		System.out.println("Need to change the column position ==> " + ok);
		if(ok){
			return;
		}
		if(dbType.equalsIgnoreCase("mssql")){
			try {
				// All three lists are read before any DDL. The foreign keys must be captured while
				// they still exist so they can be recreated later.
				constraintsListForAdd = getForeignKeyConstraints("add");
				constraintListForDrop = getForeignKeyConstraints("drop");
				viConstraintsList = getVIThresholdConstraints();
			} catch(Exception ex) {
				ex.printStackTrace();
				return;
			}
			
			try {
				//create backUp table
				createTable(createTableStrForPC,conn);
				// Copies the rows out with an explicit column list, so the backup holds them in
				// the target order whatever the current table order is.
				dumpData("ProfileCriteria","ProfileCriteriaBackUp",conn);
				
				//drop  constraints
				dropForeignKeyConstraints(conn);
				
				//rename ProfileCriteria to ProfileCriteriaTempBackup
				executeTheQuery(renameQry,conn);
				
				//create new ProfileCriteria
				createTable(createTableStr,conn);
				//dump data to ProfileCriteria
				dumpData("ProfileCriteriaBackUp" ,"ProfileCriteria",conn);
				//create all constraints
				createForeignKeyConstraints(conn);
				
				// Runs before the rename because the drop statement names VIThreshold.
				dropVIThresholdConstraints(conn);
				
				//create backup table for VIThreshold
				createTable(createTableStrForVI,conn);
				// The explicit column list here, rather than a positional copy, is what reorders
				// the VIThreshold data.
				dumpVIThresholdData(conn);
				//rename
				executeTheQuery(renameVIQry,conn);
				//create new VIThreshold
				createTable(createTableVI,conn);
				//dump data to new Table
				dumpVIData(conn);
				
				// The four drops are reached only after every copy has succeeded, so the backup
				// data remains while any earlier step can still fail.
				executeTheQuery("drop table ProfileCriteriaBackUp",conn);
				executeTheQuery("drop table ProfileCriteriaTempBackup",conn);
				executeTheQuery("drop table VIThresholdBackUp ",conn);
				executeTheQuery("drop table VIThresholdTempBackup ",conn);
				// The single commit for the whole SQL Server rebuild.
				conn.commit();	
			} catch(Exception exc) {
				exc.printStackTrace();
				try {
					// Any exception in the rebuild lands here. Its own failure is only printed.
					conn.rollback();
				} catch(Exception x) {
					x.printStackTrace();
				}
			}
		} else if(dbType.equalsIgnoreCase("mysql")) {
			//alter the table change columns manually
			try {
				// The three statements run separately. MySQL commits ALTER TABLE implicitly, so
				// each one takes effect on its own.
				executeTheQuery(mysqlQryForPC,conn);
				executeTheQuery(viQryToMoveFirst,conn);
				executeTheQuery(mysqlQryForVI,conn);
				conn.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
				try {
					conn.rollback();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Copies positionally with SELECT *. This relies on VIThresholdBackUp and the new VIThreshold
	 * listing the same ten columns in the same order.
	 */
	private void dumpVIData(Connection conn2) throws Exception {
		Statement stmt = null;
		String insertQry = "INSERT INTO VIThreshold select * from VIThresholdBackUp" ;
		try {
			System.err.println("Insert Qry = " + insertQry);
			stmt = conn2.createStatement();
			stmt.executeUpdate(insertQry);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Reads the old table by column name, so its current physical order does not matter. The
	 * backup receives the columns in target order.
	 */
	private void dumpVIThresholdData(Connection conn2) throws Exception {
		Statement stmt = null;
		String insertQry = "insert into VIThresholdBackUp "
				+ "select ID,THRESHOLDOID,MOID,ENTITY,INSTANCE_ID,PERIOD,"
				+ "TYPE,THRESHOLDENABLED,PREVIOUSSEVERITY,FAILURECOUNT " + "from VIThreshold"; 
		try {
			stmt = conn2.createStatement();
			stmt.executeUpdate(insertQry);
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Drops each name gathered by getVIThresholdConstraints. The first failure stops the loop and
	 * is rethrown, so executeUpdate rolls back.
	 */
	private void dropVIThresholdConstraints(Connection conn2) throws Exception {
		Statement stmt = null;
		String dropQry = "ALTER TABLE VIThreshold DROP  CONSTRAINT ";
		try {
			stmt = conn2.createStatement();
			for(String conQry:viConstraintsList) {
				System.out.println("ConstraintQry For ADD  : " + conQry );
				stmt.executeUpdate(dropQry+conQry);
			}
		
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally { 
			try {
				if(stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Runs the catalog query on a statement from DBConnection rather than conn. It returns an
	 * empty list when the table has no constraints.
	 */
	private List getVIThresholdConstraints() throws Exception {
		List constraintsList = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(viConstraintQry);
			while(rs.next()) {
				constraintsList.add(rs.getString(1));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally { 
			try {
				if(rs != null)   rs.close();
				if(stmt != null) stmt.close();
			} catch (Exception e) {}
		}
		return constraintsList;
	}

	/**
	 * Runs after the new ProfileCriteria is created with its primary key and refilled. A foreign
	 * key needs the referenced key to exist, and the referencing rows are checked against the
	 * restored CRITERIAID values.
	 */
	private void createForeignKeyConstraints(Connection conn) throws Exception{
		System.err.println("~~~~~~~~ going to create foreign key constraints ");
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			for(String conQry:constraintsListForAdd) {
				System.out.println("ConstraintQry For ADD  : " + conQry );
				stmt.executeUpdate(conQry);
			}
		
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally { 
			try {
				if(stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {}
		}
		
	}

	/**
	 * "add" selects addContraints and any other value selects dropConstraints. One script string
	 * is collected per result row.
	 */
	private List getForeignKeyConstraints(String operation) throws Exception{
		List constraintsList = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = DBConnection.getInstance().getStatement();
			if(operation.equals("add")) {
				rs = stmt.executeQuery(addContraints);
			} else {
				rs = stmt.executeQuery(dropConstraints);
			}
			while(rs.next()) {
				constraintsList.add(rs.getString(1));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally { 
			try {
				if(rs != null)   rs.close();
				if(stmt != null) stmt.close();
			} catch (Exception e) {}
		}
		return constraintsList;
	}

	/**
	 * Named default constraints on SCRIPTMONITOR and PROBEDOWN are dropped when present. Next come
	 * the foreign keys of other tables, and then the primary key, which SQL Server will not drop
	 * while foreign keys reference it. Dropping ProfileCriteria_PK1 frees that name for the new
	 * table.
	 */
	private void dropForeignKeyConstraints(Connection conn ) throws Exception {
		/*
		 * Default constraints of SCRIPTMONITOR and PROBEDOWN are dropped
		 * when they exist
		 */
		String existsQry = "select * from sysobjects o inner join syscolumns c "
				+ "on o.id = c.cdefault inner join sysobjects t on c.id = t.id "
				+ "where o.xtype = 'd' and c.name in ( "
				+ "'SCRIPTMONITOR','PROBEDOWN') and t.name = 'ProfileCriteria'";
		String scriptConQry = "ALTER TABLE ProfileCriteria DROP CONSTRAINT "
				+ "DEFAULT_CONST_SCRIPTMONITOR";
		String probeConQry = "ALTER TABLE ProfileCriteria DROP CONSTRAINT "
				+ "DEFAULT_CONST_PROBEDOWN";
		
		Statement stmt = null;
		ResultSet rs = null;
		try {
			
			stmt = conn.createStatement();
			System.err.println("scriptconqry = " +scriptConQry ); 
			System.err.println("probeConQry = " +probeConQry );
			rs = stmt.executeQuery(existsQry);
			// Any match runs both named drops, so this branch expects both constraints to exist
			// under exactly these names.
			if (rs.next()) {
				stmt.executeUpdate(scriptConQry);
				stmt.executeUpdate(probeConQry);
			}
			for(String conQry:constraintListForDrop) {
				System.out.println("ConstraintQry For Drop  : " + conQry );
				stmt.executeUpdate(conQry);
			}
			/*
			 * Not null constraints are kept; only the primary key constraint
			 * is dropped after the foreign key references are removed.
			 */
			stmt.executeUpdate("ALTER TABLE ProfileCriteria DROP CONSTRAINT ProfileCriteria_PK1");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally { 
			try {
				if(rs != null)   rs.close();
				if(stmt != null) stmt.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * No revert: the backup tables are dropped after a successful run, so nothing remains to
	 * restore from.
	 */
	@Override
	public void executeRevert(Hashtable args) {
	}

	/**
	 * Runs one DDL or DML string on the given connection, closes the statement, and rethrows any
	 * failure so the caller can roll back.
	 */
	private void executeTheQuery(String qryStr, Connection conn) throws Exception{
		Statement stmt = null;
		try {
			System.err.println("Qry to be executed is " +qryStr); 
			stmt = conn.createStatement();
			stmt.executeUpdate(qryStr);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally { 
			try { 
				if(stmt != null) stmt.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * The INSERT lists no target columns, so dest must have these 28 columns in this order. Both
	 * the backup table and createTableStr do, which lets the same helper copy in either direction.
	 */
	private void dumpData(String src,String dest,Connection conn) throws Exception{
		String insertQry = "INSERT INTO "+dest+" SELECT CRITERIAID,CRITERIANAME,"
				+ "CRITERIADESCRIPTION,STATUSPOLL,TRAP,INTF,SERVICE,WINSERVICE"
				+ ",EVENTLOG,SYSLOG,ADMONITOR,EXCHANGEMONITOR,MSSQLMONITOR,ADSERVICE,"
				+ "EXCHANGESERVICE,MSSQLSERVICE,THRESHOLD,PROCESSMONITOR,IPSLAMONITOR,"
				+ "FILEMONITOR,FOLDERMONITOR,PRINTERMONITOR,UPSMONITOR,URL,VIRTUALDEVICEMONITOR,"
				+ "SCRIPTMONITOR,PROBEDOWN,CLEAR FROM "+src;
		Statement stmt = null;
		try {
			System.err.println("Insert Qry = " +insertQry);
			stmt = conn.createStatement();
			stmt.executeUpdate(insertQry);
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if(stmt != null) stmt.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Runs a CREATE TABLE on the shared connection and rethrows any failure.
	 */
	private void createTable(String createTableStr,Connection conn) throws Exception {
		Statement stmt = null;
		try {
			System.err.println("Create Table == " +createTableStr);
			stmt = conn.createStatement();
			stmt.executeUpdate(createTableStr);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally { 
			try { 
				if(stmt != null) stmt.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Compares names position by position. If position 2 reads STATUSPOLL where the Row list has
	 * CRITERIADESCRIPTION, it returns false. An empty column list skips the loop and returns true.
	 * More database columns than Row columns raises an index exception, which is caught and
	 * returns false.
	 */
	private boolean checkColumnOrder(String dbtype, Connection conn) {
		try {
			String query = null;
			if(dbtype.equalsIgnoreCase("mysql")){
				query = "SHOW COLUMNS FROM ProfileCriteria";
			} else {
				query = "select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where table_name='ProfileCriteria'";
			}
			ArrayList columns  = getColumns(conn, query);
			List defaultColums = getDefaultColumns();			
			for(int i = 0;i < columns.size();i++) {
				String col 		   = (String)columns.get(i);
				String defaultCol  = (String)defaultColums.get(i);
				if(!col.equals(defaultCol)) {
					return false;
				}
			}
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Errors are only printed, so the caller gets whatever was read before the failure, possibly
	 * an empty list.
	 */
	private ArrayList getColumns(Connection conn, String query) {
		ArrayList list = new ArrayList();
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			while(rs.next()) {
				list.add(rs.getString(1));
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
			} catch(Exception e) {}
		}
		return list;
	}

	/**
	 * The column list that Row reports for ProfileCriteria is taken as the expected order for
	 * checkColumnOrder.
	 */
	private List getDefaultColumns() {
		Row row = new Row("ProfileCriteria");
		List toRet = row.getColumns();
		return toRet;
	}
}
