/*
 * Makes sure the NOPROXY list in ProxyServerConfig contains "localhost" by reading the list and
 * appending the entry when it is absent, using plain JDBC statements from DBConnection.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

public class ProxyServerMigration implements DBMigrationIfc
{
	@Override
	public void executeUpdate(Hashtable args)
	{
		updateProxyServerConfig();
	}

	@Override
	public void executeRevert(Hashtable prop)
	{

	}
	
	private static void updateProxyServerConfig(){
		Statement stmt = null;
		Statement insertStmt =null;
		ResultSet rs = null;
		String query="select NOPROXY from ProxyServerConfig";
		String proxyList = "";
		try{
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(query);
			// Only the first row returned is read, and an empty table leaves everything unchanged.
			if (rs.next()){
				proxyList = rs.getString("NOPROXY");
				// This is a substring test, so any text that contains "localhost" counts as
				// present and no update is made.
				int index = proxyList.indexOf("localhost");
				if(index < 0){
					//localhost is not in the list. So we have to add localhost
					if(proxyList.equals("")){
						//blank string. we can add the localhost directly
						proxyList="localhost"; 
					}else{
						//not blank and does not contain localhost
						proxyList=proxyList + ","+"localhost"; 
					}
					System.out.println("Upd Proxy list =="+proxyList);
					// Single quotes are doubled to keep the SQL literal intact; for example, "a'b"
					// is written as "a''b". The statement has no WHERE clause, so every row gets
					// the new list.
					String insertQry = "update ProxyServerConfig set NOPROXY='" + proxyList.replace("'", "''") + "'";
					insertStmt = DBConnection.getInstance().getStatement();
					insertStmt.executeUpdate(insertQry);
					if(insertStmt != null){
						insertStmt.close();
					}
				}
			}
		}catch(Exception ex){
			// Failures are printed and not rethrown, so the migration continues.
			System.out.println("Unable to update the NoProxyList in Proxyserverconfig table");
			ex.printStackTrace();
		}
		finally
		{
			if(rs != null) {
				try
				{
					rs.close();
				}
				catch(Exception exp)
				{
					exp.printStackTrace();
				}
			}

			if(stmt != null) {
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{

				}
			}
		}
	}
}
