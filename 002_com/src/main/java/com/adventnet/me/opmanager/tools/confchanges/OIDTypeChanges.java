/*
 * Restores device-type entries after an upgrade. For each element in Custom_DeviceInfo.conf, it
 * finds entries with the same TYPE in backed-up copies of OIDType.data, mapIcon.data and
 * listIcon.data, and appends copies of them to the current files. updateChanges parses all the XML
 * documents first, then calls updateConfFile once per custom element and data file, and each call
 * saves the whole target document. revertChanges leaves the files untouched.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OIDTypeChanges extends AbstractConfChanges {

  String fn = FileConstants.CONF_DIR + "Custom_DeviceInfo.conf";
  String oidFile = FileConstants.OIDTYPE_DATA + "OIDType.data";
  String mapIconFile = FileConstants.MAPICON_DATA + "mapIcon.data";
  String listIconFile = FileConstants.LISTICON_DATA + "listIcon.data";
  String backupOIDFile = FileConstants.CONF_BACKUP_DIR + "OIDType.data";
  String backupmapIconFile = FileConstants.CONF_BACKUP_DIR + "mapIcon.data";
  String backuplistIconFile = FileConstants.CONF_BACKUP_DIR + "listIcon.data";

  /**
   * Replaces the CONF_BACKUP_DIR backup paths set by the field initializers with a path relative
   * to the working directory, built from the SP_VERSION system property as
   * Patch/<version>/BE/conf.
   */
  public OIDTypeChanges() {
    String s =  "Patch" + File.separator +
    System.getProperty("SP_VERSION") + File.separator + "BE" + File.separator + "conf";
    backupOIDFile = s + File.separator + "OIDType.data";
    backupmapIconFile = s + File.separator + "mapIcon.data";
    backuplistIconFile = s + File.separator + "listIcon.data";
  }

  @Override
  public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws com.adventnet.nms.tools.confchanges.ConfUpgradeException {

          try {
                  // The custom file and all three backup documents must parse; any failure here
                  // returns false before anything is written.
                  Document customDoc = XmlUtil.createDocument(fn, false);
                  Document bkpoidDoc = XmlUtil.createDocument(backupOIDFile, false);
                  Document bkpmapDoc = XmlUtil.createDocument(backupmapIconFile, false);
                  Document bkplistDoc = XmlUtil.createDocument(backuplistIconFile, false);
                  Element customRoot = customDoc.getDocumentElement();
                  Element bkpoidRoot = bkpoidDoc.getDocumentElement();
                  Element bkpmapRoot = bkpmapDoc.getDocumentElement();
                  Element bkplistRoot = bkplistDoc.getDocumentElement();
                  NodeList nl = customRoot.getChildNodes();
                  if(nl != null) {
                       Document oidDoc = XmlUtil.createDocument(oidFile, false);
                       Document mapDoc = XmlUtil.createDocument(mapIconFile, false);
                       Document listDoc = XmlUtil.createDocument(listIconFile, false);

                       for (int i = 0; i < nl.getLength(); i++) {
                          Node n = nl.item(i);
                          // Node type 1 is the DOM element node, so text and comment nodes between
                          // entries are skipped.
                          if (n.getNodeType() == 1) {
		             updateConfFile((Element)n, oidDoc, bkpoidRoot, oidFile);
		             updateConfFile((Element)n, mapDoc, bkpmapRoot, mapIconFile);
		             updateConfFile((Element)n, listDoc, bkplistRoot, listIconFile);
                          }
                       }
                  }
                  return true;
          }
          catch (Exception e) {
              System.out.println(e);
              return false;
          }
  }

  /**
   * Adds to oidDoc a new DATA element for each backup entry whose trimmed TYPE equals the custom
   * element's, then saves oidDoc to fileName. Only the seven listed attributes are carried over,
   * and any others are dropped. A custom element without TYPE reads as an empty string, so it
   * matches backup entries that also lack TYPE.
   */
  private void updateConfFile(Element node, Document oidDoc, Element bkpoidRoot, String fileName){
          try{
              NodeList nl = bkpoidRoot.getChildNodes();
              String val = node.getAttribute("TYPE");
              if (nl != null) {
                 for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == 1) {
                       Element element = (Element)n;
                       String value = element.getAttribute("TYPE");
                       if(val.trim().equals(value.trim()))
                       {
                           Element newElement = oidDoc.createElement("DATA");
                           if(element.hasAttribute("OID")){
                                newElement.setAttribute("OID",element.getAttribute("OID"));
                           }
                           if(element.hasAttribute("TYPE")){
                                newElement.setAttribute("TYPE",element.getAttribute("TYPE"));
                           }
                           if(element.hasAttribute("POLL_INTERVAL")){
                                newElement.setAttribute("POLL_INTERVAL",element.getAttribute("POLL_INTERVAL"));
                           }
                           if(element.hasAttribute("iconName")){
                                newElement.setAttribute("iconName",element.getAttribute("iconName"));
                           }
                           if(element.hasAttribute("menuName")){
                                newElement.setAttribute("menuName",element.getAttribute("menuName"));
                           }
                           if(element.hasAttribute("DEFAULT_TRANSPARENT_IMG")){
                                newElement.setAttribute("DEFAULT_TRANSPARENT_IMG",element.getAttribute("DEFAULT_TRANSPARENT_IMG"));
                           }
                           if(element.hasAttribute("MENU")){
                                newElement.setAttribute("MENU",element.getAttribute("MENU"));
                           }
                           oidDoc.getDocumentElement().appendChild(newElement);
                       }

                    }
                 }
                 // The target document builds up across calls, so each save writes every entry
                 // added so far to that file.
                 XmlUtil.saveDocument(oidDoc, fileName);
              }
          }
          catch(Exception e){
             // Errors stay inside this call, so a failure on one data file does not stop the other
             // two files or later elements.
             e.printStackTrace();
          }
  }

  @Override
  public boolean isNodeUpdated() {
           // Always reports the node as updated.
           return true;
  }

  @Override
  public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws com.adventnet.nms.tools.confchanges.ConfUpgradeException {
  }
}
