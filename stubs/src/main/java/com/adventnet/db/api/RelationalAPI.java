// Replacement for the persistence framework's RelationalAPI: JDBC connections to the database named in the product home's
// conf/database_params.conf, plain SQL execution and query results. It also plays the framework's DB adapter (getDBAdapter()).
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RelationalAPI {

	private static final RelationalAPI API = new RelationalAPI();

	public static RelationalAPI getInstance() {
		return API;
	}

	private DBParamsParser params() throws SQLException {
		try {
			return DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
		} catch (IOException e) {
			throw new SQLException("cannot read " + FileConstants.DBPARAMS_CONF, e);
		}
	}

	public String getURL() throws SQLException {
		return params().getURL();
	}

	/** "postgres", "mysql" or "mssql", from the JDBC url */
	public String getDBType() throws SQLException {
		String url = getURL();
		return url.startsWith("jdbc:postgresql") ? "postgres" : url.startsWith("jdbc:mysql") || url.startsWith("jdbc:mariadb") ? "mysql" : "mssql";
	}

	/** a new connection (auto-commit); the caller closes it */
	public Connection getConnection() throws SQLException {
		DBParamsParser p = params();
		try {
			Class.forName(p.getDriverName());
		} catch (ClassNotFoundException e) {
			throw new SQLException("JDBC driver not found: " + p.getDriverName(), e);
		}
		return DriverManager.getConnection(p.getURL(), p.getUserName(), p.getPassword());
	}

	public void execute(String sql) throws SQLException {
		try (Connection c = getConnection(); Statement st = c.createStatement()) {
			st.execute(sql);
		} finally {
			MetaDataUtil.clear();
		}
	}

	public DataSet executeQuery(Query query, Connection c) throws SQLException {
		return executeQuery(getSelectSQL(query), c);
	}

	public DataSet executeQuery(String sql, Connection c) throws SQLException {
		Statement st = c.createStatement();
		try {
			return new DataSet(st, st.executeQuery(sql));
		} catch (SQLException e) {
			st.close();
			throw e;
		}
	}

	public String getSelectSQL(Query query) throws SQLException {
		return getSQLGenerator().getSQLForSelect((SelectQuery) query, null);
	}

	/**
	 * Returns this stub itself, whereas the framework's RelationalAPI returns a separate DBAdapter
	 * object.
	 */
	public RelationalAPI getDBAdapter() {
		return this;
	}

	public SQLGenerator getSQLGenerator() throws SQLException {
		return new SQLGenerator(getDBType());
	}

	public boolean isTablePresentInDB(Connection c, String schema, String table) throws SQLException {
		try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), schema == null ? c.getSchema() : schema, "%", new String[] {"TABLE"})) {
			while (rs.next()) {
				if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
					return true;
				}
			}
		}
		return false;
	}
}
