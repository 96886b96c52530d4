/*
 * parseDSFile must run first, because the four getters read the static parser it stores and throw
 * NullPointerException before that. checkDBType turns a name into one of the constants, and
 * getDropTblQuery builds a drop statement for a given constant.
 */
package com.adventnet.netflow.dbutils;

import java.io.File;

import com.adventnet.nms.util.DBParamsParser;

/** Reads the JDBC settings of <server.home>/conf/database_params.conf through the platform's DBParamsParser. */
public class ConnectionUtil {

	/**
	 * These are the codes that checkDBType returns and that getDropTblQuery compares against.
	 */
	public static final int POSTGRES = 0;
	public static final int MSSQL = 1;
	public static final int MYSQL = 2;

	private static DBParamsParser dsParams;

	public static void parseDSFile() throws Exception {
		dsParams = DBParamsParser.getInstance(new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf"));
	}

	public static String getConnectionURL() {
		return dsParams.getURL();
	}

	public static String getUserName() {
		return dsParams.getUserName();
	}

	public static String getPassword() {
		return dsParams.getPassword();
	}

	public static String getDriverName() {
		return dsParams.getDriverName();
	}

	/** 0 for postgres, 1 for mssql, 2 for mysql, -1 for anything else. */
	public static int checkDBType(String dbType) {
		// Matching ignores case, so "POSTGRES" also gives 0; a null name matches nothing and gives
		// -1.
		if ("postgres".equalsIgnoreCase(dbType)) {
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
		// For "T1" this gives IF OBJECT_ID('T1', 'U') IS NOT NULL DROP TABLE T1. Any other code,
		// including -1, gets the DROP TABLE IF EXISTS form.
		if (dbType == MSSQL) {
			return "IF OBJECT_ID('" + tableName + "', 'U') IS NOT NULL DROP TABLE " + tableName;
		}
		return "DROP TABLE IF EXISTS " + tableName;
	}
}
