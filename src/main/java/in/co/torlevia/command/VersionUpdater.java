/*
 * Runs the product's update work from HTTP handlers. It checks a remote repository for newer
 * versions and downloads patch zips, add-on jars and major-version installers into the temp
 * download directory. The real file work is handed to external updater scripts, launched as
 * separate processes, each given a positional argument array for a .bat run through cmd /c start
 * or for a .sh script, so argument order must match the script. Backups live under
 * backup/<application type>/, named either by version or by a yyyyMMddHHmmss timestamp, and are
 * listed by reading version.txt, version_ts.txt or GENERIC/config/patch_info.properties inside
 * them. Static fields shared across requests hold download progress and a flag that tells
 * syncModesVersion whether add-ons still need syncing.
 */
package in.co.torlevia.command;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import net.sf.torlevia.Proxy;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class VersionUpdater {
	/**
	 * Sentinel returned by checkZipCompatibility when a patch may be installed; installUpdates
	 * treats any other string as the rejection message to hand back.
	 */
	private static final String SUCCESS = "Success";
	private static final Logger logger = Logger.getLogger("in.co.torlevia.update.VersionUpdater");
	/**
	 * Top-level folder inside patch zips and backups; it holds config/version.txt,
	 * config/patch_info.properties and the updater-script folder, and its name in the mode list
	 * triggers the updater-script refresh in installUpdates.
	 */
	private static final String GENERIC_FOLDER = "GENERIC";
	/**
	 * Set only while downloadMajorVersion runs; checkMajorVersionDownloaded reports downloading
	 * only when this is true and the percentage is strictly between 0 and 100.
	 */
	private static boolean isDownloading = false;
	/**
	 * Raised by executeAddonBatch, and by isSahiSyncedWithModes on a version mismatch;
	 * syncModesVersion does nothing unless it is set, and clears it before reinstalling.
	 */
	private static boolean syncModesFlag = false;
	/**
	 * Backup folder names and new backupVersion values use this pattern, so timestamp-named
	 * folders sort chronologically as plain strings. Both formats are static and shared by all
	 * callers.
	 */
	private static SimpleDateFormat VERSION_TS_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Pattern of the first line of version_ts.txt; fetchVersionTimeStamp parses with it and
	 * re-formats with the compact pattern above.
	 */
	private static SimpleDateFormat VERSION_TS_ORIGINAL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Progress of the latest downloadFileWithPercentage call, 0 to 100. It is volatile so
	 * getFileDownloadPercentage, running on another request thread, sees the updates. Each call
	 * resets it, so only one download is tracked at a time.
	 */
	private static volatile int fileDownloadPercentage = 0;
	/**
	 * Same role as the field above for the major-version installer jar: written by
	 * downloadMajorVersionFileWithPercentage, read by checkMajorVersionDownloaded and
	 * getMajorFileDownloadPercentage.
	 */
	private static volatile int majorFileDownloadPercentage = 0;
	/**
	 * Key in patch_info.properties holding a semicolon-separated list of core versions a patch
	 * accepts, or Any.
	 */
	private static final String COMPATIBLE_SAHI_VERSION = "compatible_sahi_version";
	
	
	/**
	 * Downloads a patch zip and, when installUpdates is true, installs it, returning a status
	 * string (empty after a launched install). An externalURL is used as given and forces
	 * moveSupportJars=false plus a fresh timestamp backupVersion. Otherwise the URL is built from
	 * the updates URL, application type, version and fileName: version 10 and fileName
	 * X_10.0.1.zip give <base>/pro/10/X_10.0.1.zip for the default type. Any exception, including
	 * a malformed URL rethrown by isHostAvailable, ends in the generic failure message.
	 */
	public HttpResponse downloadInstallUpdates(HttpRequest request) throws IOException {
		String response = "";
		String application = "Sahi Pro";
		if(Configuration.isTFCModeEnabled())
			application = "TFC Engine";
		try {
			String url = request.getParameter("externalURL");
			// A blank externalURL counts as absent.
			if(url != null && !url.trim().isEmpty()) {
				request.setParameter("moveSupportJars", "false");
				request.setParameter("backupVersion", VERSION_TS_DATE_FORMAT.format(new Date()));
			}else {
				String majorVersion = request.getParameter("version");
				String fileName = request.getParameter("fileName");
				url = Configuration.getUpdatesUrl() + "/" + getApplicationType() + "/" + majorVersion + "/" + fileName;
			}
			url = url.trim();
			// Only the suffix is checked, case-insensitively; the content is first looked at when
			// installUpdates unzips it.
			if(!url.toLowerCase().endsWith(".zip")) {
				response = "Updates installation file must be of zip format";
			}
			else {
				// Fixed target path; installUpdates reads it back through the installationFile
				// parameter set below rather than through an argument.
				String filePath = Utils.concatPaths(Configuration.tempDownloadDir(), "sahi_update.zip");
				String addonRestart = request.getParameter("addonRestart");
				// addonRestart skips both the host check and the download, so installUpdates works
				// on the tree unzipped earlier.
				if(addonRestart == null) {
					if(!isHostAvailable(url)) {
						response = "Unable to access updates repository of " + application + ". Failed to update addons.";
						logger.info(response);
						return new SimpleHttpResponse(response);
					}
					downloadFileWithPercentage(url, filePath);
				}
				String installUpdates = request.getParameter("installUpdates");
				request.setParameter("installationFile", filePath);
				// Without installUpdates=true the zip is only downloaded and the response stays
				// empty.
				if(installUpdates != null && installUpdates.equalsIgnoreCase("true")) {
					response = installUpdates(request);
				}
			}
		}catch(Exception e) {
			logger.info("Failed to install updates");
			logger.warning(Utils.getStackTraceString(e));
			response = "Failed to install updates";
		}
		logger.info(response);
		return new SimpleHttpResponse(response);
	}

	
	/**
	 * Answers with the new-update message or an empty string; a failure also yields empty, so
	 * empty simply means no update to announce.
	 */
	public static HttpResponse isNewVersionAVailable(HttpRequest request){
		try {
			return new SimpleHttpResponse(newVersionUpdateMessage());
		} catch (Exception e) {
			return new SimpleHttpResponse("");
		}
	}

	/**
	 * Returns the repository's info.json for the requested major version as raw text, or null on
	 * any failure. The base updates URL and the application type are joined with no separator
	 * between them.
	 */
	public HttpResponse fetchVersionUpdatesList(HttpRequest request) throws IOException {
		try {
			byte[] bytes = Utils.readURL(Configuration.getUpdatesUrl() + getApplicationType() + "/" + request.getParameter("version") + "/info.json", false);
			String output = new String(bytes);
			return new SimpleHttpResponse(output);
		} catch (Exception e) {
			logger.info("Unable to check for new updates currently.");
			return null;
		}
	}
	
	/**
	 * Fetches updates_master.json for this application type. isNewVersionAVailable passes a null
	 * request, which works because the request is never read. Returns null on any failure.
	 */
	public static HttpResponse checkNewVersions(HttpRequest request) throws IOException {
		try {
			byte[] bytes = Utils.readURL(Configuration.getUpdatesUrl() + getApplicationType() + "/" + "updates_master.json", false);
			String output = new String(bytes);
			return new SimpleHttpResponse(output);
		} catch (Exception e) {
			logger.info("Unable to check for new updates currently.");
			return null;
		}
	}

	/**
	 * Reports installed version, database type, product flavour, operating system and add-on flags
	 * as JSON; the TreeMap makes the key order alphabetical. operatingSystem is left out on an
	 * unrecognised platform. The method returns null when the base directory resolves to an empty
	 * path, and a failure while gathering values is logged while the partly filled map is still
	 * returned.
	 */
	public static HttpResponse currentVersion(HttpRequest request) throws IOException {
		BufferedReader br = null;
		Map<Object, Object> resultMap = new TreeMap<Object, Object>();
		String sahiDir = Utils.getAbsolutePath(new File(Configuration.getBaseDir()),true);
		if(sahiDir != null && !sahiDir.isEmpty()) {
			try {
				resultMap.put("version", Configuration.getVersion());
				String dbType = Configuration.getDBType();
				resultMap.put("dbType", dbType);
				// Playback-only is checked before TFC mode, so it wins when both flags are on.
				if(Configuration.isSahiPlaybackOnlyEnabled())
					resultMap.put("sahiType", "Sahi Runner");
				else if(Configuration.isTFCModeEnabled())
					resultMap.put("sahiType", "TFC Engine");
				else
					resultMap.put("sahiType", "Sahi Pro");
				if(Utils.isWindows())
					resultMap.put("operatingSystem", "windows");
				else if(Utils.isLinux())
					resultMap.put("operatingSystem", "linux");
				else if(Utils.isMac())
					resultMap.put("operatingSystem", "mac");
				resultMap.put("isDesktopInstalled", Configuration.isDesktopInstalled());
				resultMap.put("isSAPInstalled", Configuration.isSAPInstalled());
				resultMap.put("isMobileInstalled", Configuration.isMobileInstalled());
				resultMap.put("isAIAssistInstalled", Configuration.isAIAssistInstalled());
				
			}catch (Exception e) {
				logger.info("File not found " + e);
			}finally{
				if(br != null) {
					br.close();
				}
			}
			return new SimpleHttpResponse(Utils.toJSON(resultMap));
		}else {
			logger.info(sahiDir + " is not valid directory");
		}
		return null;
	}
	
	/**
	 * Lists rollback candidates from the backup directory as JSON, in the order built by
	 * getAllBackups and sortBackupFilesMap. Returns null when the directory is empty or on error,
	 * so callers must handle a null response.
	 */
	public HttpResponse fetchBackupVersions(HttpRequest request) {
		try {
			Map<Object, Object> resultMap = new TreeMap<Object, Object>();
			String backupDir = getBackupDirectory();
			File[] files = new File(backupDir).listFiles();
			if(files == null || files.length < 1) {
				return null;
			}
			resultMap = getAllBackups(files);
			return new SimpleHttpResponse(Utils.toJSON(resultMap));
		} catch (Exception e) {
			logger.info("Failed to fetch list of previously installed versions");
			logger.warning(Utils.getStackTraceString(e));
			return null;
		}
	}
	
	/**
	 * Returns JSON mapping each version-named folder under backup/flowcharts_bkp to the paths of
	 * its entries, or null when there are none or listing fails.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public HttpResponse fetchFlowchartBackups(HttpRequest request) {
		try {
			Map<Object, Object> resultMap = new TreeMap<Object, Object>();
			String backupDir = Utils.concatPaths(Configuration.getBaseDir(), "backup" ,"flowcharts_bkp");
			File[] backups = new File(backupDir).listFiles();
			if(backups == null || backups.length < 1) {
				return null;
			}
			resultMap = getAllFlowchartBackups(backups);
			return new SimpleHttpResponse(Utils.toJSON(resultMap));
		} catch (Exception e) {
			logger.info("Failed to fetch list of flowchart project backups for previous versions");
			logger.warning(Utils.getStackTraceString(e));
			return null;
		}
	}
	
	/**
	 * Restores a backup folder by running the updater script in rollback mode. rollbackFolder must
	 * pass isSafeName before anything happens, because it is joined onto the backup directory.
	 * Add-ons named in addonStr are uninstalled on a background thread, and the mode list given to
	 * the script leaves them out; without addonStr it falls back to all installed modes. The
	 * method returns after launching the script and a one-second wait, not after the rollback
	 * completes.
	 */
	public void rollbackVersion(HttpRequest request) throws IOException {
		String addonsStr = request.getParameter("addonStr");
		if(!isSafeName(request.getParameter("rollbackFolder"))) {
			logger.info("Invalid rollback folder");
			return;
		}
		// The uninstalls run alongside the script launch below; nothing waits for them to finish.
		new Thread(new Runnable() {
			public void run() {
				uninstallMultipleAddon(addonsStr);
			}
		}).start();
		String availableModes = null;
		// Example: addonStr sap yields GENERIC/BROWSER/ANDROID_BROWSER/IOS_BROWSER plus whichever
		// desktop, mobile and AI assist modes exist, without SAP.
		if(!Utils.isBlankOrNull(addonsStr)) {
			ArrayList<String> temp = getAddonInstallByFilter(addonsStr);
			availableModes = temp!= null ? String.join("/", temp) : null;
		}
		String sahiDir = Utils.getAbsolutePath(new File(Configuration.getBaseDir()),true);
		String updatesDir = request.getParameter("rollbackFolder");
		try {
			// With no resolvable base directory, updatesDir stays the bare folder name and the
			// script is still launched.
			if(sahiDir == null || sahiDir.isEmpty()) {
				String productName = Configuration.isTFCModeEnabled() ? "TFC Engine" : "Sahi";
				logger.info(productName + " Directory not found");
			} else {
				updatesDir = Utils.concatPaths(getBackupDirectory(), updatesDir);
			}
			String directorypath = Utils.concatPaths(sahiDir, "updates", "sahi_updater");
			// The path gets a trailing separator and backslashes for the batch script; the
			// non-Windows branch converts it back to slashes.
			sahiDir += File.separator;
			sahiDir = sahiDir.replace("/", "\\");
			boolean isRollback = true;
			if(Utils.isBlankOrNull(availableModes)) {
				availableModes = String.join("/", Configuration.getInstalledModes());
			}
			availableModes = availableModes.replaceAll("\\s", "");
			if(Utils.isWindows()) {
				// Windows passes a single space for an empty value so cmd keeps the later
				// positional arguments in place; the shell branch passes an empty string instead.
				availableModes = Utils.isBlankOrNull(availableModes) ? " " : availableModes;
				directorypath = Utils.concatPaths(directorypath, "sahi_updater.bat");
				// Order is the script's positional contract: install dir, folder to restore,
				// backup dir (blank on rollback), rollback flag, user data dir, DB file (blank),
				// modes, proxy flag, stop-server URL, then two false flags. The shell variant
				// inserts the Mac flag before those two.
				String[] command = new String[]{"cmd", "/c", "start",directorypath,sahiDir,updatesDir, " ", String.valueOf(isRollback),
						Configuration.getUserDataDir()," ", availableModes, String.valueOf(Proxy.isRunningFromProxy()),
						getStopServerURL(request),"false","false"};
				Utils.executeCommand(command);
			} else {
				sahiDir = sahiDir.replace("\\", "/");
				directorypath = Utils.concatPaths(directorypath, "sahi_updater.sh");
				String[] command = new String[]{directorypath,sahiDir,updatesDir, "", String.valueOf(isRollback),
						Configuration.getUserDataDir(),"", availableModes, String.valueOf(Proxy.isRunningFromProxy()),
						getStopServerURL(request),String.valueOf(Utils.isMac()),"false","false"};
				Utils.executeCommand(command);
			}
			// Gives the launched process a second before returning; an interrupt restores the
			// thread's interrupt flag and ends quietly.
			Thread.sleep(1000);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.info("Failed to rollback to previous version" + e.toString());
		}
	}
	
	/**
	 * Unzips the downloaded patch, checks it against the running version, prepares a backup folder
	 * and launches the updater script, returning a rejection message or an empty string. The steps
	 * must run in this order: unzip before the compatibility check, updatePatchProperty before the
	 * script moves files, and the updater-script refresh before the launch. Errors are logged and
	 * also return an empty string, so an empty result alone does not prove success.
	 */
	private String installUpdates(HttpRequest request) throws IOException {
		VersionUpdater updater = new VersionUpdater();
		try {
			String sahiDir = Utils.getAbsolutePath(new File(Configuration.getBaseDir()),true);	
			String installationFile = request.getParameter("installationFile");
			if(sahiDir == null || sahiDir.isEmpty()) {
				String productName = Configuration.isTFCModeEnabled() ? "TFC Engine" : "Sahi";
				logger.info(productName + " Directory not found");
			} else {
				String addonRestart = request.getParameter("addonRestart");
				String updatesDir = getUnzippedDir();
				// Without addonRestart the temp tree is wiped before unzipping, so files from an
				// earlier patch cannot mix in; with it the existing tree is used as is.
				if(addonRestart == null) {
					Utils.deleteDir(updatesDir);
					new ZipUtils().unzip(installationFile, updatesDir);
				}
				String zipCompatibility = updater.checkZipCompatibility(updatesDir);
				if(!"Success".equals(zipCompatibility)) {
					return zipCompatibility;
				}
				String directorypath = Utils.concatPaths(sahiDir, "updates", "sahi_updater");
				String backupDir = getBackupDirectory();
					// A caller-supplied backupVersion must be a safe single folder name; otherwise
					// the backup goes under the running version, e.g. backup/pro/10.0.1.
					if(request.getParameter("backupVersion") != null && !request.getParameter("backupVersion").trim().isEmpty()) {
						if(!isSafeName(request.getParameter("backupVersion"))) {
							return "Invalid backup version";
						}
						backupDir = Utils.concatPaths(backupDir, request.getParameter("backupVersion"));
					} else {
						backupDir = Utils.concatPaths(backupDir, Configuration.getVersion());
					}
				Utils.createDirectory(backupDir);
				String dbFileName = getJdbcFileName();
				Boolean moveSupportJars = true;
				// The mere presence of moveSupportJars triggers updatePatchProperty, which stamps
				// the running version into the patch's properties and moves the file into the
				// backup folder, so getAllBackups later lists that folder as a patch backup.
				if(request.getParameter("moveSupportJars") != null) {
					moveSupportJars = Boolean.valueOf(request.getParameter("moveSupportJars"));
					updatePatchProperty(updatesDir,backupDir);
				}
				
				sahiDir += File.separator;
				sahiDir = sahiDir.replace("/", "\\");
				backupDir = backupDir.replace("/", "\\");
				String availableModes = "";
				// Modes come from the request, or else from the installed modes joined with
				// slashes. Whitespace is stripped and only word characters and slashes may remain:
				// GENERIC/BROWSER/SAP passes, while anything containing a quote or semicolon
				// returns Invalid modes.
				if(request.getParameter("availableModes") != null && !request.getParameter("availableModes").trim().isEmpty()) {
					availableModes = request.getParameter("availableModes");
				}else {
					availableModes = String.join("/", Configuration.getInstalledModes());
				}
				availableModes = availableModes.replaceAll("\\s", "");
				if(!availableModes.matches("[\\w/]*")) {
					return "Invalid modes";
				}
				
				boolean isRollback = false;
				boolean isUpdaterFileExists = false;
				// When GENERIC is among the modes and the patch ships its own updater-script
				// folder, that folder is copied over the installed one, with each replaced file
				// saved under the backup's GENERIC tree, and is then deleted from the unzipped
				// patch. The script launched below lives in that installed folder, so it runs as
				// the patch's new copy.
				if(availableModes != null && availableModes.toUpperCase().contains(GENERIC_FOLDER)) {
					String updaterFilePath = updaterFilePath(Utils.concatPaths(updatesDir, GENERIC_FOLDER));
					if(!Utils.isBlankOrNull(updaterFilePath) && new File(updaterFilePath).exists()) 
					{
						if (!Utils.isWindows()) {
							backupDir = backupDir.replace("\\", "/");
						}
						Utils.createDirectory(backupDir);
						String updaterFileBkpPath = updaterFilePath(Utils.concatPaths(backupDir, GENERIC_FOLDER));
						String dest = updaterFilePath(sahiDir);
						if (!Utils.isWindows()) {
							updaterFileBkpPath = updaterFileBkpPath.replace("\\", "/");
							updaterFilePath = updaterFilePath.replace("\\", "/"); 
							dest = dest.replace("\\", "/");
							sahiDir = sahiDir.replace("\\", "/");
						}
						copyFileOrFolder(updaterFilePath, dest, updaterFileBkpPath, sahiDir);
						Utils.deleteDir(updaterFilePath);
					}			
				}
				
				if(Utils.isWindows()) {
					 directorypath = Utils.concatPaths(directorypath, "sahi_updater.bat");
					 // A blank DB file name and blank modes become a single space to keep the cmd
					 // argument positions.
					 dbFileName = Utils.isBlankOrNull(dbFileName) ? " " : dbFileName;
					 dbFileName = dbFileName.replace("/", "\\");
					 availableModes = Utils.isBlankOrNull(availableModes) ? " " : availableModes;
					 System.out.println("dbfilename : " + dbFileName);
					 // Positional contract with the batch script: install dir, unzipped patch dir,
					 // backup dir, rollback flag, user data dir, H2 file, modes, proxy flag,
					 // stop-server URL, moveSupportJars, updater-file flag. The shell variant adds
					 // the Mac flag after the stop-server URL.
					 String[] command = new String[]{"cmd", "/c", "start",directorypath,sahiDir,updatesDir,backupDir, String.valueOf(isRollback),
							 Configuration.getUserDataDir(),dbFileName,availableModes, String.valueOf(Proxy.isRunningFromProxy()),
							 getStopServerURL(request),String.valueOf(moveSupportJars),String.valueOf(isUpdaterFileExists)};
					 Utils.executeCommand(command);
				} else {
					directorypath = Utils.concatPaths(directorypath, "sahi_updater.sh");
					sahiDir = sahiDir.replace("\\", "/");
					backupDir = backupDir.replace("\\", "/");
					String[] command = new String[]{directorypath,sahiDir,updatesDir,backupDir, String.valueOf(isRollback),
							Configuration.getUserDataDir(),dbFileName,availableModes, String.valueOf(Proxy.isRunningFromProxy()), 
							getStopServerURL(request),String.valueOf(Utils.isMac()),String.valueOf(moveSupportJars),String.valueOf(isUpdaterFileExists)};
					Utils.executeCommand(command);
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.info("Failed to install updates" + e.toString() );
		}
		return "";
	}
	
	
	/**
	 * Decides whether the unzipped patch at basePath may be installed. With
	 * GENERIC/config/patch_info.properties present, a blank or Any compatible_sahi_version
	 * accepts. Otherwise the running version must equal one semicolon-separated entry: 10.0.0;
	 * 10.0.1 accepts 10.0.1 but not 10.0.2. Plain string equality is used, not compareVersions, so
	 * 10.0 does not match 10.0.0. Without the properties file, or if reading it throws, the patch
	 * is accepted only if GENERIC/config/version.txt exists.
	 */
	private String checkZipCompatibility(String basePath) {
		String productName = Configuration.isTFCModeEnabled() ? "TFC Engine" : "Sahi Pro";
		try {
			Properties props = fetchPatchInfoFromProperty(basePath);
			if(props != null) {
				String compatibleVersion = props.getProperty(COMPATIBLE_SAHI_VERSION);
				if(Utils.isBlankOrNull(compatibleVersion) || compatibleVersion.equals("Any")) {
					return SUCCESS;
				} else {
					String[] tokens = compatibleVersion.split(";");
					String currentVersion = Configuration.getVersion();
					for(int i=0; i < tokens.length ; i++) {
						if(currentVersion.equals(tokens[i].trim())) {
							return SUCCESS;
						}
					}
					return "This patch is not compatible with the current " + productName + " version. This patch is compatible only with version(s) : " + compatibleVersion;
				}
			}
		} catch(Exception e) {
			System.out.println("Could not load patch properties due to "+ e.toString());
		}		
		String config = Utils.concatPaths(basePath, GENERIC_FOLDER, "config");
		String versionFilePath = Utils.concatPaths(config, "version.txt");
		File file = new File(versionFilePath);
		if(file.exists()) {
			return SUCCESS;
		}
		return "This is an invalid patch. Please provide a vaild patch for " + productName + " v" + Configuration.getVersion();
	}

	/**
	 * Downloads and installs the named add-on from url. The response is empty whether or not this
	 * worked, so the outcome shows only in the logs and the download percentage.
	 */
	public static HttpResponse installAddon(HttpRequest request) {
		String urlString = request.getParameter("url");
		String addon = request.getParameter("addon");
		try {
			downloadAddon(urlString,addon, true);
			return new SimpleHttpResponse("");
		} catch(Exception e) {
			logger.info("Failed to install the addon");
			return new SimpleHttpResponse("");
		}
	}
	
	/**
	 * Rejects unsafe add-on names before they are used as file names, then saves <addon>.jar and
	 * its platform XML into the temp download directory. For url .../sap.jar on Windows the XML
	 * comes from .../sap_win.xml and is stored as sap.xml. The two-second pause comes before the
	 * installer script is launched; with installAddon false the files are only downloaded. An
	 * unknown OS is logged and nothing is downloaded.
	 */
	private static void downloadAddon(String urlString,String addon, boolean installAddon) {
		try {
			if(!isSafeName(addon)) {
				logger.info("Invalid addon name");
				return;
			}
			String addonFilename = addon + ".jar";  // sap.jar
			String os = getOperatingSystem();
			if(os == null) {
				logger.info("Error occurred in downloading addon");
			}else {
				String  xmlFilepath = writeXMLAddonFile(urlString, os, addonFilename);
				String jarFilepath = writeJarAddonFile(urlString, addonFilename);
				Thread.sleep(2000);
				if(installAddon) {
					executeAddonBatch(jarFilepath, xmlFilepath, addonFilename);
				}
			}
		}catch(Exception e) {
			logger.info("Error occurred in downloading addon");
		}
	}
	
	/**
	 * Returns false, true or downloading for the major-version installer jar. True needs both the
	 * file and a recorded 100 percent. The percentage lives in memory and starts at 0, so a file
	 * left by an earlier process run reports false. A partial file with progress from 1 to 99
	 * reports downloading only while isDownloading is set.
	 */
	public static HttpResponse checkMajorVersionDownloaded(HttpRequest request) {
		try {
			String filename = getMajorVersionFileName();
			File file = new File(Utils.concatPaths(Configuration.tempDownloadDir(), filename));
			if(!file.exists()) {
				return new SimpleHttpResponse("false");
			}else if(file.exists() && majorFileDownloadPercentage == 100) {
				return new SimpleHttpResponse("true");			
			}else if(isDownloading && majorFileDownloadPercentage > 0 && majorFileDownloadPercentage < 100){
				return new SimpleHttpResponse("downloading");			
			}else {
				return new SimpleHttpResponse("false");			
			}
		} catch(Exception e) {
			logger.info("Failed to check for downloaded file");
			return new SimpleHttpResponse("false");
		}
	}

	/**
	 * Fetches the platform XML (url with .jar swapped for _<os>.xml) and then the installer jar
	 * into the temp download directory, tracking jar progress in majorFileDownloadPercentage.
	 * isDownloading is cleared on success and failure alike; the response is true or empty.
	 */
	public static HttpResponse downloadMajorVersion(HttpRequest request) {
		String urlString = request.getParameter("url");
		try {
			isDownloading = true;
			majorFileDownloadPercentage = 0;
			String filename = getMajorVersionFileName();
			String os = getOperatingSystem();
			String xmlString = urlString.replace(".jar", "_" + os + ".xml");
			byte[] xmlFileData = Utils.readURL(xmlString);
			// replace swaps every occurrence of jar in the file name, turning the jar's name into
			// the matching XML name.
			String xmlFilepath = Utils.concatPaths(Configuration.tempDownloadDir(), filename.replace("jar", "xml"));
			Utils.writeFile(xmlFileData, xmlFilepath, true);
			
			String jarFilepath = Utils.concatPaths(Configuration.tempDownloadDir(), filename);
			downloadMajorVersionFileWithPercentage(urlString, jarFilepath);
			isDownloading = false;
			return new SimpleHttpResponse("true");			
		} catch(Exception e) {
			isDownloading = false;
			logger.info("Failed to download the file");
			return new SimpleHttpResponse("");
		}
	}
	
	/**
	 * Prepares and launches the major-version installer script. It rewrites the downloaded
	 * installer XML with the current install location, creates an <install folder>_bkpTemp sibling
	 * and backup/<type>/<running version>/GENERIC, and for each installed add-on downloads its jar
	 * and XML and writes a location-rewritten XML into updates/major_version_updater. The script
	 * name holds the running version, e.g. major_version_updater_v10.0.1.bat, so a script must
	 * exist for that version. All failures are only logged.
	 */
	public static void installMajorVersion(HttpRequest request) {
		String desktopAddonUrl = request.getParameter("desktopAddonUrl");
		String mobileAddonUrl = request.getParameter("mobileAddonUrl");
		String sapAddonUrl = request.getParameter("sapAddonUrl");
		String aiAssistAddonUrl = request.getParameter("aiAssistAddonUrl");
		try {
			boolean isDesktopInstalled = false; 
			boolean isSAPInstalled = false;
			boolean isMobileInstalled = false;
			boolean isAIAssistInstalled = false;
			
			String mobileXMLPath = null; 
			String desktopXMLPath = null;
			String sapXMLPath = null;
			String aiAssistXMLPath = null;

			String mobileJarPath = null;
			String desktopJarPath = null;
			String sapJarPath = null;
			String aiAssistJarPath = null;
			
			String sahiDir = Utils.getAbsolutePath(new File(Configuration.getBaseDir()),true);
			if(sahiDir != null && !sahiDir.isEmpty()) {
				String directorypath = Utils.concatPaths(sahiDir, "updates", "major_version_updater");
				String filename = getMajorVersionFileName();
				File jarFilePath = new File(Utils.concatPaths(Configuration.tempDownloadDir(), filename));
				String xmlFile = Utils.concatPaths(Configuration.tempDownloadDir(), filename.replace(".jar", ".xml"));
				String version = "_bkpTemp";
				File sahiFile = new File(sahiDir).getCanonicalFile();
				String sahiParentDir = sahiFile.getParent();
				String newXmlFileName = Utils.concatPaths(directorypath, "sahi_pro" + getFormattedDate() + ".xml");
				String newDir = Utils.concatPaths(sahiParentDir, (sahiFile.getName()) + version);
				String backupDir = getBackupDirectory();
				backupDir = Utils.concatPaths(backupDir, Configuration.getVersion());
				// Windows puts just the install folder's name into the XML, while other platforms
				// put the full canonical path.
				if(Utils.isWindows()) {
					updateXML(xmlFile, "sahi_pro_installation_path", sahiFile.getName(),newXmlFileName);
				}
				else {
					updateXML(xmlFile, "sahi_pro_installation_path", sahiFile.getPath(),newXmlFileName);
				}	
				File newDirFile = new File(newDir);
				if(!newDirFile.exists()) {
					newDirFile.mkdirs();
				}
				File backupDirFile = new File(backupDir);
				if(!backupDirFile.exists()) {
					backupDirFile.mkdirs();
				}
				
				backupDir = Utils.concatPaths(backupDir, "GENERIC");
				backupDirFile = new File(backupDir);
				if(!backupDirFile.exists()) {
					backupDirFile.mkdirs();
				}


				// An unrecognised OS is only logged here; processing carries on.
				String os = getOperatingSystem();
				if(os == null) {
					logger.info("Error occurred in downloading addon");
				}
				
				// Each installed add-on goes through the same steps; its rewritten XML is named
				// from the add-on jar plus today's yyyyMMdd stamp, e.g. desktop_<stamp>.xml.
				if(Configuration.isDesktopInstalled()) {
					String addon = "desktop.jar";
					isDesktopInstalled = true;
					String desktopXMLPathTemp = writeXMLAddonFile(desktopAddonUrl, os, addon);
					desktopJarPath = writeJarAddonFile(desktopAddonUrl, addon);
					desktopXMLPath = Utils.concatPaths(directorypath, addon.replace(".jar", "_" + getFormattedDate() + ".xml"));
					if(Utils.isWindows()) {
						updateXML(desktopXMLPathTemp, "sahi_addon_installation_path", sahiFile.getName(), desktopXMLPath);
					}
					else {
						updateXML(desktopXMLPathTemp, "sahi_addon_installation_path", sahiFile.getPath(), desktopXMLPath);
					}
				}
				if(Configuration.isMobileInstalled()) {
					String addon = "mobile.jar";
					isMobileInstalled = true;
					String mobileXMLPathTemp = writeXMLAddonFile(mobileAddonUrl, os, addon);
					mobileJarPath = writeJarAddonFile(mobileAddonUrl, addon);
					mobileXMLPath = Utils.concatPaths(directorypath, addon.replace(".jar", "_" + getFormattedDate() + ".xml"));
					if(Utils.isWindows()) {
						updateXML(mobileXMLPathTemp, "sahi_addon_installation_path", sahiFile.getName(), mobileXMLPath);
					}
					else {
						updateXML(mobileXMLPathTemp, "sahi_addon_installation_path", sahiFile.getPath(), mobileXMLPath);
					}
				}
				if(Configuration.isSAPInstalled()) {
					String addon = "sap.jar";
					isSAPInstalled = true;
					String sapXMLPathTemp = writeXMLAddonFile(sapAddonUrl, os, addon);
					sapJarPath = writeJarAddonFile(sapAddonUrl, addon);
					sapXMLPath = Utils.concatPaths(directorypath, addon.replace(".jar", "_" + getFormattedDate() + ".xml"));
					if(Utils.isWindows()) {
						updateXML(sapXMLPathTemp, "sahi_addon_installation_path", sahiFile.getName(), sapXMLPath);
					}
					else {
						updateXML(sapXMLPathTemp, "sahi_addon_installation_path", sahiFile.getPath(), sapXMLPath);
					}
				}
				if(Configuration.isAIAssistInstalled()) {
					String addon = "ai_assist.jar";
					isAIAssistInstalled = true;
					String aiAssistXMLPathTemp = writeXMLAddonFile(aiAssistAddonUrl, os, addon);
					aiAssistJarPath = writeJarAddonFile(aiAssistAddonUrl, addon);
					aiAssistXMLPath = Utils.concatPaths(directorypath, addon.replace(".jar", "_" + getFormattedDate() + ".xml"));
					if(Utils.isWindows()) {
						updateXML(aiAssistXMLPathTemp, "sahi_addon_installation_path", sahiFile.getName(), aiAssistXMLPath);
					}
					else {
						updateXML(aiAssistXMLPathTemp, "sahi_addon_installation_path", sahiFile.getPath(), aiAssistXMLPath);
					}
				}
				if(Utils.isWindows()) {
					directorypath = directorypath.replace("/", "\\");
					sahiDir = sahiDir.replace("/", "\\");
					// A missing add-on path becomes one space for cmd, so each add-on keeps its
					// three argument slots.
					desktopJarPath = Utils.isBlankOrNull(desktopJarPath) ? " " : desktopJarPath;
					desktopXMLPath = Utils.isBlankOrNull(desktopXMLPath) ? " " : desktopXMLPath;
					mobileJarPath = Utils.isBlankOrNull(mobileJarPath) ? " " : mobileJarPath;
					mobileXMLPath = Utils.isBlankOrNull(mobileXMLPath) ? " " : mobileXMLPath;
					sapJarPath = Utils.isBlankOrNull(sapJarPath) ? " " : sapJarPath;
					sapXMLPath = Utils.isBlankOrNull(sapXMLPath) ? " " : sapXMLPath;
					aiAssistJarPath = Utils.isBlankOrNull(aiAssistJarPath) ? " " : aiAssistJarPath;
					aiAssistXMLPath = Utils.isBlankOrNull(aiAssistXMLPath) ? " " : aiAssistXMLPath;
					directorypath = Utils.concatPaths(directorypath, "major_version_updater_v" + Configuration.getVersion() + ".bat");
					// Positional contract: script, parent of install dir, install dir, installer
					// jar, rewritten installer XML, _bkpTemp dir, user data dir, then installed
					// flag, jar and XML for desktop, mobile, SAP and AI assist in that order,
					// proxy flag and the backup GENERIC dir.
					String[] command = new String[]{"cmd", "/c", "start", directorypath, sahiParentDir,sahiDir,jarFilePath.getPath(),newXmlFileName,newDir,
					Configuration.getUserDataDir(), String.valueOf(isDesktopInstalled), desktopJarPath, desktopXMLPath,
					String.valueOf(isMobileInstalled), mobileJarPath, mobileXMLPath, String.valueOf(isSAPInstalled)
					, sapJarPath, sapXMLPath,String.valueOf(isAIAssistInstalled),aiAssistJarPath,aiAssistXMLPath, String.valueOf(Proxy.isRunningFromProxy()),backupDir};
					logger.fine("Command to update major version - " + String.join(" ", command));
					Utils.executeCommand(command);
				} else {
					directorypath = directorypath.replace("\\", "/");
					sahiDir = sahiDir.replace("\\", "/");
					// The parent is worked out again from the slash-form canonical path for the
					// shell script.
					File sahiFile1 = new File(sahiDir).getCanonicalFile();
					sahiParentDir = sahiFile1.getParent();
					// The shell script receives a literal quoted space for a missing add-on
					// instead of an empty argument.
					desktopJarPath = desktopJarPath != null ? desktopJarPath : "' '";
					desktopXMLPath = desktopXMLPath != null ? desktopXMLPath : "' '";
					mobileJarPath = mobileJarPath != null ? mobileJarPath : "' '";
					mobileXMLPath = mobileXMLPath != null ? mobileXMLPath : "' '";
					sapJarPath = sapJarPath != null ? sapJarPath : "' '";
					sapXMLPath = sapXMLPath != null ? sapXMLPath : "' '";
					aiAssistJarPath = aiAssistJarPath != null ? aiAssistJarPath : "' '";
					aiAssistXMLPath = aiAssistXMLPath != null ? aiAssistXMLPath : "' '";
					directorypath = Utils.concatPaths(directorypath, "major_version_updater_v" + Configuration.getVersion() + ".sh");
					String[] command = new String[]{directorypath, sahiParentDir, sahiDir, jarFilePath.getPath(), newXmlFileName, newDir,
					Configuration.getUserDataDir(), String.valueOf(isDesktopInstalled), desktopJarPath, desktopXMLPath,
					String.valueOf(isMobileInstalled), mobileJarPath, mobileXMLPath, String.valueOf(isSAPInstalled)
					, sapJarPath, sapXMLPath,String.valueOf(isAIAssistInstalled),aiAssistJarPath,aiAssistXMLPath,
					 String.valueOf(Proxy.isRunningFromProxy()),String.valueOf(Utils.isMac()),backupDir};
					logger.fine("Command to update major version - " + String.join(" ", command));
					Utils.executeCommand(command);
				}
			}
		}
		catch (Exception e) {
			logger.info("Failed to upgrade to the new version " + e.toString());
		}
	}	
		
	
	/**
	 * True only when update checks are enabled, the master JSON can be fetched and parsed, and its
	 * updateVersion is greater than the running version under compareVersions; every failure
	 * answers false.
	 */
	public static boolean isNewVersionAVailable() {
		try {

			if(!Configuration.checkForSahiUpdate()){
				return false;
			}
			HttpResponse checkNewVersionResponse = checkNewVersions(null);
			String latestVersionString = checkNewVersionResponse != null ? checkNewVersionResponse.dataAsString() : null;

			String currentVersion = Configuration.getVersion();
			String latestVersion = fetchVersionFromJson(latestVersionString);

			if (currentVersion != null && latestVersion != null && compareVersions(latestVersion, currentVersion) > 0) {
					return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static String newVersionUpdateMessage() {
		try {
			if(!isNewVersionAVailable()) {
				return "";
			}
			return "A new update is available";
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Derives the H2 database file for the updater script from the JDBC URL, or a single space
	 * when the database is not H2 or the URL cannot be parsed. The text before the first semicolon
	 * is split on colons and parts 2 and 3 are joined again, so jdbc:h2:C:/data/db;OPT=1 gives
	 * C:/data/db.h2.db. A URL with fewer than four colon-separated parts throws inside the try and
	 * also yields a space.
	 */
	private static String getJdbcFileName() {
		try {
			String dbType = Configuration.getDBType();
			if(Utils.isBlankOrNull(dbType) || !dbType.equalsIgnoreCase("h2")) {	
				return " ";
			}
			String jdbcURL = Configuration.getDBJdbcURL();
			String dbFilepath = "";
			if(Utils.isBlankOrNull(jdbcURL)) {
				return " ";
			}
			String[] temp = jdbcURL.split(";")[0].split(":");
			dbFilepath = temp[2] + ":" + temp[3];
			
			if(Utils.isBlankOrNull(dbFilepath))
				return " ";
			dbFilepath += ".h2.db";
			return dbFilepath;
		} catch (Exception e) {
			return " ";
		}
	}

	/**
	 * Extracts updateVersion from JSON text without a parser. It splits on commas and, for each
	 * fragment containing updateVersion, takes the piece between the first and second colon and
	 * turns each run of characters other than word characters and dots into a space. For
	 * "updateVersion":"10.0.1"} this gives " 10.0.1 ", which compareVersions trims. When several
	 * fragments match the last one wins; with none, or null input, the result is null.
	 */
	private static String fetchVersionFromJson(String jsonString) {
		String result = null;
		if (jsonString != null) {
			String[] subArray = jsonString.split(",");
			if (subArray != null && subArray.length > 0) {
				for (String value : subArray) {
					if (value != null && value.contains("updateVersion")) {
						String[] versionStringArray = value.split(":");
						result = versionStringArray != null && versionStringArray.length > 1
								&& versionStringArray[1] != null ? versionStringArray[1] : null;
						if (result != null) {
							result = result.replaceAll("[^\\w.]+", " ");
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Repository and backup subfolder for this build: tfc, runner or pro, with TFC mode checked
	 * first.
	 */
	private static String getApplicationType() {
		if(Configuration.isTFCModeEnabled())
			return "tfc";
		else if(Configuration.isSahiPlaybackOnlyEnabled())
			return "runner";
		return "pro";
	}
	
	/**
	 * Compares dot-separated numeric versions, returning -1, 0 or 1. Matching components are
	 * compared left to right; when one side runs out, a single further non-zero component on the
	 * other side makes it the greater, so 5.1.2 > 5.1 while 5.1.0 equals 5.1. A non-numeric
	 * component stops the comparison at that point. Both inputs are trimmed, and a null argument
	 * throws.
	 */
	public static int compareVersions(String str1, String str2) {
		Scanner s1 = null;
		Scanner s2 = null;
		try {
			s1 = new Scanner(str1.trim());
			s2 = new Scanner(str2.trim());
			s1.useDelimiter("\\.");
			s2.useDelimiter("\\.");

			while (s1.hasNextInt() && s2.hasNextInt()) {
				int v1 = s1.nextInt();
				int v2 = s2.nextInt();
				if (v1 < v2) {
					return -1;
				} else if (v1 > v2) {
					return 1;
				}
				if (!s1.hasNextInt() || !s2.hasNextInt()) {
					break;
				}
			}
			if (s1.hasNextInt() && s1.nextInt() != 0) {
				// str1 has an additional lower-level version number
				return 1;
			}
			if (s2.hasNextInt() && s2.nextInt() != 0) {
				// str2 has an additional lower-level version number
				return -1;
			}
			return 0;
		} finally {
			try {
				s1.close();
				s2.close();
			} catch (Exception e) {
				logger.info("Exception while closing scanner");
			}
		}
	}
	
	/**
	 * Returns backup/<application type> under the base directory, creating both levels on every
	 * call, so callers can list it without checking that it exists.
	 */
	private static String getBackupDirectory() {
		String backupPath = Utils.concatPaths(Configuration.getBaseDir(), "backup");
		Utils.createDirectory(backupPath);
		
		String finalBackupPath = Utils.concatPaths(backupPath, getApplicationType());
		Utils.createDirectory(finalBackupPath);
		
		return finalBackupPath;
	}
	
	/**
	 * Runs the add-on installer script. Before the launch it records a patch_info.properties
	 * backup entry for the add-on and sets syncModesFlag, and it passes the script the URL of this
	 * class's syncModesVersion endpoint. Failures are logged; an interrupt restores the thread's
	 * flag.
	 */
	private static void executeAddonBatch(String jarFile,String xmlFile,String addonFilename)
	{
		try {
			String sahiDir = Utils.getAbsolutePath(new File(Configuration.getBaseDir()),true);	
			if(sahiDir != null && !sahiDir.isEmpty()) {
				String directorypath = Utils.concatPaths(sahiDir, "updates", "addons");
				sahiDir = sahiDir.replace("/", "\\");	
				
				String newXmlFileName = Utils.concatPaths(directorypath, addonFilename.replace(".jar", "_" + getFormattedDate() + ".xml"));
				syncModesFlag = true;
				createAddonBackup(addonFilename.replace(".jar", ""));
				if(Utils.isWindows()) {
					 String sahiParentDir = new File(sahiDir).getParent();
					 directorypath = Utils.concatPaths(directorypath, "install_addons.bat");
					 // Backslashes become slashes first because replaceAll treats a backslash in
					 // the replacement text as an escape.
					 updateXML(xmlFile, "sahi_addon_installation_path", sahiDir.replace("\\","/"),newXmlFileName);
					 String[] command = new String[]{"cmd", "/c", "start",directorypath, sahiParentDir,jarFile,newXmlFileName,sahiDir,
							 Configuration.getUserDataDir(), String.valueOf(Proxy.isRunningFromProxy()),syncURL()};
					 Utils.executeCommand(command);
				} else {
					directorypath = directorypath.replace("\\", "/");
					sahiDir = sahiDir.replace("\\", "/");
					File sahiFile1 = new File(sahiDir).getCanonicalFile();
					String sahiParentDir = sahiFile1.getParent();
					sahiParentDir = sahiParentDir.replace("\\", "/");
					directorypath = Utils.concatPaths(directorypath, "install_addons.sh");
					updateXML(xmlFile, "sahi_addon_installation_path", sahiFile1.getPath(),newXmlFileName);

					String[] command = new String[]{directorypath, sahiParentDir,jarFile,newXmlFileName,sahiDir,
							Configuration.getUserDataDir(), String.valueOf(Proxy.isRunningFromProxy()),
							String.valueOf(Utils.isMac()),syncURL()};
					Utils.executeCommand(command);
				}
			}
		}
		catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}catch (Exception e) {
			logger.info("Failed to install addons " + e.toString());
		}
	}

	/**
	 * Playback-only builds use a different installer jar name; the same name, with jar swapped for
	 * xml, names the downloaded installer XML.
	 */
	private static String getMajorVersionFileName() {
		if(Configuration.isSahiPlaybackOnlyEnabled())
			return "sahi_pro_runner.jar";
		return "sahi_pro.jar";
	}

	/**
	 * Copies filepath to filename, replacing every regex match of search with replace on each
	 * line. Lines are joined without newline characters, and if reading fails the output is still
	 * written with whatever was read, possibly nothing. The replacement goes through replaceAll,
	 * so dollar signs and backslashes in it are special.
	 */
	private static void updateXML(String filepath,String search,String replace, String filename) {
		File inputXML = new File(filepath);
		BufferedReader br = null;
		String newString = "";
		StringBuilder strTotale =new StringBuilder();
		try {
			FileReader reader = new FileReader(inputXML);
			br = new BufferedReader(reader);
			while((newString=br.readLine())!=null) {
				newString=newString.replaceAll(search, replace);
				strTotale.append(newString);
			}
		}
		catch(IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		finally {
			try {
				if(br != null) {
					br.close();
				}
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}	
		Utils.writeFile(strTotale.toString(), filename, true);
	}
	
	/**
	 * Fixed extraction directory for patches, created on demand; installUpdates empties it before
	 * each unzip. Returns null only if creating it throws.
	 */
	private static String getUnzippedDir() {
		try {
			String directoryPath = Utils.concatPaths(Configuration.tempDownloadDir(), "temp_sahi_path");
			File directory = new File(directoryPath);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			return directoryPath;
		} catch(Exception e) {
			logger.info("Unable to fetch updates directory");
			return null;
		}
	}
	
	/**
	 * Installs a patch zip sent as the request body: it writes the body to the same path downloads
	 * use, forces moveSupportJars=false and a timestamp backup folder, then runs installUpdates
	 * and returns its message.
	 */
	public HttpResponse uploadUpdatesFiles(HttpRequest request) throws IOException {
		String response = "";
		try {			
			String destFilePath = Utils.concatPaths(Configuration.tempDownloadDir(), "sahi_update.zip");
			Utils.writeFile(request.data(), destFilePath, true);
			request.setParameter("installationFile", destFilePath);
			request.setParameter("moveSupportJars", "false");
			request.setParameter("backupVersion", VERSION_TS_DATE_FORMAT.format(new Date()));
			response = installUpdates(request);
		}catch(IOException e) {
			logger.info("Could not Process Request");
		}
		return new SimpleHttpResponse(response);
	}
	
	/**
	 * Only folders named like a dotted version, e.g. 10.0.1, qualify, and empty ones are skipped;
	 * each maps to a list of its entries' absolute paths in OS-independent form. The HashMap gives
	 * no ordering.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map<Object, Object> getAllFlowchartBackups(File[] backups) {
		Map<Object, Object> versionMap = new HashMap<Object, Object>();
		for(File backup : backups) {
			String version = backup.getName();
			if(version.matches("(\\d+\\.)+\\d+")) {
				List<String> datedBackups = new ArrayList<String>();
				File[] children = backup.listFiles();
				if(children == null || children.length == 0) {
					continue;
				}
				for(File child : children) {
					datedBackups.add(Utils.makePathOSIndependent(child.getAbsolutePath()));
				}
				versionMap.put(version, datedBackups);
			}
		}
		return versionMap;
	}
	
	/**
	 * Classifies each backup folder and fills three maps for sortBackupFilesMap, all keyed by a
	 * yyyyMMddHHmmss-style key: versionMap (key to version) for every kept entry, updatesMap for
	 * full-version backups, patchMap (key to patch name) for patch backups. A folder with
	 * version.txt is a version backup keyed by its version_ts.txt timestamp, and is dropped when
	 * that timestamp cannot be read. Any other folder is kept only if its patch_info.properties
	 * has a patch_name and, for an add-on patch, that add-on is still installed. An error on one
	 * folder skips just that folder.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map<Object, Object> getAllBackups(File[] files) {
		
		Map<String, String> versionMap = new HashMap<String, String>();
		Map<String, String> updatesMap = new HashMap<String, String>();
		Map<String, String> patchMap = new HashMap<String, String>();
		Set<String> addonSet = new HashSet<String>();
		// Names sort descending, so timestamp-named patch folders are seen newest first; that
		// decides which copy of an add-on survives the duplicate check below.
		Arrays.sort(files, new Comparator<File>() {
		    public int compare(File f1, File f2) {
		        return f2.getName().compareTo(f1.getName());
		    }
		});
		
		for (File file : files) {
			try {
				String version = fetchVersionFromBackupDir(file.getPath());
				if(version != null) {
					String ts = fetchVersionTimeStamp(file.getPath());
					if(ts != null) {
						updatesMap.put(ts,version);
						versionMap.put(ts,version);
					}	
				}else {
					String ts = file.getName();
					Properties props = fetchPatchInfoFromProperty(file.getPath());
					if(props != null && !Utils.isBlankOrNull(props.getProperty("patch_name")) && (Utils.isBlankOrNull(props.getProperty("addon")) || checkAddonInstalled(props.getProperty("patch_name")))) {
						// For an add-on, the first folder seen whose patch_version is at least the
						// running version claims the name, and later folders for the same add-on
						// are skipped. A folder with a lower version does not claim it.
						if(!Utils.isBlankOrNull(props.getProperty("addon"))) {
							if(addonSet.contains(props.getProperty("patch_name"))) {
								continue;
							}
							if(compareVersions(Configuration.getVersion(), props.getProperty("patch_version")) < 1) {
								addonSet.add(props.getProperty("patch_name"));
							}
						}
						// An entry with addon exactly true is kept only when its patch_version is
						// at least the running version: 10.0.1 against a running 10.0.0 qualifies,
						// 9.5 does not. Any other addon value falls to the else branch and is kept
						// with its version, as are ordinary patches.
						if(!Utils.isBlankOrNull(props.getProperty("addon")) && props.getProperty("addon").equals("true")) {
							if(!Utils.isBlankOrNull(props.getProperty("patch_version")) && (compareVersions(Configuration.getVersion(), props.getProperty("patch_version")) < 1)) {
								versionMap.put(ts,props.getProperty("patch_version"));
								patchMap.put(ts,props.getProperty("patch_name"));
							}
						}else {
							versionMap.put(ts, props.getProperty("patch_version"));
							patchMap.put(ts,props.getProperty("patch_name"));
						}
					}
				}
			} catch(Exception e) {
				logger.info("Error in traversing file " + file);
			}
		}
		return (Map<Object, Object>) (Map) sortBackupFilesMap(versionMap,patchMap,updatesMap);
	}
	
	/**
	 * Orders backup entries with the highest version first and collapses duplicate add-ons. Ties
	 * on version are broken in this order: an add-on patch before a full-version backup; a
	 * full-version backup before anything else; an add-on before a non-add-on when the version
	 * equals some full backup's version; and finally descending key, which puts the latest
	 * timestamp first. The result maps key to patch name for patches and key to version for
	 * version backups, keeping only the first entry for each add-on name, compared
	 * case-insensitively.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String,String> sortBackupFilesMap(Map<String, String> versionMap, Map<String, String> patchMap, Map<String, String> updatesMap) {
		Map<String, String> resultMap = new LinkedHashMap<String, String>();
		List<Map.Entry<String, String>> list = new LinkedList(versionMap.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
				int result = VersionUpdater.compareVersions(o2.getValue(), o1.getValue());
				if(result == 0) {
					if((patchMap.containsKey(o1.getKey()) && VersionUpdater.isAddon(patchMap.get(o1.getKey()))) && VersionUpdater.isVersion(updatesMap.get(o2.getKey())) ||
							(patchMap.containsKey(o2.getKey()) && VersionUpdater.isAddon(patchMap.get(o2.getKey())) && VersionUpdater.isVersion(updatesMap.get(o1.getKey())))) {
						return patchMap.containsKey(o1.getKey()) ? -1 : 1;
					}else if((updatesMap.containsKey(o1.getKey()) && VersionUpdater.isVersion(updatesMap.get(o1.getKey()))) || 
							(updatesMap.containsKey(o2.getKey()) && VersionUpdater.isVersion(updatesMap.get(o2.getKey())))) {
						return updatesMap.containsKey(o1.getKey()) ? -1 : 1;
					}else if(updatesMap.containsValue(o2.getValue()) && ((VersionUpdater.isAddon(patchMap.get(o2.getKey())) && !VersionUpdater.isAddon(patchMap.get(o1.getKey()))) || (!VersionUpdater.isAddon(patchMap.get(o2.getKey())) && VersionUpdater.isAddon(patchMap.get(o1.getKey())))))
						return VersionUpdater.isAddon(patchMap.get(o1.getKey())) ? -1 : 1;
					return o2.getKey().compareTo(o1.getKey());
				}
				return result;
			}
		});
		Set<String> addonSet = new HashSet<String>();
        for (Map.Entry<String, String> object : list) {
            if(patchMap.containsKey(object.getKey())) {
        		String patchValue = patchMap.get(object.getKey());
        		if(addonSet.contains(patchValue.toLowerCase())) {
        			continue;
        		}else if(isAddon(patchValue)) {
        			addonSet.add(patchValue.toLowerCase());
        		}
        		resultMap.put(object.getKey(), patchValue);
        	}else {
        		resultMap.put(object.getKey(), object.getValue());
        	}
        }
        return resultMap;
	}
	
	/**
	 * Reads the version from the second line of config/version.txt, falling back to
	 * GENERIC/config/version.txt; null when neither exists or the file has fewer than two lines.
	 */
	private static String fetchVersionFromBackupDir(String basepath) {
		try {
			String basepath1 = Utils.concatPaths(basepath, "config"); 
			String path = Utils.concatPaths(basepath1, "version.txt");
			File file = new File(path);
			if (!file.exists()) {
				basepath1 = Utils.concatPaths(basepath, GENERIC_FOLDER, "config");
				path = Utils.concatPaths(basepath1, "version.txt");
				file = new File(path);
				if(!file.exists())
				return null;
			}
			return new String(Utils.readCachedFile(path)).split("\n")[1].trim();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Reads the first line of version_ts.txt from the same two places and converts it to
	 * yyyyMMddHHmmss, so version backups share a key space with timestamp-named patch folders;
	 * null when the file is missing or the line does not parse.
	 */
	private static String fetchVersionTimeStamp(String basepath) {
		try {
			String basepath1 = Utils.concatPaths(basepath, "config"); 
			String path = Utils.concatPaths(basepath1, "version_ts.txt");
			File file = new File(path);
			if (!file.exists()) {
				basepath1 = Utils.concatPaths(basepath, GENERIC_FOLDER, "config");
				path = Utils.concatPaths(basepath1, "version_ts.txt");
				file = new File(path);
				if(!file.exists())
				return null;
			}
			String ts = new String(Utils.readCachedFile(path)).split("\n")[0].trim(); // first line : yyyy-MM-dd HH:mm:ss
			return VERSION_TS_DATE_FORMAT.format(VERSION_TS_ORIGINAL_DATE_FORMAT.parse(ts));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Only builds the path <basepath>/GENERIC/config/patch_info.properties; callers check whether
	 * it exists.
	 */
	private static String fetchPatchInfoFromPath(String basepath) {
		try {
			basepath = Utils.concatPaths(basepath, GENERIC_FOLDER, "config");
			String path = Utils.concatPaths(basepath, "patch_info.properties");
			return path;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Loads the patch properties under basepath, returning null when the file does not exist or
	 * loading fails.
	 */
	private static Properties fetchPatchInfoFromProperty(String basepath) {
		String path = fetchPatchInfoFromPath(basepath);
		Properties props = new Properties();
		File file = new File(path);
        if (!file.exists()) {
            return null;
        }
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(path);
			props.load(inStream);
			return props;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Loads a plain or XML properties file; on error it logs and returns whatever was loaded,
	 * possibly an empty set, and never null.
	 */
	public static Properties loadProperties(String path, boolean isXML) {
		Properties props = new Properties();
		try {
			FileInputStream inStream = new FileInputStream(path);
			if(isXML) {
				props.loadFromXML(inStream);
			}else {
				props.load(inStream);
			}
			inStream.close();
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return props;
	}
	
	/**
	 * Builds the local stop-server URL that the updater scripts call; if reading the port throws,
	 * port 9999 is used. The request argument is not read.
	 */
	private static String getStopServerURL(HttpRequest request) {
		try {
			return "http://localhost:" + Configuration.getPort() + "/_s_/dyn/stopserver";
		} catch (Exception e) {
			return "http://localhost:9999/_s_/dyn/stopserver";
		}
	}
	
	/**
	 * Platform suffix for add-on XML names; null on an unrecognised OS.
	 */
	private static String getOperatingSystem() {
		if(Utils.isWindows()) 
			return "win";
		else if (Utils.isLinux())
			return "linux";
		else if(Utils.isMac())
			return "mac";
		return null;
	}
	
	/**
	 * Accepts names that start with a word character followed by word characters, spaces, dots or
	 * hyphens, with no .. anywhere. 10.0.1 and My Patch pass, while ../x, a/b, .hidden and null
	 * fail.
	 */
	private static boolean isSafeName(String name) {
		return name != null && name.matches("\\w[\\w .-]*") && !name.contains("..");
	}
	
	/**
	 * Day-level stamp for generated XML names; two calls on the same day give the same name.
	 */
	private static String getFormattedDate() {
		String pattern = "yyyyMMdd";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		String date = simpleDateFormat.format(new Date());
		return date;
	}
	
	/**
	 * Downloads the add-on's platform XML from the jar URL with .jar swapped for _<os>.xml and
	 * stores it in the temp download directory under the add-on name with jar swapped for xml.
	 */
	private static String writeXMLAddonFile(String urlString, String os, String addonFilename) {
		String xmlString = urlString.replace(".jar", "_" + os + ".xml");
		byte[] xmlFileData = Utils.readURL(xmlString);
		String xmlFilepath = Utils.concatPaths(Configuration.tempDownloadDir(), addonFilename.replace("jar", "xml"));
		Utils.writeFile(xmlFileData, xmlFilepath, true);
		return xmlFilepath;
	}
	
	/**
	 * Downloads the jar into the temp download directory with progress reported through
	 * fileDownloadPercentage; a failed download throws unchecked.
	 */
	private static String writeJarAddonFile(String urlString, String addonFilename) {
		String jarFilepath = Utils.concatPaths(Configuration.tempDownloadDir(), addonFilename);
		downloadFileWithPercentage(urlString, jarFilepath);
		return jarFilepath;
	}    
	
	 /**
	  * Runs the mismatch check first, which raises syncModesFlag when any installed add-on's
	  * version differs from the core version, then syncs using a blank request that
	  * syncModesVersion fills in. The order matters because syncModesVersion returns early while
	  * the flag is clear.
	  */
	 public void checkAndSyncAddons(){
       try {
           HttpRequest request = HttpRequest.getBlankHttpRequestForTesting();
           isSahiSyncedWithModes(null);
           syncModesVersion(request);
       } catch (Exception e) {
           logger.warning(Utils.getStackTraceString(e));
       }
	 }	
	
	/**
	 * Compares each installed add-on's version (element 1 of its version-and-id array) with the
	 * core version through compareVersions. Mismatches are reported as desktopVersion, sapVersion,
	 * mobileVersion or aiAssistVersion alongside isSynched, and also set syncModesFlag for a later
	 * syncModesVersion. A null array or one with fewer than two elements counts as in sync.
	 */
	public HttpResponse isSahiSyncedWithModes(HttpRequest request) {
		try {
			boolean isSynched = true;
			Map<Object, Object> resultMap = new HashMap<Object, Object>();
			String sahiVersion = Configuration.getVersion();
			if(sahiVersion != null) {
				String[] desktopVersionData;
				if (Configuration.isDesktopInstalled()) {
					desktopVersionData  = Configuration.getDesktopAddonVersionAndId();
					if(desktopVersionData != null && desktopVersionData.length > 1 && VersionUpdater.compareVersions(sahiVersion, desktopVersionData[1]) != 0) {
						resultMap.put("desktopVersion", desktopVersionData[1]);
						isSynched = false;
					}
				}
				String[] sapVersionData;
				if (Configuration.isSAPInstalled()) {
					sapVersionData = Configuration.getSAPAddonVersionAndId();
					if(sapVersionData != null && sapVersionData.length > 1 && VersionUpdater.compareVersions(sahiVersion, sapVersionData[1]) != 0) {
						resultMap.put("sapVersion", sapVersionData[1]);		
						isSynched = false;
					}
				}
				String[] mobileVersionData;
				if (Configuration.isMobileInstalled()) {
					mobileVersionData = Configuration.getMobileAddonVersionAndId();
					if(mobileVersionData != null && mobileVersionData.length > 1 && VersionUpdater.compareVersions(sahiVersion, mobileVersionData[1]) != 0) {
						resultMap.put("mobileVersion", mobileVersionData[1]);		
						isSynched = false;
					}
				}
				String[] aiAssistVersionData;
				if (Configuration.isAIAssistInstalled()) {
					aiAssistVersionData = Configuration.getAIAssistAddonVersionAndId();
					if(aiAssistVersionData != null && aiAssistVersionData.length > 1 && VersionUpdater.compareVersions(sahiVersion, aiAssistVersionData[1]) != 0) {
						resultMap.put("aiAssistVersion", aiAssistVersionData[1]);		
						isSynched = false;
					}
				}
			}
			if(!isSynched) {
				syncModesFlag = true;
				resultMap.put("isSynched" , "false");
			}else {
				resultMap.put("isSynched", "true");
			}
			return new SimpleHttpResponse(Utils.toJSON(resultMap));
		} catch (Exception e) {
			return new SimpleHttpResponse("");
		}
	}
	
	/**
	 * Reinstalls the running core version's patch zip for add-ons whose version differs, but only
	 * when syncModesFlag is set and the updates repository responds. The flag is cleared before
	 * the work starts, so a second call is a no-op.
	 */
	public HttpResponse syncModesVersion(HttpRequest request) {
		try {
			String application = "Sahi Pro";
			if(Configuration.isTFCModeEnabled()) {
				application = "TFC Engine";
			}
			if(!syncModesFlag) {
				return new SimpleHttpResponse("Add-ons are synced with " + application);
			}else if(!isHostAvailable(Configuration.getUpdatesUrl())) {
				System.out.println("Unable to access updates repository of " + application + ". Failed to update addons.");
				return new SimpleHttpResponse("Can't access updates repository of " + application);
			}
			syncModesFlag = false;
			String[] desktopVersionData, sapVersionData, mobileVersionData, aiAssistVersionData;
			String backupVersion = null;
			String sahiVersion = Configuration.getVersion();
			boolean updateRequired = false;
			List<String> installedModes = new ArrayList<String>();
			// Each mismatched add-on contributes the modes actually present on disk and may raise
			// backupVersion, which ends up as the highest mismatched add-on version: desktop 9.0.0
			// and SAP 9.1.0 give 9.1.0.
			if(Configuration.isDesktopInstalled()) {
				desktopVersionData  = Configuration.getDesktopAddonVersionAndId();
				if(desktopVersionData != null && desktopVersionData.length > 1 && VersionUpdater.compareVersions(sahiVersion,desktopVersionData[1]) != 0) {
					if(Configuration.isSahiWinExeExist()) {
						installedModes.add("WINDOWS");
					}
					if(Configuration.isJavaSahiAgentExist()) {
						installedModes.add("JAVA");
						installedModes.add("JAVA_APPLET");
					}
					updateRequired = true;
					backupVersion = desktopVersionData[1];
				}
			}
			if(Configuration.isSAPInstalled()) {
				sapVersionData = Configuration.getSAPAddonVersionAndId();
				if(sapVersionData != null && sapVersionData.length > 1 && VersionUpdater.compareVersions(sahiVersion, sapVersionData[1]) != 0) {
					updateRequired = true;
					if(Configuration.isSahiSAPExeExist()) {
						installedModes.add("SAP");
					}
					if(backupVersion == null || VersionUpdater.compareVersions(backupVersion, sapVersionData[1]) == -1) {
						backupVersion = sapVersionData[1];
					}
				}
			}
			if(Configuration.isMobileInstalled()) {
				mobileVersionData = Configuration.getMobileAddonVersionAndId();
				if(mobileVersionData != null && mobileVersionData.length > 1 && VersionUpdater.compareVersions(sahiVersion, mobileVersionData[1]) != 0) {
					updateRequired = true;
					if(Configuration.isAndroidModeExist()) {
						installedModes.add("ANDROID");
						installedModes.add("ANDROID_WEBVIEW");
					}

					if(Configuration.isIOSModeExist()) {
						installedModes.add("IOS");
						installedModes.add("IOS_WEBVIEW");
					}
					if(backupVersion == null || VersionUpdater.compareVersions(backupVersion, mobileVersionData[1]) == -1) {
						backupVersion = mobileVersionData[1];
					}
				}
			}
			if(Configuration.isAIAssistInstalled()) {
				aiAssistVersionData = Configuration.getAIAssistAddonVersionAndId();
				if(aiAssistVersionData != null && aiAssistVersionData.length > 1 && VersionUpdater.compareVersions(sahiVersion, aiAssistVersionData[1]) != 0) {
					updateRequired = true;
					if(Configuration.isAIAssistJarPresent()) {
						installedModes.add("AI_ASSIST");
					}
					if(backupVersion == null || VersionUpdater.compareVersions(backupVersion, aiAssistVersionData[1]) == -1) {
						backupVersion = aiAssistVersionData[1];
					}
				}
			}
			
			
			// The request targets the running version's zip in its major-version folder: version
			// 10.0.1 gives version=10 and a fileName ending _10.0.1.zip, with the backup named
			// after backupVersion.
			String version = Configuration.getVersion();
			request.setParameter("version", version.split("\\.")[0]);
			request.setParameter("fileName", "Sahi_" + version + ".zip");
			request.setParameter("backupVersion", backupVersion);
			request.setParameter("jdbcFile", null);
			request.setParameter("availableModes", String.join("/", installedModes));
			request.setParameter("installUpdates", "true");
			request.setParameter("moveSupportJars", "false");
			// With mismatches, the zip is downloaded and installed for just the collected modes.
			// With none while the flag was raised, for example by executeAddonBatch, addonRestart
			// reuses the tree unzipped earlier and availableModes is set to null, which
			// installUpdates treats as absent and replaces with all installed modes.
			if(updateRequired && backupVersion != null) {
				downloadInstallUpdates(request);
			}else if(!updateRequired) {
				request.setParameter("addonRestart", "true");
				request.setParameter("availableModes", null);
				System.out.println("Updating addons. " + application + " will be restarted.");
				downloadInstallUpdates(request);
			}
			return new SimpleHttpResponse("Add-ons are successfully synced with " + application);
		} catch (Exception e) {
			return new SimpleHttpResponse("Failed to sync add-ons");
		}
	}
	
	/**
	 * Endpoint the add-on installer script can call back to trigger syncModesVersion on the
	 * running server.
	 */
	private static String syncURL() {
		return  "http://localhost:" + Configuration.getPort() + "/_s_/dyn/pro/VersionUpdater_syncModesVersion";
	}
	
	/**
	 * Returns the second line of config/<versionFile> under basePath, or null when the file is
	 * missing or too short.
	 */
	private String getVersionFile(String basePath, String versionFile) {
		File file = new File(Utils.concatPaths(basePath, "config", versionFile));
		if(file.exists()) {
			String data = "";
			try {
				data = Utils.readCachedFileAsString(file.getPath());
				return data.split("\n")[1];
			}catch(Exception e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Describes a rollback target as JSON, with rollbackVersion set to the text from
	 * getVersionPatchList. If rollbackVersion names an existing backup folder, only isRunner may
	 * be added. Otherwise, when it looks like a version, the first backup folder whose version.txt
	 * matches is returned as backupFolder with exist=true.
	 */
	public HttpResponse lastBackupVersionInfo(HttpRequest request) {
		try {
			String rollbackVersion  = request.getParameter("rollbackVersion");
			String rollbackVersionText = getVersionPatchList(rollbackVersion);
			String filePath = Utils.concatPaths(getBackupDirectory(), rollbackVersion);
			File file = new File(filePath);
			Map<Object, Object> resultMap = new HashMap<Object, Object>();
			resultMap.put("rollbackVersion", rollbackVersionText);
			if(file.exists()) {
				if(Configuration.isSahiPlaybackOnlyEnabled()) {
					resultMap.put("isRunner", true);
				}
			}else {
				boolean isVersion = VersionUpdater.isVersion(rollbackVersion);
				if(isVersion) {
					String backupFolder = getBackupDirFromVersion(rollbackVersion);
					if(!Utils.isBlankOrNull(backupFolder)) {
						resultMap.put("exist", true);
						resultMap.put("backupFolder", backupFolder);
						if(Configuration.isSahiPlaybackOnlyEnabled()) {
							resultMap.put("isRunner", true);
						}
					}
				}
			}
			return new SimpleHttpResponse(Utils.toJSON(resultMap));
		}
		catch (Exception e) {
			logger.info("Failed to fetch add-ons data");
			return new SimpleHttpResponse("");
		}
	}

	/**
	 * Appends the updates/updater-script folder, with the platform separator, to the given root;
	 * used for the patch copy, the backup copy and the installed copy.
	 */
	private String updaterFilePath(String updatesDir) {
		try {
			String folderpath = File.separator + "updates" + File.separator + "sahi_updater";
			return updatesDir + folderpath;
		}catch(Exception e) {
			return null;
		}
	}

	/**
	 * Uninstalls one add-on and lets the script restart; the response is empty on success and
	 * failure alike.
	 */
	public static HttpResponse uninstallAddon(HttpRequest request) {
		String addon = request.getParameter("addon");
		try {
			uninstallAddon(addon,true);
			return new SimpleHttpResponse("");
		} catch(Exception e) {
			logger.info("Failed to uninstall the addon");
			return new SimpleHttpResponse("");
		}
	}
	
	/**
	 * Runs the uninstaller script with Uninstaller/uninstaller_<addon>.jar, after isSafeName has
	 * vetted the add-on name used in that file name. restartRequired goes to the script unchanged;
	 * rollbackVersion passes false for each add-on it removes.
	 */
	private static void uninstallAddon(String addon,boolean restartRequired) {
		try {
			String sahiDir = Utils.getAbsolutePath(new File(Configuration.getBaseDir()), true);
			if(!isSafeName(addon)) {
				logger.info("Invalid addon name");
				return;
			}
			String uninstallerPath = Utils.concatPaths(sahiDir, "Uninstaller");
			String jarFile = Utils.concatPaths(uninstallerPath, "uninstaller_" + addon + ".jar");
			if(sahiDir != null && !sahiDir.isEmpty()) {
				String directorypath = Utils.concatPaths(sahiDir, "updates", "addons");
				sahiDir = sahiDir.replace("/", "\\");	
				
				if(Utils.isWindows()) {
					 String sahiParentDir = new File(sahiDir).getParent();
					 directorypath = Utils.concatPaths(directorypath, "uninstall_addons.bat");
					 String[] command = new String[]{"cmd", "/c", "start",directorypath, sahiParentDir,jarFile,sahiDir,
							 Configuration.getUserDataDir(), String.valueOf(Proxy.isRunningFromProxy()),String.valueOf(restartRequired)};
					 Utils.executeCommand(command);
				} else {
					directorypath = directorypath.replace("\\", "/");
					sahiDir = sahiDir.replace("\\", "/");
					File sahiFile1 = new File(sahiDir);
					String sahiParentDir = sahiFile1.getParent();
					sahiParentDir = sahiParentDir.replace("\\", "/");
					directorypath = Utils.concatPaths(directorypath, "uninstall_addons.sh");
					String[] command = new String[]{directorypath, sahiParentDir,jarFile,sahiDir,
							Configuration.getUserDataDir(), String.valueOf(Proxy.isRunningFromProxy()),
							String.valueOf(Utils.isMac()),String.valueOf(restartRequired)};
					Utils.executeCommand(command);
				}
			}
		}
		catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}catch (Exception e) {
			logger.info("Failed to uninstall addons " + e.toString());
		}
	}
	
	/**
	 * Stamps the running version as patch_version into the patch's
	 * GENERIC/config/patch_info.properties, copies the file to the same relative place under
	 * backupDir and deletes the original, so the backup folder carries the marker that
	 * getAllBackups and getVersionPatchList read. Any failure is swallowed and leaves the backup
	 * without that marker.
	 */
	private static void updatePatchProperty(String path, String backupDir) {
		try {
			String oldFile = fetchPatchInfoFromPath(path);
			Utils.writePropertyKeyValue(oldFile, "patch_version", Configuration.getVersion(), false);
			String newFile = backupDir + File.separator + GENERIC_FOLDER + File.separator + "config";
			Utils.createDirectory(newFile);
			newFile = newFile + File.separator + "patch_info.properties";
			Utils.createNewFile(newFile);
			FileUtils.copyFile(oldFile, newFile);
			Utils.deleteFile(oldFile);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Creates a timestamp-named backup folder holding only GENERIC/config/patch_info.properties,
	 * with the add-on's display name, the running version and addon=true; getAllBackups lists it
	 * as an add-on entry. An unrecognised add-on gets an empty patch_name, which getAllBackups
	 * ignores.
	 */
	private static void createAddonBackup(String addon) {
		try {
			String patchName = "";
			String filePath = getBackupDirectory() + File.separator + VERSION_TS_DATE_FORMAT.format(new Date()) + File.separator + GENERIC_FOLDER + File.separator + "config" ;
			Utils.createDirectory(filePath);
			filePath = filePath + File.separator + "patch_info.properties";
			Utils.createNewFile(filePath);
			if(addon.equalsIgnoreCase("mobile")) {
				patchName = "Mobile Addon";
			}else if(addon.equalsIgnoreCase("sap")) {
				patchName = "SAP Addon";     
			}else if(addon.equalsIgnoreCase("desktop")) {
				patchName = "Desktop Addon";
			}else if(addon.equalsIgnoreCase("ai_assist")) {
				patchName = "AI Assist Addon";
			}
			Utils.writePropertyKeyValue(filePath, "patch_name", patchName, false);
			Utils.writePropertyKeyValue(filePath, "patch_version", Configuration.getVersion(), false);
			Utils.writePropertyKeyValue(filePath, "addon", "true",false);				
		} catch(Exception e) {
		}
	}
	
	/**
	 * Maps a patch name such as SAP Addon to its installed flag by removing Addon and comparing
	 * case-insensitively; any name containing assist maps to the AI assist flag.
	 */
	private static boolean checkAddonInstalled(String addon) {
		try {
			String addonStr = addon.replace("Addon", "").trim();
			if((addonStr.equalsIgnoreCase("mobile") && Configuration.isMobileInstalled()) || 
					(addonStr.equalsIgnoreCase("sap") && Configuration.isSAPInstalled()) ||
					(addonStr.equalsIgnoreCase("desktop") && Configuration.isDesktopInstalled()) ||
					(addonStr.toLowerCase().contains("assist") && Configuration.isAIAssistInstalled())){
				return true;
			}
		}catch(Exception e) {
		}
		return false;
	}
	
	/**
	 * True for digits joined by single dots, e.g. 10.0.1 or 10, and false for blank input or text
	 * such as 10.0.x or .1.
	 */
	public static boolean isVersion(String inputString) {
		try {
			if(Utils.isBlankOrNull(inputString) || !inputString.matches("[0-9]+(\\.[0-9]+)*"))
				return false;
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Recognises add-on patch names: SAP, mobile or desktop addon exactly (ignoring case), or any
	 * name containing assist; null answers false.
	 */
	public static boolean isAddon(String inputString) {
		try {
			if(inputString.equalsIgnoreCase("sap addon") || inputString.equalsIgnoreCase("mobile addon") || inputString.equalsIgnoreCase("desktop addon") || inputString.toLowerCase().contains("assist")){
				return true;
			}
		}catch(Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	 * Builds display text for a rollback target from the version and every non-add-on patch in the
	 * backup directory that has both a name and a version. With patches A, B and C, 10.0.1 becomes
	 * "10.0.1 along with patch A, B and C."; with one patch, "10.0.1 along with patch A.". Patch
	 * order follows listFiles, which is unspecified. On error the bare version is returned.
	 */
	private String getVersionPatchList(String version) {
		try {
			StringBuilder sb =  new StringBuilder();
			sb.append(version);
			File[] files = new File(getBackupDirectory()).listFiles();
			List<String> patchInfo = new ArrayList<String>();
			for(File file: files) {
				String patchversion = "";
				String patchName = "";
				Properties props = fetchPatchInfoFromProperty(file.getPath());
				if(props != null && !Utils.isBlankOrNull(props.getProperty("patch_name")) && Utils.isBlankOrNull(props.getProperty("addon"))) {
					patchversion = props.getProperty("patch_version");
					patchName = props.getProperty("patch_name");
					if(!Utils.isBlankOrNull(patchName) && !Utils.isBlankOrNull(patchversion)) {
						patchInfo.add(patchName);
					}
				}
			}
			int listSize = patchInfo.size();
			for(int i = 0 ; i < listSize; i++) {
				if(i == 0) {
					sb.append(" along with patch ");
				}else if(i == listSize - 1) {
					sb.append(" and ");
				}else {
					sb.append(", ");
				}
				sb.append(patchInfo.get(i));
			}
			if(!Utils.isBlankOrNull(sb.toString())) {
				sb.append(".");
			}
			return sb.toString();
		}catch(Exception e) {
			return version;
		}
	}
	
	/**
	 * Copies source over dest, first saving each existing dest file at the matching place under
	 * backup. Directories recurse through copyFolder; for a single file both parent folders are
	 * created first.
	 */
	private void copyFileOrFolder(String source, String dest, String backup, String sahiDir) throws IOException {	
			File sourceFile = new File(source);
			File destFile = new File(dest);
			File backupFile = new File(backup);
			if(sourceFile.isDirectory()) {
				copyFolder(sourceFile, destFile, backupFile, backupFile, sahiDir);
			}else {
				ensureParentFolder(destFile);
				ensureParentFolder(backupFile);
				copyFile(sourceFile, destFile, backupFile, backupFile, sahiDir);
			}
	}

	/**
	 * Mirrors the source tree into dest and backup, creating folders as needed; the backupDir and
	 * sahiDir arguments are passed down unchanged.
	 */
	private void copyFolder(File source, File dest, File backup, File backupDir, String sahiDir) throws IOException {
		if (!dest.exists()) {
			dest.mkdirs();
		}
		if(!backup.exists()) {
			backup.mkdirs();
		}
		File[] contents = source.listFiles();
		String fileName = null;
		File newFile = null;
		File backupFile = null;
		
		if (contents != null) {
			for (File f : contents) {
                fileName = f.getName();
				newFile = new File(Utils.concatPaths(dest.getAbsolutePath(), fileName));
				backupFile = new File(Utils.concatPaths(backup.getAbsolutePath(), fileName));
				if (f.isDirectory()) {
					copyFolder(f, newFile, backupFile, backupDir, sahiDir);
				} else {
					copyFile(f, newFile, backupFile, backupDir, sahiDir);
				}
			}
		}
	}

	/**
	 * Saves the current dest into backup before overwriting it with source; shell scripts then get
	 * 755 permissions on both source and dest so they stay executable. Errors are logged, not
	 * thrown.
	 */
	private void copyFile(File source, File dest, File backup, File backupDir, String sahiDir) throws IOException {
		try {
			FileUtils.copyFile(dest, backup);
			FileUtils.copyFile(source, dest);
			if(source != null && source.getName().toLowerCase().endsWith(".sh")) {
				setPermissions(source, dest);
			}
		}catch(Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	private void ensureParentFolder(File file) {
		File parent = file.getParentFile();
		if (parent != null) {
			if (!parent.exists()) {
				parent.mkdirs();
			}
		}
	}
	
	/**
	 * Applies rwxr-xr-x; on a file system without POSIX attributes the exception is logged and
	 * ignored.
	 */
	private void setPermissions(File source, File dest) {
		try {
			Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
			perms.add(PosixFilePermission.OWNER_WRITE);
			perms.add(PosixFilePermission.OWNER_READ);
			perms.add(PosixFilePermission.OWNER_EXECUTE);
			perms.add(PosixFilePermission.GROUP_READ);
			perms.add(PosixFilePermission.GROUP_EXECUTE);
			perms.add(PosixFilePermission.OTHERS_READ);
			perms.add(PosixFilePermission.OTHERS_EXECUTE);
			Files.setPosixFilePermissions(source.toPath(),perms);
			Files.setPosixFilePermissions(dest.toPath(),perms);
		} catch (Exception e) {
			logger.warning("Exception while setting permission, " + e.toString());
		}
	}
	
	/**
	 * Splits a comma-separated add-on list and starts one uninstall thread per non-blank name; the
	 * literal text null counts as empty. Names are not trimmed.
	 */
	private void uninstallMultipleAddon(String addonList) {
		if(!Utils.isBlankOrNull(addonList) && !addonList.equalsIgnoreCase("null")) {
			String[] list = addonList.split(",");
			for(String addon: list) {
				if(!Utils.isBlankOrNull(addon)) {
					new Thread(new Runnable() {
						public void run() {
							uninstallAddon(addon,false);
						}
					}).start();
				}
			}
		}
	}
	
	/**
	 * Streams remotePath to localPath in 1 KB chunks, updating fileDownloadPercentage after each
	 * chunk: 512 of 2048 bytes gives 25. When the server sends no length, the percentage stays 0
	 * throughout. The URL is opened twice, once for the length and once for the data. Failures are
	 * logged and rethrown unchecked, and both streams are closed in every case.
	 */
	private static void downloadFileWithPercentage(String remotePath, String localPath) {
		BufferedInputStream in1 = null;
		FileOutputStream out = null;
		fileDownloadPercentage = 0;
		try {
			URL url = new URL(remotePath);
			URLConnection conn = url.openConnection();
			int size = conn.getContentLength();

			if (size < 0) {
				System.out.println("Could not get the file size");
			} else {
				System.out.println("File size: " + size);
			}

			in1 = new BufferedInputStream(url.openStream());
			out = new FileOutputStream(localPath);
			final byte data[] = new byte[1024];
			int count;
			double sumCount = 0.0;

			while ((count = in1.read(data, 0, 1024)) != -1) {
				out.write(data, 0, count);
				sumCount += count;
				if (size > 0) {
					fileDownloadPercentage = (int) (sumCount / size * 100.0);
				}
			}

		} catch (MalformedURLException e1) {
			logger.warning(Utils.getStackTraceString(e1));
			throw new RuntimeException(e1);
		} catch (IOException e2) {
			logger.warning(Utils.getStackTraceString(e2));
			throw new RuntimeException(e2);
		} finally {
			if (in1 != null) {
				try {
					in1.close();
				} catch (IOException e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
		}
	}
	
	/**
	 * Works like downloadFileWithPercentage with an 8 KB buffer, tracking
	 * majorFileDownloadPercentage and printing stack traces instead of logging them.
	 */
	private static void downloadMajorVersionFileWithPercentage(String remotePath, String localPath) {
		BufferedInputStream in1 = null;
		FileOutputStream out = null;
		majorFileDownloadPercentage = 0;
		try {
			URL url = new URL(remotePath);
			URLConnection conn = url.openConnection();
			int size = conn.getContentLength();

			if (size < 0) {
				System.out.println("Could not get the file size");
			} else {
				System.out.println("File size: " + size);
			}

			in1 = new BufferedInputStream(url.openStream());
			out = new FileOutputStream(localPath);
			final byte data[] = new byte[8192];
			int count;
			double sumCount = 0.0;

			while ((count = in1.read(data, 0, 8192)) != -1) {
				out.write(data, 0, count);
				sumCount += count;
				if (size > 0) {
					majorFileDownloadPercentage = (int) (sumCount / size * 100.0);
				}
			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			throw new RuntimeException(e1);
		} catch (IOException e2) {
			e2.printStackTrace();
			throw new RuntimeException(e2);
		} finally {
			if (in1 != null) {
				try {
					in1.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the current add-on or patch download percentage as text.
	 */
	public HttpResponse getFileDownloadPercentage(HttpRequest request) {
		try {
			return new SimpleHttpResponse(String.valueOf(fileDownloadPercentage));
		} catch (Exception e) {
			logger.info("Unable to check for file download percentage.");
			return null;
		}
	}
	
	public HttpResponse getMajorFileDownloadPercentage(HttpRequest request) {
		try {
			return new SimpleHttpResponse(String.valueOf(majorFileDownloadPercentage));
		} catch (Exception e) {
			logger.info("Unable to check for file download percentage.");
			return null;
		}
	}
	
	/**
	 * Treats a host as reachable if a connection opens and its input stream can be obtained. Any
	 * I/O error, including an HTTP error status, answers false, while a malformed URL throws
	 * unchecked.
	 */
	private static boolean isHostAvailable(String host) {
		try {
			URL url = new URL(host);
			URLConnection conn = url.openConnection();
			conn.connect();
			conn.getInputStream().close();
			return true;
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns the modes to keep after removing the add-ons named in filter: the four base modes
	 * always, plus each installed add-on's modes present on disk unless the lower-cased filter
	 * contains desktop, sap, mobile or ai assist. A blank filter or an error gives null.
	 */
	private ArrayList<String> getAddonInstallByFilter(String filter) {
		try {
			if(Utils.isBlankOrNull(filter)) {
				return null;
			}
			filter = filter.toLowerCase();
			ArrayList<String> installedModes = new ArrayList<String>();
			installedModes.add("GENERIC");
			installedModes.add("BROWSER");
			installedModes.add("ANDROID_BROWSER");
			installedModes.add("IOS_BROWSER");
			if(Configuration.isDesktopInstalled() && !filter.contains("desktop")) {
				if(Configuration.isSahiWinExeExist()) {
					installedModes.add("WINDOWS");
				}
				if(Configuration.isJavaSahiAgentExist()) {
					installedModes.add("JAVA");
					installedModes.add("JAVA_APPLET");
				}
			}
			if(Configuration.isSAPInstalled() && !filter.contains("sap")) {
				if(Configuration.isSahiSAPExeExist()) {
					installedModes.add("SAP");
				}
			}
			if(Configuration.isMobileInstalled() && !filter.contains("mobile")) {
				if(Configuration.isAndroidModeExist()) {
					installedModes.add("ANDROID");
					installedModes.add("ANDROID_WEBVIEW");
				}

				if(Configuration.isIOSModeExist()) {
					installedModes.add("IOS");
					installedModes.add("IOS_WEBVIEW");
				}
			}
			if(Configuration.isAIAssistEnabled() && !filter.contains("ai assist") &&  Configuration.isAIAssistJarPresent()) {
				installedModes.add("AI_ASSIST");
			}
			return installedModes;
		}catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the name of the first backup folder whose version.txt matches version under
	 * compareVersions, or an empty string when none does; folders without a version file are
	 * skipped.
	 */
	private String getBackupDirFromVersion(String version) {
		try {
			String backupDir = getBackupDirectory();
			File[] files = new File(backupDir).listFiles();
			for(File file:files) {
				try {
					String versionTemp = fetchVersionFromBackupDir(file.getPath());
					if(version != null && VersionUpdater.compareVersions(version, versionTemp) == 0) {
						return file.getName();
					}
				}catch(Exception e) {
					continue;
				}
			}
			return "";
		}catch(Exception e) {
			return "";
		}
	}
}
