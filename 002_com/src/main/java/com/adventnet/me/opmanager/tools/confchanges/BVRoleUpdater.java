/*
 * Migrates users flagged with the BVUSER user property onto BV roles. executeUpdate loads every
 * user, joined with login, account, authorized-role, role and user-property rows, into one
 * DataObject. A second query fetches four roles by name. It then edits the loaded rows in memory
 * and writes them back with a single DataAccess.update. executeRevert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;

public class BVRoleUpdater implements DBMigrationIfc{
	
	public void executeUpdate(Hashtable args) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AAAUser"));
		sq.addJoin(new Join("AAAUser", "AAALogin", new String[] { "USER_ID" },
				new String[] { "USER_ID" }, 1));
		sq.addJoin(new Join("AAALogin", "AAAAccount", new String[] { "LOGIN_ID" },
				new String[] { "LOGIN_ID" }, 1));
		sq.addJoin(new Join("AAAAccount", "AAAAuthorizedRole", new String[] { "ACCOUNT_ID" },
				new String[] { "ACCOUNT_ID" }, 1));
		sq.addJoin(new Join("AAAAuthorizedRole", "AAARole", new String[] { "ROLE_ID" },
				new String[] { "ROLE_ID" }, 1));
		sq.addJoin(new Join("AAAUser", "AAAUserProperty", new String[] { "USER_ID" },
				new String[] { "USER_ID" }, 1));
		// The joins pull all related rows into dObj, so the later getRow calls search in memory
		// instead of querying once per user.
		sq.addSelectColumn(Column.getColumn(null, "*"));

		SelectQuery rolesSq = new SelectQueryImpl(Table.getTable("AAARole"));
		rolesSq.setCriteria(new Criteria(Column.getColumn("AAARole", "NAME"), new String[] {"FullAccessAdmin", "FullAccessUser", "BVAdmin", "BVOperator"}, 8));
		rolesSq.addSelectColumn(Column.getColumn(null, "*"));
		
		try {
			DataObject dObj = DataAccess.get(sq);
			Iterator<Row> users = dObj.getRows("AAAUser");
			DataObject rolesObj = DataAccess.get(rolesSq);
			Long FullAdminRoleId = null, FullOperatorRoleId = null, BVAdminRoleId = null,
					BVOperatorRoleId = null;
			// Each role ID is read from rolesObj by its NAME, with no further database query; the
			// IDs are needed before the loop to match and build assignments.
			Row roleRow = rolesObj.getRow("AAARole", new Criteria(Column.getColumn("AAARole", "NAME"), "FullAccessAdmin", 0));
			FullAdminRoleId = (Long) roleRow.get("ROLE_ID");
			roleRow = rolesObj.getRow("AAARole", new Criteria(Column.getColumn("AAARole", "NAME"), "FullAccessUser", 0));
			FullOperatorRoleId = (Long) roleRow.get("ROLE_ID");
			roleRow = rolesObj.getRow("AAARole", new Criteria(Column.getColumn("AAARole", "NAME"), "BVAdmin", 0));
			BVAdminRoleId = (Long) roleRow.get("ROLE_ID");
			roleRow = rolesObj.getRow("AAARole", new Criteria(Column.getColumn("AAARole", "NAME"), "BVOperator", 0));
			BVOperatorRoleId = (Long) roleRow.get("ROLE_ID");
			
			while(users.hasNext()) {
				Row userRow = users.next();
				Row userPropRow = dObj.getRow("AAAUserProperty", new Criteria(Column.getColumn("AAAUserProperty", "USER_ID"), userRow.get("USER_ID"), 0).and(Column.getColumn("AAAUserProperty", "PROP_NAME"), "BVUSER", 0));
				if(userPropRow != null) {
					// Boolean.valueOf is true only for the text "true" in any case. Any other
					// value, including null, skips the role change, but the property is still
					// removed below.
					if(Boolean.valueOf((String) userPropRow.get("PROP_VALUE"))){
						Row loginRow = dObj.getRow("AAALogin", userRow);
						Row accountRow = dObj.getRow("AAAAccount", loginRow);
						Row userRoleRow = dObj.getRow("AAAAuthorizedRole", new Criteria(Column.getColumn("AAAAuthorizedRole", "ROLE_ID"), FullAdminRoleId, 0).and(Column.getColumn("AAAAuthorizedRole", "ACCOUNT_ID"), accountRow.get("ACCOUNT_ID"), 0));
						//if user was having full admin role, just update the role_id else...
						if(userRoleRow != null) {
							// A FullAccessAdmin holder has that assignment replaced by BVAdmin on
							// the same account; for example, account 7 with the admin role ends up
							// with only a BVAdmin row.
							Row newRoleRow = new Row("AAAAuthorizedRole");
							newRoleRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
							newRoleRow.set("ROLE_ID", BVAdminRoleId);
							dObj.deleteRow(userRoleRow);
							dObj.addRow(newRoleRow); 
						} else {
							// Any other BV user loses a FullAccessUser assignment if one exists
							// and then gains BVOperator; other roles on the account stay as they
							// are.
							userRoleRow = dObj.getRow("AAAAuthorizedRole", new Criteria(Column.getColumn("AAAAuthorizedRole", "ROLE_ID"), FullOperatorRoleId, 0).and(Column.getColumn("AAAAuthorizedRole", "ACCOUNT_ID"), accountRow.get("ACCOUNT_ID"), 0));
							if(userRoleRow != null) {
								dObj.deleteRow(userRoleRow);
							}
							//assign BVOperator role for the user
							Row newRoleRow = new Row("AAAAuthorizedRole");
							newRoleRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
							newRoleRow.set("ROLE_ID", BVOperatorRoleId);
							dObj.addRow(newRoleRow); 
						}
					}
					// The flag is deleted for every user that has one, true or false, so a later
					// run does not convert the same user again.
					dObj.deleteRow(userPropRow);
				}
				
			}
			// All deletes and adds staged in dObj are written in one call after the loop.
			DataAccess.update(dObj);
			
		} catch (DataAccessException e) {
			// A DataAccessException is printed and not rethrown, so the caller sees no failure.
			e.printStackTrace();
		}
	}
	public void executeRevert(Hashtable args) {
	}
}
