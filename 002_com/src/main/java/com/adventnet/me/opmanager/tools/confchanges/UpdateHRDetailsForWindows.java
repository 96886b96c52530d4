/*
 * On Windows only, deletes HRDetails rows with empty USERNAME and PASSWORD unless their AGENTNAME
 * is this machine's canonical host name or IP address; revert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.net.InetAddress;
import java.sql.Statement;
import java.util.Hashtable;

public class UpdateHRDetailsForWindows implements DBMigrationIfc {
	@Override
	public void executeUpdate(Hashtable prop) {
		
		String os = System.getProperty("os.name").toLowerCase();
		if (!os.startsWith("windows")) {
			return;
		}
		
		// If the local host lookup fails, both names stay empty and the delete still runs with
		// them in the NOT IN list.
		String hostName ="";
		String hostAddr="";
		try {
			InetAddress address = InetAddress.getLocalHost();
			hostName = address.getCanonicalHostName();
			hostAddr = address.getHostAddress();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String winQry = "delete from HRDetails where USERNAME='' and PASSWORD ='' and AGENTNAME not in ('"+hostName+"' , '"+hostAddr+"')";
		Statement stmt = null;

		try {
			stmt = DBConnection.getInstance().getStatement();
			stmt.executeUpdate(winQry);
		} catch (Exception exc) {
			exc.printStackTrace();
		}finally
		{
			try
			{
			if(stmt!=null)
			stmt.close();
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
		@Override
		public void executeRevert(Hashtable prop) {
	
	}
}
