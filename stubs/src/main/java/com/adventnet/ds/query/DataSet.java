// Replacement for the persistence framework's DataSet: the rows of a query run by RelationalAPI.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {

	private final Statement statement;
	private final ResultSet rs;

	public DataSet(Statement statement, ResultSet rs) {
		this.statement = statement;
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public Object getValue(int index) throws SQLException {
		return rs.getObject(index);
	}

	public String getAsString(String column) throws SQLException {
		return rs.getString(column);
	}

	public void close() throws SQLException {
		statement.close();
	}
}
