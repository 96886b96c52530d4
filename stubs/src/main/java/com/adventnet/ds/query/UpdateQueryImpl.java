// Replacement for the persistence framework's UpdateQueryImpl.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

	final String table;
	final Map<String, Object> columns = new LinkedHashMap<>();
	Criteria criteria;

	public UpdateQueryImpl(String table) {
		this.table = table;
	}

	public void setUpdateColumn(String column, Object value) {
		columns.put(column, value);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public String getTableName() {
		return table;
	}

	public Map getUpdateColumns() {
		return columns;
	}
}
