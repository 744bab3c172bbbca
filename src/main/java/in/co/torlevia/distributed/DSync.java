/*
 * Zips a folder, or a chosen set of files under it, into a uniquely named zip in the JVM temp
 * directory, then posts the zip bytes over HTTP to every node in a "|"- or ","-separated list, one
 * thread per node, and returns the nodes whose upload did not throw. The public overloads differ
 * only in what goes into the zip: the whole folder with an ignore pattern, an explicit path list,
 * a suite's scripts plus their resource files, or extra autoheal and config files. The smart-zip
 * path first sets static extension and CSV-separator settings on other classes, so they are in
 * force before the suite is resolved. main reads command-line options and picks the suite route or
 * the whole-folder route.
 */
package in.co.torlevia.distributed;

import net.sf.torlevia.script.ScriptHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.test.SuiteLoaderForPaths;
import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class DSync {
	
	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.DSync");
	
	/**
	 * ignorePattern is handed to ZipUtils unchanged; the zip is deleted only after the node sync
	 * returns, and that sync joins every upload thread first.
	 */
	public List<String> syncNodes(String nodes, final String destFolder, String originFolder, String ignorePattern) {
		logger.info("nodes="+nodes);
		logger.info("destFolder="+destFolder);
		logger.info("originFolder="+originFolder);
		logger.info("ignorePattern="+ignorePattern);
		String copyFile = "copyFile_" + Utils.currentTimeMillisUnique() + ".zip";
		String zipFilePath = Utils.concatPaths(System.getProperty("java.io.tmpdir"), copyFile);
		new ZipUtils().doNotRestrictZipForZipFiePath(originFolder, ignorePattern, zipFilePath);
		List<String> syncedNodes = syncNodes(nodes, destFolder, zipFilePath);
		Utils.deleteFile(zipFilePath);
		return syncedNodes;
	}
	
	/**
	 * Same as the overload above, except that the zip holds only the entries in zipPaths.
	 */
	public List<String> syncNodes(String nodes, final String destFolder, String originFolder, String ignorePattern, ArrayList<String> zipPaths) {
		logger.info("nodes="+nodes);
		logger.info("destFolder="+destFolder);
		logger.info("originFolder="+originFolder);
		logger.info("ignorePattern="+ignorePattern);
		String copyFile = "copyFile_" + Utils.currentTimeMillisUnique() + ".zip";
		String zipFilePath = Utils.concatPaths(System.getProperty("java.io.tmpdir"), copyFile);
		new ZipUtils().doNotRestrictZipForZipFiePath(originFolder, ignorePattern, zipFilePath, zipPaths);
		List<String> syncedNodes = syncNodes(nodes, destFolder, zipFilePath);
		Utils.deleteFile(zipFilePath);
		return syncedNodes;
	}

	//suite path will be absolute path to suite.
	public List<String> syncNodes(String nodes, final String destFolder, String originFolder, String ignorePattern, String suitePath) {
		// Backslashes become "/" so the later HashSet sees one form per file, e.g. "C:\s\a.sah"
		// and "C:/s/a.sah" merge.
		originFolder = originFolder.replace("\\", "/");
		suitePath = suitePath.replace("\\", "/");
		String globalIncludeFile = originFolder + "/global_include.sah";
		// Collapses the doubled slash left when originFolder ends in "/", e.g. "/s/" gives
		// "/s//global_include.sah", which becomes "/s/global_include.sah".
		globalIncludeFile = globalIncludeFile.replace("//", "/");
		ArrayList<String> zipPaths = new ArrayList<String>();
		zipPaths.add(suitePath);
		zipPaths.add(globalIncludeFile);
		
		// The URL argument is fixed; only the returned file paths are used here.
		List<String> scriptPaths = new SuiteLoaderForPaths(suitePath, "http://sahitest.com/demo/", null).getPathsWithSuite();
		for(int i=0;i<scriptPaths.size();i++){
			String scriptPath = scriptPaths.get(i);
			scriptPath = scriptPath.replace("\\", "/");
			zipPaths.add(scriptPath);
			// Nested suites and data-driven CSV files are zipped as they are; any other script
			// also brings in its resource files.
			if(!scriptPath.endsWith(".suite") && !scriptPath.endsWith(".dd.csv")){
				ArrayList<String> list = ScriptHelper.getResourceFilesRecursive(scriptPath, true);
				zipPaths.addAll(list);
			}
		}
		
		//remove duplicates
		HashSet<String> hashSet = new HashSet<String>();
		// A HashSet removes the duplicates but drops the list order, so the zip entry order is
		// arbitrary.
		hashSet.addAll(zipPaths);
		zipPaths.clear();
		zipPaths.addAll(hashSet);
		
		List<String> syncedNodes = syncNodes(nodes, destFolder, originFolder, ignorePattern, zipPaths);
		return syncedNodes;
	}

	/**
	 * Syncs the whole originFolder; its autoheal folder goes along only when autoheal is on. A
	 * non-null configPath is then synced to the synced nodes, zipped with ZipUtils' isConfig.
	 */
	public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern, String configPath, boolean isConfig, boolean isAutohealEnabled) {
		// Paths are absolute and use forward slashes, which the prefix test below depends on.
		ArrayList<String> paths = listFiles(new File(originFolder), new ArrayList<String>());
		if (!isAutohealEnabled) {
			// The trailing "/" stops a sibling folder such as ".../autoheal2/x" from matching the
			// ".../autoheal" prefix.
			String autohealDir = Utils.makePathOSIndependent(new File(Autoheal.getAutohealDirPath(originFolder)).getAbsolutePath()) + "/";
			// Walks backwards so that each removal does not shift indexes that have not yet been
			// visited.
			for (int i = paths.size() - 1; i >= 0; i--) {
				if (paths.get(i).startsWith(autohealDir)) paths.remove(i);
			}
		}
		String zipFilePath = Utils.concatPaths(System.getProperty("java.io.tmpdir"), "copyFile_" + Utils.currentTimeMillisUnique() + ".zip");
		ZipUtils.doNotRestrictZipForZipFiePath(originFolder, ignorePattern, zipFilePath, paths);
		List<String> syncedNodes = syncNodes(nodes, destFolder, zipFilePath);
		Utils.deleteFile(zipFilePath);
		// The config goes only to nodes that accepted the main zip.
		if (configPath != null) syncConfig(syncedNodes, configPath, isConfig);
		return syncedNodes;
	}

	/**
	 * Syncs zipPaths, with the autoheal files of those scripts when autoheal is on. A non-null
	 * configPath is then synced to the synced nodes.
	 */
	public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern, ArrayList<String> zipPaths, String configPath, boolean isAutohealEnabled) {
		// Copies the list so that adding the autoheal paths leaves the caller's list unchanged.
		ArrayList<String> paths = new ArrayList<String>(zipPaths);
		if (isAutohealEnabled) paths.addAll(getAutohealPaths(originFolder, zipPaths));
		List<String> syncedNodes = syncNodes(nodes, destFolder, originFolder, ignorePattern, paths);
		if (configPath != null) syncConfig(syncedNodes, configPath, true);
		return syncedNodes;
	}

	/**
	 * The existing autoheal files of the scripts in the suite, suitePath and scriptDirPath being
	 * absolute.
	 */
	public ArrayList<String> getAutohealPathsForZip(String suitePath, String scriptDirPath) {
		return getAutohealPaths(scriptDirPath, new SuiteLoaderForPaths(suitePath, "http://sahitest.com/demo/", null).getPathsWithSuite());
	}

	/**
	 * Maps each script to its autoheal file through the script's path relative to scriptDirPath,
	 * and keeps only files that exist.
	 */
	private ArrayList<String> getAutohealPaths(String scriptDirPath, List<String> scriptPaths) {
		ArrayList<String> autohealPaths = new ArrayList<String>();
		for (String scriptPath : scriptPaths) {
			String autohealPath = Autoheal.getAutohealFilePath(scriptDirPath, Utils.getRelativePath(scriptPath, scriptDirPath));
			if (new File(autohealPath).exists()) autohealPaths.add(autohealPath);
		}
		return autohealPaths;
	}

	/**
	 * Ships the config folder to temp/config on each node and has the node lay it over its own
	 * settings; the run's cleanup deletes temp/config, which reverts them. With isConfig the
	 * files are zipped without the per-file access check, the config folder not being a script
	 * folder.
	 */
	private void syncConfig(List<String> syncedNodes, String configPath, boolean isConfig) {
		String zipFilePath = Utils.concatPaths(System.getProperty("java.io.tmpdir"), "copyConfig_" + Utils.currentTimeMillisUnique() + ".zip");
		// The whole configPath tree is zipped, with no ignore pattern.
		ZipUtils.doNotRestrictZipForZipFiePath(configPath, null, zipFilePath, listFiles(new File(configPath), new ArrayList<String>()), isConfig);
		byte[] bytes = Utils.readFile(zipFilePath);
		// The bytes are held in memory, so the zip can be deleted before any upload.
		Utils.deleteFile(zipFilePath);
		// Nodes are handled one after another here; a failure is logged and the loop moves on to
		// the next node.
		for (String node : syncedNodes) {
			try {
				sync(node, "temp/config", bytes);
				// If the upload throws, this reinitialize call is skipped for that node.
				Utils.readURLThrowException("http://" + node + "/_s_/dyn/Configuration_reinitialize?isSynched=true");
			} catch (Exception e) {
				logger.warning("Config sync failed for node " + node + " - " + e.getMessage());
			}
		}
	}

	/**
	 * File.listFiles returns null for a regular file, a missing path or an unreadable folder; only
	 * the first of these is added. The same list is passed down the recursion and returned.
	 */
	private static ArrayList<String> listFiles(File file, ArrayList<String> paths) {
		File[] files = file.listFiles();
		if (files == null) {
			if (file.isFile()) paths.add(Utils.makePathOSIndependent(file.getAbsolutePath()));
			return paths;
		}
		for (File child : files) listFiles(child, paths);
		return paths;
	}

	private List<String> syncNodes(String nodes, final String destFolder, String zipFile) {
		// The list is synchronized because the upload threads add to it concurrently.
		final List<String> syncedNodes = Collections.synchronizedList(new ArrayList<String>());
		// The zip is read once, and its bytes are shared by all threads.
		final byte[] bytes = Utils.readFile(zipFile);
		// With null nodes, no thread runs and the result is empty.
		if (nodes != null) {
			// For example, "h1:9999|h2:9999,h3:9999" splits into three nodes.
			String[] nodesAr = nodes.split("[|,]");
			Thread[] threads = new Thread[nodesAr.length];
			for (int i = 0; i < nodesAr.length; i++) {
				final String node = nodesAr[i];
				logger.info(node);
				threads[i] = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							sync(node, destFolder, bytes);
							// Reached only when sync did not throw, so the list holds just the
							// successful nodes.
							syncedNodes.add(node);
						} catch (Exception e) {
							logger.info("Failed for node " + node + " - " + e.getMessage());
						}
					}
				});
				threads[i].start();
			}

			// Joining every thread ensures the returned list is complete; an interrupt is printed
			// and the wait moves on to the next thread.
			for (Thread thread : threads) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return syncedNodes;
	}

	public void sync(String nodeHostPort, String destFolder, byte[] bytes) throws Exception {
		// destFolder goes URL-encoded in the query string, and the request body is the raw zip.
		URL url = new URL("http://" + nodeHostPort + "/_s_/dyn/pro/Synchronizer_saveFile?destFolder=" + Utils.encode(destFolder));
		logger.info(url.toString());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setDoOutput(true);
			OutputStream outputStreamToHost = new BufferedOutputStream(connection.getOutputStream());
			try {
				outputStreamToHost.write(bytes);
			} finally {
				outputStreamToHost.close();
			}
			// The response code is only logged; HttpURLConnection does not throw for an error
			// status, so such a node still counts as synced.
			logger.info(Integer.toString(connection.getResponseCode()));//This is to trigger the connection to happen
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * Splits on ";" and trims each entry, e.g. "sah; js" gives ["sah","js"]. The results go into
	 * static setters, so they hold for every later call in the process.
	 */
	public void setSmartZipProperties(char csvSeparator, String scriptExtensions, String scenarioExtensions){
		String[] scriptExtensionsAr = scriptExtensions.split(";");
		String[] scenarioExtensionsAr = scenarioExtensions.split(";");
		//remove spaces
		for(int i=0;i<scriptExtensionsAr.length;i++)
			scriptExtensionsAr[i] = scriptExtensionsAr[i].trim();
		for(int i=0;i<scenarioExtensionsAr.length;i++)
			scenarioExtensionsAr[i] = scenarioExtensionsAr[i].trim();
		
		SuiteLoaderForPaths.setScriptExtensions(scriptExtensionsAr);
		CSV.setSeparator(csvSeparator);
		ScriptHelper.setSahiScriptExtensions(scriptExtensionsAr);
		ScriptHelper.setSahiScenarioExtensions(scenarioExtensionsAr);
	}
	
	public List<String> syncNodesSmartZip(String csvSeperator, String scriptExtensions, String scenarioExtensions,String nodes, String destFolder, String originFolder, String ignorePattern, String suitePath){
		// The first character of csvSeperator is used, with "," as the default.
		char separator = (csvSeperator != null && !csvSeperator.equals("")) ? csvSeperator.charAt(0) : ',';
		String scenarioExt = (scenarioExtensions != null && !scenarioExtensions.equals("")) ?  scenarioExtensions : ".s.csv;xls;xlsx";
		String scriptExt = "sah;sahi;xls;xlsx;js;s.csv";
		if(scriptExtensions != null && !scriptExtensions.equals("")){
			// Scenario extensions are added to the script list; the ";;" collapse handles a
			// trailing ";", e.g. "sah;" becomes "sah;.s.csv;xls;xlsx". With no scriptExtensions,
			// the default list is used as it stands.
			scriptExt = scriptExtensions + ";" +scenarioExt;
			scriptExt=scriptExt.replace(";;", ";");
		}
		
		setSmartZipProperties(separator, scriptExt, scenarioExt);
		List<String> syncedNodes = syncNodes(nodes, destFolder, originFolder, ignorePattern, suitePath);
		return syncedNodes;	
	}	

	public static void main(String[] args) {
		HashMap<String, String> map = Utils.parseCLInput(args);
		DSync dSync = new DSync();
		// Made absolute and slash-normalised; suitePath is then resolved against it.
		String originFolder = Utils.makePathOSIndependent(Utils.getAbsolutePath(map.get("originFolder")));
		if(map.get("suitePath")!= null && !map.get("suitePath").equals("")){
			String suitePath =  Utils.concatPaths(originFolder, map.get("suitePath"));
			suitePath =  suitePath.replace("//", "/");
			dSync.syncNodesSmartZip(map.get("csvSeparator"), map.get("scriptExtensions"),map.get("scenarioExtensions"),map.get("nodes"), map.get("destFolder"), originFolder, map.get("ignorePattern"), suitePath);
		}
		else {
			// Without a suite, the whole originFolder is synced.
			dSync.syncNodes(map.get("nodes"), map.get("destFolder"), originFolder, map.get("ignorePattern"));
		}
	}

}
