/*
 * During a configuration upgrade, copies a sequence-generator start value into
 * conf/customer-config.xml, but only when the system property proType is "Enterprise". The value
 * is read first from the persistence-configurations.xml in the Patch backup directory named by
 * pgsql.mig.bkp.dir, and otherwise from the StartID column of the BatchStartID table. A
 * configuration element is appended only when none named SeqGenStartValue exists, so a second run
 * leaves the file unchanged. Every failure is logged and swallowed, and updateChanges reports true
 * in all cases.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SeqGenStartValMigration extends AbstractConfChanges
{

	private static final Logger LOGGER = Logger.getLogger(SeqGenStartValMigration.class.getName());

	@Override
	public boolean updateChanges(ConfNode confNode, File oldConfHome, File newConfHome, File patchDir) throws ConfUpgradeException
	{
		// Any failure inside the migration is caught and logged there, so the upgrade framework
		// always sees success here.
		migrateSeqGenValue();

		return true;
	}

	private void migrateSeqGenValue()
	{
		// Defaults to an empty string, so a missing property falls into the skip branch rather
		// than throwing.
		String productType=System.getProperty("proType","");
		LOGGER.log(Level.INFO,"SeqGenStartValMigration.migrateSeqGenValue() :: Product Type :: {0}",productType);
		if((productType != null) && !productType.equals("") && productType.equals("Enterprise") )
		{
			String seqGenStr = getSeqGenValue();
			if(seqGenStr != null && !seqGenStr.isEmpty())
			{
				LOGGER.log(Level.INFO,"SeqGenStartValue in persistence-configurations.xml :: {0}",seqGenStr);
				// The target is resolved from PureUtils.rootDir, not from the oldConfHome or
				// newConfHome arguments passed to updateChanges.
				File customerConfigFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "customer-config.xml");
				try
				{
					if(customerConfigFile.exists())
					{
						LOGGER.log(Level.INFO,"SeqGenStartValMigration.migrateSeqGenValue() :: Entered into SeqGenStartValue changes");
						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath = xPathfactory.newXPath();
						// Matches a configuration element with name SeqGenStartValue at any depth,
						// so an entry already written by an earlier run is found.
						XPathExpression expr = xpath.compile("//configuration [@name = 'SeqGenStartValue']");
						Document serverXmlDocument = XmlUtil.createDocument(customerConfigFile.getAbsolutePath());
						NodeList nl = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
						// A non-empty match means the value is already present, and the existing
						// value is kept even if it differs from seqGenStr.
						if(nl != null && nl.getLength()!=0)
						{
							LOGGER.log(Level.INFO,"SeqGenStartValMigration.migrateSeqGenValue() :: SeqGenStartValue already updated.");
						}
						else
						{
							Element ele = serverXmlDocument.createElement("configuration");
							ele.setAttribute("name", "SeqGenStartValue");
							ele.setAttribute("value", seqGenStr);
							// The new element is appended as the last child of the document's root
							// element.
							serverXmlDocument.getDocumentElement().appendChild(ele);
							LOGGER.log(Level.INFO,"SeqGenStartValMigration.migrateSeqGenValue() :: Going to update SeqGenStartValue");
							XmlUtil.saveDocument(serverXmlDocument, customerConfigFile);
							LOGGER.log(Level.INFO,"SeqGenStartValMigration.migrateSeqGenValue() :: SeqGenStartValue updated successfully");
						}
						LOGGER.log(Level.INFO,"SeqGenStartValMigration.migrateSeqGenValue() :: Migration of SeqGenStartValue is done successfully");
					}
					else
					{
						LOGGER.log(Level.INFO,"{0} file doesn't exist. SeqGenStartValue migration is not successful",new Object[] { customerConfigFile.getName() });
					}
				}
				catch(Exception e)
				{
					// XPath, parse and save errors all end here, and the file is left as it was on
					// disk unless saveDocument itself failed partway.
					LOGGER.log(Level.INFO,"SeqGenStartValMigration.migrateSeqGenValue() :: Exception occurred while migrating the SeqGenStartValue changes to {0}", new Object[] { customerConfigFile.getName() });
					e.printStackTrace();
				}
			}
			else
			{
				LOGGER.log(Level.INFO,"SeqGenStartValMigration.migrateSeqGenValue() :: SeqGenStartValue Not present in file & DB.");
			}
		}
		else
		{
			LOGGER.log(Level.INFO,"SeqGenStartValMigration.migrateSeqGenValue() :: Skipping SeqGenStartValue as it is not Enterprise");
		}
	}

	private String getSeqGenValue()
	{
		// The path depends on the pgsql.mig.bkp.dir property; if that property is unset, the
		// literal text "null" becomes one directory name.
		File persistenceConfigFile = new File(PureUtils.rootDir +File.separator+ "Patch" +File.separator+ System.getProperty("pgsql.mig.bkp.dir") +File.separator+ "conf" +File.separator+ "Persistence" +File.separator+ "persistence-configurations.xml");
		if(!persistenceConfigFile.exists())
		{
			// A missing file returns null at once, so the database fallback is not tried in this
			// case.
			LOGGER.log(Level.INFO, "Exception occurred :: File doesn't exist {0}", persistenceConfigFile.getAbsolutePath());
			return null;
		}

		try
		{
			String line = null;
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(persistenceConfigFile)));
			while ((line = br.readLine()) != null)
			{
				// The first line containing the text wins, whether it is an element, an attribute
				// or a comment.
				if(line.contains("SeqGenStartValue")) // NO I18N
				{
					// Takes the fourth quote-delimited piece: for <configuration
					// name="SeqGenStartValue" value="5000"/> the split gives "<configuration
					// name=", "SeqGenStartValue", " value=", "5000", "/>", so index 3 is "5000";
					// this relies on name coming before value on one line.
					String[] confline=line.split("\"");
					return confline[3];
				}
			}
			LOGGER.log(Level.INFO, "Exception occurred :: SeqGenStartValue doesn't exist in persistence-configurations.xml");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception occurred while trying to read persistence-configurations.xml");
			e.printStackTrace();
		}
		// Reached when no matching line was found or reading failed, and then the database value
		// is used instead.
		return getSeqGenValueFromDB();
	}

	private String getSeqGenValueFromDB()
	{
		LOGGER.log(Level.INFO,"SeqGenStartValMigration.getSeqGenValueFromDB() :: Getting startID from DB");

		Statement stmt = null;
		ResultSet rs = null;

		try
		{
			long startId=0L;
			String batchStartID = null;
			String query="Select StartID from BatchStartID"; // Not internationalized(I18N), As this is SQL query.

			// The statement comes from DBConnection; it and the result set are closed in the
			// finally block.
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(query);

			if(rs.next())
			{
				startId = rs.getLong(1);
				// A stored zero, or an empty table, returns null, which the caller treats as no
				// value to migrate.
				if(startId != 0l)
				{
					batchStartID = String.valueOf(startId);
				}
			}
			return batchStartID;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO,"Exception occurred while getting seqgen value from DB");
			e.printStackTrace();
			return null;
		}
		finally
		{
			if(rs != null)
			{
				try {
					rs.close();
				}
				catch(Exception e)
				{
					LOGGER.log(Level.INFO,"Exception occurred while closing result set");
					e.printStackTrace();
				}
			}
			if(stmt != null)
			{
				try {
					stmt.close();
				}
				catch(Exception e)
				{
					LOGGER.log(Level.INFO,"Exception occurred while closing statement");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reports the node as updated whether or not the migration wrote anything.
	 */
	@Override
	public boolean isNodeUpdated()
	{
		return true;
	}

}
