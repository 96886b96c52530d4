/*
 * Moves the PING_USING_IPADDRESS entry of the server parameters file into a DYNAMICIPUPDATE row of
 * the SystemSettings table, storing the inverted value, and moves it back on revert. executeUpdate
 * reads the property and writes the inverted flag through insertIntoSystemSettings. Only if that
 * database write succeeds does it strip the property from the file. executeRevert reads the row,
 * appends the inverted value to the file as a property line, and deletes the row once the file has
 * been replaced. Both directions rewrite the file the same way: copy to serverparameters_bkp.conf
 * in the conf directory, delete the original, then rename the copy.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * Works in both directions between the configuration file and the database through the
 * DBMigrationIfc update and revert entry points.
 */
public class PingUsingIPChanges implements DBMigrationIfc {

    @Override
    public void executeUpdate(Hashtable args) {
        InputStream is = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            Properties prop = new Properties();
            String fileName = FileConstants.SERVERPARAMETERS_CONF;
            is = new FileInputStream(fileName);
            prop.load(is);
            String pingusingIpAddress = prop.getProperty("PING_USING_IPADDRESS");
            // The flag is inverted: "true" in any case becomes "false", and anything else,
            // including a missing property, becomes "true".
            if((pingusingIpAddress!=null)&&pingusingIpAddress.equalsIgnoreCase("true")){
                pingusingIpAddress = "false";
            }else{
                pingusingIpAddress = "true";
            }
            boolean flag = insertIntoSystemSettings(pingusingIpAddress);
            // The input stream is closed before the same file is reopened for rewriting; the
            // finally block closes it again.
            is.close();
            // When the database write failed, the file keeps its PING_USING_IPADDRESS line, so the
            // setting is still recorded somewhere.
            if(flag){
                File inputFile = new File(fileName);
                File tempFile = new File(FileConstants.CONF_DIR+"serverparameters_bkp.conf");

                reader = new BufferedReader(new FileReader(inputFile));
                writer = new BufferedWriter(new FileWriter(tempFile));

                String currentLine;
                String trimmedLine;
                String lineToRemove = "PING_USING_IPADDRESS";
                while((currentLine = reader.readLine()) != null) {
                    trimmedLine = currentLine;
                    // No trimming happens despite the variable name, so an indented entry is kept;
                    // every line that starts with the key is dropped, including duplicates.
                    if(trimmedLine.startsWith(lineToRemove)) continue;
                    writer.write(currentLine + System.getProperty("line.separator"));
                }
                reader.close();
                writer.close();
                // The copy replaces the original only if the delete succeeds; otherwise the
                // original stays and the copy remains next to it.
                boolean proceed = inputFile.delete();
                if(proceed){
                   tempFile.renameTo(inputFile);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if(reader != null){
                    reader.close();
                }
                if(writer != null){
                    writer.close();
                }
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
    }

    /**
     * Works as an upsert. It inserts a DYNAMICIPUPDATE row when none exists and otherwise
     * overwrites PROPVAL on every matching row. Any exception makes it return false, and the
     * caller then leaves the file unedited.
     */
    private boolean insertIntoSystemSettings(String pingusingIpAddress) {
        boolean flag = true;
        try {
            SelectQueryImpl addSQI = new SelectQueryImpl(new Table("SystemSettings"));
            addSQI.addSelectColumn(new Column("SystemSettings", "*"));
            Criteria crit = new Criteria(new Column("SystemSettings", "PROPNAME"), "DYNAMICIPUPDATE", QueryConstants.EQUAL);
            addSQI.setCriteria(crit);
            DataObject addDO = DataAccess.get(addSQI);
            if (addDO.isEmpty()) {
                Row addIpRow = new Row("SystemSettings");
                addIpRow.set("PROPNAME", "DYNAMICIPUPDATE");
                addIpRow.set("PROPVAL", pingusingIpAddress);
                addDO.addRow(addIpRow);
                DataAccess.add(addDO);
            } else {
                 Iterator addIpRow = addDO.getRows("SystemSettings");
                 while (addIpRow.hasNext()){
                     Row r1 = (Row)addIpRow.next();
                     r1.set("PROPNAME", "DYNAMICIPUPDATE");
                     r1.set("PROPVAL", pingusingIpAddress);
                     addDO.updateRow(r1);
                     // Persisted inside the loop, so the update runs once for each matching row.
                     DataAccess.update(addDO);
                 }
            }
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        }
     return flag;
    }

    @Override
    public void executeRevert(Hashtable args) {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            String fileName = FileConstants.SERVERPARAMETERS_CONF;
            String dynamicIpUpdate = "";
            String pingUsingIpAddress = "";
            SelectQueryImpl addSQI = new SelectQueryImpl(new Table("SystemSettings"));
            addSQI.addSelectColumn(new Column("SystemSettings","*"));
            Criteria crit = new Criteria(new Column("SystemSettings","PROPNAME"),"DYNAMICIPUPDATE",QueryConstants.EQUAL);
            addSQI.setCriteria(crit);
            DataObject addDO = DataAccess.get(addSQI);
            if(addDO!= null){
                dynamicIpUpdate = (String) addDO.getFirstValue("SystemSettings", "PROPVAL");
            }
            // An empty stored value restores "true". Otherwise the value is inverted: "true" gives
            // "false", and anything parseBoolean does not read as true gives "true".
            if(dynamicIpUpdate.isEmpty()){
                pingUsingIpAddress = "true";
            }else{
               boolean value = Boolean.parseBoolean(dynamicIpUpdate);
               pingUsingIpAddress = value ? "false":"true";
            }
            File inputFile = new File(fileName);
            File tempFile = new File(FileConstants.CONF_DIR + "serverparameters_bkp.conf");

            reader = new BufferedReader(new FileReader(inputFile));
            writer = new BufferedWriter(new FileWriter(tempFile));

            String currentLine;
            // Key and value are separated by a space, which Properties.load accepts as a
            // separator. The line is appended after all existing lines without checking for an
            // existing entry.
            String lineToAdd = "PING_USING_IPADDRESS"+" "+pingUsingIpAddress;

            while ((currentLine = reader.readLine()) != null) {
                writer.write(currentLine + System.getProperty("line.separator"));
            }
            writer.write(lineToAdd + System.getProperty("line.separator"));
            reader.close();
            writer.close();
            boolean proceed = inputFile.delete();
            if (proceed) {
                tempFile.renameTo(inputFile);
                // The database row is removed only after the file has been replaced, so the value
                // is never dropped from both places.
                deletefromSystemsettings();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if(reader != null){
                    reader.close();
                }
                if(writer != null){
                    writer.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every SystemSettings row named DYNAMICIPUPDATE; a failure is only logged.
     */
    private void deletefromSystemsettings(){

        try{
            DataAccess.delete(new Criteria(new Column("SystemSettings","PROPNAME"),"DYNAMICIPUPDATE",QueryConstants.EQUAL));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
