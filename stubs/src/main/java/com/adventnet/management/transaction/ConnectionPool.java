// Replacement for the platform's ConnectionPool: hands out a new JDBC connection to the product's database (the caller closes it).
package com.adventnet.management.transaction;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionPool {

	private static final ConnectionPool POOL = new ConnectionPool();

	public static ConnectionPool getInstance() {
		return POOL;
	}

	public Connection getConnection() throws SQLException {
		return RelationalAPI.getInstance().getConnection();
	}
}
