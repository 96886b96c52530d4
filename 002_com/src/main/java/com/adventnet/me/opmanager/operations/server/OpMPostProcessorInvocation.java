/*
 * Patch-install post-processor for the product. installPatch sets system properties and reads the
 * prior build number from the patch's About.properties. It applies configuration changes for that
 * build, writes the locale language file and runs a fixed list of deletes. It then delegates to
 * DefaultPostProcessor.installPatch only if PostInvocationUtil.allowDBChanges permits it for that
 * build. The buildNumber field carries the value from getPreviousBuildNumber to the later steps.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;
import java.util.logging.Logger;

/**
* class for postprocessor methods
*/

public class OpMPostProcessorInvocation extends DefaultPostProcessor
{
	private static final Logger LOG = Logger.getLogger(OpMPostProcessorInvocation.class.getName());
	private static final String PRODUCTION_BACKUP_DIR = PureUtils.rootDir+"production_backup";
	/**
	 * Set by getPreviousBuildNumber and then read by installPatch for the configuration changes
	 * and the database gate.
	 */
	private int buildNumber;
	
	public int getPreviousBuildNumber(String context,String patchVersion)
	{
		String buildNo = "12000";
		// With context "BE", the path resolves to ./Patch/<patchVersion>/BE/html/About.properties,
		// relative to the working directory.
		String fileName = "."+File.separator+"Patch"+File.separator+patchVersion+File.separator+context+File.separator+"html"+File.separator+"About.properties";
		Properties prop = new Properties();
		try (FileInputStream fistream = new FileInputStream(new File(fileName))) {
			prop.load(fistream);
		} catch(Exception ex){
			buildNo = "12000";
			ex.printStackTrace();
		}
		// If the file could not be loaded, prop is empty and the fallback "12000" gives 12000. A
		// non-numeric BUILD_NUMBER makes parseInt throw, which escapes out of installPatch.
		buildNo = prop.getProperty("BUILD_NUMBER", buildNo);
		buildNumber = Integer.parseInt(buildNo);
		return buildNumber;
	}

	@Override
  	public void installPatch(Properties p) throws Exception
	{
		System.setProperty("JAVAHOME","dummy");
		String subProductName = UpdateManager.getSubProductName("conf");
                if(subProductName != null)
                {
                    System.setProperty("subProductName", subProductName);
                }
		System.out.println("Properties :: "+p);
		String patchVersion = p.getProperty("patchversion");
		// The context defaults to "BE" and selects the subfolder under the patch version.
		String context = p.getProperty("context","BE");
		buildNumber = getPreviousBuildNumber(context, patchVersion);
		// A failure in the configuration changes is only printed, so the locale, delete and
		// database steps still run.
		try{
                    ConfFileChanges confFileChanges = new ConfFileChanges();
                    confFileChanges.updateChanges(buildNumber,p); 
                }
                catch(Exception x){x.printStackTrace();}
		setLocaleParams();
		// These deletes run before the allowDBChanges gate, so the rows are removed even when the
		// default post-processing is skipped.
		String[] deleteQueries = new String[]{
			"delete from DataCollectionRate",
			"delete from FaultRate",
			"delete from RestApiLCPFilters",
                        "delete from RestApiOperation",
                        "delete from RestApiConfig",
                        "DELETE FROM ConfFile where URL='conf/do/RestApi.xml'",
                        "DELETE FROM DataSourceType where NAME='OPMANAGER_API'"
		};
		RelationalAPI rel = RelationalAPI.getInstance();
		for(String qry:deleteQueries)
		{
			// If any query throws, the remaining queries and super.installPatch do not run.
			rel.execute(qry);
		}	
		PostInvocationUtil postInvocationUtil = PostInvocationUtil.getInstance();
        // Passes 1, the build number and empty Properties; only a true result runs the inherited
        // database post-processing.
        if(postInvocationUtil.allowDBChanges(1,buildNumber,new Properties()))
        {
                super.installPatch(p);
        }
	}

	private void setLocaleParams()
        {
                FileWriter fw = null;
                // Defaults to "en". FileWriter opens without append, so Locale.txt ends up holding
                // only this language code.
                String language = System.getProperty("LOCALE_LANGUAGE","en");
                try
                {
                        File localeFile  = new File(PureUtils.rootDir+File.separator+"conf"+File.separator+"netflow"+File.separator+"Locale.txt");
                        fw = new FileWriter(localeFile);
                        fw.write(language);
                        fw.flush();
                }
                catch(Exception ex)
                {
                        ex.printStackTrace();
                }
                finally
                {
                        // Closing in finally releases the file handle even when the write fails.
                        try
                        {
                                if(fw != null)
                                {
                                        fw.close();
                                }
                        }
                        catch(Exception e)
                        {
                                e.printStackTrace();
                        }
                }

        }
	public static void main(String[] args)
	{
		OpMPostProcessorInvocation processor = new OpMPostProcessorInvocation();
		// Runs the inherited install with empty Properties, so no patchversion property is set.
		processor.install(new Properties());
	}
}
