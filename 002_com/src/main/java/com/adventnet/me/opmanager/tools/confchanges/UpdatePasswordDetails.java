/*
 * Converts stored passwords in both directions. Update encodes them with Coding.convertToNewBase
 * and revert decodes them with Coding.convertFromBase. Each is applied first to the PASSWORD
 * values in the SharedStateFolderDetails table and then to the password key of the primary server
 * properties file. getModifiedPassword is the shared conversion that both passes use: it returns
 * null or empty input unchanged and falls back to the input when conversion throws. Errors are
 * printed rather than thrown, so a failure in the database pass does not stop the file pass.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.security.authorization.Coding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * *This class upgrades database password details
 * */

public class UpdatePasswordDetails implements DBMigrationIfc {

    /**
     * Option codes read by getModifiedPassword; any other value returns the password unchanged.
     */
    public static final int ENCRYPT = 1;
    public static final int DECRYPT = 2;

    @Override
    public void executeUpdate(Hashtable hash) {
        try {
            updatePassword(ENCRYPT);
            updatePasswordinFile(ENCRYPT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void executeRevert(Hashtable hash) {
        try {
            updatePassword(DECRYPT);
            updatePasswordinFile(DECRYPT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void updatePasswordinFile(int option) {

        // A missing file means there is nothing to convert, so the method returns without creating
        // it.
        File primaryDetailsFile = new File(FileConstants.PRIMARYSERVER_PROPERTIES);
        if (!primaryDetailsFile.exists()) {
            return;
        }
        String password = "";
        Properties serverProps = new Properties();
        FileInputStream fistream = null;
        FileOutputStream fostream = null;
        try {
            fistream = new FileInputStream(primaryDetailsFile);
            serverProps.load(fistream);
            password = serverProps.getProperty("password", "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fistream != null) {
                    fistream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // An absent or empty password key, or a failed load, leaves password empty and the file
        // untouched.
        if (password.equals("")) {
            return;
        }
        try {
            // Opening the output stream truncates the file, so this happens only after the
            // properties were read; all other loaded keys are written back unchanged.
            fostream = new FileOutputStream(primaryDetailsFile);
            serverProps.setProperty("password", getModifiedPassword(option, password));
            serverProps.store(fostream, "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fostream != null) {
                    fostream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static String getModifiedPassword(int option, String password) {

        if (password == null || password.equals("")) {
            return password;
        }

        // Starts as the input so that a throwing conversion, or an unknown option, returns the
        // original password.
        String processPasswd = password;
        if (option == ENCRYPT) {
            try {
                processPasswd = Coding.convertToNewBase(password);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (option == DECRYPT) {
            try {
                processPasswd = Coding.convertFromBase(password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return processPasswd;
    }

    public static void updatePassword(int option) {
        Statement stmt = null;
        String updateQuery = null;
        ArrayList<String> queriesList = new ArrayList<String>();
        ResultSet rs = null;

        Connection conn = null;

        String password = "";
        long batchID = 0;

        try {
            // A null connection ends the method with no change.
            conn = DBConnection.getInstance().getDatabaseConnection();
            if (conn == null) {
                return;
            }
            stmt = conn.createStatement();

            // Updates are collected into a list and run only after this loop, because executing
            // another statement on the same Statement would close the result set still being read.
            rs = stmt.executeQuery("select BATCHID,PASSWORD from SharedStateFolderDetails");
            while (rs.next()) {

                batchID = rs.getLong("BATCHID");
                password = rs.getString("PASSWORD");
                // Rows with a null or empty password are skipped and keep their stored value.
                if (password == null || password.equals("")) {
                    continue;
                }
                // quotes in the password are doubled to keep the SQL literal intact
                updateQuery = "Update SharedStateFolderDetails set PASSWORD='" + getModifiedPassword(option, password).replace("'", "''") + "' where BATCHID=" + batchID + ";";
                queriesList.add(updateQuery);
            }

            for (String query : queriesList) {
                try {
                    // Each update runs and fails on its own, so one failing row does not stop the
                    // remaining rows.
                    stmt.execute(query);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }
}
