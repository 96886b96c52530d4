/*
 * Performs one-time setup steps on an installed product tree, all from the constructor, which main
 * calls with the home directory, a locale string and a context name. The constructor first maps
 * the locale to a fixed language/country pair, publishes it as system properties and writes the
 * language code to conf/netflow/Locale.txt. It then applies the conf changes listed in an XML
 * file, copies ancillary HTML files into html, and marks hostname validation to be skipped when
 * the host name has an underscore. Next it moves database passwords from a properties file into
 * database_params.conf. It ends by deleting a backup folder and a graph info file under the conf
 * subfolder, building most paths from PureUtils.rootDir, which it sets first.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.me.opmanager.tools.confchanges.KeepMeSignedInChanges;
import com.adventnet.nms.tools.confchanges.ConfUpgradeManager;
import com.adventnet.nms.util.PureUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

public class PostInstallationAction {

    /**
     * Name of the conf-change list that invokeConfUpdater looks for in the conf subfolder;
     * fileName2 names a file the constructor deletes from that same folder at the end.
     */
    private String fileName="ConfFileChangesForExe.xml";
    private String fileName2="opmanager_graphInfo_lin.xml";
    private String opMgrHome="";
    private String locale="";
    /**
     * Reused handle: invokeConfUpdater points it at the change list, then the constructor repoints
     * it at fileName2 before deleting that file.
     */
    private File file=null;

    /**
     * Per-language ancillary html folders, relative to the home directory; CopyFiles walks them in
     * this order, so when two folders hold the same file name the copy from the later folder, e.g.
     * ru over en, is the one left in html.
     */
    String[] anci_dir = {
            "ancillary"+ File.separator +"en"+ File.separator +"html",
            "ancillary"+ File.separator +"cn"+ File.separator +"html",
            "ancillary"+ File.separator +"jp"+ File.separator +"html",
            "ancillary"+ File.separator +"tw"+ File.separator +"html",
            "ancillary"+ File.separator +"it"+ File.separator +"html",
            "ancillary"+ File.separator +"de"+ File.separator +"html",
            "ancillary"+ File.separator +"sp"+ File.separator +"html",
            "ancillary"+ File.separator +"fr"+ File.separator +"html",
            "ancillary"+ File.separator +"kr"+ File.separator +"html",
            "ancillary"+ File.separator +"ru"+ File.separator +"html"};

    /**
     * Runs the setup steps in the order below; the locale argument must be non-null, since
     * setLangCountry calls startsWith on it.
     */
    public PostInstallationAction(String opMgrHome,String locale,String context){
        PureUtils.rootDir =opMgrHome;
        this.opMgrHome=opMgrHome;
        PureUtils.rootDir =opMgrHome;
        // Later code sees only the normalized pair here, e.g. an input of ja becomes ja_JP; the
        // raw argument is just logged.
        this.locale=setLangCountry(locale);
        System.err.println("System locale: "+locale);
        System.err.println("OpManager Home: "+opMgrHome);
        System.err.println("OpManager locale: "+this.locale);
        System.err.println("OpManager context: "+context); 
        // The context is exposed only as the subProductName system property; this class reads it
        // nowhere else.
        System.setProperty("subProductName", context);
        
		String filePath = opMgrHome + File.separator + "conf" + File.separator +"OpManager";
        System.err.println("OpManager filePath: "+filePath);
        System.err.println("OpManager fileName: "+fileName);
        invokeConfUpdater(filePath,fileName);
        CopyFiles cf = new CopyFiles();
        cf.copyFiles();
        hostNameValidation();
        updateDBParamsConf();
        // The backup folder under the same conf subfolder is removed recursively after the conf
        // changes, file copies and DB update have run.
        String removeDir = filePath + File.separator+"backup";
        deleteDir(new File(removeDir));
        file=new File(filePath,fileName2);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Runs the conf upgrade only when the change list exists, with product home and conf home both
     * set to the install root before updateConfChanges; the cookie update also runs only in this
     * branch, and a missing list is just logged.
     */
    private void invokeConfUpdater(String filePath, String fileName) {
    	
    	file=new File(filePath,fileName);
    	System.err.println("OpManager Conf Upgrade filePath : "+filePath);
        System.err.println("OpManager Conf Upgrade fileName : "+fileName);
    	if(file.exists()){
    		ConfUpgradeManager cum = new ConfUpgradeManager(filePath,fileName);
	    	ConfUpgradeManager.setProductConfHome(opMgrHome);
	        ConfUpgradeManager.setProductHome(opMgrHome);
	        cum.updateConfChanges();
	        KeepMeSignedInChanges.updateCookie();
    	}
        else{
        	System.err.println("OpManager Conf Upgrade file not exists : "+file);
        }
	
	}

	/**
	 * Maps a locale string by prefix to one fixed language/country pair, sets LOCALE_LANGUAGE,
	 * LOCALE_COUNTRY and LOCALE, writes the language code to Locale.txt and returns the pair. Only
	 * exactly zh_TW gets TW, so zh_HK becomes zh_CN, and unmatched input such as pt_BR falls back
	 * to en_US.
	 */
	private String setLangCountry(String locale){
	    String language="en";
        if(locale.startsWith("ja")){
            System.setProperty("LOCALE_LANGUAGE","ja");
            System.setProperty("LOCALE_COUNTRY","JP");
            language="ja";
            locale="ja_JP";
        }
        else if(locale.startsWith("zh")){
            if(locale.equals("zh_TW")){
                System.setProperty("LOCALE_LANGUAGE","zh");
                System.setProperty("LOCALE_COUNTRY","TW");
                language="zh";
                locale="zh_TW";
            }
            else{
            System.setProperty("LOCALE_LANGUAGE","zh");
            System.setProperty("LOCALE_COUNTRY","CN");
            language="zh";
            locale="zh_CN";
            }
        }
        else if(locale.startsWith("it")){
            System.setProperty("LOCALE_LANGUAGE","it");
            System.setProperty("LOCALE_COUNTRY","IT");
            language="it";
            locale="it_IT";
        }
        else if(locale.startsWith("de")){
            System.setProperty("LOCALE_LANGUAGE","de");
            System.setProperty("LOCALE_COUNTRY","DE");
            language="de";
            locale="de_DE";
        }
        else if(locale.startsWith("es")){
            System.setProperty("LOCALE_LANGUAGE","sp");
            System.setProperty("LOCALE_COUNTRY","SP");
            language="sp";
            locale="sp_SP";
        }
        else if(locale.startsWith("fr")){
            System.setProperty("LOCALE_LANGUAGE","fr");
            System.setProperty("LOCALE_COUNTRY","FR");
            language="fr";
            locale="fr_FR";
        }
        else if(locale.startsWith("ko")){
            System.setProperty("LOCALE_LANGUAGE","ko");
            System.setProperty("LOCALE_COUNTRY","KR");
            language="ko";
            locale="ko_KR";
        }else if(locale.startsWith("ru")){
            System.setProperty("LOCALE_LANGUAGE","ru");
            System.setProperty("LOCALE_COUNTRY","RU");
            language="ru";
            locale="ru_RU";
        }else{
            System.setProperty("LOCALE_LANGUAGE","en");
            System.setProperty("LOCALE_COUNTRY","US");
            language="en";
            locale="en_US";
        }
        System.setProperty("LOCALE",locale);
                
        // Locale.txt is overwritten so it holds only the language code, e.g. ko; a failed write is
        // printed, but the properties are already set and the locale is still returned.
        FileWriter fw = null;
        try{
        	File localeFile = new File(opMgrHome + File.separator + "conf" + File.separator + "netflow"
					+ File.separator + "Locale.txt");
        	fw = new FileWriter(localeFile);
        	fw.write(language);
        	fw.flush();
        }catch(Exception ex){
        	ex.printStackTrace();
        }finally{
        	try{
        		if( fw != null){
        			fw.close();
        		}
        	}catch(Exception e1){
        		e1.printStackTrace();
        	}
        }
        return locale;
    }

    /**
     * Deletes a tree depth-first, children before their parent, because File.delete removes only
     * empty directories; a path that does not exist is left alone and failed deletes are ignored.
     */
    private void deleteDir(File file){
        if(file.isDirectory()){
            File[] dir = file.listFiles();
            for(int i=0;i<dir.length;i++){
                deleteDir(dir[i]);
            }
            file.delete();
        }
        else{
            if(file.exists()){
                file.delete();
            }
        }
    }

    /**
     * Inner class so it can read anci_dir and opMgrHome from the enclosing instance.
     */
    class CopyFiles
    {
        /**
         * Copies each top-level entry of every ancillary folder into the home's html folder under
         * the same name, except names ending in .conf; a folder that is missing gives null from
         * listFiles and is skipped.
         */
        public void copyFiles(){
            for(int i=0;i<anci_dir.length;i++){
                File dir=new File(opMgrHome + File.separator + anci_dir[i]);
                File[] files=dir.listFiles();
                if(files==null){
                    continue;
                }
                for(int j=0;j<files.length;j++){
                    File f=files[j];
                    if(!f.getName().endsWith(".conf")){
                        copyFile(f,new File(opMgrHome+File.separator+"html"+File.separator+f.getName()));
                    }
                }
            }
        }

        /**
         * Accepts only an existing regular file that is both readable and writable; each failure
         * except the not-a-file case is logged, so subdirectories are skipped silently.
         */
        public boolean isEveryThingOk(File file)
        {
            if (!file.exists())
            {        System.err.println("The File: " + file + " does not exist");
                return false;
            }
            if (!file.isFile())
            {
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

        /**
         * Reads the source into one array sized from its length and writes it to dest, replacing
         * any existing file; null arguments or a source failing isEveryThingOk copy nothing, and
         * I/O errors are only logged.
         */
        public void copyFile(File source,File dest){

            if(source == null || dest == null)
            {
                return;
            }
            if (isEveryThingOk(source))
            {
            	BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                try 
                {
                    bis = new BufferedInputStream(new FileInputStream(source));

                    byte arr[] = new byte[(int)source.length()];
                    bis.read(arr, 0, bis.available());
                    bos = new BufferedOutputStream(new FileOutputStream(dest));
                    bos.write(arr, 0, arr.length);
                    bos.flush();
                    bis.close();
                    bos.close();
                }
                catch(Exception ex)
                {
                    System.err.println("Exception while copying file "+source.getAbsolutePath()+" as "+dest.getAbsolutePath());
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /*check and add skip.hostname.validation parameter in case of underscore in hostname*/
    private void hostNameValidation() {
		try {
			// A canonical name with an underscore, e.g. db_host.local, sets
			// skip.hostname.validation for this JVM and appends it to conf/system_properties.conf.
			// The line separator goes first so the entry starts on its own line. Without CREATE
			// the append throws if the file is missing, and any failure is only logged.
			String hostName = InetAddress.getLocalHost().getCanonicalHostName();
			if (hostName.contains("_")) {
				System.setProperty("skip.hostname.validation", "true");
				File systemPropsFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator
						+ "system_properties.conf");
				String hostNameValStr=System.lineSeparator() + "skip.hostname.validation=true";
				Files.write(Paths.get(systemPropsFile.getAbsolutePath()), hostNameValStr.getBytes(), StandardOpenOption.APPEND);
			}
		} catch (Exception e) {
			System.err.println("Exception occurred while checking / setting skip.hostname.validation");
			e.printStackTrace();
		}
	}

    /**
     * Updates {server.home}/conf/database_params.conf from
     * pgsql/data/prepopulatedusers.properties: removes superuser_pass,
     * sets password to the decrypted dbuser value and adds ro_password
     * with the rouser value. The properties file is deleted once all of this succeeded.
     */
    @Deprecated
    private void updateDBParamsConf() {
        // The early return makes this step a no-op once the properties file has been deleted after
        // a successful update.
        File prePopulateFile = new File(PureUtils.rootDir + File.separator + "pgsql" + File.separator + "data" + File.separator + "prepopulatedusers.properties");

        if (!prePopulateFile.exists()) {
            return;
        }
        // loadFile does not throw; on a read error it returns whatever it loaded, possibly
        // nothing.
        Properties prePopulateProps = loadFile(prePopulateFile);

        try {
            // server.home is set here, before the decrypt call; dbuser is decrypted while rouser
            // is used as stored.
            System.setProperty("server.home", PureUtils.rootDir);
            String password = CryptoUtil.decrypt(prePopulateProps.getProperty("dbuser"), 2, "MLITE_ENCRYPT_DECRYPT");
            String ropassword = prePopulateProps.getProperty("rouser");
            if (password == null || password.equals("") || ropassword == null || ropassword.equals("")) {
                throw new Exception("password is null/empty while retrieving");
            }

            File dbParamsFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "database_params.conf");
            // The three edits run in order and stop at the first false: superuser_pass lines
            // removed, password lines replaced by one entry, then ro_password appended. Earlier
            // edits are not undone when a later one fails, and the properties file is kept because
            // the delete below is skipped.
            if (!removeKeyInDBConf(dbParamsFile, "superuser_pass") || !updatePasswordInDBConf(dbParamsFile, password) || !addKeyInDBConf(dbParamsFile, "ro_password", ropassword)) {
                throw new IOException("Exception occurred while updating passwords to database_params.conf");
            }

            // Keeps a copy of the updated conf as database_params_dbconfig.conf.bkp in the
            // POSTGRESQL subfolder, replacing an older copy.
            File bkpDBParams = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "POSTGRESQL" + File.separator + "database_params_dbconfig.conf.bkp");
            if (dbParamsFile.exists()) {
                Files.copy(dbParamsFile.toPath(), bkpDBParams.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // If the delete fails now, the JVM is asked to remove the file at exit instead.
            if (!prePopulateFile.delete()) {
                prePopulateFile.deleteOnExit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Loads a properties file and closes the stream in finally; errors are printed and the
     * possibly empty Properties is still returned.
     */
    @Deprecated
    private Properties loadFile(File prePopulateFile) {
        FileInputStream fis = null;
        Properties prePopulateProps = new Properties();
        try {
            fis = new FileInputStream(prePopulateFile);
            prePopulateProps.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return prePopulateProps;
    }

    /**
     * Rewrites the file without any trimmed line that is the key, optionally preceded by #, then =
     * or a space. For superuser_pass, both superuser_pass=x and #superuser_pass x are dropped,
     * while superuser_password=x is kept. Kept lines are trimmed and end in a newline.
     */
    @Deprecated
    private boolean removeKeyInDBConf(File dbParamsFile, String key) throws IOException {
        // A missing file throws instead of returning false; updateDBParamsConf catches either
        // outcome.
        if (!dbParamsFile.exists()) {
            throw new FileNotFoundException("Specified File Not Found :: [" + dbParamsFile.getAbsolutePath() + "]");
        }
        StringBuffer buffer = new StringBuffer();
        String str = "";

        //Removing current values of key
        try (BufferedReader br = new BufferedReader(new FileReader(dbParamsFile))) {

            str = br.readLine();
            while (str != null) {
                str = str.trim();

                if (!str.matches("(#*)(" + key + ")(=| ).*")) {
                    buffer.append(str + "\n");
                }
                str = br.readLine();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

        //Putting edited data's in database_params.conf file
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(dbParamsFile))) {
            bw.write(buffer.toString());
        }

        return true;
    }

    /**
     * Replaces the first line that is password, optionally commented with #, then = or a space,
     * with password=<new>, and drops any later matches. A commented #password old thus becomes an
     * active entry. Lines are trimmed, ro_password lines do not match, and read or write errors
     * return false.
     */
    @Deprecated
    private boolean updatePasswordInDBConf(File dbParamsFile, String password) throws IOException {
        if (!dbParamsFile.exists()) {
            throw new FileNotFoundException("Specified File Not Found :: [" + dbParamsFile.getAbsolutePath() + "]");
        }
        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            br = new BufferedReader(new FileReader(dbParamsFile));
            String str = br.readLine();
            boolean addedNewPassword = false;
            Pattern.compile("(#*)(password)(=| ).*");
            while (str != null) {
                str = str.trim();

                if (str.matches("(#*)(password)(=| ).*")) {
                    if (!addedNewPassword) {
                        buffer.append("password=" + password + "\n");
                        addedNewPassword = true;
                    }
                } else {
                    buffer.append(str + "\n");
                }
                str = br.readLine();
            }
            // Covers a file with no password line, e.g. one holding only host and port, which then
            // ends with the new password entry.
            if (!addedNewPassword) {
                buffer.append("password=" + password + "\n");
                addedNewPassword = true;
            }
            bw = new BufferedWriter(new FileWriter(dbParamsFile));
            bw.write(buffer.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (br != null) {
                br.close();
            }
            if (bw != null) {
                bw.close();
            }
        }
        return true;
    }

    /**
     * Appends key=value as the new last line; existing lines are copied as read, untrimmed, so
     * only the appended line changes.
     */
    @Deprecated
    private boolean addKeyInDBConf(File dbParamsFile, String key, String value) throws IOException {
        if (!dbParamsFile.exists()) {
            throw new FileNotFoundException("Specified File Not Found :: [" + dbParamsFile.getAbsolutePath() + "]");
        }
        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            br = new BufferedReader(new FileReader(dbParamsFile));
            String str = br.readLine();
            while (str != null) {
                buffer.append(str + "\n");
                str = br.readLine();
            }
            buffer.append(key + "=" + value + "\n");

            bw = new BufferedWriter(new FileWriter(dbParamsFile));
            bw.write(buffer.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (br != null) {
                br.close();
            }
            if (bw != null) {
                bw.close();
            }
        }
        return true;
    }

    /**
     * Three arguments are home, locale and context. With two, the JVM default locale string, e.g.
     * en_US, is used and the second argument is the context. Any other count prints usage and does
     * nothing.
     */
    public static void main(String args[]){
        if(args.length==3){
            PostInstallationAction pia = new PostInstallationAction(args[0],args[1],args[2]);
        }
        else if(args.length==2){
            Locale locale = Locale.getDefault();
            PostInstallationAction pia = new PostInstallationAction(args[0],locale.toString(),args[1]);
        }
        else{
            System.err.println("USAGE : PostInstallationAction <OPMgr_Home> <Language> <Context>");
        }
    }

}
