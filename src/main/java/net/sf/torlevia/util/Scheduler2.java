/*
 * Reads suite schedules from config/schedule_info.xml under the user data folder and arms one
 * java.util.Timer for each entry whose time is still ahead. Each timer fires a ScheduleTask that
 * starts the suite either locally or as a distributed run. When the entry flags a different
 * master, the distributed path first syncs files and redirects logs into temporary folders, then
 * deletes the staging folder and pulls the logs back once the run finishes. After firing, a task
 * leaves the shared task list and rewrites the XML without entries whose time has already passed.
 */
package net.sf.torlevia.util;

import in.co.torlevia.distributed.DDelete;
import in.co.torlevia.distributed.DPull;
import in.co.torlevia.distributed.DSahiRunner;
import in.co.torlevia.distributed.DSync;
import in.co.torlevia.distributed.SuiteInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.torlevia.config.Configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Scheduler2 {
	/**
	 * Armed tasks that have not fired yet, shared between the caller of scheduleAll and the timer
	 * threads, which remove themselves on firing; hence the synchronized wrapper.
	 */
	private List<ScheduleTask> scheduleTasks = Collections.synchronizedList(new ArrayList<ScheduleTask>());
	private static Scheduler2 scheduler;
	
	private Scheduler2() {
		
	}
	
	/**
	 * Lazily creates the single instance; synchronized so that two threads calling at once cannot
	 * build two instances.
	 */
	public static synchronized Scheduler2 getScheduler() {
		if (scheduler == null) {
			scheduler = new Scheduler2();
		}
		return scheduler;
	}
	
	/**
	 * Cancels the tasks armed earlier before re-reading the file, so calling this again after the
	 * file changes does not run a schedule twice.
	 */
	public void scheduleAll() {
		reset();
		File schedules = getScheduleFile();
		scheduleAllTask(schedules);
	}
	
	private void reset() {
		// Holds the list's lock for the whole loop, since iterating a synchronized list is not
		// atomic by itself.
		synchronized (scheduleTasks) {
			for (int i=0; i < scheduleTasks.size(); i++) {
				ScheduleTask scheduleTask = scheduleTasks.get(i);
				scheduleTask.cancel(); 
			}
		}
	}
	
	private void scheduleAllTask(File xmlFile) {
		try {
			if(!xmlFile.exists()) {
				return;
			}
			Document schedulesDocument = getXmlDocument(xmlFile);
			if(schedulesDocument == null) {
				return;
			}
			Element schedulesRoot = schedulesDocument.getDocumentElement();
			
			// Iterate through all the schedule
			for(int i =0;i < schedulesRoot.getChildNodes().getLength();i++) {
				// The cast to Element relies on getXmlDocument having stripped the whitespace
				// between tags, which leaves only element children.
				Element scheduleEl = (Element) schedulesRoot.getChildNodes().item(i);
				SuiteInfo suiteInfo = getSuiteInfo(scheduleEl);
				String dateTime = suiteInfo.get("dateTime");
				Date scheduleTime = getScheduleTime(dateTime);
				if(scheduleTime == null) {
					return ;
				}
				Date cDate = new Date();
				// Only future times are armed; an entry whose time has passed is skipped here and
				// later removed by cleanXml.
				if(scheduleTime.compareTo(cDate) > 0) {
					// Each schedule gets its own Timer and therefore its own background thread.
					Timer timer = new Timer();
					ScheduleTask scheduleTask = new ScheduleTask(suiteInfo);
					scheduleTasks.add(scheduleTask);
					TimerList.add(timer);
					timer.schedule(scheduleTask, scheduleTime);
				}
			}
		}
		catch(Exception e) {
			System.out.println(e);
			return ;
		}
	}
	
	/**
	 * Holds the properties of one schedule entry and runs that suite when its timer fires.
	 */
	class ScheduleTask extends TimerTask {
		private SuiteInfo suiteInfo;
		
		public ScheduleTask(SuiteInfo suiteInfo) {
			this.suiteInfo = suiteInfo;
		}
		
		/**
		 * Order matters here: the suite is launched first, then the task leaves the list, then
		 * expired entries are pruned. execute only starts threads and returns, so the file is
		 * rewritten while the suite may still be running.
		 */
		public void run() {
			execute();
			scheduleTasks.remove(this);
			cleanXml();
		}
		
		public void execute() {
			try {
				System.out.println("SuiteId : "+suiteInfo.suiteId());
				// Only the exact string "true" selects the distributed path; a missing or any
				// other value runs locally.
				if ("true".equals(suiteInfo.get("useDrun"))) {
					runDrun();
				} else {
					runNonDistributed();
				}
			} catch(Exception e) {e.printStackTrace();}
		}
		
		private void runNonDistributed() throws IOException, InterruptedException {
			// Runs on a separate thread so that the timer thread is not held while the suite
			// executes.
			new Thread(new Runnable() {
				public void run() {
					DSahiRunner dSahiRunner = new DSahiRunner(suiteInfo);
					dSahiRunner.executeNonDistributed();
				}
			}).start();
		}
		
		private void runDrun() {
			// Maps each temporary log folder to the location the logs must finally reach, so the
			// pull-back thread knows where to copy each one.
			final HashMap<String, String> mapLogsLocations = new HashMap<String, String>();
			final String origLogsInfo = suiteInfo.get("logsInfo");
			final boolean diffMaster = "true".equals(suiteInfo.get("isDifferentMaster"));
			if (diffMaster) {
				// With a different master, the suite's files are synced to the master at host:port
				// before the run starts.
				new DSync().syncNodes(suiteInfo.host() + ":" + suiteInfo.port(), suiteInfo.get("destFolder"),
					suiteInfo.get("originFolder"), suiteInfo.get("ignorePattern"), suiteInfo.get("fullSuitePath")
				);
				if (origLogsInfo != null) {
					boolean multipleBrowsers = "true".equals(suiteInfo.get("multipleBrowsers"));
					String tempFolderName = Utils.getFormattedDateForFile(new Date());
					StringBuilder tempLogsInfo = new StringBuilder();
					// Example: with multipleBrowsers false, the value "html,junit:out/j" maps html
					// to logs/html and junit to out/j. It becomes
					// "html:logs/temp/html/<stamp>,junit:logs/temp/junit/<stamp>".
					String[] logsInfoArr = origLogsInfo.split(",");
					for (String logInfo : logsInfoArr) {
							String type = null;
							String location = null;
							int index = logInfo.indexOf(":");
							if (index == -1) {
							type = logInfo;
							location =  multipleBrowsers? ("logs/" + type + "/" + suiteInfo.get("browserType")) : ("logs/" + type);
							} else {
							type = logInfo.substring(0, index);
							location = logInfo.substring(index + 1);
							}

							// All types share one timestamped folder name, so logs from this run
							// go to separate temporary folders.
							String tempLocation = "logs/temp/" + type + "/" + tempFolderName;
							mapLogsLocations.put(tempLocation, location);
							tempLogsInfo.append(type).append(":").append(tempLocation).append(",");
					}
					// Drops the trailing comma left by the loop.
					suiteInfo.put("logsInfo", tempLogsInfo.substring(0, tempLogsInfo.length() - 1));
				}
			}
			final DSahiRunner dSahiRunner = new DSahiRunner(suiteInfo);
			dSahiRunner.startDistributedRun();
			// Waits on a separate thread so the timer thread returns at once. Cleanup work starts
			// only after getStatus returns.
			new Thread(new Runnable() { 
				public void run() {
					dSahiRunner.getStatus();
					if (diffMaster) {
						deleteStagingFolder(suiteInfo.host(), suiteInfo.port(), suiteInfo.scriptsPathMaster());
					}
					// Logs are pulled back only when the logs info was rewritten above, which
					// needs both a different master and a logsInfo value.
					if (diffMaster && origLogsInfo != null) {
						for (Map.Entry<String, String> entry : mapLogsLocations.entrySet()) {
							new DPull().pullFile(suiteInfo.get("host"), suiteInfo.get("port"),
								entry.getKey(), entry.getValue(), suiteInfo.get("ignorePattern")
							);
							System.out.println("Pulled logs to " + entry.getValue());
						}
					}
					dSahiRunner.cleanup();
				}
			}).start();
		}

	}
	
	private void deleteStagingFolder(String host, String port, String folderPath) {
		new DDelete().delete(host, port, folderPath);
	}
	
	/**
	 * Turns each child element of a schedule into a name-to-text entry; a repeated child name
	 * keeps its last value.
	 */
	private SuiteInfo getSuiteInfo(Element scheduleEl) {
		Map<String, String> map = new HashMap<String, String>();
			for(int j =0;j < scheduleEl.getChildNodes().getLength();j++) {
				Element scheduleElProp = (Element) scheduleEl.getChildNodes().item(j);
				String propName = scheduleElProp.getNodeName();
				String propValue = scheduleElProp.getTextContent();
				map.put(propName, propValue);
			}
			SuiteInfo suiteInfo = new SuiteInfo(map);
			suiteInfo.setIsSingleSessionS(map.get("useSingleSession"));
                        suiteInfo.setSendEmailPeriodicallyS(map.get("sendEmailPeriodically"));
			suiteInfo.setIsDifferentMasterS(map.get("isDifferentMaster"));
			SuiteInfo.setEmailProperties(map, suiteInfo);
			return suiteInfo;
	}
	
	private Document getXmlDocument(File xmlFile) {
		try {
			String scheduleXMLWithWhiteSpace = Utils.readFileAsString(xmlFile);
			// Removes whitespace between tags so that every child node the loops read is an
			// element, not a text node.
			String scheduleXml = scheduleXMLWithWhiteSpace.replaceAll(">\\s*<","><"); //removing white spaces
			// A file without a schedules root yields null, and callers then schedule or clean
			// nothing.
			if(!scheduleXml.contains("<schedules>")) {
				return null;
			}
			DocumentBuilderFactory schedulesParserFactory = DocumentBuilderFactory.newInstance();
			// no DOCTYPE, so no external entities are resolved
			schedulesParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			schedulesParserFactory.setExpandEntityReferences(false);
			DocumentBuilder schedulesParser = schedulesParserFactory.newDocumentBuilder();
			Document schedulesDocument = schedulesParser.parse(new ByteArrayInputStream(scheduleXml.getBytes("UTF-8")));
			return schedulesDocument;
		}
		catch(Exception e) {
			System.out.println(e);
			return null;
		}
	}
	
	private File getScheduleFile() {
		String userDataDir = Configuration.getUserDataDir().replace('\\', '/');
		File schedules = new File(Utils.concatPaths(userDataDir, "config/schedule_info.xml"));
		return schedules;
	}
	
	/**
	 * Expects "month/day/year hour:minute" separated by one space; any missing part or non-number
	 * returns null.
	 */
	private Date getScheduleTime(String dateTime) {
		try {
			String date = dateTime.split(" ")[0];
			String time = dateTime.split(" ")[1];
			
			String[] d = date.split("/");
			String[] t = time.split(":");
			
			Calendar calendar = Calendar.getInstance();
			// Fields are set on the current time, so the milliseconds keep their current value
			// while seconds become zero.
			calendar.set(Calendar.HOUR_OF_DAY,  Integer.parseInt(t[0]));
			calendar.set(Calendar.MINUTE, Integer.parseInt(t[1]));
			calendar.set(Calendar.SECOND, 0); // ss
			calendar.set(Calendar.DATE, Integer.parseInt(d[1])); // dd
			// Calendar months start at zero, so a month field of 12 becomes 11.
			calendar.set(Calendar.MONTH, Integer.parseInt(d[0])-1); // MM
			calendar.set(Calendar.YEAR, Integer.parseInt(d[2])); // yyyy
			
			Date scheduleTime = calendar.getTime();
			
			return scheduleTime;
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Rewrites the schedule file without entries whose time has passed, so they are not armed
	 * again on the next scheduleAll.
	 */
	private void cleanXml() {
		File schedules = getScheduleFile();
		try {
			if(!schedules.exists()) {
				return;
			}
			Document schedulesDocument = getXmlDocument(schedules);
			if(schedulesDocument == null) {
				return;
			}
			Element schedulesRoot = schedulesDocument.getDocumentElement();
			List<Element> removeEl = new ArrayList<Element>();
			for(int i =0;i < schedulesRoot.getChildNodes().getLength();i++) {
					Element scheduleEl = (Element) schedulesRoot.getChildNodes().item(i);
					String dateTime = "";
					// Only the dateTime child matters here; an entry without one keeps the empty
					// string.
					for(int j =0;j < scheduleEl.getChildNodes().getLength();j++) {
						Element scheduleElProp = (Element) scheduleEl.getChildNodes().item(j);
						String propName = scheduleElProp.getNodeName();
						String propValue = scheduleElProp.getTextContent();
						if("dateTime".equals(propName)) {
							dateTime = propValue;
							break;
						}
					}
					
					Date scheduleTime = getScheduleTime(dateTime);
					Date cDate = new Date();
					if(scheduleTime.compareTo(cDate) < 0) {
						removeEl.add(scheduleEl);
					}
			}
			
			
			// Removal is done after the scan, because removing children inside the loop would
			// shift the indexes it walks.
			for(int i =0;i < removeEl.size();i++) {
				schedulesRoot.removeChild(removeEl.get(i));
			}
			
			
			
			editXml(schedules,schedulesDocument);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serializes the whole DOM back over the same file; errors are printed and the file may stay
	 * unchanged.
	 */
	private void editXml(File xmlFile, Document xmlDoc) {
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(xmlDoc);
			StreamResult result = new StreamResult(xmlFile);
			transformer.transform(source, result);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
