/*
 * Rewrites the database parameters file, replacing 13306/OpManagerDB? with 13307/CentralDB?, or
 * with 13308/ProbeDB? when the NOC server details file exists. updateChanges relies on
 * isNodeUpdated to load the lines into the static linesVector, edits them in memory, then opens
 * the static writer that writeFile fills and closes.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfChangeUtil;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Vector;

public class DBParamsModifier extends AbstractConfChanges
{
  static FileWriter  fw = null;
    static Vector linesVector   =  null;
    static String sourceFile = null;
    String newName = "";
 public DBParamsModifier() 
 {
    super();
 }
 public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException 
 {
     try
     {
         node.getName();
    	 sourceFile 			= 		FileConstants.DBPARAMS_CONF;
         String nocFileStr = FileConstants.NOCSERVERDETAILS_XML;
         File nocFile = new File(nocFileStr);
         // The replacement must be chosen before isNodeUpdated runs, because that method looks for
         // newName to decide whether the file was already converted.
         newName = !nocFile.exists() ? "13307/CentralDB?" : "13308/ProbeDB?";
    	 File file = new File(sourceFile);
    	 sourceFile = file.getCanonicalPath();
    	 if(!file.exists())
    	 {
    		 return true;
    	 }
    	
    	 String oldName 				=		"13306/OpManagerDB?";				//old is the string or value to be searched in the dbparams conf file , if found, replaced by newstr
    	 // Loads linesVector as a side effect. A true result means the file could not be read or
    	 // already contains newName, so a second run leaves the file alone.
    	 if(isNodeUpdated())
    	 {
    		 return true;
    	 }
    	 // Non-comment lines keep the text around the match: "x:13306/OpManagerDB?y" becomes
    	 // "x:13307/CentralDB?y" when the NOC file is absent.
    	 for(int i=0;i<linesVector.size();i++)
    	 {
    		   String s = (String)linesVector.elementAt(i);
    		   int index = s.indexOf(oldName);                 
    		   int len = oldName.length();
    		   if(index>=0  && !s.trim().startsWith("#"))
    		   {
    			   String first_str ;
    			   String last_str ;
    			   first_str = s.substring(0,index);
    			   last_str = s.substring(index+len);
    			   linesVector.remove(s);
    			   s = first_str+newName+last_str;
    			   linesVector.add(i,s);
    		   }
    	 }
    	 // Opening the writer truncates the file, so this happens only after every line has been
    	 // edited in memory.
    	 fw = new FileWriter(sourceFile);
    	 writeFile(linesVector);
     }catch(Exception e){
    	 e.printStackTrace();
     }
     return true;
  }

  /**
   * Writes each element followed by the platform line separator, then closes fw. fw must already
   * be open when this is called.
   */
  public void writeFile(Vector to)
  {
	  try
	  {
		  Enumeration e  = to.elements();
		  while(e.hasMoreElements())
		  {
			  String s = (String)e.nextElement();
			s += System.getProperty("line.separator"); 
			fw.write(s);
	       fw.flush();
		  }
		  fw.close();
	  }catch(Exception e){e.printStackTrace();}
	 
  }
    
    /**
     * Returns false when the lines were read and none contains newName, and also when reading
     * throws.
     */
    public boolean isNodeUpdated() {
    	try {
    		linesVector		=		ConfChangeUtil.getLinesInVector(new File(sourceFile));
    		if(linesVector ==null)
    		{
    			return true;
    		}
    		for(int j=0;j<linesVector.size();j++)
    		{
    			String s = (String) linesVector.elementAt(j);
    			if((s.trim()).indexOf(newName)>=0)
    			{
    				return true;
    			}
    		}
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return  false;
    }
// just for debugging
 public static void main(String[] args) 
 {
        System.err.println("DEBUG: ");
 }
}
