/*
 * Moves device data from the vendor named "Foundry" to the vendor "Foundry Networks, Inc." and
 * trims device-type sysOID mappings, using the persistence layer's query and DataAccess API. When
 * the Foundry vendor exists, three steps run in order: its graph links are copied to the other
 * vendor, device package and managed object links are repointed, and the Foundry vendor row is
 * deleted. After that, all sysOID mappings of the Alcatel device type and three specific Cabletron
 * sysOIDs are removed. Every step runs inside one try block, so the first exception ends the run
 * and skips all later steps.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.DevicePackageUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class NewDeviceTemplateChanges implements DBMigrationIfc
{
	@Override
	public void executeUpdate(Hashtable hash) {
		
            try {
                Long foundryID = getVendorID("Foundry");
                Long foundryNetworksID = getVendorID("Foundry Networks, Inc.");
               
                // The merge steps run only when a Foundry vendor row is found; the sysOID
                // deletions below run either way.
                if (foundryID != null) {
                    insertFoundryNetworksMonitors(foundryID, foundryNetworksID);    // insert all foundry monitors for Foundry Networks, Inc.                   
                    updateDeviceTypeToSysoid(foundryID, foundryNetworksID);         // update Foundry vendorid to Foundry Networks, Inc.
                    // Deleting comes last because the two calls above still read the Foundry
                    // vendor's graph rows and rewrite rows that carry its vendor ID.
                    delFoundryVendorID(foundryID);                                  // delete Foundry vendorid.
                }
                delAlcatelSysoids();        //delete Alcatel sysoids.
                delCabletronSysoids();      //delete Cabletron sysoids.

            }       
            catch(Exception ex) {
		ex.printStackTrace();
            }
	}
	
        /**
         * Adds one VENDORGRAPHDETAILS row per Foundry graph, pairing each graph ID with fNID, and
         * writes them all in a single DataAccess.add call.
         */
        private void insertFoundryNetworksMonitors(Long fID, Long fNID) throws Exception {
            
            ArrayList foundryGraph = new ArrayList();
            foundryGraph = getFoundryNetworksGraphs(fID);
        
            DataObject vendorSubDO = DataAccess.constructDataObject();
		
		for(int j=0;j< foundryGraph.size(); j++){
                    
                    Long graphID = (Long)foundryGraph.get(j);
                    Row vendorSubRow   = new Row("VENDORGRAPHDETAILS");
                    vendorSubRow.set("VENDORID", fNID);
                    vendorSubRow.set("GRAPHID", graphID);
                    vendorSubDO.addRow(vendorSubRow);
                
                }
                DataAccess.add(vendorSubDO);    
        }
        
        /**
         * Looks up VENDORDETAILS by NAME and returns the first row's VENDORID, or null when no
         * vendor has that name.
         */
        private Long getVendorID(String venName) throws Exception {
            
            SelectQuery foundryQuery = new SelectQueryImpl(new Table("VENDORDETAILS"));
            foundryQuery.addSelectColumn(new Column("VENDORDETAILS","*"));
            
            Criteria foundryCriteria = new Criteria(new Column("VENDORDETAILS","NAME"),venName,0);
            foundryQuery.setCriteria(foundryCriteria);
            
            DataObject foundryDO = DataAccess.get(foundryQuery);                                         
            if(foundryDO.isEmpty()) {
                return null;
            }
            else {
                Long foundID = (Long)foundryDO.getFirstValue("VENDORDETAILS", "VENDORID");
                return foundID;
            }       
        }
        
        /**
         * Collects the GRAPHID of each VENDORGRAPHDETAILS row for the given vendor; the query
         * joins VENDORDETAILS on VENDORID.
         */
        private ArrayList getFoundryNetworksGraphs(Long vendorID) throws Exception {
                
                ArrayList foundryGraphs = new ArrayList();
                SelectQuery sq = new SelectQueryImpl(new Table("VENDORGRAPHDETAILS"));
                
                sq.addSelectColumn(new Column("VENDORGRAPHDETAILS","*"));
                sq.addSelectColumn(new Column("VENDORDETAILS","*"));
                sq.addJoin(new Join("VENDORGRAPHDETAILS", "VENDORDETAILS", new String[]{"VENDORID"}, new String[]{"VENDORID"},  2));
                Criteria venCriteria = new Criteria(new Column("VENDORGRAPHDETAILS","VENDORID"), vendorID, 0);
                sq.setCriteria(venCriteria);
                
                DataObject venDO = DataAccess.get(sq);
                Iterator rowData = venDO.getRows("VENDORGRAPHDETAILS");
                while(rowData.hasNext()){
                        Properties prp = new Properties();
                        Row row = (Row)rowData.next();
                        prp = DevicePackageUtil.getInstance().populateGraphInfo(row);
			Long graphid = (Long)row.get("GRAPHID");
			foundryGraphs.add(graphid);
		}
                return foundryGraphs;
        }
	
	/**
	 * Two updates: the device package links of the Foundry device type, and the managed-object
	 * links of vendor fID, both get VENDORID fNetID.
	 */
	private void updateDeviceTypeToSysoid(Long fID, Long fNetID) throws Exception {
            
            // The device type is found through the DEVICETYPE name and not through a vendor ID, so
            // this step relies on a DevicePackage row named Foundry.
            Long devTypeid = getDeviceTypeid("Foundry");
	    UpdateQuery dttsupdate = new UpdateQueryImpl("DevicePackageToVendor");
		dttsupdate.setUpdateColumn("VENDORID",fNetID);
		Criteria updateCriteria = new Criteria(new Column("DevicePackageToVendor","DEVICETYPEID"),devTypeid,0);
		dttsupdate.setCriteria(updateCriteria);
		DataAccess.update(dttsupdate);
                
	    UpdateQuery moidupdate = new UpdateQueryImpl("MANAGEDOBJECTTOVENDOR");
        	moidupdate.setUpdateColumn("VENDORID",fNetID);
        	Criteria moidCriteria = new Criteria(new Column("MANAGEDOBJECTTOVENDOR","VENDORID"),fID,0);
	    	moidupdate.setCriteria(moidCriteria);
	    	DataAccess.update(moidupdate);

	}
        
        /**
         * Removes only the three listed sysOIDs from the Cabletron device type; its other mappings
         * stay.
         */
        private void delCabletronSysoids() throws Exception {    
            Long cabID = getDeviceTypeid("Cabletron");
            Criteria deleteCriteria = new Criteria(new Column("DeviceTypeToSysOID","DEVICETYPEID"), cabID, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(new Column("DeviceTypeToSysOID","SYSOID"),new String[]{".1.3.6.1.4.1.52.3.9.20.2.16",".1.3.6.1.4.1.52.3.9.20.2.4",".1.3.6.1.4.1.52.3.9.20.2.8"}, 9));
            DataAccess.delete(deleteCriteria);
        }
        
        private void delAlcatelSysoids() throws Exception {    
            // Each sysOID mapping of the Alcatel device type is deleted.
            Long alcatelID = getDeviceTypeid("Alcatel");
            Criteria deleteCriteria = new Criteria(new Column("DeviceTypeToSysOID","DEVICETYPEID"), alcatelID, 0);
            DataAccess.delete(deleteCriteria);
        }
        
        /**
         * Reads DevicePackage by its DEVICETYPE column and returns the first DEVICETYPEID.
         */
        private Long getDeviceTypeid(String venName) throws Exception {
            
            SelectQuery devTypeQuery = new SelectQueryImpl(new Table("DevicePackage"));
            devTypeQuery.addSelectColumn(new Column("DevicePackage","*"));
            
            Criteria stdCriteria = new Criteria(new Column("DevicePackage","DEVICETYPE"),venName,0);
            devTypeQuery.setCriteria(stdCriteria);
            
            DataObject devTypeDO = DataAccess.get(devTypeQuery);                                         
            Long devTypeID = (Long)devTypeDO.getFirstValue("DevicePackage", "DEVICETYPEID");
            return devTypeID;
        }
        
        private void delFoundryVendorID(Long venID) throws Exception {    
            Criteria deleteCriteria = new Criteria(new Column("VENDORDETAILS","VENDORID"), venID, 0);
            DataAccess.delete(deleteCriteria);
        }
	
	/**
	 * Nothing is undone on revert.
	 */
	@Override
	public void executeRevert(Hashtable hash) {}
}
