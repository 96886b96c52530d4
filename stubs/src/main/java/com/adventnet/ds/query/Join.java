// Replacement for the persistence framework's Join: base and referenced table joined on column pairs or on a Criteria.
package com.adventnet.ds.query;

public class Join {

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	final String baseTable;
	final String referencedTable;
	final String[] baseColumns;
	final String[] referencedColumns;
	final Criteria criteria;
	final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(baseTable, referencedTable, baseColumns, referencedColumns, null, joinType);
	}

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(baseTable.name, referencedTable.name, baseColumns, referencedColumns, null, joinType);
	}

	public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
		this(baseTable, referencedTable, null, null, criteria, joinType);
	}

	private Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, Criteria criteria, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.criteria = criteria;
		this.joinType = joinType;
	}
}
