/*
 * Rebuilds service-down alerts in both directions. The forward run replaces each device's combined
 * alert (entity ending in _poll) with one alert and one event per down TCP service, Windows NT
 * service or, on Windows hosts, listed Windows service. The revert run merges those per-service
 * rows back into one entity per device. The constructor caches everything both runs need (ID
 * counters, acknowledgements, service-definition names, down-time starts), after which each run
 * fills the alerts and events lists, batch-inserts them and deletes the other form's rows. On
 * server role 2 the same lists are also queued as XML insert queries; on role 1 neither run
 * changes anything.
 */
package com.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectBuffer;

import java.io.File;
import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migration entry points are executeUpdate and executeRevert; both rely on the state the
 * constructor loaded, so they must be called on the same instance that was constructed for the
 * run.
 */
public final class AlertEntityMigration implements DBMigrationIfc {
		
	/**
	 * Rows waiting to be inserted into Alert; read by generateAlerts and by setAlertData when data
	 * is forwarded on role 2.
	 */
	private List<Alert> alerts = new ArrayList<Alert>();
	/**
	 * Rows waiting to be inserted into the current event archive table; in the forward run each
	 * entry pairs with the alert built from the same Fault.
	 */
	private List<Event> events = new ArrayList<Event>();
	/**
	 * Used only by revert: keyed by device source so that addAlert can keep a single alert per
	 * device before the values are moved into the alerts list.
	 */
	private EntityMap<String, Alert> alertsMap = new EntityHashMap<String, Alert>(); 
	/**
	 * Used only by revert: keyed by device source so that addEvent can merge all services of a
	 * device into one event.
	 */
	private EntityMap<String, Event> eventsMap = new EntityHashMap<String, Event>();
	/**
	 * Device source to WHO value of its acknowledged _poll alert, so the new per-service alerts
	 * keep the acknowledgement; sources without an entry get WHO.
	 */
	private Map<String, String> ackMap = new HashMap<String, String>();
	/**
	 * Service definition id to "Exchange", "MSSQL" or "AD"; only filled on Windows hosts and used
	 * to build alarm codes and entities for WIN_SERVICE rows.
	 */
	private Map<Integer, String> sdMap = new HashMap<Integer, String>();
	/**
	 * State code (2 to 7, from State) to a map of element moid to down-start time, read by
	 * getDownTime.
	 */
	private Map<Integer, Map<Long, Long>> downTimes = new HashMap<Integer, Map<Long, Long>>();
	/**
	 * Name of the event archive table whose ENDTIME is -1, used for the event inserts and its max
	 * ID.
	 */
	private String eventTable = null;
	/**
	 * Seeded with the current MAX(ID), so incrementAndGet hands out max+1 first; stays null when
	 * Alert has no rows or on role 1, which makes execute and revert return at once.
	 */
	private AtomicInteger alertId ;
	private AtomicInteger eventId;
	/**
	 * Built fresh by each dumpDataToCentral call; every element created by the XML helpers belongs
	 * to it.
	 */
	private Document doc = null;
	
	/**
	 * The "$name" placeholder is replaced with the service name, e.g. "HTTP Service is Down".
	 */
	private static final String MESSAGE = "$name Service is Down";
	private static final String NT_MESSAGE = "Windows NT Service $name is Down";
	private static final String EVENTTYPE = "Service Down";
	private static final String NT_EVENTTYPE = "Windows Services Down";
	private static final String WHO = "Unacknowledge";

    /**
     * Gates the third query and the service definition cache.
     */
    boolean windows;

	/**
	 * Index 0 is the TCP query, 1 the NT query, 2 the Windows service query; every row of all
	 * three shares the column order read by processAlerts and processRevert.
	 */
	private String[] queries;
	/**
	 * All database reads happen here, so creating the object already queries the database.
	 */
	public AlertEntityMigration() {
		lazyInitialize();
	}
	
	/**
     * This method is used to read all the necessary details and store
     * it in the memory to avoid DB calls later.
     */
    private void lazyInitialize() {
    	// On role 1 nothing is loaded and alertId stays null.
    	if(NmsUtil.getServerRole() != 1){
            windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
    		frameQueries();
	    	eventTable = getEventTable();
	    	// getMaxId gives -1 when MAX(ID) is null or the query fails, in which case the
	    	// remaining caches are skipped and both runs become no-ops.
	    	int id = getMaxId("Alert");
	    	if(id == -1){
	    		return;
	    	}
	    	alertId = new AtomicInteger(id);
	    	// An empty event table gives -1 here, so the first event ID handed out is 0.
	    	eventId = new AtomicInteger(getMaxId(eventTable));
	    	setAckDetails();
	    	setServiceDefinitionDetails();
	    	setDownTimes();
    	}
    }
	
	@Override
	public void executeUpdate(Hashtable params) {
		this.execute();
	}
	
	/**
     * This method is used to recreate the service down alerts per service
     * and remove the alerts whose entity ends with '_poll'.
     */
    private void execute() {
    	if(alertId == null){
    		return;
    	}
    	if(NmsUtil.getServerRole() != 1){
    		// A failing query aborts before any insert or delete, so the old _poll alerts stay in
    		// place.
    		if(!cacheAlerts()){
    			return;
    		}
			regenerateAlerts();
    	}
		// Removes the old combined service-down alerts once their per-service replacements are
		// written; the LIKE test works on the lower-cased entity so both _poll and _Poll match.
		String sql = new String("delete from Alert where LOWER(ENTITY) like '%_poll' and eventtype IN('Windows Services Down','Service Down')");
		deletePollEntity(sql);
		// Role 2 also forwards the rows that were just inserted.
		if(NmsUtil.getServerRole() == 2){
			dumpDataToCentral();
		}
    }

