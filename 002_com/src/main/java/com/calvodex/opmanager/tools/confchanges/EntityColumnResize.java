/*
 * Widens the ENTITY column to VARCHAR(250) in the Event table, its archive tables listed in
 * MetaTable, and the Alert and ANNOTATION tables. On PostgreSQL a single ALTER ... TYPE statement
 * is used. Otherwise Alert and ANNOTATION, whose primary keys include ENTITY, have the key and an
 * index dropped, the column altered, and both rebuilt, while other tables get a plain ALTER
 * COLUMN. Each statement runs through updateQuery, which catches its own errors, so one failed
 * step does not stop the next.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

public class EntityColumnResize implements DBMigrationIfc
{
  /**
   * Evaluated once when the object is built; any other database name takes the non-PostgreSQL
   * paths.
   */
  boolean isPGSQL = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
    @Override
    public void executeUpdate(Hashtable hash)
    {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = DBConnection.getInstance().getStatement();

             // Archive tables are resized first and then the three fixed tables; if reading
             // MetaTable throws, all of them are skipped, because the catch sits outside every
             // call.
             rs = st.executeQuery("SELECT ARCHIVETABLENAME FROM MetaTable WHERE LOOKUPTABLENAME='Event'"); //NO I18N
             while(rs.next()){
                 String archiveTable = rs.getString(1);
                 doEntityColumnResize(archiveTable);

             }

             doEntityColumnResize("Alert");
             doEntityColumnResize("ANNOTATION");
             doEntityColumnResize("Event");


        }catch(Exception e){
            e.printStackTrace();
        }finally
          {
        	  	closeStatement(st);
                try {
                    if (rs != null) {
                        rs.close();
                    }}
                catch(Exception e)
                    {
                    }
              }
    }



    @Override
    public void executeRevert(Hashtable hash) {

    }

  private void doEntityColumnResize(String tableName)
  {
    if(isPGSQL)
      {
        String alterqry =  "ALTER TABLE "+tableName+" ALTER COLUMN ENTITY TYPE VARCHAR(250)";  //No I18N
        updateQuery(alterqry);
      }
    else if("Alert".equals(tableName) || "ANNOTATION".equals(tableName)){
      // The key and index that include ENTITY are dropped and rebuilt around the column change on
      // this path.
      mssqlEntityMgrForPK(tableName);
    }else{
      String alterqry =  "ALTER TABLE "+tableName+" ALTER COLUMN ENTITY VARCHAR(250);";  //No I18N
      updateQuery(alterqry);
    }
  }

    /**
     * Returns the first column of the first row, or null when there are no rows or the query
     * fails.
     */
    private String getName(String query){
        Statement st = null;
        ResultSet rs = null;
        try {
            OpManagerLogger.printLog(1, "ENTITY COLUMN MIGRATION EXECUTING ::: " + query);
            st = DBConnection.getInstance().getStatement();
            rs = st.executeQuery(query);
            while (rs.next()) {
                return rs.getString(1);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally
          {
        	  closeStatement(st);
                try {
                    if (rs != null) {
                        rs.close();
                    }}
                catch(Exception e)
                    {
                    }

          }
        return null;
    }

    private void mssqlEntityMgrForPK(String tableName){
        // Looks up the current primary key constraint name and the name of an index with TYPE 2 on
        // the table, so that both can be recreated under the same names.
        String primarykey = getName("SELECT NAME FROM SYS.KEY_CONSTRAINTS WHERE TYPE = 'PK' AND OBJECT_NAME(PARENT_OBJECT_ID)='"+tableName+"'");//NO I18N
        String indexName = getName("SELECT NAME FROM SYS.INDEXES WHERE OBJECT_NAME(OBJECT_ID)='"+tableName+"' and TYPE=2");//NO I18N

        String primaryKeyArgs = "(ENTITY)";

        // The original key definition is not read back from the catalog, so these column lists
        // decide what the rebuilt key contains.
        if("Alert".equals(tableName)){
            primaryKeyArgs = "(ENTITY,OWNERNAME)";
        }else if("ANNOTATION".equals(tableName)){
            primaryKeyArgs = "(ENTITY,OWNERNAME,MODTIME)";
        }else if("WebAlarms".equals(tableName)){
            primaryKeyArgs = "(USERID,ENTITY)";
        }

        // Order matters: the constraint and index are dropped before the column changes and
        // recreated after it. NOT NULL is kept because a primary key column cannot be nullable.
        updateQuery("ALTER TABLE "+tableName+" DROP CONSTRAINT " + primarykey ); //No I18N
        updateQuery("DROP INDEX "+indexName+" on " + tableName); //No I18N
        updateQuery("ALTER TABLE "+tableName+" ALTER COLUMN ENTITY varchar(250) NOT NULL"); //No I18N
        updateQuery("ALTER TABLE "+tableName+" ADD CONSTRAINT " + primarykey + " PRIMARY KEY " + primaryKeyArgs); //No I18N
        updateQuery("CREATE INDEX "+indexName+" ON " + tableName + "(ENTITY)"); //No I18N
    }

    /**
     * Each call gets its own statement from DBConnection and closes it afterwards; errors are
     * printed and swallowed.
     */
    private void updateQuery(String qry){
        Statement st = null;
        try {
            OpManagerLogger.printLog(1, "ENTITY COLUMN MIGRATION UPDATE QUERY EXECUTING ::: " + qry);
            st = DBConnection.getInstance().getStatement();
            st.executeUpdate(qry);
        }catch(Exception e){
            e.printStackTrace();
        }finally
    	  {
    		  closeStatement(st);
    	  }
    }

    /**
     * Close failures are ignored, so cleanup never throws.
     */
    private void closeStatement(Statement st)
	{
	    try {
	        if (st != null) {
	            st.close();
	        }}
	    catch(Exception e)
	        {
	        }
	}
}
