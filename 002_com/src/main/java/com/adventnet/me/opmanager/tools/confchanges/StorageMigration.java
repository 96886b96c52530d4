/*
 * Widens the PROVIDERNAME column of the Providers table to varchar(25) as a migration step.
 * executeUpdate picks one of two paths by database type: PostgreSQL alters the column in place,
 * while other databases first look up the primary key constraint name, drop that constraint, alter
 * the column and then re-add the key. Each helper opens its own statement and releases it through
 * closeStatement.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.PureServerUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * Updates Providers Table keySize to 25
 */
public class StorageMigration implements DBMigrationIfc {
	
	/**
	 * Evaluated once when the object is created; any other database name, compared
	 * case-insensitively, takes the SYS.KEY_CONSTRAINTS branch.
	 */
	boolean isPGSQL = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
	
	@Override
	public void executeUpdate(Hashtable prop) {
		String tableName = "Providers";
		
		if(isPGSQL){
			updateQuery("alter table "+tableName+" alter column PROVIDERNAME type varchar(25)");
		}else{
			// Need to drop and alter because Primary key constraint is present for PROVIDERNAME field
			String primaryKeyCols = "(PROVIDERNAME)";
			// Yields the first NAME found, or null when no primary key row exists or the query
			// fails.
			String constraintName = getName("SELECT NAME FROM SYS.KEY_CONSTRAINTS WHERE TYPE = 'PK' AND OBJECT_NAME(PARENT_OBJECT_ID)='"+tableName+"'");

			updateQuery("ALTER TABLE "+tableName+" DROP CONSTRAINT "+constraintName);
			updateQuery("ALTER TABLE "+tableName+" ALTER COLUMN PROVIDERNAME varchar(25) NOT NULL");
			
			// Re-adds the key under the name read before the drop, so it keeps its name.
			updateQuery("ALTER TABLE "+tableName+" ADD CONSTRAINT "+constraintName+" PRIMARY KEY "+primaryKeyCols);
		}
	}

	@Override
	public void executeRevert(Hashtable args) {
		//not applicable
	}

	/**
	 * Failures are only printed, not thrown, so the later ALTER steps still run.
	 */
	private void updateQuery (String qry) {
		Statement st = null;
		try {
			st = DBConnection.getInstance().getStatement();
			st.executeUpdate(qry);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			closeStatement(null, st);
		}
	}
	
	private String getName(String query){
		Statement st = null;
		ResultSet rs = null;
		try {
			st = DBConnection.getInstance().getStatement();
			rs = st.executeQuery(query);
			if(!rs.next()) return null;
			return rs.getString(1);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			closeStatement(rs, st);
		}
		return null;
	}
	
	/**
	 * The result set is closed before its statement, and errors from either close are ignored.
	 */
	private void closeStatement(ResultSet rs,Statement st)
	{
		try
        {
			if(rs != null){
				rs.close();
			}
		} catch(Exception e) { }
		try
        {
			if(st != null){
				st.close();
			}
		} catch(Exception e) { }
	}
}
