/*
 * Rewrites one database params file in place so that its database URL entry gains the
 * dontTrackOpenResources=true option, and only when the parser reports MYSQL. updateChanges builds
 * the file path and picks the old and new URL fragments. It then calls isNodeUpdated, which both
 * loads the file into linesVector and checks whether the new fragment is already there. The
 * replacement loop and writeFile then work on that shared vector and the shared fw writer.
 * isNodeUpdated must run before the loop, because it is the only place linesVector is filled.
 */
package com.adventnet.nms.tools.confchanges;

import com.adventnet.nms.util.DBParamsParser;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Adds dontTrackOpenResources=true to the OpManagerDB URL in the MYSQL database params file.
 */

public class UpdateDBParams extends AbstractConfChanges
{
    /**
     * Opened in updateChanges and closed by writeFile, so writeFile depends on it being set first.
     */
    FileWriter fw = null;
    Vector linesVector = null;
    String sourceFile = null;
    /**
     * Overwritten by the LOCALE_LANGUAGE system property in updateChanges; a null property takes
     * the same branch as "en".
     */
    String language = "en";
    String newName = "";
    String oldName = "";
    String fileEncoding = null;


    /**
     * Every return path, the catch included, yields true, so the result cannot tell a skipped,
     * failed or finished update apart.
     */
    public boolean updateChanges(final ConfNode confnode,final File productConfHome,final File productHome,final File backupDir) throws ConfUpgradeException
    {
        try
        {
            String name = confnode.getName();
            String path = confnode.getAttribute("path");
        
            fileEncoding = System.getProperty("file.encoding");
            
            sourceFile = (productConfHome.getCanonicalPath()+File.separator+path+ File.separator + name);
            File sf = new File(sourceFile);
            DBParamsParser dbparams = DBParamsParser.getInstance(sf);
            if(!dbparams.getDatabaseName().equals("MYSQL")) return true; //return if database is not MYSQL
            sourceFile = sf.getCanonicalPath();
            if(!sf.exists()) return true;  //nothing to update if the file is missing

            //get the language
            language = System.getProperty("LOCALE_LANGUAGE");

            // Non-English locales keep the useUnicode/characterEncoding query, so the option is
            // appended after it with &; with file.encoding UTF-8 the old fragment ends in
            // characterEncoding=UTF-8 AppModules.
            if(language != null && !language.equalsIgnoreCase("en"))
            {
                oldName = "OpManagerDB?useUnicode=true&characterEncoding=" + fileEncoding + " AppModules";
                newName = "OpManagerDB?useUnicode=true&characterEncoding="+fileEncoding+"&dontTrackOpenResources=true AppModules";
            }
            else
            {
                oldName = "OpManagerDB AppModules";
                newName = "OpManagerDB?dontTrackOpenResources=true AppModules";
            }

            // If any line already holds the new fragment the file is left untouched, which keeps
            // repeated runs from adding the option twice.
            if(isNodeUpdated()) return true; //already written process

            //construct vector and simply replace with new one
            for(int j =0;j<linesVector.size();j++)
            {
                String line = (String)linesVector.elementAt(j);
                int index = line.indexOf(oldName);
                int length = (oldName).length();
                if(index >= 0)
                {
                    // Commented-out lines are kept as they are even when they contain the old
                    // fragment.
                    if(line.trim().startsWith("#"))
                        continue;
                    // Only the first occurrence on a line is replaced: for "a OLD b", s1 is "a "
                    // and s2 is " b", giving "a NEW b" back at position j.
                    String s1 = line.substring(0,index);
                    String s2 = line.substring(index+length);
                    linesVector.remove(line);
                    line = s1 + newName + s2;
                    linesVector.add(j,line);
                }
            }

            fw = new FileWriter(sourceFile);
            writeFile(linesVector);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    public void writeFile(Vector vec)
    {
        try
        {
            // Each element becomes one line ended by the line.separator property, and the writer
            // is closed after the last line, so a second call would need a new writer.
            Enumeration enumObj = vec.elements();
            while(enumObj.hasMoreElements())
            {
                String ss = (String)enumObj.nextElement();
                fw.write(ss+System.getProperty("line.separator"));
                fw.flush();
            }
            fw.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    public boolean isNodeUpdated()
    {

    try   
    {
        // Also fills the shared linesVector that updateChanges edits; a null result is reported as
        // already updated, so nothing gets written.
        linesVector = ConfChangeUtil.getLinesInVector(new File(sourceFile));
        if(linesVector == null) return true;

        for ( int i=0;i<linesVector.size();i++)
        {
            String record = (String)linesVector.elementAt(i);      
            // Matches anywhere in the trimmed line, commented lines included.
            if ( record.trim().indexOf(newName) >= 0) return true;
        }
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
        return false; //not  updated
    }
}
