/*
 * Represents one worker node in a distributed suite: its host and port, a script count kept in
 * memory, and a monitor looked up for that host and port. The monitor holds the active, synced and
 * inactive-time state that the accessors pass through. init fetches node info from the worker over
 * HTTP, inserts a NODEREPORTS row with a script count of zero and can start monitoring.
 * incrementScriptCount then adds up in memory until persist writes the count back, and dinit stops
 * monitoring.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;

import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class DNode {
	private String host;
	private int port;
	private int scriptCount;
	private boolean loadExhausted;
	private String nodeReportId;
    private DNodeMonitor nodeMonitor;
    /**
     * Shared by all nodes and fetched on the first SQL statement any node runs.
     */
    private static ReportDB reportDB;
    private static final Logger logger = Logger.getLogger(DNode.class.getCanonicalName());

	/**
	 * The monitor is requested before host and port are set, so it is looked up with a null host
	 * and port 0.
	 */
	public DNode() {
		nodeMonitor = DNodeMonitor.getNodeMonitor(host, port);
	}
	/**
	 * Default is Synced.
	 *
	 * @param host
	 * @param port
	 */
	
    public DNode(String host, int port) {
        this(host, port, true);
    }

    /**
     * Constructor initialize the DnodeMonitor
     * @param host
     * @param port
     * @param synced
     */
	public DNode(String host, int port, boolean synced) {
        setHost(host);
        this.port = port;
        // The synced flag also sets the first active state, so an unsynced node starts inactive.
        nodeMonitor = DNodeMonitor.getNodeMonitor(host, port);
        nodeMonitor.setSynced(synced);
        nodeMonitor.setActive(synced);
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}

	public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<node>");
        sb.append("<host>" + getHost() + "</host>");
        sb.append("<port>" + port + "</port>");
        sb.append("<scriptCount>" + scriptCount + "</scriptCount>");
        sb.append("</node>");
        return sb.toString();
    }

    /**
     * 
     * SIDE EFFECT
     */
    public void incrementScriptCount() {
        // Only the count in memory changes; persist writes it to the database.
        scriptCount++;
    }

    public void setHost(String host) {
		this.host = host;
	}
    
	public String getHost() {
		return host;
	}

	public void setLoadExhausted(boolean exhausted) {
		loadExhausted = exhausted;
	}

	public boolean getLoadExhausted() {
		return loadExhausted;
	}
    /**
     *SIDE-EFFECT
     *
     * @param suiteReportId	SuiteId
     * @param monitor Monitoring the Load
     * @param isSuiteLevelAutoThreadEnabled
     */
	public void init(String suiteReportId, boolean monitor, String isSuiteLevelAutoThreadEnabled) {
		// A new id is made on each call, so calling init twice inserts two rows with different
		// node report ids.
		nodeReportId = Utils.generateId();
		String nodeInfo = getInfo(isSuiteLevelAutoThreadEnabled);
		String sql = new StringBuilder()
				.append("insert into NODEREPORTS (SUITEREPORTID, HOSTNAME, PORT, SCRIPTCOUNT, NODEREPORTID, NODEINFO) values (")
				.append(SQLUtils.sqlString(suiteReportId)).append(", ").append(SQLUtils.sqlString(host)).append(", ")
				.append(SQLUtils.sqlString(String.valueOf(port))).append(", ").append(0).append(", '").append(nodeReportId).append("', ")
				.append(SQLUtils.sqlString(nodeInfo)).append(")").toString();
		executeSQL(sql);
		if (monitor) nodeMonitor.startMonitoring();
	}

	public void persist(String suiteReportId) {
		// Rows are matched on suite report id, host and port rather than on the node report id, so
		// every row inserted for that combination is updated.
		String sql = "update NODEREPORTS set SCRIPTCOUNT=" + scriptCount + " where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId)
		+ " and HOSTNAME=" + SQLUtils.sqlString(host) + " and PORT=" + SQLUtils.sqlString(String.valueOf(port));
		executeSQL(sql);
	}
	private void executeSQL(String sql) {
		if (reportDB == null) reportDB = ReportDB.getInstance();
		reportDB.executeSQL(sql);
	}
	
	/**
	 * SIDE-EFFECT
	 *
	 */
	public void dinit(boolean monitor) {
		// Needs the same flag that was passed to init, so monitoring started there is stopped.
		if (monitor) nodeMonitor.stopMonitoring();
	}

    /**
     * Fetches the node info from the worker; returns an empty string if it cannot be fetched.
     * @param isSuiteLevelAutoThreadEnabled
     * @return the node info
     */
	private String getInfo(String isSuiteLevelAutoThreadEnabled) {
		String url = "http://" + host + ":" + port + "/_s_/dyn/pro/Worker_getNodeInfo?isSuiteLevelAutoThreadEnabled=" + isSuiteLevelAutoThreadEnabled;
		byte[] bytes = null;
		try {
			bytes = Utils.readURLThrowException(url);
		} catch (Exception e) {
			logger.info("Could not fetch node info on host " + host + ":" + port + " due to " + e.getMessage());
			// A failed fetch leaves NODEINFO empty instead of failing init.
			return "";
		}
		return new String(bytes);
	}
	
	public boolean getActive() {
		return nodeMonitor.getActive();
	}
	
	public void setActive(boolean active) {
		nodeMonitor.setActive(active);
	}
	
	public synchronized boolean getSynced() {
		return nodeMonitor.getSynced();
	}

	public synchronized void setSynced(boolean synced) {
		nodeMonitor.setSynced(synced);
	}
	
	public long getInactiveTime() {
		return nodeMonitor.getInactiveTime();
	}
	
	public void setInactiveTime(long timeout) {
		nodeMonitor.setInactiveTime(timeout);
	}

	public String getNodeReportid() {
		return nodeReportId;
	}
}
