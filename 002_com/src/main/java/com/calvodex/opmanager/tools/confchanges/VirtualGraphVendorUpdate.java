/*
 * Migration step that links existing VMware and Xen graphs to a vendor and a subcategory, and adds
 * four VMware datastore graphs. On update it first looks up the vendor ids for the ESXServer and
 * XenServer device packages and the protocol ids for VIWebService and XenService. For each vendor
 * and protocol pair where both ids were found, it fills in missing vendor and subcategory rows for
 * the graphs on that protocol. The VMware pass also inserts the datastore graphs with all their
 * child rows. Revert removes those four graphs by name, and the lookup helpers return null when
 * nothing matches, which sends a pass into its skip branch.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Has no fields, so each call works only from the database state it reads at that moment.
 */
public class VirtualGraphVendorUpdate implements DBMigrationIfc {

    /**
     * All four lookups run first inside the outer try, so an exception in any of them skips both
     * passes. Exceptions raised inside a pass are caught per call, so a failing call does not stop
     * the calls after it.
     */
    @Override
    public void executeUpdate(Hashtable hash) {
        try {
            Long vmwareVendorId = getTemplateVendorId("ESXServer");
            Long viwebProtoId = getProtocolIdForProtoName("VIWebService");
            Long xenVendorId = getTemplateVendorId("XenServer");
            Long xenProtoId = getProtocolIdForProtoName("XenService");
            // Both ids must be non-null; if either lookup found no row, the whole VMware pass,
            // including the datastore insert, is skipped and only an error is logged.
            if(viwebProtoId == null || vmwareVendorId == null){
                VirtualLogger.printErr(1, "No graphs related to VMware are updated in VENDORGRAPHDETAILS and VENDORSUBCATEGORYDETAILS as entries found for VIWebService Protocol and VMware Vendor are improper.. ProtocolId : "+viwebProtoId+
                                          " VendorId : "+vmwareVendorId, null);
            }else{
                try{
                     // Kept in its own try block so the datastore insert below still runs when
                     // this subcategory fill-in throws.
                     updateGraphsRelatedUpdates(vmwareVendorId, viwebProtoId);
                }catch(Exception ee){ 
                    ee.printStackTrace();
                }
                try{
                    // Runs after the fill-in, so the fill-in's query does not include the four
                    // datastore graphs added here.
                    insertDatastoreGraphs(vmwareVendorId, viwebProtoId);
                }catch(Exception ee){
                    ee.printStackTrace(); // NO I18n
                }
            }
            // Xen gets only the vendor and subcategory fill-in; no datastore graphs are added for
            // it.
            if((xenVendorId == null) || (xenProtoId == null)){
                VirtualLogger.printErr(1, "No graphs related to Citrix are updated in VENDORGRAPHDETAILS and VENDORSUBCATEGORYDETAILS as entries found for XenService Protocol and Citrix Vendor are improper.."+
                                          " ProtocolId : "+xenProtoId+" VendorId : "+xenVendorId, null);
            }else{
                try{
                    updateGraphsRelatedUpdates(xenVendorId, xenProtoId);
                }catch(Exception ee){ 
                    ee.printStackTrace();
                }
            }
           
        }catch(Exception eee){
            eee.printStackTrace();
        }
    }
    
    /**
     * Undoes only the datastore insert; vendor and subcategory rows added by
     * updateGraphsRelatedUpdates stay in place.
     */
    @Override
    public void executeRevert(Hashtable hash) {
        deleteVMwareDatastoreGraphs();
    }
 
