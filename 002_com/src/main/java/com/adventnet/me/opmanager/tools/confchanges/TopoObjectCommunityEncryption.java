/*
 * Encrypts, or on revert decrypts, the read and write community strings stored on TopoObject rows,
 * using the module key fetched under TOPOLOGY_COMMUNITY. Both paths share four prepared
 * statements, held in fields so the finally block can close them. Node rows are read first: each
 * is rewritten by name and owner, and its interface rows are rewritten with the same values
 * through the IpAddress join. Then rows that are neither nodes nor interfaces are rewritten by
 * name and owner alone. A failure on one row is printed and the loop moves on to the next.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

public class TopoObjectCommunityEncryption implements DBMigrationIfc {

    private String query = "SELECT name, ownername, community, writecommunity FROM TopoObject WHERE isnode = 'true'";
    /**
     * Interface rows are filtered out here because the node pass already writes them through
     * intfUpdateQuery.
     */
    private String otherQuery = "SELECT name, ownername, community, writecommunity FROM TopoObject WHERE isnode = 'false' AND isinterface = 'false'";
    private String nodeUpdateQuery = "UPDATE TopoObject SET community=?,writecommunity=? WHERE name=? AND ownername=?";
    /**
     * Sets every TopoObject whose name appears in IpAddress under the given parentnode. Binding a
     * node's name here gives its interfaces that node's values and replaces whatever they held.
     */
    private String intfUpdateQuery = "UPDATE TopoObject SET community=?,writecommunity=? WHERE name IN (SELECT t.name FROM TopoObject t INNER JOIN IpAddress ip ON t.name = ip.name WHERE ip.parentnode = ?)";
    /**
     * Holds whichever select result is being walked; the second pass reassigns it.
     */
    private ResultSet rs = null;
    private PreparedStatement selectPStmt = null;
    private PreparedStatement otherSelectPStmt = null;
    private PreparedStatement nodePreparedStmt = null;
    private PreparedStatement intfPreparedStmt = null;

    @Override
    public void executeUpdate(Hashtable hash) {
        ITOMSecurityUtil itomSecUtil = ITOMSecurityUtil.getInstance();
        // executeRevert looks up the key by the same name, and decryption gives back the stored
        // values only with this same key.
        String key = itomSecUtil.getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
        try {
            selectPStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(query);
            otherSelectPStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(otherQuery);
            nodePreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(nodeUpdateQuery);
            intfPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(intfUpdateQuery);
            // Expects plaintext in both columns. Each value is encrypted as read, with no check,
            // so running this twice without a revert in between would encrypt ciphertext again.
            rs = selectPStmt.executeQuery();
            while (rs.next()) {
                // Per-row try: an exception from encryption or from either update is printed and
                // the loop continues. A partial run can therefore leave some rows encrypted and
                // others not.
                try {
                    String name = rs.getString(1);
                    String ownerName = rs.getString(2);
                    String plainCommunity = rs.getString(3);
                    String plainWriteCommunity = rs.getString(4);
                    String cipherCommunity = itomSecUtil.encryptWithKey(key, plainCommunity);
                    String cipherWriteCommunity = itomSecUtil.encryptWithKey(key, plainWriteCommunity);
                    
                    nodePreparedStmt.setString(1, cipherCommunity);
                    nodePreparedStmt.setString(2, cipherWriteCommunity);
                    nodePreparedStmt.setString(3, name);
                    nodePreparedStmt.setString(4, ownerName);
                    nodePreparedStmt.executeUpdate();
                    
                    // This node's interfaces receive the node's ciphertext, not an encryption of
                    // their own stored values.
                    intfPreparedStmt.setString(1, cipherCommunity);
                    intfPreparedStmt.setString(2, cipherWriteCommunity);
                    intfPreparedStmt.setString(3, name);
                    intfPreparedStmt.executeUpdate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // nodePreparedStmt is reused for these rows because its WHERE clause tests only name
            // and owner, with no isnode condition.
            rs = otherSelectPStmt.executeQuery();
            while (rs.next()){
                try {
                    String name = rs.getString(1);
                    String ownerName = rs.getString(2);
                    String plainCommunity = rs.getString(3);
                    String plainWriteCommunity = rs.getString(4);
                    String cipherCommunity = itomSecUtil.encryptWithKey(key, plainCommunity);
                    String cipherWriteCommunity = itomSecUtil.encryptWithKey(key, plainWriteCommunity);
                    
                    nodePreparedStmt.setString(1, cipherCommunity);
                    nodePreparedStmt.setString(2, cipherWriteCommunity);
                    nodePreparedStmt.setString(3, name);
                    nodePreparedStmt.setString(4, ownerName);
                    nodePreparedStmt.executeUpdate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The close helpers skip nulls, so an exception thrown while preparing the statements
            // still reaches every close call.
            closeResultSet(rs);
            closePreparedStatement(selectPStmt);
            closePreparedStatement(otherSelectPStmt);
            closePreparedStatement(nodePreparedStmt);
            closePreparedStatement(intfPreparedStmt);
        }
    }

    /**
     * Mirror of executeUpdate. It reads the same two row sets and writes back decrypted values, so
     * the columns must hold ciphertext made with the same key.
     */
    @Override
    public void executeRevert(Hashtable args) {
        ITOMSecurityUtil itomSecUtil = ITOMSecurityUtil.getInstance();
        String key = itomSecUtil.getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
        try {
            selectPStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(query);
            otherSelectPStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(otherQuery);
            nodePreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(nodeUpdateQuery);
            intfPreparedStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(intfUpdateQuery);
            rs = selectPStmt.executeQuery();
            while (rs.next()) {
                try {
                    String name = rs.getString(1);
                    String ownerName = rs.getString(2);
                    String cipherCommunity = rs.getString(3);
                    String cipherWriteCommunity = rs.getString(4);
                    // An exception from decryptWithKey skips only this row, leaving both the node
                    // update and the interface update unrun.
                    String plainCommunity = itomSecUtil.decryptWithKey(key, cipherCommunity);
                    String plainWriteCommunity = itomSecUtil.decryptWithKey(key, cipherWriteCommunity);
                    
                    nodePreparedStmt.setString(1, plainCommunity);
                    nodePreparedStmt.setString(2, plainWriteCommunity);
                    nodePreparedStmt.setString(3, name);
                    nodePreparedStmt.setString(4, ownerName);
                    nodePreparedStmt.executeUpdate();
                    
                    intfPreparedStmt.setString(1, plainCommunity);
                    intfPreparedStmt.setString(2, plainWriteCommunity);
                    intfPreparedStmt.setString(3, name);
                    intfPreparedStmt.executeUpdate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            rs = otherSelectPStmt.executeQuery();
            while (rs.next()){
                try {
                    String name = rs.getString(1);
                    String ownerName = rs.getString(2);
                    String cipherCommunity = rs.getString(3);
                    String cipherWriteCommunity = rs.getString(4);
                    String plainCommunity = itomSecUtil.decryptWithKey(key, cipherCommunity);
                    String plainWriteCommunity = itomSecUtil.decryptWithKey(key, cipherWriteCommunity);
                    
                    nodePreparedStmt.setString(1, plainCommunity);
                    nodePreparedStmt.setString(2, plainWriteCommunity);
                    nodePreparedStmt.setString(3, name);
                    nodePreparedStmt.setString(4, ownerName);
                    nodePreparedStmt.executeUpdate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSet(rs);
            closePreparedStatement(selectPStmt);
            closePreparedStatement(otherSelectPStmt);
            closePreparedStatement(nodePreparedStmt);
            closePreparedStatement(intfPreparedStmt);
        }
    }

    /**
     * Closes without rethrowing, only printing errors, so one failing close does not stop the
     * remaining closes in a finally block.
     */
    private void closePreparedStatement(PreparedStatement preStmt) {
        try {
            if (preStmt != null) {
                preStmt.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
