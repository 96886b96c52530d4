// Replacement for the persistence framework's UpdateQuery.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {

	void setUpdateColumn(String column, Object value);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	String getTableName();

	Map getUpdateColumns();
}
