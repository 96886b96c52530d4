/*
 * Migration step that appends a probe id to datastore names in two tables, on qualifying servers
 * only. executeUpdate checks the server role and isMigratedSetup first. It then renames each
 * ManagedObject of type VMware-Datastore through the persistence API. After that it renames each
 * PolledData row whose COMMUNITY is Datastore over plain JDBC. Any exception stops the remaining
 * work and is only logged.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatastoreUpdate implements DBMigrationIfc
{
    private static final Logger LOG = Logger.getLogger(DatastoreUpdate.class.getName());
    
    @Override
    public void executeUpdate(Hashtable prop) 
    {
		LOG.log(Level.INFO,"Appending probe keys with datastore moNames has been started.......");
        final String vmwareDatastore = "VMware-Datastore";
        final String datastore = "Datastore";
		ResultSet rs=null;
		String pdSelectQuery="SELECT * FROM PolledData WHERE COMMUNITY='"+datastore+"'";
		String pdUpdateQuery="";
        try
		{
			// The renaming runs only when the server role is neither 0 nor 3 and isMigratedSetup
			// returns false; otherwise only the finally block runs.
			if(NmsUtil.getServerRole() != 0 && !isMigratedSetup() && NmsUtil.getServerRole() != 3)
            {
				// One update object serves every row, and each pass replaces its criteria and
				// update column before running it.
				UpdateQueryImpl updateQry=new UpdateQueryImpl("ManagedObject");
				SelectQuery sel=new SelectQueryImpl(new Table("ManagedObject"));
				sel.addSelectColumn(new Column("ManagedObject","*"));
				Criteria cri = new Criteria(new Column("ManagedObject","TYPE"),vmwareDatastore,0);
				sel.setCriteria(cri);
				DataObject dobj=DataAccess.get(sel);
				LOG.log(Level.INFO,"dobj is "+dobj.toString());
				Iterator<Row> itr =dobj.getRows("ManagedObject");
				while(itr.hasNext())
				{
					Row moRow=itr.next();
					LOG.log(Level.INFO,"Row is "+moRow.toString());
					String name=(String)moRow.get("NAME");
					LOG.log(Level.INFO,"name from row is "+name);
					// Concatenating with an empty string turns a null PROBEID into the text null,
					// so that name would end in _null.
					String probeIdToAppend=moRow.get("PROBEID")+"";
					LOG.log(Level.INFO,"probeid to append is "+probeIdToAppend);
					String updatedName=name+"_"+probeIdToAppend;
					LOG.log(Level.INFO,"updatedName is "+updatedName);
					// The update matches on NAME alone, so every ManagedObject with this name is
					// renamed, whatever its TYPE. For example, NAME ds1 with PROBEID 5 becomes
					// ds1_5.
					Criteria moCrit=new Criteria(new Column("ManagedObject", "NAME"), name, 0);
					updateQry.setCriteria(moCrit);
					updateQry.setUpdateColumn("NAME",updatedName);
					LOG.log(Level.INFO,"updatedQry is "+updateQry.toString());
					DataAccess.update(updateQry);
				}
				PreparedStatement psSelect =DBConnection.getInstance().getDatabaseConnection().prepareStatement(pdSelectQuery);
				LOG.log(Level.INFO,"selectQry is "+pdSelectQuery);
				rs=psSelect.executeQuery();
				while (rs.next())
				{
					String agent=rs.getString("AGENT");
					LOG.log(Level.INFO,"agent is "+agent);
					String reportServer=rs.getString("REPORTSERVER");
					LOG.log(Level.INFO,"reportServer is "+reportServer);
					// The last 11 characters of REPORTSERVER become the suffix. A value shorter
					// than 11 characters throws, and the catch below then ends the whole run.
					String probeIdFromReportServer=reportServer.substring(reportServer.length()-11,reportServer.length());
					LOG.log(Level.INFO,"probeIdFromReportServer from row is "+probeIdFromReportServer);
					String updatedAgent=agent+"_"+probeIdFromReportServer;
					LOG.log(Level.INFO,"updatedAgent is "+updatedAgent);
					// PARENTOBJ gets the same new value as AGENT. Rows are found by the old AGENT
					// and REPORTSERVER pair, so every PolledData row with that pair changes in one
					// statement.
					pdUpdateQuery="UPDATE PolledData SET AGENT=?,"+"PARENTOBJ=? WHERE AGENT=? AND REPORTSERVER=?";
					LOG.log(Level.INFO,"updateQry is "+pdUpdateQuery);
					PreparedStatement psUpdate =DBConnection.getInstance().getDatabaseConnection().prepareStatement(pdUpdateQuery);
					psUpdate.setString(1,updatedAgent);
					psUpdate.setString(2,updatedAgent);
					psUpdate.setString(3,agent);
					psUpdate.setString(4,reportServer);
					int affectedRows=psUpdate.executeUpdate();
					LOG.log(Level.INFO,"number of rows affected on executing the updateQry is "+affectedRows);
				}
			}
		}
		catch(Exception ex)
		{
			LOG.log(Level.INFO,"exception while appending probeID to datastore moNames");
			ex.printStackTrace();
		}
		finally 
		{
			if (rs != null) 
			{
				try
				{
					rs.close();
				}
				catch(Exception e) 
				{
					LOG.log(Level.INFO,"exception while closing ResultSet connection");
				}
			}
		}
	}
    
    /**
     * The renamed data is left as it is; only a log line is written.
     */
    @Override
    public void executeRevert(Hashtable prop) 
    {
	LOG.log(Level.INFO,"reverting changes during ppm");
    }
	
	/**
	 * Reads the first RegionalServerInfo row and returns true only when its STARTID is 1. On no
	 * row or any failure the result stays false; with no row, the log call after the check throws
	 * and is caught.
	 */
	private boolean isMigratedSetup()
	{
		ResultSet rs=null;
		boolean isMigratedSetup = false;
		try
		{
			String qry = "SELECT STARTID FROM RegionalServerInfo";
			PreparedStatement psSelect = DBConnection.getInstance().getDatabaseConnection().prepareStatement(qry);
			rs = psSelect.executeQuery();
			if(rs.next())
			{
				if(rs.getLong("STARTID") == 1)
				{
					isMigratedSetup = true;
				}
			}
			LOG.log(Level.INFO,"startid is "+rs.getLong("STARTID"));
		}
		catch(Exception ex)
		{
			LOG.log(Level.INFO,"exception in checking migrated setup ");
		}
		finally 
		{
			if (rs != null) 
			{
				try
				{
					rs.close();
				}
				catch(Exception e) 
				{
					LOG.log(Level.INFO,"exception while closing ResultSet connection");
				}
			}
		}
		return isMigratedSetup;
	}
}
