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

/**
 * <p>
 * This class will update the map icon data file with new menu names
 * </p>
 */
public class ChangeMapIconMenu extends AbstractConfChanges {

  /**
    * String array containing default values for which change will take place
    */
  String menusToChange[] = { "defaultmenu" , "commonmenu" , "printermenu" , 
                    "switchmenu"	, "routermenu" , "defalutmenu" , 
                    "portmenu"};
  /**
    * Menu name that replaces the old ones
    */
  String newVal = "symbolmenu";

  /**
    * Replaces the old menu names in the map icon data file
    */
  public boolean updateChanges(ConfNode node , File productConfHome , 
                               File productHome , File backupDir)
                               throws ConfUpgradeException
  {
    try
    {
      String sourceFile = FileConstants.MAPICON_DATA + "mapIcon.data";

      if(!new File(sourceFile).exists())
      {
        System.out.println("The file "+sourceFile+" does not exists.");
        return false;
      }
      Vector v; 
      v = ConfChangeUtil.getLinesInVector(new File(sourceFile));

       for(int j=0;j<menusToChange.length;j++)
       {
          String oldVal = menusToChange[j];
          for(int i=0;i<v.size();i++){
            String s = (String)v.elementAt(i);
      
            int index = s.indexOf(oldVal);
            int len = oldVal.length();
            if(index >= 0)    //Found
            {
              String first_str = s.substring(0,index);
              String last_str = s.substring(index+len);
              v.remove(s);
              s = first_str+newVal+last_str;
              v.add(i,s);             
            }
          }
       }
      writeFile (sourceFile, v);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new ConfUpgradeException (e.getMessage());
    }
    return true;
  }

  private void writeFile (String sourceFile, Vector to)
  {
    FileWriter fw = null;
    try
    {
      fw = new FileWriter(sourceFile);
 	    Enumeration e = to.elements();
 	    while(e.hasMoreElements())
      {
        String s = (String)e.nextElement();
	      fw.write(s+System.getProperty ("line.separator"));
        fw.flush();

   	  }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (fw != null)
          fw.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
    * Method returns false to indicate the node is not marked as updated.
    */
  public boolean isNodeUpdated()
  {
    return false;
  }
}
