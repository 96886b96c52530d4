// Replacement for the persistence framework's SelectQuery.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

	void addSelectColumn(Column column);

	void addSelectColumns(List columns);

	void addJoin(Join join);

	void addSortColumn(SortColumn sortColumn);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setRange(Range range);
}
