package com.adventnet.me.opmanager.operations.server;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the PostgreSQL migration listeners named in conf/OpManager/PostgresMigration.xml: keeps the module name
 * given there; a module has no stale meta-table entries unless its listener says so.
 */
public abstract class DefaultPostgresMigrationListener implements PostgresMigrationListener {

	private static final Logger LOGGER = Logger.getLogger(DefaultPostgresMigrationListener.class.getName());

	private String moduleName = null;

	@Override
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	@Override
	public String getModuleName() {
		return moduleName;
	}

	@Override
	public void removeMetaTableStaleEntries(Connection con) {
		LOGGER.log(Level.INFO, "No stale meta-table entries to remove for module {0}", moduleName); // No i18N
	}
}
