// Replacement for the platform's PureServerUtils: the database type (POSTGRESQL, MYSQL or MSSQL) named by conf/database_params.conf.
package com.adventnet.nms.util;

import java.io.File;

public class PureServerUtils {

	/** The databasename entry of conf/database_params.conf (POSTGRESQL, MYSQL or MSSQL); null when the file cannot be read. */
	public static String getDatabaseName() {
		try {
			return DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getDatabaseName();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
