// Replacement for the persistence framework's Range: rows from startIndex (1 = first) on, at most numOfObjects of them.
package com.adventnet.ds.query;

public class Range {

	final int startIndex;
	final int numOfObjects;

	public Range(int startIndex, int numOfObjects) {
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}
}
