/*
 * Refreshes the MySQL configuration during an upgrade by taking the lines of the shipped my.ini
 * and filling in values from the installed my-huge.ini, or my-huge.cnf when the OS name has no
 * "win". The port value is replaced with the one parsed from the JDBC URL in the database params
 * file. The merged lines overwrite the my-huge file through writeN2File, and my.ini is deleted
 * afterwards whether or not the merge succeeded. Errors are only printed, so updateChanges always
 * reports success.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MySQLConfFileUpdater extends AbstractConfChanges{
	
	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
		
		System.out.println(" updateChanges called in MySQLConfFileUpdater");
				
		BufferedReader reader = null;
		
		File newConfFile = new File(FileConstants.MYSQL_DIR +"my.ini");
		
		try{
			
			File myHugeIni = new File(FileConstants.MYSQL_DIR+"my-huge.ini");
			
			// A tmp directory under the MySQL folder is created if missing; failing to create it
			// is reported but does not stop the merge.
			File mysqlTempDir = new File(FileConstants.MYSQL_DIR+"tmp");
			if(!mysqlTempDir.isDirectory())
			{
				if(!mysqlTempDir.mkdirs())
				{
					System.err.println("Unable to create tmp directory under mysql folder. Please create tmp folder under <OPM-Home>/mysql");
				}
			}
			
			if(System.getProperty("os.name").toLowerCase().indexOf("win")==-1){
				myHugeIni = new File(FileConstants.MYSQL_DIR+"my-huge.cnf");
			}
			
			//Backup Old conf
			if(!(new File(PureUtils.rootDir+"empowernobackup.txt")).exists()){
				OpmPostInvocationUtil.getInstance().copyFile(myHugeIni.getAbsolutePath(), FileConstants.MYSQL_DIR + "my-old.ini");
			}
			
			Properties mysqlConfProps = new Properties();
			mysqlConfProps.load(new FileInputStream(myHugeIni));
			mysqlConfProps.setProperty("port", getMySQLPortFromDBParams());
			
			//Merge existing values into the lines of the new conf file
			List fileContent = new ArrayList();
			boolean isFailOverEnabled = mysqlConfProps.getProperty("log-bin") != null;
			reader = new BufferedReader(new FileReader(newConfFile));
			String content = null;
			
			while((content = reader.readLine()) != null){
				// Only lines holding '=' are merged. If the line has a '#' anywhere, the first
				// character is dropped from the key, so "#port=3306" gives key "port"; when the
				// properties hold that key, the line is rewritten uncommented as "port=" plus the
				// held value. Lines whose key has no value are kept as read.
				int keyLength = content.indexOf("=");
		    	if(keyLength != -1){
		    		String key = content.substring(content.indexOf("#") > -1 ? 1:0,content.indexOf("="));
		    		String value = mysqlConfProps.getProperty(key.trim());
		    		if(key != null && value != null) content = key.trim() + "=" +value;
		    	}
		    	fileContent.add(content);
		    }
			writeN2File(fileContent,myHugeIni);
		}catch(Exception exp){
			exp.printStackTrace();
		}finally{
			try{
				if(reader != null) reader.close();
			}catch(Exception e){
				//do nothing
			}
			// my.ini is removed even when reading or merging failed, after the reader has been
			// closed.
			newConfFile.delete();
		}
		
		System.out.println(" end::: updateChanges called in MySQLConfFileUpdater");
		
		return true;
	}
	
	@Override
	public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
	}

	@Override
	public boolean isNodeUpdated() {
		return true;
	}

	//overwrite the file with the given lines
	private void writeN2File(List fileContent,File fileName)
	{
		BufferedWriter writer = null;
		try
		{
			 // FileWriter truncates the target before writing, and newLine ends every line with
			 // the platform line separator.
			 writer = new BufferedWriter(new FileWriter(fileName));
			 for(int i=0;i<fileContent.size();i++)
			 {
				 writer.write((String)fileContent.get(i));
				writer.newLine(); 
			 }
			 writer.flush();	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if(writer != null)
				{
					writer.close();
				}
			}catch(Exception e){}
		}	
	}
	
	
	private String getMySQLPortFromDBParams(){
		try{
			DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			String urlName = parser.getURL();
			return urlName.substring(urlName.lastIndexOf(":")+1, urlName.lastIndexOf("/"));	
			
		}catch(Exception ee){
			ee.printStackTrace();
		}
		return "13306";
	}
}
