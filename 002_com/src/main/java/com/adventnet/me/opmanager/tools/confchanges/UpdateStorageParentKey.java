/*
 * Rewrites ManagedObject.PARENTKEY so that storage sub-components point straight at their
 * top-level RAID, FCSwitch or TapeLibrary device, and fills in missing parents for DISK objects.
 * executeUpdate loads device names from getStorageDevices and child rows from
 * getStorageComponents. It sorts each child as a direct child of a device, as a grandchild whose
 * parent is a known direct child, or as one to retry once all rows are seen. Parentless disks are
 * then resolved through SANDiskDrive parent IDs and RAID MOID-to-name data, and the grandchild
 * updates are written last, one UpdateQuery per object. Revert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpdateStorageParentKey implements DBMigrationIfc {

    /**
     * Types treated as children of a storage device; the array is passed to the query and also
     * wrapped as a list for contains checks.
     */
    private static String[] components = {
            "LibraryTapeDrive", "TapeLibraryDrivePort", "TapeLibraryDrive",
            "TapeLibraryBlade",
            "FCSwitchPort",
            "FCSwitchTemperatureSensor", "FCSwitchFan", "FCSwitchPowerSupply",
            "SECluster", "ClusterController", "RAIDController",
            "RAIDControllerPort",
            "Host", "Node", "StoragePool",
            "StorageVolume", "RAIDHardware", "RAIDPort"
    };
    private static List<String> storageChildComponents = Arrays.asList(components);

    public UpdateStorageParentKey() {
    }

    public void executeUpdate(Hashtable args) {
        try {
            List<String> storageDevice = getStorageDevices();
            DataObject moDataObj = getStorageComponents(components);
            Map<String, String> parentComponents = new HashMap<>();
            Map<String, String> parentKeyToBeUpdated = new HashMap<>();

            List<Row> toBeProcessedLater = new ArrayList<>();
            // The DISK pass is nested in this check, so disks are repaired only when at least one
            // child component row was found.
            if (moDataObj != null && moDataObj.isEmpty() == false) {
                Iterator<Row> iter = moDataObj.getRows("ManagedObject");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    String type = row.get("TYPE").toString();
                    // Pass one: a row whose parent is a device is recorded as a direct child, a
                    // row whose parent is an already recorded direct child is queued to point at
                    // that device, and any other row waits. Example: RAID R1, controller C1 under
                    // R1 and port P1 under C1 give P1 pointing to R1, whether P1 is read before or
                    // after C1.
                    if (storageChildComponents.contains(type)) {
                        Object parentKey = row.get("PARENTKEY");
                        String moName = row.get("NAME").toString();
                        // Rows with no parent, or with the text NULL, are left alone; this also
                        // keeps them out of the second pass, which calls toString on PARENTKEY.
                        if (parentKey == null || parentKey.toString().equalsIgnoreCase("NULL")) {
                            continue;
                        }
                        if (storageDevice.contains(parentKey.toString())) {
                            parentComponents.put(moName, parentKey.toString());
                        } else if (parentComponents.containsKey(parentKey.toString())) {
                            parentKeyToBeUpdated.put(moName, parentComponents.get(parentKey.toString()));
                        } else {
                            toBeProcessedLater.add(row);
                        }
                    }
                }
                // Second pass for rows whose parent component was not yet known in the first pass
                for (Row row : toBeProcessedLater) {
                    // Only one level of indirection is resolved: a deferred row whose parent is
                    // neither a device nor a direct child of one is not updated.
                    String parentKey = row.get("PARENTKEY").toString();
                    String moName = row.get("NAME").toString();
                    if (parentComponents.containsKey(parentKey)) {
                        parentKeyToBeUpdated.put(moName, parentComponents.get(parentKey));
                    }
                }

                // Both maps use string IDs: DISK MOID to SANDiskDrive PARENT_ID, then RAID MOID to
                // ManagedObject NAME, so a disk's parent ID can be turned into the name PARENTKEY
                // expects.
                HashMap<String, String> diskIDParentIDMap = getParentId();
                HashMap<String, String> moData = getMOData();
                DataObject diskEntries = getStorageComponents(new String[] {"DISK"});
                if (diskEntries != null && diskEntries.isEmpty() == false) {
                    Iterator diskRows = diskEntries.getRows("ManagedObject");
                    while (diskRows.hasNext()) {
                        Row diskRow = (Row) diskRows.next();
                        Object parentKey = diskRow.get("PARENTKEY");
                        // Only disks lacking a parent are examined; a disk whose parent ID is
                        // known but is not a RAID object keeps its empty PARENTKEY.
                        if (parentKey == null || parentKey.toString().equalsIgnoreCase("NULL")) {
                            String diskID = diskRow.get("MOID").toString();
                            String parentId = diskIDParentIDMap.getOrDefault(diskID, null);
                            if (parentId == null) {
                                diskEntries.deleteRow(diskRow); // for orphan device.
                            } else if (moData.containsKey(parentId)) {
                                String parentName = moData.get(parentId);
                                diskRow.set("PARENTKEY", parentName);
                                diskEntries.updateRow(diskRow);
                            }
                        }
                    }
                    // One write stores both the deleted orphan rows and the parent keys set on the
                    // DataObject.
                    DataAccess.update(diskEntries);
                }
            }
            // These updates run after the disk work, so an exception there, caught below, means
            // none of them are written.
            if (parentKeyToBeUpdated.isEmpty() == false) {
                for (String moName : parentKeyToBeUpdated.keySet()) {
                    // Each queued object gets its own UpdateQuery that sets PARENTKEY on the row
                    // whose NAME matches moName.
                    UpdateQuery raidUpdate = new UpdateQueryImpl("ManagedObject");
                    raidUpdate.setUpdateColumn("PARENTKEY", parentKeyToBeUpdated.get(moName));
                    Criteria raidCrit = new Criteria(new Column("ManagedObject", "NAME"), moName,
                            0);
                    raidUpdate.setCriteria(raidCrit);
                    DataAccess.update(raidUpdate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps MOID, read as a long and stored as its decimal string, to NAME for each ManagedObject
     * joined by NAME to an OpManagerObject of category RAID; on failure the error is logged and
     * the entries read so far are returned.
     */
    private HashMap<String, String> getMOData() {
        HashMap<String, String> idNameMap = new HashMap<>();
        String query = "SELECT ManagedObject.MOID,ManagedObject.NAME from ManagedObject "
                + "INNER JOIN OpManagerObject ON (ManagedObject.NAME = OpManagerObject.NAME) "
                + "WHERE OpManagerObject.CATEGORY='RAID';";
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            stmt = DBConnection.getInstance().getStatement();
            resultSet = stmt.executeQuery(query);
            while (resultSet.next()) {
                idNameMap.put(String.valueOf(resultSet.getLong(1)), resultSet.getString(2));
            }
        } catch (Exception ex) {
            OpManagerLogger
                    .printLog(1, "[UpdateStorageParentKey] [getMOData] Exception while getting MOData " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return idNameMap;
    }

    /**
     * Selects NAME, OWNERNAME, PARENTKEY, TYPE and MOID from ManagedObject, filtered on TYPE
     * against componentTypes; callers read the result as ManagedObject rows.
     */
    private DataObject getStorageComponents(String[] componentTypes) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
        sq.addSelectColumn(new Column("ManagedObject", "NAME"));
        sq.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
        sq.addSelectColumn(new Column("ManagedObject", "PARENTKEY"));
        sq.addSelectColumn(new Column("ManagedObject", "TYPE"));
        sq.addSelectColumn(new Column("ManagedObject", "MOID"));
        Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), componentTypes, 8);
        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * Returns DISK_ID to PARENT_ID for each SANDiskDrive row as strings; if two rows share a
     * DISK_ID the later one wins, and failures propagate to executeUpdate.
     */
    private HashMap<String, String> getParentId() throws DataAccessException {
        HashMap<String, String> diskIdvsParentIdMap = new HashMap<String, String>();
        if (diskIdvsParentIdMap != null && diskIdvsParentIdMap.isEmpty()) {
            SelectQuery query = new SelectQueryImpl(new Table("SANDiskDrive"));
            query.addSelectColumn(new Column("SANDiskDrive", "DISK_ID"));
            query.addSelectColumn(new Column("SANDiskDrive", "PARENT_ID"));
            DataObject diskParentIds = DataAccess.get(query);
            for (Iterator ids = diskParentIds.getRows("SANDiskDrive"); ids.hasNext();) {
                Row id = (Row) ids.next();
                diskIdvsParentIdMap.put(id.get("DISK_ID").toString(), id.get("PARENT_ID").toString());
            }
        }
        return diskIdvsParentIdMap;
    }

    /**
     * Lists names of OpManagerObject entries in category RAID, FCSwitch or TapeLibrary; if the
     * query fails the list comes back empty and no child row is then matched to a device.
     */
    private List<String> getStorageDevices() {
        ResultSet rs = null;
        Statement stmt = null;
        List<String> storageDevice = new ArrayList<>();
        try {
            stmt = DBConnection.getInstance().getStatement();
            String opmSelectQuery = "SELECT NAME FROM OpManagerObject WHERE CATEGORY IN ('RAID','FCSwitch','TapeLibrary');";
            rs = stmt.executeQuery(opmSelectQuery);
            while (rs.next()) {
                storageDevice.add(rs.getString("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception se) {
                    se.printStackTrace();
                }
            }
        }
        return storageDevice;
    }

    public void executeRevert(Hashtable args) {
    }
}
