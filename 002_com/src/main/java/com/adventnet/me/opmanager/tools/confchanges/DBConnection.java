package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The product's database, as named in conf/database_params.conf, for the migration steps: one shared connection
 * (opened again when a caller has closed it or the file names another database).
 */
public class DBConnection
{
	private static DBConnection dbConnection = new DBConnection();
	private Connection dbCon = null;
	private String dbURL = null;

	public static DBConnection getInstance()
	{
		return dbConnection;
	}

	/** a new Statement on the shared connection; the caller closes it */
	public Statement getStatement() throws SQLException
	{
		return getDatabaseConnection().createStatement();
	}

	/**
	 * Re-reads conf/database_params.conf on every call, so a changed URL reopens the connection.
	 */
	public synchronized Connection getDatabaseConnection()
	{
		try
		{
			String url = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getURL();
			// Reopens when there is no connection, when the connection fails a 5-second validity
			// check, or when the URL differs from the one it was opened with.
			if (dbCon == null || !dbCon.isValid(5) || !url.equals(dbURL))
			{
				if (dbCon != null)
				{
					// The old connection is closed before the new one is opened.
					dbCon.close();
				}
				dbCon = getDBConnection(new File(FileConstants.DBPARAMS_CONF));
				dbURL = url;
			}
		}
		catch (Exception e)
		{
			// On failure, whatever dbCon already held is returned, possibly null.
			System.err.println("Error while trying to obtain the connection " + e.getMessage());
			e.printStackTrace();
		}
		return dbCon;
	}

	/** after a migration step: what the step left uncommitted on the shared connection is rolled back, and auto-commit is on again */
	public synchronized void endStep()
	{
		try
		{
			// Only a step that turned auto-commit off has anything to roll back.
			if (dbCon != null && !dbCon.isClosed() && !dbCon.getAutoCommit())
			{
				dbCon.rollback();
				dbCon.setAutoCommit(true);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/** a new connection to the database named in rootDir/relativePath; the caller closes it */
	public Connection getDBConnection(String rootDir, String relativePath)
	{
		try
		{
			return getDBConnection(new File(rootDir, relativePath));
		}
		catch (Exception e)
		{
			System.err.println("Error while trying to obtain the connection " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	private Connection getDBConnection(File paramsFile) throws Exception
	{
		DBParamsParser dbParser = DBParamsParser.getInstance(paramsFile);
		// For MSSQL the jTDS driver is loaded whatever drivername says. Other databases load the
		// driver the file names.
		if (!dbParser.getDatabaseName().equalsIgnoreCase("MSSQL"))
		{
			Class.forName(dbParser.getDriverName());
		}
		else
		{
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		}
		Connection con = DriverManager.getConnection(dbParser.getURL(), dbParser.getUserName(), dbParser.getPassword());
		// New connections start in auto-commit, the state endStep restores.
		con.setAutoCommit(true);
		return con;
	}

	/** The databasename entry ("MYSQL", "MSSQL" or "POSTGRESQL") of conf/database_params.conf ("" when it cannot be read) */
	public String getDatabaseType()
	{
		try
		{
			return DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getDatabaseName();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}
}
