/*
 * Supplies the NFA meta tables to the Postgres migration listener and keeps their rows in step
 * during migration. A static map, filled lazily by whichever method first finds it empty, pairs
 * each meta table with its lookup-name column and its end-index column. getTableDetails reads the
 * lookup names of rows whose end index is not -1, and removeMetaTableEntries deletes those same
 * rows. handlePostMigration copies one table's row back from the meta table's _125000 companion.
 * getMetaTableName returns null until one of those three has loaded the map.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NFAPostgresMigrationListener extends DefaultPostgresMigrationListener {
  private static final Logger LOGGER = Logger.getLogger(NFAPostgresMigrationListener.class.getName());

  /**
   * Key names of prop, set only by loadMetatableProps; their order follows HashMap iteration, not
   * the put order.
   */
  private static String[] metaTable = null;
  /**
   * Shared by all instances; each value splits on the comma so index 0 names the column holding a
   * table name and index 1 the column compared with -1.
   */
  private static HashMap<String, String> prop = new HashMap<>();

  private void loadMetatableProps() {
    prop.put("RawMetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("MEDIANET_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("APPFLOW_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("ArtFlow_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("QoSFlow_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("QoSDrop_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("UrlFlow_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("WLCFlow_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("NFA_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("NBAR_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("QOS_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("MATCH_QOS_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("TopStatsMetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("AvcAppMetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("WlcMetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("WLCTopStatsMetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("TopDboardMetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("TopDboard6HourMetaTable", "LOOKUP_TABLENAME,END_INDEX");
    prop.put("TopDboard24HourMetaTable", "LOOKUP_TABLENAME,END_INDEX");
    // Taken after all nineteen puts, so getMetaTableName sees every key once any load has run.
    metaTable = prop.keySet().toArray(new String[0]);
  }

  @Override
  public Map<String, List<String>> getTableDetails(Connection con) {
    Map<String, List<String>> tableDetails = new HashMap<>();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // No constructor fills the map, so each public method loads it on first use.
      if (prop.isEmpty()) {
        loadMetatableProps();
      }
      Iterator<String> itr = prop.keySet().iterator();
      while (itr.hasNext()) {
        List<String> tableList = new ArrayList<>();
        String metatable = itr.next();
        String[] values = prop.get(metatable).split(",");
        // For RawMetaTable this builds "Select * from RawMetaTable where END_INDEX!=?", bound
        // below to -1, so rows still marked -1 are left out.
        String tableQuery = "Select * from " + metatable + " where " + values[1] + "!=?";

        stmt = con.prepareStatement(tableQuery);
        stmt.setLong(1, -1);
        rs = stmt.executeQuery();
        while (rs.next()) {
          String archiveTable = rs.getString(values[0]);
          tableList.add(archiveTable);
        }
        // A meta table with no matching rows still gets an entry, holding an empty list.
        tableDetails.put(metatable, tableList);
      }
    } catch (Exception e) {
      LOGGER.log(Level.INFO, "Exception occured while fetching skip table list", e);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception occured while closing statement", e);
      }
    }
    return tableDetails;
  }

  @Override
  public void handlePostMigration(String tableName, String metaTable) {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection con = null;
    try {
      if (prop.isEmpty()) {
        loadMetatableProps();
      }
      // A metaTable that is not a key of prop makes get return null, so split throws and the
      // failure is only logged.
      String[] values = prop.get(metaTable).split(",");
      // Copies the _125000 companion's rows whose lookup column equals tableName, e.g.
      // RawMetaTable_125000 rows with LOOKUP_TABLENAME equal to tableName go into RawMetaTable;
      // SELECT * means the columns match by position.
      String tableQuery = "INSERT INTO " + metaTable + " SELECT * FROM " + metaTable + "_125000 where "+values[0]+"=? ";

      // Unlike the other two methods, this one opens its own connection and closes it in finally.
      con = (Connection) RelationalAPI.getInstance().getConnection();
      stmt = con.prepareStatement(tableQuery);
      stmt.setString(1, tableName);
      int rowsCount = stmt.executeUpdate();
      LOGGER.log(Level.SEVERE, "Inserted {0} rows in MetaTable", rowsCount);
    } catch (Exception e) {
      LOGGER.log(Level.INFO, "Exception occured while migrating skip table list", e);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
        if (con != null) {
          con.close();
        }
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception occured while closing statement", e);
      }
    }
  }

  @Override
  public String[] getMetaTableName() {
    // Returns the shared array itself, so a caller's change to it is seen by every instance.
    return metaTable;
  }

  @Override
  public void removeMetaTableEntries(Connection con) {
    PreparedStatement stmt = null;
    try {
      if (prop.isEmpty()) {
        loadMetatableProps();
      }
      Iterator<String> itr = prop.keySet().iterator();
      while (itr.hasNext()) {
        String metatable = itr.next();
        String[] values = prop.get(metatable).split(",");
        // Same condition as getTableDetails, so given no change between the calls it deletes
        // exactly the rows whose lookup names that method reported, keeping the -1 rows.
        String tableQuery = "delete from " + metatable + " where " + values[1] + "!=?";
          
        stmt = con.prepareStatement(tableQuery);
        stmt.setLong(1, -1);
        int rowsCount = stmt.executeUpdate();
        LOGGER.log(Level.SEVERE, "Deleted the {0} from MetaTable", rowsCount);
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while removing metatable entries statement", e);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception occured while closing statement", e);
      }
    }
  }

}
