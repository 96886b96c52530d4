/*
 * Lengthens the polling interval of storage-monitor graphs and removes their device-package links,
 * as an update step whose revert does nothing. executeUpdate reads the StorageModelToGraph entries
 * of StorageMonitor_Monitors.xml and turns each graph name into a graph ID through the
 * DevicePackageHandler graph details. It sorts those IDs by a minInterval of 900 or 1800 seconds.
 * It then deletes their DevicePackageToGraph rows and doubles their POLLDATATEMPLATE intervals
 * through the persistence DataAccess API. Finally removeGraphAssociation runs a fixed list of raw
 * SQL deletes over a JDBC Statement, which unlinks further graphs by name alone.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.io.File;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements DBMigrationIfc with the forward change in executeUpdate and an empty executeRevert.
 * Its only field is the fixed graphsToBeDeleted array, so every run issues the same name-based
 * deletes.
 */
public class StorageMonitorsOperation implements DBMigrationIfc {
    /**
     * Five raw SQL statements, which removeGraphAssociation runs in array order. Each deletes the
     * DevicePackageToGraph rows whose GRAPHID belongs to a GRAPHDETAILS row with one of the listed
     * GRAPHNAME values. Each statement runs in its own try block, so a failing statement does not
     * stop the ones after it. Names that have no GRAPHDETAILS row match nothing. These deletes go
     * by name only and do not depend on the XML or on any interval.
     */
    private String[] graphsToBeDeleted = new String[]{
    		"DELETE FROM DevicePackageToGraph WHERE GRAPHID IN (SELECT GRAPHID FROM GRAPHDETAILS WHERE GRAPHNAME IN ('EMCIsilon_Snapshot_PercentReserved','EMCIsilon_Node_Network_InBytes','EMCIsilon_Node_Network_OutBytes','EMCIsilon_Node_IfsInBytes','EMCIsilon_Node_IfsInBitsPerSecond','EMCIsilon_Node_Network_InBitsPerSecond','EMCIsilon_Node_IfsOutBytes','EMCIsilon_Node_IfsOutBitsPerSecond','EMCIsilon_Node_Network_OutBitsPerSecond','EMCIsilon_Node_File_Delete','EMCIsilon_Node_File_Create','EMCIsilon_Node_File_Remove','EMCIsilon_Node_File_Lookup','EMCIsilon_NodeProtocol_FTP_OperationCount','EMCIsilon_NodeProtocol_FTP_OperationsPerSecond','EMCIsilon_NodeProtocol_FTP_inMinBytes','EMCIsilon_NodeProtocol_FTP_inMaxBytes','EMCIsilon_NodeProtocol_FTP_inAvgBytes','EMCIsilon_NodeProtocol_FTP_inStdDevBytes','NodeProtocol_FTP_inBitsPerSecond','EMCIsilon_NodeProtocol_FTP_outMinBytEMCIsilon_NodeProtocol_NFS4_outMinByteses','EMCIsilon_NodeProtocol_FTP_outMaxBytes','EMCIsilon_NodeProtocol_FTP_outAvgBytes','EMCIsilon_NodeProtocol_FTP_outStdDevBytes','EMCIsilon_NodeProtocol_FTP_outBitsPerSecond','EMCIsilon_NodeProtocol_NLM_OperationCount','EMCIsilon_NodeProtocol_NLM_OperationsPerSecond','EMCIsilon_NodeProtocol_NLM_inMinBytes','EMCIsilon_NodeProtocol_NLM_inMaxBytes','EMCIsilon_NodeProtocol_NLM_inAvgBytes','EMCIsilon_NodeProtocol_NLM_inStdDevBytes','EMCIsilon_NodeProtocol_NLM_inBitsPerSecond','EMCIsilon_NodeProtocol_NLM_outMinBytes','EMCIsilon_NodeProtocol_NLM_outMaxBytes','EMCIsilon_NodeProtocol_NLM_outAvgBytes','EMCIsilon_NodeProtocol_NLM_outStdDevBytes','EMCIsilon_NodeProtocol_NLM_outBitsPerSecond','EMCIsilon_NodeProtocol_HTTP_OperationCount','EMCIsilon_NodeProtocol_HTTP_OperationsPerSecond','EMCIsilon_NodeProtocol_HTTP_inMinBytes','EMCIsilon_NodeProtocol_HTTP_inMaxBytes','EMCIsilon_NodeProtocol_HTTP_inAvgBytes','EMCIsilon_NodeProtocol_HTTP_inStdDevBytes','EMCIsilon_NodeProtocol_HTTP_inBitsPerSecond','EMCIsilon_NodeProtocol_HTTP_outMinBytes','EMCIsilon_NodeProtocol_HTTP_outMaxBytes','EMCIsilon_NodeProtocol_HTTP_outAvgBytes','EMCIsilon_NodeProtocol_HTTP_outStdDevBytes','EMCIsilon_NodeProtocol_HTTP_outBitsPerSecond','EMCIsilon_NodeProtocol_NFS3_OperationCount','EMCIsilon_NodeProtocol_NFS3_OperationsPerSecond','EMCIsilon_NodeProtocol_NFS3_inMinBytes','EMCIsilon_NodeProtocol_NFS3_inMaxBytes','EMCIsilon_NodeProtocol_NFS3_inAvgBytes','EMCIsilon_NodeProtocol_NFS3_inStdDevBytes','EMCIsilon_NodeProtocol_NFS3_inBitsPerSecond','EMCIsilon_NodeProtocol_NFS3_outMinBytes','EMCIsilon_NodeProtocol_NFS3_outMaxBytes','EMCIsilon_NodeProtocol_NFS3_outAvgBytes','EMCIsilon_NodeProtocol_NFS3_outStdDevBytes','EMCIsilon_NodeProtocol_NFS3_outBitsPerSecond','EMCIsilon_NodeProtocol_NFS4_OperationCount','EMCIsilon_NodeProtocol_NFS4_OperationsPerSecond','EMCIsilon_NodeProtocol_NFS4_inMinBytes','EMCIsilon_NodeProtocol_NFS4_inMaxBytes','EMCIsilon_NodeProtocol_NFS4_inAvgBytes','EMCIsilon_NodeProtocol_NFS4_inStdDevBytes','EMCIsilon_NodeProtocol_NFS4_outMinBytes','EMCIsilon_NodeProtocol_NFS4_inBitsPerSecond','EMCIsilon_NodeProtocol_NFS4_outMaxBytes','EMCIsilon_NodeProtocol_NFS4_outAvgBytes','EMCIsilon_NodeProtocol_NFS4_outStdDevBytes','EMCIsilon_NodeProtocol_NFS4_outBitsPerSecond','EMCIsilon_NodeProtocol_SMB1_OperationCount','EMCIsilon_NodeProtocol_SMB1_OperationsPerSecond','EMCIsilon_NodeProtocol_SMB1_inMinBytes','EMCIsilon_NodeProtocol_SMB1_inMaxBytes','EMCIsilon_NodeProtocol_SMB1_inAvgBytes','EMCIsilon_NodeProtocol_SMB1_inStdDevBytes','EMCIsilon_NodeProtocol_SMB1_inBitsPerSecond'))"
    		,"DELETE FROM DevicePackageToGraph WHERE GRAPHID IN (SELECT GRAPHID FROM GRAPHDETAILS WHERE GRAPHNAME IN ('EMCIsilon_NodeProtocol_SMB1_outMinBytes','EMCIsilon_NodeProtocol_SMB1_outMaxBytes','EMCIsilon_NodeProtocol_SMB1_outAvgBytes','EMCIsilon_NodeProtocol_SMB1_outStdDevBytes','EMCIsilon_NodeProtocol_SMB1_outBitsPerSecond','EMCIsilon_NodeProtocol_SMB2_OperationCount','EMCIsilon_NodeProtocol_SMB2_OperationsPerSecond','EMCIsilon_NodeProtocol_SMB2_inMinBytes','EMCIsilon_NodeProtocol_SMB2_inMaxBytes','EMCIsilon_NodeProtocol_SMB2_inAvgBytes','EMCIsilon_NodeProtocol_SMB2_inStdDevBytes','EMCIsilon_NodeProtocol_SMB2_inBitsPerSecond','EMCIsilon_NodeProtocol_SMB2_outMinBytes','EMCIsilon_NodeProtocol_SMB2_outMaxBytes','EMCIsilon_NodeProtocol_SMB2_outAvgBytes','EMCIsilon_NodeProtocol_SMB2_outStdDevBytes','EMCIsilon_NodeProtocol_SMB2_outBitsPerSecond','EMCIsilon_NodeProtocol_ISCSI_OperationCount','EMCIsilon_NodeProtocol_ISCSI_OperationsPerSecond','EMCIsilon_NodeProtocol_ISCSI_inMinBytes','EMCIsilon_NodeProtocol_ISCSI_inMaxBytes','EMCIsilon_NodeProtocol_ISCSI_inAvgBytes','EMCIsilon_NodeProtocol_ISCSI_inStdDevBytes','EMCIsilon_NodeProtocol_ISCSI_inBitsPerSecond','EMCIsilon_NodeProtocol_ISCSI_outMinBytes','EMCIsilon_NodeProtocol_ISCSI_outMaxBytes','EMCIsilon_NodeProtocol_ISCSI_outAvgBytes','EMCIsilon_NodeProtocol_ISCSI_outStdDevBytes','EMCIsilon_NodeProtocol_ISCSI_outBitsPerSecond','EMCIsilon_NodeProtocol_SYNCIQ_OperationCount','EMCIsilon_NodeProtocol_SYNCIQ_OperationsPerSecond','EMCIsilon_NodeProtocol_SYNCIQ_inMinBytes','EMCIsilon_NodeProtocol_SYNCIQ_inMaxBytes','EMCIsilon_NodeProtocol_SYNCIQ_inAvgBytes','EMCIsilon_NodeProtocol_SYNCIQ_inStdDevBytes','EMCIsilon_NodeProtocol_SYNCIQ_inBitsPerSecond','EMCIsilon_NodeProtocol_SYNCIQ_outMinBytes','EMCIsilon_NodeProtocol_SYNCIQ_outMaxBytes','EMCIsilon_NodeProtocol_SYNCIQ_outAvgBytes','EMCIsilon_NodeProtocol_SYNCIQ_outStdDevBytes','EMCIsilon_NodeProtocol_SYNCIQ_outBitsPerSecond','EMCIsilon_UNIT_LED_ON','EMCIsilon_SERVICE_STATUS','EMCIsilon_Cluster_IfsInBytes','EMCIsilon_Cluster_IfsInBytes','EMCIsilon_Cluster_IfsOutBytes','EMCIsilon_Cluster_IfsOutBitsPerSecond','EMCIsilon_Cluster_NetworkInBytes','EMCIsilon_Cluster_NetworkInBitsPerSecond','EMCIsilon_Cluster_NetworkOutBytes','EMCIsilon_Cluster_NetworkOutBitsPerSecond','EMCIsilon_NodeProtocol_SYNCIQ_latencyMin','EMCIsilon_NodeProtocol_SYNCIQ_latencyMax','EMCIsilon_NodeProtocol_SYNCIQ_latencyAverage','EMCIsilon_NodeProtocol_SYNCIQ_latencyStdDev','IBMSVC_NODE_BYTES_RECEIVED','IBMSVC_NODE_BYTES_SENT','IBMSVC_NODE_ACC_RECEIVE_LATENCY_EXC_QUEUE','IBMSVC_ODE_ACC_RECEIVE_LATENCY_IN_QUEUE','IBMSVC_NODE_IO_RECEIVED','IBMSVC_NODE_IO_SENT','IBMSVC_NODE_ACC_SEND_LATENCY_EXC_QUEUE','IBMSVC_NODE_ACC_SEND_LATENCY_IN_QUEUE','IBMSVC_NODE_CACHE_AVG_FULL','IBMSVC_NODE_CACHE_FULL_COUNT','IBMSVC_NODE_CACHE_FULL_MIN_PRECENT','IBMSVC_NODE_CACHE_FULL_MAX_PRECENT','IBMSVC_NODE_CACHE_DESTAGE_LATENCY','IBMSVC_NODE_CACHE_DESTAGE_COUNT','IBMSVC_NODE_CACHE_DESTAGE_MIN_LATENCY','IBMSVC_NODE_CACHE_AVG_LATENCY','IBMSVC_NODE_CACHE_DATA_TRANSFER_COUNT','IBMSVC_NODE_CACHE_MIN_LATENCY_DATA_TRANSFER','IBMSVC_NODE_CACHE_MAX_LATENCY_DATA_TRANSFER','IBMSVC_NODE_CACHE_GLOBAL_COPY_COUNT','IBMSVC_NODE_CACHE_MODIFED_LIST','IBMSVC_NODE_CACHE_PRESTAGE_AVG_LATENCY','IBMSVC_NODE_CACHE_PRESTAGE_COUNT','IBMSVC_NODE_CACHE_PRESTAGE_MIN_LATENCY','IBMSVC_NODE_CACHE_PRESTAGE_MAX_LATENCY'))"
    		,"DELETE FROM DevicePackageToGraph WHERE GRAPHID IN (SELECT GRAPHID FROM GRAPHDETAILS WHERE GRAPHNAME IN ('IBMSVC_NODE_CACHE_STAGE_AVG_LATENCY','IBMSVC_NODE_CACHE_STAGE_COUNT','IBMSVC_NODE_CACHE_STAGE_MIN_LATENCY','IBMSVC_NODE_CACHE_STAGE_MAX_LATENCY','IBMSVC_NODE_CACHE_TRACK_ACC_AVG_LATENCY','IBMSVC_NODE_CACHE_TRACK_ACCESS_COUNT','IBMSVC_NODE_CACHE_TRACK_MIN_LATENCY','IBMSVC_NODE_CACHE_TRACK_MAX_LATENCY','IBMSVC_NODE_CACHE_TRACK_LOCKS_AVG_LATENCY','IBMSVC_NODE_CACHE_TRACK_LOCKS_COUNT','IBMSVC_NODE_CACHE_TRACK_LOCKS_MIN_LATENCY','IBMSVC_NODE_CACHE_TRACK_LOCKS_MAX_LATENCY','IBMSVC_NODE_CACHE_WRITE_CACHE_AVG_PRECENT','IBMSVC_NODE_CACHE_WRITE_CACHE_COUNT_FULL','IBMSVC_NODE_CACHE_WRITE_CACHE_MIN_PRECENT','IBMSVC_NODE_CACHE_WRITE_CACHE_MAX_PRECENT','IBMSVC_NODE_PARTITIION_DESTAGE_AVG_LATENCY','IBMSVC_NODE_PARTITIION_DESTAGE_COUNT','IBMSVC_NODE_PARTITIION_DESTAGE_MIN_LATENCY','IBMSVC_NODE_PARTITIION_DESTAGE_MAX_LATENCY','IBMSVC_NODE_PARTITIION_DESTAGED_MSG_IN_FLIGHT','IBMSVC_NODE_PARTITIION_IN_FLIGHT_MSG_COUNT','IBMSVC_NODE_PARTITIION_IN_FLIGHT_MSG_GUIDES','IBMSVC_NODE_PARTITIION_IN_FLIGHT_MSG_GUIDES_PERIOD','IBMSVC_NODE_PARTITIION_MIN_IN_FLIGHT_MSG_GUIDE','IBMSVC_NODE_PARTITIION_MAX_IN_FLIGHT_MSG_GUIDE','IBMSVC_NODE_PARTITIION_MIN_IN_FLIGHT_MSG','IBMSVC_NODE_PARTITIION_MAX_IN_FLIGHT_MSG','IBMSVC_NODE_PARTITIION_AVG_FULL','IBMSVC_NODE_PARTITIION_FULL_COUNT','IBMSVC_NODE_PARTITIION_MIN_FULL','IBMSVC_NODE_PARTITIION_MAX_FULL','IBMSVC_NODE_PARTITIION_PRESTAGE_LATENCY_AVG','IBMSVC_NODE_PARTITIION_PRESTAGE_COUNT','IBMSVC_NODE_PARTITIION_PRESTAGE_MIN_LATENCY','IBMSVC_NODE_PARTITIION_PRESTAGE_MAX_LATENCY','IBMSVC_NODE_PARTITIION_STAGE_LATENCY_AVG','IBMSVC_NODE_PARTITIION_STAGE_COUNT','IBMSVC_NODE_PARTITIION_STAGE_MIN_LATENCY','IBMSVC_NODE_PARTITIION_STAGE_MAX_LATENCY','IBMSVC_NODE_PARTITIION_TRACK_ACC_AVG_LATENCY','IBMSVC_NODE_PARTITIION_TRACK_ACCESS_COUNT','IBMSVC_NODE_PARTITIION_TRACK_MIN_LATENCY','IBMSVC_NODE_PARTITIION_TRACK_MAX_LATENCY','IBMSVC_NODE_PARTITIION_TRACK_LOCKS_AVG_LATENCY','IBMSVC_NODE_PARTITIION_TRACK_LOCKS_COUNT','IBMSVC_NODE_PARTITIION_TRACK_LOCKS_MIN_LATENCY','IBMSVC_NODE_PARTITIION_TRACK_LOCKS_MAX_LATENCY','IBMSVC_NODE_PORT_BUFFER_WAIT_TIME','IBMSVC_NODE_PORT_BYTES_RECEIVED_FROM_DISK_CNTLR','IBMSVC_NODE_PORT_BYTES_TRANSMITTED_TO_DISK_CNTLR','IBMSVC_NODE_PORT_COMMANDS_RECEIVED_FROM_DISK_CNTLR','IBMSVC_NODE_PORT_COMMANDS_TRANSMITTED_TO_DISK_CNTLR','IBMSVC_NODE_PORT_BUSY_WHEN_RESET','IBMSVC_NODE_PORT_BYTES_RECEIVED_FROM_HOST','IBMSVC_NODE_PORTBYTES_TRANSMITTED_TO_HOST','IBMSVC_NODE_PORT_COMMANDS_RECEIVED_FROM_HOST','IBMSVC_NODE_PORT_COMMANDS_TRANSMITTED_TO_HOST','IBMSVC_NODE_PORT_CRC_NOT_VALID_COUNT','IBMSVC_NODE_PORT_WORD_COUNT_NOT_VALID','IBMSVC_NODE_PORT_LINK_FAILURE_COUNT','IBMSVC_NODE_PORT_BYTES_RECEIVED_FROM_OTHER_NODE','EMCIsilon_NodeProtocol_ISCSI_latencyStdDev','EMCIsilon_NodeProtocol_ISCSI_latencyAverage','EMCIsilon_NodeProtocol_ISCSI_latencyMax','EMCIsilon_NodeProtocol_ISCSI_latencyMin','EMCIsilon_NodeProtocol_SMB2_latencyStdDev','EMCIsilon_NodeProtocol_SMB2_latencyAverage','EMCIsilon_NodeProtocol_SMB2_latencyMax','EMCIsilon_NodeProtocol_SMB2_latencyMin','EMCIsilon_NodeProtocol_SMB1_latencyStdDev','EMCIsilon_NodeProtocol_SMB1_latencyAverage','EMCIsilon_NodeProtocol_SMB1_latencyMax','EMCIsilon_NodeProtocol_SMB1_latencyMin','EMCIsilon_NodeProtocol_NFS4_latencyStdDev','EMCIsilon_NodeProtocol_NFS4_latencyAverage','EMCIsilon_NodeProtocol_NFS4_latencyMax','EMCIsilon_NodeProtocol_NFS4_latencyMin','EMCIsilon_NodeProtocol_NFS3_latencyStdDev','EMCIsilon_NodeProtocol_NFS3_latencyAverage'))",
    		"DELETE FROM DevicePackageToGraph WHERE GRAPHID IN (SELECT GRAPHID FROM GRAPHDETAILS WHERE GRAPHNAME IN ('EMCIsilon_NodeProtocol_NFS3_latencyMax','EMCIsilon_NodeProtocol_NFS3_latencyMin','EMCIsilon_NodeProtocol_HTTP_latencyStdDev','EMCIsilon_NodeProtocol_HTTP_latencyAverage','EMCIsilon_NodeProtocol_HTTP_latencyMax','EMCIsilon_NodeProtocol_HTTP_latencyMin','EMCIsilon_NodeProtocol_NLM_latencyStdDev','EMCIsilon_NodeProtocol_NLM_latencyAverage','EMCIsilon_NodeProtocol_NLM_latencyMax','EMCIsilon_NodeProtocol_NLM_latencyMin','EMCIsilon_NodeProtocol_FTP_latencyStdDev','EMCIsilon_NodeProtocol_FTP_latencyAverage','EMCIsilon_NodeProtocol_FTP_latencyMax','EMCIsilon_NodeProtocol_FTP_latencyMin','EMCIsilon_Node_CPUIdle','EMCIsilon_Node_CPUInterrupt','EMCIsilon_Node_CPUSystem','EMCIsilon_Node_CPUNice','EMCIsilon_Node_CPUUser','EMCIsilon_Cluster_FileLookup','EMCIsilon_Cluster_FileRemove','EMCIsilon_Cluster_CPUIdlePct','EMCIsilon_Cluster_CPUInterupt','EMCIsilon_Cluster_CPUSystem','EMCIsilon_Cluster_CPUNice','EMCIsilon_Cluster_CPUUser','EMCIsilon_JOB_STATUS','EMCIsilon_BATTERY_STATUS','EMCIsilon_NODE_HEALTH','EMCIsilon_CLUSTER_HEALTH','PureStorage_DirectoryService_State','PureStorage_Port_State','PureStorage_Controller_State','PureStorage_Controller_Mode','PureStorage_Network_State','PureStorage_Hardware_LEDState','PureStorage_Hardware_State','PureStorage_Host_TotalSpace','PureStorage_Host_SnapshotSpace','PureStorage_Host_VolumeSpace','PureStorage_Host_TotalReduction','PureStorage_Host_DataReduction','PureStorage_Host_ThinProvisioning','PureStorage_Host_Size','PureStorage_HostGroup_TotalSpace','PureStorage_HostGroup_VolumeSpace','PureStorage_HostGroup_TotalReduction','PureStorage_HostGroup_DataReduction','PureStorage_HostGroup_SnapshotSpace','PureStorage_HostGroup_ThinProvisioning','PureStorage_HostGroup_Size','PureStorage_Hardware_Temperature','PureStorage_Hardware_Speed','Host_Throughput','Host_Latency','Host_Reads/sec','Host_Writes/sec','HostGroup_Throughput','HostGroup_Latency','Volume_Latency','Volume_Throughput','Symmetrix_FCPort Total Bandwidth','Symmetrix_FCPort Total Throughput','Symmetrix_SPBE Short MillIOs','Symmetrix_SPBE PermacacheIOs','Symmetrix_SPBE Long MissIOs','Symmetrix_SPBE KBPrefetched Used','Symmetrix_SPBE KBPrefetched NotUsed','Symmetrix_SPBE KBPrefetched','Symmetrix_SPBE Total HitIOs','Symmetrix_SPBE Total Bandwidt','Symmetrix_SPBE_ReadPercent','Symmetrix_SPBE_WritePercent','Symmetrix_SPBE_IORate','Symmetrix_SPFE SystemFlush Pending Events','Symmetrix_SPFE Slot Collisions','Symmetrix_SPFE DeviceFlush Pending Events','Symmetrix_SPFE Total HitIOs','Symmetrix_SPFE_WritePercent','Symmetrix_SPFE_Controller Throughput'))"
    		,"DELETE FROM DevicePackageToGraph WHERE GRAPHID IN (SELECT GRAPHID FROM GRAPHDETAILS WHERE GRAPHNAME IN ('Symmetrix_SPFE Total Bandwidth','Symmetrix_ARRAY LRU Locks','Symmetrix_ARRAY LRU Total HitIOs','Symmetrix_ARRAY LRU WriteIOs','Symmetrix_ARRAY LRU ReadIOs','Symmetrix_ARRAY LRU TotalIOs','Symmetrix_ARRAY Sequential ReadIOs','Symmetrix_ARRAY Write Kbytes Flushed','Symmetrix_ARRAY KBPending Format','Symmetrix_ARRAY KBPending Flush','Symmetrix_ARRAY KBPrefetched','Symmetrix_ARRAY MaxKBPending Flush','NetAppSDK_Array NFS Ops','NetAppSDK_Array CIFS Ops','NetAppSDK_Array HTTP Ops','NetAppSDK_Array FCP Ops','NetAppSDK_Array ISCSI Ops','NetAppSDK_Array CPU Busy','NetAppSDK_Array Avg Processor Busy','NetAppSDK_Array Total Processor Busy','NetAppSDK_VOL NFS Read Latency','NetAppSDK_VOL NFS Write Latency','NetAppSDK_VOL CIFS Read Latency','NetAppSDK_VOL CIFS Write Latency','NetAppSDK_VOL SAN Read Latency','NetAppSDK_VOL SAN Write Latency','NetAppSDK_VOL FCP Read Latency','NetAppSDK_VOL FCP Write Latency','NetAppSDK_VOL ISCSI Write Latency','NetAppSDK_VOL ISCSI Read Latency','HPMSAP2000_CONTROLLER_PercentHit','HPMSAP2000_CONTROLLER_PercentWrite','HPMSAP2000_CONTROLLER_PercentRead','HPMSAP2000_CONFIG_RAID_CONTROLLER_PORT_STATUS','HPMSAP2000_CONFIG_RAID_CONTROLLER_STATUS','HPMSAP2000_CONFIG_RAID_STATUS','HPMSAP2000_PS_TOTAL_OUTPUT_POWER','HPMSAP2000_PS_LOW_INPUT_VOLTAGE','HPMSAP2000_PS_HIGH_INPUT_VOLTAGE','SMI_Total_Port_Throughput','SMI_Total_Port_Average_Response_Time','SMI_Total_Port_IOPS','SMI_Total_Port_Writes/sec','SMI_Total_Port_Reads/sec','SMI_Port_Reads/sec','SMI_Port_Writes/sec','SMI_Port_IOPS','SMI_Port_Average_Response_Time','NETAPP_E_RAID_BYTES_READ','NETAPP_E_RAID_BYTES_WRITTEN','NETAPP_E_RAID_BYTES_TRANSFERRED','NETAPP_E_PORT_Reads/sec','NETAPP_E_PORT_Writes/sec','EMCIsilon_Fan_Speed','EMCIsilon_TemperatureSensor_Value','EMCIsilon_PowerSensor_Value','EMCIsilon_DISK_STATUS','EMCIsilon_Disk Throughput','EMCIsilon_Node_AvailableCapacity','EMCIsilon_Node_UsedCapacity','EMCIsilon_Cluster_VHSSize','EMCIsilon_Cluster_ifsTotalBytes','EMCIsilon_Cluster_ifsUsedBytes','EMCIsilon_Cluster_ifsAvailableBytes','EMCIsilon_Cluster_ifsFreeBytes','EMCIsilon_Cluster_Size','EMCIsilon_Cluster_ClientConnections','SMIS_CONFIG_PORT_STATUS','SMIS_CONFIG_CONTROLLER_STATUS','Symmetrix_ARRAY_PercentRead','Symmetrix_ARRAY_PercentWrite','VolumeGroup_Latency','VolumeGroup_Throughput','VolumeGroup_Utilization','HPEVASSSU_Ctlr Status Data Transfer Time','HPEVASSSU_Ctlr Status CPU Busy Time','HPEVASSSU_Array Status Total Host Bytes','HPEVASSSU_Phy Disk Write Latency','HPEVASSSU_VDisk Read Hit Latency','ThreePAR_PORT_IORate','ThreePAR_PORT_PercentRead','ThreePAR_PORT_PercentWrite','ThreePAR_PORT_AverageReadSize','ThreePAR_PORT_AverageWriteSize','ThreePAR_PORT_PercentHit'))"}; 

