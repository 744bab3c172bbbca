package in.co.torlevia.command;

import in.co.torlevia.metadata.FlowchartsMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.FlowchartsGitUtils;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

public class TFCProjectUtils {
	private static final Logger logger = Logger.getLogger(TFCProjectUtils.class.getName());
	/**
	 * Name of the marker file that makes a folder a project; initialize also requires it to parse
	 * and to carry a title.
	 */
	private static final String PROJECT_JSON = "flowcharts_project.json";

	/**
	 * Folder under the selected scripts directory that holds one subfolder per project; paths are
	 * built as scriptsDir, then this folder, then the project folder name.
	 */
	protected String flowChartsDir = "flowchartsdata";

	private static TFCProjectUtils instance = null;
	private static final Object mutex = new Object();

	protected String selectedScriptsDir = null;
	/**
	 * Cache from project folder name (not the title inside the json) to its folder. initialize
	 * clears and refills it, and getFileSystemProjectDirByName rescans on a miss, so a newly
	 * created project is found without an explicit refresh.
	 */
	protected Map<String, File> projectNamesMap = new ConcurrentHashMap<>();

	/**
	 * Double-checked creation: the unlocked read skips the lock once the instance exists, and the
	 * second read inside the lock stops two threads from both creating it. Only the creating call
	 * runs initialize, so later calls never rescan the disk.
	 */
	public static TFCProjectUtils getInstance() {
		TFCProjectUtils result = instance;
		if (result == null) {
			synchronized (mutex) {
				result = instance;
				if (result == null) {
					instance = result = new TFCProjectUtils();
					instance.initialize();
				}
			}
		}
		return result;
	}

	/**
	 * Creates the instance without scanning. For a non-blank scriptsDir that differs from the
	 * current one, it then switches to that directory and rescans under the lock. A blank argument
	 * keeps the current directory and cache, and passing the same directory again costs no rescan.
	 */
	public static TFCProjectUtils getInstance(String scriptsDir) {
		TFCProjectUtils result = instance;
		if (result == null) {
			synchronized (mutex) {
				result = instance;
				if (result == null) {
					instance = result = new TFCProjectUtils();
				}
			}
		}
		if (!Utils.isBlankOrNull(scriptsDir)) {
			synchronized (mutex) {
				if (!scriptsDir.equals(instance.getSelectedScriptsDir())) {
					instance.setSelectedScriptsDir(scriptsDir);
					instance.initialize();
				}
			}
		}
		return result;
	}

	public String getSelectedScriptsDir() {
		return selectedScriptsDir;
	}

	public void setSelectedScriptsDir(String selectedScriptsDir) {
		this.selectedScriptsDir = selectedScriptsDir;
	}

