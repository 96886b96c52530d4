/*
 * Loads virtualization dashboards and widget data into the database during an upgrade, choosing
 * what to do from three row counts. It counts the VirtualDeviceWidget and VMCapacityPlanning
 * widget data sources and the VMware capacity-planning dashboard. It then skips, reloads the VM
 * manager report data, adds only the VM sprawl report data, or does nothing. Each loading path
 * edits conf-files.xml under the server.dir conf folder so the report file is registered, writes
 * that document back, and then passes the matching data-object file to DBConfPopulator to load.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VirtualWidgetsUpdate implements DBMigrationIfc {

  @Override
  public void executeUpdate(Hashtable hash) {
    Statement st = null;
    ResultSet rs = null;
    Statement st1 = null;
    ResultSet rs1 = null;
    Statement st2 = null;
    ResultSet rs2 = null;
    // serverHome comes from the server.dir system property; the conf-files.xml path and both
    // report file paths below are built from it.
    String serverHome = System.getProperty("server.dir");
    String newConfFilesXmlPath = serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "conf-files.xml";
    // A count stays 0 when its query returns no row, so the branches below treat an empty result
    // like a missing entry.
    int cnt = 0;
    int cnt1 = 0;
    int cnt2 = 0;
    try {
      st = DBConnection.getInstance().getStatement();
      rs = st.executeQuery("SELECT Count(*) FROM WidgetDataSource WHERE DATASOURCENAME = 'VirtualDeviceWidget'");
      st1 = DBConnection.getInstance().getStatement();
      rs1 = st1.executeQuery("SELECT Count(*) FROM WidgetDataSource WHERE DATASOURCENAME = 'VMCapacityPlanning'");
      st2 = DBConnection.getInstance().getStatement();
      rs2 = st2.executeQuery("SELECT Count(*) FROM Dashboard WHERE DASHBOARDNAME = 'dashboard.name.VMWareCapacityPlanning'");
      if (rs.next()) {
        cnt = rs.getInt(1);
      }
      if (rs1.next()) {
        cnt1 = rs1.getInt(1);
      }
      if (rs2.next()) {
        cnt2 = rs2.getInt(1);
      }
      // Only the three tests below act, and any other mix does nothing: for example cnt=3, cnt1=0,
      // cnt2=0 fails all three, leaving the database and files untouched.
      if(((cnt>0) && (cnt1>0) && (cnt2>0))){
        VirtualLogger.printLog(1, "Virtual dashboards population task has been skipped as related entires already exists in DB");
      } else if (((cnt==0) && (cnt1==0))){
        // Each delete runs through the private executeUpdate, which swallows its own errors, so a
        // failed delete does not stop the rest of this branch.
        executeUpdate("DELETE FROM Dashboard WHERE DASHBOARDNAME IN ('dashboard.name.VMware','dashboard.name.VMWareCapacityPlanning','dashboard.name.Xen','dashboard.name.HyperV','dashboard.name.VirtualizationSummary')");
        executeUpdate("DELETE FROM ConfFile WHERE URL like '%ReportDetails_VMManager.xml'");
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document document = factory.newDocumentBuilder().parse(new File(newConfFilesXmlPath));
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        // Matches a ConfFile child of conf-files whose url attribute is exactly
        // do/ReportDetails_VMManager.xml, so the entry is appended only when absent and repeat
        // runs add it once.
        XPathExpression expr = xpath.compile("//conf-files/ConfFile[@url=\"do/ReportDetails_VMManager.xml\"]");
        NodeList nl = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
        if(!(nl.getLength() >= 1)){
          Element root = document.getDocumentElement();
          Element newConf = document.createElement("ConfFile");
          newConf.setAttribute("handlerclass","com.adventnet.persistence.xml.DataAccessPopulationHandler");
          newConf.setAttribute("url","do/ReportDetails_VMManager.xml");
          root.appendChild(newConf);
        }
        // With default settings the transform serializes the whole document, changed or not, back
        // over conf-files.xml.
        DOMSource source = new DOMSource(document);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        StreamResult result = new StreamResult(newConfFilesXmlPath);
        transformer.transform(source, result);
        
        // updateDOFile gets the absolute path of the data-object file, while populate gets the
        // same file relative to the OpManager conf folder.
        DBConfPopulator dbConf = new DBConfPopulator();  
        String DOfile = serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "do" + File.separator + "ReportDetails_VMManager.xml";
        dbConf.updateDOFile(DOfile);
        dbConf.populate("do/ReportDetails_VMManager.xml", "OpManager");
      } else if((cnt2==0) && (cnt1>0)) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document document = factory.newDocumentBuilder().parse(new File(newConfFilesXmlPath));
        Element root = document.getDocumentElement();
        Element newConf = document.createElement("ConfFile");
        newConf.setAttribute("handlerclass","com.adventnet.persistence.xml.DataAccessPopulationHandler");
        newConf.setAttribute("url","do/ReportDetails_VMSprawl.xml");
        root.appendChild(newConf);
        DOMSource source = new DOMSource(document);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        StreamResult result = new StreamResult(newConfFilesXmlPath);
        transformer.transform(source, result);
        
        DBConfPopulator dbConf = new DBConfPopulator();  
        String DOfile = serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "do" + File.separator + "ReportDetails_VMSprawl.xml";
        dbConf.updateDOFile(DOfile);
        dbConf.populate("do/ReportDetails_VMSprawl.xml", "OpManager");
      }
    } catch (Exception e) {
      VirtualLogger.printErr(1 ,"Exception occurred while populating Virtual Widgets", e);
    } finally {
      // Closing a JDBC Statement also closes its current ResultSet, so the later close calls act
      // on already closed sets, which JDBC treats as having no effect.
      closeStatement(st);
      closeStatement(st1);
      closeStatement(st2);
      try {
        if (rs != null) {
          rs.close();
        }
        if (rs1 != null) {
          rs1.close();
        }
        if(rs2 != null){
          rs2.close();
        }
      } catch (Exception ignore) {
        //Ignore
      }
    }
  }

  @Override
  public void executeRevert(Hashtable hash) {
  }

  /**
   * Runs one update or delete on its own statement; errors are printed and swallowed so the caller
   * continues with its next step.
   */
  private void executeUpdate(String qry) {
    Statement st = null;
    try {
      st = DBConnection.getInstance().getStatement();
      st.executeUpdate(qry);

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeStatement(st);
    }
  }

  /**
   * Closes the statement when present and ignores close errors, letting the finally block go on to
   * close the others.
   */
  private void closeStatement(Statement st) {
    try {
      if (st != null) {
        st.close();
      }
    } catch (Exception ignore) {
      // ignore
    }
  }
}
