/*
 * Registers Exchange 2007 monitoring in the product database and can remove it again.
 * setTableProps fills this object's maps, Properties and lists with the graph, WMI polled-data and
 * Windows service definitions, and both executeUpdate and executeRevert call it before doing
 * anything else. executeUpdate writes a version row per matching managed object, then graph
 * templates, WMI classes, WMI polled data, the Exchange2007WMIPolledData link rows and service
 * definitions. Each helper takes an "update" or "revert" string, so one method both inserts and
 * deletes the same entry. The order is fixed: WMIClass rows must exist before WMIPolledData rows
 * can pick up their CLASSID. WMIPolledData rows must exist before their IDs can be copied into
 * Exchange2007WMIPolledData. The configuration-file hooks inherited from AbstractConfChanges do no
 * work here.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class Exchange2007Migration extends AbstractConfChanges implements DBMigrationIfc{

    /**
     * Each graph map carries the keys addGraphDetails reads: GRAPHDETAILS columns, the
     * POLLDATATEMPLATE OID and timing values, an optional THRESHOLDNAME/THRESHOLDENABLED pair and
     * the NAME of the monitor group the graph is linked under.
     */
    HashMap popHash = new HashMap ();
    HashMap imapHash = new HashMap();
    HashMap rpcHash = new HashMap ();
    HashMap rpcHash1 = new HashMap ();
    HashMap rpcHash2 = new HashMap ();
    /**
     * transHash1 is grouped under the "Transport" monitor; transHash2 to transHash5 are grouped
     * under "Avail", so the number in the field name does not follow the monitor group.
     */
    HashMap transHash1 = new HashMap();
    HashMap transHash2 = new HashMap();
    HashMap transHash3 = new HashMap();
    HashMap transHash4 = new HashMap();
    HashMap transHash5 = new HashMap();
    /**
     * smtpHash1 to smtpHash8 all use NAME "Transport", so they share one MONITORDETAILS row,
     * created by whichever of them is added first.
     */
    HashMap smtpHash1 = new HashMap();
    HashMap smtpHash2 = new HashMap();
    HashMap smtpHash3 = new HashMap();
    HashMap smtpHash4 = new HashMap();
    HashMap smtpHash5 = new HashMap();
    HashMap smtpHash6 = new HashMap();
    HashMap smtpHash7 = new HashMap();
    HashMap smtpHash8 = new HashMap();
        /**
         * The seven WMI class names that addWMIClass inserts, with CLASSIDs given in array order.
         * Each CLASSNAME in the wmi*Props objects must appear here exactly as spelled, because
         * addWMIPolledData finds the CLASSID by this text.
         */
        String[] wmiClassArr = {"Win32_PerfRawData_MSExchangePop3_MSExchangePop3", 
            "Win32_PerfRawData_MSExchangeImap4_MSExchangeImap4", 
            "Win32_PerfRawData_MSExchangeStoreInterface_MSExchangeStoreInterface", 
            "Win32_PerfFormattedData_MSExchangeTransportSmtpSend_MSExchangeTransportSmtpSend",
            "Win32_PerfRawData_MSExchangeTransportSmtpReceive_MSExchangeTransportSmtpReceive",
            "Win32_PerfFormattedData_MSExchangeTransportQueues_MSExchangeTransportQueues",
            "Win32_PerfFormattedData_MSExchangeAvailabilityService_MSExchangeAvailabilityService"};
        /**
         * Filled by setTableProps with add calls, so it grows by the whole name set on every
         * setTableProps call instead of being replaced.
         */
        ArrayList collectDataList = new ArrayList();
        /**
         * Position matters: addGraphDetails uses index 0 for graph rows, 1 for poll templates, 2
         * for thresholds, 3 for monitor groups and 4 for the graph-to-monitor links.
         */
        String tableNames[] = {"GRAPHDETAILS","POLLDATATEMPLATE","THRESHOLDTEMPLATE","MONITORDETAILS","EXCHANGEGRAPHS"};
        /**
         * Index 0 is the parent service table and index 1 the table whose rows reuse the parent's
         * SERVICEDEFINITIONID.
         */
        String servicetableNames[] = {"ServicesDefinition","ExchangeServicesDefinition"};
        /**
         * One Properties object per Windows service, each holding DISPLAYNAME, SERVICENAME and
         * DESCRIPTION for addExchange2007Services.
         */
        Properties popProps = new Properties();
        Properties imapProps = new Properties();
        Properties transProps = new Properties();
        Properties edgeProps = new Properties();
        Properties mailSubProps = new Properties();
        Properties fileDispProps = new Properties();
        Properties repliProps = new Properties();
        Properties adProps = new Properties();
        /**
         * One Properties object per WMIPolledData row. COLLECTDATANAME is the key used on revert
         * and equals the OID in the matching graph map, CLASSNAME links to a WMIClass row, and
         * EXPRESSION and CRITERIA are optional columns.
         */
        Properties wmiPopProps = new Properties();
        Properties wmiImapProps = new Properties();
        Properties wmiRpcOutProps = new Properties();
        Properties wmiRpcSentProps = new Properties();
        Properties wmiRpcLatProps = new Properties();
        Properties wmiSmtpSentProps = new Properties();
        Properties wmiSmtpSentProps1 = new Properties();
        Properties wmiSmtpSentProps2 = new Properties();
        Properties wmiSmtpSentProps3 = new Properties();
        Properties wmiTransProps1 = new Properties();
        Properties wmiTransProps2 = new Properties();
        Properties wmiTransProps3 = new Properties();
        Properties wmiTransProps4 = new Properties();
        Properties wmiTransProps5 = new Properties();
        /**
         * The four availability entries are given no CRITERIA, so addWMIPolledData leaves that
         * column unset for them.
         */
        Properties wmiAvailProps1 = new Properties();
        Properties wmiAvailProps2 = new Properties();
        Properties wmiAvailProps3 = new Properties();
        Properties wmiAvailProps4 = new Properties();
        /**
         * Always reports the node as updated. The migration changes only database rows, not
         * configuration nodes.
         */
        @Override
        public boolean isNodeUpdated(){
            return true;
        }
        
        /**
         * Returns success without touching any file or directory. All real work happens in
         * executeUpdate and executeRevert.
         */
        @Override
        public boolean updateChanges(ConfNode confnode, File productConfHome,
            File productHome, File backupDir) throws ConfUpgradeException{
            return true;
        }

        
    /**
     * Must run before any helper, since the maps, Properties and list are empty until it does.
     * Calling it again overwrites the map and Properties values with the same text, but appends
     * another copy of every collect-data name to collectDataList.
     */
    public void setTableProps() {
        popHash.put("GRAPHNAME","2007POP3ConnsCurrent");
        popHash.put("PROTOCOLID",new Long(3));
        popHash.put("DESCRIPTION","This monitor shows number of active POP3 connections.");
        popHash.put("YAXISTEXT","Connections");
        popHash.put("DISPLAYNAME","Exchange2007 POP3 Current Connections");
        popHash.put("GRAPHTYPEID",new Long (1));
        popHash.put("OID","Exchange2007.POP3.ConnectionsCurrent");
        popHash.put("TIMEINTERVAL",new Long(900));
        popHash.put("TIMEAVG",Boolean.FALSE);
        popHash.put("SAVEABSOLUTES",Boolean.FALSE);
        // Only popHash and imapHash carry THRESHOLDNAME, so they are the only graphs for which
        // addGraphDetails writes a THRESHOLDTEMPLATE row.
        popHash.put("THRESHOLDNAME","POP3ConnsCurrent");
        popHash.put("THRESHOLDENABLED",Boolean.TRUE);
        // popHash and imapHash share the NAME "POP3IMAP". The first of them to be added creates
        // that monitor row, and the second finds it and links to it.
        popHash.put("NAME","POP3IMAP");

        
        //////************************** 2007 POP3 ConnectionsCurrent  *****************
        
        imapHash.put("GRAPHNAME","2007IMAPConnsCurrent");
        imapHash.put("PROTOCOLID",new Long(3));
        imapHash.put("DESCRIPTION","This monitor shows number of active IMAP connections.");
        imapHash.put("YAXISTEXT","Connections");
        imapHash.put("DISPLAYNAME","Exchange2007 IMAP Current Connections");
        imapHash.put("GRAPHTYPEID",new Long (1));
        // Equal to the COLLECTDATANAME in wmiImapProps. The graph's poll template and the WMI
        // polled-data row are tied together only by this shared text.
        imapHash.put("OID","Exchange2007.IMAP.ConnectionsCurrent");
        imapHash.put("TIMEINTERVAL",new Long(900));
        imapHash.put("TIMEAVG",Boolean.FALSE);
        imapHash.put("SAVEABSOLUTES",Boolean.FALSE);
        imapHash.put("THRESHOLDNAME","IMAPConnsCurrent");
        imapHash.put("THRESHOLDENABLED",Boolean.TRUE);
        imapHash.put("NAME","POP3IMAP");
        
        //////************************** 2007 IMAP4 ConnectionsCurrent  *****************
        
        rpcHash.put("GRAPHNAME","RPCRequestOutstanding");
        rpcHash.put("PROTOCOLID",new Long(3));
        rpcHash.put("DESCRIPTION","RPC Requests outstanding.");
        rpcHash.put("YAXISTEXT","Requests");
        rpcHash.put("DISPLAYNAME","RPC Requests Outstanding");
        rpcHash.put("GRAPHTYPEID",new Long (1));
        rpcHash.put("OID","Exchange.SI.RPCRequestOutstanding");
        rpcHash.put("TIMEINTERVAL",new Long(900));
        rpcHash.put("TIMEAVG",Boolean.FALSE);
        rpcHash.put("SAVEABSOLUTES",Boolean.FALSE);
        // The three RPC graphs are grouped under NAME "IS", so they share a single monitor row.
        rpcHash.put("NAME","IS");

        //////************************** RPC Requests Outstanding *****************
        
        rpcHash1.put("GRAPHNAME","RPCRequestssentPersec");
        rpcHash1.put("PROTOCOLID",new Long(3));
        rpcHash1.put("DESCRIPTION","RPC Requests sent per second.");
        rpcHash1.put("YAXISTEXT","Requests");
        rpcHash1.put("DISPLAYNAME","RPC Requests sent per Second");
        rpcHash1.put("GRAPHTYPEID",new Long (1));
        rpcHash1.put("OID","Exchange.SI.RPCRequestssentPersec");
        rpcHash1.put("TIMEINTERVAL",new Long(900));
        rpcHash1.put("TIMEAVG",Boolean.FALSE);
        rpcHash1.put("SAVEABSOLUTES",Boolean.FALSE);
        rpcHash1.put("NAME","IS");
       
        //////************************** RPC Requests sent per second *****************
        
        rpcHash2.put("GRAPHNAME","RPCLatencyaveragemsec");
        rpcHash2.put("PROTOCOLID",new Long(3));
        rpcHash2.put("DESCRIPTION","RPC Latency average in msec.");
        rpcHash2.put("YAXISTEXT","Requests");
        rpcHash2.put("DISPLAYNAME","RPC Latency average in msec");
        rpcHash2.put("GRAPHTYPEID",new Long (1));
        rpcHash2.put("OID","Exchange.SI.RPCLatencyaveragemsec");
        rpcHash2.put("TIMEINTERVAL",new Long(900));
        rpcHash2.put("TIMEAVG",Boolean.FALSE);
        rpcHash2.put("SAVEABSOLUTES",Boolean.FALSE);
        rpcHash2.put("NAME","IS");
        
        //////************************** RPC Latency average in msec *****************
        
        smtpHash1.put("GRAPHNAME","SMTPSENDConnectionsCurrent");
        smtpHash1.put("PROTOCOLID",new Long(3));
        smtpHash1.put("DESCRIPTION","Connections Current is the number of outbound connections from the SMTPSend connector.");
        smtpHash1.put("YAXISTEXT","Connections");
        smtpHash1.put("DISPLAYNAME","Outbound Connections Current");
        smtpHash1.put("GRAPHTYPEID",new Long (1));
        smtpHash1.put("OID","Exchange.SMTPSEND.ConnectionsCurrent");
        smtpHash1.put("TIMEINTERVAL",new Long(900));
        smtpHash1.put("TIMEAVG",Boolean.FALSE);
        smtpHash1.put("SAVEABSOLUTES",Boolean.FALSE);
        smtpHash1.put("NAME","Transport");
        
        //////************************** SMTPSENDConnectionsCurrent  *****************
        
        smtpHash2.put("GRAPHNAME","SMTPSENDMessagesSentPersec");
        smtpHash2.put("PROTOCOLID",new Long(3));
        smtpHash2.put("DESCRIPTION","Messages Sent  per second is the number of messages sent by the SMTPSend connector each second.");
        smtpHash2.put("YAXISTEXT","Connections");
        smtpHash2.put("DISPLAYNAME","Messages Sent  Per Second");
        smtpHash2.put("GRAPHTYPEID",new Long (1));
        smtpHash2.put("OID","Exchange.SMTPSEND.MessagesSentPersec");
        smtpHash2.put("TIMEINTERVAL",new Long(900));
        smtpHash2.put("TIMEAVG",Boolean.FALSE);
        smtpHash2.put("SAVEABSOLUTES",Boolean.FALSE);
        smtpHash2.put("NAME","Transport");
        
        
        //////************************** SMTPSENDMessagesSentPersec  *****************
        
 
        smtpHash3.put("GRAPHNAME","SMTPReceiveConnectionsCurrent");
        smtpHash3.put("PROTOCOLID",new Long(3));
        smtpHash3.put("DESCRIPTION","Connections Current is the number of inbound connections to the SMTP server.");
        smtpHash3.put("YAXISTEXT","Connections");
        smtpHash3.put("DISPLAYNAME","Inbound Connections Current");
        smtpHash3.put("GRAPHTYPEID",new Long (1));
        smtpHash3.put("OID","Exchange.SMTPRECEIVE.ConnectionsCurrent");
        smtpHash3.put("TIMEINTERVAL",new Long(900));
        smtpHash3.put("TIMEAVG",Boolean.FALSE);
        smtpHash3.put("SAVEABSOLUTES",Boolean.FALSE);
        smtpHash3.put("NAME","Transport");
        //////************************** SMTP ReceiveConnectionsCurrent (Exchange 2007)*****************
        
        smtpHash4.put("GRAPHNAME","SMTPReceiveMessagesReceivedPersec");
        smtpHash4.put("PROTOCOLID",new Long(3));
        smtpHash4.put("DESCRIPTION","Messages Received per second is the number of messages received by the SMTP server each second.");
        smtpHash4.put("YAXISTEXT","Messages");
        smtpHash4.put("DISPLAYNAME","Messages Received Per Second");
        smtpHash4.put("GRAPHTYPEID",new Long (1));
        smtpHash4.put("OID","Exchange.SMTPRECEIVE.MessagesReceivedPersec");
        smtpHash4.put("TIMEINTERVAL",new Long(900));
        smtpHash4.put("TIMEAVG",Boolean.FALSE);
        smtpHash4.put("SAVEABSOLUTES",Boolean.FALSE);
        smtpHash4.put("NAME","Transport");
        //////************************** SMTPReceiveMessagesReceivedPersec (Exchange 2007)*****************
        
        smtpHash5.put("GRAPHNAME","ActiveMailboxDeliveryQueueLength");
        smtpHash5.put("PROTOCOLID",new Long(3));
        smtpHash5.put("DESCRIPTION","Active Mailbox Delivery Queue Length is the number of items in the active mailbox queues.");
        smtpHash5.put("YAXISTEXT","Queues");
        smtpHash5.put("DISPLAYNAME","Active Mailbox Delivery Queue Length");
        smtpHash5.put("GRAPHTYPEID",new Long (1));
        smtpHash5.put("OID","Exchange.Transport.ActiveMailboxDeliveryQueueLength");
        smtpHash5.put("TIMEINTERVAL",new Long(900));
        smtpHash5.put("TIMEAVG",Boolean.FALSE);
        smtpHash5.put("SAVEABSOLUTES",Boolean.FALSE);
        smtpHash5.put("NAME","Transport");
        //////************************** ActiveMailboxDeliveryQueueLength (Exchange 2007) *****************
        
        smtpHash6.put("GRAPHNAME","ItemsQueuedforDeliveryPerSecond");
        smtpHash6.put("PROTOCOLID",new Long(3));
        smtpHash6.put("DESCRIPTION","Items queued for delivery per second.");
        smtpHash6.put("YAXISTEXT","Queues");
        smtpHash6.put("DISPLAYNAME","Active Mailbox Delivery Queue Length");
        smtpHash6.put("GRAPHTYPEID",new Long (1));
        smtpHash6.put("OID","Exchange.Transport.ItemsQueuedforDeliveryPerSecond");
        smtpHash6.put("TIMEINTERVAL",new Long(900));
        smtpHash6.put("TIMEAVG",Boolean.FALSE);
        smtpHash6.put("SAVEABSOLUTES",Boolean.FALSE);
        smtpHash6.put("NAME","Transport");
        //////************************** ItemsQueuedforDeliveryPerSecond (Exchange 2007) *****************
   
        smtpHash7.put("GRAPHNAME","MessagesQueuedforDeliveryPerSecond");
        smtpHash7.put("PROTOCOLID",new Long(3));
        smtpHash7.put("DESCRIPTION","Messages queued for delivery per second.");
        smtpHash7.put("YAXISTEXT","Queues");
        smtpHash7.put("DISPLAYNAME","Messages Queued for Delivery Per Second");
        smtpHash7.put("GRAPHTYPEID",new Long (1));
        smtpHash7.put("OID","Exchange.Transport.MessagesQueuedforDeliveryPerSecond");
        smtpHash7.put("TIMEINTERVAL",new Long(900));
        smtpHash7.put("TIMEAVG",Boolean.FALSE);
        smtpHash7.put("SAVEABSOLUTES",Boolean.FALSE);
        smtpHash7.put("NAME","Transport");
        //////************************** MessagesQueuedforDeliveryPerSecond (Exchange 2007) *****************
        
       
        smtpHash8.put("GRAPHNAME","RetryMailboxDeliveryQueueLength");
        smtpHash8.put("PROTOCOLID",new Long(3));
        smtpHash8.put("DESCRIPTION","Retry Mailbox Delivery Queue Length is the number of items in retry in the retry mailbox queues.");
        smtpHash8.put("YAXISTEXT","Queues");
        smtpHash8.put("DISPLAYNAME","Retry Mailbox Delivery Queue Length");
        smtpHash8.put("GRAPHTYPEID",new Long (1));
        smtpHash8.put("OID","Exchange.Transport.RetryMailboxDeliveryQueueLength");
        smtpHash8.put("TIMEINTERVAL",new Long(900));
        smtpHash8.put("TIMEAVG",Boolean.FALSE);
        smtpHash8.put("SAVEABSOLUTES",Boolean.FALSE);
        smtpHash8.put("NAME","Transport");
        //////************************** RetryMailboxDeliveryQueueLength (Exchange 2007) *****************
        
       
         transHash1.put("GRAPHNAME","MessagesSubmittedPerSecond");
         transHash1.put("PROTOCOLID",new Long(3));
         transHash1.put("DESCRIPTION","Messages Submitted Per Second is the number of messages enqueued in the submission queue per second.");
         transHash1.put("YAXISTEXT","Messages");
         transHash1.put("DISPLAYNAME","Messages Submitted Per Second");
         transHash1.put("GRAPHTYPEID",new Long (1));
         transHash1.put("OID","Exchange.Transport.MessagesSubmittedPerSecond");
         transHash1.put("TIMEINTERVAL",new Long(900));
         transHash1.put("TIMEAVG",Boolean.FALSE);
         transHash1.put("SAVEABSOLUTES",Boolean.FALSE);
         transHash1.put("NAME","Transport");
         //////************************** MessagesSubmittedPerSecond (Exchange 2007) *****************
          
 
         transHash2.put("GRAPHNAME","AvailabilityRequestssec");
         transHash2.put("PROTOCOLID",new Long(3));
         transHash2.put("DESCRIPTION","Availability Requests per second is the number  of requests serviced per second. The request can be only for free busy or include suggestions. One request may contain multiple mailboxes.");
         transHash2.put("YAXISTEXT","Requests");
         transHash2.put("DISPLAYNAME","Availability Requests Per Second");
         transHash2.put("GRAPHTYPEID",new Long (1));
         transHash2.put("OID","Exchange.Avail.AvailabilityRequestssec");
         transHash2.put("TIMEINTERVAL",new Long(900));
         transHash2.put("TIMEAVG",Boolean.FALSE);
         transHash2.put("SAVEABSOLUTES",Boolean.FALSE);
         // transHash2 to transHash5 share NAME "Avail" and therefore one monitor row.
         transHash2.put("NAME","Avail");
         //////************************** AvailabilityRequestssec (Exchange 2007) *****************
          
         
         transHash3.put("GRAPHNAME","MailboxSessionHitssec");
         transHash3.put("PROTOCOLID",new Long(3));
         transHash3.put("DESCRIPTION","Mailbox Session Hits per second is the number of mailboxes opened without creating a new connection.");
         transHash3.put("YAXISTEXT","Requests");
         transHash3.put("DISPLAYNAME","Mailbox Session Hits Per Second");
         transHash3.put("GRAPHTYPEID",new Long (1));
         transHash3.put("OID","Exchange.Avail.MailboxSessionHitssec");
         transHash3.put("TIMEINTERVAL",new Long(900));
         transHash3.put("TIMEAVG",Boolean.FALSE);
         transHash3.put("SAVEABSOLUTES",Boolean.FALSE);
         transHash3.put("NAME","Avail");
         //////************************** MailboxSessionHitssec (Exchange 2007) ****************
          
 
         transHash4.put("GRAPHNAME","PublicFolderQueriessec");
         transHash4.put("PROTOCOLID",new Long(3));
         transHash4.put("DESCRIPTION","Public Folder Queries per second is the number of mailboxes for which free busy information is requested from the public folders per second.");
         transHash4.put("YAXISTEXT","Requests");
         transHash4.put("DISPLAYNAME","Public Folder Queries Per Second");
         transHash4.put("GRAPHTYPEID",new Long (1));
         transHash4.put("OID","Exchange.Avail.PublicFolderQueriessec");
         transHash4.put("TIMEINTERVAL",new Long(900));
         transHash4.put("TIMEAVG",Boolean.FALSE);
         transHash4.put("SAVEABSOLUTES",Boolean.FALSE);
         transHash4.put("NAME","Avail");
          //////************************** PublicFolderQueriessec (Exchange 2007) *****************
        
 
        transHash5.put("GRAPHNAME","PublicFolderRequestFailuressec");
        transHash5.put("PROTOCOLID",new Long(3));
        transHash5.put("DESCRIPTION","Public Folder Request Failures per second is the number of public folder free busy requests failed per second.");
        transHash5.put("YAXISTEXT","Requests");
        transHash5.put("DISPLAYNAME","Public Folder Request Failures Per Second");
        transHash5.put("GRAPHTYPEID",new Long (1));
        transHash5.put("OID","Exchange.Avail.PublicFolderRequestFailuressec");
        transHash5.put("TIMEINTERVAL",new Long(900));
        transHash5.put("TIMEAVG",Boolean.FALSE);
        transHash5.put("SAVEABSOLUTES",Boolean.FALSE);
        transHash5.put("NAME","Avail");
        //////************************** Public Folder Request Failures (Exchange 2007) *****************
 
        
        collectDataList.add("Exchange.SMTP.InboundConnectionsCurrent");
        collectDataList.add("Exchange.SMTP.OutboundConnectionsCurrent");
        collectDataList.add("Exchange.SMTP.LocalRetryQueueLength");
        collectDataList.add("Exchange.SMTP.LocalQueueLength");
        collectDataList.add("Exchange.SMTP.RemoteRetryQueueLength");
        collectDataList.add("Exchange.SMTP.RemoteQueueLength");
        collectDataList.add("Exchange.SMTP.MessagesPendingRouting");
        collectDataList.add("Exchange.SMTP.CurrentMessagesinLocalDelivery");
        collectDataList.add("Exchange.SMTP.CategorizerQueueLength");
        collectDataList.add("Exchange.ISMailbox.ActiveClientLogons");
        collectDataList.add("Exchange.ISMailbox.ClientLogons");
        collectDataList.add("Exchange.ISMailbox.LogonOperationsPersec");
        collectDataList.add("Exchange.ISMailbox.MessageRecipientsDeliveredPermin");
        collectDataList.add("Exchange.ISMailbox.MessagesDeliveredPermin");
        collectDataList.add("Exchange.ISMailbox.MessagesSentPermin");
        collectDataList.add("Exchange.ISMailbox.UsedDiskSpace");
        collectDataList.add("Exchange.ISPublic.ReceiveQueueSize");
        collectDataList.add("Exchange.ISPublic.ActiveClientLogons");
        collectDataList.add("Exchange.ISPublic.ClientLogons");
        collectDataList.add("Exchange.ISPublic.LogonOperationsPersec");
        collectDataList.add("Exchange.ISPublic.MessagesDeliveredPermin");
        collectDataList.add("Exchange.ISPublic.MessageRecipientsDeliveredPermin");
        collectDataList.add("Exchange.ISPublic.MessagesSentPermin");
        collectDataList.add("Exchange.ISPublic.MessagesSubmittedPermin");
        collectDataList.add("Exchange.ISPublic.UsedDiskSpace");
        collectDataList.add("Exchange.IS.ActiveConnectionCount");
        collectDataList.add("Exchange.IS.ConnectionCount");
        collectDataList.add("Exchange.IS.ActiveUserCount");
        // From here on, the names are the same COLLECTDATANAME values set in the wmi*Props objects
        // below, so the rows inserted by addWMIPolledData are matched.
        collectDataList.add("Exchange2007.POP3.ConnectionsCurrent");
        collectDataList.add("Exchange2007.IMAP.ConnectionsCurrent");
        collectDataList.add("Exchange.SI.RPCRequestOutstanding");
        collectDataList.add("Exchange.SI.RPCRequestssentPersec");
        collectDataList.add("Exchange.SI.RPCLatencyaveragemsec");
        collectDataList.add("Exchange.SMTPSEND.ConnectionsCurrent");
        collectDataList.add("Exchange.SMTPSEND.MessagesSentPersec");
        collectDataList.add("Exchange.SMTPRECEIVE.ConnectionsCurrent");
        collectDataList.add("Exchange.SMTPRECEIVE.MessagesReceivedPersec");
        collectDataList.add("Exchange.Transport.ActiveMailboxDeliveryQueueLength");
        collectDataList.add("Exchange.Transport.ItemsQueuedforDeliveryPerSecond");
        collectDataList.add("Exchange.Transport.MessagesQueuedforDeliveryPerSecond");
        collectDataList.add("Exchange.Transport.RetryMailboxDeliveryQueueLength");
        // RetryRemoteDeliveryQueueLength has a WMI polled-data entry (wmiTransProps5) but no graph
        // map, so it is polled without a graph template.
        collectDataList.add("Exchange.Transport.RetryRemoteDeliveryQueueLength");
        collectDataList.add("Exchange.Avail.AvailabilityRequestssec");
        collectDataList.add("Exchange.Avail.MailboxSessionHitssec");
        collectDataList.add("Exchange.Avail.PublicFolderQueriessec");
        collectDataList.add("Exchange.Avail.PublicFolderRequestFailuressec");
        
        // SERVICENAME is the value addExchange2007Services searches for on revert to find the
        // SERVICEDEFINITIONID to delete.
        popProps.put("DISPLAYNAME", "MS Exchange2007 POP3");
        popProps.put("SERVICENAME" , "MSExchangePop3");
        popProps.put("DESCRIPTION" , "Post Office Protocol 3 service for Exchange 2007.");
        
        imapProps.put("DISPLAYNAME", "MS Exchange2007 IMAP4");
        imapProps.put("SERVICENAME" , "MSExchangeImap4");
        imapProps.put("DESCRIPTION" , "Provides Internet Message Access Protocol Services to clients in Exchange 2007.");
        
        transProps.put("DISPLAYNAME", "MS Exchange Transport");
        transProps.put("SERVICENAME" , "MSExchangeTransport");
        transProps.put("DESCRIPTION" , "The Microsoft Exchange Transport Service.");
        
        edgeProps.put("DISPLAYNAME", "MS Exchange EdgeSync");
        edgeProps.put("SERVICENAME" , "MSExchangeEdgeSync");
        edgeProps.put("DESCRIPTION" , "The Microsoft Exchange EdgeSync Service.");
        
        mailSubProps.put("DISPLAYNAME", "MS Exchange Mail Submission");
        mailSubProps.put("SERVICENAME" , "MSExchangeMailSubmission");
        mailSubProps.put("DESCRIPTION" , "Submits messages from the Mailbox server to the Hub Transport servers.");
        
        fileDispProps.put("DISPLAYNAME", "MS Exchange File Distribution");
        fileDispProps.put("SERVICENAME" , "MSExchangeFDS");
        fileDispProps.put("DESCRIPTION" , "Microsoft Exchange File Distribution Service.");
        
        repliProps.put("DISPLAYNAME", "MS Exchange Replication Service");
        repliProps.put("SERVICENAME" , "MSExchangeRepl");
        repliProps.put("DESCRIPTION" , "The MS Exchange Replication Service provides replication functionality for Mailbox server role databases and is used by local continuous replication and cluster continuous replication.");
        
        adProps.put("DISPLAYNAME", "MS Exchange Active Directory Topology Service");
        adProps.put("SERVICENAME" , "MSExchangeADTopology");
        adProps.put("DESCRIPTION" , "Provides Active Directory topology information to Exchange services.");
        
        wmiPopProps.put("COLLECTDATANAME", "Exchange2007.POP3.ConnectionsCurrent");
        // Must equal one of the wmiClassArr entries, otherwise the CLASSID lookup finds nothing
        // and the row is stored with CLASSID 0.
        wmiPopProps.put("CLASSNAME", "Win32_PerfRawData_MSExchangePop3_MSExchangePop3");
        wmiPopProps.put("EXPRESSION", "ConnectionsCurrent");
        // Copied verbatim into the CRITERIA column. No part of this class parses or checks it.
        wmiPopProps.put("CRITERIA", "Name='_Total'");
        wmiPopProps.put("INSTANCE", "NULL");
        
        wmiImapProps.put("COLLECTDATANAME", "Exchange2007.IMAP.ConnectionsCurrent");
        wmiImapProps.put("CLASSNAME", "Win32_PerfRawData_MSExchangeImap4_MSExchangeImap4");
        wmiImapProps.put("EXPRESSION", "CurrentConnections");
        wmiImapProps.put("CRITERIA", "Name='_Total'");
        wmiImapProps.put("INSTANCE", "NULL");
        
        wmiRpcOutProps.put("COLLECTDATANAME", "Exchange.SI.RPCRequestOutstanding");
        wmiRpcOutProps.put("CLASSNAME", "Win32_PerfRawData_MSExchangeStoreInterface_MSExchangeStoreInterface");
        wmiRpcOutProps.put("EXPRESSION", "RPCRequestsoutstanding");
        wmiRpcOutProps.put("CRITERIA", "Name='_Total'");
        wmiRpcOutProps.put("INSTANCE", "NULL");
        
        wmiRpcSentProps.put("COLLECTDATANAME", "Exchange.SI.RPCRequestssentPersec");
        wmiRpcSentProps.put("CLASSNAME", "Win32_PerfRawData_MSExchangeStoreInterface_MSExchangeStoreInterface");
        wmiRpcSentProps.put("EXPRESSION", "RPCRequestssentPersec");
        wmiRpcSentProps.put("CRITERIA", "Name='_Total'");
        wmiRpcSentProps.put("INSTANCE", "NULL");
        
        wmiRpcLatProps.put("COLLECTDATANAME", "Exchange.SI.RPCLatencyaveragemsec");
        wmiRpcLatProps.put("CLASSNAME", "Win32_PerfRawData_MSExchangeStoreInterface_MSExchangeStoreInterface");
        wmiRpcLatProps.put("EXPRESSION", "RPCLatencyaveragemsec");
        wmiRpcLatProps.put("CRITERIA", "Name='_Total'");
        wmiRpcLatProps.put("INSTANCE", "NULL");
        
        wmiSmtpSentProps.put("COLLECTDATANAME", "Exchange.SMTPSEND.ConnectionsCurrent");
        wmiSmtpSentProps.put("CLASSNAME", "Win32_PerfFormattedData_MSExchangeTransportSmtpSend_MSExchangeTransportSmtpSend");
        wmiSmtpSentProps.put("EXPRESSION", "ConnectionsCurrent");
        wmiSmtpSentProps.put("CRITERIA", "Name='_Total'");
        wmiSmtpSentProps.put("INSTANCE", "NULL");
        
        wmiSmtpSentProps1.put("COLLECTDATANAME", "Exchange.SMTPSEND.MessagesSentPersec");
        wmiSmtpSentProps1.put("CLASSNAME", "Win32_PerfFormattedData_MSExchangeTransportSmtpSend_MSExchangeTransportSmtpSend");
        wmiSmtpSentProps1.put("EXPRESSION", "MessagesSentPersec");
        wmiSmtpSentProps1.put("CRITERIA", "Name='_Total'");
        wmiSmtpSentProps1.put("INSTANCE", "NULL");
        
        wmiSmtpSentProps2.put("COLLECTDATANAME", "Exchange.SMTPRECEIVE.ConnectionsCurrent");
        wmiSmtpSentProps2.put("CLASSNAME", "Win32_PerfRawData_MSExchangeTransportSmtpReceive_MSExchangeTransportSmtpReceive");
        wmiSmtpSentProps2.put("EXPRESSION", "ConnectionsCurrent");
        wmiSmtpSentProps2.put("CRITERIA", "Name='_Total'");
        wmiSmtpSentProps2.put("INSTANCE", "NULL");
        
        wmiSmtpSentProps3.put("COLLECTDATANAME", "Exchange.SMTPRECEIVE.MessagesReceivedPersec");
        wmiSmtpSentProps3.put("CLASSNAME", "Win32_PerfRawData_MSExchangeTransportSmtpReceive_MSExchangeTransportSmtpReceive");
        wmiSmtpSentProps3.put("EXPRESSION", "MessagesReceivedPersec");
        wmiSmtpSentProps3.put("CRITERIA", "Name='_Total'");
        wmiSmtpSentProps3.put("INSTANCE", "NULL");
        
        wmiTransProps1.put("COLLECTDATANAME", "Exchange.Transport.ActiveMailboxDeliveryQueueLength");
        wmiTransProps1.put("CLASSNAME", "Win32_PerfFormattedData_MSExchangeTransportQueues_MSExchangeTransportQueues");
        wmiTransProps1.put("EXPRESSION", "ActiveMailboxDeliveryQueueLength");
        wmiTransProps1.put("CRITERIA", "Name='_Total'");
        wmiTransProps1.put("INSTANCE", "NULL");
        
        wmiTransProps2.put("COLLECTDATANAME", "Exchange.Transport.ItemsQueuedforDeliveryPerSecond");
        wmiTransProps2.put("CLASSNAME", "Win32_PerfFormattedData_MSExchangeTransportQueues_MSExchangeTransportQueues");
        wmiTransProps2.put("EXPRESSION", "ItemsQueuedforDeliveryPerSecond");
        wmiTransProps2.put("CRITERIA", "Name='_Total'");
        wmiTransProps2.put("INSTANCE", "NULL");
        
        wmiTransProps3.put("COLLECTDATANAME", "Exchange.Transport.MessagesQueuedforDeliveryPerSecond");
        wmiTransProps3.put("CLASSNAME", "Win32_PerfFormattedData_MSExchangeTransportQueues_MSExchangeTransportQueues");
        wmiTransProps3.put("EXPRESSION", "MessagesQueuedforDeliveryPerSecond");
        wmiTransProps3.put("CRITERIA", "Name='_Total'");
        wmiTransProps3.put("INSTANCE", "NULL");
        
        wmiTransProps4.put("COLLECTDATANAME", "Exchange.Transport.RetryMailboxDeliveryQueueLength");
        wmiTransProps4.put("CLASSNAME", "Win32_PerfFormattedData_MSExchangeTransportQueues_MSExchangeTransportQueues");
        wmiTransProps4.put("EXPRESSION", "RetryMailboxDeliveryQueueLength");
        wmiTransProps4.put("CRITERIA", "Name='_Total'");
        wmiTransProps4.put("INSTANCE", "NULL");
        
        // Polled-data definition with no matching graph template; see the note on the collect-data
        // list.
        wmiTransProps5.put("COLLECTDATANAME", "Exchange.Transport.RetryRemoteDeliveryQueueLength");
        wmiTransProps5.put("CLASSNAME", "Win32_PerfFormattedData_MSExchangeTransportQueues_MSExchangeTransportQueues");
        wmiTransProps5.put("EXPRESSION", "RetryRemoteDeliveryQueueLength");
        wmiTransProps5.put("CRITERIA", "Name='_Total'");
        wmiTransProps5.put("INSTANCE", "NULL");
        
        // No CRITERIA key is set, so the CRITERIA null check in addWMIPolledData skips that
        // column.
        wmiAvailProps1.put("COLLECTDATANAME", "Exchange.Avail.AvailabilityRequestssec");
        wmiAvailProps1.put("CLASSNAME", "Win32_PerfFormattedData_MSExchangeAvailabilityService_MSExchangeAvailabilityService");
        wmiAvailProps1.put("EXPRESSION", "AvailabilityRequestssec");
        
        wmiAvailProps2.put("COLLECTDATANAME", "Exchange.Avail.MailboxSessionHitssec");
        wmiAvailProps2.put("CLASSNAME", "Win32_PerfFormattedData_MSExchangeAvailabilityService_MSExchangeAvailabilityService");
        wmiAvailProps2.put("EXPRESSION", "MailboxSessionHitssec");
        
        wmiAvailProps3.put("COLLECTDATANAME", "Exchange.Avail.PublicFolderQueriessec");
        wmiAvailProps3.put("CLASSNAME", "Win32_PerfFormattedData_MSExchangeAvailabilityService_MSExchangeAvailabilityService");
        wmiAvailProps3.put("EXPRESSION", "PublicFolderQueriessec");
        
        wmiAvailProps4.put("COLLECTDATANAME", "Exchange.Avail.PublicFolderRequestFailuressec");
        wmiAvailProps4.put("CLASSNAME", "Win32_PerfFormattedData_MSExchangeAvailabilityService_MSExchangeAvailabilityService");
        wmiAvailProps4.put("EXPRESSION", "PublicFolderRequestFailuressec");
         
  }
        
    @Override
    public void executeUpdate(Hashtable args) {
      
          // Populates the definitions first; without this every helper would read null values from
          // empty maps and Properties.
          setTableProps();
        try {
            // Reads only PolledData rows that already exist, so it does not depend on anything
            // this method inserts afterwards.
            updateExchangeVersion("update");
            // Each call takes a fresh next-free GRAPHID, so the graphs get consecutive IDs in call
            // order as long as nothing else writes GRAPHDETAILS meanwhile.
            addGraphDetails(tableNames, popHash, "update");
            addGraphDetails(tableNames, imapHash, "update");
            addGraphDetails(tableNames, rpcHash, "update");
            addGraphDetails(tableNames, rpcHash1, "update");
            addGraphDetails(tableNames, rpcHash2, "update");
            addGraphDetails(tableNames, transHash1, "update");
            addGraphDetails(tableNames, transHash2, "update");
            addGraphDetails(tableNames, transHash3, "update");
            addGraphDetails(tableNames, transHash4, "update");
            addGraphDetails(tableNames, transHash5, "update");
            addGraphDetails(tableNames, smtpHash1, "update");
            addGraphDetails(tableNames, smtpHash2, "update");
            addGraphDetails(tableNames, smtpHash3, "update");
            addGraphDetails(tableNames, smtpHash4, "update");
            addGraphDetails(tableNames, smtpHash5, "update");
            addGraphDetails(tableNames, smtpHash6, "update");
            addGraphDetails(tableNames, smtpHash7, "update");
            addGraphDetails(tableNames, smtpHash8, "update");
            // Runs before the polled-data inserts because addWMIPolledData resolves each CLASSID
            // by looking up these class names.
            addWMIClass("WMIClass", wmiClassArr, "update");
            // Each call computes its own next COLLECTDATAID, so these rows must be added one after
            // another, as they are here.
            addWMIPolledData("WMIPolledData",wmiPopProps, "update");
            addWMIPolledData("WMIPolledData",wmiImapProps, "update");
            addWMIPolledData("WMIPolledData",wmiRpcOutProps, "update");
            addWMIPolledData("WMIPolledData",wmiRpcSentProps, "update");
            addWMIPolledData("WMIPolledData",wmiRpcLatProps, "update");
            addWMIPolledData("WMIPolledData",wmiSmtpSentProps, "update");
            addWMIPolledData("WMIPolledData",wmiSmtpSentProps1,"update");
            addWMIPolledData("WMIPolledData",wmiSmtpSentProps2,"update");
            addWMIPolledData("WMIPolledData",wmiSmtpSentProps3,"update");
            addWMIPolledData("WMIPolledData",wmiTransProps1,"update");
            addWMIPolledData("WMIPolledData",wmiTransProps2,"update");
            addWMIPolledData("WMIPolledData",wmiTransProps3,"update");
            addWMIPolledData("WMIPolledData",wmiTransProps4,"update");
            addWMIPolledData("WMIPolledData",wmiTransProps5,"update");
            addWMIPolledData("WMIPolledData",wmiAvailProps1,"update");
            addWMIPolledData("WMIPolledData",wmiAvailProps2,"update");
            addWMIPolledData("WMIPolledData",wmiAvailProps3,"update");
            addWMIPolledData("WMIPolledData",wmiAvailProps4,"update");
            // Must follow all addWMIPolledData calls, since it copies the COLLECTDATAIDs those
            // calls have just created.
            addExchange2007PolledData("WMIPolledData", collectDataList , "update");
            // Each service gets a new SERVICEDEFINITIONID in the parent table and a matching row
            // in the Exchange-specific table.
            addExchange2007Services(servicetableNames,popProps,"update");
            addExchange2007Services(servicetableNames,imapProps,"update");
            addExchange2007Services(servicetableNames,transProps,"update");
            addExchange2007Services(servicetableNames,edgeProps,"update");
            addExchange2007Services(servicetableNames,mailSubProps,"update");
            addExchange2007Services(servicetableNames,fileDispProps,"update");
            addExchange2007Services(servicetableNames,repliProps,"update");
            addExchange2007Services(servicetableNames,adProps,"update");
        } catch (Exception ex){
            System.out.println("Problem in updating the Database");
            ex.printStackTrace();
        }
    }
    
    @Override
    public void executeRevert(Hashtable args) {
     // Revert needs the same names as update, because every delete is driven by the values
     // setTableProps puts in place.
     setTableProps();
    try {
        // Polled-data rows go first, before the WMIClass rows they point to through CLASSID.
        addWMIPolledData("WMIPolledData",wmiPopProps, "revert");
        addWMIPolledData("WMIPolledData",wmiImapProps, "revert");
        addWMIPolledData("WMIPolledData",wmiRpcOutProps, "revert");
        addWMIPolledData("WMIPolledData",wmiRpcSentProps, "revert");
        addWMIPolledData("WMIPolledData",wmiRpcLatProps, "revert");
        addWMIPolledData("WMIPolledData",wmiSmtpSentProps, "revert");
        addWMIPolledData("WMIPolledData",wmiSmtpSentProps1,"revert");
        addWMIPolledData("WMIPolledData",wmiSmtpSentProps2,"revert");
        addWMIPolledData("WMIPolledData",wmiSmtpSentProps3,"revert");
        addWMIPolledData("WMIPolledData",wmiTransProps1,"revert");
        addWMIPolledData("WMIPolledData",wmiTransProps2,"revert");
        addWMIPolledData("WMIPolledData",wmiTransProps3,"revert");
        addWMIPolledData("WMIPolledData",wmiTransProps4,"revert");
        addWMIPolledData("WMIPolledData",wmiTransProps5,"revert");
        addWMIPolledData("WMIPolledData",wmiAvailProps1,"revert");
        addWMIPolledData("WMIPolledData",wmiAvailProps2,"revert");
        addWMIPolledData("WMIPolledData",wmiAvailProps3,"revert");
        addWMIPolledData("WMIPolledData",wmiAvailProps4,"revert");
        // Each service is found by SERVICENAME and then deleted from both service tables.
        addExchange2007Services(servicetableNames,popProps,"revert");
        addExchange2007Services(servicetableNames,imapProps,"revert");
        addExchange2007Services(servicetableNames,transProps,"revert");
        addExchange2007Services(servicetableNames,edgeProps,"revert");
        addExchange2007Services(servicetableNames,mailSubProps,"revert");
        addExchange2007Services(servicetableNames,fileDispProps,"revert");
        addExchange2007Services(servicetableNames,repliProps,"revert");
        addExchange2007Services(servicetableNames,adProps,"revert");
        // Class rows are removed only after every WMIPolledData row that referenced them is gone.
        addWMIClass("WMIClass", wmiClassArr, "revert");
        // Each graph is found by GRAPHNAME and its link, monitor, threshold, template and graph
        // rows are deleted in that order.
        addGraphDetails(tableNames, popHash, "revert");
        addGraphDetails(tableNames, imapHash, "revert");
        addGraphDetails(tableNames, rpcHash, "revert");
        addGraphDetails(tableNames, rpcHash1, "revert");
        addGraphDetails(tableNames, rpcHash2, "revert");
        addGraphDetails(tableNames, transHash1, "revert");
        addGraphDetails(tableNames, transHash2, "revert");
        addGraphDetails(tableNames, transHash3, "revert");
        addGraphDetails(tableNames, transHash4, "revert");
        addGraphDetails(tableNames, transHash5, "revert");
        addGraphDetails(tableNames, smtpHash1, "revert");
        addGraphDetails(tableNames, smtpHash2, "revert");
        addGraphDetails(tableNames, smtpHash3, "revert");
        addGraphDetails(tableNames, smtpHash4, "revert");
        addGraphDetails(tableNames, smtpHash5, "revert");
        addGraphDetails(tableNames, smtpHash6, "revert");
        addGraphDetails(tableNames, smtpHash7, "revert");
        addGraphDetails(tableNames, smtpHash8, "revert");
        // Drops the whole Exchange2007WMIPolledData table instead of deleting the individual rows
        // added by update.
        addExchange2007PolledData("WMIPolledData", collectDataList , "revert");
        // Last step: drops the ExchangeVersion table that the first step of executeUpdate filled.
        updateExchangeVersion("revert");
    } catch (Exception ex){
        System.out.println("Problem in reverting  the Database Entries");
        ex.printStackTrace();
    }
     }

    
    /**
     * Has no file changes to undo, matching updateChanges, which makes none.
     */
    @Override
    public void revertChanges(ConfNode node, File productConfHome,
        File productHome, File backupDir) {
        
    }
    
    /**
     * On "update", writes one ExchangeVersion row with Version 0 for each managed object that
     * already polls one of the listed Exchange counters. On "revert", drops the whole
     * ExchangeVersion table. Any other operation string does nothing.
     */
    public void updateExchangeVersion(String operation) throws DataAccessException {
        if(operation.equals("update")){
        Statement stmt = null;
        ResultSet rs = null;
        // Joins ManagedObject to PolledData on AGENT = NAME and keeps each MOID once, so a device
        // with several matching counters still yields a single row.
        String qry = "select distinct(m.MOID) from ManagedObject m, PolledData p where p.AGENT=m.NAME and p.NAME in ('DSPendingRepliSyncs','IMAPConnsCurrent','ISActiveUserCount','ISConnectionCount','ISMReceiveQueueSize','ISPClientLogons','ISPReceiveQueueSize','ISMUsedDiskSpace','SMTPInboundConns','SMTPRemoteQueueLen','POP3ConnsCurrent','MTACurrOutAssociations','ISPUsedDiskSpace','ISPMsgsSent')";
        // Stays -1 when the query returns no rows, in which case no row is built.
        long moID = -1;
        // One Integer instance is shared by every row. It is immutable, so sharing it is harmless.
        Integer version = new Integer(0);
        try {
            stmt = DBConnection.getInstance().getStatement();
            rs = stmt.executeQuery(qry);
            DataObject exchangeDO = DataAccess.constructDataObject();
            while(rs.next()){
                // Read with getInt, so the MOID is taken as an int and then widened to long for
                // the Long column.
                moID = rs.getInt(1);
                System.out.println("!! Moid = "+moID);
                // Skips MOIDs of zero or below, so only positive IDs get a version row.
                if(moID > 0){
                Row excDetailsRow = new Row("ExchangeVersion");
                excDetailsRow.set("MOID",new Long(moID));
                excDetailsRow.set("Version", version);
                exchangeDO.addRow(excDetailsRow);
                System.out.println("Update exchange version table for the MOID = "+moID);
                }
            }
            // Rows are collected in one DataObject and added in a single call; when no device
            // matched, the add is skipped entirely.
            if(exchangeDO.isEmpty()==false){
                DataAccess.add(exchangeDO);
            }
        } catch (Exception exc){
            System.out.println("Problem in retrieving the MOID query ");
            exc.printStackTrace();
        } finally {
            // Closes the result set before its statement. Close errors are ignored so they cannot
            // hide the outcome above.
            try{
                if(rs != null ){
                    rs.close();
                   }
                if(stmt != null){
                    stmt.close();
                }
            }catch(Exception e){} 
    
            }
        
    }
        else if (operation.equals("revert")){
                try{
                    DataAccess.dropTable("ExchangeVersion");
                } catch (Exception exc){
                    System.out.println("problem in executing drop table query");
                    exc.printStackTrace();
                }
     }
    }

    /**
     * On "update", inserts one WMIPolledData row built from tableProps with a new COLLECTDATAID
     * and the CLASSID of the named WMI class. On "revert", deletes the WMIPolledData rows and the
     * PolledData rows carrying that COLLECTDATANAME.
     */
    private void addWMIPolledData(String tableName, Properties tableProps,String operation)throws DataAccessException{
        if(operation.equals("update")){
        // Next free ID from max(COLLECTDATAID)+1. With an empty table the max is SQL NULL, getInt
        // reads 0 and the ID is 1. If the query fails, -1 is used as the ID.
        int colID = getMaxID(tableName, "COLLECTDATAID");
        System.out.println("COllect Data id = "+colID);
        SelectQuery wmiClassQuery = new SelectQueryImpl(new Table("WMIClass"));
        wmiClassQuery.addSelectColumn(new Column("WMIClass","*"));
        // Selects the WMIClass rows whose CLASSNAME is the class given in tableProps, so
        // addWMIClass must already have inserted that class.
        Criteria wmiCriteria = new Criteria (new Column("WMIClass","CLASSNAME"),tableProps.get("CLASSNAME"),0);
        wmiClassQuery.setCriteria(wmiCriteria);
        DataObject wmiDefinitionDO = DataAccess.get(wmiClassQuery);
        // Default used when no class row matches; the polled-data row is then stored with CLASSID
        // 0.
        Integer wmiClassID = new Integer(0);
        if(wmiDefinitionDO.isEmpty() == false){
            Iterator ite = wmiDefinitionDO.getRows("WMIClass");
            while(ite.hasNext()){
                Row criterialRow = (Row)ite.next();
                // With several matching rows, the loop keeps overwriting, so the CLASSID of the
                // last row returned is used.
                wmiClassID = (Integer)criterialRow.getOriginalValue("CLASSID");
            }//End of while(ite)
        }//End of if
        System.out.println("WMI Class ID = "+wmiClassID);
        DataObject pollDO = DataAccess.constructDataObject();
        Row pollDetailsRow = new Row(tableName);
        pollDetailsRow.set("COLLECTDATAID",new Long(colID));
        pollDetailsRow.set("COLLECTDATANAME",tableProps.get("COLLECTDATANAME"));
        pollDetailsRow.set("CLASSID",wmiClassID);
        // EXPRESSION and CRITERIA are set only when present in tableProps, so absent keys leave
        // those columns unset instead of writing null.
        if(tableProps.get("EXPRESSION")!= null){
            pollDetailsRow.set("EXPRESSION",tableProps.get("EXPRESSION"));
        }
        if(tableProps.get("CRITERIA")!=null){
            pollDetailsRow.set("CRITERIA",tableProps.get("CRITERIA"));
        }
        pollDO.addRow(pollDetailsRow);
        DataAccess.add(pollDO);
        System.out.println("Added Wmi Polled details"+tableProps.get("COLLECTDATANAME"));
        }
        else if (operation.equals("revert")){
            try{
                System.out.println("Going to remove from the WMIPolledData/PolledData Table == "+tableProps.get("COLLECTDATANAME"));
                // Deletes the WMIPolledData rows whose COLLECTDATANAME matches the value in
                // tableProps.
                DataAccess.delete(new Criteria(new Column("WMIPolledData","COLLECTDATANAME"),tableProps.get("COLLECTDATANAME"),0));
                Statement stmt = null;
                // Removes PolledData rows whose OID is the collect-data name, the same text used
                // as the OID in the graph templates. The name is joined into the SQL as given.
                String pollQry = "delete from PolledData where OID= '"+tableProps.get("COLLECTDATANAME")+"'";
                System.out.println("Polled Data Removal Qry = "+pollQry);
                // Has its own try, so a failure here is printed while the WMIPolledData delete
                // above stays in effect.
                try{
                    stmt = DBConnection.getInstance().getStatement();
                    stmt.executeUpdate(pollQry);
                } catch (Exception exc){
                    System.out.println("Problem in removing entries from polleddata table");
                    exc.printStackTrace();
                } finally {
                    try{
                        if(stmt != null){
                            stmt.close();
                        }
                    } catch(Exception ee){
                        ee.printStackTrace();
                    }
                }
            }
            catch (Exception exc){
                System.out.println("Problem in deleting the wmipolled data table");
                exc.printStackTrace();
            }
        }
    }
    
  /**
   * On "update", inserts a parent service row with a new SERVICEDEFINITIONID and a child row with
   * the same ID. On "revert", finds the ID by SERVICENAME and deletes the child row, then the
   * parent row.
   */
  private void addExchange2007Services(String tableNames[],Properties props,String operation) throws DataAccessException{
      if(operation.equals("update")){
          // The ID is computed from the literal ServicesDefinition table, not from tableNames[0].
          // The two agree only while tableNames[0] names that table.
          int serviceID = getMaxID("ServicesDefinition","SERVICEDEFINITIONID");
          System.out.println("Service ID = "+serviceID);
          DataObject serviceDetailsDO = DataAccess.constructDataObject();
          // The parent row goes in first; the child row written below reuses its
          // SERVICEDEFINITIONID.
          Row serviceDetailsRow = new Row(tableNames[0]);
          serviceDetailsRow.set("SERVICEDEFINITIONID",new Integer(serviceID));
          serviceDetailsRow.set("SERVICENAME",props.get("SERVICENAME"));
          serviceDetailsRow.set("DISPLAYNAME",props.get("DISPLAYNAME"));
          serviceDetailsRow.set("DESCRIPTION",props.get("DESCRIPTION"));
          serviceDetailsRow.set("DESCRIPTION", props.get("DESCRIPTION"));
          serviceDetailsDO.addRow(serviceDetailsRow);
          DataAccess.add(serviceDetailsDO);
          System.out.println("Added Service details");
          DataObject exchangeServicesDO = DataAccess.constructDataObject();
          // The child row has the same SERVICEDEFINITIONID as the parent row, which is what lets
          // revert find and delete both by one ID.
          Row exchangeServicesRow = new Row(tableNames[1]);
          exchangeServicesRow.set("SERVICEDEFINITIONID",new Integer(serviceID));
          exchangeServicesRow.set("SUPPORTEDPLATFORMS",new Integer("4"));
          exchangeServicesRow.set("AUTOADD",Boolean.TRUE);
          exchangeServicesDO.addRow(exchangeServicesRow);
          DataAccess.add(exchangeServicesDO);
          System.out.println("Added Exchange Services details - "+props.get("SERVICENAME"));
      }
      else if (operation.equals("revert")){
             System.out.println("##### Service Definitions Revert ##################");
             SelectQuery servicesDefinitionQuery = new SelectQueryImpl(new Table("ServicesDefinition"));
             servicesDefinitionQuery.addSelectColumn(new Column("ServicesDefinition","*"));
             Criteria serviceCriteria = new Criteria(new Column("ServicesDefinition","SERVICENAME"),props.get("SERVICENAME"),0);
             servicesDefinitionQuery.setCriteria(serviceCriteria);
             DataObject serviceDefinitionDO = DataAccess.get(servicesDefinitionQuery);
             // Stays 0 when no service with this name exists, and both deletes then run with ID 0.
             Integer serviceID = new Integer(0);
             if(serviceDefinitionDO.isEmpty() == false){
                 Iterator ite = serviceDefinitionDO.getRows("ServicesDefinition");
                 while(ite.hasNext()){
                     Row criterialRow = (Row)ite.next();
                     // If several definitions share the name, the last one returned is the one
                     // removed.
                     serviceID = (Integer)criterialRow.getOriginalValue("SERVICEDEFINITIONID");
                 }//End of while(ite)
             }//End of if
             try{
                 System.out.println("Going to remove the Service ID == "+serviceID);
                 // Child rows are deleted before the parent row they share the ID with.
                 DataAccess.delete(new Criteria(new Column("ExchangeServicesDefinition","SERVICEDEFINITIONID"),serviceID,0));
                 DataAccess.delete(new Criteria(new Column("ServicesDefinition","SERVICEDEFINITIONID"),serviceID,0));
             } catch (Exception exc){
                 System.out.println("Problem in deleting the service definition table");
                 exc.printStackTrace();
             }
        }
  }
  
  /**
   * On "update", inserts one WMIClass row per name with consecutive CLASSIDs. On "revert", deletes
   * rows by CLASSNAME, one name at a time.
   */
  private void addWMIClass(String tableName, String[] wmiClassDetails,String operation) throws DataAccessException {
      if(operation.equals("update")){
          // Read once for the whole batch, since every row gets the next-free ID plus its array
          // index.
          int maxID = getMaxID(tableName,"CLASSID");
          System.out.println("WMI CLASS ID == "+maxID);
          DataObject wmiClassDO = DataAccess.constructDataObject();
          for(int i=0;i< wmiClassDetails.length;i++){
              Row wmiClassRow = new Row(tableName);
              // Example: if the largest CLASSID is 20, maxID is 21 and the seven classes receive
              // 21 to 27 in wmiClassArr order.
              wmiClassRow.set("CLASSID",new Integer(maxID+i));
              // The Java escape yields the single-backslash text ROOT\CIMV2 for every class.
              wmiClassRow.set("NAMESPACE","ROOT\\CIMV2");
              wmiClassRow.set("CLASSNAME",wmiClassDetails[i]);
              wmiClassDO.addRow(wmiClassRow);
          }
          // All seven rows go to the database in one add call.
          DataAccess.add(wmiClassDO);
      }
      else if(operation.equals("revert")){
          System.out.println("############### WMI Class Revert ###############");
          for(int i=0;i< wmiClassDetails.length;i++){
              // Each name has its own try, so failing to delete one class does not stop the
              // deletes of the rest.
              try{
                  System.out.println("Going to remove the classid == "+wmiClassDetails[i]);
                  DataAccess.delete(new Criteria(new Column(tableName,"CLASSNAME"),wmiClassDetails[i],0));
              } catch (Exception exc){
                  exc.printStackTrace();
              }
          }
      }
    }
  
