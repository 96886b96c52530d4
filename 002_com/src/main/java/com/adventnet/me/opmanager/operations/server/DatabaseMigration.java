/*
 * Reads the migration descriptor and keeps the class name of each entry whose build is strictly
 * above the previous build. It creates each class through its no-argument constructor and calls
 * executeUpdate or executeRevert on it. updateChanges and revertChanges only choose the direction;
 * run does all the work. After every step, whether or not it failed, DBConnection's endStep is
 * called.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the database migration steps named in conf/OpManager/DBMigration.xml
 * (<DBMigrations><migration class="..." build="..."/>...</DBMigrations>), in their order, those of builds above the
 * previous build; a revert runs them backwards. A step that fails does not stop the ones after it.
 */
public class DatabaseMigration
{
	private static final Logger LOGGER = Logger.getLogger(DatabaseMigration.class.getName());

	public void updateChanges(int previousBuild, String dbType)
	{
		run(previousBuild, dbType, false);
	}

	public void revertChanges(int previousBuild, String dbType)
	{
		run(previousBuild, dbType, true);
	}

	private void run(int previousBuild, String dbType, boolean revert)
	{
		File descriptor = new File(PureUtils.rootDir + "conf" + File.separator + "OpManager" + File.separator + "DBMigration.xml");
		List<String> steps = new ArrayList<String>();
		try
		{
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getElementsByTagName("migration");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element e = (Element) nodes.item(i);
				// A build of "125100" is kept for previous build 125000, but "125000" is not. A
				// missing or non-numeric build throws NumberFormatException, which the catch below
				// turns into abandoning the whole run.
				if (Integer.parseInt(e.getAttribute("build").trim()) > previousBuild)
				{
					steps.add(e.getAttribute("class"));
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot read the database migration descriptor " + descriptor, e);
			// Any read or parse error returns before a single step has run, so steps are never
			// half-selected.
			return;
		}
		if (revert)
		{
			// Reversing after filtering makes a revert start with the newest selected step.
			Collections.reverse(steps);
		}
		// The same table object goes to every step, so a step can read entries that an earlier
		// step put in it.
		Hashtable args = new Hashtable();
		for (String step : steps)
		{
			LOGGER.log(Level.INFO, (revert ? "Reverting " : "Running ") + step + " (previous build " + previousBuild + ", " + dbType + ")");
			try
			{
				DBMigrationIfc migration = (DBMigrationIfc) Class.forName(step).getDeclaredConstructor().newInstance();
				if (revert)
				{
					migration.executeRevert(args);
				}
				else
				{
					migration.executeUpdate(args);
				}
			}
			catch (Throwable t)
			{
				LOGGER.log(Level.SEVERE, "Database migration " + step + " failed", t);
			}
			// This call sits outside the try, so an exception thrown here does end the loop.
			DBConnection.getInstance().endStep();
		}
	}
}
