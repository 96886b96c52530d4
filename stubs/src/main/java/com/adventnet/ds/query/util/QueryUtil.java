// Replacement for the persistence framework's QueryUtil: select queries kept in the database by id, in the framework's
// tables SelectTable (QUERYID, TABLENAME, TABLEINDEX) and RelationalCriteria (QUERYID, RELATIONALCRITERIAID, TABLEALIAS,
// COLUMNNAME, COMPARATOR, VALUE, CASESENSITIVE); the criteria are and-ed, a VALUE of in/not in/between is comma separated.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class QueryUtil {

	private static DataObject get(String table, long queryId, String order) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table(table));
		sq.addSelectColumn(new Column(table, "*"));
		sq.setCriteria(new Criteria(new Column(table, "QUERYID"), queryId, 0));
		sq.addSortColumn(new SortColumn(table, order, true));
		return DataAccess.get(sq);
	}

	public static DataObject getSelectQueryDO(long queryId) throws DataAccessException {
		DataObject d = get("SelectTable", queryId, "TABLEINDEX");
		d.merge(get("RelationalCriteria", queryId, "RELATIONALCRITERIAID"));
		return d;
	}

	public static SelectQuery getSelectQuery(long queryId) throws DataAccessException {
		DataObject d = getSelectQueryDO(queryId);
		Row table = d.getRow("SelectTable");
		if (table == null) {
			throw new DataAccessException("no select query " + queryId);
		}
		SelectQuery sq = new SelectQueryImpl(new Table((String) table.get("TABLENAME")));
		Criteria c = null;
		for (Iterator it = d.getRows("RelationalCriteria"); it.hasNext();) {
			Row r = (Row) it.next();
			int comparator = ((Number) r.get("COMPARATOR")).intValue();
			Object value = r.get("VALUE");
			if (value != null && (comparator == 8 || comparator == 9 || comparator == 14)) {
				value = ((String) value).split(",");
			}
			Criteria one = new Criteria(new Column((String) r.get("TABLEALIAS"), (String) r.get("COLUMNNAME")), value, comparator,
					!Boolean.FALSE.equals(r.get("CASESENSITIVE")));
			c = c == null ? one : c.and(one);
		}
		sq.setCriteria(c);
		return sq;
	}
}
