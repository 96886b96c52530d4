package com.adventnet.netflow.dbutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

/** Reads the JDBC settings of <server.home>/conf/database_params.conf ("key value" or "key=value" lines). */
public class ConnectionUtil {

	public static final int POSTGRES = 0;
	public static final int MSSQL = 1;
	public static final int MYSQL = 2;

	private static Properties dsProps = new Properties();

	public static void parseDSFile() throws Exception {
		String file = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
		Properties p = new Properties();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] kv = line.split("[=\\s]", 2);
				p.setProperty(kv[0], kv.length > 1 ? kv[1].trim() : "");
			}
		}
		dsProps = p;
	}

	public static String getConnectionURL() {
		return dsProps.getProperty("url");
	}

	public static String getUserName() {
		return dsProps.getProperty("username");
	}

	public static String getPassword() {
		return dsProps.getProperty("password");
	}

	public static String getDriverName() {
		return dsProps.getProperty("drivername");
	}

	/** 0 for postgres, 1 for mssql, 2 for mysql, -1 for anything else. */
	public static int checkDBType(String dbType) {
		if ("postgres".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)) {
			return POSTGRES;
		}
		if ("mssql".equalsIgnoreCase(dbType)) {
			return MSSQL;
		}
		if ("mysql".equalsIgnoreCase(dbType)) {
			return MYSQL;
		}
		return -1;
	}

	public static String getDropTblQuery(String tableName, int dbType) {
		if (dbType == MSSQL) {
			return "IF OBJECT_ID('" + tableName + "', 'U') IS NOT NULL DROP TABLE " + tableName;
		}
		return "DROP TABLE IF EXISTS " + tableName;
	}
}
