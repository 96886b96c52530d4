/*
 * Edits the conf-files XML at FileConstants.CONF_FILES_XML during an upgrade, unless
 * empowernobackup.txt exists under PureUtils.rootDir. It first parses the file, appends a ConfFile
 * element with url service.xml, and writes the tree back through an identity transformer. It then
 * rereads the same file as UTF-8 text, rewrites handler class names and URL prefixes line by line,
 * and saves the result. The second pass therefore sees the output of the first. Errors in either
 * pass are printed and swallowed, so updateChanges always returns true.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfFilesXmlUpdate extends AbstractConfChanges {

    public ConfFilesXmlUpdate() {
        super();
    }

    public boolean updateChanges(final ConfNode node, final File uinfo, final File oinfo, final File root) throws ConfUpgradeException {
        if (!new File(PureUtils.rootDir + "empowernobackup.txt").exists()) {
            // The order matters: the text rewrite must run after the XML append, because it reads
            // the file the append just wrote.
            this.addServiceXml();
            this.replaceConffileContent();
        }
        return true;
    }

    public boolean isNodeUpdated() {
        return true;
    }

    private void addServiceXml() {
        try {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(FileConstants.CONF_FILES_XML);
            final Element rootElem = doc.getDocumentElement();
            // Nothing checks for an existing service.xml entry, so each run appends another one at
            // the end of the root element.
            final Element procElem = doc.createElement("ConfFile");
            procElem.setAttribute("url", "service.xml");
            rootElem.appendChild(procElem);
            // Only the root element is serialized, and the output overwrites the file it was
            // parsed from.
            final Source src = new DOMSource(rootElem);
            final Result dest = new StreamResult(new File(FileConstants.CONF_FILES_XML));
            TransformerFactory.newInstance().newTransformer().transform(src, dest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    

    private void replaceConffileContent() {
        try {
            final String filePathName = FileConstants.CONF_FILES_XML;
            final File confFile = new File(filePathName);

            String line = null;
            final BufferedReader fileBuf = new BufferedReader(new InputStreamReader(new FileInputStream(confFile), "UTF-8"));
            final List outputList = new ArrayList();

            // replaceAll treats these strings as regular expressions, so each dot matches any
            // character. The "conf/do" swap applies anywhere in a line: url="conf/do/Tab.xml"
            // becomes url="do/Tab.xml".
            final String existingHandler = "com.adventnet.cis.xml.CISPopulationHandler";
            final String handler = "com.adventnet.persistence.xml.DataAccessPopulationHandler";
            final String existingUrlPrefix = "conf/do";

            while ((line = fileBuf.readLine()) != null) {
                line = line.replaceAll(existingHandler, handler);
                line = line.replaceAll(existingUrlPrefix, "do");
                outputList.add(line);
            }

            if (fileBuf != null) {
                fileBuf.close();
            }
            // For an empty file nothing is written, so the file is left untouched.
            if (outputList.isEmpty()) {
                return;
            }

            // Opening the stream truncates the file, which is why every line is read into memory
            // first. println ends each line with the platform line separator.
            final PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(confFile), "UTF-8"));

            for (int i = 0; i < outputList.size(); ++i) {
                out.println(outputList.get(i));
            }
            out.flush();
            out.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
