// Replacement for the platform's DBParamsParser: reads conf/database_params.conf ("key value" or "key=value" lines).
package com.adventnet.nms.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class DBParamsParser {

	private final Properties params = new Properties();

	protected DBParamsParser(File file) throws IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] kv = line.split("[=\\s]", 2);
				params.setProperty(kv[0], kv.length > 1 ? kv[1].trim() : "");
			}
		}
	}

	public static DBParamsParser getInstance(File file) throws IOException {
		return new DBParamsParser(file);
	}

	/** The databasename entry: POSTGRESQL, MYSQL or MSSQL (NetFlow's own conf: postgres, mysql or mssql). */
	public String getDatabaseName() {
		return params.getProperty("databasename");
	}

	public String getURL() {
		return params.getProperty("url");
	}

	public String getDriverName() {
		return params.getProperty("drivername");
	}

	public String getUserName() {
		return params.getProperty("username");
	}

	public String getPassword() {
		return params.getProperty("password", "");
	}

	/** reconnection timeout in ms (entry db.reconnection.timeout), or -1 when absent. */
	public int getDbReconnectionTimeout() {
		return Integer.parseInt(params.getProperty("db.reconnection.timeout", "-1").trim());
	}
}
