/*
 * Upgrade step that writes the LOCALE_LANGUAGE system property into conf/netflow/Locale.txt under
 * PureUtils.rootDir; revert leaves the file alone.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileWriter;

public class UpdateLocaleTextFile  extends AbstractConfChanges{

	@Override
	public boolean isNodeUpdated() {
		
		// The node is reported as updated in every case.
		return true;
	}
	
	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException 
	{
		try
		{
			// writeLocaleToFile catches its own errors, so this returns true even when the write
			// fails.
			writeLocaleToFile(System.getProperty("LOCALE_LANGUAGE"));
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
	}
	
	@Override
	public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
	}

	/**
	 * FileWriter replaces any earlier content of Locale.txt, and the writer is closed in finally
	 * whether or not the write succeeds.
	 */
	private static void writeLocaleToFile(String locale)
	{
		FileWriter fw = null;
		try
		{
			File localeFile = new File(PureUtils.rootDir+"conf"+File.separator+"netflow"+File.separator+"Locale.txt");
			fw = new FileWriter(localeFile);
			fw.write(locale);
			fw.flush();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if(fw!=null)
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
}
