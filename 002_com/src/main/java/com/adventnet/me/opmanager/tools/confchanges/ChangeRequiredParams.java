/*
 * Rewrites the port numbers in conf/opmanager_processinfo.xml and conf/wrapper.conf under the
 * product home to the server port from InstallationUtil. If a jre1.4.1 directory exists there, it
 * also rewrites the "jre" references in both files. updateChanges runs changeRequiredProps and
 * reports success only if no exception escapes. The two files are written one after the other, so
 * a failure in the wrapper.conf step leaves the process info file already rewritten.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.util.InstallationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.security.authorization.Coding;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeRequiredParams extends AbstractConfChanges
{
    public ChangeRequiredParams()
    {
    }
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
            throws ConfUpgradeException
    {
        // Stays false when changeRequiredProps throws; the exception is printed rather than
        // rethrown, so the caller sees only false.
        boolean isChanged = false;
        try
        {
            changeRequiredProps(productHome);
            isChanged = true;
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }

        return isChanged;
    }

    public static void changeRequiredProps(File productHome) throws Exception
    {
        String portNumber = InstallationUtil.getServerPort();
        String processInfoFileName = productHome + File.separator + "conf" + File.separator + "opmanager_processinfo.xml";
        String wrapperConfFileName = productHome + File.separator + "conf" + File.separator + "wrapper.conf";
        File jre1_4_1File = new File(productHome + File.separator + "jre1.4.1");
        boolean isJre1_4_1 = jre1_4_1File.exists();
           
        String content = InstallationUtil.readFileContent(processInfoFileName);

        // The digits are optional, so with port 9090 both "localhost:8080" and a bare "localhost:"
        // become "localhost:9090".
        Pattern pat = Pattern.compile("localhost:\\d*");
        Matcher mat = pat.matcher(content);
        content = mat.replaceAll("localhost:"+portNumber);

        pat = Pattern.compile("localhost\\s\\d*");
        mat = pat.matcher(content);
        content = mat.replaceAll("localhost "+portNumber);
        
        if(isJre1_4_1)
        {
        	// replaceAll changes every "jre", including ones inside longer words, to "jre1.4.1".
        	pat = Pattern.compile("jre");
            mat = pat.matcher(content);
            content = mat.replaceAll("jre1.4.1");
        }
        
        InstallationUtil.writeFileContent(processInfoFileName,content);

        content = InstallationUtil.readFileContent(wrapperConfFileName);

        pat = Pattern.compile("-Dwebserver.port=\\d*");
        mat = pat.matcher(content);
        // Unlike the process info edits, only the first match in wrapper.conf is replaced.
        content = mat.replaceFirst("-Dwebserver.port="+portNumber);

        pat = Pattern.compile("-Dresource_check=\"\\d*");
        mat = pat.matcher(content);
        content = mat.replaceFirst("-Dresource_check=\""+portNumber);

        pat = Pattern.compile("wrapper.app.parameter.5=\\d*");
        mat = pat.matcher(content);
        content = mat.replaceFirst("wrapper.app.parameter.5="+portNumber);
        
        if(isJre1_4_1)
        {
        	pat = Pattern.compile("jre");
            mat = pat.matcher(content);
            String replaceJreString = jre1_4_1File.toURL().toString();
            // The URL string starts with "file:" on Unix and "file:/" on Windows; skipping 5 or 6
            // characters leaves the plain absolute path, which replaces the first "jre".
            content = mat.replaceFirst(replaceJreString.substring(File.separatorChar == '/' ? 5 : 6,replaceJreString.length()));
        }

        InstallationUtil.writeFileContent(wrapperConfFileName,content);
    }

    public boolean isNodeUpdated()
    {
        return true;
    }
    /**
     * Formats the date with the default SimpleDateFormat pattern for the locale, then passes that
     * text through Coding.convertToNewBase.
     */
    private  static String encodeDate(Date expiryDate)
    {
        SimpleDateFormat sdf = new SimpleDateFormat();
        String expiryDateStr = sdf.format(expiryDate);
        expiryDateStr = Coding.convertToNewBase(expiryDateStr);
        return expiryDateStr;
    }
}
