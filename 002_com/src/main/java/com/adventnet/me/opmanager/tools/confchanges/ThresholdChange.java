/*
 * Upgrades the threshold configuration XML. Each THRESHOLD element whose message attribute has no
 * '$' gets new message and clrMessage values, formatted from localized alarm and rearm patterns
 * with placeholder tokens. The whole document is then written back over the same file. Errors are
 * printed, and the method still returns true.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ThresholdChange extends AbstractConfChanges
{
	/**
     *  Rewrites threshold messages in the threshold conf file that carry no '$' placeholders
     *  with the default alarm and rearm message formats.
     */
    public boolean  updateChanges (ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException
    {
    	Element root,data;
    	Document dom ;
    	String value;
    	OutputStream output;
    	DocumentBuilderFactory factory;
    	DocumentBuilder builder;
    	NodeList dataList;
    	Node dataNode;
    	try
    	{
    		factory = DocumentBuilderFactory.newInstance();
    		// Both external entity features are turned off, so the parser does not resolve
    		// external entities while reading the file.
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		builder = factory.newDocumentBuilder();
    		dom = builder.parse(FileConstants.THRESHOLD_CONF);
    		root = dom.getDocumentElement();
    		dataList = root.getElementsByTagName("THRESHOLD");
    		for(int i=0; i< dataList.getLength(); i++)
    		{
    			dataNode = dataList.item(i);
    			// A THRESHOLD with no message attribute throws here; the catch then skips the
    			// write, and the file is left unchanged.
    			value = ((Attr)dataNode.getAttributes().getNamedItem("message")).getValue();
    			System.out.println("Parsing Threshold.conf file and the value is : "+value);
    			// A message that already contains '$' is left as is, so running this again changes
    			// nothing more.
    			if(value.indexOf('$') == -1)
    			{
    				// Fills arguments {0} to {4} of each pattern; {3} becomes empty. A pattern
    				// such as "{0} is {1}" would give "$MONITOR is $CURRENTVALUE".
    				String[] msgArr = new String[] {"$MONITOR", "$CURRENTVALUE", "$THRESHOLDVALUE", "","$UNITS"};
    				dataNode.getAttributes().getNamedItem("message").setNodeValue(MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.nodealarmmsg"),msgArr));
    				// Also needs a clrMessage attribute; without one this throws before the file
    				// is written.
    				dataNode.getAttributes().getNamedItem("clrMessage").setNodeValue(MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.nodealarmmsg"),msgArr));
    			}
    		}

    		TransformerFactory transformerFactory = TransformerFactory.newInstance();
    		Transformer transformer = transformerFactory.newTransformer();
    		DOMSource source = new DOMSource(dom);
    		// Serialized into memory first, so the file is opened for overwriting only after the
    		// transform succeeds.
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    		StreamResult result = new StreamResult(buffer);
    		transformer.transform(source, result);
    		output = new FileOutputStream(FileConstants.THRESHOLD_CONF);
    		buffer.writeTo(output);
    		output.flush();
    		output.close();
    	}
    	catch (Exception exec)
    	{   
    		System.out.println("Exception while parsing Threshold.conf and the exception is : "+exec);
    		exec.printStackTrace();
    	}
    	return true;
    }

    /**
     * Always reports the node as updated.
     */
    public boolean isNodeUpdated ()
    {
        return true;
    }
}
