/*
 * Runs as a migration step that moves plugin licenses into the lib directory and removes default
 * add-on files. Unless the marker file exists under the root directory, it finds which of three
 * plugin lib directories hold a license file. It migrates those with NPMMigration against the
 * license validated from lib, and restores backed-up license files into lib if the migration
 * reports failure. For each plugin whose license user type is not F, it deletes the matching
 * add-on XML in lib, named with a suffix taken from the lib license type. On a 32-bit JVM it also
 * handles two _64 native library files.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.server.NPMMigration;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Migrates the existing plugin licenses and removes the default addons of licensed plugins
 */
public class Opm12LicUpdation extends AbstractConfChanges {
    /**
     * Source of the license files that doRevertLicenses copies back.
     */
    private static final String PRODUCTION_BACKUP_DIR = PureUtils.rootDir
            + "production_backup";
    private static final Logger LOG = Logger.getLogger(Opm12LicUpdation.class.getName());
    
    /**
     * Always returns true, even when the migration failed and the licenses were restored.
     */
    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
            throws ConfUpgradeException {
    	String rootDir = PureUtils.rootDir;
        String opmDir = "lib";
        boolean ismigrated = true;
        // The JVM's bitness decides the native library handling both before and after the
        // migration.
        boolean is64Bit = System.getProperty("sun.arch.data.model").equals("64");
        if(!new File(PureUtils.rootDir + "empowernobackup.txt").exists()){
            if(!is64Bit){
                // On a 32-bit JVM, the plain native library is copied over the _64 file name. That
                // copy is scheduled for deletion at JVM exit near the end of this method.
                OpmPostInvocationUtil.getInstance().copyBinaryFile(PureUtils.rootDir+"lib"+File.separator+"native"+File.separator+"AdventnetOper.dll", PureUtils.rootDir+"lib"+File.separator+"native"+File.separator+"AdventnetOper_64.dll");
            }
            String[] pluginArr = {"OpUtils"+File.separator+"lib", "NetFlow"+File.separator+"lib", "ncm"+File.separator+"lib"};
            // Keeps only the plugin directories that hold a license file. With none, the migration
            // block is skipped and licTypeString stays empty.
            pluginArr = getAvailablePlugins(pluginArr);
            NPMMigration npmMig = new NPMMigration();
            Wield opmWieldObj;
            String licTypeString = "";
            if (pluginArr != null && pluginArr.length != 0) {
                try{
                    opmWieldObj = npmMig.validateLicense(opmDir);
                    // The suffix selects which add-on file names are deleted below: LEE gives
                    // _LEE, Enterprise gives _EE, and any other type gives none. For example, an
                    // Enterprise license makes the OpUtils name AddOn_oputils_EE.xml.
                    if(opmWieldObj.getLicenseTypeString().equals("LEE")){
                        licTypeString = "_LEE";
                    }
                    else if(opmWieldObj.getLicenseTypeString().equals("Enterprise")){
                        licTypeString = "_EE";
                    } 
                    ismigrated = npmMig.migrate(opmDir, pluginArr, opmWieldObj);
                    // A false result restores the license files from the backup's classes
                    // directory into lib. An exception is only printed, and nothing is restored.
                    if (ismigrated == false) {
                        LOG.log(Level.INFO, "License migration failed. So going to revert the license files");
                        doRevertLicenses(PureUtils.rootDir + "lib");
                         
                    }	 
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            Wield pluginWieldObj;
            String licFile = "AdventNetLicense.xml";
            if(new File(PureUtils.rootDir+"OpUtils"+File.separator+"lib"+File.separator+licFile).exists()){
                pluginWieldObj = npmMig.validateLicense("OpUtils"+File.separator+"lib");
                // Any user type other than F, compared ignoring case, deletes the add-on file.
                // Unlike the call inside the try above, an exception from validateLicense here is
                // not caught in this method.
                if(!pluginWieldObj.getUserType().equalsIgnoreCase("F")){
                    LOG.log(Level.INFO,"OpUtils Addon exists. Going to delete the default addon for Oputils.");
                    File addonFile = new File(PureUtils.rootDir+"lib"+File.separator+"AddOn_oputils"+licTypeString+".xml");
                    if (addonFile.exists()){
                        addonFile.delete();
                    }
                }
            }
            if(new File(PureUtils.rootDir+"NetFlow"+File.separator+"lib"+File.separator+licFile).exists()){
                pluginWieldObj = npmMig.validateLicense("NetFlow"+File.separator+"lib");
                if(!pluginWieldObj.getUserType().equalsIgnoreCase("F")){
                    LOG.log(Level.INFO,"NetFlow Addon exists. Going to delete the default addon for NetFlow.");
                    File addonFile = new File(PureUtils.rootDir+"lib"+File.separator+"AddOn_nfa"+licTypeString+".xml");
                    if (addonFile.exists()){
                        addonFile.delete();
                    }
                }
            }
            if(new File(PureUtils.rootDir+"ncm"+File.separator+"lib"+File.separator+licFile).exists()){
                pluginWieldObj = npmMig.validateLicense("ncm"+File.separator+"lib");
                if(!pluginWieldObj.getUserType().equalsIgnoreCase("F")){
                    LOG.log(Level.INFO,"NCM Addon exists. Going to delete the default addon for NCM.");
                    File addonFile = new File(PureUtils.rootDir+"lib"+File.separator+"AddOn_ncm"+licTypeString+".xml");
                    if (addonFile.exists()){
                        addonFile.delete();
                    }
                }
            }
        }
        // This runs even when the marker file exists. deleteOnExit removes both _64 files only
        // when the JVM ends normally, so they stay in place for the rest of this run.
        if(!is64Bit){
            try{
                new File(PureUtils.rootDir + "lib"+File.separator+"native"+File.separator+"AdventnetOper_64.dll").deleteOnExit();
                new File(PureUtils.rootDir + "lib"+File.separator+"native"+File.separator+"UniqueID_64.dll").deleteOnExit();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }
    @Override
    public boolean isNodeUpdated() {
        return true;
    }
    
    @Override
    public void revert(ConfNode node, File productConfHome, File productHome, File backupDir, int build)
            throws ConfUpgradeException {
        // Restores the backed-up license files into the classes directory.
        doRevertLicenses(PureUtils.rootDir + "classes");
    }
    
    /**
     * Returns, in input order, the entries whose directory under the root holds
     * AdventNetLicense.xml. The result is never null and is empty when nothing matches. Each entry
     * must contain File.separator, because the log calls take the text before it as the plugin
     * name. The finally block builds the array even if an exception stops the loop, so the plugins
     * checked so far are still returned.
     */
    public String [] getAvailablePlugins(String [] plugins) {
        List<String> toRet = new ArrayList<String>();
        String [] pluginArr = null;
        try{            
            for(String plugin : plugins) {
                File pluginLicFile = new File(PureUtils.rootDir + plugin + File.separator + "AdventNetLicense.xml");
                if(pluginLicFile.exists()) {
                    LOG.log(Level.INFO, "{0} Plugin exists", plugin.substring(0,plugin.indexOf(File.separator)));
                    toRet.add(plugin);
                } else {
                        LOG.log(Level.INFO, "{0} Plugin doesnot exists", plugin.substring(0,plugin.indexOf(File.separator)));
                    }
            }
        } catch ( Exception e) {
            e.printStackTrace();
        } finally {
            pluginArr = toRet.toArray(new String [0] );
        }
        return pluginArr;
    }
        
    /**
     * Copies AdventNetLicense.xml, petinfo.dat and product.dat from the backup's classes directory
     * into dir, skipping any that the backup lacks. A failed copy is only logged, and the
     * remaining files are still tried. Both paths are made canonical, so dir may be relative. An
     * exception stops the remaining copies and is only printed.
     */
    public void doRevertLicenses(String dir) {
        try{
            File rootDir = new File(dir);
            File bkpDir = new File(PRODUCTION_BACKUP_DIR);
            String [] licenseFiles = {"AdventNetLicense.xml","petinfo.dat","product.dat"};
			String srcLicDir = bkpDir.getCanonicalPath() + File.separator + "classes" + File.separator;
			String desLicDir = rootDir.getCanonicalPath() + File.separator;
			LOG.log(Level.INFO, "Going to revert license from {0} to directory {1}.", new Object[]{PRODUCTION_BACKUP_DIR, dir});
			for (String licFile : licenseFiles) {
				File licenseFile = new File(srcLicDir + licFile);
				if (licenseFile.exists()){
					boolean isCopySuccess = OpmPostInvocationUtil.getInstance().copyBinaryFile(srcLicDir + licFile, desLicDir + licFile);
					if (isCopySuccess) {
						LOG.log(Level.INFO, "Successfully copied the file {0} from {1} to {2}.", new Object[]{licFile,srcLicDir,desLicDir});
					} else {
						LOG.log(Level.INFO, "Failed to copy the file {0} from {1} to {2}.", new Object[]{licFile,srcLicDir,desLicDir});
					}
				} else {
					LOG.log(Level.INFO, "{0} not exists in the location {1}. Hence skipping this task....", new Object[]{licFile,srcLicDir});
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
   }
}
