/*
 * Adds or removes the 'root6admin' settings subtree in user tree files, clears per-user view
 * tables, and toggles the NetFlowProcess entry in the backend process configuration.
 * migrateAdminUsers drives the work: it reads users from the security XML and calls cleanupTables.
 * It then edits each Administrators member's Tree.xml and the new-user default Tree.xml with
 * addNetFlowSettingsTab or removeNetFlowSettingsTab. Finally it calls changeFile or revertFile.
 * removeFeedParams separately deletes NetFlow feed rows, and main reaches it only on a non-update
 * argument. Every method prints exceptions instead of throwing them.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MigrateUsers {
    public MigrateUsers() {
    }
    /**
    * This method is used to remove all the custom settings from the tables - PanelTree, PanelProps, CustomView, CustomViewColumns, CustomViewProps
    */
    public boolean cleanupTables() {
        // Opens its own connection from conf/database_params.conf. The inner finally closes the
        // statement and the connection whether or not the deletes succeed, and true is returned
        // even on failure.
        Connection dbCon = null;
        try{
            dbCon = DBConnection.getInstance().getDBConnection(PureUtils.rootDir, "conf/database_params.conf");

            Statement stmt = null;
            try {
                stmt = dbCon.createStatement();
                // Each delete keeps only rows whose USERNAME matches 'ALL', so the shared entries
                // survive while per-user entries are dropped. A failing delete skips the ones
                // after it.
                stmt.executeUpdate("delete from PanelTree where USERNAME not like \'ALL\'");
                stmt.executeUpdate("delete from PanelProps where USERNAME not like \'ALL\'");
                stmt.executeUpdate("delete from CustomView where USERNAME not like \'ALL\'");
                stmt.executeUpdate("delete from CustomViewColumns where USERNAME not like \'ALL\'");
                stmt.executeUpdate("delete from CustomViewProps where USERNAME not like \'ALL\'");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (dbCon != null) {
                        dbCon.close();
                    }
                } catch (Exception tt) {
                    tt.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        } 
        return true;
    }
    /**
     * With update true, the tab is added and the process entry is uncommented; with false, the tab
     * is removed and the entry is commented out. Only the first USER-GROUP element is consulted,
     * and if there is none the resulting exception is printed before anything changes.
     */
    public void migrateAdminUsers(boolean update){
        try{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are switched off before the builder is
            // created, so entity references in these files are not resolved from outside
            // resources.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();  
            /* Get the list of all the users from the security database file */
            Document doc = db.parse(new File(FileConstants.SECURITY_DB_XML));
            /* Parse the xml netflowAdminSettings.xml for the tree structure which have to be added */
            Document nfadm = db.parse(new File(FileConstants.CONF_DIR+"netflowAdminSettings.xml"));
            Element nfroot = nfadm.getDocumentElement();
            /* Get the list of users from the USER-GROUP element */
            Element userGroup = (Element)doc.getElementsByTagName("USER-GROUP").item(0);
            // Remove all the custom entries
            NodeList list = userGroup.getElementsByTagName("DATA");
            // The tables are cleared, in both directions, once the group has at least one DATA
            // entry, before any Tree.xml is edited.
            if(list.getLength()>0){
                cleanupTables();
            }
            int length = list.getLength();
            for(int i = 0;i<length;i++){
                Element node = (Element)list.item(i);
                // Only Administrators members get their own USERS_DIR/<username>/Tree.xml edited.
                if(node.getAttribute("groupname").equals("Administrators")){
                    String userName = node.getAttribute("username");
                    String fileName = FileConstants.USERS_DIR+ userName+ File.separator+"Tree.xml";
                    if(update){
                        addNetFlowSettingsTab(fileName,nfroot);
                    }else{
                        removeNetFlowSettingsTab(fileName);
                    }
                }
            }
            // The default new-user tree and the process configuration are handled once, after the
            // loop, however many administrators exist.
            String fileName = FileConstants.DEFAULTS_TO_NEWUSER_DIR+"Tree.xml";
            if(update){
                addNetFlowSettingsTab(fileName,nfroot);
                changeFile();
            }else{
                removeNetFlowSettingsTab(fileName);
                revertFile();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }
    /**
     * Rebuilds NMSPROCESSESBE_CONF in memory and overwrites it. A line starting with '#PROCESS'
     * that names the collector class, e.g. '#PROCESS
     * com.adventnet.netflow.flow.collector.NetFlowProcess', is trimmed and loses its leading '#'.
     * The next line is then consumed as well, trimmed, and has its first character dropped. Every
     * other line is copied unchanged.
     */
    public boolean changeFile() {
        try{
            String fs = File.separator;
            String line =null;
            String path = "com.adventnet.netflow.flow.collector.NetFlowProcess";
            File f = new File(FileConstants.NMSPROCESSESBE_CONF);
            BufferedReader br = new BufferedReader (new FileReader(f));
            StringBuffer sbf = new StringBuffer();
            while ((line=br.readLine())!=null)   {
            
                if (!line.startsWith("#PROCESS")) {
                    sbf.append(line);
                    sbf.append("\n");
                }else {
                    if(line.indexOf(path)== -1 ){
                        sbf.append(line);
                        sbf.append("\n");
                    }else{
                        line =line.trim();
                        if(line.startsWith("#")){
                            line = line.substring(1);
                            sbf.append(line);
                            sbf.append("\n");
                            // The following line is treated as part of the matched entry, and its
                            // first character is removed without checking that it is '#'.
                            line = br.readLine().trim(); 
                            line = line.substring(1);
                            sbf.append(line);
                            sbf.append("\n");
                        }
                    }	
                }
                
            }
            br.close();
            FileOutputStream fout = new FileOutputStream(f);
            fout.write(sbf.toString().getBytes());
            fout.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }
    /**
     * Inverse of changeFile. A line starting with 'PROCESS' that contains 'NetFlowProcess' is
     * written back with a '#' prefix, and the next line is trimmed and prefixed with '#' too. An
     * entry that is already commented starts with '#', so it is copied unchanged.
     */
    public boolean revertFile(){
            try{
            String fs = File.separator;
            String NetFlowProcess = "NetFlowProcess";
            String line =null;
            File f = new File(FileConstants.NMSPROCESSESBE_CONF);
            BufferedReader br = new BufferedReader (new FileReader(f));
            StringBuffer sbf = new StringBuffer();
            while ((line=br.readLine())!=null)   {
            
                if (!line.startsWith("PROCESS")) {
                    sbf.append(line);
                    sbf.append("\n");
                }else {
                    if(line.indexOf(NetFlowProcess)== -1 ){
                        sbf.append(line);
                        sbf.append("\n");
                    }else{
                        sbf.append("#");
                        sbf.append(line);
                        sbf.append("\n");
                        
                        line = br.readLine().trim(); 
                        sbf.append("#");
                        sbf.append(line);
                        sbf.append("\n");
                        
                    }	
                }
                
            }
            br.close();
            FileOutputStream fout = new FileOutputStream(f);
            fout.write(sbf.toString().getBytes());
            fout.close();
        }catch (Exception e){
            e.printStackTrace();
        }
            return true;
        }
    /**
    * This method will remove the NetFlow Settings Tab if already present in the administrators panel.
    */
    public void removeNetFlowSettingsTab(String fileName){
        // Removes only the first LEVEL-1 element with ID 'root6admin'. The loop must stop there
        // because getElementsByTagName returns a live list that shrinks once the node is detached.
        // The file is rewritten even when no match exists.
        try{
            String fs = File.separator;
            File f = new File(fileName);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();  
            Document doc = db.parse(f);
            NodeList l1List = doc.getElementsByTagName("LEVEL-1");
            int length = l1List.getLength();
            for(int i = 0;i<length;i++){
                Element elt = (Element)l1List.item(i);
                String id = elt.getAttribute("ID");
                if(id.equals("root6admin")){
                     Element parentNode = (Element) elt.getParentNode();
                    parentNode.removeChild(elt); 
                    break;
                }
            }
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            t.transform(new DOMSource(doc), new StreamResult(new File(fileName)));	
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
    * Add the tree structure 'root6admin' to the administrator panel if not present
    */
    public void addNetFlowSettingsTab(String fileName,Element nfroot){
        // If any LEVEL-1 already has ID 'root6admin', the method returns before writing, so
        // repeated runs never add a duplicate.
        try{
            String fs = File.separator;
            File f = new File(fileName);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();  
            Document doc = db.parse(f);
            NodeList l1List = doc.getElementsByTagName("LEVEL-1");
            boolean found = false;
            int length = l1List.getLength();
            for(int i = 0;i<length;i++){
                Element elt = (Element)l1List.item(i);
                String id = elt.getAttribute("ID");
                if(id.equals("root6admin")){
                    found = true;
                    break;
                }
            }
            if(found){
                return;
            }
            // Now find the admin node and import the 'root6admin' tree there
            int length1 = l1List.getLength();
            for(int i = 0;i<length1;i++){
                Element elt = (Element)l1List.item(i);
                String id = elt.getAttribute("ID");
                // The anchor is the first LEVEL-1 whose ID starts with 'root' and ends with
                // 'admin', such as 'root2admin'. The subtree is appended to the anchor's parent,
                // becoming its last child and a sibling of the anchor. If no ID matches, nothing
                // is inserted, but the file is still rewritten.
                if(id.startsWith("root") && id.endsWith("admin")){
                    Element parentNode = (Element) elt.getParentNode();
                    // importNode returns a deep copy owned by this document. Reassigning the
                    // parameter changes only the local reference, so the caller's nfroot stays
                    // usable for the next file.
                    nfroot = (Element)doc.importNode(nfroot,true);
                    parentNode.appendChild(nfroot);
                    break;
                }
            }
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            t.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Deletes the NetFlowAnalyzer login parameters and the NetFlowInterfaceFeed URL row on a fresh
     * connection. The finally block closes both resources, and failures are only printed.
     */
    public void removeFeedParams(){
        Connection dbCon = null;
        try{
            dbCon = DBConnection.getInstance().getDBConnection(PureUtils.rootDir, "conf/database_params.conf");
        
            Statement stmt = null;
            try{
                stmt = dbCon.createStatement();
                stmt.executeUpdate("delete from FEED_LOGIN_PARAMS where PRODUCT_NAME = \'NetFlowAnalyzer\'");
                stmt.executeUpdate("delete from FEED_URL where FEED_NAME = \'NetFlowInterfaceFeed\'");
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally{
                try{
                    if(stmt != null){
                        stmt.close();
                    }
                    if(dbCon != null){
                        dbCon.close();
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
    }
    /**
     * With no arguments nothing happens. A first argument of 'update', in any case, only prints a
     * message, and any other first argument prints and calls removeFeedParams.
     */
    public static void main(String[] args){
		boolean update =  true; 
        MigrateUsers mu = new MigrateUsers();
            if(args.length > 0){
                if(args[0].equalsIgnoreCase("update")){
                    System.out.println("Update Called ");
                }else{
                    System.out.println("Revert Called ");
                    mu.removeFeedParams();
                }
            }
    }
}
