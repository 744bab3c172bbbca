/*
 * Keeps a database index of script and scenario files current and answers editor lookups from it.
 * parseAll and parseFolder walk folders recursively and compare each file's modification time with
 * the FILE_METADATA table. For each changed file they record the new time and hand it to a fixed
 * thread pool, which builds a PersistentMetadata through getInstance and calls parse on it. parse
 * sends a single path either to the folder walk or to a one-file check. The lookup methods return
 * empty collections when editor metadata is disabled and otherwise delegate to PersistentMetadata,
 * with getARValue and getARValues filtering the rows themselves.
 */
package in.co.torlevia.metadata;

import in.co.torlevia.datastore.MetaDataDB;
import in.co.torlevia.datastore.SQLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.record.CSVAccessorRepository;
import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.util.Utils;

public class Metadata {
	private static final Logger logger = Logger.getLogger(Metadata.class.getCanonicalName());

	/**
	 * Set for the duration of parseAll so that a second parseAll made while one is running returns
	 * at once; parseFolder(String) and parse do not consult it.
	 */
	private static boolean isParsing = false;

	private static MetaDataDB metaDataDB;

	static {
		// Obtained once at class load; every FILE_METADATA read and write in this class goes
		// through this one handle.
		metaDataDB = MetaDataDB.getInstance();
	}

