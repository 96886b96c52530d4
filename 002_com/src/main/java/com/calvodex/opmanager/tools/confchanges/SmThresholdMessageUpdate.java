/*
 * Rewrites the self-monitoring alarm texts in the ThresholdObjects table so they use message
 * templates from the locale's properties file. executeUpdate first picks a product label. It then
 * loads the properties file into NmsUtil's resource bundle and runs eight UPDATE statements: four
 * for MMESSAGE and four for CLEARMESSAGE. Any error is printed and not rethrown.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Hashtable;

/**
 * Program to Update the Threshold Messages in ThresholdObjects Table
 */
public class SmThresholdMessageUpdate implements DBMigrationIfc
{
  /**
   * Revert does nothing, so the rewritten messages cannot be restored through this interface.
   */
  public void executeRevert(Hashtable args){};
  public void executeUpdate(Hashtable hash)
  {
    Statement statement = null;
    try
    {
      String productName  = getProductName();
      // The bundle must be loaded before the GetString calls below; a load failure is swallowed
      // inside loadancillaryFiles and the updates still run with whatever bundle is already in
      // place.
      loadancillaryFiles();
      statement = DBConnection.getInstance().getStatement();
      // The tokens $CURRENTVALUE and $THRESHOLDVALUE are passed as literal MessageFormat
      // arguments, so {0} and {1} in the template become those tokens. The product label is
      // prepended with no separator: label "NCM" and template "X {0}" store "NCMX $CURRENTVALUE".
      // Only rows whose current text contains the English phrase are changed.
      String UpdateProcessCPU = "UPDATE ThresholdObjects SET MMESSAGE='"+escapeQuotes(productName+MessageFormat.format(NmsUtil.GetString("webclient.sm.processcpu.critical"), "$CURRENTVALUE", "$THRESHOLDVALUE"))+"' WHERE CATEGORY ='SelfMonitoring' and MMESSAGE like '%Process CPU%'";
      statement.executeUpdate(UpdateProcessCPU);              

      String UpdateDbCPU = "UPDATE ThresholdObjects SET MMESSAGE='"+escapeQuotes(productName+MessageFormat.format(NmsUtil.GetString("webclient.sm.databasecpu.critical"), "$CURRENTVALUE", "$THRESHOLDVALUE"))+"' WHERE CATEGORY ='SelfMonitoring' and MMESSAGE like '%Database CPU%'";
      statement.executeUpdate(UpdateDbCPU);
   
      String UpdateSystemCPU = "UPDATE ThresholdObjects SET MMESSAGE='"+escapeQuotes(productName+MessageFormat.format(NmsUtil.GetString("webclient.sm.systemcpu.critical"), "$CURRENTVALUE", "$THRESHOLDVALUE"))+"' WHERE CATEGORY ='SelfMonitoring' and MMESSAGE like '%System CPU%'";
      statement.executeUpdate(UpdateSystemCPU);
      
      // Disk space templates take a third argument, so {2} becomes $UNITS.
      String UpdateDiskSpace = "UPDATE ThresholdObjects SET MMESSAGE='"+escapeQuotes(productName+MessageFormat.format(NmsUtil.GetString("webclient.sm.diskspace.critical"), "$CURRENTVALUE", "$THRESHOLDVALUE", "$UNITS"))+"' WHERE CATEGORY ='SelfMonitoring' and MMESSAGE like '%Disk Free Space%'";
      statement.executeUpdate(UpdateDiskSpace);
      
      // Clear templates get only the current value, plus $UNITS for disk space.
      String UpdateProcessCCPU = "UPDATE ThresholdObjects SET CLEARMESSAGE='"+escapeQuotes(productName+MessageFormat.format(NmsUtil.GetString("webclient.sm.processcpu.clear"), "$CURRENTVALUE"))+"' WHERE CATEGORY ='SelfMonitoring' and CLEARMESSAGE like '%Process CPU%'";
      statement.executeUpdate(UpdateProcessCCPU);
      
      String UpdateDbCCPU = "UPDATE ThresholdObjects SET CLEARMESSAGE='"+escapeQuotes(productName+MessageFormat.format(NmsUtil.GetString("webclient.sm.databasecpu.clear"), "$CURRENTVALUE"))+"' WHERE CATEGORY ='SelfMonitoring' and CLEARMESSAGE like '%Database CPU%'";
      statement.executeUpdate(UpdateDbCCPU);
   
      String UpdateSystemCCPU = "UPDATE ThresholdObjects SET CLEARMESSAGE='"+escapeQuotes(productName+MessageFormat.format(NmsUtil.GetString("webclient.sm.systemcpu.clear"), "$CURRENTVALUE"))+"' WHERE CATEGORY ='SelfMonitoring' and CLEARMESSAGE like '%System CPU%'";
      statement.executeUpdate(UpdateSystemCCPU);

      String UpdateDiskCSpace = "UPDATE ThresholdObjects SET CLEARMESSAGE='"+escapeQuotes(productName+MessageFormat.format(NmsUtil.GetString("webclient.sm.diskspace.clear"), "$CURRENTVALUE", "$UNITS"))+"' WHERE CATEGORY ='SelfMonitoring' and CLEARMESSAGE like '%Disk Free Space%'";
      statement.executeUpdate(UpdateDiskCSpace);
    }catch(Exception ex){ex.printStackTrace();}
    finally {try {statement.close();}catch(Exception ex){}}
  }
  
  /**
   * Doubles single quotes so the text fits inside a SQL string literal, e.g. "it's" becomes
   * "it''s".
   */
  private static String escapeQuotes(String s)
  {
    return s.replace("'", "''");
  }

  /**
   * The first flag that is set wins, in the order shown; with none set the label stays
   * "OpManager".
   */
  private String getProductName()
  {
    String ret  = "OpManager";
    if(NmsUtil.isNCM)
    {
      ret = "NCM";
    }
    else if(NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
    {
      ret = "NetFlow Analyzer";
    }
    else if(NmsUtil.isFWA)
    {
      ret = "FireWall Analyzer";
    }
    else if(NmsUtil.isOpUtils)
    {
      ret = "OpUtils";
    }
    return ret;
  }
  private void loadancillaryFiles(){
    FileInputStream fis = null;
    try
    {
      NmsUtil.readServerParams();
      // COUNTRY is lower-cased to choose the folder, and "us" and "in" both map to "en"; COUNTRY
      // "DE" gives folder "de".
      String lang = NmsUtil.getParameter("COUNTRY").toLowerCase();
      String languageFolder = "en";
      if (lang != null && !lang.equals("us") && !lang.equals("in"))
        languageFolder = lang;
      // The file name uses LANGUAGE and COUNTRY as given; LANGUAGE "en" and COUNTRY "US" read
      // en/html/EnglishToNative_en_US.properties under ANCILLARY_DIR.
      fis = new FileInputStream(FileConstants.ANCILLARY_DIR + languageFolder + File.separator + "html" + File.separator + "EnglishToNative_" + NmsUtil.getParameter("LANGUAGE") + "_" + NmsUtil.getParameter("COUNTRY") + ".properties");
      NmsUtil.initializeResourceBundle(fis);
    }catch(Exception ex){ex.printStackTrace();}
    finally{
      // Close errors are ignored, including the case where the stream was never opened.
      try{fis.close();}catch(Exception ex){}
    }
  }    
}
