/*
 * Registers the product as a Windows service during an update and removes it on revert, with each
 * step gated by a yes/no dialog and skipped on other operating systems. On install, updateChanges
 * writes the product home into lib/java_service.ini, copies that file and JavaService.exe from the
 * product's lib folder into the directory found by getWinDir, then runs the executable with
 * -install and waits for it. revertChanges runs the same executable from that directory with
 * -uninstall. Failures are printed and swallowed, so both methods return normally whatever
 * happens.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.tools.update.UpdateManagerUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class ServiceChanges extends AbstractConfChanges {

    public ServiceChanges(){
    }

    public boolean updateChanges(ConfNode confnode,File productConfHome,File productHome,File backupDir) throws ConfUpgradeException{
        // The os.name check ignores case through toUpperCase; any non-Windows system returns true
        // at once without showing a dialog.
        if(System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")==-1){
            return true;
        }
        // Option type 0 is YES_NO_OPTION and message type 2 is WARNING_MESSAGE; only a return of
        // 0, YES_OPTION, installs, so choosing No or closing the dialog skips everything.
        int confirm=JOptionPane.showConfirmDialog(UpdateManagerUtil.getParent(),"Do you want to install the OpManager as Windows NT Service?","OpManager",0,2);
        if(confirm==0){
            try{
                // The ini file is rewritten in place in lib before it is copied, so the copy in
                // the Windows directory carries the filled SERVICE_DIR line.
                updateIniFile(productHome.getAbsolutePath());
                String srcFile=productHome.getAbsolutePath()+File.separator+"lib"+File.separator;
                // When parsing succeeds getWinDir ends with a separator, so the file names can be
                // appended directly.
                String destFile=getWinDir();
                copyFile(new File(srcFile+"java_service.ini"),new File(destFile+"java_service.ini"));
                copyFile(new File(srcFile+"JavaService.exe"),new File(destFile+"JavaService.exe"));
                // waitFor blocks until the installer process exits; its exit code is not checked.
                Process p = Runtime.getRuntime().exec(getWinDir()+"\\JavaService.exe -install");
                p.waitFor();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return true;

    }
    /**
     * Asks cmd to expand %WINDIR% and rebuilds the first output line with every separator written
     * as two backslashes, so output C:\Windows becomes C: and Windows, each followed by two
     * backslashes. If exec itself throws, the C:\WINDOWS fallback, which has no trailing
     * separator, is returned.
     */
    private String getWinDir(){
        String dir="C:\\WINDOWS";
        try{
            Process p = Runtime.getRuntime().exec("cmd /C echo %WINDIR%");
            Properties props=new Properties();
            BufferedInputStream is=new BufferedInputStream(p.getInputStream());
            ByteArrayOutputStream boas=new ByteArrayOutputStream();
            byte[] buffer=new byte[4096];
            int len=-1;
            while((len=is.read(buffer,0,buffer.length))!=-1){
                boas.write(buffer,0,len);
            }
            dir=boas.toString();
            // Only the first line is kept, and trim removes the trailing carriage return that cmd
            // prints before the newline.
            if(dir.indexOf("\n")!=-1){
                dir=dir.substring(0,dir.indexOf("\n")).trim();
            }
            StringBuffer buf=new StringBuffer();

            // StringTokenizer never returns empty tokens, so leading or repeated backslashes in
            // the output do not add extra separators.
            StringTokenizer tok=new StringTokenizer(dir,"\\");
            while(tok.hasMoreTokens()){
                String s=(String)tok.nextElement();
                if(s!=null && !s.equals("")){
                    buf.append(s+"\\\\");
                }
            }
            dir=buf.toString();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return dir;
    }
    /**
     * Rewrites lib/java_service.ini in place, replacing only lines exactly equal to SERVICE_DIR=
     * with that key followed by the product home; a line that already has a value is left alone.
     * Lines are rejoined with LF, with no trailing newline, and written in the platform default
     * charset.
     */
    private void updateIniFile(String path){
        try{
            String fileName=path+File.separator+"lib"+File.separator+"java_service.ini";
            File txtfile = new File(fileName);

            BufferedReader reader = new BufferedReader ( new InputStreamReader(new FileInputStream(txtfile)) );
            String s=null;
            StringBuffer buf=new StringBuffer();
            while((s=reader.readLine())!=null){
                if(s.equals("SERVICE_DIR=")){
                    s="SERVICE_DIR="+path;
                }
                if(buf.length()>0){
                    buf.append("\n");
                }
                buf.append(s);
            }
            File destFile=new File(fileName);
            FileOutputStream stream = new FileOutputStream( destFile );
            stream.write( buf.toString().getBytes() );
            stream.close();

        }
        catch(IOException e){
            e.printStackTrace();
        }
    }
    public boolean isNodeUpdated(){
        return true;
    }

    public void revertChanges(ConfNode confnode,File productConfHome,File productHome,File backupDir) throws ConfUpgradeException{
        if(System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")==-1){
            return;
        }
        // Uses the same confirm codes as updateChanges and runs the executable from the Windows
        // directory that updateChanges copied it into.
        int confirm=JOptionPane.showConfirmDialog(UpdateManagerUtil.getParent(),"Do you want to UnInstall the OpManager from Windows NT Service?","OpManager",0,2);
        if(confirm==0){
            try{
                Process p = Runtime.getRuntime().exec(getWinDir()+"\\JavaService.exe -uninstall");
                p.waitFor();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Requires the file to exist, be a regular file, and be both readable and writable; the first
     * failing check prints a message to stderr and returns false.
     */
    private boolean isEveryThingOk(File file){
        if(file.exists()!=true){   // Returns whether or not this File exists
            System.err.println("The File: "+file+" does not exist");
            return false;
        }

        if(file.isFile()!=true){   // Checks whether this File is a file
            System.err.println(file+" : is not a file");
            return false;
        }

        if(file.canRead()!=true){    // Checks whether this File is readable
            System.err.println("The File: "+file+" does not have read permission");
            return false;
        }

        if(file.canWrite()!=true){   // Checks whether this File is writable
            System.err.println("The File: "+file+" does not have write permission");
            return false;
        }
        return true;
    }
    /**
     * Reads the whole source into one byte array sized from its length, then writes it out,
     * overwriting any existing destination; a null argument or a source failing isEveryThingOk
     * copies nothing.
     */
    private void copyFile(File source,File dest){
        if(source==null || dest==null){
            return;
        }
        if(isEveryThingOk(source)){
            BufferedInputStream bis=null;
            BufferedOutputStream bos=null;
            try{
                bis=new BufferedInputStream(new FileInputStream(source));
                byte[] arr=new byte[(int)source.length()];
                bis.read(arr,0,bis.available());
                bos=new BufferedOutputStream(new FileOutputStream(dest));
                bos.write(arr,0,arr.length);
                bos.flush();
                bis.close();
                bos.close();
            }
            catch(Exception ex){
                System.err.println("Exception while copying file "+source.getAbsolutePath()+" as "+dest.getAbsolutePath());
                ex.printStackTrace();
            }
        }
    }
}
