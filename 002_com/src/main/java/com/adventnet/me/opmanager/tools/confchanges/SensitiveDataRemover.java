package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.XMLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SensitiveDataRemover is responsible for removing the sensitive data (files, folders and lines in files).
 * Sensitive data will be read from sensitive-data-remover.xml
 */
public class SensitiveDataRemover extends AbstractConfChanges
{	
  private static final Logger LOGGER = Logger.getLogger(SensitiveDataRemover.class.getName());
	private static Element element;
	String rootDir;String srcXMLPath;File sensitiveDataRemoverFile;
	private static Properties dataRemProps;

    @Override
	public boolean updateChanges(ConfNode confNode, File oldConfHome, File newConfHome, File patchDir)
			throws ConfUpgradeException
	{
		rootDir = System.getProperty("user.dir"); // NO I18N
		if(newConfHome !=null)
		{
			rootDir = newConfHome.getAbsolutePath();
		}		
		srcXMLPath = rootDir + File.separator + "conf" + File.separator + "sensitive-data-remover.xml"; // NO I18N
		sensitiveDataRemoverFile = new File(rootDir + File.separator + "conf" + File.separator + "sensitiveDataRemover.properties"); // NO I18N
		dataRemProps = loadFile(sensitiveDataRemoverFile);

		try{
			Document doc = XMLUtil.parse(new File(srcXMLPath)); 
			doc.getDocumentElement().normalize();
			element = doc.getDocumentElement();			
		}catch(Exception e)
		{
			  LOGGER.log(Level.SEVERE, "Exception occurred while forming the xml element by reading the sensitive-data-remover.xml ::: ", e);			
			  e.printStackTrace();
		}			
		parseXML();			
		return true;
	}
	
