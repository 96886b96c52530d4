// Replacement for the persistence framework's QueryConstants (the Criteria comparators callers name).
package com.adventnet.ds.query;

public interface QueryConstants {
	int EQUAL = 0;
	int IN = 8;
}
