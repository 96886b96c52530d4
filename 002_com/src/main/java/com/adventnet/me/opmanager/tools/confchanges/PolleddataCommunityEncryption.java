/*
 * Encrypts the distinct COMMUNITY values of the POLLEDDATA table with the module key for
 * TOPOLOGY_COMMUNITY, and decrypts them on revert. executeUpdate first stores encrypted forms of
 * three fixed names in VMEARKEYS and caches them in the static vmcomprop. It then replaces each
 * distinct community with its cipher text, reusing the cached cipher for those three names.
 * executeRevert decrypts each distinct value back. The connection, statements and result set live
 * in instance fields and are closed in each method's finally block, so calls on one instance must
 * not overlap.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

public class PolleddataCommunityEncryption implements DBMigrationIfc {

    private String selectquery = "SELECT DISTINCT(COMMUNITY) FROM POLLEDDATA";
    private String updatequery = "UPDATE POLLEDDATA SET COMMUNITY=? WHERE COMMUNITY=?";

    /**
     * The parameters are the plain name first and its cipher text second.
     */
    private String vminquery = "INSERT INTO VMEARKEYS VALUES (?,?);";

    /**
     * Names whose cipher text is computed once, stored in VMEARKEYS and reused for matching
     * POLLEDDATA values.
     */
    public ArrayList<String> vmcom = new ArrayList<String>(Arrays.asList("VirtualMachine", "HostSystem", "Datastore"));

    /**
     * Static, so the cached ciphers outlive the instance and are shared by all instances.
     */
    public static Properties vmcomprop = new Properties();

    private ResultSet rs = null;

    private PreparedStatement selsmt = null;
    private PreparedStatement upsmt = null;
    private PreparedStatement invmsmt = null;

    private Connection con = null;

    @Override
    public void executeUpdate(Hashtable hash) {
        ITOMSecurityUtil itomSecUtil = ITOMSecurityUtil.getInstance();
        con = DBConnection.getInstance().getDatabaseConnection();
        String encomm = null;
        String key = itomSecUtil.getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
        String plainCommunity = null;
        String cipherCommunity = null;
        try {
            invmsmt = con.prepareStatement(vminquery);
            // Each run inserts the three rows again. A failure here reaches the outer catch, and
            // no POLLEDDATA value is updated.
            for(String vm : vmcom) {
                encomm = itomSecUtil.encryptWithKey(key, vm);
                invmsmt.setString(1, vm);
                invmsmt.setString(2, encomm);
                invmsmt.executeUpdate();
                vmcomprop.setProperty(vm, encomm);
            }
            selsmt = con.prepareStatement(selectquery);
            upsmt = con.prepareStatement(updatequery);
            rs = selsmt.executeQuery();
            while(rs.next()){
                try {
                    plainCommunity = rs.getString(1);
                    // Null or empty values are treated as "public" both for the cipher text and
                    // for the WHERE match.
                    if(plainCommunity == null || "".equals(plainCommunity)) {
                        plainCommunity = "public";
                    }
                    // For example, "HostSystem" takes the cached cipher, so POLLEDDATA and
                    // VMEARKEYS hold the same text; any other name is encrypted afresh.
                    if(vmcom.contains(plainCommunity)){
                        cipherCommunity = vmcomprop.getProperty(plainCommunity);
                    } else {
                        cipherCommunity = itomSecUtil.encryptWithKey(key, plainCommunity);
                    }
                    // Matching on the plain text updates every row sharing that value in one
                    // statement. A failure for one value is logged and the loop moves on.
                    upsmt.setString(1, cipherCommunity);
                    upsmt.setString(2, plainCommunity);
                    upsmt.executeUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is closed first, then the result set and the statements.
            closeCon(con);
            closeResultSet(rs);
            closePreparedStatement(selsmt);
            closePreparedStatement(upsmt);
            closePreparedStatement(invmsmt);
        }
    }

    @Override
    public void executeRevert(Hashtable args) {
        ITOMSecurityUtil itomSecUtil = ITOMSecurityUtil.getInstance();
        con = DBConnection.getInstance().getDatabaseConnection();
        String key = itomSecUtil.getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
        String plainCommunity = null;
        String cipherCommunity = null;
        try {
            selsmt = con.prepareStatement(selectquery);
            upsmt = con.prepareStatement(updatequery);
            rs = selsmt.executeQuery();
            while(rs.next()){
                try {
                    cipherCommunity = rs.getString(1);
                    // Each distinct stored value is decrypted. One that fails is logged and left
                    // as is, and the VMEARKEYS rows are not removed.
                    plainCommunity = itomSecUtil.decryptWithKey(key, cipherCommunity);
                    upsmt.setString(1, plainCommunity);
                    upsmt.setString(2, cipherCommunity);
                    upsmt.executeUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCon(con);
            closeResultSet(rs);
            closePreparedStatement(selsmt);
            closePreparedStatement(upsmt);
        }
    }

    /**
     * Each close helper skips null and only logs failures, so one failed close does not stop the
     * closes after it.
     */
    private void closePreparedStatement(PreparedStatement preStmt){
        try {
            if (preStmt != null) {
                preStmt.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeCon(Connection con){
        try {
            if (con != null) {
                con.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