	/**
	 * Load the sensitiveDataRemover.properties which acts as a helper file to manage the status of data removal in conf updates
	 */
    private Properties loadFile(File sensitiveDataRemoverFile)
    {
    	Properties dataRemProps = new Properties();
    	// Create a new file if the sensitiveDataRemover.properties is not exist
		if(!sensitiveDataRemoverFile.exists()){
			try
			{
				sensitiveDataRemoverFile.createNewFile();
				return dataRemProps;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
    	
    	FileInputStream fis = null;
    	try 
    	{
			fis = new FileInputStream(sensitiveDataRemoverFile);
			dataRemProps.load(fis);
		} 
    	catch (Exception e1) 
		{
    		LOGGER.log(Level.SEVERE, "Exception occurred while parsing sensitiveDataRemover.properties", e1); // NO I18N
		}
		finally
		{
			try
			{
				if(fis != null)
				{
					fis.close();
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred while parsing sensitiveDataRemover.properties", e); // NO I18N
			}		
		}
    	return dataRemProps;
    }


    /**
     * Determine the sensitive data to remove
     */
    private void parseXML()
	{
		LOGGER.log(Level.INFO, "Entered into parseXML() ::: SensitiveDataRemover"); // NO I18N
		NodeList dataRemList = getConfFileChangesNodeList("data"); // NO I18N		
        for (int i = 0; i < dataRemList.getLength(); i++) 
        {
            Node e = dataRemList.item(i);
            if (e.getNodeType() == Node.ELEMENT_NODE && e.getNodeName().equals("data")) // NO I18N
            {                      
            	String id = ((Element) e).getAttribute("id"); // NO I18N
            	boolean status =  dataRemProps.getProperty(id, "false").equals("true"); // NO I18N
            	// Only data whose removal has not been done yet is processed
            	if(!status)
            	{
            		// The type could be a file for deleting directly, folder to be deleted directly, and an entry to be deleted from a file 
            		String type = ((Element) e).getAttribute("type"); // NO I18N
            		String pathDir = ((Element) e).getAttribute("directory") != "" ? File.separator + ((Element) e).getAttribute("directory") : ""; // NO I18N // NO I18N
            		if(pathDir.contains("..")) // Not allow external path which is invoked by ..
            		{
            			LOGGER.log(Level.SEVERE, "Path contains .. which is not allowed."); // NO I18N
            			throw new IllegalArgumentException();
            		}
            		if(type.equals("file")) // NO I18N
            		{
                		deteleFile(new File(rootDir + pathDir), ((Element) e).getAttribute("namePattern")); // NO I18N
            		}
            		else if(type.equals("folder")) // NO I18N
            		{
                		deleteFolder(new File(rootDir + pathDir), ((Element) e).getAttribute("namePattern")); // NO I18N
            		}
            		else
            		{
                		removeLine(new File(rootDir + pathDir), ((Element) e).getAttribute("namePattern"), ((Element) e).getAttribute("string")); // NO I18N
            		}
            		dataRemProps.setProperty(id, "true");
            	}
         
            }
        }
        storeFile(sensitiveDataRemoverFile, dataRemProps);
        LOGGER.log(Level.INFO, "Process inside the SensitiveDataRemover has been completed successfully"); // NO I18N
	}
    

    /**
     * deteleFile is to delete the files listed in sensitive-data-remover.xml
     */
    private void deteleFile(File dirName, String fileNamePattern )
    {
        if (!dirName.exists())
        {
        	LOGGER.log(Level.INFO, "Directory does not exist ::: {0}", dirName.getAbsolutePath()); // NO I18N
            return;
        }
        File[] files = getList(dirName, fileNamePattern);
        for (File file : files)
        {
            if (!file.delete())
            {
            	LOGGER.log(Level.INFO, "Cannot remove the file ::: {0}", file.getAbsolutePath()); // NO I18N
            }
        }
    }
    
    /**
     * deleteFolder is to delete the folder listed in the sensitive-data-remover.xml
     */
    private void deleteFolder(File dirName, String folderNamePattern )
    {
        try {
            if (!dirName.exists())
            {
            	LOGGER.log(Level.INFO, "Directory does not exist ::: {0}", dirName.getAbsolutePath()); // NO I18N
                return;
            }
            File[] folderName = getList(dirName, folderNamePattern);
            for (File folder : folderName)
            {
				FileUtils.deleteDirectory(folder);
            }
		} catch (IOException e) {
			e.printStackTrace(); // NO I18N
		}
        
    }
    
    /**
     * Remove the line specified sensitive-data-remover.xml in corresponding file 
     */
    private void removeLine(File dirName, String fileNamePattern, String removeStr )
    {
        if (!dirName.exists())
        {
        	LOGGER.log(Level.INFO, "Directory does not exist ::: {0}", dirName.getAbsolutePath()); // NO I18N
            return;
        }
        File[] files = getList(dirName, fileNamePattern);
        for (File file : files)
        {
        	try
			{
				String line = null;
				boolean isStrPresent = false;
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				StringBuffer sb = new StringBuffer();
				while ((line = br.readLine()) != null) 
				{
					if(!line.trim().equals("") && line.contains(removeStr)) // NO I18N
					{
						isStrPresent = true;
					}
					else
					{
						sb.append(line + System.lineSeparator());
					}
				}
				if(isStrPresent)
				{
					BufferedWriter bw = new BufferedWriter(new FileWriter(file.getAbsolutePath()));
					bw.write(sb.toString());
					bw.close();
				}
				br.close();
			}
			catch(IOException e)
			{
				LOGGER.log(Level.SEVERE, "Exception occured while trying to remove the line ::: {0}", e); // NO I18N
			}
        }       
    }
    

    /**
     * Get the list of files or folder for further processing
     */
    private File[] getList(File path, final String pattern)
	{        
        return path.listFiles(new FilenameFilter()
        {           
            @Override
            public boolean accept(File dir, String name)
            {
                return name.matches(pattern);
            }
        });
    }

    
    /**
     * Get the details of sensitive data that has to be removed
     */
    private NodeList getConfFileChangesNodeList(String tagName) 
	{
        try 
        {
            NodeList dList = element.getElementsByTagName(tagName);
            return dList;
        } 
        catch (Exception e) 
        {
        	LOGGER.log(Level.SEVERE, "Exception occurred while reading the tag {0} in sensitive-data-remover.xml ::: {1}", new Object[]{tagName, e}); // NO I18N
			return null;
        }
	}
    
    /**
     *  After data removal process, the sensitiveDataRemover.properties is updated with the key(id) and Boolean value which indicates the status of data removal
     */
    private void storeFile(File sensitiveDataRemoverFile, Properties dataRemProps)
    {
    	if(!sensitiveDataRemoverFile.exists()){
			try
			{
				sensitiveDataRemoverFile.createNewFile();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
    	FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(sensitiveDataRemoverFile);
			dataRemProps.store(fout, "Sensitive data removing status"); // NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception occured while parsing sensitiveDataRemover.properties", e); // NO I18N
		} finally
		{
			try
			{
				if(fout != null)
				{
				fout.close();
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occured while parsing sensitiveDataRemover.properties", e); // NO I18N
			}		
		}
    }

	@Override
	public boolean isNodeUpdated() {
		// There is no check for node update here. The check to do the removal only once is done inside the updateChanges method by persisting the status.
		return true;
	}

}
