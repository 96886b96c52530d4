// Replacement for the persistence framework's DeleteQueryImpl.
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {

	final String table;
	Criteria criteria;

	public DeleteQueryImpl(String table) {
		this.table = table;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}
}
