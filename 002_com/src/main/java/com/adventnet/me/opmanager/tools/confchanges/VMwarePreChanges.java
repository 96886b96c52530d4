/*
 * Runs as a database migration step that cleans up VMware records whose entity no longer exists in
 * its Vw*PROPS table. Managed objects mapped to vanished virtual machines or hosts are kept but
 * turned into plain servers, and their web-service polling is switched off. Managed objects of
 * vanished datastores are deleted together with their polled data. Only after both passes are the
 * orphaned rows removed from VwENTITYMOMAPPING, because both lookups find stale names through
 * those mapping rows. Each query is run on its own, so one failing query is printed and the rest
 * still run; executeRevert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VMwarePreChanges implements DBMigrationIfc {
	private static final Logger LOGGER = Logger.getLogger(VMwarePreChanges.class.getName());

	@Override
	public void executeUpdate(Hashtable prop) {
		LOGGER.log(Level.INFO, "VMwarePreChanges:: Executing Vmware related Stale Entries removal::");
		// Both lookups skip mappings whose MOID is zero or negative, so only rows pointing at a
		// real ManagedObject are returned.
		String qryForStaleDevices[] = {
				// Generic - SQL Query to Extract Stale Virtual Machine
				"SELECT NAME from ManagedObject where MOID in (SELECT MOID from VwENTITYMOMAPPING where ENTITY_TYPE = 'VirtualMachine' and ENTITY_ID not in (select VM_ID from VwVMProps) and MOID>0)",
				// Generic - SQL Query to Extract Stale Host Objects
				"SELECT NAME from ManagedObject where MOID in (SELECT MOID from VwENTITYMOMAPPING where ENTITY_TYPE = 'HostSystem' and ENTITY_ID not in (select VHOST_ID from VwHOSTPROPS) and MOID>0)", };

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = DBConnection.getInstance().getStatement();
			for (String qry : qryForStaleDevices) {

				LOGGER.log(Level.INFO, "VMwarePreChanges:: Query to Execute:" + qry);

				// This inner try keeps a failure in the virtual machine query from stopping the
				// host query.
				try {
					rs = stmt.executeQuery(qry);
					while (rs.next()) {
						// Column 1 is NAME. The updates run on a separate statement opened by
						// executeQueryList, because running another query on this statement would
						// close the result set still being read.
						clearMoMappings(rs.getString(1));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.INFO, "VMwarePreChanges:: VMware related Stale Entries Removal has failed:: " + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
				
		// Order matters: clearStaleEntries deletes the mapping rows that both the selection above
		// and dataStoreStaleRemoval rely on to find stale names.
		dataStoreStaleRemoval();
		clearStaleEntries();

	}

	@Override
	public void executeRevert(Hashtable prop) {

	}

	// Doubles single quotes so the value can be embedded in a SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Keeps the managed object but detaches it from VMware. Its VIWebService polled data is
	 * deactivated, and the object is recategorised as an OPM-DEVICE server. A name such as a'b is
	 * written into the SQL as 'a''b'.
	 */
	private void clearMoMappings(String moName) {

		List<String> updQryList = new ArrayList<String>();

		String vPD_UPDQry = "UPDATE PolledData SET OWNERNAME='NULL',REPORTSERVER='',ACTIVE='false' where PARENTOBJ='" + escapeSql(moName) + "' and PROTOCOL='VIWebService'";

		updQryList.add(vPD_UPDQry);
		String vopmObj_updQry = "UPDATE OpManagerObject set CATEGORY='Server',VIRTUALTYPE='OPM-DEVICE' where NAME='" + escapeSql(moName) + "'";

		updQryList.add(vopmObj_updQry);
		executeQueryList(updQryList);
	}

	/**
	 * Deletes orphaned mapping rows for each entity type by checking each one against its own
	 * property table. ComputeResource and ClusterComputeResource are both checked against
	 * VwCLUSTERPROPS, and DefaultFolder and Folder against VwFOLDERPROPS. Unlike the lookups,
	 * there is no MOID>0 filter here.
	 */
	private void clearStaleEntries() {
		List<String> vEdelQryList = new ArrayList<String>();

		vEdelQryList.add("delete from VwENTITYMOMAPPING where ENTITY_TYPE = 'VirtualMachine' and ENTITY_ID not in (select VM_ID from VwVMProps)");

		vEdelQryList.add("delete from VwENTITYMOMAPPING where ENTITY_TYPE = 'HostSystem' and ENTITY_ID not in (select VHOST_ID from VwHOSTPROPS)");

		vEdelQryList.add("delete from VwENTITYMOMAPPING where ENTITY_TYPE = 'Datastore' and ENTITY_ID not in (select VDATASTORE_ID from VwDATASTOREPROPS)");

		vEdelQryList.add("delete from VwENTITYMOMAPPING where ENTITY_TYPE in ('ComputeResource','ClusterComputeResource') and ENTITY_ID not in (select CLUSTER_ID from VwCLUSTERPROPS)");

		vEdelQryList.add("delete from VwENTITYMOMAPPING where ENTITY_TYPE = 'Datacenter' and ENTITY_ID not in (select DATACENTER_ID from VwDATACENTERPROPS)");

		vEdelQryList.add("delete from VwENTITYMOMAPPING where ENTITY_TYPE = 'DistributedVirtualPortgroup' and ENTITY_ID not in (select DVPORTGROUP_ID from VwDVPORTGROUPPROPS)");

		vEdelQryList.add("delete from VwENTITYMOMAPPING where ENTITY_TYPE = 'VmwareDistributedVirtualSwitch' and ENTITY_ID not in (select DVSWITCH_ID from VwDVSWITCHPROPS)");

		vEdelQryList.add("delete from VwENTITYMOMAPPING where ENTITY_TYPE in ('DefaultFolder','Folder') and ENTITY_ID not in (select FOLDER_ID from VwFOLDERPROPS)");

		vEdelQryList.add("delete from VwENTITYMOMAPPING where ENTITY_TYPE = 'Network' and ENTITY_ID not in (select NETWORK_ID from VwNETWORKPROPS)");

		vEdelQryList.add("delete from VwENTITYMOMAPPING where ENTITY_TYPE = 'ResourcePool' and ENTITY_ID not in (select POOL_ID from VwRESOURCEPOOLPROPS)");

		vEdelQryList.add("delete from VwENTITYMOMAPPING where ENTITY_TYPE = 'VirtualApp' and ENTITY_ID not in (select VAPP_ID from VwVirtualAppProps)");

		executeQueryList(vEdelQryList);

	}

	/**
	 * Runs every query on one statement, each in its own try, so a failed update is printed and
	 * the next one still runs. If the statement cannot be obtained, none of the queries run. The
	 * statement is closed in finally.
	 */
	private void executeQueryList(List<String> qryList) {
		Statement stmt = null;
		try {
			stmt = DBConnection.getInstance().getStatement();
			for (String qry : qryList) {
				LOGGER.log(Level.INFO, "VMwarePreChanges:: Query to Execute:" + qry);
				try {
					stmt.executeUpdate(qry);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.INFO, "VMwarePreChanges:: Exception has occured while Updating the QueryList:: " + e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Unlike virtual machines and hosts, stale datastores are removed outright rather than
	 * converted, through executeDsStaleList for each name found.
	 */
	private void dataStoreStaleRemoval() {

		// VMware -Generic- Datastore SQL Query
		String qryForStaleDS = "SELECT NAME from ManagedObject where MOID in (SELECT MOID from VwENTITYMOMAPPING where ENTITY_TYPE = 'Datastore' and ENTITY_ID not in (select VDATASTORE_ID from VwDATASTOREPROPS) and MOID>0)";

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = DBConnection.getInstance().getStatement();

			LOGGER.log(Level.INFO, "VMwarePreChanges:: Query to Execute:" + qryForStaleDS);

			rs = stmt.executeQuery(qryForStaleDS);
			while (rs.next()) {
				executeDsStaleList(rs.getString(1));
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.INFO, "VMwarePreChanges:: VMware - DataStore related Stale Entries Removal has failed:: " + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	private void executeDsStaleList(String dsMoName) {
		List<String> delQryList = new ArrayList<String>();

		String pd_DELQry = "delete from PolledData where PARENTOBJ='" + escapeSql(dsMoName) + "'";
		delQryList.add(pd_DELQry);

		// This must run before the ManagedObject row is deleted; otherwise the subquery finds no
		// MOID and the MANAGEDOBJECTID rows stay behind.
		String mObjID_DELQry = "delete from MANAGEDOBJECTID where MOID in (select MOID from ManagedObject where NAME = '" + escapeSql(dsMoName) + "')";
		delQryList.add(mObjID_DELQry);

		String mObj_DELQry = "delete from ManagedObject where NAME = '" + escapeSql(dsMoName) + "'";
		delQryList.add(mObj_DELQry);

		executeQueryList(delQryList);
	}
}
