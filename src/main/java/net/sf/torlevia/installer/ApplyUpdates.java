/*
 * Applies a downloaded update to an installation directory, or rolls one back, with every setting
 * read from system properties in main. In update mode each mode folder of the updates directory is
 * copied over the installation. Each file about to be overwritten is first saved into a per-mode
 * backup tree, and each newly added file is recorded. That record goes to updates_info.txt in the
 * backup's GENERIC folder, and rollback mode later reads it to delete the added files before
 * copying the backup back. Along the way it patches selected config files, applies line-based
 * instructions from config_updater.txt, backs up flowchart projects and the database file, and
 * finally removes the downloaded files. Static sets and flags hold state for one run, so copy-time
 * backups, config-file backups and the database backup are each made at most once per file, and
 * initializeUserdata must set USERDATA before any path using it is built.
 */
package net.sf.torlevia.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.MD5Hash;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApplyUpdates {
	/**
	 * Relative paths, under the installation directory, of files that did not exist before this
	 * update copied them; filled by addFileToDelList and written out by modifyTextFile(String) as
	 * the filesToDelete line of updates_info.txt.
	 */
	List<String> filesToDel = new ArrayList<String>();
	private static final Logger logger = Logger.getLogger(ApplyUpdates.class.getName());

	/**
	 * Holds paths whose pre-update copy has already been taken, plus source paths of
	 * browser_types.xml files already patched. Checking it keeps the first backup, which holds the
	 * original content, from being overwritten later in the same run, and stops the browser flag
	 * edits from running twice for one source.
	 */
	private static HashSet<String> backupFileSet = new  HashSet<String>();
	/**
	 * Config files already backed up through isConfigFileBackupDone, so a file touched by several
	 * config_updater.txt lines is backed up only before the first edit.
	 */
	private static HashSet<String> configFileSet = new  HashSet<String>();
	/**
	 * Set by the first .sql copy so the database file is backed up once per run, even if that copy
	 * fails.
	 */
	private static boolean dbFileBackupFlag = false;
	private static final String GENERIC_FOLDER = "GENERIC";
	/**
	 * Name of the user data folder; starts as the default and is changed by initializeUserdata to
	 * the last segment of userdataDir, for example "/data/mydata" gives "mydata".
	 */
	private static String USERDATA = "userdata";
	private static final String USERDATADEFAULT = "userdata";

	private static final String FLOWCHARTSDATA = "flowchartsdata";

    private static final String FLOWCHARTS_BACKUP = "flowcharts_bkp";


	/**
	 * Any exception ends the run with a stack trace. With deleteSupportjars true it only deletes
	 * the named jars; otherwise it stops the running server, then either rolls back or applies the
	 * update, and in both cases removes the downloaded files last.
	 */
	public static void main(String[] args) {
		try {
		    ApplyUpdates objSelf = new ApplyUpdates();
		    boolean deleteSupportjars = Boolean.parseBoolean(System.getProperty("deleteSupportjars")); 
		    boolean isSupport = Boolean.parseBoolean(System.getProperty("isSupport"));  
		    String userdata = System.getProperty("userdataDir");
		    String filesToDelete = System.getProperty("filesToDelete");
		    
		    // Must run first, because getFlowchartRoots, renameUserDataFolder and the backup paths
		    // built below all read USERDATA.
		    initializeUserdata(userdata);
	        
		    if (deleteSupportjars) {
	            deleteSupportJars(isSupport, userdata, filesToDelete);
	        } else {
    		    File sahi = new File(System.getProperty("sahiDir"));
    			File updatesFile = new File(System.getProperty("updatesDir"));
    			File backup = new File(System.getProperty("backupDir"));
    			boolean rollback = Boolean.parseBoolean(System.getProperty("rollback"));  
    			File userdataFile = new File(userdata);
    			String dbFileName = System.getProperty("dbFileName");
    			String stopSahiURL = System.getProperty("stopSahiURL");
    			String sahiDir = sahi.getAbsolutePath();
    			String availableModes = System.getProperty("availableModes");
    			// Modes are slash-separated, e.g. "GENERIC/pro" gives two folder names to look for
    			// under the updates directory.
    			String[] availableModesList = availableModes.split("/");
    			String path = Utils.concatPaths(sahi.getPath(), "config", "version.txt");
    			// The second line of config/version.txt is taken as the version installed before
    			// this update; deleteEmailTemplate uses it, and a file with fewer than two lines
    			// ends main through the catch.
    			String sahiInitialVersion = new String(Utils.readFile(path)).split("\n")[1].trim();

    			// Stops the server before files are replaced; a failed request is ignored.
    			objSelf.stopSahi(stopSahiURL);
    			// Flowchart roots are resolved now, from the properties as they are before any
    			// file is copied.
    			List<String> flowchartRoots = getFlowchartRoots(sahiDir);
    			
    			if(rollback) {
    			    // Deletes the files the update added, as listed in updates_info.txt under the
    			    // GENERIC folder of the directory being restored, before the saved files are
    			    // copied back.
    			    objSelf.deleteRollbackFiles(sahi.getPath(), updatesFile.getPath());
    			
        			if(availableModesList != null && availableModesList.length >= 1) {
        			    boolean oldVersionFlag = true;
        			    
        			  // The backup argument has no effect here, because copyFile makes no backups
        			  // when rollback is true.
        			  for (int i=0; i<availableModesList.length; i++) {
        				  String tempPatchPath = Utils.concatPaths(updatesFile.getAbsolutePath(),availableModesList[i]);
        				  File tempPatch = new File(tempPatchPath);
        				  if(tempPatch.exists()) {
        					  oldVersionFlag = false;
        					  objSelf.copyFileOrFolder(tempPatch, sahi,backup,rollback,userdataFile,dbFileName,sahiDir);
        				  }
        			  }
        			  
        			  // When no mode folder exists, the whole directory is copied as a single
        			  // tree.
        			  if(oldVersionFlag) {
        				  objSelf.copyFileOrFolder(updatesFile, sahi,backup,rollback,userdataFile,dbFileName,sahiDir);
        			  }
        			}
        			else {
        			    logger.info("No modes matches");
        			}
    			}
    			else {
    			    Boolean moveSupportJars = Boolean.parseBoolean(System.getProperty("moveSupportJars"));
    			    Boolean isRunningFromProxy = Boolean.parseBoolean(System.getProperty("isRunningFromProxy"));
    			    if(availableModesList != null && availableModesList.length >= 1) {
        			    
    			        // If the user data folder has a custom name, the patch's userdata folder
    			        // is renamed first so its files land in the installed folder.
    			        if(availableModes.contains(GENERIC_FOLDER)) {
        			        if(!USERDATA.equals(USERDATADEFAULT)) {
        			            renameUserDataFolder(updatesFile.getPath());
        			        }
        			      // If the patch contains updates/sahi_updater this launches the external
        			      // updater script and exits the JVM, so the steps after it do not run in
        			      // this process.
        			      objSelf.installUpdaterFiles(sahiDir, updatesFile.getPath(), backup.getPath(), userdataFile.getPath(), dbFileName, availableModes, isRunningFromProxy, stopSahiURL, moveSupportJars);
        			     
        			    }
        			    
        			    // Support jars are moved into the backup before mode folders are copied,
        			    // leaving extlib/support empty.
        			    if(moveSupportJars != null && moveSupportJars) {
        			        objSelf.moveSupportPatch(sahi, backup,rollback,userdataFile);
        			    }
    			        // Each existing mode folder is copied over the installation with its own
    			        // backup tree, e.g. mode GENERIC backs up into <backupDir>/GENERIC.
    			        for (int i=0; i<availableModesList.length; i++) {
    			            String tempPatchPath = Utils.concatPaths(updatesFile.getAbsolutePath(),availableModesList[i]);
        				    File tempPatch = new File(tempPatchPath);
        				    if(tempPatch.exists()) {
        				        String tempBackupPath = Utils.concatPaths(backup.getAbsolutePath(), availableModesList[i]);
    	        			    File tempBackup = new File(tempBackupPath);
        					    objSelf.copyFileOrFolder(tempPatch, sahi,tempBackup,rollback,userdataFile,dbFileName,sahiDir);
        				    }
        			    }
    			        // The version is the last path segment of backupDir: "/x/backup/9.2.0/"
    			        // loses its trailing slash and yields "9.2.0", which matches the
    			        // dotted-number pattern; a segment such as "latest" does not, and
    			        // flowcharts then go under a date folder only.
    			        String backupDir = Utils.makePathOSIndependent(System.getProperty("backupDir"));
    			        if(backupDir.endsWith("/"))
    			            backupDir = backupDir.substring(0, backupDir.length() - 1);
    			        String currentVersion = backupDir.substring(backupDir.lastIndexOf("/")+1);
    			        if (currentVersion.matches("(\\d+\\.)+\\d+")) {
    			            backupFlowchartProjects(flowchartRoots, sahiDir, currentVersion);
    			        } else {
    			            backupFlowchartProjects(flowchartRoots, sahiDir, null);
    			        }

    			    } else {
    			        logger.info("No modes matches");
    			    }
    			    
    			    // Runs after all copies so that files listed in delete_files_temp.txt are
    			    // removed, with copies kept in backup/GENERIC.
    			    objSelf.deleteRedundantFiles(sahi.getPath(), Utils.concatPaths(backup.getAbsolutePath(), GENERIC_FOLDER));
        			objSelf.moveUpdatesFileToGeneric(sahi,backup);
        			// Must follow every copy, since it writes the filesToDel collected during
        			// copying to backup/GENERIC/updates_info.txt, the file rollback reads.
        			objSelf.modifyTextFile(backup.getPath());
        			objSelf.deleteAddonVersionFiles(sahi.getPath());
                    objSelf.deleteEmailTemplate(sahiInitialVersion, userdata, backup.getPath(), sahi.getPath());
        			// Config instructions come from the GENERIC folder of the updates directory,
        			// so this must run before deleteDownloadedFiles removes that directory.
        			objSelf.handleConfigFileOperation(sahiDir, backup.getPath(), Utils.concatPaths(updatesFile.getAbsolutePath(), GENERIC_FOLDER), userdata, availableModesList);
    			}
    			// Runs for both update and rollback; only the update path also removes the
    			// downloaded zip.
    			objSelf.deleteDownloadedFiles(userdataFile, updatesFile, rollback);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For a single file the same backup path serves both as that file's backup and as the main
	 * backup root under which the database copy is placed.
	 */
	public void copyFileOrFolder(File source, File dest,File backup,boolean rollback, File userdata,String dbFileName, String sahiDir) throws IOException {
		if(source.isDirectory()){
			copyFolder(source, dest,backup,rollback,userdata,dbFileName,backup,sahiDir);
		} else{
			ensureParentFolder(dest);
			if (!rollback) {
				ensureParentFolder(backup);
			}
			copyFile(source, dest,backup,rollback,userdata,dbFileName,backup,sahiDir);
		}
	}

	/**
	 * Mirrors source into dest recursively while building a parallel backup tree, e.g.
	 * source/lib/a.jar goes to dest/lib/a.jar with backup backup/lib/a.jar. mainBackup is passed
	 * down unchanged so the database backup lands under the top-level backup folder. A source that
	 * cannot be listed copies nothing.
	 */
	private void copyFolder(File source, File dest,File backup,boolean rollback, File userdata, String dbFileName, File mainBackup, String sahiDir) throws IOException{ 
		if(!dest.exists()){
			dest.mkdirs();
		}
		if (!backup.exists() && !rollback) {
			backup.mkdirs();
		}
		File[] contents = source.listFiles();
		String fileName = null;
		File newFile = null;
		File backupFile = null;
		if(contents != null){
			for (File f : contents) {
				fileName = f.getName();				
				newFile = new File(Utils.concatPaths(dest.getAbsolutePath(), fileName));
				backupFile = new File(Utils.concatPaths(backup.getAbsolutePath(), fileName));
				if(f.isDirectory()){					
					copyFolder(f, newFile, backupFile, rollback, userdata, dbFileName, mainBackup, sahiDir);
				} else {	
					copyFile(f, newFile,backupFile,rollback,userdata,dbFileName,mainBackup,sahiDir);
				}
			}
		}
	}

	/**
	 * When dest exists during an update, the current dest is saved to backup once, some known
	 * config files are patched in place instead of overwritten, device lists under userdata are
	 * left alone, and other files are replaced. A missing dest is recorded as added (update only)
	 * and then copied. Errors are printed and swallowed, so one failed file does not stop the tree
	 * copy.
	 */
	private void copyFile(File source, File dest, File backup, boolean rollback, File userdata, String dbFileName, File mainBackup, String sahiDir) throws IOException {
		try {
			if (dest.exists() && !rollback) {
				// An .sql file in the patch triggers a one-time copy of the database file before
				// anything is replaced.
				if (source.getName().toLowerCase().contains(".sql") && !rollback && dbFileName != null && !dbFileName.trim().isEmpty()) {
					backupDBFile(dest, mainBackup, userdata, dbFileName);
				}
				// Only the first backup of a path is kept, so it holds the pre-update content.
				if(!backupFileSet.contains(backup.getPath())){
					FileUtils.copyFile(dest,backup);
					backupFileSet.add(backup.getPath());
				}
				// This file is edited rather than overwritten: the given line text is deleted
				// wherever it occurs, matched literally because modifyTextFile quotes the search
				// string.
				if(source.toString().contains("passthrough_ws_ssh_domains.txt")){
					modifyTextFile(dest,".*googleapis[.]com.*","");
				}
				else if(source.toString().contains("exclude_inject.txt")){
					// Appends the line only when the file does not already contain it.
					addToTextFile(dest,".*gstatic[.]com/recaptcha/.*/recaptcha.*[.]js");
				}
				else if(source.toString().contains("browser_types.xml")){
					// The source path is recorded so the browser flag edits run once per source
					// file.
					if(backupFileSet.contains(source.toString()))
						return;
					backupFileSet.add(source.toString());
					// Each flag is removed first and then re-added in one block after the marker
					// strings; removing them first keeps flags from piling up, and since each
					// replacement contains its marker, the marker "--enable-npapi --incognito"
					// ends up followed by the four flags exactly once.
					modifyTextFile(dest,"--disable-component-update","");
					modifyTextFile(dest,"--disable-background-networking","");
					modifyTextFile(dest,"--disable-renderer-backgrounding","");
					modifyTextFile(dest,"--disable-backgrounding-occluded-windows","");
					modifyTextFile(dest,"--enable-npapi --incognito","--enable-npapi --incognito --disable-background-networking --disable-component-update --disable-renderer-backgrounding --disable-backgrounding-occluded-windows");
					modifyTextFile(dest,"inprivate","inprivate --disable-background-networking --disable-component-update --disable-renderer-backgrounding --disable-backgrounding-occluded-windows");
				}
				else if (source.toString().contains("donot_download_urls.txt")) {
					addToTextFile(dest,".*threatListUpdates.*");
					addToTextFile(dest,".*chrome-variations\\/seed.*");
					addToTextFile(dest,".*edgedl.*");
					addToTextFile(dest,".*openh264[.]org.*");
				}
				else if(source.toString().contains("userdata") && (source.toString().contains("android_devices.xml") || source.toString().contains("ios_devices.xml"))){
					if(!dest.exists()){
						FileUtils.copyFile(source,dest);
					}
				}
				else {
					FileUtils.copyFile(source,dest);	
				}
			}
			// This block runs for any dest present at this point, including one just copied above,
			// and applies the same name-based handling.
			if(dest.exists()){
				if(!rollback && source.toString().contains("passthrough_ws_ssh_domains.txt") ){
					modifyTextFile(dest,".*googleapis[.]com.*","");
				}
				else if(!rollback && source.toString().contains("exclude_inject.txt")){
					addToTextFile(dest,".*gstatic[.]com/recaptcha/.*/recaptcha.*[.]js");
				}
				else if(!rollback && source.toString().contains("browser_types.xml")){
					if(backupFileSet.contains(source.toString()))
						return;
					backupFileSet.add(source.toString());
					modifyTextFile(dest,"--disable-component-update","");
					modifyTextFile(dest,"--disable-background-networking","");
					modifyTextFile(dest,"--disable-backgrounding-occluded-windows","");
					modifyTextFile(dest,"--enable-npapi --incognito","--enable-npapi --incognito --disable-background-networking --disable-component-update --disable-renderer-backgrounding --disable-backgrounding-occluded-windows");
					modifyTextFile(dest,"inprivate","inprivate --disable-background-networking --disable-component-update --disable-renderer-backgrounding --disable-backgrounding-occluded-windows");
				}
				else if (!rollback && source.toString().contains("donot_download_urls.txt")) {
                    addToTextFile(dest,".*threatListUpdates.*");
                    addToTextFile(dest,".*chrome-variations\\/seed.*");
                    addToTextFile(dest,".*edgedl.*");
                    addToTextFile(dest,".*openh264[.]org.*");
                }
				else if(source.toString().contains("userdata") && (source.toString().contains("android_devices.xml") || source.toString().contains("ios_devices.xml"))){
					if(!dest.exists()){
						FileUtils.copyFile(source,dest);
					}
				}
				else {
					FileUtils.copyFile(source,dest);
				}
			} else{
				// A file that did not exist before the update is recorded so rollback can delete
				// it.
				if(!rollback){
					addFileToDelList(dest.getPath(),sahiDir);
				}
				if (source.getName().toLowerCase().contains(".sql") && !rollback && dbFileName != null && !dbFileName.trim().isEmpty()) {
					backupDBFile(dest, mainBackup, userdata, dbFileName);
				}
				FileUtils.copyFile(source,dest);
			}
			// Shell scripts get rwxr-xr-x on both source and copy.
			if(source !=null && source.getName().toLowerCase().endsWith(".sh")){
				setPermissions(source, dest);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates missing parent folders so the following copy has a directory to write into.
	 */
	private void ensureParentFolder(File file){
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) { //NOSONAR
			parent.mkdirs(); //NOSONAR
		}
	}

	/**
	 * Deletes the tree depth first and returns whether the top directory itself was removed; that
	 * is false if any child could not be deleted or the directory did not exist.
	 */
	public boolean deleteDirectory(File directory) {
		if(directory.exists()){
			File[] files = directory.listFiles();
			if(null!=files){
				for(int i=0; i<files.length; i++) { //NOSONAR
					if(files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						(files[i]).delete();
					}
				}
			}
		}
		return(directory.delete());
	}

	/**
	 * Copies userdata/extlib/support into backup/GENERIC/<USERDATA>/extlib/support, creating each
	 * missing level, then deletes every entry inside the source folder while keeping the folder
	 * itself. Any failure is only logged.
	 */
	private void moveSupportPatch(File sahi, File backup,boolean rollback, File userdata){		
		try {
			String sahiFilePath = Utils.concatPaths(userdata.getPath(), "extlib", "support");
			if(!backup.exists()){
				backup.mkdirs();
			}
			backup = new File(Utils.concatPaths(backup.getAbsolutePath(), GENERIC_FOLDER)); //NOSONAR
			if(!backup.exists()){
				backup.mkdirs();
			}
			backup = new File(Utils.concatPaths(backup.getAbsolutePath(), USERDATA)); //NOSONAR
			if(!backup.exists()){
                backup.mkdirs();
            }
			backup = new File(Utils.concatPaths(backup.getAbsolutePath(), "extlib")); //NOSONAR
			if(!backup.exists()){
                backup.mkdirs();
            }
			backup = new File(Utils.concatPaths(backup.getAbsolutePath(), "support")); //NOSONAR
			if(!backup.exists()){
                backup.mkdirs();
            }
			File sahiFile = new File(sahiFilePath);
			if (sahiFile.exists()) {				
				FileUtils.copyDir(sahiFile, backup);
				File[] files = sahiFile.listFiles();
				if(files != null){
					for(File f : files){
						if(f.exists() && f.isDirectory()){
							Utils.deleteDir(f);
						}else if(f.exists() && f.isFile()){
							Utils.deleteFile(f.getPath());
						}
					}
				}
			}
		} catch (Exception e) {
		    logger.info("Exception in copying supportpatch :"+ e.getMessage());
		}    
	}

	private void backupDBFile(File sahi, File backup, File userdata, String dbFileName) {		
		try {
		    if (!dbFileBackupFlag) {
		        dbFileBackupFlag = true;
    			String backupPath = Utils.concatPaths(backup.getPath(), userdata.getName(), "database"); 
    			File dbFile = new File(dbFileName);
    			String backupFilePath = backupPath + File.separator + dbFile.getName();
    			File backupFile = new File(backupFilePath);
    			File backupDir = new File(backupPath);
    			if (dbFile.exists()) {
        			if(!backupDir.exists()){
        				backupDir.mkdirs();
        			}
    				FileUtils.copyFile(dbFile, backupFile);
    			}
		    }
		} catch (Exception e) {
		    logger.info("Exception in copying dbFile :"+ e.getMessage());
		}
	}

	@SuppressWarnings("unused")
    private void deleteRollbackFiles(String sahiPath, String backupPath) {		
		try {
		    if(Utils.isBlankOrNull(backupPath,true)) return; //NOSONAR
			String infoFilePath = Utils.concatPaths(backupPath, GENERIC_FOLDER, "updates_info.txt"); 
			File file = new File(infoFilePath);
			if (!file.exists()) {
				return;
			}
			byte[] fileData = Utils.readCachedFile(infoFilePath);
			if (fileData == null || fileData.length < 1) {
			    return;
			}
			String[] lines = new String(fileData).split(System.lineSeparator());
			String filesToDelete = lines[0].split("=")[1].trim();
			deleteFiles(sahiPath, filesToDelete, false, null);
			if (lines.length > 1) {
			    String foldersToDelete = lines[1].split("=")[1].trim();
			    deleteFolders(sahiPath, foldersToDelete);
			}
			Utils.deleteFile(infoFilePath);
		} catch (Exception e) {
		    logger.info("Failed to delete files while rollback");
		}    
	}

	/**
	 * Reads <install>/<USERDATA>/temp/delete_files_temp.txt and takes the part after the first '='
	 * as a comma list of relative paths; each listed file is copied into backupDir and then
	 * deleted, and the list file is removed afterwards.
	 */
	private void deleteRedundantFiles(String sahiPath, String backupDir) {		
		if(Utils.isBlankOrNull(sahiPath,true)) return; //NOSONAR
	    String infoFilePath = Utils.concatPaths(sahiPath, USERDATA);
	    infoFilePath = Utils.concatPaths(infoFilePath, "temp", "delete_files_temp.txt"); //NOSONAR
		File file = new File(infoFilePath);
		if (file.exists()) {
    		try {
    		    String filesToDelete = new String(Utils.readCachedFile(infoFilePath)).split("=")[1].trim();
    			deleteFiles(sahiPath, filesToDelete, true, backupDir);
    			Utils.deleteFile(infoFilePath);
    		} catch (Exception e) {
    		    logger.info("Failed to delete files while rollback");
    		}    
		}
	}

	/**
	 * Entries are comma-separated and trimmed, e.g. "a/x.jar, b/y.txt" gives two relative paths
	 * under sahiPath. Missing paths are skipped, and a failure on one entry is logged without
	 * stopping the rest. With backupRequired each file is first copied to the same relative path
	 * under backupDir.
	 */
	private void deleteFiles(String sahiPath, String filesToDelete,boolean backupRequired, String backupDir) {
		if (filesToDelete != null) {
			String[] list = filesToDelete.split(",");
				for (String s : list) {
				    try {
				        String tempFile = sahiPath + File.separator + s.trim(); 
					    File f = new File(tempFile);
					    if (f.exists()) {
					        if(backupRequired) {
                                String tempBkpFile = backupDir + File.separator + s.trim();
                                FileUtils.copyFile(tempFile, tempBkpFile);
                            }
							boolean fileDeleted = Utils.deleteFile(tempFile);
							if (!fileDeleted) {
								logger.info("Failed to delete file " + s);
							} 
					    }
				    } catch (Exception e) {
				        logger.info("Failed to perform delete operation on file " + s);
				    }
			}
		}
	}
	
	/**
	 * Uses the same list format as deleteFiles, but removes only existing directories, with no
	 * backup.
	 */
	private void deleteFolders(String sahiPath, String foldersToDelete) {
	    if (foldersToDelete != null) {
            String[] list = foldersToDelete.split(",");
            for (String s : list) {
                try {
                    String tempFile = sahiPath + File.separator + s.trim();
                    File f = new File(tempFile);
                    if (f.exists() && f.isDirectory()) {
                        Utils.deleteDir(f);
                    }
                } catch (Exception e) {
                    logger.info("Failed to perform delete operation on directory " + s);
                }
            }
	    }
	}

	/**
	 * With sahiDir "/opt/app", the path "/opt/app/lib/a.jar" is stored as "lib/a.jar"; a path
	 * outside sahiDir is stored as given. The delete-list file itself is never recorded, and any
	 * error is ignored.
	 */
	private void addFileToDelList(String path, String sahiDir) {		
		try {
			if(path != null && sahiDir != null){
				// make the path relative to sahiDir and strip leading separators
				if(path.contains(sahiDir))
				for(path = path.replace(sahiDir,""); path != null && (path.startsWith("\\") || path.startsWith("/")); path = path.substring(1)){} //NOSONAR
				if(filesToDel != null && path != null && !path.contains("delete_files_temp.txt"))
					filesToDel.add(path);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates <path>/GENERIC/updates_info.txt and, when files were added, writes "filesToDelete="
	 * followed by the list's toString without brackets, e.g. [lib/a.jar, b.txt] becomes
	 * "lib/a.jar, b.txt"; deleteFiles later splits on commas and trims the spaces.
	 */
	private void modifyTextFile(String path) {		
		try {
			if(path == null || path.isEmpty())
				return;
			String infoFilePath = Utils.concatPaths(path, GENERIC_FOLDER);
			Utils.createDirectory(infoFilePath);
			infoFilePath = Utils.concatPaths(infoFilePath, "updates_info.txt"); //NOSONAR
			Utils.createNewFile(infoFilePath);
			File file = new File(infoFilePath);
			if(file.exists() &&  filesToDel != null && !filesToDel.isEmpty()){
				String fileDeleteList = "filesToDelete="+filesToDel.toString().replaceAll("[\\[\\]]", "");
				Utils.writeFile(fileDeleteList, infoFilePath, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Only an update removes the downloaded zip in userdata/temp/download; the updates directory
	 * is removed in both modes.
	 */
	private void deleteDownloadedFiles(File userdataDir, File updatesFile, boolean rollback) {
		if (!rollback) {
			String tempPath = Utils.concatPaths(userdataDir.getPath(), "temp");
			String downloadFilePath = Utils.concatPaths(tempPath, "download", "sahi_update.zip"); //NOSONAR
			Utils.deleteFile(downloadFilePath);
		}
		Utils.deleteDir(updatesFile);
	}

	/**
	 * Deletes each comma-separated name from userdata/extlib, or from userdata/extlib/support when
	 * isSupport is true; without both arguments it logs and does nothing.
	 */
	private static void deleteSupportJars(boolean isSupport, String userdata, String filesToDelete) {
		if(userdata == null || filesToDelete == null) {
		    logger.info("userdata and filesToDelete are mandatory parameters and can't be null");
		    return;
		}
		String folderpath = Utils.concatPaths(userdata, "extlib");
		if(isSupport) {
			folderpath = Utils.concatPaths(folderpath, "support"); //NOSONAR
		}
		String[] files = filesToDelete.split(",");
		for(String file: files) {
			String filepath = Utils.concatPaths(folderpath, file);
			Utils.deleteFile(filepath);
		} 
	}

	/**
	 * Opening and closing the stream sends the request that asks the server to stop. A null or
	 * malformed URL, or a server that is already down, is ignored.
	 */
	private void stopSahi(String stopSahiURL) {
		try {
		    URL url = new URL(stopSahiURL);
			InputStream s = url.openStream();
			s.close();
		} catch (Exception e) {
			//failed to stop sahi
		}
	}

    /**
     * Sets mode 755 (owner rwx, group and others r-x) on both files; where the file system has no
     * POSIX attributes the exception is swallowed.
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
            Files.setPosixFilePermissions(source.toPath(), perms);
            Files.setPosixFilePermissions(dest.toPath(), perms);
        } catch (Exception e) {
        }
    }
    
    /**
     * Acts only when the patch carries GENERIC/updates/sahi_updater: copies it into the
     * installation with backup, removes it from the updates directory, then hands over to
     * installUpdates. Failures are logged and main carries on.
     */
    private void installUpdaterFiles(String sahiDir, String updatesDir, String backupDir,    String userdataDir, String dbFileName, String availableModes, boolean isRunningFromProxy, String stopServerURL, boolean moveSupportJars) {
        try {
            String folderpath = File.separator + "updates" + File.separator + "sahi_updater";
            String updatesFolder =  updatesDir + File.separator + GENERIC_FOLDER + folderpath;
            File updates = new File(updatesFolder);
            if (updates.exists()) {
                String sahiFolder =  sahiDir + folderpath;
                String backupFolder = backupDir + File.separator + GENERIC_FOLDER + folderpath;
                Utils.createDirectory(sahiFolder);
                Utils.createDirectory(backupFolder);
                copyFileOrFolder(new File(updatesFolder), new File(sahiFolder), new File(backupFolder), false, new File(
                        userdataDir), dbFileName, sahiDir);
                Utils.deleteDir(updates);
                installUpdates(sahiDir, updatesDir, backupDir, userdataDir, dbFileName, availableModes, isRunningFromProxy,
                        stopServerURL, moveSupportJars);
            }
        } catch (Exception e) {
            logger.info("Failed to copy updater files");
        }
     
    }

    @SuppressWarnings("deprecation")
    private void installUpdates(String sahiDir, String updatesDir, String backupDir,  String userdataDir, String dbFileName, String availableModes,boolean isRunningFromProxy, String stopServerURL, boolean moveSupportJars) {
        try {
            boolean isRollback = false;

            String directorypath = Utils.concatPaths(sahiDir, "updates", "sahi_updater");
            sahiDir = sahiDir+File.separator;
            if (Utils.isWindows()) {
                directorypath = Utils.concatPaths(directorypath, "sahi_updater.bat");
                dbFileName = Utils.isBlankOrNull(dbFileName) ? " " : dbFileName;
                availableModes = Utils.isBlankOrNull(availableModes) ? " " : availableModes;
                String[] command = { "cmd", "/c", "start", directorypath, sahiDir, updatesDir, backupDir,String.valueOf(isRollback), userdataDir, dbFileName, availableModes, String.valueOf(isRunningFromProxy), stopServerURL, String.valueOf(moveSupportJars), "false" };
                Utils.executeCommand(command);
            } else {
                directorypath = Utils.concatPaths(directorypath, "sahi_updater.sh");
                backupDir = backupDir.replace("\\","/");
                String[] command = { directorypath,sahiDir, updatesDir, backupDir,String.valueOf(isRollback), userdataDir, dbFileName, availableModes, String.valueOf(isRunningFromProxy), stopServerURL, String.valueOf(Utils.isMac()) , String.valueOf(moveSupportJars) , "false" };
                Utils.executeCommand(command);
            }
            Thread.sleep(20000);
            System.exit(0);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.info("Failed to install updates");
        }
    }
    
    @SuppressWarnings({ "unused", "rawtypes" })
    private void handleConfigFileOperation(String sahiDir, String backupDir, String updatesDir, String userdata, String[] availableModesList) {
        try {
            String userdataDir = Utils.concatPaths(updatesDir, USERDATA);
            String configUpdaterFilePath = configUpdaterFilePath(userdataDir);
            
            if(Utils.isBlankOrNull(configUpdaterFilePath)) return;
            backupDir = Utils.concatPaths(backupDir, GENERIC_FOLDER);
            Utils.createDirectory(backupDir);
            String data  = Utils.readFileAsString(configUpdaterFilePath);

            if(!Utils.isBlankOrNull(data)) {
                String[] dataArr = data.split("\n");
            
                for(String s : dataArr) {
                    updateConfigFiles(sahiDir, s, backupDir, userdata,availableModesList);
                }
            }
            Utils.deleteFile(configUpdaterFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @SuppressWarnings({ "rawtypes", "unused" })
    private void updateConfigFiles(String sahiDir, String data, String backupDir, String userdata, String[] availableModesList) {
        try {
            if(Utils.isBlankOrNull(data)) return;
            String[] arr = data.split("__SAHIDELIMITER__");
            String fileName =  arr[0];
            
            // With a custom userdata folder name, the first "userdata" in the path is replaced by
            // that name.
            if(!Utils.isBlankOrNull(fileName) && fileName.contains("userdata")) {
                if(!"userdata".equals(USERDATA)) {
                    // quoteReplacement keeps any '$' or '\' in the folder name literal.
                    fileName = fileName.replaceFirst("userdata", Matcher.quoteReplacement(USERDATA));
                }
            }
            String systemConfig = arr[1];
            String addonRestriction = arr[2];
            
            // The same relative path is reused under backupDir for the backup copy.
            File file = new File(sahiDir+File.separator+fileName);
            String backupFile = Utils.concatPaths(backupDir, fileName);
            
            if(!checkConfigFileCondition(systemConfig)){
                return;
            } else if(!Utils.isBlankOrNull(addonRestriction) && !Arrays.asList(availableModesList).contains(addonRestriction)){
                return;
            }
            String operation = arr[3];
            String filepath = file.getPath();
            // Instructions for browser_types.xml edit the copy in the user data config folder, not
            // the file under the installation path.
            if(filepath.endsWith("browser_types.xml")){
                String browserName = arr[4];
                if(!Utils.isBlankOrNull(browserName)){
                    String browserXmlFile = getBrowserXmlFile(userdata);
                    browserName = browserName.toLowerCase();
                    if(operation.equalsIgnoreCase("modify")){
                        // For modify, arr[5] is the child node, arr[6] the regex to replace and
                        // arr[7] the replacement; for other operations arr[6] is appended to that
                        // node's text.
                        updateBrowserXML(browserXmlFile, browserName, operation, arr[5], arr[6], arr[7]);
                    }else{
                        updateBrowserXML(browserXmlFile, browserName, operation, arr[5], arr[6], null);
                    }
                }
                return;
            }else if(filepath.endsWith("properties")) {
                String key = arr[4];
                String value = arr[5];
                modifyPropertyFile(filepath, key, value,backupFile);
                return;
            }
            
            if(operation.equalsIgnoreCase("add")){
                modifyTextFile(filepath, arr[4], backupFile);
                return;
            }
            if(operation.equalsIgnoreCase("modify")){
                modifyTextFile(filepath, arr[4], arr[5], backupFile);
            }       
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Backs up dest before its first edit this run, then replaces text through the File overload.
     */
    private void modifyTextFile(String dest,String search,String replacement, String backupFile) {
        try {
            File file = new File(dest);
            if(file.exists()){
                if(!isConfigFileBackupDone(dest)){
                    Utils.createNewFile(backupFile);
                    FileUtils.copyFile(dest,backupFile);
                }
                modifyTextFile(file,search,replacement);
            }
        }catch (Exception e) {
            logger.info("Failed to update config file.");
        }
    }
    
    /**
     * Appends string on a new line when it is absent, taking the backup only when a change is
     * about to be made; the file is rewritten either way.
     */
    private void modifyTextFile(String dest, String string, String backupFile) {
        try {
            File file = new File(dest);
            if(file.exists()){
                String text =  Utils.readFileAsString(dest);
                if(!text.contains(string)){
                    if(!isConfigFileBackupDone(dest)){
                        Utils.createNewFile(backupFile);
                        FileUtils.copyFile(dest,backupFile);
                    }
                    text = text + "\n"+string;
                }
                Utils.writeFile(text, dest, true);
            }           
        }catch (Exception e) {
            logger.info("Failed to update config file.");
        }
        
    }

    /**
     * Backs up the file before its first change this run, then sets key to value through
     * Utils.writePropertyKeyValue.
     */
    private void modifyPropertyFile(String dest, String key, String value, String backupFile) {
        try {
            File file = new File(dest);
            if(file.exists()){
                if(!isConfigFileBackupDone(dest)){
                    Utils.createNewFile(backupFile);
                    FileUtils.copyFile(dest,backupFile);
                }
                Utils.writePropertyKeyValue(dest, key, value, false);
            }           
        }catch (Exception e) {
            logger.info("Failed to update property file.");
        }
    }

    /**
     * Returns the instruction file path only if the file exists, otherwise null, which
     * handleConfigFileOperation treats as nothing to do.
     */
    private String configUpdaterFilePath(String userdataDir) {
        try {
            String filepath = userdataDir + File.separator + "temp" + File.separator + "config_updater.txt";
            File file = new File(filepath);
            if (!file.exists()) {
                return null;
            }
            return filepath;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces every literal occurrence of search, because the search string is quoted, and turns
     * escaped "\n" sequences in the replacement into real newlines. A blank replacement always
     * applies, which deletes search; a non-blank one is skipped when the text already contains it,
     * so running the same edit twice changes nothing.
     */
    private void modifyTextFile(File dest, String search, String replacement) {
        try {
            if(dest.exists()){
                String text =  Utils.readFileAsString(dest);
                replacement = Utils.isBlankOrNull(replacement)? replacement:replacement.replace("\\n", "\n");
                if(Utils.isBlankOrNull(replacement) || !(text.contains(replacement))){
                    text = text.replaceAll(Pattern.quote(search), Matcher.quoteReplacement(replacement));
                    Utils.writeFile(text, dest.toString(), true);
                }
            }   
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Appends string on a new line if it is not already in the text; the file is rewritten even
     * when unchanged.
     */
    private void addToTextFile(File dest, String string) {
        try {
            if(dest.exists()){
                String text =  Utils.readFileAsString(dest);
                if(!text.contains(string)){
                    text = text + "\n"+string;
                }
                Utils.writeFile(text, dest.toString(), true);
            }           
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the platform token used in config instructions: "win_64" or "win_32" by JVM data
     * model, "linux", "mac", or null when none matches.
     */
    private String getSystemConfig() {
        try {
            String result = "";
            if (Utils.isWindows()) {
                result += "win_";
                if (System.getProperty("sun.arch.data.model").equals("64")) {
                    return result += "64";
                } else if (System.getProperty("sun.arch.data.model").equals("32")) {
                    return result += "32";
                }
                return null;
            } else if (Utils.isLinux()) {
                return "linux";
            } else if (Utils.isMac()) {
                return "mac";
            }
            return null;
        } catch (Exception e) {
            logger.info("Failed to get system configuration");
            return null;
        }
    }
    
    /**
     * A substring test on the lower-cased list, e.g. "win_64,linux" matches on 64-bit Windows and
     * on Linux but not on a Mac.
     */
    private boolean checkConfigFileCondition(String systemConfig) {
        systemConfig = systemConfig.toLowerCase();
        if(systemConfig.contains(getSystemConfig())) return true;
        return false;
    }
    
    @SuppressWarnings({ "unused" })
    private boolean updateBrowserXML(String browserXmlFile, String browser, String operation, String node, String input, String replacement) {
        try {
            if(Utils.isBlankOrNull(browserXmlFile)) {
                return false;
            }
            File file = new File(browserXmlFile);
            if (file.exists()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder parser = factory.newDocumentBuilder();
                Document document = parser.parse(file);
                Element root = document.getDocumentElement();
                NodeList childNodes = root.getElementsByTagName("browserType");
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Element el = (Element) childNodes.item(i);
                    String name = getValueFromXMLNode("name", el);
                    if(!Utils.isBlankOrNull(name) && name.toLowerCase().contains(browser.toLowerCase())){
                        String nodeValue = getValueFromXMLNode(node, el);
                        if(operation.equalsIgnoreCase("modify")) {
                            if(replacement != null && nodeValue.contains(replacement)) return false;
                            nodeValue = nodeValue.replaceAll(input, replacement);
                        }else{
                            nodeValue = nodeValue + input;
                        }
                        el.getElementsByTagName(node).item(0).getFirstChild().setNodeValue(nodeValue);
                    }
                }
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(document);
                StreamResult result = new StreamResult(new File(browserXmlFile));
                transformer.transform(source, result);
            }
            return false;
        }catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Text of the named child with line breaks removed and trimmed; null stays null.
     */
    private String getValueFromXMLNode(String name,Element xmlEl){
        String value = XMLUtils.getTextFromXMLNode(name, xmlEl);
        return value==null?value:Utils.removeLineBreaks(value).trim();
    }
    
    /**
     * If both backup/GENERIC and backup/updates exist, moves the latter into
     * backup/GENERIC/updates. The copy runs with rollback true, so no backups are made and nothing
     * is added to the delete list, and the original folder is then deleted.
     */
    private void moveUpdatesFileToGeneric(File sahi, File backup){
        try {
            String backupDir = backup.getAbsolutePath();
            String genericDir = Utils.concatPaths(backupDir, GENERIC_FOLDER);
            String updatesDir = Utils.concatPaths(backupDir, "updates");
            
            File genericFile = new File(genericDir);
            File updatesFile = new File(updatesDir);
            if(genericFile.exists() && updatesFile.exists()){
                String genericUpdate = Utils.concatPaths(genericDir, "updates");
                copyFileOrFolder(updatesFile,new File(genericUpdate),new File(" "),true,null,null,sahi.getAbsolutePath());
                Utils.deleteDir(updatesDir);
            }     
        }catch (Exception e) {
            logger.info("Failed to move updates directory.");
        }
    }

    /**
     * Returns false the first time a path is seen and records it, true afterwards; callers back up
     * only on the false result.
     */
    public boolean isConfigFileBackupDone(String file){
        if(configFileSet.contains(file)){
            return true;
        }
        configFileSet.add(file);
        return false;
    }

    /**
     * Path of browser_types.xml in the config folder of the given user data directory.
     */
    public String getBrowserXmlFile(String userDataDir){
        try {
            
            return Utils.concatPaths(userDataDir, "config", "browser_types.xml");
               
        }catch (Exception e) {
            return null;
        }
        
    }

    /**
     * Deletes <userdata>/browser/<browserProfiles>, first copying it to
     * backup/GENERIC/<USERDATA>/browser/ff when a backup folder is given; failures are logged.
     */
    private void deleteProfiles(String sahiPath, String userdata, String backupDir, String browserProfiles){        
        try {
            String profilePath = Utils.concatPaths(userdata, "browser", browserProfiles);
            File file = new File(profilePath);
            if(file.exists()){
                if(!Utils.isBlankOrNull(backupDir)){
                    String backupFile = backupDir + File.separator + GENERIC_FOLDER + File.separator + USERDATA + File.separator + "browser" + File.separator + "ff";
                    FileUtils.copyDir(profilePath,backupFile);
                }
                Utils.deleteDir(file);
            }
        }catch (Exception e) {
            logger.info("Failed to delete profile");
        }
    }

    /**
     * Acts only when the installed version is one of the listed ones. The user data template is
     * deleted, after a backup, only if its hash shows it unchanged; the copy under
     * config/userdata_template is deleted, after a backup, whenever it exists. The two parts have
     * separate try blocks so a failure in the first does not skip the second.
     */
    private void deleteEmailTemplate(String sahiVersion, String userdata, String backupDir, String sahiPath){
        String[] versions = {"9.0.0","9.0.1","9.0.2","9.1.0","9.1.1","9.1.2","9.2.0"};
        if(!Arrays.asList(versions).contains(sahiVersion)){
            return;
        }
        try {
            String emailTemplateFilePath = Utils.concatPaths(userdata,"config","email_template.xsl");
            File file = new File(emailTemplateFilePath);
            if(file.exists()){
                if(!hasUserModifiedEmailTemplate(file,sahiVersion)){
                    if(!Utils.isBlankOrNull(backupDir)){
                        String backupFile = backupDir + File.separator + GENERIC_FOLDER + File.separator + USERDATA + File.separator + "config" + File.separator + "email_template.xsl";
                        FileUtils.copyFile(emailTemplateFilePath,backupFile);
                    }
                    Utils.deleteFile(emailTemplateFilePath);
                } 
            }
        }catch (Exception e) {
            logger.info("Error while deleting email template." + e.getMessage());
            e.printStackTrace();
        }
        try {
            String emailTemplateFolderPath = Utils.concatPaths(sahiPath, "config", "userdata_template");
            String emailTemplateFilePath = Utils.concatPaths(emailTemplateFolderPath, "email_template.xsl");
            File file = new File(emailTemplateFilePath);
            if(file.exists()){
                if(!Utils.isBlankOrNull(backupDir)){
                    String backupFile = backupDir + File.separator + GENERIC_FOLDER + File.separator + "config" + File.separator + "userdata_template" + File.separator + "email_template.xsl";
                    FileUtils.copyFile(emailTemplateFilePath,backupFile);
                }
                Utils.deleteFile(emailTemplateFilePath);
            }
        }catch (Exception e) {
            logger.info("Error while deleting email template in userdata template." + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Treats the template as modified when its MD5 differs from the value expected for the version
     * group (one value for 9.2.0, one for 9.1.2, one shared by 9.0.0 through 9.1.1), or when the
     * file could not be read, so an unreadable file is kept.
     */
    private boolean hasUserModifiedEmailTemplate(File file, String sahiVersion) {
        String md5_in_v900 = "6ff101b01ed1e77f77888a61a71db057";
        String md5_in_v912 = "f3e4b7aad4de4c3aa0de18c4356510a2";
        String md5_in_v920 = "b62a334a35e6d65031e473b6e7397dec";
        String md5_of_file = "";
        try {
            md5_of_file = MD5Hash.getMD5Hex(Utils.readFileAsString(file));
        }catch (Exception e) {
            md5_of_file = "";
            logger.info("Exception while reading email template. " +e.getMessage());
        }
        if(md5_of_file.isEmpty()){
            return true;
        }
        if((sahiVersion.equals("9.2.0") && (!md5_of_file.equals(md5_in_v920)))
        || (sahiVersion.equals("9.1.2") && (!md5_of_file.equals(md5_in_v912)))
        || ((sahiVersion.equals("9.0.0") ||sahiVersion.equals("9.0.1")|| sahiVersion.equals("9.0.2")|| sahiVersion.equals("9.1.0")|| sahiVersion.equals("9.1.1")) && (!md5_of_file.equals(md5_in_v900)))){
            return true;
        }
        return false;
    }

    /**
     * Sets USERDATA from the final segment of the path unless it is blank or equals "userdata"
     * ignoring case; a null path throws inside and is only logged, leaving the default.
     */
    private static void initializeUserdata(String userdata) {
        try {
            File userdataFile = new File(userdata);
            String userdataFolderName = userdataFile.getName();
            if(!Utils.isBlankOrNull(userdataFolderName) && !userdataFolderName.equalsIgnoreCase(USERDATADEFAULT)) {
                USERDATA = userdataFolderName;
            }
        }
        catch (Exception e) {
            logger.info("Failed to initialize userdata directory");
        }
    }

    /**
     * Renames <installedPath>/GENERIC/userdata to the custom USERDATA name so patch files target
     * the installed folder; the outcome is printed, not returned.
     */
    private static void renameUserDataFolder(String installedPath) {
        try{
            String folderInitialPath = installedPath + File.separator + GENERIC_FOLDER + File.separator;
            File sourceFile = new File(folderInitialPath+USERDATADEFAULT);
            File destFile = new File(folderInitialPath+USERDATA);

            if(sourceFile.renameTo(destFile)){
                System.out.println("Directory renamed successfully");
            }else{
                System.out.println("Failed to rename directory");
            }
        }
        catch(Exception e)
        {
            logger.info("Failed to rename userdata directory");
        }
    }

    /**
     * Deletes fixed addon_version_info.properties files from config and from the listed backup
     * folders, all relative to the installation; missing ones are skipped by deleteFiles.
     */
    private void deleteAddonVersionFiles(String sahiPath) {
        String files = "config/addon_version_info.properties,backup/pro/9.1.2/GENERIC/config/addon_version_info.properties,backup/pro/9.1.1/GENERIC/config/addon_version_info.properties,backup/pro/9.1.0/GENERIC/config/addon_version_info.properties,backup/pro/9.0.2/GENERIC/config/addon_version_info.properties,backup/pro/9.0.1/GENERIC/config/addon_version_info.properties,backup/runner/9.1.2/GENERIC/config/addon_version_info.properties,backup/runner/9.1.1/GENERIC/config/addon_version_info.properties,backup/runner/9.1.0/GENERIC/config/addon_version_info.properties,backup/runner/9.0.2/GENERIC/config/addon_version_info.properties,backup/runner/9.0.1/GENERIC/config/addon_version_info.properties";
        deleteFiles(sahiPath, files, false, null);
    }

    /**
     * Reads scripts.dir from <install>/<USERDATA>/config/userdata.properties, using "scripts" on
     * IOException, and splits it on ';'. Each entry maps to the absolute path of its
     * flowchartsdata subfolder with a trailing separator, e.g. "scripts;extra" gives
     * <install>/<USERDATA>/scripts/flowchartsdata/ and .../extra/flowchartsdata/. Only existing
     * folders are returned.
     */
    private static List<String> getFlowchartRoots(String sahiDir) {
        String scriptDirs = "";
        try{
            scriptDirs = Utils
                .getPropertyValue("scripts.dir", Utils.concatPaths(sahiDir, USERDATA, "config/userdata.properties"));
        } catch (IOException e) {
            scriptDirs = "scripts";
        }
        List<String> scriptDirList = new ArrayList<>();
        String[] propertyArray = scriptDirs
            .split(";");
        for (int i = 0; i < propertyArray.length; ++i) {
            String prop = Utils.getAbsolutePath(Utils.concatPaths(
                    Utils.concatPaths(sahiDir, USERDATA, propertyArray[i]), FLOWCHARTSDATA))+File.separator;
            prop = Utils.makePathOSIndependent(prop);
            propertyArray[i] = prop;
            if(new File(prop).exists()){
                scriptDirList.add(prop);
            }
        }
        return scriptDirList;
    }

    /**
     * A folder counts as a flowchart project only if it holds a regular file named
     * flowcharts_project.json.
     */
    private static boolean checkFlowchartProject(File project){
        File projectJson = new File(Utils.concatPaths(project.getAbsolutePath(), "flowcharts_project.json"));
        return projectJson.exists() && projectJson.isFile();
    }

    /**
     * Resolves the relative backup path against the installation directory, creates it if needed
     * and returns its absolute form.
     */
    private static String createFlowchartsBackupDir(String backupDirPath, String sahiDir) throws IOException {
        backupDirPath = Utils.makePathOSIndependent(Utils.concatPaths(sahiDir, backupDirPath));
        File backupDir = new File(backupDirPath);
        if(!backupDir.exists()) {
            backupDir.mkdirs();
        }
        return backupDir.getAbsolutePath();
    }

    /**
     * Creates a unique folder for one scripts directory, then its flowchartsdata subfolder, and
     * returns the latter's absolute path or "" on failure. On a name clash the next attempt nests
     * inside the clashing folder with a counter suffix: with name "scripts", if B/scripts exists
     * it tries B/scripts/scripts2, then B/scripts/scripts2/scripts3.
     */
    private static String createBackupScriptsDir(String backupDirPath, String scriptDirName){
        backupDirPath = Utils.concatPaths(backupDirPath, scriptDirName);
        boolean created = false;
        int incr = 2;
        File f = new File(backupDirPath);
        while(!created){
            f = new File(backupDirPath);
            if(f.exists()){
                backupDirPath = Utils.concatPaths(backupDirPath, scriptDirName+incr);
                incr++;
            }else{
                boolean dirCreated = f.mkdirs();
                if (dirCreated) {
                    created = true;
                    // A folder created only once the counter has reached 20 is reported as a
                    // failure.
                    if(incr >= 20){
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }
        backupDirPath = Utils.concatPaths(backupDirPath, FLOWCHARTSDATA);
        f = new File(backupDirPath);
        // mkdir also returns false if flowchartsdata already exists, which yields "" as well.
        created = f.mkdir();
        if(!created){
            return "";
        }
        return f.getAbsolutePath();
    }

    /**
     * Creates <backupDir>/<project name> and copies the project into it when the project has any
     * entries.
     */
    private static void backupFlowchartProject(File project, String backupDir) throws IOException{
        File[] contents = project.listFiles();
        File projectBackup = new File(Utils.makePathOSIndependent(Utils.concatPaths(backupDir, project.getName())));
        projectBackup.mkdir();
        if(contents != null && contents.length > 0){
            FileUtils.copyDir(project, projectBackup);
        }
    }

    /**
     * Deletes the project's own temp subfolder before the backup, so it is removed from the live
     * project as well as left out of the copy.
     */
    private static void removeProjectTempDir(File project) throws IOException{
        if(project != null && project.exists() && project.isDirectory()){
            List<File> temp = Arrays.stream(project.listFiles())
                .filter(f -> f.getName().equals("temp")).collect(Collectors.toList());
            if(!temp.isEmpty()){
                Utils.deleteDir(temp.get(0));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void backupFlowchartProjects(List<String> flowchartDirs, String sahiDir, String currentVersion) {
        // Only the date is used, so two runs on the same day share the dated folder, and
        // createBackupScriptsDir then gives the scripts folders numbered names.
        String timestamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String backupDir = "backup/" + FLOWCHARTS_BACKUP + "/";
        if (currentVersion != null) {
            backupDir = backupDir + currentVersion+ "/";
        }
        backupDir = backupDir + timestamp;
        try {
            backupDir = createFlowchartsBackupDir(backupDir, sahiDir);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error while creating flowcharts backup directory.");
            e.printStackTrace();
            return;
        }
        for(String fcDirPath: flowchartDirs){
            File fcDir = new File(fcDirPath);
            if(fcDir.exists() && fcDir.isDirectory()){
                String backupScriptsDir = createBackupScriptsDir(backupDir, fcDir.getParentFile().getName());
                if(backupScriptsDir.isEmpty()){
                    logger.log(Level.SEVERE, "Error while backing up flowcharts from " + fcDir.getParentFile().getName() + ": Could not create backup subfolder.");
                    continue;
                }
                File[] projectDirs = fcDir.listFiles();
                for(File project : projectDirs){
                    if(checkFlowchartProject(project)){
                        try {
                            removeProjectTempDir(project);
                            backupFlowchartProject(project, backupScriptsDir);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "Unable to back up flowcharts project '" + fcDir.getName() + "' from " + fcDirPath);
                            e.printStackTrace();
                        }

                    }
                }
            }
        }

    }
}
