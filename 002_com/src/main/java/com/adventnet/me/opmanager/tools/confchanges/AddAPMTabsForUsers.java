/*
 * Adds the application-manager tab tree, one level-1 tab plus its level-2 tabs, to every tab
 * definition used by a user other than nadmin. executeUpdate first calls getTabItemsForApps, which
 * splits matching TabItems rows by level into "id#name" strings. It then walks TabUserDefinition
 * and writes TABITEMSLEVEL rows through insertTabdef, which opens and closes its own statement for
 * each insert. executeRevert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

public class AddAPMTabsForUsers implements DBMigrationIfc {

	public AddAPMTabsForUsers(){
	}

	@Override
	public void executeUpdate(Hashtable data) {
		
		Hashtable<String,ArrayList<String>> tabItemsLevelTable = getTabItemsForApps();
		// getTabItemsForApps always puts both keys, so the table size is 2 and only the level-1
		// list decides here.
		if( !(tabItemsLevelTable.size() > 0 ) || !(tabItemsLevelTable.get("Level_1").size() > 0 ) ) {
			return;
		}
		// Only the first level-1 entry, the lowest ID by the query's ordering, becomes the parent.
		String appsTabDetails = tabItemsLevelTable.get("Level_1").get(0);
		// The id is the text before the first '#', e.g. "12#webclient.appmanager.applications"
		// gives "12".
		String appsTabId =  appsTabDetails.substring(0,appsTabDetails.indexOf("#")); //getting only id from '#'
		ArrayList<String> appsSubTabs = tabItemsLevelTable.get("Level_2");
		// With no level-2 entries nothing is inserted, not even the level-1 row.
		if((appsTabId == null) ||(!(appsSubTabs.size() > 0 ))){
			return;
		}
		ResultSet rs = null;
		Statement stmt = null;
		try{
			stmt = DBConnection.getInstance().getDatabaseConnection().createStatement();
			try{
				rs = stmt.executeQuery("select DISTINCT TABDEFINITIONID from TabUserDefinition where USERNAME NOT IN ('nadmin')");
				ArrayList<String> tabDefnIdList = new ArrayList<String>();
				while(rs.next()){
					String tabDefnId = rs.getString("TABDEFINITIONID");
					// The level-1 row always gets position 4, and the list keeps it to one insert
					// per definition id.
					if(!tabDefnIdList.contains(tabDefnId)){
						insertTabdef(appsTabId, appsTabId, 4, 1, tabDefnId);
						tabDefnIdList.add(tabDefnId);
					}
					
					// Sub-tabs take positions 1 to n in ID order under the level-1 tab.
					for(int pos = 0; pos < appsSubTabs.size(); pos++ ) {
						String subTabId = appsSubTabs.get(pos).substring(0,appsSubTabs.get(pos).indexOf("#")); //getting second level tabs only ids. no names.i.e from index '0' to '#'
						insertTabdef(subTabId, appsTabId, pos + 1 , 2, tabDefnId);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				// A failure while reading rows abandons the remaining definitions, but rows
				// already inserted stay.
				return;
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

	}//executeUpdate()


	@Override
	public void executeRevert(Hashtable data) {
	}
	/*
	 * To get ID,NAME of TabItems (Level-1 and Level-2) which base on "webclient.appmanager.
	 */
	private Hashtable<String,ArrayList<String>> getTabItemsForApps() {
		Hashtable<String,ArrayList<String>> appsTabItemsTable = new Hashtable<String,ArrayList<String>>();

		//got the NAMES(for comparing) and IDs(for inserting operation)
		ArrayList<String> firstLevelList = new ArrayList<String>();
		ArrayList<String> secondLevelList = new ArrayList<String>();

		ResultSet rs = null;
		Statement stmt = null;
		try{

			stmt = DBConnection.getInstance().getDatabaseConnection().createStatement();
			try{
				rs = stmt.executeQuery("Select ID, NAME from TabItems where NAME like '%webclient.appmanager.%' order by ID");
				while(rs.next()){
					String id = rs.getString("ID");
					String name = rs.getString("NAME");

					//If way of checking for Level-1 tab and Level-2 tabs from Name.
					if(name.contains("applications")){
						firstLevelList.add(id+"#"+name);
					}
					else	
					{	
						secondLevelList.add(id+"#"+name);
					}
				}

			}catch(Exception e){
				// A failed query still returns both keys, possibly with empty lists, which makes
				// executeUpdate stop.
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
		appsTabItemsTable.put("Level_1", firstLevelList);
		appsTabItemsTable.put("Level_2", secondLevelList);
		return appsTabItemsTable;
	}

	public void insertTabdef(String tabId, String parentId, int position, int level, String tabDefnId){
			Statement st = null;
			String qry = "INSERT INTO TABITEMSLEVEL (ITEMID,PARENTID,POSITION,LEVEL,TABDEFINITIONID) VALUES ('"+tabId+"','"+parentId+"','"+position+"','"+level+"','"+tabDefnId+"')";
			try{
				st = DBConnection.getInstance().getStatement();
				st.execute(qry);
				System.out.println("Migrating Tabs For APM Plugin: Executed Query :: " + qry);
			}catch(Exception e){
				// A failed insert is only logged, and the caller goes on with the next one.
				System.err.println("Migrating Tabs For APM Plugin: Exception occured on executing query : " + qry+"\n : "+e.getMessage());
				e.printStackTrace();
			}finally{
				closeResultSetAndStatement(null, st);
			}
	}

	/**
	 * Errors while closing are only logged, never rethrown.
	 */
	public void closeResultSetAndStatement(ResultSet rs,Statement st){
		try{
			if(st != null){
				st.close();
			}
			if(rs != null){
				rs.close();
			}
		}catch(Exception e){
			System.err.println("Migrating Tabs For APM Plugin: Exception occured on closing resultsetAndStatment :"+e.getMessage());
		}
	}

}