/**
 * On "update", copies the COLLECTDATAID of each WMIPolledData row whose COLLECTDATANAME is in the
 * list into a new Exchange2007WMIPolledData row. On "revert", drops that table.
 */
private void addExchange2007PolledData(String tableName, ArrayList collectDataNames, String operation) throws DataAccessException {
    // Prints the collectDataList field, not the collectDataNames parameter; executeUpdate and
    // executeRevert pass that same field.
    System.out.println("Collect Data List == "+collectDataList);
    if(operation.equals("update")){
        SelectQuery sqi = new SelectQueryImpl(new Table(tableName));
        sqi.addSelectColumn(new Column(tableName, "*"));
        // The criteria is built from the whole name array, so one query fetches the rows for every
        // listed name together.
        sqi.setCriteria(new Criteria(new Column(tableName, "COLLECTDATANAME"), (Object)collectDataNames.toArray(), 8));
         DataObject wmiDO = DataAccess.get(sqi);
         ArrayList collectIDs = new ArrayList(); 
         Iterator it = wmiDO.getRows(tableName);
         while(it.hasNext()){
             Row collectIDRow = (Row)it.next();
              // The ID goes through its text form into an Integer, so it must fit in an int. It is
              // then kept as a String and parsed back into a Long below.
              long collectID = (new Integer(collectIDRow.getOriginalValue("COLLECTDATAID").toString())).longValue();
              collectIDs.add(String.valueOf(collectID));
            }
            System.out.println("COLLECT IDs = "+collectIDs);
            DataObject exchangeDO = DataAccess.constructDataObject();
            // One link row per matched WMIPolledData row, holding only its COLLECTDATAID.
            for(int k=0;k<collectIDs.size();k++){
                Row exchangeRow = new Row("Exchange2007WMIPolledData");
                exchangeRow.set("COLLECTDATAID",new Long (collectIDs.get(k).toString()));
                exchangeDO.addRow(exchangeRow);
            }
            // Called even when no rows matched, unlike the empty check used in
            // updateExchangeVersion.
            DataAccess.add(exchangeDO);
    }
    else if(operation.equals("revert")){
        try {
            // A failed drop is printed and swallowed, so updateExchangeVersion still runs
            // afterwards.
            DataAccess.dropTable("Exchange2007WMIPolledData");
        } catch (Exception exc){
            System.out.println("problem in executing drop table query");
            exc.printStackTrace();
        }
    }
}
    /**
     * Returns the maximum value of the given column in the given table,
     * incremented by one, or -1 if the query fails.
     * eg. select max(GRAPHID) from GRAPHDETAILS
     * @param tableName - Name of the Table
     * @param columnName - Name of the column as given in parameter, used for the query.
     * @return int - Next free value for the column in the table
     */
    private int getMaxID(String tableName, String columnName) {
        Statement stmt = null;
        ResultSet rs = null;
        // Table and column names are joined into the SQL text, so this works only with identifiers
        // given by the code itself.
        String idQry = "select max("+columnName+") from "+tableName;
        int maxID = -1;
        try {
            stmt = DBConnection.getInstance().getStatement();
            rs = stmt.executeQuery(idQry);
            if(rs.next()){
                // max over an empty table is SQL NULL, and getInt returns 0 for it, so the result
                // is 1. A max of 41 gives 42.
                maxID = rs.getInt(1)+1;
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                
                if(rs!=null) rs.close();
                if(stmt != null ) stmt.close();
            }
            catch (Exception e){
            }
        }
        // Callers use this value directly as a key, so a failed query leads to rows inserted with
        // ID -1.
        return maxID;
    }

    /**
     * On "update", inserts a graph row, its poll template, an optional threshold, a monitor-group
     * row if none has the map's NAME yet, and a link row tying the graph to that monitor. On
     * "revert", finds the graph by GRAPHNAME and deletes those rows, children first.
     */
    private void addGraphDetails(String[] tableNames, HashMap graphDetailsHash, String operation) throws DataAccessException {
        if(operation.equals("update")){
        // Computed before anything is inserted, then reused as GRAPHID in the template, threshold
        // and link rows so that all of them refer to the same graph.
        int graphID = getMaxID(tableNames[0],"GRAPHID");
        System.out.println("GRAPH ID == "+graphID);
        System.out.println("####### Adding Graph Details for Graph Name = "+ graphDetailsHash.get("GRAPHNAME"));
        DataObject graphDetailsDO = DataAccess.constructDataObject();
        Row graphDetailsRow = new Row(tableNames[0]);
        graphDetailsRow.set("GRAPHID",new Long (graphID));
        graphDetailsRow.set("GRAPHNAME",graphDetailsHash.get("GRAPHNAME"));
        graphDetailsRow.set("PROTOCOLID",graphDetailsHash.get("PROTOCOLID"));
        graphDetailsRow.set("DESCRIPTION",graphDetailsHash.get("DESCRIPTION"));
        graphDetailsRow.set("YAXISTEXT",graphDetailsHash.get("YAXISTEXT"));
        graphDetailsRow.set("DISPLAYNAME",graphDetailsHash.get("DISPLAYNAME"));
        graphDetailsRow.set("GRAPHTYPEID",graphDetailsHash.get("GRAPHTYPEID"));
        graphDetailsDO.addRow(graphDetailsRow);
        DataAccess.add(graphDetailsDO);
        System.out.println("Added");
        DataObject pollDataTemplateDO = DataAccess.constructDataObject();
        // The poll template is tied to the graph only by GRAPHID; its OID is the text that
        // WMIPolledData and PolledData also use.
        Row pollDataTemplateRow = new Row (tableNames[1]);
        pollDataTemplateRow.set("GRAPHID",new Long (graphID));
        pollDataTemplateRow.set("OID",graphDetailsHash.get("OID"));
        pollDataTemplateRow.set("TIMEINTERVAL",graphDetailsHash.get("TIMEINTERVAL"));
        pollDataTemplateRow.set("TIMEAVG",graphDetailsHash.get("TIMEAVG"));
        pollDataTemplateRow.set("SAVEABSOLUTES",graphDetailsHash.get("SAVEABSOLUTES"));
        pollDataTemplateRow.set("PROTOCOLID",graphDetailsHash.get("PROTOCOLID"));
        // Every template written here is marked numeric, whatever counter it describes.
        pollDataTemplateRow.set("ISNUMERIC",new Boolean ("true"));
        pollDataTemplateDO.addRow(pollDataTemplateRow);
        DataAccess.add(pollDataTemplateDO);
        System.out.println("Added polldata template details .............................");
        System.out.println("~~~~~~ GraphDetails Hash -  Threshold Named == "+graphDetailsHash.get("THRESHOLDNAME"));
        // Runs only for maps that have THRESHOLDNAME, which in this class are popHash and
        // imapHash.
        if(graphDetailsHash.get("THRESHOLDNAME")!=null){
            // The threshold ID comes from the threshold table's own maximum, separately from
            // GRAPHID.
            int thresholdID = getMaxID(tableNames[2],"THRESHOLDID");
            System.out.println("THRESHOLD ID == "+thresholdID);
            DataObject thresholdTemplateDO = DataAccess.constructDataObject(); 
            Row thresholdTemplateRow = new Row (tableNames[2]);
            thresholdTemplateRow.set("THRESHOLDID",new Long (thresholdID));
            thresholdTemplateRow.set("GRAPHID",new Long(graphID));
            thresholdTemplateRow.set("THRESHOLDNAME", graphDetailsHash.get("THRESHOLDNAME"));
            thresholdTemplateRow.set("THRESHOLDENABLED", graphDetailsHash.get("THRESHOLDENABLED"));
            thresholdTemplateDO.addRow(thresholdTemplateRow);
            DataAccess.add(thresholdTemplateDO);
            System.out.println("Added Threshold template details - NAME = "+graphDetailsHash.get("THRESHOLDNAME"));
        }
        // Every map in this class sets NAME, so each graph gets a link row under some monitor
        // group.
        if(graphDetailsHash.get("NAME")!=null){
            SelectQuery monitorQuery = new SelectQueryImpl (new Table(tableNames[3]));
            monitorQuery.addSelectColumn(new Column(tableNames[3], "*"));
            Criteria monitorCriteria = new Criteria(new Column(tableNames[3],"NAME"),graphDetailsHash.get("NAME"),0);
            monitorQuery.setCriteria(monitorCriteria);
            DataObject monitorDO = DataAccess.get(monitorQuery);
            Long monitorID = new Long(0);
            // An existing monitor with this NAME is reused, so graphs with the same NAME share one
            // MONITORID.
            if(monitorDO.isEmpty() == false){
                Iterator ite = monitorDO.getRows(tableNames[3]);
                while(ite.hasNext()){
                    Row criterialRow = (Row)ite.next();
                    // If several monitor rows carry the name, the last one returned is used.
                    monitorID = (Long)criterialRow.getOriginalValue("MONITORID");
                }//End of while(ite)
            }//End of if
            else {
            // First graph of a group: for example, popHash creates the "POP3IMAP" monitor here
            // with max(MONITORID)+1, and imapHash later takes the branch above and reuses it.
            monitorID = new Long (getMaxID(tableNames[3],"MONITORID"));
            DataObject monGraphDetailsDO = DataAccess.constructDataObject();
            Row monDetailsRow = new Row (tableNames[3]);
            monDetailsRow.set("MONITORID", monitorID);
            monDetailsRow.set("NAME",graphDetailsHash.get("NAME"));
            monGraphDetailsDO.addRow(monDetailsRow);
            DataAccess.add(monGraphDetailsDO);
            System.out.println("Added Monitor Graphs details"+graphDetailsHash.get("NAME"));
            }
            DataObject excGraphDetailsDO = DataAccess.constructDataObject();
            // Link row pairing the monitor group with this graph; revert uses it to find the
            // MONITORID.
            Row excDetailsRow = new Row(tableNames[4]);
            excDetailsRow.set("MONITORID", monitorID);
            excDetailsRow.set("GRAPHID", new Long (graphID));
            excGraphDetailsDO.addRow(excDetailsRow);
            DataAccess.add(excGraphDetailsDO);
            System.out.println("Added Exchange Graphs details"+graphID);
        }
}
        else if (operation.equals("revert")){
            System.out.println("######## Graph Details REVERT #################");
            SelectQuery graphDetailsQuery = new SelectQueryImpl(new Table(tableNames[0]));
            graphDetailsQuery.addSelectColumn(new Column(tableNames[0],"*"));
            // The graph is found by its display-independent GRAPHNAME, because the GRAPHID chosen
            // during update is not kept anywhere in this object.
            Criteria graphDetailsCriteria = new Criteria(new Column(tableNames[0],"GRAPHNAME"),graphDetailsHash.get("GRAPHNAME"),0);
            graphDetailsQuery.setCriteria(graphDetailsCriteria);
            DataObject graphDtlDO = DataAccess.get(graphDetailsQuery);
            // Stays 0 if no graph has the name, and the deletes below then run with GRAPHID 0.
            Long graphID = new Long(0);
            if(graphDtlDO.isEmpty() == false){
                Iterator ite = graphDtlDO.getRows(tableNames[0]);
                while(ite.hasNext()){
                    Row criterialRow = (Row)ite.next();
                    graphID = (Long)criterialRow.getOriginalValue("GRAPHID");
                }//End of while(ite)
            }//End of if
            System.out.println("#######Going to remove the Graph ID == "+graphID);
            // The MONITORID is read from the link table, since the monitor row itself holds no
            // GRAPHID.
            SelectQuery monitorQuery = new SelectQueryImpl(new Table(tableNames[4]));
            monitorQuery.addSelectColumn(new Column(tableNames[4],"*"));
            Criteria monitorCriteria = new Criteria(new Column(tableNames[4],"GRAPHID"),graphID,0);
            monitorQuery.setCriteria(monitorCriteria);
            DataObject monitorDO = DataAccess.get(monitorQuery);
            Long monitorID = new Long(0);
            if(monitorDO.isEmpty() == false){
                Iterator ite = monitorDO.getRows(tableNames[4]);
                while(ite.hasNext()){
                    Row criterialRow = (Row)ite.next();
                    monitorID = (Long)criterialRow.getOriginalValue("MONITORID");
                }//End of while(ite)
            }//End of if
            System.out.println("Removing Monitor ID == "+monitorID);
            // Deletes run from the link table back to GRAPHDETAILS, so no row is removed while
            // another row still points at it by ID.
            try{
                DataAccess.delete(new Criteria(new Column(tableNames[4],"GRAPHID"),graphID,0));
                // The monitor is deleted by ID even when other graphs share it, so a shared group
                // such as "Transport" is removed when the first of its graphs is reverted.
                DataAccess.delete(new Criteria(new Column(tableNames[3],"MONITORID"),monitorID,0));
                DataAccess.delete(new Criteria(new Column(tableNames[2],"GRAPHID"),graphID,0));
                DataAccess.delete(new Criteria(new Column(tableNames[1],"GRAPHID"),graphID,0));
                DataAccess.delete(new Criteria(new Column(tableNames[0],"GRAPHID"),graphID,0));
            } catch (Exception exc){
                System.out.println("Problem in deleting the service definition table");
                exc.printStackTrace();
            }
    }
     }
}
