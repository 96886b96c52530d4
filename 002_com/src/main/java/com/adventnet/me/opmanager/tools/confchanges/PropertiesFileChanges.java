/*
 * Finds the target properties file from the node's "path" attribute and name under
 * productConfHome, then copies the file of the same relative path from productHome into backupDir.
 * It then walks update nodes, property sets and properties, applying each set's operation to an
 * in-memory Properties, and writes the result back. revertChanges reuses the same copy helper with
 * the directories swapped, so the backup is copied back into productHome.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpdateNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.Property;
import com.adventnet.nms.tools.confchanges.PropertySet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Applies the property changes described in the descriptor node to a properties file.
 * <br>
 * This class performs following operations--
 * 1. Take backup of original file
 * 2. Add, modify or remove properties as mentioned in the descriptor file
 *
 */
public class PropertiesFileChanges extends AbstractConfChanges {
    @Override
    public boolean updateChanges(final ConfNode node, final File productConfHome, final File productHome, final File backupDir) throws ConfUpgradeException {
        try {
            // The canonical form of productConfHome is the base that the relative path and the
            // file name are joined onto.
            final String homePath = productConfHome.getCanonicalPath();

            final String filePath = node.getAttribute("path");
            final String fileName = node.getName();
            final String fileNameWithPath = homePath + File.separator + filePath + File.separator + fileName;
            final File propsFile = new File(fileNameWithPath);
            // The file is opened before the backup, so a missing file throws at this point. The
            // catch below prints the error, and the method still returns true.
            final FileInputStream fis = new FileInputStream(propsFile);
            
            // The backup is taken before anything is written, so revertChanges has the earlier
            // copy to restore.
            this.backUpFileForRevert(filePath, fileName, productHome, backupDir);
            
            final Properties propsToEdit = new Properties();
            
            propsToEdit.load(fis); // Loading existing properties from the file
            
            // Walk the update nodes, property sets and properties of the descriptor
            Vector updateNodes = node.getAllUpdateNodes();
            final Enumeration updateNodeEnum = updateNodes.elements();
            
            while(updateNodeEnum.hasMoreElements()) {
                final ConfUpdateNode updateNode = (ConfUpdateNode) updateNodeEnum.nextElement();
                final Vector propertySets = updateNode.getAllPropertySet();
                final Enumeration propertySetEnum = propertySets.elements();
                
                while(propertySetEnum.hasMoreElements()) {
                    final PropertySet propertySet = (PropertySet) propertySetEnum.nextElement();
                    final Vector properties = propertySet.getAllProperties();
                    final Enumeration propertyEnum = properties.elements();
                    
                    while(propertyEnum.hasMoreElements()) {
                        Property prop = (Property) propertyEnum.nextElement();
                        // The operation comes from the property set's "name" attribute, so every
                        // property in a set gets the same operation. Add_entry, Modify_entry and
                        // Remove_entry are matched with exact case, CheckAndModifyEntry ignores
                        // case, and any other name leaves the property untouched.
                        final String operation = propertySet.getAttribute("name");
                        final String key = prop.getName();
                        final String value = prop.getValue();
                        
                        //Add/Modify properties
                        if(operation.equals("Add_entry") || operation.equals("Modify_entry")) {
                            // Add and Modify behave the same way: an existing key is overwritten
                            // and a missing key is created.
                            propsToEdit.setProperty(key, value);
                        }
                        
                        if(operation.equalsIgnoreCase("CheckAndModifyEntry")) {
                            String containsStringToModify = propertySet.getAttribute("containsString");
                            String originalValue = propsToEdit.getProperty(key);
                            
                            if (containsStringToModify != null && originalValue != null && originalValue.indexOf(containsStringToModify) != -1) {
                                propsToEdit.setProperty(key, value);
                            }

                            // Also modify when the original value equals "equalsString".
                            String equalsStringToModify = propertySet.getAttribute("equalsString");
                            // Both checks compare against originalValue, read before either write,
                            // so a match on either condition replaces the value.
                            if(equalsStringToModify!=null && originalValue != null && originalValue.equals(equalsStringToModify)){
                                propsToEdit.setProperty(key, value);
                            }
                        }
                        
                        if(operation.equals("Remove_entry")) {
                            propsToEdit.remove(key); // Remove properties
                        }
                    }
                }

                // The whole file is rewritten after each update node from the current in-memory
                // state. Properties.store adds a comment header and a timestamp, and does not keep
                // the original order or comments.
                final FileOutputStream fos = new FileOutputStream(propsFile);
                propsToEdit.store(fos, "");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // The result is true whether the update finished or an exception was caught above.
        return true;
    }

    @Override
    public boolean isNodeUpdated() {
        return true;
    }

    @Override
    public void revertChanges(final ConfNode node, final File productConfHome, final File productHome, final File backupDir) throws ConfUpgradeException {
        final String filePath = node.getAttribute("path");
        final String fileName = node.getName();
        
        // The arguments are swapped compared with the backup call: the source is backupDir and the
        // destination is productHome.
        this.backUpFileForRevert(filePath, fileName, backupDir, productHome);
    }
    
    // Copies the file from the first directory to the second, used for backup and for revert
    private void backUpFileForRevert(final String filePath, final String fileName, final File productHome, final File backupDir) {
        // Both paths are built by concatenating strings, with the File arguments turned into
        // strings through their path.
        final String srcFile = productHome + File.separator + filePath + File.separator + fileName;
        final String destFile = backupDir + File.separator + filePath + File.separator + fileName;

        OpmPostInvocationUtil.getInstance().copyFile(srcFile, destFile);
    }
}
