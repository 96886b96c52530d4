// Replacement for the platform's PureServerUtils: the database type (postgresql, mysql or mssql) named by conf/database_params.conf.
package com.adventnet.nms.util;

import java.io.File;

public class PureServerUtils {

	/** The databasename entry of conf/database_params.conf, with "postgres" given as "postgresql"; null when the file cannot be read. */
	public static String getDatabaseName() {
		try {
			String name = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getDatabaseName();
			return name != null && name.equalsIgnoreCase("postgres") ? "postgresql" : name;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