	/**
     * This method is used to cache the alerts into the memory which has to be created.
     */
	private boolean cacheAlerts() {
	    // * Fetch the tcp Service Down
		boolean cached = processAlerts(queries[0], "SERVICE-DOWN_", MESSAGE, EVENTTYPE, Service.TCPSERVICE);
		//NTSERVICE
		cached &= processAlerts(queries[1], "WINNT-SERVICE-DOWN_",  NT_MESSAGE,  NT_EVENTTYPE, Service.NTSERVICE);
		// * Handle the windows system admin windows service details seperately.
		if(windows){
			// The empty alarm code prefix is fine because processAlerts replaces the code for
			// WIN_SERVICE rows with getAlarmCode.
			cached &= processAlerts(queries[2], "", MESSAGE, NT_EVENTTYPE, Service.WIN_SERVICE);
		}
		return cached;
	}

	/**
     * This method is used to merge the alert for each alert type 
     * @param sql
     * @param alarm_code
     * @param message
     * @param eventType
     * @param service
     */
	private boolean processAlerts(String sql, String alarm_code, String message, String eventType, Service service) {
		Statement stmt = null;
		ResultSet rs = null;
		// Same code as State.PARENT_DOWN: services whose own state is parent-down get no alert or
		// event.
		final int parent_Down = 6;
		try{
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(sql);
    		while(rs.next()){
    			String name = rs.getString(1);
    			String source = rs.getString(2);
    			String displayName = rs.getString(3);
    			long moid = rs.getLong(4);
    			String category = rs.getString(5);
    			int state = rs.getInt(6);
    			// The down time is looked up by the service's own state and moid, falling back to
    			// the current time.
    			long ttime = getDownTime(state, moid);
    			String serviceName = getServiceName(name, source, service);
    			// For TCP this gives e.g. "SERVICE-DOWN_HTTP".
    			StringBuilder ac = new StringBuilder(alarm_code).append(serviceName);
    			// quoteReplacement keeps "$" or "\" in a service name literal instead of treating
    			// them as group references.
    			String msg = Pattern.compile("[$]name").matcher(message).replaceAll(Matcher.quoteReplacement(serviceName));
    			// The acknowledgement is per device, so every service of an acknowledged device
    			// inherits the same WHO.
    			String who = ackMap.containsKey(source) ? ackMap.get(source) : WHO ;
    			if(service == Service.WIN_SERVICE){
    				// Column 8 exists only in the Windows service query; e.g. id 12 mapped to
    				// "MSSQL" gives "MSSQL_SERVICE_DOWN_12".
    				ac = getAlarmCode(rs.getInt(8));
    			}
    			// Devices in suppression state get neither an alert nor an event.
    			if(!SuppressAlarmDBUtil.isDeviceInSuppressionState(source)){
    				if(state != parent_Down){
    					Fault f = new Fault(source, displayName, source + "_" + moid, category, ttime, ac.toString(), msg, eventType, serviceName, who);
    					alerts.add(new Alert(alertId.incrementAndGet(), f));
    					events.add(new Event(eventId.incrementAndGet(), f));
    				}
    			}
    		}
    		return true;
		} catch(Exception ex){
			ex.printStackTrace();
			return false;
		} finally{
			close(stmt, rs);
		}
	}

	/**
     * This method is used to write all the alerts and events 
     * into the table used
     */
	private void regenerateAlerts(){
		// The counters printed here have already been advanced past every ID handed out.
		System.out.println("AlertEntityMigration NO_OF_ALERTS :: "+alerts.size() + " Intial Alert ID :: "+alertId.toString());
		// Alerts go in before events; each insert method reports its own errors and the other
		// still runs.
		generateAlerts();
		System.out.println("AlertEntityMigration NO_OF_EVENTS :: "+events.size() + "Intial Event ID :: "+eventId.toString());
		generateEvents();
	}

