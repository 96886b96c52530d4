// Stand-in for the platform's RelationalUtil: the product's name for a column as the database reports it.
package com.adventnet.nms.store.relational;

public class RelationalUtil {

	/** a name the database folded to lower case (PostgreSQL) comes back in upper case, as the product spells it; others as they are */
	public static String getAlias(String name) {
		return name != null && name.equals(name.toLowerCase()) ? name.toUpperCase() : name;
	}
}
