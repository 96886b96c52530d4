/*
 * Removes and restores the keyed form of the MANAGEDOBJECTTOVENDOR mapping table. Update empties
 * the table and drops its key constraints. Revert refills the table by joining ManagedObject and
 * OpManagerObject on name, restores the primary key and both foreign keys, then drops the VENDORID
 * column from OpManagerObject. Both paths build statements for the database named in the DB params
 * file and run them one at a time on a single Statement, logging each outcome, so one failing
 * statement does not stop the others.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

public class ManagedObjectToVendorChanges implements DBMigrationIfc 
{

	public void executeUpdate(Hashtable hash)
	{
		Connection conn = null;
		Statement stmt = null;
		// Statements are collected first and run only after the constraint query has been fully
		// read, because executing on the same Statement would close its open ResultSet.
		ArrayList aList = new ArrayList();

		try
		{
			String fileName = FileConstants.DBPARAMS_CONF;
			DBParamsParser parser = DBParamsParser.getInstance(new File(fileName));
			conn =  DBConnection.getInstance().getDatabaseConnection();
			stmt = conn.createStatement();
			if(parser.getDatabaseName().equalsIgnoreCase("MSSQL"))
			{
				aList.add("delete from MANAGEDOBJECTTOVENDOR");
				// On SQL Server the lookup returns every key constraint on the table's columns,
				// the primary key included, and each one is dropped by name. A constraint that
				// spans two columns is listed twice, and the repeated drop only logs an exception.
				final String QUERY = "select constraint_name from information_schema.key_column_usage where table_name like 'MANAGEDOBJECTTOVENDOR%'";
				ResultSet rs = stmt.executeQuery(QUERY);
				while(rs.next())
				{
					String constraintName = rs.getString("constraint_name");
					aList.add("alter table MANAGEDOBJECTTOVENDOR DROP CONSTRAINT "+constraintName );
				}
			}
			else
			{
				aList.add("delete from MANAGEDOBJECTTOVENDOR");
				// Elsewhere, only constraints whose names contain the table name are dropped as
				// foreign keys, and the primary key is removed by a separate statement added after
				// them.
				final String QUERY = "select constraint_name from information_schema.KEY_COLUMN_USAGE where constraint_name like '%MANAGEDOBJECTTOVENDOR%' and table_name like 'MANAGEDOBJECTTOVENDOR'";
				ResultSet rs = stmt.executeQuery(QUERY);

				while(rs.next())
				{
					String constraintName = rs.getString("constraint_name");
					aList.add("alter table MANAGEDOBJECTTOVENDOR drop foreign key "+constraintName );

				}
				aList.add("alter table MANAGEDOBJECTTOVENDOR drop primary key");
			}
			// Each statement has its own try, so a missing constraint is logged and the loop moves
			// on.
			for(int i = 0; i<aList.size() ; i++)
			{
				try
				{
					stmt.execute(aList.get(i).toString());
					System.err.println("Query Executed Successfully ===> "+aList.get(i).toString());
				}
				catch(Exception exp)
				{
					System.err.println("Exception while executing the query ===> "+aList.get(i).toString());
					exp.printStackTrace();
				}
			}            
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(stmt != null)
					stmt.close();
			}catch(Exception e){}
		}
	}

	public void executeRevert(Hashtable hash) 
	{
		Connection conn = null;
		Statement stmt = null;
		String[] queries = null;

		try
		{
			String fileName = FileConstants.DBPARAMS_CONF;
			DBParamsParser parser = DBParamsParser.getInstance(new File(fileName));
			conn =  DBConnection.getInstance().getDatabaseConnection();
			stmt = conn.createStatement();
			if(parser.getDatabaseName().equalsIgnoreCase("MSSQL"))
			{
				queries = new String[5];
				// Rows are inserted before the constraints are added, and WITH NOCHECK adds the
				// constraints without validating those existing rows.
				queries[0] = new String("INSERT INTO MANAGEDOBJECTTOVENDOR select mo.MOID,opman.VENDORID from ManagedObject mo inner join OpManagerObject opman on mo.name=opman.name");
				queries[1] = new String("ALTER TABLE MANAGEDOBJECTTOVENDOR WITH NOCHECK ADD CONSTRAINT MANAGEDOBJECTTOVENDOR_PK PRIMARY KEY(MOID)");
				queries[2] = new String("ALTER TABLE MANAGEDOBJECTTOVENDOR WITH NOCHECK ADD CONSTRAINT MANAGEDOBJECTTOVENDOR_FK1 FOREIGN KEY(VENDORID) REFERENCES VENDORDETAILS(VENDORID)");
				queries[3] = new String("ALTER TABLE MANAGEDOBJECTTOVENDOR WITH NOCHECK ADD CONSTRAINT MANAGEDOBJECTTOVENDOR_FK2 FOREIGN KEY(MOID) REFERENCES MANAGEDOBJECTID(MOID)");
				queries[4] = new String("ALTER TABLE OpManagerObject DROP COLUMN VENDORID");
			}
			else
			{
				// Other databases add the keys first and turn foreign key checks off only around
				// the insert, switching them back on afterwards.
				queries = new String[7];
				queries[0] = new String("ALTER TABLE MANAGEDOBJECTTOVENDOR ADD PRIMARY KEY (MOID)");
				queries[1] = new String("ALTER TABLE MANAGEDOBJECTTOVENDOR ADD FOREIGN KEY MANAGEDOBJECTTOVENDOR_FK1(VENDORID)  REFERENCES VENDORDETAILS(VENDORID)");
				queries[2] = new String("ALTER TABLE MANAGEDOBJECTTOVENDOR ADD FOREIGN KEY MANAGEDOBJECTTOVENDOR_FK2(MOID) REFERENCES MANAGEDOBJECTID(MOID)");
				queries[3] = new String("set foreign_key_checks=0");
				queries[4] = new String("INSERT INTO MANAGEDOBJECTTOVENDOR select mo.MOID,opman.VENDORID from ManagedObject mo inner join OpManagerObject opman on mo.name=opman.name");
				queries[5] = new String("set foreign_key_checks=1");
				// The VENDORID drop comes last on both paths because the insert reads
				// opman.VENDORID.
				queries[6] = new String("ALTER TABLE OpManagerObject DROP COLUMN VENDORID");
			}
			for(int i = 0; i<queries.length ; i++)
			{
				try
				{
					stmt.execute(queries[i]);
					System.err.println("Query Executed Successfully ===> "+queries[i]);
				}
				catch(Exception exp)
				{
					System.err.println("Exception while executing the query ===> "+queries[i]);
					exp.printStackTrace();
				}
			}            
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(stmt != null)
					stmt.close();
			}catch(Exception e){}
		}
	}

}
