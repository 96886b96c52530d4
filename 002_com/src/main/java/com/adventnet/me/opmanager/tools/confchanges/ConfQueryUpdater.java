/*
 * Runs database update queries that are declared in the configuration node, unless
 * empowernobackup.txt exists under PureUtils.rootDir. For each update node it keeps only the
 * property sets whose name attribute equals the current database type. It executes each property's
 * "query" attribute in document order on one shared Statement. Any failure stops the remaining
 * queries and surfaces as ConfUpgradeException. revertChanges does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpdateNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.Property;
import com.adventnet.nms.tools.confchanges.PropertySet;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.sql.Statement;
import java.util.Vector;

public class ConfQueryUpdater extends AbstractConfChanges{

    public ConfQueryUpdater() {
        super();
    }
    
    @Override
    public boolean updateChanges(ConfNode node, File userProdInfo, File OriginalProdINfo,
            File rootDir) throws ConfUpgradeException {
        Statement stmt=null;
        if(new File(PureUtils.rootDir+"empowernobackup.txt").exists()) {
            return true;
        }
        try {
            // The same statement runs every query and is closed once in the finally block.
            stmt = DBConnection.getInstance().getStatement();
            Vector updateNodes = node.getAllUpdateNodes();
            for(int i=0;i<updateNodes.size();i++) {
                ConfUpdateNode cun = (ConfUpdateNode)updateNodes.get(i);
                Vector prop_Set = cun.getAllPropertySet();
                String dbType = DBConnection.getInstance().getDatabaseType();
                for(int j=0;j<prop_Set.size();j++) {
                    PropertySet mpS = (PropertySet) prop_Set.get(j);
                    // The comparison is exact and case-sensitive, and a property set with no name
                    // attribute throws here. Sets for other database types are skipped silently.
                    if(mpS.getAttribute("name").equals(dbType)) {
                        Vector prop = mpS.getAllProperties();
                        for(int k=0;k<prop.size();k++) {
                            // A property without a query attribute leads to an exception here,
                            // which aborts the whole step.
                            stmt.executeUpdate((String)((Property)prop.get(k)).getAttributeList().get("query"));
                        }
                    }
                }
            }
        }catch(Exception ee) {
            // The thrown exception carries no message or cause from the original failure.
            throw new ConfUpgradeException();
        }finally{
            try{
                // A failure on close is only printed, so it cannot replace the result or the
                // exception.
                if(stmt != null){
                    stmt.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void revertChanges(ConfNode node, File userProdInfo, File OriginalProdINfo,
            File rootDir) throws ConfUpgradeException {
    }

    @Override
    public boolean isNodeUpdated() {
        return true;
    }

}
