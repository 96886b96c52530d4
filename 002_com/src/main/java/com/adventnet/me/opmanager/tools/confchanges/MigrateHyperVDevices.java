/*
 * Moves Hyper-V hosts and their virtual machines out of the virtualization tables and back into
 * plain server records when the migration is reverted. executeRevert calls updateHyperVHosts,
 * which reads managed objects joined to their virtualization entities and sorts matching rows into
 * host and VM lists. It then builds one ordered list of SQL statements and runs them on the same
 * Statement. No transaction is used: each failing statement is logged and the rest still run.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

public class MigrateHyperVDevices implements DBMigrationIfc {

	/**
	 * Forward migration is a no-op here; all the work happens on revert.
	 */
	@Override
	public void executeUpdate(Hashtable prop) {
	}

	@Override
	public void executeRevert(Hashtable prop) {
		updateHyperVHosts();
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private void updateHyperVHosts() {
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList<String> queriesToExecute = new ArrayList<>();
		try {
			// Sorting by ENTITY_TYPE places "HostSystem" rows ahead of "VirtualMachine" rows, so
			// every host is already in hyperVServersList when a VM row checks its PARENTKEY
			// against it.
			String query = "select NAME, MOID, DISPLAYNAME, TYPE,PARENTKEY, VIEntity.ENTITY_ID, ENTITY_TYPE from ManagedObject join VIEntityMOMap on ManagedObject.MOID = VIEntityMOMap.MO_ID join VIEntity on VIEntityMOMap.ENTITY_ID = VIEntity.ENTITY_ID ORDER BY ENTITY_TYPE";
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(query);
			// moNames and vmMONames stay null until a first match and later act as flags for
			// whether their statements are needed; entityIDs starts empty so IDs can be appended
			// with a trailing comma.
			String moNames = null,vmMONames = null,entityIDs = "";
			ArrayList<String> hyperVServersList = new ArrayList<String>();
			ArrayList<String> hyperVServersDisplayNameList = new ArrayList<String>();

			ArrayList<String> vmMONameList = new ArrayList<String>();
			ArrayList<String> vmDisplayNameList = new ArrayList<String>();
			while(rs.next())
			{
				String moName = rs.getString("NAME");
				String type = rs.getString("TYPE");
				String parentKey = rs.getString("PARENTKEY");
				String entityType = rs.getString("ENTITY_TYPE");
				String entityID = rs.getString("ENTITY_ID");
				if(entityType.equals("HostSystem") && type.equals("HyperVServer")) {
					hyperVServersList.add(moName);
					hyperVServersDisplayNameList.add(rs.getString("DISPLAYNAME"));
					if(moNames==null) {
						moNames = "'"+escapeQuotes(moName)+"'";
					}
					else {
						moNames = moNames + ",'"+escapeQuotes(moName)+"'";
					}
					// Host and VM IDs share one list, e.g. rows 12 and 15 give "12,15,", which is
					// trimmed to "12,15" before use.
					entityIDs = entityIDs + entityID + ",";
				}
				else if(entityType.equals("VirtualMachine") && hyperVServersList.contains(parentKey)) {
					vmMONameList.add(moName);
					vmDisplayNameList.add(rs.getString("DISPLAYNAME"));
					if(vmMONames==null) {
						vmMONames = "'"+escapeQuotes(moName)+"'";
					}
					else {
						vmMONames = vmMONames + ",'"+escapeQuotes(moName)+"'";
					}
					entityIDs = entityIDs + entityID + ",";
				}
			}
			// VMs only qualify through a matched host, so when no host matched, no deletes or
			// updates are queued at all.
			if(moNames!=null) {
				if(entityIDs.length() > 0) {
					entityIDs = entityIDs.substring(0,entityIDs.length()-1);
				}
				queriesToExecute.add("delete from VIEntity where ENTITY_ID in ("+entityIDs+")");
				queriesToExecute.add("delete from VIEntityMOMap where ENTITY_ID in ("+entityIDs+")");
				queriesToExecute.add("delete from VHostProps where VHOST_ID in ("+entityIDs+")");
				queriesToExecute.add("delete from VMProperties where VM_ID in ("+entityIDs+")");
				// VMProperties is cleared both by the VM's own ID and by rows naming a reverted
				// host as VHOST_ID.
				queriesToExecute.add("delete from VMProperties where VHOST_ID in ("+entityIDs+")");
				queriesToExecute.add("update OpManagerObject set CATEGORY='Server' where NAME in ("+moNames+") and CATEGORY='VirtualDevice'");
				// TYPE is copied from HRDetails only for listed hosts that have an HRDetails row
				// with a matching AGENTNAME; hosts without one keep HyperVServer until the next
				// statement.
				queriesToExecute.add("update ManagedObject set TYPE=(select TYPE from HRDetails where HRDetails.AGENTNAME=ManagedObject.NAME) WHERE EXISTS (select TYPE from HRDetails where HRDetails.AGENTNAME=ManagedObject.NAME AND ManagedObject.NAME IN ("+moNames+") )");
				// This renames every remaining HyperVServer row, not only the listed hosts.
				queriesToExecute.add("update ManagedObject set TYPE='Windows' where TYPE='HyperVServer'");
				// Children of reverted hosts get the literal string 'NULL' as PARENTKEY, not an
				// SQL null.
				queriesToExecute.add("update ManagedObject set PARENTKEY='NULL' where PARENTKEY in ("+moNames+") and CLASSNAME = 'OpManagerObject'");
				queriesToExecute.add("delete from PolledData where AGENT in ("+moNames+") and PROTOCOL='VIWMI'");
				queriesToExecute.add("update PolledData set POLICYNAME='OpManagerServerObjectStatusPoll' where AGENT in ("+moNames+") and POLICYNAME = 'OPMVirtualDeviceStatusPoll'");
			}
			if(vmMONames!=null) {
				queriesToExecute.add("update OpManagerObject set CATEGORY='Server' where NAME in ("+vmMONames+") and CATEGORY='VirtualDevice'");
			}
			// hyperVServersList and hyperVServersDisplayNameList were filled together, so index i
			// pairs each name with its label.
			for (int i = 0; i < hyperVServersList.size(); i++) {
				String hostMOName = hyperVServersList.get(i);
				String key = hostMOName + "\tServers_Map.netmap";
				// Running a new query on the same Statement closes the previous ResultSet, so only
				// the last one is left for the finally block.
				rs = stmt.executeQuery("select KEYSTRING, VALUESTRING from DBMAP where KEYSTRING = '"+escapeQuotes(key)+"'");
				// Map entries are added only when no DBMAP row exists for
				// "name<TAB>Servers_Map.netmap", so a repeated revert does not insert duplicates.
				if(!rs.next())
				{
					queriesToExecute.add("insert into MapContainer (NAME,OBJNAME,MAPNAME,OWNERNAME,LABEL,ICONNAME,WIDTH,HEIGHT,X,Y,ANCHORED,CURRENTTOPOLOGY,TOPOLOGY,CONTAINMENT,OBJTYPE,RENDERINGCODE) VALUES('"+escapeQuotes(hostMOName)+"','"+escapeQuotes(hostMOName)+"','Servers_Map.netmap','NULL','"+escapeQuotes(hyperVServersDisplayNameList.get(i))+"','map_server.png','-1','-1','-1','-1','false','service','$service','true','-1','2')");
					queriesToExecute.add("insert into DBMAP (KEYSTRING,VALUESTRING) VALUES('"+escapeQuotes(key)+"','MapContainer')");
				}
			}
			for (int i = 0; i < vmMONameList.size(); i++) {
				String vmMOName = vmMONameList.get(i);
				String key = vmMOName + "\tServers_Map.netmap";
				rs = stmt.executeQuery("select KEYSTRING, VALUESTRING from DBMAP where KEYSTRING = '"+escapeQuotes(key)+"'");
				if(!rs.next())
				{
					queriesToExecute.add("insert into MapContainer (NAME,OBJNAME,MAPNAME,OWNERNAME,LABEL,ICONNAME,WIDTH,HEIGHT,X,Y,ANCHORED,CURRENTTOPOLOGY,TOPOLOGY,CONTAINMENT,OBJTYPE,RENDERINGCODE) VALUES('"+escapeQuotes(vmMOName)+"','"+escapeQuotes(vmMOName)+"','Servers_Map.netmap','NULL','"+escapeQuotes(vmDisplayNameList.get(i))+"','map_server.png','-1','-1','-1','-1','false','service','$service','true','-1','2')");
					queriesToExecute.add("insert into DBMAP (KEYSTRING,VALUESTRING) VALUES('"+escapeQuotes(key)+"','MapContainer')");
				}
			}
			// Statements run in the order queued, so deletions and type changes come before map
			// insertions.
			for (String queryToExecute : queriesToExecute) {
				System.out.println("HYPERV : MIGRATION REVERT : Query to execute : "+queryToExecute);
				try
				{
					stmt.execute(queryToExecute);
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			System.out.println("Exception while moving hyperv hosts to server category - Error msg : "+e.getMessage());
		}
		finally {
			try {
				if(rs!=null)
				{
					rs.close();
				}
				if(stmt!=null)
				{
					stmt.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
