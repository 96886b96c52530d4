/*
 * Provides a database migration step whose update and revert both return at once, so running it in
 * either direction changes no data.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.Connection;
import java.util.Hashtable;

public class UpdateMapViewConfigData implements DBMigrationIfc{
    
    private Connection conn = null;

	@Override
    public void executeUpdate(Hashtable prop) {
    }

	@Override
    public void executeRevert(Hashtable prop) {
    }
}
