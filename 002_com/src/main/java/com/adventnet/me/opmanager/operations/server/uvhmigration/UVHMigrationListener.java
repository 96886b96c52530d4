/*
 * Contract for hooks run before and after migration, each taking the migration details and
 * returning a boolean.
 */
package com.adventnet.me.opmanager.operations.server.uvhmigration;

import com.adventnet.me.opmanager.operations.server.UVHMigrationDetails;

public interface UVHMigrationListener {
	
	/**
	 * Interface fields are implicitly static final, so this stays null.
	 */
	public static final UVHMigrationDetails UVH_MIGRATION_DETAILS=null;
	
	public void setUVHMigrationDetail(UVHMigrationDetails uvhMigrationDetails);
	
	public boolean doPreUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception;
	
	public boolean doPostUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception;

}
