/*
 * Measures machine CPU load by running a platform command (wmic on Windows and unrecognised
 * systems, vmstat on Linux, iostat on Mac) and decides whether more scripts may launch. A
 * monitoring instance keeps a five-slot window of recent readings filled by retrieveCPUUsage, with
 * -1 marking empty slots; a plain instance samples live each time. canScriptsLaunch uses one
 * shared instance, taken from PerformanceMonitor or created plain. It first decides once whether
 * usage can be read at all, and only then compares usage with the configured threshold. When usage
 * cannot be read, launches proceed.
 */
package in.co.torlevia.distributed;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class CPUMonitor {
	private static final Logger logger = Logger.getLogger(CPUMonitor.class.getName());
	private static final String loadPercentage = "LoadPercentage=";
	/**
	 * Defaults apply until loadProperties runs.
	 */
	private static int cpuThreshold = 90;
	private static boolean isAutoThreadEnabled = false;
	private static CPUMonitor monitor;
	
	/**
	 * Used two ways: isCPUUsageAvailable marks its one-time check as done, and getWinCPUUsage sets
	 * it during retries so nested calls throw instead of retrying again.
	 */
	private boolean isCPUUsageDetermined = false;
	private boolean isCPUUsageAvailable = false;
	/**
	 * Null on a plain instance, which makes isCPUAvailableForLaunching sample live.
	 */
	private LinkedList<Integer> lastPercentageData = null;
	private int maxCountOfLastPercentageData = 5;
	private Object lock = new Object();
	/**
	 * Reset on each successful read; at 10 or more, isCPUAvailableForLaunching ignores the window
	 * and samples live.
	 */
	private int consecutiveCPUFailureCount = 0;
	
	private boolean isLinux = Utils.isLinux();
	private boolean isMac = Utils.isMac();
	private boolean isWin = Utils.isWindows();
	
	public CPUMonitor(){
		this(false);
	}
	
	public CPUMonitor(boolean isMonitor){
		if (isMonitor) {
			lastPercentageData = new LinkedList<Integer>(Arrays.asList(
					-1, -1, -1, -1, -1));
		}
	}
	
	public static void loadProperties(){
		cpuThreshold = Configuration.getThresholdCpuUsageForInstanceLaunch();
		isAutoThreadEnabled = Configuration.isAutoThreadEnabled();
	}
	
	/**
	 * Exceptions are swallowed and yield null, and each one increments the failure count.
	 */
	public synchronized Integer getCurrentCPUUsage() {

		Integer result = null;
		try {
			if (isWin) {
				result = getWinCPUUsage();
			} else if (isLinux) {
				result = getLinuxCPUUsage();
			} else if (isMac) {
				result = getMacCPUUsage();
			}else{
				result = getWinCPUUsage();
			}
			consecutiveCPUFailureCount = 0;
		} catch (Exception e) {
			logger.fine("Unable to retrieve CPU Usage. "+e.getLocalizedMessage());
			consecutiveCPUFailureCount++;
		}
		return result;
	}

	private Integer getWinCPUUsage() throws Exception {
		String cmd = "wmic cpu get loadpercentage /value";
		String result = executeCommand(cmd);
		Integer cpuUsage = null;
		int counter = 0;// have to support multi-processors
		
		result = result.trim();		
		// Every token holding "LoadPercentage=" with a value counts, giving one reading per
		// processor. Readings 40 and 60 sum to 100 over 2, so 50; integer division truncates.
		String[] loadPercentages = result.split("\\s+");
			
		int loadPercentSum = 0;
		for (int i = 0 ; i < loadPercentages.length ; i++){
			String cpuLoad = loadPercentages[i];
			cpuLoad = cpuLoad.trim();
			if (cpuLoad.contains(loadPercentage)) {
				if (cpuLoad.length() > 15) {
					String loadResult = cpuLoad.substring(15);  // 15 == length(LoadPercentage=)
					loadPercentSum += Integer.parseInt(loadResult);
					counter++;
				}
			}
		}
		
		
		// When nothing parsed, the first call retries up to five times and returns the first
		// success. Nested calls see the flag set and throw an empty message at once, and the outer
		// call throws the hint after all retries fail.
		if (counter == 0){
			String errorMessage = "";
			if (!isCPUUsageDetermined){
				errorMessage = "You may try running the command 'lodctr /R' to rebuild the Performance counters.";
				// retry up to 5 times
				isCPUUsageDetermined = true;
				for (int i = 0 ; i < 5 ; i++){
					try{
						Integer cpuUsageTemp = getWinCPUUsage();
						if (cpuUsageTemp == null){
							continue;
						}else{
							isCPUUsageDetermined = false;
							return cpuUsageTemp;
						}
					}catch(Exception e){
						logger.fine("Checking CPU usage for 5 times has thrown exception.");
					}
				}
				isCPUUsageDetermined = false;
			}
			throw new Exception(errorMessage);
		}
		
		cpuUsage = loadPercentSum / counter;
		return cpuUsage;

	}

	
	// vmstat
	private Integer getLinuxCPUUsage() throws Exception{
		// vmstat takes two samples one second apart; column 15 of the last line is idle time, so
		// usage is 100 minus idle.
		String[] cmd = 
			{"bash", "-c", "echo $[100-$(vmstat 1 2|tail -1|awk '{print $15}')]"};

		String result = null;
		Integer cpuUsage = null;
		result = Utils.executeCommand(cmd);
		cpuUsage = Integer.parseInt(result.trim());

		return cpuUsage;
	}
	
	private Integer getMacCPUUsage() throws Exception{

		String cmd = "iostat -c 2";  // iostat reports two samples
		String result = executeCommand(cmd);
		// sample result
		// ===========
		// disk0        cpu     load average
		// KB/t  tps  MB/s  us  sy  id   1m   5m   15m
		// 34.87  256  8.71  13   4  83  3.24 3.04 2.99
		// 5.10   19  0.10  32  10  57  3.17 3.04 2.99
		
		String[] resultSet = result.split("\n");

		// Expects two header lines and two samples. The id column is located in the second header,
		// and the value is read from the second sample; with the sample above, idle 57 gives 43.
		// Any other line count returns null.
		if (resultSet != null && resultSet.length == 4) {
			int ix = Arrays.asList(resultSet[1].trim().split("\\s+")).indexOf("id");
			 
			if (ix == -1) return null;
			String idle = resultSet[3].trim().split("\\s+")[ix];
			int idleUsage = Integer.parseInt(idle.trim());
			return 100 - idleUsage;
		}
		return null;

	}
	
	private String executeCommand(String cmd) throws Exception {
		String[] token = Utils.getCommandTokens(cmd);
		return Utils.executeCommand(token);
	}

	/**
	 * Without auto-thread or forcing, returns false without marking the check done, so a later
	 * forced call still checks. Once decided, the cached answer is returned.
	 */
	public boolean isCPUUsageAvailable(boolean isForced) {
		if (!isCPUUsageDetermined) {
			if (isAutoThreadEnabled  || isForced){
				try{
					if (getCurrentCPUUsage() != null){
						isCPUUsageAvailable = true;
					}
				}catch(Exception e){
					isCPUUsageAvailable = false;
				}

				if (!isCPUUsageAvailable){
					logger.info("Unable to retrieve CPU Usage. Hence Scripts will execute as per the configured capacity");	
				}
				isCPUUsageDetermined = true;
			}	
		}
		return isCPUUsageAvailable;
	}
	
	
	private static CPUMonitor getInstance(){
		if (monitor == null) {
			monitor = PerformanceMonitor.getCpuMonitor();
			if (monitor == null) {
				monitor = new CPUMonitor();
			}
		}
		return monitor;
	}
	
	
	/**
	 * With a window, a latest reading above the threshold refuses at once; otherwise the non -1
	 * samples are averaged. At threshold 90, [-1,-1,-1,80,60] averages 140/2=70 and allows; an all
	 * -1 window allows.
	 */
	public boolean isCPUAvailableForLaunching() {
		Integer cpuUsage = null;
		if (lastPercentageData == null || consecutiveCPUFailureCount >= 10){
			cpuUsage = getCurrentCPUUsage();
			logger.info("Current CPU Usage: "+cpuUsage);
			if (cpuUsage == null) return true; // returns true if CPU usage cannot be retrieved
		}else{

			synchronized(lock){
				if (lastPercentageData.getLast() > cpuThreshold)
					return false;
			}
			
			int sumOfLast5CPUUsage = 0;
			int totalSamples = maxCountOfLastPercentageData;
			synchronized(lock){
				for (int i = 0 ; i < maxCountOfLastPercentageData ; i++){
					if (lastPercentageData.get(i) == -1){
						totalSamples--;
					}else
						sumOfLast5CPUUsage = sumOfLast5CPUUsage + lastPercentageData.get(i);
				}
			}
			
			if (totalSamples < 1){
				logger.info("Total Samples is less that 0. Hence returning true");
				return true;
			}
			cpuUsage = sumOfLast5CPUUsage / totalSamples;
			logger.info("Average CPU Usage: "+cpuUsage);	
		}
		if (cpuUsage > cpuThreshold) { 
			return false;
		}
		return true;
	}
	
	
	/**
	 * Readings that cannot be taken return -1 and leave the window unchanged.
	 */
	public int retrieveCPUUsage(){
		Integer cpuUsage = getCurrentCPUUsage();
		if (cpuUsage != null){
			loadCPUList(cpuUsage);
			return cpuUsage;
		}
		// indicate that CPU information couldn't be retrieved
		return -1; 
	}
	
	/**
	 * pop drops the oldest reading from the head and add appends at the tail, so the window stays
	 * at five.
	 */
	private void loadCPUList(int cpuUsage) {
		synchronized(lock){
			lastPercentageData.pop();
			lastPercentageData.add(cpuUsage);			
		}
	}
	
	public static boolean canScriptsLaunch(boolean suiteInfoAutoThread) {
		if (getInstance().isCPUUsageAvailable(suiteInfoAutoThread)){
			// monitor is the instance getInstance just set.
			if (!monitor.isCPUAvailableForLaunching()){
				return false;
			}
		}
		return true;
	}
	
}
