// Replacement for the persistence framework's DeleteQuery.
package com.adventnet.ds.query;

public interface DeleteQuery extends Query {

	void setCriteria(Criteria criteria);
}
