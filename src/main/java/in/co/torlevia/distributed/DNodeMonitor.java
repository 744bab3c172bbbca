package in.co.torlevia.distributed;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * The state of one node (host:port), shared by every DNode for it. While monitored, the node's
 * health check is called every 2 seconds: a node that answers is active once synced, and a node
 * that does not is inactive, its inactive time counting from the first missed check. Suites
 * start and stop monitoring in pairs; the check runs while any suite monitors the node.
 */
public class DNodeMonitor {
	private static final Logger logger = Logger.getLogger(DNodeMonitor.class.getName());
	private static final Map<String, DNodeMonitor> monitors = new HashMap<String, DNodeMonitor>();
	private static final long CHECK_INTERVAL = 2000;

	private String host;
	private int port;
	private volatile boolean active;
	private volatile boolean synced;
	private volatile long inactiveTime;
	private long inactiveSince;
	private int monitorCount;
	private Thread thread;

	private DNodeMonitor(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public static synchronized DNodeMonitor getNodeMonitor(String host, int port) {
		String key = host + ":" + port;
		DNodeMonitor monitor = monitors.get(key);
		if (monitor == null) {
			monitor = new DNodeMonitor(host, port);
			monitors.put(key, monitor);
		}
		return monitor;
	}

	public synchronized void startMonitoring() {
		monitorCount++;
		// A running check thread keeps going while the count is above 0.
		if (thread != null) return;
		inactiveSince = 0;
		thread = new Thread(new Runnable() {
			public void run() {
				while (isMonitoring()) {
					check();
					Utils.sleep(CHECK_INTERVAL);
				}
			}
		}, "DNodeMonitor " + host + ":" + port);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stopMonitoring() {
		if (monitorCount > 0) monitorCount--;
	}

	/**
	 * The check thread ends when this returns false; it is forgotten under the same lock, so a
	 * later start makes a new one.
	 */
	private synchronized boolean isMonitoring() {
		if (monitorCount > 0) return true;
		thread = null;
		return false;
	}

	private void check() {
		boolean alive = true;
		try {
			Utils.readURLThrowException("http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.NodeHealthChecker_checkHealth");
		} catch (Exception e) {
			alive = false;
		}
		if (alive) {
			inactiveSince = 0;
			inactiveTime = 0;
			active = synced;
		} else {
			long now = System.currentTimeMillis();
			if (inactiveSince == 0) {
				inactiveSince = now;
				logger.info("Node " + host + ":" + port + " is not reachable");
			}
			inactiveTime = now - inactiveSince;
			active = false;
		}
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public long getInactiveTime() {
		return inactiveTime;
	}

	public void setInactiveTime(long inactiveTime) {
		this.inactiveTime = inactiveTime;
	}
}
