/*
 * Replaces the primary key of the live SystemLog archive table with a new BIGINT ID column and
 * seeds the SystemLog.ID sequence in SeqGenState, and can undo both. The constructor finds the
 * table name and database type, and both update and revert do nothing when no table was found.
 * MySQL and other databases take separate SQL paths. Every statement runs through execute, which
 * rethrows SQL failures unchecked, so a failed step stops the remaining ones.
 */
package com.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public final class SystemLogPKMigration implements DBMigrationIfc {

    private String tableName = null;
    private boolean mysql = true;
    
    public SystemLogPKMigration() {
        try {
            String query = new String("select ARCHIVETABLENAME from MetaTable where LOOKUPTABLENAME like 'SystemLog' and ENDTIME=-1");
            // If this lookup throws, tableName stays null and mysql keeps its default of true.
            this.tableName = (String) AlertEntityMigration.getResult(query);
            mysql = DBConnection.getInstance().getDatabaseType().equalsIgnoreCase("mysql");
        }
        catch(Exception x) {
            x.printStackTrace();
        }
    }
    
    public void executeUpdate(Hashtable h) {
        // No matching archive table means there is nothing to migrate.
        if(this.tableName == null) return;
        try {
            alterPK(this.tableName);
        }
        catch(Exception x) {
            x.printStackTrace();
            throw new RuntimeException(x);
        }
    }
    
    
    public void executeRevert(Hashtable h) 
    {
        revert();
    }    
    
    private void alterPK(String tableName) {
        String query = null;
        String countQuery = new String("select count(*) from "+tableName);
        // The row count becomes the sequence's starting value, written as a quoted literal; for
        // example, 500 rows gives 'SystemLog.ID','500'.
        Object id = AlertEntityMigration.getResult(countQuery);
        String seqgen = new String("insert into SeqGenState values('SystemLog.ID','"+id+"')");
        String alterQuery = null;
        String dropConstraint = null;
        if(mysql) {
            query = new String("alter table "+tableName +" drop PRIMARY KEY");
            // AUTO_INCREMENT numbers the existing rows as the column is added, so no separate fill
            // step is needed here.
            alterQuery = new String("alter table "+tableName+" add COLUMN ID BIGINT NOT NULL PRIMARY KEY AUTO_INCREMENT");
            execute(query);
            execute(alterQuery);

        }
        else {
            // This path relies on the key constraint being named tableName followed by _PK.
            dropConstraint = new String("alter table " + tableName + " drop CONSTRAINT "+tableName+"_PK");
            execute(dropConstraint);
            // Fill the new ID column from a temporary identity column, then make ID the primary key
            String queries[] = new String[] { "alter table "+tableName+" add TEMPID BIGINT IDENTITY ", "alter table "+tableName+" add ID BIGINT", "update "+tableName+" set ID=TEMPID", "alter table "+tableName+" drop column TEMPID", "alter table "+tableName+" alter column ID BIGINT NOT NULL", "alter table " + tableName + " add CONSTRAINT "+tableName+"_PK PRIMARY KEY(ID)" };
            // The order matters: ID must be filled and made NOT NULL before the primary key
            // constraint on it can be added.
            for(String Sql : queries) execute(Sql);
        }
        // This runs only if every key change above succeeded, because any failure throws first.
        execute(seqgen);
    }
    protected static void execute(String sql)
    {
        Statement stmt = null ;
        try
        {
            // Each call uses its own statement, which the finally block closes; failures on close
            // are only printed.
            stmt = DBConnection.getInstance().getStatement() ;
            stmt.executeUpdate(sql);
        }
        catch ( SQLException x )
        {
            x.printStackTrace();
            throw new RuntimeException(x);
        }
        finally
        {
            try
            {
                if ( stmt != null )
                {
                    stmt.close() ;
                }
            }
            catch ( SQLException x )
            {
                x.printStackTrace();
            }
        }
    }
    
    
    private void  revert()
    {
        if(this.tableName == null) return ;
        String del = new String("delete from SeqGenState where SEQNAME like 'SystemLog%'");
        // The LIKE pattern removes every sequence row whose name starts with SystemLog.
        execute(del);
        String query = null;
        String dropQuery = null;
        String alterQuery =null;
        if(mysql) {
            dropQuery = new String("alter table "+ tableName+" drop COLUMN ID");
            alterQuery = new String("alter table "+this.tableName+" add PRIMARY KEY(TRIGGERTYPE,COLLECTIONTIME,MOID,TRIGGERID)");
        }
        else {
            query = new String("alter table "+tableName+" drop CONSTRAINT "+this.tableName+"_PK");
            dropQuery = new String("alter table "+ tableName+" drop COLUMN ID");
            alterQuery = new String("alter table "+this.tableName+" add CONSTRAINT "+tableName+"_PK PRIMARY KEY(TRIGGERTYPE,COLLECTIONTIME,MOID,TRIGGERID)");
            // The named key on ID is dropped first so that the ID column can then be dropped.
            execute(query);
        }
        execute(dropQuery);
        execute(alterQuery);
    }    
}