    /**
     * For getting Graphs already added and assign them with Subcategory and Vendor information
    */
    private boolean updateGraphsRelatedUpdates(Long vendorId, Long vendorProtoId) throws Exception{
            
        // Reads the graphs matched on PROTOCOLID against the given protocol id, with their
        // VENDORGRAPHDETAILS and VENDORSUBCATEGORYDETAILS rows joined on GRAPHID. Everything goes
        // into one DataObject, so new rows can be added to it and written back in a single update.
        SelectQuery selQ = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        selQ.addSelectColumn(new Column("GRAPHDETAILS","*"));
        selQ.addSelectColumn(new Column("VENDORGRAPHDETAILS", "*"));
        selQ.addSelectColumn(new Column("VENDORSUBCATEGORYDETAILS", "*"));
        Criteria crit = new Criteria(new Column("GRAPHDETAILS", "PROTOCOLID"), vendorProtoId , 0);
        selQ.setCriteria(crit);
        selQ.addJoin(new Join("GRAPHDETAILS", "VENDORGRAPHDETAILS", new String[] { "GRAPHID" }, new String[] { "GRAPHID" }, 1));
        selQ.addJoin(new Join("GRAPHDETAILS", "VENDORSUBCATEGORYDETAILS", new String[] { "GRAPHID" }, new String[] { "GRAPHID" }, 1));
        DataObject dObj = DataAccess.get(selQ);
        if(dObj != null && !dObj.isEmpty()){
            // Set as soon as any row is added; it decides whether DataAccess.update runs and what
            // the method returns.
            boolean toBeUpdated = Boolean.FALSE;
            Iterator doIter = dObj.getRows("GRAPHDETAILS");
            while(doIter.hasNext()){
                Row doRow = (Row)doIter.next();                
                String graphName = (String)doRow.get("GRAPHNAME");
                // Looks up the VENDORGRAPHDETAILS row tied to this graph row in the fetched
                // object. A null result means the graph has no vendor link yet, so one is created
                // with the given vendorId.
                Row vendorGraphRow = dObj.getRow("VENDORGRAPHDETAILS", doRow);
                if(vendorGraphRow == null){
                    Row r1 = new Row("VENDORGRAPHDETAILS");
                    r1.set("VENDORID", vendorId);
                    r1.set("GRAPHID", (Long)doRow.get("GRAPHID"));
                    if(toBeUpdated == Boolean.FALSE){
                        toBeUpdated = Boolean.TRUE;
                    }
                    dObj.addRow(r1);
                }
                // The subcategory comes from a substring of the graph name, checked in this order:
                // VMware-host, VMware-vm, Xen-host, Xen-vm. For example, a name containing
                // "VMware-vm" gets "VMware-VM Monitors". A name matching none of them gets no
                // subcategory row, and this step adds nothing for it. The choice depends only on
                // the name, not on vendorId.
                Row vendorCategoryRow = dObj.getRow("VENDORSUBCATEGORYDETAILS", doRow);
                if(vendorCategoryRow == null){
                    Row r2 = new Row("VENDORSUBCATEGORYDETAILS");
                    if(graphName.indexOf("VMware-host") != -1){
                        r2.set("SUBCATEGORYNAME", "VMware-Host Monitors");
                        r2.set("GRAPHID", (Long)doRow.get("GRAPHID"));
                        if(toBeUpdated == Boolean.FALSE){
                            toBeUpdated = Boolean.TRUE;
                        }
                            dObj.addRow(r2);
                    }else if(graphName.indexOf("VMware-vm") != -1){
                        r2.set("SUBCATEGORYNAME", "VMware-VM Monitors");
                        r2.set("GRAPHID", (Long)doRow.get("GRAPHID"));
                        if(toBeUpdated == Boolean.FALSE){
                            toBeUpdated = Boolean.TRUE;
                        }
                        dObj.addRow(r2);
                    }else if(graphName.indexOf("Xen-host") != -1){
                        r2.set("SUBCATEGORYNAME", "Xen-Host Monitors");
                        r2.set("GRAPHID", (Long)doRow.get("GRAPHID"));
                        if(toBeUpdated == Boolean.FALSE){
                            toBeUpdated = Boolean.TRUE;
                        }
                        dObj.addRow(r2);   
                    }else if(graphName.indexOf("Xen-vm") != -1){
                        r2.set("SUBCATEGORYNAME", "Xen-VM Monitors");
                        r2.set("GRAPHID", (Long)doRow.get("GRAPHID"));
                        if(toBeUpdated == Boolean.FALSE){
                            toBeUpdated = Boolean.TRUE;
                        }
                        dObj.addRow(r2);   
                    }                
                }
            }
            // Returns true only when at least one row was added in this call. It returns false
            // when every graph already had both rows, so running the migration again writes
            // nothing.
            if(toBeUpdated){
                DataAccess.update(dObj);
                VirtualLogger.printLog(1, "Updated the graphs related to vendor with id "+vendorId+" are updated with VENDORGRAPHDETAILS and VENDORSUBCATEGORYDETAILS...");
                return Boolean.TRUE;
            }else{
                VirtualLogger.printLog(1, "All the graphs related to vendor with id "+vendorId+" are already updated with VENDORGRAPHDETAILS and VENDORSUBCATEGORYDETAILS...");
                return Boolean.FALSE;
            }
        }else{
            // No graphs were found for the protocol, so nothing is written and false is returned.
            VirtualLogger.printErr(1, "No graphs related to vendor with id "+vendorId+" are available to be updated in VENDORGRAPHDETAILS and VENDORSUBCATEGORYDETAILS..", null);
            return Boolean.FALSE;
        }
    }

