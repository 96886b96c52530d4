/*
 * Reverts a VMware virtual-device migration in the database; the update step does nothing. Revert
 * first drops the archived VMware stats tables and their MetaTable rows. It then removes ESX host
 * records and puts virtual machines back on the servers map. Each step gets a Statement from
 * DBConnection, reads what it needs, queues SQL strings, runs them in order, and closes the result
 * set and statement in finally. Failures are printed, not thrown.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

public class MigrateVirtualDevices implements DBMigrationIfc {

	@Override
	public void executeUpdate(Hashtable prop) {
	}
	
	@Override
	public void executeRevert(Hashtable prop) {
		// deleteStatsTables catches its own exceptions, so deleteVHosts still runs if the first
		// step fails.
		deleteStatsTables();
		deleteVHosts();
	}

	private void deleteVHosts() {
		// Returns one row per managed object mapped to a VI entity; the TYPE alias decides the
		// host or virtual machine branch below.
		String qry = "select NAME, MOID, DISPLAYNAME, ENTITY_TYPE AS TYPE from ManagedObject join VIEntityMOMap on ManagedObject.MOID = VIEntityMOMap.MO_ID join VIEntity on VIEntityMOMap.ENTITY_ID = VIEntity.ENTITY_ID";
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList<String> queryList = new ArrayList<String>();
		try {
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(qry);
			// Both lists grow together: names are quoted for IN clauses and IDs are not, so hosts
			// h1 (id 5) and h2 (id 7) give 'h1','h2' and 5,7.
			String commaSepESXMoName = null;
			String commaSepESXMoID = null;
			ArrayList<String> vmMONameList = new ArrayList<String>();
			ArrayList<String> vmDisplayNameList = new ArrayList<String>();
			while(rs.next()){
				String moName = rs.getString("NAME");
				String moID = rs.getString("MOID");
				String type = rs.getString("TYPE");
				if("HostSystem".equals(type)){
					if(commaSepESXMoName == null) {
						commaSepESXMoName = "'" + moName + "'";
						commaSepESXMoID = moID;
					}else {
						commaSepESXMoName = commaSepESXMoName + ",'" + moName + "'";
						commaSepESXMoID = commaSepESXMoID + "," + moID;
					}
				}else if("VirtualMachine".equals(type)){
					vmMONameList.add(moName);
					vmDisplayNameList.add(rs.getString("DISPLAYNAME"));
				}
			}

			// Host queries are queued only when at least one HostSystem row was found, since a
			// null list would yield IN (null).
			if(commaSepESXMoName != null) {
				queryList.add("delete from OpManagerObject where NAME in ("+commaSepESXMoName+")");
				queryList.add("delete from SnmpNode where NAME in ("+commaSepESXMoName+")");
				queryList.add("delete from Node where NAME in ("+commaSepESXMoName+")");
				queryList.add("delete from TopoObject where NAME in ("+commaSepESXMoName+")");
				queryList.add("delete from ManagedObject where NAME in ("+commaSepESXMoName+")");
				// Child TOPOUSERPROPS rows are removed while PARENTKEY still links the children;
				// the next update detaches OpManagerObject children, so the delete after it
				// removes only the remaining children.
				queryList.add("delete from TOPOUSERPROPS where NAME in (select NAME from ManagedObject where PARENTKEY in ("+commaSepESXMoName+"))");
				queryList.add("update ManagedObject set PARENTKEY='NULL' where PARENTKEY in ("+commaSepESXMoName+") and CLASSNAME = 'OpManagerObject'");
				queryList.add("delete from ManagedObject where PARENTKEY in ("+commaSepESXMoName+") and CLASSNAME != 'OpManagerObject'");
				queryList.add("delete from MapSymbol where NAME in ("+commaSepESXMoName+")");
				queryList.add("delete from PolledData where AGENT in ("+commaSepESXMoName+")");
				// These two updates are not limited to the listed hosts; they change every
				// matching row.
				queryList.add("update OpManagerObject set CATEGORY='Server' where CATEGORY = 'VirtualDevice'");
				queryList.add("update PolledData set POLICYNAME='OpManagerServerObjectStatusPoll' where POLICYNAME = 'OPMVirtualDeviceStatusPoll'");
				queryList.add("delete from AvailabilityElementID where ELEMENTID in (" + commaSepESXMoID + ")");
				queryList.add("delete from InetService where TARGETNAME in ("+commaSepESXMoName+")");
			}
			// The two VM lists are parallel, so index i names and labels the same machine.
			int size = vmMONameList.size();
			for(int i=0; i<size; i++){
				String vmMOName = vmMONameList.get(i);
				// The key is the MO name, a tab, then the map file; an existing DBMAP entry means
				// the VM is already on the servers map and nothing is inserted.
				String key = vmMOName+"\t"+"Servers_Map.netmap";
				rs = stmt.executeQuery("select KEYSTRING, VALUESTRING from DBMAP where KEYSTRING = '"+key+"'");
				if(!rs.next()){
					// Single quotes in the display name are doubled for the SQL literal;
					// String.valueOf turns a null label into the text null.
					queryList.add("insert into MapContainer (NAME,OBJNAME,MAPNAME,OWNERNAME,LABEL,ICONNAME,WIDTH,HEIGHT,X,Y,ANCHORED,CURRENTTOPOLOGY,TOPOLOGY,CONTAINMENT,OBJTYPE,RENDERINGCODE) " +
							"VALUES('"+vmMOName+"','"+vmMOName+"','Servers_Map.netmap','NULL','"+String.valueOf(vmDisplayNameList.get(i)).replace("'", "''")+"','map_server.png','-1','-1','-1','-1','false','service','$service','true','-1','2')");

					queryList.add("insert into DBMAP (KEYSTRING,VALUESTRING) VALUES('"+key+"','MapContainer')");
				}
			}
			// Writes run only after all reads finish, because executing on the same Statement
			// closes its open ResultSet; one failure skips every later query.
			for(String query : queryList){
				System.out.println("VMWARE : MIGRATION REVERT : Query to execute : "+query);
				stmt.execute(query);
			}
		}catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error: Exception while deleting vhosts");
		}
		finally{
			try{
				if(rs!=null){
					rs.close();
				}
				if(stmt!=null){
					stmt.close();
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}


	private void deleteStatsTables() {
		// The delete and the select share this suffix so both target the same MetaTable rows.
		String qrySuffix = " from MetaTable where LOOKUPTABLENAME like 'VHostStats%' or LOOKUPTABLENAME like  'VHostNetStats%' or " +
				"LOOKUPTABLENAME like  'VHostCPUStats%' or LOOKUPTABLENAME like  'VMCPUStats%' or" +
				" LOOKUPTABLENAME like  'VMStats%' or LOOKUPTABLENAME like  'VMMemStats%' or LOOKUPTABLENAME like  'VMDiskStats%' or " +
				"LOOKUPTABLENAME like  'VMNICStats%' or LOOKUPTABLENAME like 'VMStats%' or LOOKUPTABLENAME like 'VHostDiskStats%' " +
				"or LOOKUPTABLENAME like 'VDatastoreStats%' or LOOKUPTABLENAME like 'VMStorageAdapters%' or " +
				"LOOKUPTABLENAME like 'VMNetworkAdapters%'";
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList<String> queryList = new ArrayList<String>();
		String deleteQry = "delete "+qrySuffix;
		// The delete is queued first but runs only after the select has read every archive table
		// name.
		queryList.add(deleteQry);
		try{
			String selectQry = "select ARCHIVETABLENAME "+qrySuffix;

			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(selectQry);
			while(rs.next()){
				String dropQry = "DROP TABLE "+rs.getString("ARCHIVETABLENAME");
				queryList.add(dropQry);
			}
			for(String query : queryList){
				// Each query has its own catch, so one failed DROP does not stop the rest.
				try{
					stmt.execute(query);
				}catch(Exception subEx){
					System.err.println("Exception occured while executing query : "+query);
					subEx.printStackTrace();
				}
			}
		}catch (Exception e) {
			System.err.println("Exception occured while VMware stats tables ");
			e.printStackTrace();
		}finally{
			try{
				if(rs!=null){
					rs.close();
				}
				if(stmt!=null){
					stmt.close();
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
