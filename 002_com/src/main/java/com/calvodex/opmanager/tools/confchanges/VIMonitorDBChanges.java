/*
 * Migrates the virtualization monitor tables forward and back. executeUpdate first deletes
 * orphaned rows in VIEntity, VIEntityMOMap, VMProperties and VHostProps and resets the
 * ManagedObject, OpManagerObject and PolledData rows tied to them. It then links the child tables
 * to VIEntity and moves VICredential rows into CredentialManager through a new VICredentialMap
 * table. executeRevert drops those keys and the trigger and rebuilds the old credential columns.
 * Every statement runs through executeQueryList, retrieveFromDB or getTrigger, each of which takes
 * its own Statement from the shared DBConnection instance.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class VIMonitorDBChanges implements DBMigrationIfc {

    @Override
    public void executeUpdate(Hashtable hash) {
        // The cleanup must run before createFKs, because adding a foreign key fails while rows
        // that break it remain.
        cleanStales();
        createFKs();
        //updating old credentials to new credential design
        updateToNewCredentialDesign();
    }

    @Override
    public void executeRevert(Hashtable hash) {

        // Statements run in list order. On non-MySQL databases the trigger drop is queued ahead of
        // the three key drops.
        List<String> altrDropLst = new ArrayList<>();

        String viEMOAltrDrop = null, viHPAltrDrop = null, viVMAltrDrop = null;

        // Any database type other than MYSQL takes the second branch, which uses T-SQL style
        // syntax (drop trigger, the DELETED pseudo-table, sp_helptext). The same test is repeated
        // in each method.
        boolean isMySQL = (DBConnection.getInstance().getDatabaseType()).equalsIgnoreCase("MYSQL");
        if(isMySQL)
        {
            viEMOAltrDrop = "ALTER TABLE VIEntityMOMap DROP FOREIGN KEY VIEntityMOMap_FK1;";
            viHPAltrDrop = "ALTER TABLE VHostProps DROP FOREIGN KEY VHostProps_FK1;";
            viVMAltrDrop = "ALTER TABLE VMProperties DROP FOREIGN KEY VMProperties_FK2;";

        }
        else
        {
            String dropVITrigger = "drop trigger VIEntity_Trigger;";
            altrDropLst.add(dropVITrigger);

            viEMOAltrDrop = "alter table VIEntityMOMap drop VIEntityMOMap_FK1;";
            viHPAltrDrop = "alter table VHostProps drop VHostProps_FK1;";
            viVMAltrDrop = "alter table VMProperties drop VMProperties_FK2;";
        }

        altrDropLst.add(viEMOAltrDrop);
        altrDropLst.add(viHPAltrDrop);
        altrDropLst.add(viVMAltrDrop);

        // A failing drop is only logged and the rest still run. The credential revert always
        // follows, whatever the result.
        executeQueryList(altrDropLst);

        revertToOldCredentialDesign();

    }

    private void createFKs()
    {
        boolean isMySQL = DBConnection.getInstance().getDatabaseType().equalsIgnoreCase("MYSQL");
        if(isMySQL)
        {
            // With ON DELETE CASCADE, deleting a VIEntity row also removes its rows in
            // VIEntityMOMap, VHostProps and VMProperties. That is why MySQL needs no trigger.
            String viEMOAltrAdd = "Alter TABLE VIEntityMOMap add CONSTRAINT VIEntityMOMap_FK1 FOREIGN KEY (ENTITY_ID) REFERENCES VIEntity(ENTITY_ID) ON DELETE CASCADE;";
            String viHPAltrAdd = "Alter TABLE VHostProps add CONSTRAINT VHostProps_FK1 FOREIGN KEY (VHOST_ID) REFERENCES VIEntity(ENTITY_ID) ON DELETE CASCADE;";
            String viVMAltrAdd = "Alter TABLE VMProperties add CONSTRAINT VMProperties_FK2 FOREIGN KEY (VM_ID) REFERENCES VIEntity(ENTITY_ID) ON DELETE CASCADE;";
            List<String> altrAddMySQLLst = new ArrayList<>();
            altrAddMySQLLst.add(viEMOAltrAdd);
            altrAddMySQLLst.add(viHPAltrAdd);
            altrAddMySQLLst.add(viVMAltrAdd);
            executeQueryList(altrAddMySQLLst);
        }
        else {
           // Non-MySQL databases get the same keys without cascade, plus a trigger that does the
           // cascading.
           createFKsAndTrigger();
        }
    }

    private void createFKsAndTrigger() {

        List<String> qryLst = new ArrayList<>();

        String viEMOAltr = "Alter TABLE VIEntityMOMap add CONSTRAINT VIEntityMOMap_FK1 FOREIGN KEY (ENTITY_ID) REFERENCES VIEntity(ENTITY_ID);";
        String viHPAltr = "Alter TABLE VHostProps add CONSTRAINT VHostProps_FK1 FOREIGN KEY (VHOST_ID) REFERENCES VIEntity(ENTITY_ID);";
        String viVMAltr = "Alter TABLE VMProperties add CONSTRAINT VMProperties_FK2 FOREIGN KEY (VM_ID) REFERENCES VIEntity(ENTITY_ID);";
        // The INSTEAD OF DELETE trigger replaces a delete on VIEntity. It deletes matching rows
        // from the three child tables first, then the VIEntity rows themselves. The children must
        // go first because the keys have no cascade here and would reject deleting a parent that
        // still has children.
        String viEntityTrigger = "create trigger VIEntity_Trigger on VIEntity instead of delete as begin delete from VIEntityMOMap where ENTITY_ID IN (select ENTITY_ID from DELETED) delete from VHostProps where VHOST_ID IN (select ENTITY_ID from DELETED) delete from VMProperties where VM_ID IN (select ENTITY_ID from DELETED) delete from VIEntity where ENTITY_ID IN (select ENTITY_ID from DELETED) end";

        qryLst.add(viEMOAltr);
        qryLst.add(viHPAltr);
        qryLst.add(viVMAltr);
        // The trigger is queued after the keys, so it is created only once they have been
        // attempted.
        qryLst.add(viEntityTrigger);

        executeQueryList(qryLst);

    }

    /**
     * The deletes form a chain. Entities with neither VM nor host properties go first. Then map
     * rows whose entity is gone, then entities left without a map row, then VM and host properties
     * whose entity is missing or has the other ENTITY_TYPE.
     */
    private void cleanStales() {

        List<String> stalesList = new ArrayList<>();


//VIEntity
        String vEDelQry = "delete from VIEntity where ENTITY_ID not in (select VM_ID from VMProperties) and ENTITY_ID not in (select VHOST_ID from VHostProps)";
        stalesList.add(vEDelQry);

//VIEntityMOMap
        String vEMODelQry = "delete from VIEntityMOMap where ENTITY_ID not in (select ENTITY_ID from VIEntity)";
        stalesList.add(vEMODelQry);

//VIEntity
        String vENotInEMODelQry = "delete from VIEntity where ENTITY_ID not in (select ENTITY_ID from VIEntityMOMap)";
        // This second VIEntity pass catches entities that have properties but no VIEntityMOMap
        // row. The first pass could not remove those.
        stalesList.add(vENotInEMODelQry);

//VMProperties
        String vMDelQry = "delete from VMProperties where VM_ID not in (select ENTITY_ID from VIEntity where ENTITY_TYPE='VirtualMachine')";
        // The ENTITY_TYPE filter also removes VMProperties rows whose VM_ID points at a HostSystem
        // entity.
        stalesList.add(vMDelQry);

//VHostProps
        String vHDelQry = "delete from VHostProps where VHOST_ID not in (select ENTITY_ID from VIEntity where ENTITY_TYPE='HostSystem')";
        stalesList.add(vHDelQry);

//ManagedObject
        String vMMOUPDQry = "update ManagedObject set parentkey=null where parentkey is not null and parentkey in (select NAME from OpManagerObject  where category='VirtualDevice') and MOID not in (select MO_ID from VIEntityMOMap)";
        // Objects with no VIEntityMOMap link are detached from any parent whose category is
        // VirtualDevice.
        stalesList.add(vMMOUPDQry);

//OpManagerObject
        String vOPMUPDQry = "update OpManagerObject set category='Server' where category='VirtualDevice' and name in (select name from ManagedObject where moid not in (select MO_ID from VIEntityMOMap))";
        // This must run before the PolledData updates below, which select by
        // category='VirtualDevice'. Devices reset here to Server therefore get their polls
        // switched or removed.
        stalesList.add(vOPMUPDQry);
//ManagedObject

        String vHMOUPDQry = "update ManagedObject set type='Unknown' where type='ESXServer' and moid not in (select MO_ID from VIEntityMOMap)";
        stalesList.add(vHMOUPDQry);
//defaultpoll- Virtual Device Poll

        String vStatsPDUPDQry = "update PolledData set POLICYNAME='OpManagerServerObjectStatusPoll' where POLICYNAME = 'OPMVirtualDeviceStatusPoll' and PARENTOBJ not in (select NAME from OpManagerObject where category='VirtualDevice')";
        // Polls whose parent is no longer a VirtualDevice fall back to the server status poll
        // instead of being deleted.
        stalesList.add(vStatsPDUPDQry);
//defaultpoll- Virtual Information Poll

        String vHPDDelQry = "delete from PolledData where protocol='VIWebService' and agent not in (select NAME from OpManagerObject where category='VirtualDevice')";
        stalesList.add(vHPDDelQry);
//defaultpoll-Virtual Stats Poll

        String vMPDDelQry = "delete from PolledData where community='"+VirtualizationUtil.vmcomprop.getProperty("VirtualMachine")+"' and PARENTOBJ not in (select VM_NAME from VMProperties)";
        stalesList.add(vMPDDelQry);

        ////////MultiCredential Manager///////////

//VIThreshold
        String vThrshDelQry = "delete from VIThreshold where MOID not in (select MO_ID from VIEntityMOMap)";
        stalesList.add(vThrshDelQry);
//VICredentials
        String vCredDelQry = "delete from VICredential where ENTITY_ID is NULL";
        // Credentials with no entity cannot be carried into the new design, so they are dropped
        // before updateToNewCredentialDesign reads VICredential.
        stalesList.add(vCredDelQry);

        ////////MultiCredential Manager///////////

        executeQueryList(stalesList);

    }

    /**
     * Gives each joined VICredential row its own new CredentialManager id, above every id already
     * used in either table. Schema changes run only after all data statements succeed.
     */
    private void updateToNewCredentialDesign(){
        //getting MaxID from CredentialManager table..
        long maxCredID=1;
        String maxCredIDQuery= "select MAX(CREDENTIALID) as MAXID from CredentialManager";
        List<Map> viCredMaxIDLst = retrieveFromDB(maxCredIDQuery);
        // MAX over an empty table returns one row holding NULL. retrieveFromDB leaves NULL values
        // out of the map, so MAXID is absent and maxCredID stays 1.
        if(viCredMaxIDLst!=null && !viCredMaxIDLst.isEmpty() && viCredMaxIDLst.get(0).get("MAXID") != null)
        {
            Map viCredMaxIDMap = viCredMaxIDLst.get(0);
            maxCredID = (long)viCredMaxIDMap.get("MAXID");
        }
        //getting the old credential details to a list..
        String viInfo = "select CRED_ID,CRED_NAME,vic.ENTITY_ID,USERNAME,PASSWORD,PROTOCOL,PORT,TIMEOUT,RETRIES,MO_ID from VICredential vic " +
                " join VIEntityMOMap viem on vic.ENTITY_ID=viem.ENTITY_ID";
        List<Map> viCredLst = retrieveFromDB(viInfo);
        // A null list means the join failed, for instance when CRED_NAME or ENTITY_ID no longer
        // exist. Nothing is changed in that case.
        if(viCredLst==null)
            return;

        if(viCredLst!=null && viCredLst.size()>0){

            long viMaxCredID=0;
            String viMaxCredIDQuery= "select MAX(CRED_ID) as MAXID from VICredential";
            List<Map> viCredMaxIDList = retrieveFromDB(viMaxCredIDQuery);
            // The larger of the two maxima becomes the starting point. For example,
            // CredentialManager max 5 and VICredential max 8 gives a start of 8, so the first new
            // id is 9.
            if(viCredMaxIDList!=null && !viCredMaxIDList.isEmpty())
            {
                Map viCredMaxIDMap = viCredMaxIDList.get(0);
                viMaxCredID = (long)viCredMaxIDMap.get("MAXID");
            }
            //max cred_id in VIcredential table may be greater than the cred_id in CredentialManager table, but not less..
            if(viMaxCredID>maxCredID)
                 maxCredID=viMaxCredID;
        }

        // Data statements are appended first and schema statements after them. insertCount marks
        // the split point.
        List <String> insrtQries = new ArrayList<>();

        //iterating and setting vi credential info to list..
        for(Map viCredInfo : viCredLst){
            Long credID = (Long)viCredInfo.get("CRED_ID");
            String credName = (String) viCredInfo.get("CRED_NAME");
            Long entityID = (Long)viCredInfo.get("ENTITY_ID");
            String userName = (String) viCredInfo.get("USERNAME");
            String password =(String) viCredInfo.get("PASSWORD");
            String protocol =(String) viCredInfo.get("PROTOCOL");
            Integer port =( Integer) viCredInfo.get("PORT");
            Integer timeout=(Integer) viCredInfo.get("TIMEOUT");
            Integer retries=(Integer) viCredInfo.get("RETRIES");
            Long moID = (Long)viCredInfo.get("MO_ID");

            //adding new credential for vcenter in CredentialManager.
            maxCredID+=1;
            // Each joined row takes the next id, so with maxCredID at 8 two rows get 9 and 10. The
            // name is escaped by escapeSqlValue, which doubles single quotes.
            String inserQry = "INSERT INTO CredentialManager VALUES(" +"'"+maxCredID+"'"+","+"'"+escapeSqlValue(credName)+"'"+",'VMware credential...','"+"VMware"+"')";
            insrtQries.add(inserQry);
            //adding info to VICredentialMap table.
            String viMOMapInsert = "INSERT INTO VICredentialMap VALUES('"+moID+"','"+maxCredID+"')";
            insrtQries.add(viMOMapInsert);
            //updating new credentialID to VICredential table for vcenter.
            String viCredUpd = "UPDATE VICredential SET CRED_ID='"+maxCredID+"' where CRED_NAME='"+escapeSqlValue(credName)+"'";
            insrtQries.add(viCredUpd);
        }
        // This count is taken before any schema statement is appended, so subList(0, insertCount)
        // holds only the inserts and updates.
        int insertCount = insrtQries.size();
        boolean isMySQL = (DBConnection.getInstance().getDatabaseType()).equalsIgnoreCase("MYSQL");
        if(!isMySQL)
        {
            // The unique constraint is queued ahead of the column drops, and only for non-MySQL
            // databases.
            String dropConstraint = "ALTER TABLE VICredential DROP CONSTRAINT VICredential_UK0";
            insrtQries.add(dropConstraint);
        }
        String dropCredName = "ALTER TABLE VICredential DROP COLUMN CRED_NAME";
        insrtQries.add(dropCredName);

        String dropEntityID = "ALTER TABLE VICredential DROP COLUMN ENTITY_ID";
        insrtQries.add(dropEntityID);

        // With this key, deleting a CredentialManager row cascades to its VICredential rows.
        String addVICredFK = "ALTER TABLE VICredential ADD CONSTRAINT VICredential_FK FOREIGN KEY (CRED_ID) REFERENCES CredentialManager (CREDENTIALID) ON DELETE CASCADE";
        insrtQries.add(addVICredFK);

        if(!isMySQL)
        {
            String credMangTrig = "sp_helptext CredentialManager_Trigger";
            // sp_helptext returns the trigger's source as rows, which getTrigger joins into one
            // builder.
            StringBuilder trgr = getTrigger(credMangTrig);

            // The text is edited only if it does not yet mention VICredential and has a "delete
            // from" to anchor on. A second run therefore does not add the deletes twice.
            if(!trgr.toString().contains("VICredential") && trgr.toString().toLowerCase().contains("delete from")){
                String insertStr2 = "delete from VICredential where CRED_ID IN (select CREDENTIALID from DELETED)\n" +
                "delete from VICredentialMap where CREDENTIALID IN (select CREDENTIALID from DELETED)\n";

                int begIdx = trgr.toString().toLowerCase().indexOf("delete from");
                // Inserting at the first "delete from" places the two VICredential deletes ahead
                // of the trigger's existing deletes.
                trgr.insert(begIdx,insertStr2);
                String newTrgr = trgr.toString();
                // The trigger is dropped and then recreated from the edited text, which still
                // begins with its own create statement.
                insrtQries.add("drop trigger CredentialManager_Trigger");
                insrtQries.add(newTrgr);
            }
        }
        // If any data statement fails, none of the schema changes run. The old columns stay in
        // place and the migration can be repeated.
        if (executeQueryList(insrtQries.subList(0, insertCount)))
            executeQueryList(insrtQries.subList(insertCount, insrtQries.size()));
    }

    /**
     * Queues schema restoration, deletes and reinserts, but the fetch below runs immediately. It
     * therefore reads VICredentialMap and the VICredential rows before any queued drop or delete
     * takes effect.
     */
    private void revertToOldCredentialDesign(){
        List <String> qList = new ArrayList<>();

        boolean isMySQL = DBConnection.getInstance().getDatabaseType().equalsIgnoreCase("MYSQL");
        String remFKConstraint=null, addCredNameCol =null, addEIDCol =null;
        if(isMySQL)
        {
            remFKConstraint="ALTER TABLE VICredential DROP FOREIGN KEY VICredential_FK";
            addCredNameCol="ALTER TABLE VICredential ADD COLUMN CRED_NAME VARCHAR(100)";
            addEIDCol="ALTER TABLE VICredential ADD COLUMN ENTITY_ID BIGINT";
        }
        else
        {
             remFKConstraint="ALTER TABLE VICredential DROP CONSTRAINT VICredential_FK";
             addCredNameCol="ALTER TABLE VICredential ADD CRED_NAME VARCHAR(100)";
             addEIDCol="ALTER TABLE VICredential ADD ENTITY_ID BIGINT";

        }

        qList.add(remFKConstraint);
        qList.add(addCredNameCol);
        qList.add(addEIDCol);

        // Once ENTITY_ID is added every existing row has NULL there, so this clears all current
        // VICredential rows before the reinserts.
        String delVICredQuery= "delete from VICredential where ENTITY_ID is NULL";
        qList.add(delVICredQuery);

        String delCMQuery ="delete from CredentialManager where type='VMware'";
        qList.add(delCMQuery);

        String dropVIMapQuery = "DROP TABLE VICredentialMap";
        qList.add(dropVIMapQuery);

        //Fetching previous credential info..
        String fetchInfoQry = "select CRED_ID,VHOST_DNS_NAME, VHOST_ID,USERNAME,PASSWORD,PROTOCOL,PORT,TIMEOUT,RETRIES" +
                " from VICredentialMap vim join VICredential vi on vi.CRED_ID=vim.CREDENTIALID " +
                "join VIEntityMOMap vimo on vimo.MO_ID=vim.MOID join VHostProps vh on vh.VHOST_ID=vimo.ENTITY_ID";
        // The fetch comes from retrieveFromDB and runs right away. Each reinserted row keeps its
        // CRED_ID and uses the host's VHOST_DNS_NAME as CRED_NAME.
        List<Map> oldCredList = retrieveFromDB(fetchInfoQry);
        if(oldCredList==null)
            return;

        for(Map oldCredInfo : oldCredList) {

            Long credID = (Long) oldCredInfo.get("CRED_ID");
            String vHostDNSName = (String) oldCredInfo.get("VHOST_DNS_NAME");
            Long vHostID = (Long) oldCredInfo.get("VHOST_ID");
            String userName = (String) oldCredInfo.get("USERNAME");
            String pwd = (String) oldCredInfo.get("PASSWORD");
            String proto = (String) oldCredInfo.get("PROTOCOL");
            Integer port = (Integer) oldCredInfo.get("PORT");
            Integer timeOut = (Integer) oldCredInfo.get("TIMEOUT");
            Integer retries = (Integer) oldCredInfo.get("RETRIES");

            //Inserting old credential info..
            String query= "INSERT INTO VICredential(CRED_ID,CRED_NAME,ENTITY_ID,USERNAME,PASSWORD,PROTOCOL,PORT,TIMEOUT,RETRIES)" +
                    " VALUES('"+credID+"','"+escapeSqlValue(vHostDNSName)+"','"+vHostID+"','"+escapeSqlValue(userName)+"','"+escapeSqlValue(pwd)+"','"+escapeSqlValue(proto)+"','"+port+"','"+timeOut+"','"+retries+"')";
            qList.add(query);
        }
        if(!isMySQL)
        {
            // The trigger text is read right away by getTrigger, before this queued drop runs. The
            // stripped text then recreates the trigger.
            qList.add("drop trigger CredentialManager_Trigger");
            String credMangTrig = "sp_helptext CredentialManager_Trigger";

            List<String> qryLstToRmvCredMgr = new ArrayList<>();
            // The pattern is case-insensitive and matches "delete from vicredential" lazily up to
            // the next ")". It therefore removes both the VICredential and the VICredentialMap
            // deletes that the update inserted.
            String viCMMapRemoveQryToRegex = "(?i)delete\\s+from\\s+vicredential.*?\\)";
            qryLstToRmvCredMgr.add(viCMMapRemoveQryToRegex);
            String newTrgr = removeTrigger_regexApproach(credMangTrig, qryLstToRmvCredMgr);
            qList.add(newTrgr);
        }
        executeQueryList(qList);
    }

    /**
     * For each string, this cuts the text from where the string appears up to the next "delete
     * from". The search starts ten characters later so it skips the match's own opening.
     */
    private String removeAndUpdateTrigger(String trgrQry, List<String> remLst) {
        StringBuilder trgr = getTrigger(trgrQry);
        int begIdx;
        int toDelIdx;
        for(String rmv : remLst) {
            begIdx = trgr.indexOf(rmv);
            toDelIdx = trgr.indexOf("delete from", begIdx + 10);
            trgr = trgr.replace(begIdx, toDelIdx, "");
        }
        return trgr.toString();
    }

    /**
     * Each entry is treated as a regular expression, and every match in the trigger text is
     * removed.
     */
    private String removeTrigger_regexApproach(String triggerQry, List<String> remLst){
        String trgr = getTrigger(triggerQry).toString();
        for(String rmv : remLst) {
            trgr = trgr.replaceAll(rmv, "");
        }
        return trgr.toString();
    }

    /**
     * The new text is inserted just before the first "delete from", so it runs ahead of the
     * existing deletes.
     */
    private String modifyTrigger(String trgrQry, String instStr) {
        StringBuilder trgr = getTrigger(trgrQry);
        int begIdx = trgr.indexOf("delete from");
        trgr.insert(begIdx, instStr);
        return trgr.toString();
    }

    // doubles single quotes so a value can sit inside a quoted SQL literal
    private String escapeSqlValue(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * All statements share one Statement. A failing statement is logged and the loop moves on to
     * the next. Returns false if any statement failed or the Statement could not be obtained, and
     * true for an empty list.
     */
    private boolean executeQueryList(List<String> qryList) {
        Statement stmt = null;
        String qry = null;
        boolean executed = true;
        try {
            stmt = DBConnection.getInstance().getStatement();
            for (int i = 0; i < qryList.size(); i++) {
                qry = qryList.get(i);
                try {
                    stmt.execute(qry);
                    System.out.println("VIMonitor Migration - EXECUTED QUERY :: " + qry);
                } catch (Exception e) {
                    System.err.println("Error: Exception while doing changes on VIMonitor tables : EXECUTED QUERY :: " + qry+"\n : " +e.getMessage());
                    executed = false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error: Exception while doing changes on VIMonitor tables : QRY : " + qry);
            executed = false;

        } finally {

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {

            }
        }

        return executed;

    }

    /**
     * Each row becomes a map keyed by the column name passed through RelationalUtil.getAlias. SQL
     * NULLs are left out, so a missing key means NULL. Returns null on any failure, but an empty
     * list when no rows match.
     */
    private List<Map> retrieveFromDB(String query) {

        List<Map> resultList = new ArrayList<Map>();
        Statement st = null;
        ResultSet rs = null;

        try {
            st = DBConnection.getInstance().getStatement();
            rs = st.executeQuery(query);
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();

            while (rs.next()) {
                Map colVsVal = new HashMap();
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = RelationalUtil.getAlias(metaData.getColumnName(i));
                    Object value = rs.getObject(i);
                    if (value != null) {
                        colVsVal.put(columnName, value);
                    }

                }
                // A row map is added only when the result has columns. A row whose values are all
                // NULL still adds an empty map.
                if (columnCount > 0) {
                    resultList.add(colVsVal);
                }

            }
        } catch (Exception e) {
            System.err.println("Exception occured while retrieving from DB for : " + query+"\n "+e.getMessage());
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
        }

        return resultList;

    }

    /**
     * Appends the first column of every result row. On failure the error is logged and the text
     * gathered so far is returned, possibly empty, never null.
     */
    private StringBuilder getTrigger(String qry) {
        StringBuilder result = new StringBuilder();
        Statement st = null;
        ResultSet rs = null;
        try {
            st = DBConnection.getInstance().getStatement();
            rs = st.executeQuery(qry);
            while (rs.next()) {
                result.append(rs.getString(1));
            }
        } catch (Exception ex) {
            System.err.println("EXP OCCURED WHILE getting TRIGGER : " + qry);
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

}