    /**
     * Runs the whole change in this order: parse the XML, collect the IDs, delete their links,
     * update the intervals, then run the name-based deletes. The args table is not read. Parse,
     * delete and update exceptions are logged, not rethrown. A non-numeric minInterval makes
     * Long.parseLong throw NumberFormatException, which nothing here catches, and that ends the
     * method before any database change.
     */
    @Override
    public void executeUpdate(Hashtable args) {
        // Graph IDs whose XML minInterval is 900 seconds. Their POLLDATATEMPLATE TIMEINTERVAL is
        // later set to 1800.
        List graphnineList=new ArrayList();
        // Graph IDs whose XML minInterval is 1800 seconds. Their TIMEINTERVAL is later set to
        // 3600.
        List grapheightList=new ArrayList();
        // CONF_DIR is joined to the rest by plain concatenation, so the path is only well formed
        // if CONF_DIR already ends with a separator.
        String fileName = FileConstants.CONF_DIR+"devicepackage"+File.separator+"StorageMonitor_Monitors.xml";
        Document doc=null;
        // Parses the file into a DOM tree. Any exception is logged with its message and stack
        // trace instead of being rethrown.
        try {
            doc = XmlUtil.createDocument(fileName);

        } catch (Exception ex) {
            OpManagerLogger.printLog(1, "Exception while parsing xml doc ---> StorageMonitor_Monitors.xml , MESSAGE : "+ ex.getMessage());
            ex.printStackTrace();
        }
        
        // Graph details come from the singleton handler, keyed by graph name. The cast below
        // requires each value map to hold the ID as a Long under the key graphID.
        DevicePackageHandler handler = DevicePackageHandler.getInstance();
        Map<String, Map<String, Object>> graphDetails = handler.getAllGraphDetails();        
        Element rootElem = doc.getDocumentElement();
        // getElementsByTagName searches every descendant of the root, not only its direct
        // children, so matching elements at any depth are visited in document order.
        NodeList list = rootElem.getElementsByTagName("StorageModelToGraph");
        int length = list.getLength();
        for (int i = 0; i < length; ++i) {
            Element data = (Element) list.item(i);
            String graphName = data.getAttribute("graphName");
            // The attribute must be a decimal integer. A missing or non-numeric value makes
            // parseLong throw, and nothing in this method catches that.
            Long minInterval=Long.parseLong(data.getAttribute("minInterval"));
            Map<String, Object> graphDetail = graphDetails.get(graphName);
            // Names the handler does not know, or whose detail map is empty, are skipped, so XML
            // entries for graphs absent from the database change nothing.
            if(graphDetail != null && !graphDetail.isEmpty())
            {
                Long graphID = (Long) graphDetail.get("graphID");
            // The Long is unboxed before it is compared with the int literal, so this is a numeric
            // test. Intervals other than 900 and 1800 are ignored. Example: an entry with
            // minInterval 900 puts its ID in graphnineList, and that graph later gets TIMEINTERVAL
            // 1800.
            if(minInterval == 900)
            {
                graphnineList.add(graphID);
            }
            else if(minInterval == 1800)
            {
                grapheightList.add(graphID);
            }
            }
        }
        // One delete and two updates are all built before any of them runs. The two updates target
        // the same table but carry different new values and different ID lists.
        DeleteQuery delQuery =new DeleteQueryImpl("DevicePackageToGraph");
        UpdateQuery upQuery = new UpdateQueryImpl("POLLDATATEMPLATE");
        UpdateQuery updateQuery = new UpdateQueryImpl("POLLDATATEMPLATE");
        // Matches POLLDATATEMPLATE.GRAPHID against the 900-second IDs, using comparison code 8.
        // The same code is passed to all four criteria in this method.
        Criteria nineupdateCriteria = new Criteria(new Column("POLLDATATEMPLATE", "GRAPHID"), graphnineList.toArray(),8);
        Criteria eightupdateCriteria = new Criteria(new Column("POLLDATATEMPLATE", "GRAPHID"), grapheightList.toArray(),8);
        // The new value is a constant, not derived from the current TIMEINTERVAL. Running the step
        // again therefore writes 1800 again rather than doubling a second time.
        upQuery.setUpdateColumn("TIMEINTERVAL", "1800");
        upQuery.setCriteria(nineupdateCriteria);
        // Graphs polled every 1800 seconds move to 3600, again as a constant.
        updateQuery.setUpdateColumn("TIMEINTERVAL", "3600");
        updateQuery.setCriteria(eightupdateCriteria);
        Column delCritColumn = new Column("DevicePackageToGraph", "GRAPHID");
        // A link row is deleted if its GRAPHID is in either list, so both interval groups lose
        // their DevicePackageToGraph rows in one query.
        Criteria delCrit = new Criteria(delCritColumn, graphnineList.toArray(), 8).or(new Criteria(delCritColumn, grapheightList.toArray(), 8));
        delQuery.setCriteria(delCrit);
        // The delete has its own try, so a failed delete is logged and the interval updates still
        // run.
        try {
            DataAccess.delete(delQuery);
        } catch (Exception ex) {
            OpManagerLogger.printLog(1, "Exception while deleting from DevicePackageToGraph, MESSAGE : "+ ex.getMessage());
            ex.printStackTrace();
        }
        // Both updates and the name-based removal share one try. If the 3600 update throws, the
        // 1800 update and removeGraphAssociation are both skipped.
        try {
            DataAccess.update(updateQuery);
            // Runs after the 3600 update. If the same graph ID were in both lists, for example a
            // graph listed twice with 900 and 1800, it would end at 1800 because this update
            // writes last.
            DataAccess.update(upQuery); 
            // Reached only when both updates succeed. It catches and logs its own exceptions, so
            // none of them reach the catch below.
            removeGraphAssociation();
        } catch (DataAccessException ex) {
            // Only DataAccessException is caught here. Runtime exceptions from the updates
            // propagate to the caller.
            OpManagerLogger.printLog(1, "Exception while updating from POLLDATATEMPLATE, MESSAGE : "+ ex.getMessage());
            ex.printStackTrace();
        } 
    }

