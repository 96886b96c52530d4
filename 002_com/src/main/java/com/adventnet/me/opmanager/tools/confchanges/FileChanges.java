/*
 * Applies and reverts file operations described in a configuration node. Each update node names an
 * operation (copy, move or delete) and holds property sets whose properties give source and
 * destination paths. updateChanges walks the nodes, property sets and properties, skips sets whose
 * locale or OS filter does not match, and passes each pair to update. update first backs up the
 * existing source and destination under the backup directory, then performs the operation.
 * revertChanges walks the same structure and copies the backed-up files back over their original
 * paths, with all file work going through the copyFiles overloads.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpdateNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.Property;
import com.adventnet.nms.tools.confchanges.PropertySet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Vector;

public class FileChanges extends AbstractConfChanges
{

    /**
     * copy : Copy FileA to FileB, overwrite FileB if it already exists. move : Copy FileA to FileB, delete the FileA
     * after copying to FileB. delete : Delete File.
     **/

    /** Returns true if nodes are updated from conf.xml **/
    public boolean updateChanges(ConfNode node, File productConfHome,
            File productHome, File backupDir) throws ConfUpgradeException
    {
        // Each update node's name is the operation applied to every property beneath it, so one
        // node can carry several sets of file pairs.
        Vector updateNodes = node.getAllUpdateNodes();

        for (int i = 0; i < updateNodes.size(); i++)
        {
            ConfUpdateNode cun = (ConfUpdateNode) updateNodes.get(i);

            String operation = cun.getName();

            Vector prop_Set = cun.getAllPropertySet();

            for (int j = 0; j < prop_Set.size(); j++)
            {
                PropertySet propertySet = (PropertySet) prop_Set.get(j);
                // A set with useLocale true is used only when its locale attribute equals the
                // default locale string, such as en_US. getAttribute must return non-null for
                // useLocale and useOS, since equals is called on the result.
                String locale = Locale.getDefault().toString();
                if ((propertySet.getAttribute("useLocale").equals("true")) && (!propertySet.getAttribute("locale").equals(locale)))
                {
                    continue;
                }
                if (propertySet.getAttribute("useOS").equals("true"))
                {
                    String os = propertySet.getAttribute("OS");
                    // The OS attribute is searched for in the upper-cased os.name, so it has to be
                    // written in upper case: WINDOWS matches Windows 10, but windows does not.
                    if (System.getProperty("os.name").toUpperCase().indexOf(os) == -1)
                    {
                        continue;
                    }
                }

                Vector prop = propertySet.getAllProperties();

                for (int k = 0; k < prop.size(); k++)
                {
                    Property p = (Property) prop.elementAt(k);
                    String source = (String) p.getAttributeList().get("source");
                    String destination = (String) p.getAttributeList().get("destination");
                    update(source, destination, operation, backupDir.toString());

                }
            }
        }
        // Returns true however many files were actually handled, because failures inside update
        // are only printed.
        return true;
    }

    private void update(String source, String destination, String operation, String backupDir)
    {
        System.out.println(" Source File : " + source);
        System.out.println(" Destination File : " + destination);
        System.out.println(" Back Up Dir : " + backupDir);
        /* Always back up the source to the current backup dir first. */
        copyFiles(new File(source),new File(backupDir + File.separator + source), false, false);
        // Backups use overWrite false, so a file already in the backup directory is kept and
        // repeated updates keep the first saved copy. A source of conf/a.xml with backup dir bk is
        // saved as bk/conf/a.xml. A path that does not exist is neither file nor directory and is
        // skipped.
        if (destination != null) {
            copyFiles(new File(destination), new File(backupDir + File.separator + destination), false, false);
        }

        // Operation names are matched exactly, so any other name leaves only the backups done.
        // Move reuses copy with deleteFile true, so the source is removed only after it has been
        // copied.
        if (operation.equals("copy"))
        {
            copyFiles(new File(source), new File(destination));
        }
        else if (operation.equals("delete"))
        {
            deleteFile(new File(source));
        }
        else if (operation.equals("move"))
        {
            copyFiles(new File(source), new File(destination), true);
        }

    }

    /**
     * Removes a file, or a directory tree depth first: children are deleted before their
     * directory, because File.delete does not remove a non-empty directory. Anything failing
     * isEveryThingOk, such as a read-only file, is left in place with a message.
     */
    private void deleteFile(File file)
    {
        if (isEveryThingOk(file))
        {
            if (file.isFile())
            {
                file.delete();
            }
            else if (file.isDirectory())
            {
                File[] listFiles = file.listFiles();
                for (int i = 0; i < listFiles.length; i++)
                {
                    deleteFile(listFiles[i]);
                }
                file.delete();
            }

        }
    }

    /**
     * Gate for deletes and single-file copies: the path must exist, be a file or directory, and be
     * both readable and writable, so a read-only source is not copied either.
     */
    private boolean isEveryThingOk(File file)
    {
        if (!file.exists())
        {
            System.err.println("The File: " + file + " does not exist");
            return false;
        }
        if (!file.isFile() && !file.isDirectory())
        {
            System.err.println(file + " : is not a file");
            return false;
        }
        if (!file.canRead())
        {
            System.err.println("The File: " + file + " does not have read permission");
            return false;
        }
        if (!file.canWrite())
        {
            System.err.println("The File: " + file + " does not have write permission");
            return false;
        }
        return true;
    }

    private void copyFiles(File source, File dest) {
        copyFiles(source, dest, false);
    }
    private void copyFiles(File source, File dest, boolean deleteFile) {
        copyFiles(source, dest, deleteFile, true);
    }

    /**
     * Copies a file or a directory tree. overWrite false leaves an existing destination file
     * untouched, and deleteFile true removes each source after copying, which makes the call a
     * move. Null arguments and paths that are neither file nor directory do nothing.
     */
    private void copyFiles(File source, File dest, boolean deleteFile, boolean overWrite) {
        if ((source == null) || (dest == null)) {
            return;
        }

        if (source.isFile()) {
            String destination = dest.toString();
            // Creates the destination's parent directories from the text before the last
            // separator, so bk/conf/a.xml gives bk/conf. A bare name such as a.xml has no parent
            // to create.
            if (destination.indexOf(File.separator) != -1) {
                String destinationDir = destination.substring(0, destination.lastIndexOf(File.separator));
                System.out.println(" Destination Dir :: " + destinationDir);
                File destDir = new File(destinationDir);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
            }
            if ((!dest.exists()) || (overWrite)) {
                copyFile(source, dest, deleteFile);
            }
        } else if (source.isDirectory()) {
            File[] listFiles = source.listFiles();
            for (int i = 0; i < listFiles.length; i++) {
                // Each child keeps its name under the destination's absolute path, and both flags
                // pass down unchanged to every level.
                File f2 = new File(dest.getAbsolutePath() + File.separator + listFiles[i].getName());
                copyFiles(listFiles[i], f2, deleteFile, overWrite);
            }
            // After its children were moved, the source directory itself is deleted.
            if (deleteFile) {
                deleteFile(source);
            }
        }
    }

    private void copyFile(File source, File dest, boolean deleteFile) {
        if ((source == null) || (dest == null)) {
            return;
        }
        if (!isEveryThingOk(source)) {
            return;
        }
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(source));
            // The whole file is read into one buffer sized by its length, so the content is held
            // in memory at once and the length is cast to int.
            byte[] arr = new byte[(int) source.length()];
            bis.read(arr, 0, bis.available());
            bos = new BufferedOutputStream(new FileOutputStream(dest));
            bos.write(arr, 0, arr.length);
            bos.flush();
            bis.close();
            bos.close();
        } catch (Exception ex) {
            System.err.println("Exception while copying file " + source.getAbsolutePath() + " as " + dest.getAbsolutePath());
            ex.printStackTrace();
            return;
        }
        // The source is deleted only after a copy that threw nothing, since the catch block
        // returns first.
        if (deleteFile) {
            deleteFile(source);
        }
    }


    /**
     * Returns true if the configuration layer has to flush the changes made to the conf.xml
     **/
    public boolean isNodeUpdated()
    {
        // Always asks the configuration layer to flush the node.
        return true;
    }

    public void revertChanges(ConfNode node, File productConfHome,
            File productHome, File backupDir) throws ConfUpgradeException
    {
        // productConfHome is not needed to restore files and is dropped here.
        revertChanges(node, productHome, backupDir);
    }

    private void revertChanges(ConfNode cNode, File productHome, File backupDir) {
        Vector updateNodes = cNode.getAllUpdateNodes();

        for (int i = 0; i < updateNodes.size(); i++) {
            ConfUpdateNode cun = (ConfUpdateNode) updateNodes.get(i);

            String operation = cun.getName();

            Vector prop_Set = cun.getAllPropertySet();

            for (int j = 0; j < prop_Set.size(); j++) {
                PropertySet propertySet = (PropertySet) prop_Set.get(j);
                // Unlike updateChanges, the locale to match comes from the LOCALE system property.
                // When that property is unset, equals(null) is false, so no locale-filtered set is
                // reverted.
                String locale = System.getProperty("LOCALE");
                if ((propertySet.getAttribute("useLocale").equals("true")) && (!propertySet.getAttribute("locale").equals(locale))) {
                    continue;
                }
                if (propertySet.getAttribute("useOS").equals("true")) {
                    String os = propertySet.getAttribute("OS");
                    if (System.getProperty("os.name").toUpperCase().indexOf(os) == -1) {
                        continue;
                    }
                }

                Vector prop = propertySet.getAllProperties();

                for (int k = 0; k < prop.size(); k++) {
                    Property p = (Property) prop.elementAt(k);
                    String source = (String) p.getAttributeList().get("source");
                    String destination = (String) p.getAttributeList().get("destination");
                    // The operation is passed on, but revert restores files the same way for copy,
                    // move and delete.
                    revert(source, destination, operation, backupDir.toString());
                }
            }
        }
    }

    private void revert (String source, String destination, String operation, String backupDir)
    {
        System.out.println(" Source File : " + source);
        System.out.println(" Destination File : " + destination);
        System.out.println(" Back Up Dir : " + backupDir);
        // Restore the source from the backup dir.
        copyFiles(new File(backupDir + File.separator + source), new File(source), false);
        // Restores overwrite the current files, because the three-argument copyFiles sets
        // overWrite true, and the backups are kept. A path with no backup copy, such as a
        // destination that did not exist before a copy, is left as it is.
        if (destination != null) {
            copyFiles(new File(backupDir + File.separator + destination), new File(destination), false);
        }
    }


}