	/**
     * Generate alerts in to DB
     */
	private void generateAlerts() {
		// The 19 placeholders are filled in this order by setPreparedStatement for Alert.
		String sql = new String("insert into Alert (ID, GROUPNAME, CATEGORY, SEVERITY, PREVIOUSSEVERITY, ENTITY, " +
	    		"CREATETIME, MODTIME, MMESSAGE, SOURCE, MAPNAME, WHO, STAGE, WEBNMS, OWNERNAME, PRIORITY, ALARMCODE, " +
	    		"DISPLAYNAME, EVENTTYPE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		PreparedStatement stmt = null;
		try{
			int c = 0;
			stmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(sql);
			for(Alert alert : alerts){
				c++;
				setPreparedStatement(stmt, alert);
				stmt.addBatch();
				// Sends every 500 rows, e.g. 1200 alerts go out as 500, 500, then 200 in the final
				// executeBatch; a failed batch is printed and the loop goes on with the next rows.
				if (c % 500 == 0) {                        
					try {
						stmt.executeBatch();
					} catch (BatchUpdateException x) {
						x.printStackTrace();
					}
					stmt.clearBatch();
				}
			}
			stmt.executeBatch();
		} catch(Exception x){
			x.printStackTrace();
		} finally{
			close(stmt);
		}
	}

	/**
     * Generate events in to DB
     */
	private void generateEvents() {
		// The table name is the archive name found by getEventTable, spliced directly into the
		// SQL.
		String sql = new String("insert into " + eventTable + " (ID, TEXT, CATEGORY, DDOMAIN, " +
	    		"NETWORK, NODE, ENTITY, SEVERITY, TTIME, SOURCE, HELPURL, WEBNMS, GROUPNAME, OWNERNAME, ALARMCODE," +
	    		" DISPLAYNAME, EVENTTYPE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		PreparedStatement stmt = null;
		try{
			int c = 0;
			stmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(sql);
			for(Event event : events){
				c++;
				setPreparedStatement(stmt, event);
				stmt.addBatch();
				// Same 500-row batching as generateAlerts.
				if (c % 500 == 0) {                        
					try {
						stmt.executeBatch();
					} catch (BatchUpdateException x) {
						x.printStackTrace();
					}
					stmt.clearBatch();
				}
			}
			stmt.executeBatch();
		} catch(Exception x){
			x.printStackTrace();
		} finally{
			close(stmt);
		}
	}

	/**
     * To separate frequent function call
     * @param stmt
     */
	private void close(PreparedStatement stmt) {
		try{
			if(stmt != null)
				stmt.close();
		} catch(SQLException x){
			x.printStackTrace();
		}
	}

	/**
     * This method is used to delete the alerts matched by the given sql.
     * @param sql
     */
	private void deletePollEntity(String sql) {
		Statement stmt = null;
		try{
			stmt = DBConnection.getInstance().getStatement();
			stmt.executeUpdate(sql);
		} catch(SQLException x){
			x.printStackTrace();
		} finally{
			close(stmt, null);
		}
	}

	/**
     * To copy the alert details as an insertable sql statement
     * @param stmt
     * @param alert
     * @throws SQLException
     */
	private void setPreparedStatement(PreparedStatement stmt, Alert alert) throws SQLException {
		// Uses the ID handed out from alertId, so IDs continue from the table's max.
		stmt.setInt(1, alert.id);
		stmt.setString(2, Alert.GROUPNAME);
		stmt.setString(3, alert.category);
		// Severity and previous severity both get the warning severity read once into
		// FaultConstants.
		stmt.setInt(4, Alert.SEVERITY);
		stmt.setInt(5, Alert.SEVERITY);
		stmt.setString(6, alert.entity);
		// Create and modification times are both the service's down-start time.
		stmt.setLong(7, alert.ttime);
		stmt.setLong(8, alert.ttime);
		stmt.setObject(9, alert.message);
		stmt.setString(10, alert.source);
		stmt.setString(11, Alert.MAPNAME);
		stmt.setString(12, alert.who);
		stmt.setInt(13, Alert.STAGE);
		// The "NULL" constants are stored as four-letter text, not SQL NULL.
		stmt.setString(14, Alert.WEBNMS);
		stmt.setString(15, Alert.OWNERNAME);
		stmt.setInt(16, Alert.PRIORITY);
		stmt.setObject(17, alert.ac);
		stmt.setString(18, alert.displayName);
		stmt.setString(19, alert.eventType);
	}

	/**
     * To copy the event details as an insertable sql statement
     * @param stmt
     * @param event
     * @throws SQLException
     */
	private void setPreparedStatement(PreparedStatement stmt, Event event) throws SQLException {
		// Uses the ID handed out from eventId.
		stmt.setInt(1, event.id);
    	stmt.setObject(2, event.message);
    	stmt.setString(3, event.category);
    	stmt.setString(4, Event.DDOMAIN);
    	stmt.setString(5, Event.NETWORK);
    	stmt.setString(6, Event.NODE);
    	stmt.setString(7, event.entity);
    	stmt.setInt(8, Event.SEVERITY);
    	stmt.setLong(9, event.ttime);
    	stmt.setString(10, event.source);
    	stmt.setString(11, Event.HELPURL);
    	stmt.setString(12, Event.WEBNMS);
    	stmt.setString(13, Event.GROUPNAME);
    	stmt.setString(14, Event.OWNERNAME);
    	stmt.setObject(15, event.ac);
    	stmt.setString(16, event.displayName);
    	stmt.setString(17, event.eventType);
	}

	/**
	 * TCP names are trimmed to the service part; NT and Windows names are used unchanged, and for
	 * the Windows query the name is the service definition's display name.
	 */
	private String getServiceName(String name, String parentKey, Service service) {
		String serviceName = name;
		switch(service){
			case TCPSERVICE : 
				serviceName = truncateService(name, parentKey);
				break;
			case NTSERVICE : 
				serviceName = name;
				break;
			default : break;
		}
		return serviceName;
	}
	
	/**
	 * This method returns the serviceName by truncating the serviceKey
	 * 
	 * @param name
	 *            the entity of alarm
	 * @param parentKey
	 *            the parent key associated with the service
	 * 
	 * @return String the service name that is fetched from the tcp service
	 */
	private String truncateService(String name,String parentKey){
		// parentKey is built into the regex unquoted, so characters such as '.' act as regex
		// syntax; the greedy group reaches the last underscore, e.g. name "srv1_HTTP_80" with key
		// "srv1" gives "HTTP", while "srv1_a_b_80" gives "a_b", and no match gives "".
		Matcher m = Pattern.compile(parentKey+"_(.*)_").matcher(name);
		return m.find() ? m.group(1) : "";
	}
	
	/**
     * To get the events archive table name
     * @return
     */
	private String getEventTable() {
		// Returns null when no archive row has ENDTIME -1.
		String sql = new String("SELECT ARCHIVETABLENAME FROM MetaTable WHERE LOOKUPTABLENAME='Event' AND ENDTIME=-1");
		return (String) getResult(sql);
	}
	
	/**
     * To fetch the max id that will be followed for the corresponding table
     * @return
     */
	private int getMaxId(String tableName) {
		// The table name is spliced in as given; the query runs a second time for the cast, and
		// any non-null result must be an Integer.
		String sql = new String("SELECT MAX(ID) FROM " + tableName);
		Object obj = getResult(sql);
		return  obj == null ? -1 : (Integer) getResult(sql);
	}

	/**
     * A common method to fetch the result for the query passed on
     * @param sql
     * @return
     */
	public static Object getResult(String sql) {
		Statement stmt = null;
		ResultSet rs = null;
		Object result = null;
		try{
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				result = rs.getObject(1);
			}
		} catch(Exception x){
			x.printStackTrace();
		} finally{
			close(stmt, rs);
		}
		return result;
	}
	
	/**
     * To close the resources declared for the query
     * @param stmt
     * @param rs
     */
	private static void close(Statement stmt, ResultSet rs) {
		// The result set is closed before its statement; SQL errors are only printed.
		try{
			if(rs != null){
				rs.close();
			}
			if(stmt != null){
				stmt.close();
			}
		} catch(SQLException x){
			x.printStackTrace();
		}
	}

	@Override
	public void executeRevert(Hashtable params) {
		// The role 2 forwarding runs even when revert returned early, in which case the lists it
		// sends are empty.
		this.revert();
		if (NmsUtil.getServerRole() == 2) {
			dumpDataToCentral();
		}
	}
	
	/**
     * This method is used to revert back the changes.
     */
    private void revert() {
		// Nothing was loaded in the constructor, so nothing is reverted.
		if (alertId == null) {
			return;
		}
    	if(NmsUtil.getServerRole() != 1){
			// TCP services are merged per device into eventsMap and alertsMap.
			boolean reverted = processRevert(queries[0], "SERVICE-DOWN_", MESSAGE, EVENTTYPE, Service.TCPSERVICE);
			// Moving the TCP events out before the NT query makes NT services of the same device
			// start a new merged event instead of joining the TCP one; alertsMap is not flushed
			// here, so addAlert chooses one alert per device across TCP and NT.
			processEvents();
			reverted &= processRevert(queries[1], "WINNT-SERVICE-DOWN_",  NT_MESSAGE,  NT_EVENTTYPE, Service.NTSERVICE);
			if(windows){
				// Both maps are flushed before the Windows query so its merged event and alert per
				// device stay separate from the TCP and NT ones.
				processEvents();
				processAlarms();
				reverted &= processRevert(queries[2], "", MESSAGE, NT_EVENTTYPE, Service.WIN_SERVICE);
			}
			// Any failed query aborts before inserts or deletes, though rows may already sit in
			// the lists.
			if(!reverted){
				return;
			}
			// Flushes whatever the last query left in the maps before writing everything.
			processAlarms();
			processEvents();
			regenerateAlerts();
		}
		// Removes the per-service alerts written by the forward run, i.e. every service-down alert
		// whose entity does not end in _poll.
		String delsql = new String("delete from Alert where LOWER(ENTITY) not like '%_poll' and " +
				"eventtype IN('Windows Services Down','Service Down')");
		deletePollEntity(delsql);
	}
	
	/**
     * This method is used to insert back the events into DB and delete the events from the memory.
     */
	private void processEvents() {
		if(eventsMap.isEmpty()){
			return;
		}
		events.addAll(eventsMap.values());
		eventsMap.clear();
	}

	/**
     * This method is used to insert back the alerts into DB and delete the alerts from the memory.
     */
	private void processAlarms() {
		if(alertsMap.isEmpty()){
			return;
		}
		clearClearAlerts();
		alerts.addAll(alertsMap.values());
		alertsMap.clear();
	}

	/**
     * This method will be used to revert back the changes made eariler to previous version
     * @param sql
     * @param alarm_code
     * @param message
     * @param eventType
     * @param service
     */
	private boolean processRevert(String sql, String alarm_code, String message,
			String eventType, Service service) {
		Statement stmt = null;
		ResultSet rs = null;
		// Matches State.DOWN; TCP and NT services on a down device get an event but no alert.
		final int down = 2;
		try{
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(sql);
    		while(rs.next()){
    			String name = rs.getString(1);
    			String source = rs.getString(2);
    			String displayName = rs.getString(3);
    			long moid = rs.getLong(4);
    			String category = rs.getString(5);
    			int state = rs.getInt(6);
    			int parent_state = rs.getInt(7);
    			long ttime = getDownTime(state, moid);
    			String serviceName = getServiceName(name, source, service);
    			StringBuilder ac = new StringBuilder(alarm_code).append(serviceName);
    			String msg = Pattern.compile("[$]name").matcher(message)
    			.replaceAll(Matcher.quoteReplacement(serviceName));
    			String entity = source + "_Poll";
    			if(service == Service.WIN_SERVICE){
    				int sdId = rs.getInt(8);
    				ac = getAlarmCode(sdId);
    				// E.g. source "srv1" and id 12 mapped to "MSSQL" give
    				// "srv1_MSSQLService_Poll".
    				entity = new StringBuilder(source).append("_").append(sdMap.get(sdId)).append("Service").append("_Poll").toString();
    			}
    			// addEvent returns the stored, possibly merged event, so the alert below copies
    			// the service names, codes and message merged so far.
    			Event e = eventsMap.addEvent(source, new Event(eventId.incrementAndGet(), new Fault(source, displayName, entity, category, ttime, ac.toString(), msg, eventType, serviceName, WHO)));
    			// Suppressed devices still get the merged event, only the alert is skipped.
    			if(!SuppressAlarmDBUtil.isDeviceInSuppressionState(source)){
    				if(service == Service.WIN_SERVICE || parent_state != down){
    					alertsMap.addAlert(source, new Alert(alertId.incrementAndGet(), e));
    				}
    			}
    		}
    		return true;
		} catch(Exception ex){
			ex.printStackTrace();
			return false;
		} finally{
			close(stmt, rs);
		}
	}

	private StringBuilder getAlarmCode(int sdId) {
		// E.g. id 12 mapped to "MSSQL" gives "MSSQL_SERVICE_DOWN_12"; an id missing from sdMap
		// passes null to the StringBuilder constructor, which throws, and the calling loop reports
		// the whole query as failed.
		return new StringBuilder(sdMap.get(sdId)).append("_SERVICE_DOWN_").append(sdId + "");
	}
	
	/**
	 * service true gives e.g. "HTTP, FTP Services are Down"; false gives "Windows NT Services A, B
	 * are Down".
	 */
	private String getMessage(String serviceNames, boolean service){
    	StringBuilder sb = new StringBuilder(service ? "" : "Windows NT Services ");
    	return sb.append(serviceNames).append(service ? " Services" : "").append(" are Down").toString();
    }
	
	/**
     * To get the event down time 
     * @param state
     * @param moid
     * @return
     */
	private long getDownTime(int state, long moid) {
		Long ttime = null; 
		try{
			// A state with no entry in downTimes (any code outside 2 to 7) makes the first get
			// return null and throw, which is caught below.
			ttime = downTimes.get(state).get(moid);
			ttime = ttime != null ? ttime : System.currentTimeMillis();
		} catch(NullPointerException x){
			System.out.println("Error :: STATE is UP and the Status is SERVICE DOWN for the SERVICE-moid :: "+moid);
		}
		// Falls back to the current time both for a missing moid and for the caught exception.
		return ttime == null ? System.currentTimeMillis() : ttime;
	}
	

	/**
     * To set all the acknowledged service alerts into memory
     */
	private void setAckDetails() {
		// URL and interface _poll alerts are excluded; if a source has several acknowledged rows,
		// the last one read wins.
		String sql = new String("SELECT source,who FROM Alert WHERE LOWER(entity) LIKE '%_poll' " +
				"AND entity NOT LIKE '%_URL_poll' and entity not like 'IF-%_poll' " +
				"AND who!='Unacknowledge'");
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				ackMap.put(rs.getString(1), rs.getString(2));
			}
		} catch(Exception x){
			x.printStackTrace();
		} finally{
			close(stmt, rs);
		}
	}
    
    private void setServiceDefinitionDetails(){
    	if(!windows){
    		return;
    	}
    	// services[i] names the rows of tables[i], so both arrays must stay in the same order; an
    	// id found in more than one table keeps the later table's name.
    	final String[] services = {"Exchange", "MSSQL", "AD"};
		DataObject dObj;
		final String[] tables = {"ExchangeServicesDefinition", "MSSQLServicesDefinition", "ADServicesDefinition"};
		try{
			for(int i=0; i<tables.length; i++){
				dObj = DataAccess.get(tables[i], (Criteria) null);
				Row tempRow = null;
				Iterator<Row> rows = dObj.getRows(tables[i]);
				while(rows.hasNext()){
					tempRow = rows.next();
					sdMap.put((Integer) tempRow.get("SERVICEDEFINITIONID"),services[i]);
				}
			}
		} catch(DataAccessException x){
			x.printStackTrace();
		}
    }
    
    /**
     * To cache the service down times
     */
    private void setDownTimes(){
    	DataObject dObj;
    	// Each state gets a map even if its table read fails, so getDownTime only throws for
    	// states outside this enum.
    	for(State s : State.values()){
    		Map<Long, Long> moidVsDt = new HashMap<Long, Long>();
    		try{
	    		dObj = DataAccess.get(s.table, (Criteria) null);
	    		Row tempRow = null;
	    		Iterator<Row> rows = dObj.getRows(s.table);
	    		while(rows.hasNext()){
	    			tempRow = rows.next();
	    			// Keys are element ids compared against service moids; a repeated element id
	    			// keeps the last row's start time.
	    			moidVsDt.put((Long)tempRow.get("ELEMENTID"), (Long)tempRow.get("STARTTIME"));
	    		}
    		} catch(DataAccessException x){
    			x.printStackTrace();
    		}
    		downTimes.put(s.state, moidVsDt);
    	}
    }
    
    /**
     * To initialise the queries that will be used
     * 		0. tcpService
     * 		1. ntService
     * 		2. Special windows service
     */
    private void frameQueries(){
    	// The inner select is ManagedObject joined to itself by name, giving each service its
    	// parent device's state and display name in columns 7 and 3.
    	final String tcpSql = new String("SELECT mo.NAME,mo.PARENTKEY,temp.DISPLAYNAME,mo.MOID,oo.CATEGORY," +
    			"mo.STATE,temp.PARENTSTATE FROM (SELECT STATE as PARENTSTATE,NAME AS moname,DISPLAYNAME as DISPLAYNAME FROM ManagedObject) AS temp," +
    			"ManagedObject mo,OpManagerObject oo WHERE mo.PARENTKEY=oo.NAME AND mo.STATUS=4 AND temp.moname=mo.PARENTKEY AND mo.CLASSNAME='InetService' ORDER BY mo.PARENTKEY");
    	// Columns are the NT service name, device name, device display name, service moid,
    	// category, service state and device state.
    	final String ntSql = new String("SELECT nt.NAME,mo.NAME,mo.DISPLAYNAME,nt.MOID,oo.CATEGORY," +
				"nt.STATE,mo.STATE FROM NTServices nt,ManagedObject mo,OpManagerObject oo WHERE " +
				"mo.NAME=nt.DEVICENAME AND mo.NAME=oo.NAME AND nt.STATUS=1 ORDER BY nt.DEVICENAME");
    	// Column 8, the service definition id, exists only here and feeds getAlarmCode and the
    	// entity in processRevert.
    	final String winSql = new String("SELECT sd.DISPLAYNAME,mo.NAME,mo.DISPLAYNAME,s.MOID,oo.CATEGORY," +
    			"s.STATE,mo.STATE,s.SERVICEDEFINITIONID FROM Services s,ServicesDefinition sd,ManagedObject mo," +
    			"OpManagerObject oo WHERE s.STATUS=4 AND s.SERVICEDEFINITIONID=sd.SERVICEDEFINITIONID AND " +
    			"mo.NAME=s.PARENTDEVICENAME AND mo.NAME=oo.NAME ORDER BY mo.NAME");
    	String temp[] = {tcpSql, ntSql, winSql};
    	queries = temp;
	}
    
    /**
     * This method is to clear all the clearclass alerts.
     */
    private void clearClearAlerts(){
    	int clearSeverity = OpManagerUtil.getInstance().getClearSeverity();
    	// The source list is spliced into the SQL with single quotes doubled by getSources.
    	String sql =  new String("delete from Alert where entity like '%_poll' AND entity NOT LIKE '%_URL_poll' " +
    			"and entity not like 'IF-%_poll' and severity="+clearSeverity+" and source in("+getSources()+")");
    	Statement stmt =  null;
    	try{
			stmt = DBConnection.getInstance().getStatement();
			stmt.executeUpdate(sql);
		} catch(Exception x){
			x.printStackTrace();
		} finally{
			close(stmt, null);
		}
    }
    
    private String getSources(){
		// Quotes each source and joins them with commas, e.g. "a" and "o'b" give 'a','o''b'; a
		// null key becomes the text 'null'.
		List<String> list = new ArrayList<String>(alertsMap.keySet());
		StringBuilder sb = new StringBuilder();
		for(String source : list){
			// quotes inside the source are doubled to keep the sql literal intact
			sb.append("'").append(source == null ? null : source.replace("'", "''")).append("',");
		}
		// Strips the trailing comma left by the loop.
		return sb.toString().replaceAll(",$", "");
	}
    
    interface FaultConstants {
    	/**
    	 * Evaluated once when the interface is first initialised, so a later change to the warning
    	 * severity is not seen during the run.
    	 */
    	public static final int SEVERITY = OpManagerUtil.getInstance().getWarningSeverity();
    	public static final String MAPNAME = "NULL";
    	public static final int STAGE = 0;
    	public static final String WEBNMS = "NULL";
    	public static final String OWNERNAME = "NULL";
    	public static final int PRIORITY = 0;
    	public static final String DDOMAIN = "NULL";
    	public static final String NETWORK = "NULL";
    	public static final String NODE = "NULL";
    	public static final String HELPURL = "NULL";
    	public static final String GROUPNAME = "NULL";
    }
    
    /**
     * Holds the column values shared by an alert and its event; all fields are package-visible so
     * the map merging and the insert code can read and change them.
     */
    class Fault {
    	String source;
    	String displayName;
    	String entity;
    	String category;
    	long ttime;
    	String ac;
    	String message;
    	String eventType;
    	String serviceName;
    	String who;
    	
    	private Fault(String source, String displayName, String entity, String category, long ttime, String ac,
    			String message, String eventType, String serviceName, String who){
    		this.source = source;
    		this.displayName = displayName;
    		this.entity = entity;
    		this.category = category;
    		this.ttime = ttime;
    		this.ac = ac;
    		this.message = message;
    		this.eventType = eventType;
    		this.serviceName = serviceName;
    		this.who = who;
    	}
    	
    	/**
    	 * Copies every field, so an Alert or Event built from a Fault does not change when the
    	 * source Fault is edited later.
    	 */
    	private Fault(Fault f) {
    		putAll(f);
    	}
    	
    	private void putAll(Fault f){
    		this.source = f.source;
        	this.displayName = f.displayName;
        	this.entity = f.entity;
        	this.category = f.category;
        	this.ttime = f.ttime;
        	this.ac = f.ac;
        	this.message = f.message;
        	this.eventType = f.eventType;
        	this.serviceName = f.serviceName;
        	this.who = f.who;
    	}
    }
    
    /**
     * Adds the ID taken from alertId; the constants come from FaultConstants.
     */
    class Alert extends Fault implements FaultConstants {
    	final int id;
		private Alert(int id, Fault f) {
			super(f);
			this.id = id;
		}
    }
    
    /**
     * Adds the ID taken from eventId; the stored Event may be changed in place by addEvent while
     * merging.
     */
    class Event extends Fault implements FaultConstants {
    	final int id;
		private Event(int id, Fault f) {
			super(f);
			this.id = id;
		}
    }
    
    /**
     * Values must be Alert for addAlert and Event for addEvent, since both cast unchecked; the
     * alert and event fields are scratch slots reused between calls.
     */
    private final class EntityHashMap<K,V> extends HashMap<K, V> implements EntityMap<K, V> {
    	Alert alert = null;
    	Event event = null;
    	final String comma = ", ";
    	public void addAlert(K key, V value){
    		Alert newAlert = (Alert) value;
    		// An existing Windows service alert (code containing "_SERVICE_DOWN_") is always
    		// replaced by the new one.
    		if((alert = (Alert)get(key)) == null || alert.ac.contains("_SERVICE_DOWN_")){
    			alert = newAlert;
    		} else{
    			// Same event type: the newer alert, which carries the latest merge, wins;
    			// different types keep the existing one only if the new one is older, e.g.
    			// existing TCP at 1000 and new NT at 900 keeps TCP, while NT at 1100 replaces it.
    			alert = !alert.eventType.equals(newAlert.eventType) && newAlert.ttime < alert.ttime ? alert : newAlert; 
    		}
    		put(key, (V) alert);
    	}
    	public V addEvent(K key, V value) {
    		Event newEvent = (Event) value;
    		if((event = (Event)get(key)) != null){
    			// Merging keeps the later down time, joins service names and alarm codes with ", "
    			// and rebuilds the message, e.g. "HTTP" plus "FTP" gives "HTTP, FTP Services are
    			// Down".
    			event.ttime = newEvent.ttime > event.ttime ? newEvent.ttime : event.ttime;
    			String serviceNames = event.serviceName + comma + newEvent.serviceName;
    			event.serviceName = serviceNames;
    			// True for TCP ("Service Down") and Windows service codes; NT codes use hyphens,
    			// so NT events get the "Windows NT Services" message.
    			boolean service = event.ac.contains("SERVICE_DOWN") || event.eventType.equals("Service Down");
    			event.ac +=  comma + newEvent.ac;
    			event.message = getMessage(serviceNames, service);
    		} else{
    			event = newEvent;
    		}
    		put(key, (V) event);
    		return (V) event;
    	}
    }
    
    /**
     * Adds the two merging insert methods to a plain Map.
     */
    interface EntityMap<K, V> extends Map<K, V>{
    	void addAlert(K key, V value);
    	V addEvent(K key, V value);
    }
    
    private enum Service{
    	TCPSERVICE, NTSERVICE, WIN_SERVICE;
    }
    
    /**
     * Pairs each service state code with the table holding its start times; ON_HOLD and
     * PARENT_UNMANAGED both read OnHoldStart.
     */
    private enum State {
		DOWN(2, "DownTimeStart"), DEPENDENT_UNAVAILABLE(3, "DependentUnavailableStart"),
		ON_HOLD(4, "OnHoldStart"), ON_MAINTENANCE(5, "MaintenanceStart"),
		PARENT_DOWN(6, "ParentDownStart"), PARENT_UNMANAGED(7, "OnHoldStart");
		
		private final int state;
		private final String table;
		private State(int state, String table){
			this.state = state;
			this.table = table;
		}
	}
    
    /**
	 * Data synchronization 
	 */
	private void dumpDataToCentral(){
		// The document ends up as BulkInsert holding BulkInsert, which holds one TableDefinition
		// for Alert and one for Event, each with one Query element per row.
		try {
			doc = createDocument();
			Element element = getRootElement();
			setAlertData(element);
			setEventData(element);
			addDataToBuffer(element);
		} catch (DOMException x) {
			x.printStackTrace();
		} catch (ParserConfigurationException x) {
			x.printStackTrace();
		}
	}
	
	private void setAlertData(Element root) throws DOMException, ParserConfigurationException {
		// The alert table is marked as not dynamic, unlike the event table.
		final String tableName = ALERT_TABLE;
		final boolean dynamicTable = false;
		final Element alertElement = getTableDefinition(tableName, dynamicTable);
		for(Alert a : alerts){
			final Element query = doc.createElement(QUERY);
			// "$ID" is left as placeholder text, matching the incrementColumn set by
			// getTableDefinition.
			StringBuilder sb = new StringBuilder("insert into "+ALERT_TABLE+" (ID, GROUPNAME, CATEGORY, SEVERITY, PREVIOUSSEVERITY, ENTITY, " +
		    		"CREATETIME, MODTIME, MMESSAGE, SOURCE, MAPNAME, WHO, STAGE, WEBNMS, OWNERNAME, PRIORITY, ALARMCODE, " +
		    		"DISPLAYNAME, EVENTTYPE) values ('$"+ID+"','");
	    	// Each append writes the value followed by "', '", e.g. "NULL', 'cat', '..."; this
	    	// class's own append returns this to allow chaining.
	    	append(sb, Alert.GROUPNAME).append(sb, a.category).append(sb, Alert.SEVERITY).append(sb, Alert.SEVERITY).append(sb, a.entity)
	    	.append(sb, a.ttime).append(sb, a.ttime).append(sb, a.message).append(sb, a.source).append(sb, Alert.MAPNAME)
	    	.append(sb, a.who).append(sb, Alert.STAGE).append(sb, Alert.WEBNMS).append(sb, Alert.OWNERNAME).append(sb, Alert.PRIORITY)
	    	.append(sb, a.ac).append(sb, a.displayName).append(sb, a.eventType);
			// The regex anchors at the end, so only the trailing ", '" becomes ")", e.g. "'Service
			// Down', '" ends as "'Service Down')".
			query.setAttribute(QUERY, sb.toString().replaceAll(", '$", ")"));
			alertElement.appendChild(query);
		}
		root.appendChild(alertElement);
	}
	
	private void setEventData(Element root) throws DOMException, ParserConfigurationException {
		final String tableName = EVENT_TABLE;
		final boolean dynamicTable = true;
		final Element eventElement = getTableDefinition(tableName, dynamicTable);
		for(Event e : events){
			final Element query = doc.createElement(QUERY);
			// The table name is left as "$tableName" and the table is marked dynamic, because the
			// event table is an archive whose name varies.
			StringBuilder sb = new StringBuilder("insert into $tableName (ID, TEXT, CATEGORY, DDOMAIN, " +
		    		"NETWORK, NODE, ENTITY, SEVERITY, TTIME, SOURCE, HELPURL, WEBNMS, GROUPNAME, OWNERNAME, ALARMCODE," +
		    		" DISPLAYNAME, EVENTTYPE) values ('$"+ID+"','");
	    	append(sb, e.message).append(sb, e.category).append(sb, Event.DDOMAIN).append(sb, Event.NETWORK).append(sb, Event.NODE)
	    	.append(sb, e.entity).append(sb, Event.SEVERITY).append(sb, e.ttime).append(sb, e.source).append(sb, Event.HELPURL)
	    	.append(sb, Event.WEBNMS).append(sb, Event.GROUPNAME).append(sb, Event.OWNERNAME).append(sb, e.ac).append(sb, e.displayName)
	    	.append(sb, e.eventType);
			// Same trailing cleanup as for alerts: 16 appended values after the ID placeholder.
			query.setAttribute(QUERY, sb.toString().replaceAll(", '$", ")"));
			eventElement.appendChild(query);
		}
		root.appendChild(eventElement);
	}
	
	private void addDataToBuffer(Element element){
		Element data = null;
		// A second BulkInsert becomes the document root and wraps the one passed in, and only the
		// inner element is given to the data object.
		data = doc.createElement("BulkInsert");
		doc.appendChild(data);
		data.appendChild(element);
		com.me.opmanager.extranet.remote.communication.fw.DataObject dObj = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
    	dObj.setElementData(element);
    	dObj.setNotificationType(342);
    	// The buffer directory is state/communication/highpriority under the product root.
    	StringBuilder dir = new StringBuilder(PureUtils.rootDir).append(File.separator)
    			.append("state").append(File.separator).append("communication")
    			.append(File.separator).append("highpriority");
    	DataObjectBuffer buffer = new DataObjectBuffer(dir.toString(), 50);
    	buffer.add(dObj);
    	// Closing after one add; the buffer is created anew for each dump.
    	buffer.close();
	}
	
	private Element getTableDefinition(String tableName, boolean dynamicTable){
		Element tableDefinition = doc.createElement("TableDefinition");
		tableDefinition.setAttribute("tableName", tableName);
		tableDefinition.setAttribute("dynamicTable", dynamicTable+"");
		tableDefinition.setAttribute("incrementColumn", ID);
		return tableDefinition;
	}
	
	private AlertEntityMigration append(StringBuilder sb, Object append){
		// Every value is quoted, numbers included; a null becomes the text "null" and single
		// quotes are doubled to keep the SQL literal intact.
		sb.append(String.valueOf(append).replace("'", "''")).append("', '");
		return this;
	}
	
	/**
	 * A fresh, empty DOM document from the default JAXP factory.
	 */
	private Document createDocument() throws DOMException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.newDocument();
	}
	
	private Element getRootElement() throws DOMException {
		return doc.createElement("BulkInsert");
	}
	
	/**
	 * Used both as the element name and as the attribute that holds the SQL text.
	 */
	private static final String QUERY = "Query";
	private static final String ID = "ID";
	private static final String EVENT_TABLE = "Event";
	private static final String ALERT_TABLE = "Alert";
}
