/*
 * Adds a CLI partition-usage graph to the database once. If no GRAPHDETAILS row named
 * CLI-PartitionDetails exists, it inserts the graph row, a poll template for it and a link to the
 * CLI Monitors standard in one transaction. The later inserts find the new GRAPHID by graph name,
 * so the graph row must go in first. Errors are printed and rolled back, and revert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.sql.Statement;
import java.util.Hashtable;

public class CLIPartitionGraphMigration implements DBMigrationIfc{

	@Override
	public void executeUpdate(Hashtable prop) {
		Statement stmt = null;
		try {
			if(!isExist()){
				stmt =DBConnection.getInstance().getStatement();
				// Autocommit is off so the three inserts commit or roll back together.
				stmt.getConnection().setAutoCommit(false);
				// The new GRAPHID is the current maximum plus one; with ids up to 40 it gets 41.
				String strAddGraph = "insert into GRAPHDETAILS  select max(GRAPHID)+1 ,'CLI-PartitionDetails'," +
						"(select PROTOCOLID from PROTOCOLDETAILS where PROTOCOLNAME='CLI')," +
						"'Monitoring the usage in each partition of the Device using CLI.','Percentage','Partition Details of the Device(%)',"
						+ "(select GRAPHTYPEID from GRAPHTYPE where GRAPHTYPENAME='MULTIPLENODE'),'1' from GRAPHDETAILS";
				stmt.executeUpdate(strAddGraph);
				
				StringBuilder polltemplate = new StringBuilder();
				polltemplate.append("INSERT INTO POLLDATATEMPLATE select GRAPHID,'Partition Details of the Device'");
				polltemplate.append(",'3600','0','0',(select PROTOCOLID from PROTOCOLDETAILS where PROTOCOLNAME='CLI'),1 from GRAPHDETAILS ");
				polltemplate.append("where graphname='CLI-PartitionDetails'");
				
				stmt.executeUpdate(polltemplate.toString());
				stmt.executeUpdate("INSERT INTO STANDARDGRAPHDETAILS(STANDARDID,GRAPHID) select A.STANDARDID,B.GRAPHID from (SELECT STANDARDID FROM STANDARDDETAILS where NAME='CLI Monitors')A,(select GRAPHID from GRAPHDETAILS where GRAPHNAME='CLI-PartitionDetails')B");
				stmt.getConnection().commit();
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			try{
				// stmt is still null if the existence check or getStatement failed, so there is
				// nothing to roll back.
				if(stmt!=null){stmt.getConnection().rollback();}
			}catch(Exception x){
				x.printStackTrace();
			}
		}finally{
			try{
				if(stmt!=null){stmt.close();}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}

	private boolean isExist() throws DataAccessException {
		
		return !DataAccess.get("GRAPHDETAILS", new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "CLI-PartitionDetails",0)).isEmpty();
	}
	@Override
	public void executeRevert(Hashtable prop) {
	}


}
