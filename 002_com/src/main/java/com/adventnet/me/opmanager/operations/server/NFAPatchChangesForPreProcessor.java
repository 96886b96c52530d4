/*
 * Migrates NetFlow analyzer tables whose dataspace matches "AS", and reads the analyzer working
 * mode once from nfa.properties. getASList collects the matching dataspace names, and
 * updateASTableName takes that list. For each name it renames every lookup table listed in
 * NFA_MetaTable to an "ASO" name, then rewrites NetFlow_AS and the metatable so they point at the
 * new names. createTempTableForAS creates per-AS table instances and registers each one in
 * NFA_MetaTable. All database work goes through RelationalAPI or DataAccess, and execQuery runs
 * raw SQL statements. Failures are printed and swallowed, so callers see empty lists or a false
 * result rather than exceptions.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

//Make the necessary changes to NFA tables.
public class NFAPatchChangesForPreProcessor {
	private static NFAPatchChangesForPreProcessor nfaPatchChangesForPreProcessor = null;
    private static final Logger LOGGER = Logger.getLogger(NFAPatchChangesForPreProcessor.class.getName());
    /**
     * -1 means the mode has not been read yet; getWorkingMode caches the first value it parses.
     */
    private int workingMode = -1;
    
    public static NFAPatchChangesForPreProcessor getInstance() {
        if (nfaPatchChangesForPreProcessor != null) {
            return nfaPatchChangesForPreProcessor;
        }
        // The instance is created lazily, and the class lock stops two threads that both saw null
        // from each building one.
        synchronized (NFAPatchChangesForPreProcessor.class) {
            if (nfaPatchChangesForPreProcessor == null) {
            	nfaPatchChangesForPreProcessor = new NFAPatchChangesForPreProcessor();
            }
        }
        return nfaPatchChangesForPreProcessor;
    }

    private NFAPatchChangesForPreProcessor() {
    }
    
    private int getWorkingMode()
    {
    	// If reading or parsing fails, the value stays -1, so the next call tries the file again.
    	if(workingMode != -1)
    	{
    		return workingMode;
    	}
    	LOGGER.info("Getting working mode from nfa.properties");
		String opmPath = PureUtils.rootDir+File.separator+"conf"+File.separator+"netflow"+File.separator+"nfa.properties";
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(opmPath);
			Properties p = new Properties();
			p.load(fis);
			// A missing WORKING_MODE key makes parseInt throw, which is caught below and leaves
			// the mode at -1.
			workingMode = Integer.parseInt(p.getProperty("WORKING_MODE"));
		} 
		catch (Exception ee) {
			ee.printStackTrace();
		}
		finally
	    {
	      try {
	        if (fis != null) {
	          fis.close();
	        }
	      } catch (Exception ee) {
	        ee.printStackTrace();
	      }
	    }
	    LOGGER.info("NFA workingmode: "+workingMode);
		return workingMode;
    }
    
    public boolean isNFACentralServer()
    {
    	// Only mode 1 counts as the central server, so an unreadable file (-1) returns false.
    	return (getWorkingMode() == 1) ? true : false;
    }
    
  public void updateEndIndex()
  {
	  UpdateQuery uq = new UpdateQueryImpl("NFA_MetaTable");
	  // Stamps the current time as END_INDEX on AS rows whose END_INDEX still equals -1, closing
	  // those entries.
	  uq.setUpdateColumn("END_INDEX",System.currentTimeMillis());
	  Criteria cr =  new Criteria(new Column("NFA_MetaTable", "DATASPACE"),"AS",12).and(new Criteria(new Column("NFA_MetaTable", "END_INDEX"),-1,0));
	  uq.setCriteria(cr);
	  try {
		DataAccess.update(uq);
	} catch (DataAccessException e) {
		e.printStackTrace();
	}
  }
	
  public ArrayList<String> getASList()
  {
	  ArrayList<String> dspaceList = new ArrayList<String>();
	  SelectQuery sq = new SelectQueryImpl(new Table("NFA_MetaTable"));
	  // DISTINCT gives each dataspace once, even when it owns several lookup tables.
	  Column c = (new Column("NFA_MetaTable","DATASPACE")).distinct();
	  c.setColumnAlias("DSPACE");	
	  sq.addSelectColumn(c);
	  sq.setCriteria(new Criteria(new Column("NFA_MetaTable","DATASPACE"),"AS",12));
	  Connection conn = null;
	  DataSet ds = null;
	  try
	  {	
		  	conn = (Connection)RelationalAPI.getInstance().getConnection();
			ds =  RelationalAPI.getInstance().executeQuery((Query) sq, conn);
			LOGGER.info("getASList Query======"+RelationalAPI.getInstance().getSelectSQL((Query) sq));
			while(ds.next()){dspaceList.add(ds.getAsString("DSPACE"));LOGGER.info("AS Name======"+ds.getAsString("DSPACE"));}
	  }
	  catch (Exception e) {e.printStackTrace();}
	  finally
	  {
	      try {
	        if (ds != null) {ds.close();}
	        if (conn != null) {conn.close();}
	      } catch (SQLException e) {e.printStackTrace();}	     
	  }
	  // On any failure the list holds whatever was read before the error, and may be empty.
	  return dspaceList;
  }
  
  public void updateASTableName(ArrayList<String> dspaceList,boolean isMSSql)
  {
	  ArrayList<String> tblList = new ArrayList<String>();
	  Connection conn = null;
	  DataSet ds = null;;
	  try
	  {	
		String dspaceName = null;
		conn = (Connection)RelationalAPI.getInstance().getConnection();
		for(int i=0;i<dspaceList.size();i++)
		{
			dspaceName = dspaceList.get(i);
			SelectQuery sq1 = new SelectQueryImpl(new Table("NFA_MetaTable"));
			sq1.addSelectColumn(new Column("NFA_MetaTable","LOOKUP_TABLENAME"));
			// Matches metatable rows by the exact dataspace name to list that dataspace's lookup
			// tables.
			sq1.setCriteria(new Criteria(new Column("NFA_MetaTable","DATASPACE"),dspaceName,0));
			ds = RelationalAPI.getInstance().executeQuery((Query) sq1, conn);					
			// Each table is renamed while its row is read, and renameTable also rewrites that
			// row's LOOKUP_TABLENAME.
			while(ds.next()){LOGGER.info("Table Name======"+ds.getAsString("LOOKUP_TABLENAME"));tblList.add(ds.getAsString("LOOKUP_TABLENAME"));renameTable(ds.getAsString("LOOKUP_TABLENAME"),dspaceName,isMSSql);}
			// String.replace changes every "AS" in the name, so "AS1" becomes "ASO1".
			execQuery("UPDATE NetFlow_AS set DATASPACE='"+dspaceName.replace("AS", "ASO")+"' where DATASPACE='"+dspaceName+"'");
			// The DATASPACE column is updated last, after the tables are renamed, because the
			// select above filtered on the old dataspace name.
			updateTableName(dspaceName,dspaceName.replace("AS", "ASO"),"DATASPACE");
		}
	  }
	  catch (Exception e) {e.printStackTrace();}
	  finally
	  {
	      try {
	        if (ds != null) {ds.close();}
	        if (conn != null) {conn.close();}
	      } catch (SQLException e) {e.printStackTrace();}	     
	  }
  }
  
  private void renameTable(String tableName,String asName,boolean isMSSql)
  {
  	try {
  		 // For tableName "FlowAS1" and asName "AS1", the new name is "Flow" + "ASO1" = "FlowASO1".
  		 String newName = tableName.replace(asName, "")+asName.replace("AS", "ASO");
  		 LOGGER.info("DROP primary key constraint======"+"ALTER TABLE "+tableName+" DROP CONSTRAINT "+tableName.replace(asName, "")+"PKZ_"+asName);
    	 // The primary key constraint name is built the same way ("FlowPKZ_AS1"). This drop runs
    	 // before the rename, and its result is not checked.
    	 execQuery("ALTER TABLE "+tableName+" DROP CONSTRAINT "+tableName.replace(asName, "")+"PKZ_"+asName);  	 
  		 // SQL Server renames with sp_rename, and other databases use ALTER TABLE ... RENAME TO.
  		 if(execQuery(isMSSql?"exec sp_rename '"+tableName+"','"+newName+"'":"ALTER TABLE "+tableName+" RENAME TO "+newName)) {
  		 LOGGER.info("Table Rename======"+tableName+"-->"+newName);
  		 // The metatable is updated only when the rename succeeded, so it keeps naming tables that
  		 // exist.
  		 updateTableName(tableName,newName,"LOOKUP_TABLENAME");
  		 }
  	} 
  	catch (Exception e) {e.printStackTrace();}	
  }
  
  private void updateTableName(String oldName,String newName,String colName)
  {
  	LOGGER.info("Table name updated in metatable======"+oldName+"-->"+newName);
  	UpdateQuery uq = new UpdateQueryImpl("NFA_MetaTable");
  	// Generic column rewrite: every NFA_MetaTable row whose colName equals oldName gets newName.
  	uq.setUpdateColumn(colName,newName);
  	uq.setCriteria(new Criteria(new Column("NFA_MetaTable", colName),oldName,0));
  	try {
  		DataAccess.update(uq);
  	} catch (DataAccessException e) {
  		e.printStackTrace();
  	}
  }  
  
  public void createTempTableForAS(ArrayList asList,String[] tableList)
  {
		// The try wraps both loops, so one failing table stops creation for all remaining tables
		// and AS names.
		try
		{
			for(int i=0;i<asList.size();i++)
	    	{
	    		for(int ii=0;ii<tableList.length;ii++)
	    		{
	    			DataAccess.createTableInstance(tableList[ii],(String)asList.get(i),null); 		
	    			addNewRowinMetaTable((String)asList.get(i),tableList[ii],"NFA_MetaTable");
	    			
	    		}	
	    	} 
		}
		catch(Exception e){e.printStackTrace();}
  }
  
  private void addNewRowinMetaTable(String instanceid,String templatable,String metaTableName)
	{
		try {
	        DataObject metaDataObj = DataAccess.constructDataObject();	       
	        // The registered name is the template plus the instance id, e.g. "NetFlow" and "AS1"
	        // give "NetFlow_AS1".
	        String tblname = templatable+"_"+instanceid;
	        Row metaTblRecord = new Row(metaTableName);
	        // Columns are set by position: the template name, the start time, -1 as the end marker
	        // that updateEndIndex looks for, the table name, 0, and the instance id in column 7.
	        // Column 6 is left unset.
	        metaTblRecord.set(1, templatable);
	        metaTblRecord.set(2, System.currentTimeMillis());
	        metaTblRecord.set(3, (long)(-1));
	        metaTblRecord.set(4, tblname);
	        metaTblRecord.set(5, (long)0);
	        metaTblRecord.set(7, instanceid);
	        metaDataObj.addRow(metaTblRecord);
	        DataAccess.add(metaDataObj);	        
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
  }
  
  public boolean execQuery(String query)
	{
		Connection con = null;    
   		PreparedStatement stmt = null;    
   		ResultSet rs = null;
   		try{  
   		// Each call opens its own connection, so statements from separate calls do not share a
   		// transaction.
   		con= (Connection) RelationalAPI.getInstance().getConnection();    
   		stmt=con.prepareStatement(query);
   		stmt.executeUpdate();
   		// Returns true once executeUpdate completes, and false for any exception, including SQL
   		// errors.
   		return true;
   		}catch (Exception e) {    
   		    e.printStackTrace();    
   		    return false;
   		}
   		finally{
   			try {    
		    	if(rs!=null) {rs.close();}
		   		if (stmt!=null) {stmt.close();}    
		   		if(con!=null) {con.close();}   		
   			}catch(Exception ex){    
   		   		ex.printStackTrace();    
   		 }    
		}	
	}
}