    /**
     * Adds the VMware datastore graphs (free space, read IOPs, write IOPs, throughput usage)
     * with their vendor, subcategory, user property and poll data template entries.
     */
    private boolean insertDatastoreGraphs(Long vendorId, Long vendorProtoId) throws Exception{
        // Guard query: it selects graphs matched on the four datastore names, together with the
        // subcategory name "VMware-Datastore Monitors", joined to all four child tables. Any
        // returned row means the graphs were added earlier, and the method returns false without
        // inserting.
        SelectQuery selQ = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        selQ.addSelectColumn(new Column("GRAPHDETAILS","*"));
        selQ.addSelectColumn(new Column("VENDORGRAPHDETAILS", "*"));
        selQ.addSelectColumn(new Column("VENDORSUBCATEGORYDETAILS", "*"));
        selQ.addSelectColumn(new Column("GRAPHUSERPROPS", "*"));
        selQ.addSelectColumn(new Column("POLLDATATEMPLATE", "*"));
        
        Criteria crit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), new String[]{"VMware-datastoreSummaryFreeSpace", "VMware-datastoreReadIops", 
                                                                                               "VMware-datastoreWriteIops", "VMware-datastoreThroughputUsageAvg"}, 8)
                                        .and(new Column("VENDORSUBCATEGORYDETAILS","SUBCATEGORYNAME"), "VMware-Datastore Monitors", 0);
        selQ.setCriteria(crit);
        selQ.addJoin(new Join("GRAPHDETAILS", "VENDORGRAPHDETAILS", new String[] { "GRAPHID" }, new String[] { "GRAPHID" }, 2));
        selQ.addJoin(new Join("GRAPHDETAILS", "VENDORSUBCATEGORYDETAILS", new String[] { "GRAPHID" }, new String[] { "GRAPHID" }, 2));
        selQ.addJoin(new Join("GRAPHDETAILS", "GRAPHUSERPROPS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
        selQ.addJoin(new Join("GRAPHDETAILS", "POLLDATATEMPLATE", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
        DataObject dObj = DataAccess.get(selQ);
        if(!dObj.isEmpty()){
            VirtualLogger.printErr(1, "Datastore related graph related entries already added", null);
            return Boolean.FALSE;
        }
        // Maps graph type names to GRAPHTYPEID for "multiple" and "node". Properties is a
        // Hashtable, so if a type row is missing, a null value passed to put throws
        // NullPointerException before anything is written.
        Properties graphtypes = new Properties();
        SelectQuery selQ1 = new SelectQueryImpl(new Table("GRAPHTYPE"));
        selQ1.addSelectColumn(new Column("GRAPHTYPE", "*"));
        Criteria crit1 = new Criteria(new Column("GRAPHTYPE", "GRAPHTYPENAME"), new String[]{"multiple", "node"}, 8);
        selQ1.setCriteria(crit1);
        DataObject dObj1 = DataAccess.get(selQ1);
        Iterator itr = dObj1.getRows("GRAPHTYPE");
        while(itr.hasNext()){
            Row r1 = (Row)itr.next();
            graphtypes.put((String)r1.get("GRAPHTYPENAME"), (Long)r1.get("GRAPHTYPEID"));
        }
        // Keyed by graph name, each entry holds the display name, description, y-axis text, poll
        // OID and graph type. Free space uses the "node" type, and the other three graphs use
        // "multiple".
        Map<String, Properties> dsGraphs = new HashMap<String, Properties>();
        Properties graphProps = new Properties();
        graphProps.put("displayname", "Datastore Free Space");//No I18N
        graphProps.put("description", "VMware Datastore Freespace Monitor");//No I18N
        graphProps.put("yaxistext", "Number");//No I18N
        graphProps.put("oid", "datastore.summary.freeSpace");//No I18N
        graphProps.put("graphtypeid", graphtypes.get("node"));//No I18N
        dsGraphs.put("VMware-datastoreSummaryFreeSpace", graphProps);//No I18N

        Properties graphProps2 = new Properties();
        graphProps2.put("displayname", "Datastore Read IOPs");//No I18N
        graphProps2.put("description", "Average number of read commands issued per second to the datastore during the collection interval.");//No I18N
        graphProps2.put("yaxistext", "Number");//No I18N
        graphProps2.put("oid", "datastore.numberReadAveraged.average");//No I18N
        graphProps2.put("graphtypeid", graphtypes.get("multiple"));//No I18N
        dsGraphs.put("VMware-datastoreReadIops", graphProps2);//No I18N

        Properties graphProps3 = new Properties();
        graphProps3.put("displayname", "Datastore Write IOPs");//No I18N
        graphProps3.put("description", "Average number of write commands issued per second to the datastore during the collection interval");//No I18N
        graphProps3.put("yaxistext", "Number");//No I18N
        graphProps3.put("oid", "datastore.numberWriteAveraged.average");//No I18N
        graphProps3.put("graphtypeid", graphtypes.get("multiple"));//No I18N
        dsGraphs.put("VMware-datastoreWriteIops", graphProps3);//No I18N
        
        Properties graphProps4 = new Properties();
        graphProps4.put("displayname", "Datastore Throughput Usage");//No I18N
        graphProps4.put("description", "The current bandwidth usage for the datastore or LUN.");//No I18N
        graphProps4.put("yaxistext", "kBps");//No I18N
        graphProps4.put("oid", "datastore.throughput.usage.average");//No I18N
        graphProps4.put("graphtypeid", graphtypes.get("multiple"));//No I18N
        dsGraphs.put("VMware-datastoreThroughputUsageAvg", graphProps4);//No I18N
        
        // For each graph, one GRAPHDETAILS row and six child rows go in: one vendor row, one
        // subcategory row, three user property rows and one poll template row. That makes 4 × 7 =
        // 28 rows, added in a single DataAccess.add call.
        DataObject inObj = new WritableDataObject();
        // HashMap iteration order is not fixed, so the order in which the graphs are added to
        // inObj can vary between runs.
        Iterator iter = dsGraphs.keySet().iterator();
        while(iter.hasNext()){
            String graphName = (String)iter.next();
            Properties temp = dsGraphs.get(graphName);
            Row grDet = new Row("GRAPHDETAILS");
            grDet.set("GRAPHNAME", graphName);
            // The graph row and its poll template row below both use the same vendorProtoId, the
            // VIWebService id passed from executeUpdate.
            grDet.set("PROTOCOLID", vendorProtoId);
            grDet.set("DESCRIPTION", temp.get("description"));
            grDet.set("YAXISTEXT", temp.get("yaxistext"));
            grDet.set("DISPLAYNAME", temp.get("displayname"));
            grDet.set("GRAPHTYPEID", temp.get("graphtypeid"));
            inObj.addRow(grDet);

            // Each child row copies GRAPHID from grDet, read only after grDet was added to inObj.
            // The loop itself never sets GRAPHID on grDet.
            Row vendorDet = new Row("VENDORGRAPHDETAILS");
            vendorDet.set("GRAPHID", grDet.get("GRAPHID"));
            vendorDet.set("VENDORID", vendorId);
            inObj.addRow(vendorDet);

            Row vendorSubCategory = new Row("VENDORSUBCATEGORYDETAILS");
            vendorSubCategory.set("GRAPHID", grDet.get("GRAPHID"));
            // This subcategory name is the same value the guard query above filters on, so after a
            // successful insert the next run finds rows and skips the insert.
            vendorSubCategory.set("SUBCATEGORYNAME", "VMware-Datastore Monitors");
            inObj.addRow(vendorSubCategory);

            // Every graph gets three GRAPHUSERPROPS rows: COMMUNITY and GROUPNAME have the same
            // values for all four graphs, and POLICYNAME is set to the graph's own name.
            Row graphUserProps = new Row("GRAPHUSERPROPS");
            graphUserProps.set("GRAPHID", grDet.get("GRAPHID"));
            graphUserProps.set("PROPNAME", "COMMUNITY");
            graphUserProps.set("PROPVALUE", "Datastore");
            inObj.addRow(graphUserProps);

            Row graphUserProps1 = new Row("GRAPHUSERPROPS");
            graphUserProps1.set("GRAPHID", grDet.get("GRAPHID"));
            graphUserProps1.set("PROPNAME", "GROUPNAME");
            graphUserProps1.set("PROPVALUE", "default");
            inObj.addRow(graphUserProps1);

            Row graphUserProps2 = new Row("GRAPHUSERPROPS");
            graphUserProps2.set("GRAPHID", grDet.get("GRAPHID"));
            graphUserProps2.set("PROPNAME", "POLICYNAME");
            graphUserProps2.set("PROPVALUE", graphName);
            inObj.addRow(graphUserProps2);

            Row pdTemplate = new Row("POLLDATATEMPLATE");
            pdTemplate.set("GRAPHID", grDet.get("GRAPHID"));
            pdTemplate.set("OID", temp.get("oid"));
            // Every datastore graph gets the same TIMEINTERVAL of 900; only OID differs between
            // the four poll templates.
            pdTemplate.set("TIMEINTERVAL", 900);
            pdTemplate.set("PROTOCOLID", vendorProtoId);
            inObj.addRow(pdTemplate);
        }
        DataAccess.add(inObj);
        VirtualLogger.printLog(1, "All VMware-Datastore Graphs are added successfully");
        return Boolean.TRUE;
    }

    /**
     * Deletes GRAPHDETAILS rows matched on the same four names that insertDatastoreGraphs adds. If
     * the delete throws, it prints the stack trace and returns false instead of passing the
     * exception up.
     */
    private Boolean deleteVMwareDatastoreGraphs(){
        try{
            Criteria delCriteria = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), new String[]{"VMware-datastoreSummaryFreeSpace", "VMware-datastoreReadIops", 
                                                                                               "VMware-datastoreWriteIops", "VMware-datastoreThroughputUsageAvg"}, 8);
            DataAccess.delete(delCriteria);
            return Boolean.TRUE;
        }catch(Exception e){
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }
    
    /**
     * Reads DevicePackage rows matched on DEVICETYPE against tempName, joined on DEVICETYPEID to
     * DevicePackageToVendor. It returns VENDORID from the first DevicePackageToVendor row the
     * iterator gives, or null when no row comes back. No sort is set, so when several vendor rows
     * exist the query does not fix which one comes first.
     */
    private Long getTemplateVendorId(String tempName) throws Exception{
        Long toRetn = null ;
        SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
        sq.addSelectColumn(new Column("DevicePackage", "*"));
        sq.addSelectColumn(new Column("DevicePackageToVendor", "*"));
        Criteria crit = new Criteria(new Column("DevicePackage", "DEVICETYPE"), tempName, 0);
        sq.setCriteria(crit);
        sq.addJoin(new Join("DevicePackage", "DevicePackageToVendor", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 2));
        DataObject dObj = DataAccess.get(sq);

        if(dObj != null && !dObj.isEmpty()){
            Iterator doIter = dObj.getRows("DevicePackageToVendor");
            if(doIter.hasNext()){
                Row doRow = (Row)doIter.next();
                toRetn = (Long)doRow.get("VENDORID");
            }
            return toRetn;
        }
        return toRetn;
    }
    
    /**
     * Returns PROTOCOLID from the first PROTOCOLDETAILS row matched on PROTOCOLNAME, or null when
     * none is found. A null result makes executeUpdate skip the pass for that vendor.
     */
    private Long getProtocolIdForProtoName(String protoName) throws Exception{
        Long toRetn = null;
        SelectQuery sq = new SelectQueryImpl(new Table("PROTOCOLDETAILS"));
        sq.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
        Criteria crit = new Criteria(new Column("PROTOCOLDETAILS", "PROTOCOLNAME"), protoName, 0);
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        if(dObj != null && !dObj.isEmpty()){
            Iterator doIter = dObj.getRows("PROTOCOLDETAILS");
            if(doIter.hasNext()){
                Row doRow = (Row)doIter.next();
                toRetn = (Long)doRow.get("PROTOCOLID");
            }
            return toRetn;
        }
        return toRetn;
    }
}