    /**
     * Runs each statement of graphsToBeDeleted on one JDBC Statement taken from the DBConnection
     * singleton. Each query's failure is logged on its own, so later queries still run. If getting
     * the statement fails, the outer catch logs it and no query runs. The finally block closes the
     * statement whether or not the loop finished.
     */
    private void removeGraphAssociation()
    {
      
      // Declared outside the try so that the finally block can reach it to close it.
      Statement stmt = null;
      
      try
      {
        stmt = DBConnection.getInstance().getStatement();
        for(String qry : this.graphsToBeDeleted)
        {
            // Logs the full SQL before running it, so the log shows which statement was running
            // when an error follows.
            OpManagerLogger.printLog(1, "Removing Graph Associations :: Query to remove:"+qry);
            // Per-query try: an exception from one DELETE is logged together with that query, and
            // the loop moves on to the next element.
            try{
            // The boolean result of execute and the number of rows affected are not checked, so a
            // delete that matches nothing is not reported.
            stmt.execute(qry);
            }
            catch(Exception ex)
            {
              OpManagerLogger.printLog(1, "Exception while executing query :: Query to remove:"+qry+"\n Message: "+ex.getMessage());
              ex.printStackTrace();  
            }
        }

      } catch (Exception e){
          // Catches failures outside the per-query blocks, such as an exception from getStatement.
          // In that case no query runs.
          OpManagerLogger.printLog(1,"STORAGEMONITOROPERATIONS :removeGraphAssociation: Removal of graphs failed : Message :: "+ e.getMessage());
          e.printStackTrace();
      }
      finally
      {
          try
          {
              // stmt stays null when getStatement threw, and this check avoids calling close on
              // null.
              if (stmt != null) {
                  stmt.close();
              }
          } 
          catch (Exception ex)
          {
              // A close failure is only printed to standard error, not logged through
              // OpManagerLogger and not rethrown.
              ex.printStackTrace();
          }
      }
  }
    
    /**
     * Does nothing, so a revert neither restores the deleted DevicePackageToGraph rows nor puts
     * back the earlier TIMEINTERVAL values.
     */
    @Override
    public void executeRevert(Hashtable args) {
    }
    
}
