package com.adventnet.me.opmanager.tools.confchanges;

import java.util.Hashtable;

/**
 * A database migration step, run by DatabaseMigration for each entry of conf/OpManager/DBMigration.xml.
 */
public interface DBMigrationIfc
{
	public void executeUpdate(Hashtable args);

	public void executeRevert(Hashtable args);
}
