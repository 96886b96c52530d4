/*
 * Interface-data migration step plugged in through DBMigrationIfc; the conf-change hooks do no
 * work, and updateChanges always reports success. executeUpdate creates an indicator file,
 * ./conf/InterfaceMigration.txt, resolved against the process working directory. executeRevert
 * only logs a message. The private helpers run single SQL statements against the PolledData and
 * StatsPolledData tables, using a connection from the DBConnection singleton, and always close the
 * statement afterwards.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * 
 * Migration Code for Interface Migration from OpManager 6 to 7
 *
 */
public class InterfaceMigration extends AbstractConfChanges implements DBMigrationIfc {

	@Override
	public boolean isNodeUpdated() {
		return true;
	}

	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
		return true;
	}

	private void createOpm7PatchApplyIndicator() {
		try {
			File file = new File("./conf/InterfaceMigration.txt");
			// createNewFile returns false when the file already exists, so running the step again
			// prints nothing and still counts as done. An IOException, such as one caused by a
			// missing conf directory, lands in the catch.
			if (file.createNewFile()) {
				System.out.println("Created OpManager 7 Migration Indicator file ");
			}
		} catch (Exception e) {
			System.out.println("There was some problem in creating the Opm 7 migration indicator file. Hence Interface Migration may not happen correctly ");
		} 
	}

	@Override
	public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) {
	}

	private void revertInterfaceMigration() {
		System.out.println("Reverting Interface Data ");
	}

	@Override
	public void executeRevert(Hashtable hash) {
		revertInterfaceMigration();
	}

	@Override
	public void executeUpdate(Hashtable hash) {
		createOpm7PatchApplyIndicator();
	}
	
	/**
	 * This is the specific method to delete intf specific entries from polleddata table
	 */
	
	private void removeOpm7IntfPolledDataEntries(){
		Statement stmt = null;
		String query = "delete from PolledData where name in ('ifInOctets','ifOutOctets','ifInErrors','ifOutErrors','ifInDiscards','ifOutDiscards','ifInUcastPkts','ifOutUcastPkts','ifInNUcastPkts','ifOutNUcastPkts','ifInUnknownProtos','ifHCInOctets','ifHCOutOctets','ifHCInUcastPkts','ifHCOutUcastPkts','ifHCInBroadcastPkts','ifHCOutBroadcastPkts','ifHCInMulticastPkts','ifHCOutMulticastPkts')";
		try {
			stmt = DBConnection.getInstance().getDatabaseConnection().createStatement();
			stmt.executeUpdate(query);
		} catch (SQLException e) {
			System.err.println("Couldn't remove intf specific Opm 7 polleddata entries ");
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("Couldn't remove intf specific Opm 7 polleddata entries ");
			e.printStackTrace();
		} finally {
			closeResultSetAndStmt(null, stmt);
		}
	}
	
	/*
	 * Insert the polled data Info.
	 */
	private boolean restoreOpm6PolledDataInfo(){
		Statement stmt = null;
		String query = "insert into PolledData select * from StatsPolledData";
		try{
			stmt = DBConnection.getInstance().getDatabaseConnection().createStatement();
			stmt.executeUpdate(query);
			return true;
		}
		catch(SQLException e){
			System.err.println("PolledData couldn't be restored "+e.getMessage());
			e.printStackTrace();
		}
		catch(Exception e){
			System.err.println("Couldn't restore polleddata from StatsPolledData to PolledData "+e.getMessage());
			e.printStackTrace();
		}
		finally{
			closeResultSetAndStmt(null, stmt);
		}
		return false;
	}
	
	private boolean removeStatsPolledDataEntries(){
		Statement stmt = null;
		// Unconditionally empties StatsPolledData.
		String query = "delete from StatsPolledData";
		try{
			stmt = DBConnection.getInstance().getDatabaseConnection().createStatement();
			stmt.executeUpdate(query);			
		}
		catch(SQLException e){
			System.err.println("Couldn't delete StatsPolledData table entries"+e.getMessage());
			e.printStackTrace();
			return false;
		}
		catch(Exception e){
			System.err.println("Couldn't delete StatsPolledData table entries because of "+e.getMessage());
			e.printStackTrace();
			return false;
		}
		finally{
			closeResultSetAndStmt(null, stmt);
		}
		return false;
	}
	
	/**
	 * Each close has its own try block, so a failure closing the result set still lets the
	 * statement close. Null arguments are skipped and close errors are silently dropped.
	 */
	private void closeResultSetAndStmt(ResultSet rs, Statement stmt) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
		}
	}
}
