/*
 * Gives every user in UserPasswordTable except "admin" a TabUserDefinition row carrying the tab
 * definition id of the "system" user. executeUpdate reads usernames over plain JDBC and calls
 * updateTabdefId for each one. That method builds a new row and fetches the system id again
 * through getSystemUserId for every user. Errors are printed rather than thrown, and a failure
 * inside updateTabdefId is caught there, so the loop moves on to the next user.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

public class SystemUserMigrate implements DBMigrationIfc {
	
	public void executeUpdate(Hashtable prop) {
		
		ResultSet rs = null;
		Statement stmt = null;
		try{
			// The result set and statement are closed in the inner finally, and any error from
			// closing is caught by the outer catch.
			stmt = DBConnection.getInstance().getDatabaseConnection().createStatement();
			try{
				rs = stmt.executeQuery("select USERNAME from UserPasswordTable");
				while (rs.next()) {
					String username = rs.getString(1);
					if(!username.equals("admin")){
						updateTabdefId(username);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(rs != null){
					rs.close();
				}
				if(stmt != null){
					stmt.close();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public String getSystemUserId (){
		// This default is returned whenever the lookup throws, for example when no "system" row is
		// found.
		String tabid = "1";
		try{
		SelectQuery sq = new SelectQueryImpl(new Table("TabUserDefinition"));
		sq.addSelectColumn(new Column("TabUserDefinition","*"));
		Criteria selCrit = new Criteria(new Column("TabUserDefinition","USERNAME"),"system", 0);//No I18N
		sq.setCriteria(selCrit);
		DataObject dobj = DataAccess.get(sq);
		Row dtRow = dobj.getRow("TabUserDefinition");//No I18N
		// getOriginalValue reads the id as it is stored, and toString turns it into the string
		// that updateTabdefId writes.
		tabid = (dtRow.getOriginalValue("TABDEFINITIONID")).toString();//No I18N
		dobj.updateRow(dtRow);
		DataAccess.update(dobj);
		}catch(Exception ee){
			ee.printStackTrace();
			return tabid;
		}
		return tabid;
		
	}
	
	public void updateTabdefId (String username) {
		try{
		DataObject dObj = new WritableDataObject();
		// A fresh row in a WritableDataObject, so DataAccess.update saves it as a new entry for
		// this username.
		Row dtRow = new Row("TabUserDefinition");//No I18N
		dtRow.set("USERNAME",username);//No I18N
		dtRow.set("TABDEFINITIONID",getSystemUserId());//No I18N
		dObj.addRow(dtRow);
		DataAccess.update(dObj);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	@Override
	public void executeRevert(Hashtable prop) {
		
	}

}
