// Replacement for the persistence framework's Criteria: a column compared with a value (or another column), combined with and/or.
// Comparators (the numbers callers pass): 0 equal, 1 not equal, 4 >=, 5 >, 7 <, 8 in, 9 not in, 12 contains, 13 does not
// contain, 14 between (value = {low, high}). caseSensitive false compares strings ignoring case.
package com.adventnet.ds.query;

import java.lang.reflect.Array;

public class Criteria {

	final Column column;
	final Object value;
	final int comparator;
	final boolean caseSensitive;
	final Criteria left;
	final String operator;
	final Criteria right;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this(column, value, comparator, caseSensitive, null, null, null);
		if (comparator != 0 && comparator != 1 && comparator != 4 && comparator != 5 && comparator != 7 && comparator != 8
				&& comparator != 9 && comparator != 12 && comparator != 13 && comparator != 14) {
			throw new IllegalArgumentException("comparator " + comparator + " is not supported");
		}
	}

	private Criteria(Column column, Object value, int comparator, boolean caseSensitive, Criteria left, String operator, Criteria right) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria c) {
		return new Criteria(null, null, -1, true, this, "AND", c);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
		return and(new Criteria(column, value, comparator, caseSensitive));
	}

	public Criteria or(Criteria c) {
		return new Criteria(null, null, -1, true, this, "OR", c);
	}

	/** the values of an in/not in/between criteria */
	static Object[] values(Object v) {
		if (v instanceof java.util.Collection) {
			return ((java.util.Collection<?>) v).toArray();
		}
		if (v != null && v.getClass().isArray()) {
			Object[] a = new Object[Array.getLength(v)];
			for (int i = 0; i < a.length; i++) {
				a[i] = Array.get(v, i);
			}
			return a;
		}
		return new Object[] {v};
	}

	public String toString() {
		if (operator != null) {
			return "(" + left + " " + operator + " " + right + ")";
		}
		Object v = value instanceof Column || value == null || !value.getClass().isArray() && !(value instanceof java.util.Collection)
				? value : java.util.Arrays.toString(values(value));
		return "(" + column + " " + new String[] {"=", "!=", "", "", ">=", ">", "", "<", "IN", "NOT IN", "", "", "CONTAINS",
				"NOT CONTAINS", "BETWEEN"}[comparator] + " " + v + (caseSensitive ? "" : " ignorecase") + ")";
	}
}
