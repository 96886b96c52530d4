/*
 * Migration step whose update does nothing and whose revert just calls update with an empty table,
 * so neither direction changes any data.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

public class UpdateRightPanelList implements DBMigrationIfc{

    private Connection conn = null;
    private Vector v = new Vector();

	@Override
    public void executeUpdate(Hashtable prop) {
    }

	@Override
    public void executeRevert(Hashtable prop) {
	executeUpdate(new Hashtable());
    }


}
