package com.adventnet.me.opmanager.operations.server;

import java.sql.Connection;
import java.util.Map;

public interface PostgresMigrationListener {

	public void setModuleName(String moduleName);
	
	/**
	 * This method is used to return the module name.
	 */
	public String getModuleName();
	
	/**
	 * This method is used to return all the table names related to the Module.
	 */
	public String[] getMetaTableName();
	
	/**
	 * This method returns table details.
	 */
	public Map getTableDetails(Connection con);
	
	/**
	 * This method is used to perform some operation after the migration of the module.
	 * @param oldBuild
	 * @param newBuild
	 */
	public void handlePostMigration(String oldBuild, String newBuild);
	
	
	/**
	 * This method is used to remove the module related entries.
	 */
	public void removeMetaTableEntries(java.sql.Connection con);
	
	/**
	 * This method is used to remove the module related stale entries.
	 */
	public void removeMetaTableStaleEntries(java.sql.Connection con);
	
}
