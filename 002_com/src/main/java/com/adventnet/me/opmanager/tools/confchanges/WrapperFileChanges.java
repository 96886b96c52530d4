/*
 * Upgrade step that edits a wrapper configuration file's class path. The file's location is
 * productConfHome, then the node's path attribute, then the node name. Before any change, the file
 * is copied into the same relative path under backupDir, but only when no backup exists yet. For
 * each update node, every MODIFYJARS property set is scanned. Each AddJar or RemoveJar property is
 * applied at once through its own InstallationUtil.setWrapperClassPath call. Any exception is
 * printed and swallowed, so updateChanges still reports success.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.util.InstallationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfChangeUtil;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpdateNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.ConfUtils;
import com.adventnet.nms.tools.confchanges.Property;
import com.adventnet.nms.tools.confchanges.PropertySet;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class WrapperFileChanges extends AbstractConfChanges
{
    /**
     * Always returns true, because getDetailsForWrapper catches every Exception itself, including
     * a missing source file.
     */
    @Override
    public boolean updateChanges (ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException 
    {
        getDetailsForWrapper(node,productConfHome,backupDir);
        return true;        
    }
        
    @Override
    public boolean isNodeUpdated() {
        return true;    
    }
  
    /**
     * Static, so it holds the lines of the last file read by any call and is shared by all
     * instances.
     */
    static Vector v = new Vector();
    public static void getDetailsForWrapper(ConfNode node, File productConfHome, File backupDir) throws ConfUpgradeException
    {
        try
        {
            String path = node.getAttribute("path");
            String fileName = productConfHome.getCanonicalPath() + File.separator + path + File.separator + node.getName();
                        
            // If the source file is missing, takeBackup throws. The exception is caught below, so
            // no jar changes are applied at all.
            takeBackup(node, productConfHome, backupDir);
            v=ConfChangeUtil.getLinesInVector(new File(fileName));
            
            Vector updateNodes = node.getAllUpdateNodes();
            for(Enumeration e =  updateNodes.elements(); e.hasMoreElements();)
            {
                ConfUpdateNode cun = (ConfUpdateNode) e.nextElement();
                String addjarlist = "", removejarlist = "";
                   
                Vector prop_Set = cun.getAllPropertySet();
                for(Enumeration e1 = prop_Set.elements();e1.hasMoreElements();)
                {
                    PropertySet pS=(PropertySet)e1.nextElement();

                    if(pS.getAttribute("name").equals("MODIFYJARS"))
                    {
                        Vector prop = pS.getAllProperties();
                         for(int i=0;i<prop.size();i++)
                         {
                            Property p =(Property)prop.elementAt(i);
                            String ToAddJars = (String) p.getAttributeList().get("name");
                            // Property names other than AddJar and RemoveJar are ignored. The
                            // trimmed value is passed as one entry, not split, so " lib/a.jar " is
                            // added as the single element "lib/a.jar".
                            if(ToAddJars.equals("AddJar"))
                            {
                                addjarlist = (String) p.getAttributeList().get("value");
                                addjarlist = addjarlist.trim();

                                doChanges(addjarlist,fileName,"Add");
                                      
                            }
                            if(ToAddJars.equals("RemoveJar"))
                            {
                                removejarlist =(String) p.getAttributeList().get("value");
                                removejarlist = removejarlist.trim();

                                doChanges(removejarlist,fileName,"Remove");
                            }
                            
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds a one-element add or remove vector, matching operation case-insensitively. Any other
     * operation still calls setWrapperClassPath, but with both vectors empty.
     */
    public static void doChanges(String fileList,String fileName,String operation)
    {
        Vector filesToAdd = new Vector();
        Vector filesToRemove = new Vector();

        if(operation.equalsIgnoreCase("Add"))
        {
            filesToAdd.addElement(fileList);
        }
        if(operation.equalsIgnoreCase("Remove"))
        {
            filesToRemove.addElement(fileList);
        }
        InstallationUtil.setWrapperClassPath(fileName,filesToRemove, filesToAdd);
        
    }
    
    /**
     * Mirrors the file's relative path under backupDir. The path is split on File.separator and
     * each level is created with mkdir, one directory at a time. For path conf/wrapper and
     * backupDir /bk, it creates /bk/conf, then /bk/conf/wrapper, and copies the file to
     * /bk/conf/wrapper/<name>.
     */
    private static void takeBackup(ConfNode node,File productConfHome,File backupDir) throws Exception
    {
                String fileName = node.getName();
                String path = node.getAttribute("path");
                String sourceFile = productConfHome.getCanonicalPath()
                            + File.separator + path + File.separator + fileName;

                StringTokenizer stok = new StringTokenizer(path,File.separator);
                int numTok = stok.countTokens();
                File newFile = null;
                String absolutePath=backupDir.getCanonicalPath();
                for(int i=0; i<numTok; i++)
                {
                    String tok=stok.nextToken();
                    absolutePath= absolutePath+File.separator+tok;
                    newFile = new File (absolutePath);
                    if(!newFile.exists())
                    {
                        newFile.mkdir();
                    }
                }
                String backupFile = newFile.getAbsolutePath() + File.separator + fileName;

                // Both paths are made canonical before the existence checks and the copy.
                sourceFile = new File(sourceFile).getCanonicalPath();
                backupFile = new File(backupFile).getCanonicalPath();

                // This check runs after the backup directories have been created, so they remain
                // even when the source is missing.
                if(!new File(sourceFile).exists())
                {
                    String errMsg = "The file " + fileName + " does not exists.";
                    throw new Exception(errMsg);
                }
                //Do not take a backup if one already exists for the same file
                if(!new File(backupFile).exists())
                {
                    ConfUtils.copyFile(sourceFile,backupFile);
                }
    }
}