	/**
	 * Parses JSON text with Rhino's JsonParser into Rhino values. A null argument, the literal
	 * text "null" and malformed JSON (which is logged) all give null, so callers must null-check
	 * before casting to NativeObject.
	 */
	public static Object parseJSON(String s) {
		if (s == null || "null".equals(s))
			return null;
		/* Initialize the standard objects (Object, Function, etc.) */
		/* This must be done before scripts can be executed. */
		Context cx = Context.enter();
		try {
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			cx.setOptimizationLevel(-1);
			ScriptableObject scope = cx.initStandardObjects();
			JsonParser jp = new JsonParser(cx, scope);
			try {
				return jp.parseValue(s);
			} catch (JsonParser.ParseException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
			return null;
		} finally {
			// Context.exit must pair with the Context.enter above on the same thread; putting it
			// in finally releases the context even when parsing returns early or throws.
			Context.exit();
		}
	}

	/**
	 * Rebuilds projectNamesMap from disk. A direct subfolder of <scriptsDir>/flowchartsdata counts
	 * as a project only if it contains flowcharts_project.json that parses to an object with a
	 * non-null title. Plain files at that level are ignored, and a missing base folder leaves the
	 * map empty.
	 */
	protected void initialize() {
		// Cleared first, so projects removed from disk drop out of the cache even when the base
		// folder itself is gone.
		projectNamesMap.clear();
		File baseDir = new File(getSelectedScriptsDir() + "/" + flowChartsDir + "/");
		if (!baseDir.exists() || !baseDir.isDirectory())
			return;
		for (File p : baseDir.listFiles()) {
			if (!p.isDirectory())
				continue;
			for (File f : p.listFiles()) {
				if (f.getName().equals(PROJECT_JSON)) {
					// Reads through the conflict-aware loader, so a file holding git conflict
					// markers is parsed from its local side instead of failing to parse.
					String json = getProjectJsonFile(f, true);
					NativeObject jsonObj = (NativeObject) parseJSON(json);

					if (jsonObj == null) {
						logger.warning("====>>> Directory " + f.getAbsolutePath() + " has a " + PROJECT_JSON
								+ " but it could not be parsed, not able to load this as a "
								+ "flowcharts project.");
						continue;
					}

					String projectTitle = (String) jsonObj.get("title");
					if(projectTitle == null) {
						continue;
					}
					
					// Keyed by folder name, so two folders with the same title both register;
					// break stops scanning the folder once its project file is handled.
					projectNamesMap.put(p.getName(), p);
					break;
				}
			}
		}
	}

	protected String getProjectJsonFile(File jsonFile) {
		return getProjectJsonFile(jsonFile, false, null);
	}

	protected String getProjectJsonFile(File jsonFile, boolean checkConflict) {
		return getProjectJsonFile(jsonFile, checkConflict, null);
	}

	/**
	 * With no conflictType given, it scans the file for merge-conflict markers; otherwise only
	 * "UNMERGED" counts as conflicted. A conflicted file is read as its local side through
	 * FlowchartsGitUtils, with checkConflict passed on; any other file is read as plain text.
	 */
	protected String getProjectJsonFile(File jsonFile, boolean checkConflict, String conflictType) {
		boolean check;

		if (Utils.isBlankOrNull(conflictType)) {
			check = FlowchartsGitUtils.checkForMergeConflictPattern(jsonFile.getAbsolutePath());
		} else {
			check = "UNMERGED".equals(conflictType);
		}

		String json;
		if (check) {
			json = FlowchartsGitUtils.getLocalConflictedFile(jsonFile.getAbsolutePath(), false, checkConflict);
		} else {
			json = Utils.readFileAsString(jsonFile);
		}

		return json;
	}

	/**
	 * Names of 100 or more characters are cut to their first 99 characters plus _N. N is chosen
	 * from the files in artifactDir whose names start with the same 99 characters, compared
	 * case-insensitively. Shorter names are returned unchanged.
	 */
	public static String truncateFileName(String fileName, String artifactDir) {
		String truncated = "";
		// If the file name is short enough, return it as is
		if (fileName.length() < 100) {
			return fileName;
		}
		String pattern = "^_\\d+$";

		// Truncate the file name to the first 99 characters
		truncated = fileName.substring(0, 99);

		// Check if there are already any files in the artifact directory that start with the truncated file name
		File fArtifactDir = new File(artifactDir);
		String finalTruncated = truncated.toLowerCase();
		int numberSuffix = 1;
		// listFiles returns null when artifactDir does not exist or is not a directory, which
		// leaves the suffix at 1.
		File[] similarFiles = fArtifactDir.listFiles((dir, name) -> name.toLowerCase().startsWith(finalTruncated));
		if (similarFiles != null) {
			List<Integer> numbers = new ArrayList<>();
			// If there are any similar files, parse their names to get the appropriate number suffix
			for (File f : similarFiles) {
				// The candidate suffix is the text from character 99 up to the next dot, for
				// example "_3" in <99 chars>_3.flowchart.json; only an underscore followed by
				// digits counts.
				String fName = f.getName().substring(99, f.getName().indexOf(".", 99));
				if (fName.matches(pattern)) {
					numbers.add(Integer.parseInt(fName.substring(1)));
				}
			}
			if (!numbers.isEmpty()) {
				// Example: suffixes [1, 2, 4]. At i=1 the step 2-1 is no gap, so N becomes 3; at
				// i=2 the step 4-2 is a gap, so N = 2+1 = 3. [1, 2, 3] has no gap and ends at 4, a
				// single [5] gives 6, and no matches give 1.
				if (numbers.size() != 1) {
					// Use the first gap in the sorted suffixes, otherwise the one after the highest
					Collections.sort(numbers);

					for (int i = 1; i < numbers.size(); i++) {
						if (numbers.get(i) - numbers.get(i - 1) > 1) {
							numberSuffix = numbers.get(i - 1) + 1;
							break;
						} else {
							numberSuffix = numbers.get(i) + 1;
						}
					}
				} else {
					numberSuffix = numbers.get(0) + 1;
				}
			}
		}

		// Add the number suffix to the truncated file name
		truncated += "_" + numberSuffix;

		return truncated;
	}

	/**
	 * Replaces each character that is not allowed in file names on common platforms with a marker
	 * token; for example "a/b:c" becomes "a_TFC_FS_b__TFC_COL__c". HashMap order is not fixed, but
	 * no marker contains a replaced character, so the result does not depend on that order.
	 */
	protected String sanitizeFileName(String fileName) {
		Map<String, String> sanitizationMap = new HashMap<String, String>();
		sanitizationMap.put("/", "_TFC_FS_");
		sanitizationMap.put("\\", "__TFC_BS__");
		sanitizationMap.put(":", "__TFC_COL__");
		sanitizationMap.put("*", "__TFC__AST__");
		sanitizationMap.put("?", "__TFC_QM__");
		sanitizationMap.put("\"", "__TFC_DQ__");
		sanitizationMap.put("<", "__TFC__LT__");
		sanitizationMap.put(">", "__TFC__GT__");
		sanitizationMap.put("|", "__TFC__BAR__");

		String sanitizedFileName = fileName;
		for (String ch : sanitizationMap.keySet()) {
			String replaceWith = sanitizationMap.get(ch);
			sanitizedFileName = sanitizedFileName.replace(ch, replaceWith);
		}
		return sanitizedFileName;

	}

	/**
	 * Reverses sanitizeFileName for names read from disk. replaceAll treats each marker as a
	 * regular expression and each replacement as a replacement string; the markers hold only
	 * letters and underscores, and the four-character backslash replacement yields one literal
	 * backslash.
	 */
	public static String deSanitizeFileName(String fileName) {
		Map<String, String> deSanitizationMap = new HashMap<String, String>();
		deSanitizationMap.put("_TFC_FS_", "/");
		deSanitizationMap.put("__TFC_BS__", "\\\\");
		deSanitizationMap.put("__TFC_COL__", ":");
		deSanitizationMap.put("__TFC__AST__", "*");
		deSanitizationMap.put("__TFC_QM__", "?");
		deSanitizationMap.put("__TFC_DQ__", "\"");
		deSanitizationMap.put("__TFC__LT__", "<");
		deSanitizationMap.put("__TFC__GT__", ">");
		deSanitizationMap.put("__TFC__BAR__", "|");

		String deSanitizedFileName = fileName;
		for (String ch : deSanitizationMap.keySet()) {
			String replaceWith = deSanitizationMap.get(ch);
			deSanitizedFileName = deSanitizedFileName.replaceAll(ch, replaceWith);
		}
		return deSanitizedFileName;

	}

	/**
	 * Returns a JSON array text with one project response per cached project, rescanning first
	 * when refresh is "true" in any case. List.toString joins the elements with ", " inside
	 * brackets, which gives valid JSON because each element is already a JSON object.
	 */
	public String getFilesystemProjects(Map<String, String> map) {
		String reinitialize = map.get("refresh");
		boolean checkConflict = "true".equals(map.get("checkConflict"));
		if ((reinitialize != null) && reinitialize.equalsIgnoreCase("true")) {
			initialize();
		}
		List<String> fileSystemProjects = new ArrayList<>();
		// Folders deleted since the last scan are skipped here but stay in the cache.
		projectNamesMap.forEach((dirName, projectDir) -> {
			if (!projectDir.exists() || !projectDir.isDirectory())
				return;

			boolean shouldCreateCustomFnsDir = false;
			boolean isCustomFnsDirExists = false;

			File projectPath = new File(projectDir, PROJECT_JSON);

			if (projectPath.exists()) {
				// The conflict type is found once and passed on, so getProjectJsonFile uses it
				// instead of scanning the file for markers again.
				String conflictType = FlowchartsGitUtils.getConflictType(projectPath.getAbsolutePath(), null, false);
				fileSystemProjects.add(getProjectJsonResponse(projectDir,
						getProjectJsonFile(projectPath, checkConflict, conflictType), conflictType));
				shouldCreateCustomFnsDir = true;
			}

			File customFnsDir = new File(projectDir, Utils.getFlowchartsCustomFnsDirName());
			if (customFnsDir.exists() && customFnsDir.isDirectory()) {
				isCustomFnsDirExists = true;
			}

			// Listing also creates the custom-functions folder for every project that has a
			// project json and lacks that folder; the result of mkdir is not checked.
			if (shouldCreateCustomFnsDir && !isCustomFnsDirExists) {
				customFnsDir.mkdir();
			}

		});

		if (!fileSystemProjects.isEmpty()) {
			String result = fileSystemProjects.toString();
			return result;
		} else {
			return "[]";
		}
	}

	/**
	 * Finds the project by folder name through the cache, rescanning on a miss, and returns its
	 * project response, or "{}" when the folder or its project json is missing.
	 */
	public String getFileSystemProjectByName(Map<String, String> map) {
		String projectName = map.get("pName");
		boolean checkConflict = "true".equals(map.get("checkConflict"));
		File projectDir = getFileSystemProjectDirByName(projectName);
		if (projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
			File projectJsonFile = new File(projectDir.getAbsolutePath() + "/" + PROJECT_JSON);
			if (projectJsonFile.exists()) {
				String conflictType = FlowchartsGitUtils.getConflictType(projectJsonFile.getAbsolutePath(), null,
						false);
				String response = getProjectJsonResponse(projectDir,
						getProjectJsonFile(projectJsonFile, checkConflict, conflictType), conflictType);
				return response;
			}
		}
		return "{}";
	}

	/**
	 * Serves a project from an explicit scripts directory, allowed only when scriptDir equals one
	 * of the configured script roots. One trailing slash is stripped from each root before
	 * comparing, so a root of "/work/scripts/" matches a request for "/work/scripts", while a
	 * request that ends with a slash matches nothing.
	 */
	public String getFileSystemProjectByNameAndScriptDir(Map<String, String> map) {
		String projectName = map.get("pName");
		String scriptDir = map.get("scriptDir");
		boolean checkConflict = "true".equals(map.get("checkConflict"));

		List<String> scriptDirs = Arrays.asList(Configuration.getScriptRoots(true));
		scriptDirs = scriptDirs.stream().map(dir -> dir.endsWith("/") ? dir.substring(0, dir.length()-1) : dir).collect(Collectors.toList());
		if (!scriptDirs.contains(scriptDir)) {
			return "{}";
		}
		File projectDir = new File(
				Utils.concatPaths(scriptDir, flowChartsDir, projectName));
		if (projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
			File projectJsonFile = new File(projectDir.getAbsolutePath() + "/" + PROJECT_JSON);
			if (projectJsonFile.exists()) {
				String conflictType = FlowchartsGitUtils.getConflictType(projectJsonFile.getAbsolutePath(), null,
						checkConflict);
				String response = getProjectJsonResponse(projectDir,
						getProjectJsonFile(projectJsonFile, checkConflict), conflictType);
				return response;
			}
		}
		return "{}";
	}

	private String getProjectJsonResponse(File projectDir, String jsonData) {
		return getProjectJsonResponse(projectDir, jsonData, "RESOLVED");
	}

	/**
	 * Embeds the raw project json as a quoted string with the folder path, the selected scripts
	 * directory, the conflict type and hasEnvs. hasEnvs is true when datasets/default exists and
	 * is sent as the string "true" or "false". The two-argument form reports "RESOLVED".
	 */
	private String getProjectJsonResponse(File projectDir, String jsonData, String conflictType) {
		boolean hasEnvs = hasDefaultEnv(Paths.get(projectDir + "/datasets"));
		return "{\"project\": " + Utils.quote(jsonData) + ",\"filePath\": \""
				+ Utils.makePathOSIndependent(projectDir.getAbsolutePath()) + "\",\"scriptDir\": \""
				+ Utils.makePathOSIndependent(getSelectedScriptsDir()) + "\",\"conflictType\": "
				+ Utils.quote(conflictType) + ",\"hasEnvs\": " + Utils.quote(hasEnvs ? "true" : "false") + "}";
	}

	/**
	 * Uses the same script-root check as getFileSystemProjectByNameAndScriptDir and returns the
	 * folder only if it exists and holds flowcharts_project.json, else null; the cache is neither
	 * read nor updated.
	 */
	public File getFileSystemProjectDirByNameAndScriptDir(String dirName, String scriptDir) {
		if (Utils.isBlankOrNull(dirName, true))
			return null;
		if (Utils.isBlankOrNull(scriptDir, true))
			return null;

		List<String> scriptDirs = Arrays.asList(Configuration.getScriptRoots(true));
		scriptDirs = scriptDirs.stream().map(dir -> dir.endsWith("/") ? dir.substring(0, dir.length()-1) : dir).collect(Collectors.toList());
		if (!scriptDirs.contains(scriptDir)) {
			return null;
		}
		File projectDir = new File(Utils.concatPaths(scriptDir, flowChartsDir, dirName));
		if (projectDir.exists() && projectDir.isDirectory()) {
			Path projectPath = projectDir.toPath().resolve(PROJECT_JSON);
			if (Files.exists(projectPath)) {
				return projectDir;
			}
		}
		return null;
	}

	/**
	 * Looks in the cache, rescanning once on a miss; a name still unknown after the rescan gives
	 * null. A cached folder is also rejected once it or its project json has been removed.
	 */
	public File getFileSystemProjectDirByName(String dirName) {
		if (Utils.isBlankOrNull(dirName, true))
			return null;
		File project = projectNamesMap.get(dirName);
		if(project == null) {
			initialize();
		}
		project = projectNamesMap.get(dirName);
		if (project == null)
			return null;
		if (project.exists() && project.isDirectory()) {
			Path projectPath = project.toPath().resolve(PROJECT_JSON);
			if (Files.exists(projectPath)) {
				return project;
			}
		}
		return null;
	}

	/**
	 * Lists one type's artifact names by scanning that type's folder directly. Returns "" when the
	 * project is not found, "[]" when the type folder is missing, and otherwise a JSON array of
	 * names.
	 */
	public String getAllArtifactNamesOfType(Map<String, String> map) {
		String artifactType = map.get("type");
		String pName = map.get("pName");
		File projectDir = getFileSystemProjectDirByName(pName);
		if (projectDir != null && projectDir.exists()) {
			String artifactDirName = getArtifactDir(artifactType);
			File artifactDir = new File(projectDir.getAbsolutePath() + "/" + artifactDirName);
			if (artifactDir.exists() && artifactDir.isDirectory()) {
				List<String> artifacts = new ArrayList<String>();
				File[] files = artifactDir.listFiles();
				boolean isDatasetType = "dataset".equalsIgnoreCase(artifactType);

				for (int i = 0; i < files.length; i++) {
					String artifactName = deSanitizeFileName(files[i].getName());
					if (isDatasetType) {
						// Only the datasets folder itself is scanned, so csv files inside
						// environment subfolders are not listed here.
						if (artifactName.toLowerCase().endsWith(".csv")) {
							artifacts.add(artifactName);
						}
					} else {
						// Example: type "flowchart" reads the folder "flowcharts", and the file
						// "login.flowchart.json" is listed as "login" once ".flowchart.json" is
						// removed. Datasets keep their full name, including .csv.
						if (artifactName.endsWith(artifactType.toLowerCase() + ".json")) {
							artifacts.add(artifactName.substring(0,
									artifactName.length() - ("." + artifactType + ".json").length()));
						}
					}

				}
				return Utils.toJSON(artifacts);
			}
			return "[]";
		}
		return "";
	}

	/**
	 * Returns the artifact-name metadata that FlowchartsMetadata reads for the project. If the
	 * name is not in the cache and scriptDir is given, it falls back to the script-root lookup. ""
	 * means no project was found; "[]" means the metadata could not be read.
	 */
	public String getAllArtifactNames(Map<String, String> map) {
		String artifactType = map.get("type");
		String dirName = map.get("pName");
		boolean checkConflict = "true".equals(map.get("checkConflict"));
		File projectDir = getFileSystemProjectDirByName(dirName);

		if (projectDir == null && !Utils.isBlankOrNull(map.get("scriptDir"), true)) {
			projectDir = getFileSystemProjectDirByNameAndScriptDir(dirName, map.get("scriptDir"));
		}

		if (projectDir != null && projectDir.exists()) {
			try {
				return FlowchartsMetadata.readArtifactNamesMetadata(projectDir.toPath(), checkConflict);
			} catch (IOException e) {
				e.printStackTrace();
				return "[]";
			}
		}
		return "";
	}

	/**
	 * Looks up metadata[artifactType][artifactName].filePath, where artifactType is a folder name
	 * such as "flowcharts"; a missing level or any exception gives "". Rhino's JSON parser stores
	 * integer-like keys such as "123" as indexed properties, so flowchart keys are first moved to
	 * string keys, which lets containsKey with the String name find them.
	 */
	protected String getArtifactFilePathFromMetadata(String projectDir, String artifactName, String artifactType) {
		try {
			String metadataJson = FlowchartsMetadata.readArtifactNamesMetadata(Paths.get(projectDir));
			NativeObject metadata = (NativeObject) parseJSON(metadataJson);

			if ("flowcharts".equals(artifactType)) {
				metadata = changeFlowchartNameAsStringType(metadata);
			}

			if (metadata == null) {
				logger.warning("====>>> Unable to load metadata for the project: " + projectDir);
				return "";
			}
			if (!metadata.containsKey(artifactType) || !((Map) metadata.get(artifactType)).containsKey(artifactName))
				return "";
			return (String) ((Map) ((Map) metadata.get(artifactType)).get(artifactName)).get("filePath");
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return "";
	}

	/**
	 * Forms the folder name by adding "s" ("dataset" gives "datasets"), except for "entity", which
	 * gives "entities"; only the entity comparison ignores case.
	 */
	public String getArtifactDir(String artifactType) {
		if (artifactType.equalsIgnoreCase("entity")) {
			return "entities";
		} else {
			return artifactType + "s";
		}
	}

	/**
	 * Reads one artifact's file, using the request's filePath or, when that is absent, the path
	 * from metadata. Returns fileData, conflictType and hasEnvs, or "{}" when the project or file
	 * is missing, the path leaves the project, or the content is blank.
	 */
	public String getArtifactFromFilesystem(Map<String, String> map) {
		String artifactType = map.get("type");
		String artifactName = map.get("name");
		String dirName = map.get("pName");
		String conflictType = map.get("conflictType");
		String scriptDir = map.get("scriptDir");
		String env = map.get("env");
		String filePath = map.get("filePath");
		boolean checkConflict = "true".equals(map.get("checkConflict"));
		boolean hasEnvs = false;

		File projectDir = getFileSystemProjectDirByName(dirName);
		if (projectDir == null && !Utils.isBlankOrNull(scriptDir, true)) {
			projectDir = getFileSystemProjectDirByNameAndScriptDir(dirName, scriptDir);
		}
		if (projectDir != null && projectDir.exists()) {
			String artifactDir = getArtifactDir(artifactType);
			String jsonPath = projectDir.getAbsolutePath() + "/";
			boolean isDatasetsDir = artifactDir.equalsIgnoreCase("datasets");
			if (filePath == null) {
				filePath = getArtifactFilePathFromMetadata(projectDir.getAbsolutePath(), artifactName, artifactDir);
			}

			// Example: filePath "datasets/login.csv" with env "qa" and a datasets/default folder
			// reads <project>/datasets/qa/login.csv. Without env it reads
			// datasets/default/login.csv. Without a default folder any env is dropped and
			// datasets/login.csv is read. Only the last segment of filePath is kept.
			if (isDatasetsDir) {
				jsonPath += artifactDir + "/";
				hasEnvs = hasDefaultEnv(Paths.get(jsonPath));
				if (!hasEnvs) {
					env = null;
				} else if (Utils.isBlankOrNull(env)) {
					env = "default";
				}
				if (!Utils.isBlankOrNull(env)) {
					jsonPath += env + "/";
				}
				filePath = filePath.substring(filePath.lastIndexOf("/") + 1);
			}
			String fileData = null;
			jsonPath += filePath;

			File artifactFile = new File(jsonPath);
			// The check runs on normalized paths, so a filePath or env containing ".." that climbs
			// out of the project folder reads nothing.
			if (artifactFile.exists() && isInsideDir(projectDir, artifactFile)) {
				// UNMERGED returns the local side of the conflicted file. MERGED first has
				// metadata recompute the conflict type, then returns that updated value with the
				// plain file contents.
				if ("UNMERGED".equals(conflictType)) {
					fileData = FlowchartsGitUtils.getLocalConflictedFile(jsonPath, false, checkConflict);
					if (isDatasetsDir) {
						fileData = Utils.quoted(fileData);
					}
				} else {
					if ("MERGED".equals(conflictType)) {
						FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectDir.toString());
						if (isDatasetsDir && !Utils.isBlankOrNull(env)) {
							conflictType = fcMetadata.refreshConflictType(artifactDir, artifactName, jsonPath, env);
						} else {
							conflictType = fcMetadata.refreshConflictType(artifactDir, artifactName, jsonPath);
						}
					}
					fileData = Utils.readFileAsString(artifactFile);
					if (isDatasetsDir) {
						fileData = Utils.quoted(fileData);
					}
				}
			}

			if (!Utils.isBlankOrNull(fileData, true)) {
				String response = "{\"fileData\": " + Utils.quote(fileData) + ",\"conflictType\": "
						+ Utils.quote(conflictType) + ", \"hasEnvs\": " + Utils.quote(hasEnvs ? "true" : "false") + "}";
				return response;
			}
		}

		return "{}";
	}

	/**
	 * True when file lies under dir once both are absolute and normalized; for example
	 * /p/datasets/../../etc becomes /etc and is rejected for dir /p. Path.startsWith compares
	 * whole name elements, so /p2/x is not inside /p.
	 */
	private static boolean isInsideDir(File dir, File file) {
		Path base = dir.toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	/**
	 * A blank env means the default environment; only "default", in any case, takes the branch
	 * that also handles projects without environment folders.
	 */
	private String loadDatasetFromFilesystem(File projectDir, String artifactName, String env) {
		String fileData = "";
		if (Utils.isBlankOrNull(env, true))
			env = "default";
		if (env.equalsIgnoreCase("default")) {
			fileData = loadDefaultDatasetFromFilesystem(projectDir, artifactName);
		} else {
			fileData = loadEnvDataset(projectDir, artifactName, env);
		}
		return fileData;
	}

	/**
	 * Reads datasets/default/<name> when the default folder exists and the flat datasets/<name>
	 * otherwise, with the name sanitized to match the stored file. A missing file gives "".
	 */
	private String loadDefaultDatasetFromFilesystem(File projectDir, String artifactName) {
		String fileData = "";
		Path datasetsPath = projectDir.toPath().resolve("datasets");
		Path defaultEnvPath = datasetsPath.resolve("default");
		Path csvPath = null;
		String sArtifactName = Utils.sanitizeFileName(artifactName);
		if (defaultEnvPath.toFile().exists()) {
			csvPath = defaultEnvPath.resolve(sArtifactName);
		} else {
			csvPath = datasetsPath.resolve(sArtifactName);
		}
		if (!csvPath.toFile().exists()) {
			return "";
		}
		fileData = Utils.readFileAsString(csvPath.toFile());
		return fileData;
	}

	/**
	 * Reads datasets/<env>/<sanitized name> with no fallback; a missing file gives "".
	 */
	private String loadEnvDataset(File projectDir, String artifactName, String env) {
		String fileData = "";
		Path datasetsPath = projectDir.toPath().resolve("datasets");
		Path envDirPath = datasetsPath.resolve(env);
		String sArtifactName = Utils.sanitizeFileName(artifactName);
		Path datasetPath = envDirPath.resolve(sArtifactName);
		if (!datasetPath.toFile().exists()) {
			return "";
		}
		fileData = Utils.readFileAsString(datasetPath.toFile());
		return fileData;
	}

	/**
	 * A datasets/default directory marks a project as using per-environment dataset folders; the
	 * path building in this class switches layout on this test.
	 */
	public static boolean hasDefaultEnv(Path datasetsPath) {
		Path defaultEnvPath = datasetsPath.resolve("default");
		return defaultEnvPath.toFile().exists() && defaultEnvPath.toFile().isDirectory();
	}

	/**
	 * Moves a flat datasets folder into environments by creating datasets/default and moving each
	 * top-level csv into it. Each moved file gets the default env recorded in the project metadata
	 * (the parent of datasetsPath). Returns false with no changes if default already exists or
	 * cannot be created; after that, failed moves are only logged and the result is true.
	 */
	protected static boolean createDefaultEnvAndMoveDatasets(Path datasetsPath) {
		File defaultEnvPath = datasetsPath.resolve("default").toFile();
		if (defaultEnvPath.exists()) {
			logger.info("Default datasets folder already exists: " + defaultEnvPath.getAbsolutePath());
			return false;
		}
		boolean created = defaultEnvPath.mkdir();
		if (!created) {
			logger.warning("Unable to create default datasets folder in: " + datasetsPath.toFile().getAbsolutePath());
			return false;
		}
		FlowchartsMetadata fcMetadata = new FlowchartsMetadata(datasetsPath.getParent().toFile().getAbsolutePath());
		File[] csvFiles = datasetsPath.toFile().listFiles((dir, name) -> name.endsWith(".csv"));
		if (csvFiles != null && csvFiles.length > 0) {
			for (File csvFile : csvFiles) {
				boolean moved = csvFile.renameTo(datasetsPath.resolve("default").resolve(csvFile.getName()).toFile());
				if (!moved) {
					logger.warning("Unable to move " + csvFile.getAbsolutePath() + " to default env folder.");
				} else {
					fcMetadata.addEnvForDataset(csvFile.getName(), "default");
				}
			}
		}
		return true;
	}

	/**
	 * Renames a dataset in every environment folder. The first pass returns false before renaming
	 * anything if any environment holds both the old name and the new name. The second pass
	 * renames and moves each successful file's metadata entry to the new name. renameTo is
	 * sanitized here but filename is used as given.
	 */
	protected boolean renameEnvDatasets(File projectDir, String artifactDir, String filename, String renameTo) {
		List<String> envs = getAllEnvsForDataset(projectDir);
		renameTo = sanitizeFileName(renameTo);
		for (String env : envs) {
			String artifactPath = Utils.makePathOSIndependent(
					projectDir.getAbsolutePath() + "/" + artifactDir + "/" + env + "/" + filename);
			String renamedPath = Utils.makePathOSIndependent(
					projectDir.getAbsolutePath() + "/" + artifactDir + "/" + env + "/" + renameTo);
			File fArtifact = new File(artifactPath);
			File fRenamedPath = new File(renamedPath);
			if (fArtifact.exists() && fRenamedPath.exists()) {
				return false;
			}
		}
		FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
		boolean allRenamed = true;
		for (String env : envs) {
			String artifactPath = Utils.makePathOSIndependent(
					projectDir.getAbsolutePath() + "/" + artifactDir + "/" + env + "/" + filename);
			String renamedPath = Utils.makePathOSIndependent(
					projectDir.getAbsolutePath() + "/" + artifactDir + "/" + env + "/" + renameTo);
			File fArtifact = new File(artifactPath);
			File fRenamedPath = new File(renamedPath);
			boolean success = fArtifact.renameTo(fRenamedPath);
			// A failed rename in one environment does not stop the others, so false can follow a
			// partial rename.
			if (!success) {
				allRenamed = false;
			} else {
				fcMetadata.removeEnvFromDataset(filename, env);
				fcMetadata.addArtifactToMetadata(artifactDir, renameTo, renamedPath);
			}
		}
		return allRenamed;
	}

	/**
	 * Deletes the dataset from every environment folder. Environments without the file are skipped
	 * and not counted as failures, and metadata is left unchanged.
	 */
	protected boolean deleteEnvDatasets(File projectDir, String artifactDir, String dsName) {
		List<String> envs = getAllEnvsForDataset(projectDir);
		boolean allDeleted = true;
		for (String env : envs) {
			String artifactPath = Utils
					.makePathOSIndependent(projectDir.getAbsolutePath() + "/" + artifactDir + "/" + env + "/" + dsName);
			File fArtifact = new File(artifactPath);
			if (!fArtifact.exists()) {
				continue;
			}
			boolean deleted = fArtifact.delete();
			if (!deleted) {
				allDeleted = false;
			}
		}
		return allDeleted;
	}

	/**
	 * Lists environment folder names with "default" first. The list is empty when datasets/default
	 * is absent, even if other subfolders exist, and null only when projectDir is not an existing
	 * directory.
	 */
	protected List<String> getAllEnvsForDataset(File projectDir) {
		if (projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
			File datasetsDir = new File(projectDir.getAbsolutePath() + "/datasets");
			List<String> envs = new ArrayList<String>();
			if (datasetsDir.exists() && datasetsDir.isDirectory()) {
				if (hasDefaultEnv(Paths.get(datasetsDir.getAbsolutePath()))) {
					for (File f : datasetsDir.listFiles()) {
						if (!f.isDirectory())
							continue;
						else {
							if (f.getName().equalsIgnoreCase("default")) {
								envs.add(0, f.getName());
							} else {
								envs.add(f.getName());
							}
						}
					}
				}
			}
			return envs;
		}
		return null;
	}

	/**
	 * Writes generated script content to <project>/temp/generated/<tfcKey>/<sanitized
	 * name>.<project|flowcharts>.<dd.csv|sah> and returns its path relative to the selected
	 * scripts directory, or "failure". Example: name "a/b" with isSuite true and isProjectSuite
	 * false gives a_TFC_FS_b.flowcharts.dd.csv.
	 */
	public String saveScriptToFilesystem(Map<String, String> map) {
		String artifactName = map.get("name");
		String pName = map.get("pName");
		String tfcKey = map.get("tfcKey");
		boolean isSuite = "true".equals(map.get("isSuite"));
		boolean isProjectSuite = "true".equals(map.get("isProjectSuite"));
		String content = map.get("content");

		File projectDir = getFileSystemProjectDirByName(pName);
		if (projectDir != null && projectDir.exists() && projectDir.isDirectory()) {

			String scriptPath = Utils
					.makePathOSIndependent(projectDir.getAbsolutePath() + "/" + "temp/generated" + "/" + tfcKey);

			File parentFile = new File(scriptPath);
			// tfcKey comes from the request; a key whose normalized path leaves temp/generated is
			// rejected before any folder is created.
			if (!isInsideDir(new File(projectDir, "temp/generated"), parentFile)) {
				return "failure";
			}
			parentFile.mkdirs();

			if (isProjectSuite) {
				scriptPath = scriptPath + "/" + sanitizeFileName(artifactName) + ".project"
						+ (isSuite ? ".dd.csv" : ".sah");

			} else {
				scriptPath = scriptPath + "/" + sanitizeFileName(artifactName) + ".flowcharts"
						+ (isSuite ? ".dd.csv" : ".sah");
			}

			String relScriptPath = Utils.getRelativePath(scriptPath, selectedScriptsDir);
			File artifactFile = new File(scriptPath);

			try {
				if (!artifactFile.exists()) {
					artifactFile.createNewFile();
				}

				// Opened with append false, so an existing script is overwritten; content is
				// encoded as UTF-8.
				try (FileOutputStream fos = new FileOutputStream(artifactFile, false)) {
					fos.write(content.getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				return "failure";
			}
			return relScriptPath;
		}
		return "failure";
	}

	/**
	 * Recursively collects files whose names end with extension. folderNameToExclude is checked
	 * only among the starting directory's direct children, because recursive calls pass null, so a
	 * folder with that name deeper down is still searched. A directory that cannot be listed adds
	 * nothing.
	 */
	public static List<File> findFilesWithExtension(File directory, String extension, String folderNameToExclude) {
		List<File> csvFiles = new ArrayList<>();

		File[] fileList = directory.listFiles();
		if (fileList != null) {
			for (File file : fileList) {
				if (file.isDirectory() && !file.getName().equals(folderNameToExclude)) {
					// Recursively search for matching files in subdirectories
					csvFiles.addAll(findFilesWithExtension(file, extension, null));
				} else if (file.getName().endsWith(extension)) {
					csvFiles.add(file);
				}
			}
		}

		return csvFiles;
	}

	public static List<String> convertToRelativePaths(String rootDirectory, List<File> files) {
		List<String> relativePaths = new ArrayList<>();

		for (File file : files) {
			String absolutePath = file.getAbsolutePath();
			relativePaths.add(Utils.getRelativePath(absolutePath, rootDirectory));
		}

		return relativePaths;
	}

	/**
	 * Small JSON writer: numbers and booleans use String.valueOf, strings use Utils.quoted,
	 * collections, maps and arrays recurse, null becomes "null", and anything else uses its
	 * unescaped toString.
	 */
	public static String toJSON(Object obj) {
		return toJSONCharSequence(obj).toString();
	}

	public static CharSequence toJSONCharSequence(Object obj) {
		if (obj == null)
			return "null";
		if ((obj instanceof Number) || (obj instanceof Boolean)) {
			return String.valueOf(obj);
		} else if (obj instanceof String) {
			return Utils.quoted((String) obj);
		} else if (obj instanceof Collection<?>) {
			return toJSONCharSequence((Collection<?>) obj);
		} else if (obj instanceof Map<?, ?>) {
			return toJSONCharSequence((Map<?, ?>) obj);
		} else if (obj instanceof Object[]) {
			return toJSONCharSequence((Object[]) obj);
		} else {
			return obj.toString();
		}
	}

	public static CharSequence toJSONCharSequence(Collection<? extends Object> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		boolean start = true;
		for (Object obj : list) {
			if (start)
				start = false;
			else
				sb.append(",");
			sb.append(toJSONCharSequence(obj));
		}
		sb.append("]");
		return sb;
	}

	/**
	 * Keys pass through Utils.quoted after string concatenation, so a null key becomes "null".
	 * Values other than strings, maps, collections and arrays are appended as StringBuilder
	 * renders them. Entries use " : " and are followed by a comma except the last, counted by
	 * position in the key set.
	 */
	public static CharSequence toJSONCharSequence(Map<? extends Object, ? extends Object> map) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		int i = 0;
		for (Object key : map.keySet()) {
			sb.append(Utils.quoted(key + ""));
			sb.append(" : ");
			Object value = map.get(key);
			if (value instanceof String) {
				sb.append(Utils.quoted(value + ""));
			} else if (value instanceof Map) {
				sb.append(toJSONCharSequence((Map<?, ?>) value));
			} else if (value instanceof Collection) {
				sb.append(toJSONCharSequence((Collection<?>) value));
			} else if (value instanceof Object[]) {
				sb.append(toJSONCharSequence((Object[]) value));
			} else {
				sb.append(value);
			}
			if (i != map.keySet().size() - 1)
				sb.append(",");
			i++;
		}
		sb.append("}");
		return sb;
	}

	/**
	 * String elements are quoted directly; all others go through the general writer, so nested
	 * arrays, maps and null follow the rules above.
	 */
	public static CharSequence toJSONCharSequence(Object[] list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < list.length; i++) {
			Object val = list[i];
			if (val instanceof String) {
				sb.append(Utils.quoted(val.toString()));
			} else
				sb.append(toJSONCharSequence(val));
			if (i != list.length - 1)
				sb.append(",");
		}
		sb.append("]");
		return sb;
	}

	/**
	 * Builds both sides of a merge view. A blank compareWith compares the conflict's local and
	 * remote sides, "local" compares the working file with the local side, "remote" compares it
	 * with the remote side, and any other value leaves every side empty. Project json sides come
	 * from the conflict helpers only when the project file itself has conflict markers.
	 */
	public String getArtifactsForMergeConflict(Map<String, String> map) {
		String artifactType = map.get("type");
		String artifactName = map.get("name");
		String dirName = map.get("pName");
		String compareWith = map.get("compareWith");
		String env = map.get("env");
		String filePath = map.get("filePath");
		File projectDir = getFileSystemProjectDirByName(dirName);
		if (projectDir == null) {
			return "{}";
		}
		String projectJsonPath = projectDir.getAbsolutePath() + "/" + PROJECT_JSON;
		String projectJson = Utils.readFileAsString(projectJsonPath);
		boolean isProjectConflict = FlowchartsGitUtils.checkForMergeConflictPattern(projectJson, false);
		// For type "project" only the project json is compared, and the artifact path logic below
		// is skipped.
		if ("project".equals(artifactType)) {
			String projectLocal = "";
			String projectRemote = "";
			if (Utils.isBlankOrNull(compareWith)) {
				projectLocal = FlowchartsGitUtils.getLocalConflictedFile(projectJsonPath);
				projectRemote = FlowchartsGitUtils.getRemoteConflictedFile(projectJsonPath);
			} else if ("local".equals(compareWith)) {
				projectLocal = projectJson;
				projectRemote = FlowchartsGitUtils.getLocalConflictedFile(projectJsonPath);
			} else if ("remote".equals(compareWith)) {
				projectLocal = projectJson;
				projectRemote = FlowchartsGitUtils.getRemoteConflictedFile(projectJsonPath);
			}
			// These responses use the two-argument form, so they report conflictType "RESOLVED"
			// whatever state the file is in.
			String response = "{\"projectLocal\": " + Utils.quote(getProjectJsonResponse(projectDir, projectLocal))
					+ ",\"projectRemote\": " + Utils.quote(getProjectJsonResponse(projectDir, projectRemote)) + "}";
			return response;
		}
		if (projectDir != null && projectDir.exists()) {
			String artifactDir = getArtifactDir(artifactType);
			String jsonPath = projectDir.getAbsolutePath() + "/";
			boolean isDatasetsDir = artifactDir.equalsIgnoreCase("datasets");
			if (filePath == null) {
				filePath = getArtifactFilePathFromMetadata(projectDir.getAbsolutePath(), artifactName, artifactDir);
			}

			// Dataset path resolution matches getArtifactFromFilesystem, including the
			// default-environment fallback and keeping only the file name from filePath.
			if (isDatasetsDir) {
				jsonPath += artifactDir + "/";
				boolean hasEnvs = hasDefaultEnv(Paths.get(jsonPath));
				if (!hasEnvs) {
					env = null;
				} else if (Utils.isBlankOrNull(env)) {
					env = "default";
				}
				if (!Utils.isBlankOrNull(env)) {
					jsonPath += env + "/";
				}
				filePath = filePath.substring(filePath.lastIndexOf("/") + 1);
			}

			jsonPath += filePath;
			File artifactFile = new File(jsonPath);
			if (artifactFile.exists() && isInsideDir(projectDir, artifactFile)) {
				String localJson = "";
				String remoteJson = "";
				String projectLocal = "";
				String projectRemote = "";
				if (Utils.isBlankOrNull(compareWith)) {
					localJson = FlowchartsGitUtils.getLocalConflictedFile(jsonPath);
					remoteJson = FlowchartsGitUtils.getRemoteConflictedFile(jsonPath);
					if (isProjectConflict) {
						projectLocal = FlowchartsGitUtils.getLocalConflictedFile(projectJsonPath);
						projectRemote = FlowchartsGitUtils.getRemoteConflictedFile(projectJsonPath);
					} else {
						projectLocal = projectJson;
						projectRemote = projectJson;
					}
				} else if ("local".equals(compareWith)) {
					localJson = Utils.readFileAsString(artifactFile);
					remoteJson = FlowchartsGitUtils.getLocalConflictedFile(jsonPath);
					if (isProjectConflict) {
						projectLocal = FlowchartsGitUtils.getLocalConflictedFile(projectJsonPath);
					} else {
						projectLocal = projectJson;
					}
					// In local mode both project sides are the same text, so only the artifact
					// differs in the view.
					projectRemote = projectLocal;
				} else if ("remote".equals(compareWith)) {
					localJson = Utils.readFileAsString(artifactFile);
					remoteJson = FlowchartsGitUtils.getRemoteConflictedFile(jsonPath);
					if (isProjectConflict) {
						projectLocal = FlowchartsGitUtils.getLocalConflictedFile(projectJsonPath);
						projectRemote = FlowchartsGitUtils.getRemoteConflictedFile(projectJsonPath);
					} else {
						projectLocal = projectJson;
						projectRemote = projectJson;
					}
				}
				if ("dataset".equals(artifactType)) {
					localJson = Utils.quoted(localJson);
					remoteJson = Utils.quoted(remoteJson);
				}
				String response = "{\"local\": " + Utils.quote(localJson) + ",\"remote\": " + Utils.quote(remoteJson)
						+ ",\"projectLocal\": " + Utils.quote(getProjectJsonResponse(projectDir, projectLocal))
						+ ",\"projectRemote\": " + Utils.quote(getProjectJsonResponse(projectDir, projectRemote)) + "}";
				return response;
			}
		}
		return "{}";
	}

	/**
	 * Moves each integer id of the "flowcharts" object to the same key as a string (123 becomes
	 * "123") and keeps its value; the object passed in is changed in place and returned. getIds
	 * returns an array, so the object can be changed while the loop runs. obj must be a
	 * NativeObject holding a "flowcharts" object.
	 */
	public static NativeObject changeFlowchartNameAsStringType(Object obj) {
		NativeObject nObj = (NativeObject) obj;
		NativeObject flowchartObj = (NativeObject) nObj.get("flowcharts");
		for (Object key : flowchartObj.getIds()) {
			if (key instanceof Integer) {
				Object value = flowchartObj.get((int) key, flowchartObj);
				String stringkey = String.valueOf(key);
				flowchartObj.put(stringkey, flowchartObj, value);
				flowchartObj.delete((Integer) key);
			}
		}
		return nObj;
	}

	/**
	 * Recomputes an artifact's conflict type through metadata and returns it; the result is
	 * "RESOLVED" when the project or file is missing or the path leaves the project.
	 */
	public String verifyFileConflictType(Map<String, String> map) {
		String artifactType = map.get("type");
		String artifactName = map.get("name");
		String dirName = map.get("pName");
		String env = map.get("env");
		String filePath = map.get("filePath");
		boolean checkConflict = "true".equalsIgnoreCase(map.get("checkConflict"));
		String updatedConflictType = "RESOLVED";

		File projectDir = getFileSystemProjectDirByName(dirName);

		if (projectDir != null && projectDir.exists()) {
			FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectDir.toString(), false, checkConflict);

			String artifactDir = getArtifactDir(artifactType);
			if (filePath == null) {
				filePath = fcMetadata.getArtifactFilePath(artifactDir, artifactName);
			}

			// Inserts the env after the first path segment, so "datasets/login.csv" with env "qa"
			// becomes "datasets/qa/login.csv". A path with no slash gets the env put in front,
			// since indexOf returns -1.
			if (env != null && artifactDir.equalsIgnoreCase("datasets")) {
				filePath = filePath.substring(0, filePath.indexOf("/") + 1) + env + "/"
						+ filePath.substring(filePath.indexOf("/") + 1);
			}

			String jsonPath = projectDir.getAbsolutePath() + "/" + filePath;
			File artifactFile = new File(jsonPath);

			if (artifactFile.exists() && isInsideDir(projectDir, artifactFile)) {
				if (artifactDir.equalsIgnoreCase("datasets") && !Utils.isBlankOrNull(env)) {
					updatedConflictType = fcMetadata.refreshConflictType(artifactDir, artifactName, jsonPath, env);
				} else {
					updatedConflictType = fcMetadata.refreshConflictType(artifactDir, artifactName, jsonPath);
				}
			}
		}

		return updatedConflictType;
	}

}
