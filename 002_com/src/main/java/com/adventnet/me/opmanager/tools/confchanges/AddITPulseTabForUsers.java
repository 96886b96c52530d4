/*
 * Creates one TabItems row for the tab named webclient.tab.itpulse and appends it as the last
 * level-1 tab of every tab definition in TabUserDefinition. executeUpdate gets the generated ID
 * from insertTabAndGetId. For each distinct definition it then asks getPositionOfTab for the next
 * level-1 position and writes the TABITEMSLEVEL row via insertTabdef. executeRevert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class AddITPulseTabForUsers implements DBMigrationIfc {

	public AddITPulseTabForUsers(){
	}

	@Override
	public void executeUpdate(Hashtable prop) {
		Long tabId = insertTabAndGetId("webclient.tab.itpulse","/itPulse.do?selectedTab=IT Pulse",0, false , 1111, true, true, true);
		// insertTabAndGetId returns 0 when the insert fails, which stops the migration before any
		// level rows are written.
		if(tabId == 0) return;
		ResultSet rs = null;
		Statement stmt = null;
		try{

			stmt = DBConnection.getInstance().getDatabaseConnection().createStatement();
			try{
				rs = stmt.executeQuery("select USERNAME,TABDEFINITIONID from TabUserDefinition");
				Vector tabDefnIdVec = new Vector();
				while(rs.next()){
					// A definition shared by several users appears once per user, and the Vector
					// keeps it to one insert per definition id.
					Long tabDefnId = rs.getLong(2);
					if(!tabDefnIdVec.contains(tabDefnId)){
						tabDefnIdVec.add(tabDefnId);
						int position = getPositionOfTab(tabDefnId,1);
						insertTabdef(tabId, tabId, position, 1, tabDefnId);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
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
	public Long insertTabAndGetId(String nameOfTab,String urlOfTab,int newWindow,boolean ismenu, int context,boolean oprtr,boolean cust,boolean defVal){

		Long toRet = 0L;
		try{
			DataObject dobj = DataAccess.constructDataObject();
			Row row = new Row("TabItems");
			row.set("NAME",""+nameOfTab);
			row.set("URL",""+urlOfTab);
			row.set("NEWWINDOW",newWindow);
			row.set("ISMENU",ismenu);
			row.set("CONTEXT",context);
			row.set("OPERATOR",oprtr);
			row.set("CUSTOMER",cust);
			row.set("DEFAULTVALUE",defVal);
			dobj.addRow(row);
			DataAccess.add(dobj);
			Row row1 = dobj.getRow("TabItems");
			// The ID is read back from the row after DataAccess.add, which this code expects to
			// have filled in the generated value.
			toRet = (Long)row1.get("ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return toRet;
	}
	public int getPositionOfTab(Long tabDefnId,int level){
		int position = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try{
			stmt = DBConnection.getInstance().getDatabaseConnection().createStatement();
			try{
				// MAX is SQL NULL for a definition with no level-1 rows; getInt then gives 0, so
				// the tab lands at position 1, while an existing maximum of 5 gives 6.
				rs = stmt.executeQuery("select MAX(POSITION) from TABITEMSLEVEL WHERE LEVEL = "+level+" AND TABDEFINITIONID = "+tabDefnId);
				while(rs.next()){
					position = rs.getInt(1);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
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
		// A failed query also yields position 1.
		return position+1;
	}
	public void insertTabdef(Long tabId,Long parentId,int position,int level,Long tabDefnId){
		try{
			DataObject dobj = DataAccess.constructDataObject();
			Row row = new Row("TABITEMSLEVEL");
			row.set("ITEMID",tabId);
			row.set("PARENTID",parentId);
			row.set("POSITION",position);
			row.set("LEVEL",level);
			row.set("TABDEFINITIONID",tabDefnId);
			dobj.addRow(row);
			DataAccess.add(dobj);
		}catch(Exception e){
			// A failed insert is only logged, so the remaining definitions are still processed.
			e.printStackTrace();
		}
	}

	@Override
	public void executeRevert(Hashtable prop) {
	}
}
