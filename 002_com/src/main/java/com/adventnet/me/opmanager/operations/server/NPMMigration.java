/*
 * Merges plugin license files into the main license file. main builds the main lib directory and
 * three plugin lib directories under the working directory, validates the main license, and passes
 * all of them to migrate. migrate stops with false unless the main license passes basicCheck;
 * otherwise it copies the main AdventNetLicense.xml to a _mig backup. It then validates each
 * plugin directory and merges a plugin's license only when that license passes basicCheck and has
 * the same trimmed LicenseID as the main license. Its result is whatever
 * MergeLicense.updateOpmFile returns.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.tools.prevalent.Indication;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.util.Properties;

/**
 * main class for migration
 *
 */


public class NPMMigration 
{
	public static void main(String[] args) 
	{
		// Every path is relative to the working directory, so the tool must be started from the
		// product root for the lib folders to resolve.
		String rootDir = System.getProperty("user.dir");
		String opmDir = rootDir + File.separator + "lib";
		String[] pluginArr = new String[3];
		pluginArr[0] = rootDir + File.separator + "OpUtils" + File.separator + "lib";
		pluginArr[1] = rootDir + File.separator + "NetFlow" + File.separator + "lib";
		pluginArr[2] = rootDir + File.separator + "ncm" + File.separator + "lib";

		NPMMigration npmMig = new NPMMigration();

		Wield opmWieldObj = npmMig.validateLicense(opmDir);

		npmMig.migrate(opmDir, pluginArr, opmWieldObj);
	}

	public boolean migrate(String opmLicDir, String[] pluginLicensesDir, Wield opmWield)
	{
		// A failing main license returns before the backup, so nothing is copied or changed.
		if (!basicCheck(opmWield))
		{
			return false;
		}
		// The backup is taken before any merge, so the pre-merge file survives as
		// AdventNetLicense.xml_mig.
		backUpOpmLicense(opmLicDir);
		MergeLicense mergeLic = new MergeLicense(opmLicDir);
		for (String plugin : pluginLicensesDir)
		{
			Wield pluginWield = validateLicense(plugin);

			// The conditions short-circuit, so a plugin that fails basicCheck never reaches the
			// LicenseID comparison; a rejected plugin is skipped and the loop moves on to the next
			// one.
			if ( basicCheck(pluginWield) && bothAreSameLicense(opmWield, pluginWield))
			{
				ParseLicense pluginLicense = new ParseLicense();
				pluginLicense.process(plugin + File.separator + "AdventNetLicense.xml", pluginWield);
				mergeLic.merge(pluginLicense);
			}
		}
		return mergeLic.updateOpmFile();
	}

	private void backUpOpmLicense(String opmLicDir)
	{
		LUtil.copyFile(new File(opmLicDir + File.separator + "AdventNetLicense.xml"), new File(opmLicDir + File.separator + "AdventNetLicense.xml_mig"));
	}
	private boolean bothAreSameLicense(Wield opmWield, Wield pluginWield)
	{
		// isRegisteredLicense runs on both licenses before isSameLicense, so LicenseID is known to
		// be non-null before trim is called on it.
		if ( isRegisteredLicense(opmWield) && isRegisteredLicense(pluginWield) && isSameLicense(opmWield.getModuleProperties("LicenseDetails"), pluginWield.getModuleProperties("LicenseDetails")) )
		{
			return true;
		}
		return false;
	}
	private boolean isSameLicense(Properties opmProp, Properties pluginProp)
	{
		if (!opmProp.getProperty("LicenseID").trim().equals(pluginProp.getProperty("LicenseID").trim()))
		{
			System.out.println("OpManager License id ( " + opmProp.getProperty("LicenseID").trim() + " ) and plugin License id ( - " + pluginProp.getProperty("LicenseID").trim() + " ) differes");
			return false;
		}
		return true;
	}
	private boolean isRegisteredLicense(Wield wield)
	{
		if ( ( wield.getModuleProperties("LicenseDetails") != null) && ( wield.getModuleProperties("LicenseDetails").getProperty("LicenseID") != null))
		{
			return true;
		}
		System.out.println("Invalid registered license product - " + wield.getProductName() + " and edition -" + wield.getLicenseTypeString( ));
		return false;
	}
	private boolean basicCheck(Wield wield)
	{
		// A license must pass both tests, isBare and a user type of "R"; each failure prints its
		// own reason.
		if (!wield.isBare())
		{
			System.out.println("Invalid product " + wield.getProductName() + " and edition " + wield.getLicenseTypeString( ) + " License ");
			return false;
		}
		if (!"R".equals(wield.getUserType()))
		{
			System.out.println("Product " + wield.getProductName() + " and edition " + wield.getLicenseTypeString( ) + " is not a registered license - " + wield.getUserType() );
			return false;
		}
		return true;
	}
	
	private boolean allowPluginMerge(String pluginLicenseDir)
	{
		Wield licObj = validateLicense(pluginLicenseDir);
		if (!licObj.isBare( ) )
		{
			return false;
		}
		return true;
	}

	public Wield validateLicense(String pluginLicenseDir)
	{
		Indication.clearIndication( );
		Wield wield = Wield.getInstance( );
		// The directory to validate is passed as the last argument, and the object from
		// Wield.getInstance is returned after validation.
		wield.validateInvoke("Validation", "." , false , pluginLicenseDir );
		return wield;
	}


}
