// Replacement for the persistence framework's SelectQueryImpl.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	final Table table;
	final List<Column> columns = new ArrayList<>();
	final List<Join> joins = new ArrayList<>();
	final List<SortColumn> sortColumns = new ArrayList<>();
	Criteria criteria;
	Range range;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	public void addSelectColumns(List columns) {
		this.columns.addAll(columns);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setRange(Range range) {
		this.range = range;
	}
}
