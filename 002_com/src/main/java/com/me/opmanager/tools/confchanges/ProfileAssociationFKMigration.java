/*
 * Rebuilds the ProfileAssociation primary key on ID during a configuration upgrade, on Microsoft
 * SQL Server databases only. It returns early when the empowernobackup.txt marker exists, and
 * otherwise changes the key only when a probe query on NotificationRunnable fails. Every path that
 * finishes reports success to the upgrade framework.
 */
package com.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;

public class ProfileAssociationFKMigration extends AbstractConfChanges {

    @Override
    public boolean updateChanges(ConfNode c, File cf, File rootDir, File bf) throws ConfUpgradeException
    {
        // No separator is inserted between PureUtils.rootDir and the marker file name; the two are
        // joined as they stand.
        if ((new File(PureUtils.rootDir+"empowernobackup.txt")).exists()) {
            return true;
        }
        return PAFKMigration();
    }

    @Override
    public void revertChanges(ConfNode c, File cf, File rootDir, File bf) throws ConfUpgradeException
    {
    }

    @Override
    public boolean isNodeUpdated()
    {
        return true;
    }
    
    private boolean PAFKMigration(){
        boolean mssql = DBConnection.getInstance().getDatabaseType()
                .equalsIgnoreCase("mssql");
        if(mssql && !isLatestBuild()){
            // The foreign key from NotificationTimeWindow is dropped before the primary key and
            // re-added after it, since SQL Server will not drop a primary key that a foreign key
            // still references.
            String[] queries = new String[]{
                "alter table NotificationTimeWindow drop CONSTRAINT NotificationTimeWindow_FK1",
                "alter table ProfileAssociation drop CONSTRAINT ProfileAssociation_PK1",
                "alter table ProfileAssociation add CONSTRAINT ProfileAssociation_PK1 primary key(ID)",
                "alter table NotificationTimeWindow add CONSTRAINT NotificationTimeWindow_FK1 foreign key(ID) references ProfileAssociation(ID) on delete cascade"
            };
            for (String query : queries) {
                SystemLogPKMigration.execute(query);
            }
        }
        return true;
    }
    
    /**
     * A successful count on NotificationRunnable counts as the newer schema; any exception,
     * including a missing table or a failed connection, yields false. The query result is never
     * read.
     */
    private boolean isLatestBuild(){
        Statement st = null;
        boolean result = false;
        try {
            st = DBConnection.getInstance().getStatement();
            String sql ="select count(*) from NotificationRunnable";
            st.executeQuery(sql);
            return true;
        } catch (Exception x) {
            result = false;
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (SQLException e) {
            }
        }
        return result;
    }
}
