/*
 * On MSSQL databases only, converts the INSTANCE_ID column of the VIThreshold table to BIGINT NOT
 * NULL with a default of -1, while executeRevert does nothing. The current default constraint on
 * that column is looked up in the system catalogs and dropped first. The column alter and the new
 * named default then run in order on the same statement.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

public class MigrateVIThreshold implements DBMigrationIfc {

	@Override
	public void executeUpdate(Hashtable prop) {
		alterTableVIThreshold();
	}

	@Override
	public void executeRevert(Hashtable prop)
	{
	}
	
	private void alterTableVIThreshold()
	{
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList<String> queriesToExecute = new ArrayList<String>();
		try {
			DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			String dbName = parser.getDatabaseName();
			// Any other database name skips the whole migration without error.
			if(dbName.equalsIgnoreCase("MSSQL"))
			{
				stmt = DBConnection.getInstance().getStatement();
				// Finds the name of the default constraint bound to VIThreshold.INSTANCE_ID,
				// because SQL Server will not alter a column that a default constraint still
				// refers to; only the first row found is used.
				String query = "SELECT o.NAME " +
				"FROM SYSOBJECTS o INNER JOIN SYSCOLUMNS c " +
				"ON o.ID = c.CDEFAULT INNER JOIN SYSOBJECTS t " +
				"ON c.ID = t.ID WHERE o.XTYPE = 'd' AND c.NAME = 'INSTANCE_ID'" +
				" AND t.NAME = 'VIThreshold'";
				
				rs = stmt.executeQuery(query);
				if(rs.next())
				{
					queriesToExecute.add("ALTER TABLE VIThreshold DROP CONSTRAINT "+rs.getString("NAME"));								
				}
				queriesToExecute.add("ALTER TABLE VIThreshold ALTER COLUMN INSTANCE_ID BIGINT NOT NULL");
				queriesToExecute.add("ALTER TABLE  VIThreshold ADD CONSTRAINT INSTANCE_ID_DF DEFAULT -1 FOR INSTANCE_ID");
				for(String queryToExecute : queriesToExecute)
				{

					System.out.println("VIThreshold Alter Query to execute : "+queryToExecute);
					// Each statement fails on its own, so if the drop fails the alter and the add
					// are still tried.
					try
					{
						stmt.execute(queryToExecute);
					}
					catch(Exception ee)
					{
						ee.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
				if(stmt!=null) 
				{
					stmt.close();
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	}
}