	/**
	 * With recreateAll the three metadata tables are emptied, so every file's stored time becomes
	 * missing (0) and every file is reparsed; otherwise stale entries are purged and stored times
	 * kept, so only files newer than their stored time are reparsed.
	 */
	public static void parseAll(boolean recreateAll) {
		if (isParsing) {
			logger.info("Parsing is already in progress. Ignoring this call.");
			return;
		}
		isParsing = true;
		long startTime = System.currentTimeMillis();
		if (recreateAll) {
			cleanMetadata();
		} else {
			purge();
		}
		final String[] scriptRoots = Configuration.getScriptRoots();
		// One pool is shared by all roots, so files from different roots are parsed concurrently.
		final ExecutorService pool = Executors.newFixedThreadPool(Configuration.getThreadCountForMetadataLoading());
		for (int i = 0; i < scriptRoots.length; i++) {
			parseFolder(pool, scriptRoots[i]);
		}
		// shutdown stops new submissions; the loop below waits until every queued parse has
		// finished before the flag is cleared and the elapsed milliseconds are logged.
		pool.shutdown();
		while (!pool.isTerminated()) {
		}
		isParsing = false;
		logger.fine("Metadata loaded in: " + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Same walk as parseAll for one folder with its own pool, but with no purge and no reentry
	 * guard; it returns at once when editor metadata is disabled and prints the timing to standard
	 * output.
	 */
	public static void parseFolder(String folder) {
		if (!Configuration.isEditorMetadataEnabled()) return;
		long startTime = System.currentTimeMillis();
		final ExecutorService pool = Executors.newFixedThreadPool(Configuration.getThreadCountForMetadataLoading());
		parseFolder(pool, folder);
		pool.shutdown();
		while (!pool.isTerminated()) {
		}
		System.out.println("Metadata loaded in: " + (System.currentTimeMillis() - startTime));
	}

	/**
	 * The stored-time map is reloaded from the database at each directory level of the recursion,
	 * before that directory's files are checked.
	 */
	private static void parseFolder(ExecutorService pool, String rootPath) {
		final File folder = new File(rootPath);
		if (!folder.exists())
			return;
		File[] listOfFiles = folder.listFiles();

		HashMap<String, Long> allLastModifiedFromDB;
		allLastModifiedFromDB = getAllLastModifiedFromDB();
		for (File file : listOfFiles) {
			String filePath = Utils.getAbsolutePath(file, true);
			final String ignorePattern = Configuration.getIgnorableFilesPatternForScriptsMetaData();
			// The ignore regex is checked before the file/directory split, so a matching
			// directory's whole subtree is skipped.
			if (ignorePattern != null && filePath.matches(ignorePattern)) continue;
			boolean isFlowchartsPattern = false;
			// Flowchart files are excluded only from the file branch; a flowchart directory still
			// falls through to the recursion below.
			if (isFlowchartsIgnorable(filePath)) {
				isFlowchartsPattern = true;
			}
			if (file.isFile() && !isFlowchartsPattern) {
				try {
					String fileName = file.getName();
					// Only names ScriptHelper accepts as script files are considered, and the demo
					// long.sah path is always skipped.
					if (!filePath.endsWith("userdata/scripts/demo/long.sah") && ScriptHelper.isSahiScriptFile(fileName)) {
						Long longObj = allLastModifiedFromDB.get(filePath);
						// A path missing from the table counts as time 0, so any positive disk
						// time triggers a parse; e.g. stored 1000, disk 1500 reparses, while disk
						// 1000 is skipped.
						long cachedLastModifiedDB = longObj == null ? 0 : longObj;
						long lastModified = file.lastModified();
						if (lastModified > cachedLastModifiedDB) {
							// The new time is written before the task is queued, so a parse that
							// later fails still leaves the file marked current until it changes
							// again.
							updateLastModified(filePath, lastModified);
							final String finalFilePath = filePath;
							pool.submit(new Runnable() {
								public void run() {
									try {
										// force is true because the time comparison has already
										// been done in this loop.
										parseFile(finalFilePath, true);
									} catch (Exception e) {
										// A failure is reported for that file only; the other
										// queued tasks keep running.
										System.out.println("Failed to insert metadata for: " + finalFilePath);
									}
								}
							});
						}
					}
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			} else if (file.isDirectory()) {
				parseFolder(pool, file.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns true for paths containing "flowchartsdata" unless a directory segment equals the
	 * custom-functions directory name. E.g. ".../flowchartsdata/x/<customDir>/f.sah" gives false
	 * and is parsed, while ".../flowchartsdata/x/f.sah" gives true and is skipped. The regex needs
	 * a forward slash on both sides of the name.
	 */
	private static boolean isFlowchartsIgnorable(String filePath) {
		if (filePath.contains("flowchartsdata")) {
			final String customFnsDir = Utils.getFlowchartsCustomFnsDirName();
			String regex = ".*\\/" + customFnsDir + "\\/.*";
			if (filePath.matches(regex)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Without force, the disk time is compared with the stored time (0 if missing): the method
	 * returns when the file is not newer, and otherwise records the new time before parsing on the
	 * calling thread.
	 */
	private static void parseFile(String filePath, boolean force) {
		if (!force) {
			long lastModified = new File(filePath).lastModified();
			if (lastModified <= getLastModifiedFromDB(filePath)) {
				return;
			} else {
				updateLastModified(filePath, lastModified);
			}
		}
		PersistentMetadata metadata = getInstance(filePath);
		metadata.parse();
	}

	/**
	 * The path is made OS-independent before the existence check; a missing path returns silently,
	 * and a directory goes through the public parseFolder, which waits for its own pool.
	 */
	public static void parse(String filePath) {
		if (!Configuration.isEditorMetadataEnabled()) return;
		filePath = Utils.makePathOSIndependent(filePath);
		File file = new File(filePath);
		if(!file.exists()) return;
		if (file.isDirectory()) {
			parseFolder(filePath);
		} else {
			parseFile(filePath, false);
		}
	}

	/**
	 * Paths ending in .s.csv, .xls or .xlsx, compared case-sensitively, become ScenarioMetadata;
	 * every other path, including .sah, becomes SahiScriptMetadata.
	 */
	public static PersistentMetadata getInstance (String filePath) {
		if (filePath.endsWith(".s.csv") || filePath.endsWith(".xls") || filePath.endsWith(".xlsx")){
			return new ScenarioMetadata(filePath);
		}
		else {
			return new SahiScriptMetadata(filePath);
		}
	}

	public static ArrayList<ArrayList<String>> getAllFunctionDefinitions() {
		if (!Configuration.isEditorMetadataEnabled()) return new ArrayList<ArrayList<String>>();
		return PersistentMetadata.getAllFunctionDefinitions();
	}

	public static ArrayList<ArrayList<String>> getAllFunctionDefinitions(String scriptDir) {
		if (!Configuration.isEditorMetadataEnabled()) return new ArrayList<ArrayList<String>>();
		return PersistentMetadata.getAllFunctionDefinitions(scriptDir);
	}

	public static Set<String> getFunctionDefinitionsInFile(String filePath) {
		if (!Configuration.isEditorMetadataEnabled()) return new HashSet<String>();
		return PersistentMetadata.getFunctionDefinitionsInFile(filePath);
	}

	public static ArrayList<ArrayList<String>> getARValue(String arKey, List<String> includes, int lineNo, String filePath) {
		final ArrayList<ArrayList<String>> arValue = new ArrayList<ArrayList<String>>();
		if (!Configuration.isEditorMetadataEnabled()) return arValue;
		final ArrayList<ArrayList<String>> arData = PersistentMetadata.getARFromDB(arKey);
		for(int i = 0; i < includes.size(); i++) {
			final String include = includes.get(i);
			for(int j = arData.size()-1; j >= 0; j--) {
				final String pathFromDB = arData.get(j).get(1);
				final int lineNoFromDB = Integer.parseInt(arData.get(j).get(3));
				if(include.equals(pathFromDB) && (i != 0 || lineNoFromDB <= lineNo)) {
					if(include.endsWith(".ar.csv")) {
						final String versionColumnDB = arData.get(j).get(4);
						List<String> versionColumnNames = PersistentMetadata.getIncludedVersionColumnFromDB(filePath, include);
						// A single null or "null" entry means no version was recorded for this
						// include, so it is replaced by the first version CSVAccessorRepository
						// lists for the include.
						if(versionColumnNames != null && versionColumnNames.size() == 1 && (versionColumnNames.get(0) == null || versionColumnNames.get(0).equals("null"))) {
							versionColumnNames.clear();
							List<String> allVersions = CSVAccessorRepository.getAvailableVersions(include);
							versionColumnNames.add(allVersions.get(0));
						}
						boolean found = false;
						for(String versionColumnName: versionColumnNames) {
							if(versionColumnDB.equals(versionColumnName)) {
								found = true;
								break;
							}
						}
						// Moves to the next earlier row of the same include, not to the next
						// include.
						if(!found) continue;
					}
					arValue.add(arData.get(j));
					return arValue;
				}
			}
		}
		return getARValues(arKey);
	}

	/**
	 * Scans rows from last to first and keeps only the first row seen for each pair of path and
	 * column 4, so later rows override earlier ones. E.g. [(p,v1), (p,v2), (p,v1)] gives [third
	 * row, second row].
	 */
	public static ArrayList<ArrayList<String>> getARValues(String arKey) {
		final ArrayList<ArrayList<String>> arValue = new ArrayList<ArrayList<String>>();
		if (!Configuration.isEditorMetadataEnabled()) return arValue;
		final ArrayList<ArrayList<String>> arData = PersistentMetadata.getARFromDB(arKey);
		Map<String, List<String>> addedPaths = new HashMap<String, List<String>>();
		for(int k = arData.size()-1; k >= 0; k--) {
			final String pathFromDB = arData.get(k).get(1);
			final String columnName = arData.get(k).get(4);
			if(!addedPaths.containsKey(pathFromDB) || !addedPaths.get(pathFromDB).contains(columnName)) {
				arValue.add(arData.get(k));
				List<String> columnNames = new ArrayList<String>();
				if(addedPaths.containsKey(pathFromDB)) columnNames = addedPaths.get(pathFromDB);
				columnNames.add(columnName);
				addedPaths.put(pathFromDB, columnNames);
			}
		}
		return arValue;
	}

	public static ArrayList<ArrayList<String>> searchFunctionsAndVariables(String name, String[] filePattern,
	                                                                       String exactMatch, String functionSearch, String variableSearch) {
		if (!Configuration.isEditorMetadataEnabled()) return new ArrayList<ArrayList<String>>();
		return PersistentMetadata.searchFunctionsAndVariables(name, filePattern, exactMatch, functionSearch, variableSearch);
	}

	public static void purge() {
		if (!Configuration.isEditorMetadataEnabled()) return;
		PersistentMetadata.purgeStaleEntries();
	}

	private static HashMap<String, Long> getAllLastModifiedFromDB() {
		final String sql = "SELECT FILEPATH, LASTMODIFIED FROM FILE_METADATA";
		HashMap<String, Long> map = new HashMap<String, Long>();
		try {
			ArrayList<ArrayList<String>> result = metaDataDB.selectAs2DList(sql);
			// Index 0 is skipped as the header row of selectAs2DList, matching
			// getLastModifiedFromDB, which treats a size of 1 or less as no data.
			for (int i = 1; i < result.size(); i++) {
				ArrayList<String> row = result.get(i);
				long time = 0;
				try {
					// An unparseable time is stored as 0, and a failed query leaves the map empty,
					// so the affected files look new.
					time = new Long(row.get(1));
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
				}
				map.put(row.get(0), time);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return map;
	}

	private static long getLastModifiedFromDB(String path) {
		// Backslashes become forward slashes before the lookup; a missing row or any exception
		// yields 0.
		path = path.replace("\\", "/");
		final String sql = "SELECT LASTMODIFIED FROM FILE_METADATA WHERE FILEPATH=" + SQLUtils.sqlString(path);
		try {
			ArrayList<ArrayList<String>> result = metaDataDB.selectAs2DList(sql);
			if (result.size() <= 1)
				return 0;
			else
				return Long.parseLong(result.get(1).get(0));
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return 0;
		}
	}

	/**
	 * A delete followed by an insert leaves exactly one row per path; errors are only logged.
	 */
	private static void updateLastModified(String filePath, long lastModified) {
		try {
			metaDataDB.executeSQL("DELETE FROM FILE_METADATA WHERE FILEPATH=" + SQLUtils.sqlString(filePath));
			metaDataDB.executeSQL("INSERT INTO FILE_METADATA (FILEPATH, LASTMODIFIED) VALUES (" + SQLUtils.sqlString(filePath) + ", " + lastModified + ")");
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Empties the timestamp, includes and functions/variables tables without checking whether
	 * editor metadata is enabled.
	 */
	private static void cleanMetadata() {
		metaDataDB.executeSQL("TRUNCATE TABLE FILE_METADATA");
		metaDataDB.executeSQL("TRUNCATE TABLE METADATA_INCLUDES");
		metaDataDB.executeSQL("TRUNCATE TABLE METADATA_FUNCTIONS_VARIABLES");
	}

	public static ArrayList<String> getFilesWhichInclude(String path) {
		if (!Configuration.isEditorMetadataEnabled()) return new ArrayList<String>();
		return PersistentMetadata.getFilesWhichInclude(path);
	}
}
