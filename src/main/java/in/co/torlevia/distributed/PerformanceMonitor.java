/*
 * Samples machine load on a background thread and stores it in the PERFORMANCEMONITOR table. init
 * starts that thread, and does not start another while it is alive. Each pass writes CPU usage
 * and, when performance monitoring is on, the used heap in MB and the active thread count, then
 * sleeps for the configured interval. getCPUMonitorData reads the CPU samples back as one
 * delimited string.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class PerformanceMonitor {

	private static final Logger logger = Logger.getLogger(PerformanceMonitor.class.getName());

	private static ReportDB reportDB = ReportDB.getInstance();

	private static PerformanceMonitor monitor = null;

	private static boolean isPerformanceMonitorEnabled;
	private static int monitorInterval;

	CPUMonitor cpuMonitor = null;
	Thread monitorThread = null;

	public static PerformanceMonitor getInstance() {
		if (monitor == null) {
			monitor = new PerformanceMonitor();
		}
		return monitor;
	}

	public void init() {
		isPerformanceMonitorEnabled = Configuration.isPerformanceMonitoringEnabled();
		if (Configuration.isCPUMonitoringEnabled() || isPerformanceMonitorEnabled) {
			
			// A second init while the thread is alive does nothing.
			if (monitorThread != null && monitorThread.isAlive()) {
				return;
			}
			
			cpuMonitor = new CPUMonitor(true);
			// CPU-only monitoring stops here when usage cannot be read; with performance
			// monitoring on, the thread starts anyway.
			if (!cpuMonitor.isCPUUsageAvailable(true) && !isPerformanceMonitorEnabled) {
				logger.info("CPU Monitoring is disabled as CPU usage cannot be determined");
				return;
			}
			
			monitorInterval = Configuration.cpuMonitoringInterval();
			final Runtime runtime = Runtime.getRuntime();
			// Converts bytes to MB by integer division, so 314572800 used bytes gives 300.
			final int mb = 1024 * 1024;
			monitorThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// The loop ends only when the thread is interrupted.
					while (!monitorThread.isInterrupted()) {
						int cpuUsage = cpuMonitor.retrieveCPUUsage();
						long currentTime = System.currentTimeMillis();
						
						if (isPerformanceMonitorEnabled) {	
							try {
								insertData(cpuUsage, (runtime.totalMemory() - runtime.freeMemory()) / mb, Thread.activeCount(), currentTime);
							} catch (Exception e) {
								logger.warning("Caught execption while fetching monitoring data, " + e.getMessage());
								// A failed sample still writes a row, with memory and thread count
								// set to 0.
								insertData(cpuUsage, 0, 0, currentTime);
							}
						} else {
							insertData(cpuUsage, 0, 0, currentTime);
						}
						
						Utils.sleep(monitorInterval);
					}
				}

			});

			monitorThread.setName("Performance Monitor");
			monitorThread.start();
		}
	}
	
	private void insertData(int cpu, long memory, long thread, long time) {
		String sql = "INSERT INTO PERFORMANCEMONITOR (CPUUSAGE, MEMORYUSAGE, ACTIVEJAVATHREAD, MONITORTIME) VALUES (" + cpu  + ", " + memory + ", " + thread + ", " + SQLUtils.sqlStringFormat(new Date(time), Configuration.isOracle()) + ")";
		reportDB.executeSQL(sql);
	}

	public String getCPUMonitorData(long startTime) {
		String sql = "SELECT CPUUSAGE, MONITORTIME FROM PERFORMANCEMONITOR WHERE MONITORTIME > " + SQLUtils.sqlStringFormat(new Date(startTime), Configuration.isOracle());
		StringBuilder sb = new StringBuilder();
		try {
			List<ArrayList<String>> list = reportDB.selectAs2DList(sql);
			// Row 0 of the list is skipped; each later row adds "cpu__TIME__time__NEXT__", so rows
			// 12/t1 and 40/t2 give "12__TIME__t1__NEXT__40__TIME__t2__NEXT__". Errors are logged,
			// and the call returns whatever was built so far.
			for (int i = 1; i < list.size(); i++) {
				ArrayList<String> row = list.get(i);
				sb.append(row.get(0) + "__TIME__" + row.get(1) + "__NEXT__");
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return sb.toString();
	}

	/**
	 * Null until init gets far enough to create a CPUMonitor.
	 */
	public static CPUMonitor getCpuMonitor() {
		return getInstance().cpuMonitor;
	}
}
