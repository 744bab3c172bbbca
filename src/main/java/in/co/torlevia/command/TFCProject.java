/*
 * Serves HTTP requests for flowchart projects kept on disk under the selected scripts root's
 * flowcharts directory. Each public method reads parameters and often a body from an HttpRequest,
 * works on directories, artifact files and metadata, and returns a SimpleHttpResponse holding a
 * status string or JSON text. One lazily created instance holds the selected scripts directory,
 * which is persisted to a file and checked whenever it is set. Project names resolve through state
 * and helper overloads inherited from TFCProjectUtils, and initialize() is called again after a
 * project is created or renamed. FlowchartsVisitor watches are dropped and re-added around changes
 * to the tree. Request bodies share one format: everything up to the first newline is skipped and
 * the rest is decoded.
 */
package in.co.torlevia.command;

import in.co.torlevia.metadata.FlowChartsUsageMetadata;
import in.co.torlevia.metadata.FlowchartsMetadata;
import in.co.torlevia.metadata.FlowchartsVisitor;
import in.co.torlevia.metadata.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeObject;

/**
 * Uses flowChartsDir, selectedScriptsDir, projectNamesMap, initialize() and the Map-taking
 * overloads from TFCProjectUtils; most HttpRequest methods here only unpack the request and wrap
 * the helper's string result.
 */
public class TFCProject extends TFCProjectUtils {
	private static final Logger logger = Logger.getLogger(TFCProject.class.getName());
	private final String TFC_PROJECTS_BASE_DIR = Configuration.getScriptRoots(true)[0] + "/" + flowChartsDir;
	
	/**
	 * Must be volatile so the double-checked locking in getInstance never publishes a reference to
	 * a partly built object.
	 */
	private static volatile TFCProject instance = null;
	/**
	 * Lock object used only by getInstance, so creation of the instance is serialized without
	 * locking on the class itself.
	 */
	private static Object mutex = new Object();
	
	protected TFCProject() {
	}
	
	/**
	 * Thread-safe singleton using double-checked locking
	 * @return
	 */
	public static TFCProject getInstance() {
	    // Reads the volatile field once into a local, so the common path, where the instance
	    // already exists, costs one volatile read and no lock.
	    TFCProject result = instance;
	    if (result == null) {
	        synchronized(mutex) {
	            // Reads the field again inside the lock because another thread may have created
	            // the instance between the first check and acquiring the mutex.
	            result = instance;
	            if (result == null) {
	                result = new TFCProject();
	                // The persisted directory is loaded and passed through the setter, which also
	                // rewrites the persisted file, clears all watches and creates or watches the
	                // flowcharts directory; all of this happens before the instance is published.
	                result.setSelectedScriptsDir(result.loadSelectedScriptsDir());
	                result.initialize();
	                // Assigned only after setup finishes, so other threads that see a non-null
	                // instance always get a fully initialized one.
	                instance = result;
	            }
	        }
	    }
	    return result;
	}
	
	/**
	 * Persists the selected Flowcharts data directory for usage after restart of tool.
	 * @param scriptDirPath
	 * @throws IOException
	 */
	public void saveSelectedScriptsDir(String scriptDirPath) throws IOException {
		String scriptsDirFile = Configuration.getFlowchartsScriptsDirFilePath();
		File file = new File(scriptsDirFile);
		
		if (!file.exists()) {
			file.createNewFile();
		}
		// A directory under the user data directory is stored relative to it, so the setting keeps
		// working if that directory moves. When the relative form starts with "..", the directory
		// lies outside, and the path is stored as given.
		String scriptDirPathRelative = Utils.getRelativePath(scriptDirPath, Configuration.getUserDataDir());
		if (scriptDirPathRelative.startsWith("..")) {
			scriptDirPathRelative = scriptDirPath;
		}
		// Opening with append set to false truncates the file, so it only ever holds the latest
		// path, with no trailing newline.
		try (FileOutputStream fos = new FileOutputStream(file, false)) {
			fos.write(scriptDirPathRelative.getBytes(StandardCharsets.UTF_8));
		}
	}
	
	/**
	 * Loads from persisted flowcharts data directory
	 * @return
	 */
	public String loadSelectedScriptsDir() {
		String scriptsDirFile = Configuration.getFlowchartsScriptsDirFilePath();
		File file = new File(scriptsDirFile);
		
		// With no persisted file, the first script root is the default; nothing is written here,
		// and the setter that getInstance calls next creates the file.
		if (!file.exists()) {
			return Configuration.getScriptRoots(true)[0];
		}
		
		String scriptsDirRelativePath = Utils.getString(Utils.readFile(file));
		// The stored value may be relative, so it is resolved through
		// Configuration.getAbsoluteUserPath and its separators are made OS independent before use.
		return Utils.makePathOSIndependent(Configuration.getAbsoluteUserPath(scriptsDirRelativePath));
	}
	
	/**
	 * Gets the current flowcharts data directory
	 * @return the selectedScriptsDir
	 */
	@Override
	public String getSelectedScriptsDir() {
		// A null selection falls back to the first script root. The selection is then compared
		// against the configured roots with a trailing slash added, because the roots are matched
		// in that form.
		String[] scriptDirs = Configuration.getScriptRoots(true);
		if (selectedScriptsDir == null) {
			selectedScriptsDir = scriptDirs[0];
		}
		// Example: roots "/a/" and "/b/" with selection "/b" gives "/b/", which is found, so the
		// selection is kept. A selection of "/c" is not found and triggers the search below.
		boolean dirExists = Arrays.asList(scriptDirs).contains(selectedScriptsDir.endsWith("/") ?
				selectedScriptsDir : selectedScriptsDir + "/");
		if (!dirExists) {
			// Picks the first root whose flowcharts subdirectory already exists, so existing
			// projects are preferred over an empty root. If no root has one, the first root is
			// used. Both branches go through the setter, so the choice is persisted.
			Optional<String> fcDir = Arrays.stream(scriptDirs)
			 .filter(dir -> {
				 String tfcProjectsDir = dir.endsWith("/") ? (dir + flowChartsDir ) 
							: (dir + "/" + flowChartsDir);
				 File tfcProjects = new File(tfcProjectsDir);
				 return tfcProjects.exists();
			 })
			 .findFirst();
			if (fcDir.isPresent()) {
				setSelectedScriptsDir(fcDir.get());
			} else {
				setSelectedScriptsDir(scriptDirs[0]);
			}
		}
		return selectedScriptsDir;
	}
	
	/**
	 * Sets the flowcharts data directory to be used and validates the usability of that directory.
	 * @param selectedScriptsDir the selectedScriptsDir to set
	 */
	@Override
	public void setSelectedScriptsDir(String selectedScriptsDir) {
		// The field is set before persisting, so the in-memory choice holds even if saving fails;
		// IOExceptions are only printed.
		this.selectedScriptsDir = selectedScriptsDir;
		try {
			saveSelectedScriptsDir(selectedScriptsDir);
			// Watches are cleared before checkFlowchartsDir runs with attachDirWatch true, so only
			// the new directory stays watched.
			FlowchartsVisitor.clearAllWatches();
			checkFlowchartsDir(selectedScriptsDir, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the current flowcharts data directory in the explorer.
	 */
	public void openSelectedScriptsDir() {
		String flowchartDataPath = Utils.concatPaths(selectedScriptsDir, flowChartsDir);
		// On Windows, the selected directory's forward slashes become backslashes before the path
		// is handed to the system file explorer.
		if (Utils.isWindows()) {
			flowchartDataPath = Utils.concatPaths(selectedScriptsDir.replaceAll("/", "\\\\"), flowChartsDir);
		}
		// Passing false attaches a watch only if the flowcharts directory has to be created here.
		// If it cannot be created, nothing is opened.
		if (!checkFlowchartsDir(selectedScriptsDir, false)) {
			return;
		}
		Utils.openDirInSystemExplorer(flowchartDataPath);
	}
	
	/**
	 * Verifies and initializes the Flowcharts data directory structure if not present.
	 * This method will fail silently if not able to create the requested directory.
	 * @param selectedScriptsDir
	 */
	private boolean checkFlowchartsDir(String selectedScriptsDir, boolean attachDirWatch) {
		
		// Adds a slash only when the directory lacks one, so "/s/" and "/s" both give "/s/"
		// followed by flowChartsDir.
		String tfcProjectsDir = selectedScriptsDir.endsWith("/") ? (selectedScriptsDir + flowChartsDir ) 
							: (selectedScriptsDir + "/" + flowChartsDir);
		File tfcProjects = new File(tfcProjectsDir);
		if (!tfcProjects.exists()) {
			// A newly created directory has no watch yet, so attachDirWatch is forced to true. If
			// mkdirs fails, the method returns false without attaching anything.
			if (tfcProjects.mkdirs()) {
				attachDirWatch = true;
			} else {
				return false;
			}
		}
		
		if (attachDirWatch) {
			try {
				// The watch path joins the user data directory with the selected directory before
				// being made absolute. A failure to watch is printed and still returns true,
				// because the directory itself exists.
				FlowchartsVisitor.watchProjectsDir(Utils.getAbsolutePath(Utils.concatPaths(Configuration.getUserDataDir(), selectedScriptsDir)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Checks if provided project name is a valid directory name.
	 * @param request
	 * @return HttpResponse
	 */
	public HttpResponse canCreateProject(HttpRequest request) {
		String projectName = request.getParameter("pName");
		// The name is sanitized before any check, and a null result is reported as a missing name.
		projectName = sanitizeFileName(projectName);
		if (projectName == null) {
			return new SimpleHttpResponse("Project name is not provided.");
		}
		
		// Collects control characters 0x01 to 0x1F, which include tab, line feed and carriage
		// return. A name containing any of them is rejected.
		List<Character> invalidCharacters = new ArrayList<Character>();
		for (int ascii = 0x01; ascii <= 0x1F; ascii++) {
			invalidCharacters.add((char) ascii);
		}

		for (char c : invalidCharacters) {
			if (projectName.indexOf(c) != -1) {
				return new SimpleHttpResponse(" Project name can't contain tabs or newlines");
			}
		}
		
		// Trailing spaces are ignored for this check, so "demo. " counts as ending with a dot.
		if (projectName.trim().endsWith(".")) {
			return new SimpleHttpResponse("Project name can't end with a dot (.) character");
		}
		
		String scriptsDir = selectedScriptsDir;
		String tfcDir = flowChartsDir;
		String projectDir = (scriptsDir.endsWith("/") ? (scriptsDir + tfcDir) 
							: (scriptsDir + "/" + tfcDir)) + "/" + projectName;
		
		File f = new File(projectDir);
		
		// Separates an existing project, recognized by its flowcharts_project.json, from an
		// unrelated file or folder of the same name, so the client gets a specific message.
		if (f.exists()) {
			if (new File(f.getAbsolutePath() + "/flowcharts_project.json").exists()) {
				return new SimpleHttpResponse("another project with same name already exists.");
			}
			return new SimpleHttpResponse("another file or folder with the same name already exists: "
					+ f.getAbsolutePath());
		}
		
		// Clients receive the literal string "true" for a usable name; every other response is an
		// error message.
		return new SimpleHttpResponse("true");
	}
	
	public HttpResponse canCreateArtifact(HttpRequest request) {
		String projectName = request.getParameter("pName");
		String artifactType = request.getParameter("type");
		String artifactName = request.getParameter("name");
		
		if(projectName == null || artifactType == null || artifactName == null) {
			return new SimpleHttpResponse("some required details are missing");
		}
		
		// The pName parameter is a key into projectNamesMap, not a filesystem path.
		File projectDir = projectNamesMap.get(projectName);
		
		if(projectDir == null || !projectDir.exists() || !projectDir.isDirectory()) {
			return new SimpleHttpResponse("Parent project directory not found for creating the artifact.");
		}
		
		// The artifact type maps to its directory: "entity" becomes "entities", and any other type
		// gets a plain "s", so "screen" becomes "screens". The case of the type is kept here.
		String artifactDir = "";
		if (artifactType.equalsIgnoreCase("entity")) {
			artifactDir = "entities";
		} else {
			artifactDir = artifactType + "s";
		}
		
		FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
		// Responds with the stringified result of checkIfArtifactExists for that name in that
		// directory.
		String response = String.valueOf(fcMetadata.checkIfArtifactExists(artifactName, artifactDir));
		return new SimpleHttpResponse(response);
	}
	
	/**
	 * Creates the directory structure for creating a flowcharts project
	 * @param request
	 * @return
	 */
	public HttpResponse createProject(HttpRequest request) {
		// The project name is passed through Utils.substrUpto with a newline delimiter before use.
		String projectName = Utils.substrUpto(request.getParameter("pName"), "\n");
		byte[] contentBytes = request.data();
		String content = new String(contentBytes, StandardCharsets.UTF_8);
		// Body format: the first line is dropped, and the rest is URL-decoded as UTF-8 into the
		// project JSON. For example "x\n%7B%7D" becomes "{}". A body with no newline gives empty
		// content.
		if (!content.isEmpty() && content.contains("\n")) {
			content = content.substring(content.indexOf('\n') + 1);
			try {
				content = URLDecoder.decode(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return new SimpleHttpResponse("Failure: Could not decode request project content");
			}
		} else {
			content = "";
		}
		HttpResponse response = null;
		// A missing name fails before anything is created on disk.
		if (projectName == null) {
			response = new SimpleHttpResponse("failed");
			return response;
		}
		
		String scriptsDir = selectedScriptsDir;
		String tfcDirName = flowChartsDir;
		String tfcProjectsDir = (scriptsDir.endsWith("/") ? (scriptsDir + tfcDirName ) 
							: (scriptsDir + "/" + tfcDirName));
		
		// Makes sure the flowcharts parent directory exists, because the project is created below
		// with mkdir, which does not create parents.
		if (!checkFlowchartsDir(scriptsDir, false)) {
			return new SimpleHttpResponse("failure: unable to create the parent directory for flowchart projects" 
					+ " - " + tfcProjectsDir);
		}
		
		String projectDir = tfcProjectsDir + "/" + projectName;
		File projectFile = new File(projectDir);
		// After normalizing, the project path's parent must be exactly the projects base. Names
		// such as "../other", "a/b" or "." resolve elsewhere and are rejected as invalid.
		Path projectsBase = Paths.get(tfcProjectsDir).toAbsolutePath().normalize();
		if (!projectsBase.equals(projectFile.toPath().toAbsolutePath().normalize().getParent())) {
			return new SimpleHttpResponse("failure: invalid project name" 
					+ " - " + projectName);
		}
		if (projectFile.exists()) {
			return new SimpleHttpResponse("failure: another folder with same name already exists" 
					+ " - " + projectDir);
		}
		
		if (!projectFile.mkdir()) {
			return new SimpleHttpResponse("failure: unable to create the project directory" 
					+ " - " + projectDir);
		}
		
		try {
			File projectJson = new File(projectDir + "/flowcharts_project.json");
			// If the JSON file cannot be created, throwing sends control to the catch below, which
			// returns the generic failure message.
			boolean created = projectJson.createNewFile();
			if (!created) {
				throw new Exception("");
			}
			try (FileOutputStream fos = new FileOutputStream(projectJson, false)) {
				fos.write(content.getBytes(StandardCharsets.UTF_8));
			}
			// Standard subdirectories of every new project. Failing to create one is only logged
			// to stderr and does not fail the request.
			String[] dirs = {"datasets", "entities", "flowcharts", "keywords", "screens", 
					Utils.getFlowchartsCustomFnsDirName(), "files"};
			for (String dir: dirs) {
				String subDirPath = projectDir + "/" + dir;
				File subDir = new File(subDirPath);
				created = subDir.mkdir();
				if (!created)
					System.err.println("Error creating the " + dir + " subdirectory in project \"" + projectName + "\"");
			}
			
			// The .gitignore and .gitattributes templates are read from the user data config
			// directory and copied into the project root.
			String fcGitIgnore = Utils.concatPaths(Configuration.getUserdataConfigPath(), 
					"flowcharts.gitignore");
			String gitIgnoreContent = Utils.readFileAsString(new File(Utils.makePathOSIndependent(fcGitIgnore)));
			Utils.writeFile(gitIgnoreContent, Utils.concatPaths(projectDir, ".gitignore"), true);
			
			String fcGitAttributes = Utils.concatPaths(Configuration.getUserdataConfigPath(), 
					"flowcharts.gitattributes");
			String gitAttributesContent = Utils.readFileAsString(new File(Utils.makePathOSIndependent(fcGitAttributes)));
			Utils.writeFile(gitAttributesContent, Utils.concatPaths(projectDir, ".gitattributes"), true);
			
			// Any existing watches on this path are removed before one is added, so the project is
			// never watched twice.
			FlowchartsVisitor.removeProjectWatches(projectFile.getAbsolutePath());
			FlowchartsVisitor.addProjectWatch(projectFile.getAbsolutePath());
		} catch (Exception e) {
			return new SimpleHttpResponse("failure: could not create project");
		}
		// Runs only after the whole project tree exists, so later name-based lookups can see the
		// new project.
		initialize();
		response = new SimpleHttpResponse("success: " + Utils.makePathOSIndependent(projectFile.getAbsolutePath()));
		return response;
	}
	
	/**
	 * Updates the directory structure for a flowcharts project
	 * @param request
	 * @return
	 */
	public HttpResponse updateProject(HttpRequest request) {
		String updatedTitle = Utils.substrUpto(request.getParameter("pTitle"), "\n");
		// Here pName is the current project key used in projectNamesMap, and pTitle is the
		// possibly changed title.
		String projectDir = Utils.substrUpto(request.getParameter("pName"), "\n");
		byte[] contentBytes = request.data();
		String content = new String(contentBytes, StandardCharsets.UTF_8);
		if (!content.isEmpty() && content.contains("\n")) {
			content = content.substring(content.indexOf('\n') + 1);
			try {
				content = URLDecoder.decode(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return new SimpleHttpResponse("Failure: Could not decode request project content");
			}
		} else {
			content = "";
		}
		File project = projectNamesMap.get(projectDir);
		
		if (project == null || !project.exists() || !project.isDirectory()) {
			return new SimpleHttpResponse("failure: project could not be found" 
					+ " - " + projectDir);
		}
		
		File projectJson = new File(project.getAbsolutePath() + "/flowcharts_project.json");
		if (!projectJson.exists()) {
			return new SimpleHttpResponse("failure: provided folder is not a flowcharts project");
		}
		
		try {
			// Reads and parses the existing project JSON to get the old title. A missing title or
			// an unexpected JSON shape throws, and the outer catch returns the generic update
			// failure.
			Object parsedContent = parseJSON(getProjectJsonFile(projectJson, true));
			NativeObject oldJson = (NativeObject) parsedContent;
			String oldTitle = (String) oldJson.get("title");
			
			if (!oldTitle.equals(updatedTitle)) {
				// A changed title renames the project folder to the sanitized title in the same
				// parent directory. Watches are removed first, so the move does not fire events on
				// the old path.
				File newProject = new File(project.getParent() + "/" + sanitizeFileName(updatedTitle));
				FlowchartsVisitor.removeProjectWatches(project.getAbsolutePath());
				try {
					// REPLACE_EXISTING lets the move take over a target path that already exists.
					// A failed move returns before any content is written.
					Files.move(project.toPath(), newProject.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception ex) {
					ex.printStackTrace();
					return new SimpleHttpResponse("failure: could not move the project");
				}
				project = newProject;
				// projectJson is pointed at the moved folder so the new content is written inside
				// it. The watch is then re-added and state re-initialized for the new name.
				projectJson = new File(project.getAbsolutePath() + "/flowcharts_project.json");
				FlowchartsVisitor.addProjectWatch(newProject.getAbsolutePath());
				initialize();
			}
			
			// The request content replaces the project JSON whether or not the title changed.
			try (FileOutputStream fos = new FileOutputStream(projectJson, false)) {
				fos.write(content.getBytes(StandardCharsets.UTF_8));
			}
			
		} catch (Exception e) {
			return new SimpleHttpResponse("failure: error while updating project details" 
					+ " for project - " + projectDir);
		}
		return new SimpleHttpResponse("success: " + Utils.makePathOSIndependent(project.getAbsolutePath()));
	}
	
	/**
	 * Gets all the projects from the current Flowcharts data directory.
	 * @param request
	 * @return
	 */
	public HttpResponse getFilesystemProjects(HttpRequest request) {
		String fileSystemProjects = getFilesystemProjects(request.getParameters());
		HttpResponse response = new SimpleHttpResponse(fileSystemProjects);
		// An empty list "[]" keeps the default content type; anything else is labelled
		// application/json. The other read methods below follow the same pattern with "{}".
		if (!"[]".equals(fileSystemProjects)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		
		return response;
	}
	
	/**
	 * Gets project details by name from filesystem flowcharts data directory.
	 * @param request
	 * @return
	 */
	public HttpResponse getFileSystemProjectByName(HttpRequest request) {
		String projectJson = getFileSystemProjectByName(request.getParameters());
		HttpResponse response = new SimpleHttpResponse(projectJson);
		if (!"{}".equals(projectJson)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		return response;
	}
	
	/**
	 * Gets project details by name from filesystem flowcharts data directory.
	 * @param request
	 * @return
	 */
	public HttpResponse getFileSystemProjectByNameAndScriptDir(HttpRequest request) {
		String projectJson = getFileSystemProjectByNameAndScriptDir(request.getParameters());
		HttpResponse response = new SimpleHttpResponse(projectJson);
		if (!"{}".equals(projectJson)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		return response;
	}
	
	/**
	 * Gets list of all JS functions defined in flowcharts project
	 * @param request
	 * @return
	 */
	public HttpResponse getCustomJSFunctions(HttpRequest request) {
		String dirName = request.getParameter("pName");
		File projectDir = getFileSystemProjectDirByName(dirName);
		
		// A HashSet of maps drops entries whose name, path, parameters and details are all equal.
		Set<Map<String, Object>> fnList = new HashSet<>();
		if (projectDir != null && projectDir.exists()) {
			// get custom JS functions from script selection dir or default JS functions dir?
			boolean isCustomFnsFromScriptsDir = "true".equals(request.getParameter("isCustomFnsFromScriptsDir"));
			File customJSDir;
			// The request chooses the source: with isCustomFnsFromScriptsDir set to "true", the
			// whole selected scripts directory is scanned; otherwise only the project's custom
			// functions directory is.
			if (isCustomFnsFromScriptsDir) {
				customJSDir = new File(getSelectedScriptsDir());
			} else {
				customJSDir = new File(projectDir + "/" + Utils.getFlowchartsCustomFnsDirName() + "/");
			}
			if (customJSDir.exists() && customJSDir.isDirectory()) {
				ArrayList<ArrayList<String>> functionList = Metadata
						.getAllFunctionDefinitions(Utils.getAbsolutePath(customJSDir, true));
				
				for (int i = 0; i < functionList.size(); i++) {
					// Each function entry is a list: index 0 is the name, 1 the script path, 2 the
					// comma-separated argument text and 4 the details. Index 3 is not used here.
					ArrayList<String> fn = functionList.get(i);
					
					Map<String, Object> fnMap = new HashMap<>();
					ArrayList<Map<String, String>> paramList = new ArrayList<>();
					
					String fnName = fn.get(0);
					String scriptPath = fn.get(1);
					// Script paths inside the project are made relative to it. Paths under a
					// "flowchartsdata" folder that do not belong to this project are skipped, so
					// functions from other projects are not offered.
					if (Utils.isChildPath(scriptPath, projectDir.getAbsolutePath())) {
						scriptPath = Utils.getRelativePath(scriptPath, projectDir.getAbsolutePath());
					} else if (scriptPath.contains("flowchartsdata") && !scriptPath.startsWith(projectDir.getAbsolutePath())) {
						// skip functions that belong to other flowchart projects
						continue;
					}
					String args = fn.get(2);
					if(args != null) {
						// A trailing comma is removed before splitting, and blank pieces are
						// dropped, so "a,b," gives parameters "a" and "b", each typed "string".
						if (args.endsWith(",")) {
							args = args.substring(0, args.length() - 1);
						}
						String[] params = args.split(",");
						for (String param : params) {
							if (!Utils.isBlankOrNull(param)) {
								Map<String, String> paramMap = new HashMap<>();
								paramMap.put("name", param);
								paramMap.put("type", "string");
								paramList.add(paramMap);
							}
						}
						
						fnMap.put("action", fnName);
						fnMap.put("label", convertToSpaceSeparatedString(fnName));
						fnMap.put("parameters", paramList);
						fnMap.put("stepCategory", "customfn");
						// Every custom function is offered as both an Action and a Store step,
						// under the "customfn" category.
						fnMap.put("stepType", Arrays.asList(new String[]{"Action", "Store"}));
						fnMap.put("scriptPath", scriptPath);
						fnMap.put("details", fn.get(4));
						fnList.add(fnMap);
					}
				}
			}
		}
		return new SimpleHttpResponse(Utils.toJSON(fnList));
	}
	
	private String convertToSpaceSeparatedString(String str) {
		// The first pass puts a space between a lowercase letter or digit and the next uppercase
		// letter. The find() check only guards the call: replaceAll resets the matcher and
		// replaces every match.
		Pattern p = Pattern.compile("([\\p{Ll}0-9])([\\p{Lu}])");
		Matcher m = p.matcher(str);
		if (m.find()) {
			// Check all occurrences
			str = m.replaceAll("$1 $2");
		}
		
		// The second pass splits an uppercase run before its last capital when a lowercase letter
		// follows. For example, "getHTTPResponse" becomes "get HTTPResponse" after the first pass
		// and "get HTTP Response" after this one.
		p = Pattern.compile("([\\p{Lu}])([\\p{Lu}])([\\p{Ll}])");
		m = p.matcher(str);
		if (m.find()) {
			// Check all occurrences
			str = m.replaceAll("$1 $2$3");
		}
		return str;
	}
	
	/**
	 * Gets the number of flowcharts present in a given project.
	 * @param request
	 * @return
	 */
	public HttpResponse getProjectFlowchartCount(HttpRequest request) {
		String dirName = request.getParameter("pName");
		
		File projectDir = getFileSystemProjectDirByName(dirName);
		int numFlowcharts = 0;
		if (projectDir != null && projectDir.exists()) {
			File flowchartsDir = new File(projectDir + "/flowcharts/");
			if (flowchartsDir.exists() && flowchartsDir.isDirectory()) {
				// Only files directly inside the flowcharts directory are counted, and the
				// ".flowchart.json" suffix is matched case-insensitively.
				File[] files = flowchartsDir.listFiles();
				for (File file : files) {
					if (file.getName().toLowerCase().endsWith(".flowchart.json")) {
						numFlowcharts++;
					}
				}
			}
		}
		
		return new SimpleHttpResponse(Integer.toString(numFlowcharts));
	}
	
	/**
	 * Gets all the artifact names of a given type from the project of that type. Checks for compatibility
	 * conditions before fetching artifact from the corrosponding project.
	 * @param request
	 * @return
	 */
	public HttpResponse getAllArtifactNamesOfType(HttpRequest request) {
		
		String artifacts = getAllArtifactNamesOfType(request.getParameters());
		HttpResponse response;
		// The helper returns an empty string when the type does not exist in the project, and that
		// case becomes an error message instead of JSON.
		if (!"".equals(artifacts)) {
			response = new SimpleHttpResponse(artifacts);
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		} else {
			response = new SimpleHttpResponse("Error: artifact type not found in given project");
		}
		
		return response;
	}
	
	/**
	 * Gets all the artifact names from the project of that type. Checks for compatibility
	 * conditions before fetching artifact from the corrosponding project.
	 * @param request
	 * @return
	 */
	public HttpResponse getAllArtifactNames(HttpRequest request) {
		
		String artifacts = getAllArtifactNames(request.getParameters());
		HttpResponse response;
		if (!"".equals(artifacts)) {
			response = new SimpleHttpResponse(artifacts);
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		} else {
			response = new SimpleHttpResponse("Error: artifact type not found in given project");
		}
		
		return response;
	}
	
	public HttpResponse saveDatasetContentToFilesystem(HttpRequest request) throws IOException {
		String fileName = Utils.substrUpto(request.getParameter("filename"), "\n");
		String pName = request.getParameter("pName");
		
		String artifactType = "dataset";
		String artifactDir = artifactType  + "s";
		
		File projectDirFile = getFileSystemProjectDirByName(pName);
		if (projectDirFile == null) {
			return new SimpleHttpResponse("Failure: project could not be found.");
		}
		String projectDir = projectDirFile.getAbsolutePath();
		
		// Makes sure the datasets directory exists before the target path is checked and written.
		Utils.createDirectory(projectDir + "/" + artifactDir);
		
		byte[] contentBytes = request.data();
		String content = new String(contentBytes, StandardCharsets.UTF_8);
		if (!content.isEmpty()) {
			// When the body has no newline, indexOf returns -1, so substring starts at 0 and the
			// whole body is kept before decoding.
			content = content.substring(content.indexOf('\n') + 1);
			content = Utils.decode(content);
		}
		
		String filepath = Utils.concatPaths(projectDir, artifactDir, fileName);
		Path datasetsBase = Paths.get(projectDir, artifactDir).toAbsolutePath().normalize();
		Path datasetTarget = Paths.get(filepath).toAbsolutePath().normalize();
		// The target must lie under the datasets directory and must not be that directory itself.
		// "../x.csv" and an empty file name are rejected, while a nested name such as "qa/x.csv"
		// is accepted.
		if (!datasetTarget.startsWith(datasetsBase) || datasetTarget.equals(datasetsBase)) {
			return new SimpleHttpResponse("Failure: Invalid dataset file name.");
		}
		Utils.createNewFile(filepath);
		Utils.writeFile(content, filepath, true);
		
		return new SimpleHttpResponse("success");
	}
	
	/**
	 * Gets all the artifacts information from filesystem project directory of that type
	 * @param request
	 * @return
	 */
	public HttpResponse getArtifactsByTypeFromFilesystem(HttpRequest request) {
		String artifactType = request.getParameter("type");
		String pName = request.getParameter("pName");
		// Datasets are excluded, so a dataset request always gets "{}".
		if (artifactType.equalsIgnoreCase("dataset")) {
			// datasets are not returned by this call
			return new SimpleHttpResponse("{}");
		}
		File projectDir = getFileSystemProjectDirByName(pName);
		
		if (projectDir != null && projectDir.exists()) {
			String artifactDir =  artifactType.toLowerCase() + "s";
			if (artifactType.equals("entity"))
				artifactDir = "entities";
			File artifactDirFile = new File(projectDir + "/" + artifactDir);
			// The artifact directory's normalized parent must be the project directory, so a type
			// that resolves outside it, such as one containing "..", gets "{}".
			if (artifactDirFile.exists() && artifactDirFile.isDirectory()
					&& projectDir.toPath().toAbsolutePath().normalize().equals(artifactDirFile.toPath().toAbsolutePath().normalize().getParent())) {
				List<String> artifacts = new ArrayList<String>();
				// Each file's raw text is one element of a JSON array built by joining with
				// commas; two files holding {"a":1} and {"b":2} give [{"a":1},{"b":2}].
				for (File artifactFile: artifactDirFile.listFiles()) {
					String fileData = Utils.readFileAsString(artifactFile);
					artifacts.add(fileData);
				}
				HttpResponse response = new SimpleHttpResponse("[" + String.join(",", artifacts) + "]");
				response.removeHeader("Content-Type");
				response.addHeader("Content-Type", "application/json");
				return response;
			}
		}
		return new SimpleHttpResponse("{}");
	}
	
	/**
	 * Gets the artifact information from filesystem project directory with the required name
	 * @param request
	 * @return
	 */
	public HttpResponse getArtifactFromFilesystem(HttpRequest request) {
		String fileData = getArtifactFromFilesystem(request.getParameters());
		HttpResponse response = new SimpleHttpResponse(fileData);
		if (!"{}".equals(fileData)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		return response;
	}

	/**
	 * Verifies the current conflict type of an artifact file.
	 * @param request
	 * @return
	 */
	public HttpResponse verifyFileConflictType(HttpRequest request) {
		String updatedConflictType = verifyFileConflictType(request.getParameters());
		return new SimpleHttpResponse(updatedConflictType);
	}

	/**
	 * Saves the artifact to filesystem project directory
	 * @param request
	 * @return 
	 */
	public HttpResponse saveArtifactToFilesystem(HttpRequest request) {
		String artifactType = Utils.substrUpto(request.getParameter("type"), "\n");
		String artifactName = Utils.substrUpto(request.getParameter("name"), "\n");
		String pName = Utils.substrUpto(request.getParameter("pName"), "\n");
		String env = Utils.substrUpto(request.getParameter("env"), "\n");
		
		// A blank or missing env becomes "default", so env is never null further down.
		if (Utils.isBlankOrNull(env, true)) {
			env = "default";
		}
		byte[] contentBytes = request.data();
		String content = new String(contentBytes, StandardCharsets.UTF_8);
		if (!content.isEmpty() && content.contains("\n")) {
			content = content.substring(content.indexOf('\n') + 1);
			try {
				content = URLDecoder.decode(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return new SimpleHttpResponse("Failure: Could not decode request artifact content");
			}
		} else {
			content = "";
		}
		
		File projectDir = getFileSystemProjectDirByName(pName);
		
		if (projectDir == null || !projectDir.exists() || !projectDir.isDirectory()) {
			return new SimpleHttpResponse("Failure: Error opening project directory.");
		}
		
		String artifactDir = null;
		if (artifactType.equalsIgnoreCase("entity")) {
			artifactDir = "entities";
		} else {
			artifactDir = artifactType + "s";
		}
		// The directory name is lowercased here, unlike canCreateArtifact. A directory created
		// here gets its own watch, because the project's existing watches predate it.
		artifactDir = artifactDir.toLowerCase();
		
		File artifactDirFile = new File(projectDir.getAbsolutePath() + "/" + artifactDir);
		boolean isNew = false, isDataset = false;
		if (!artifactDirFile.exists()) {
			boolean created = artifactDirFile.mkdir();
			if (!created) {
				return new SimpleHttpResponse("Failure: Error creating the artifact directory for " + artifactDir);
			}
			FlowchartsVisitor.watchArtifactDir(artifactDirFile.toPath());
		} else {
			if (!artifactDirFile.isDirectory()) {
				return new SimpleHttpResponse("Failure: Error creating the artifact directory for " + artifactDir
						+ ", another file with same name exists in the project folder.");
			}
		}
		
		String filename, fileExtension = "";
		// A dataset keeps its own extension, so "users.csv" gives the base name "users" and the
		// extension ".csv". Other types get "." + type + ".json", so a screen named "Login"
		// becomes "Login.screen.json".
		if("dataset".equalsIgnoreCase(artifactType)) {
			filename = sanitizeFileName(artifactName);
			int dotIndex = filename.lastIndexOf(".");
			fileExtension = dotIndex >= 0 ? filename.substring(dotIndex) : "";
			filename = dotIndex >= 0 ? filename.substring(0, dotIndex) : filename;
			
			isDataset = true;
		 } else {
			filename = sanitizeFileName(artifactName);
			fileExtension = "." + artifactType + ".json";
		}
		
		// A non-empty result is the artifact's existing path relative to the project, taken from
		// metadata; an empty result means the artifact is new.
		String filePath = getArtifactFilePathFromMetadata(projectDir.getAbsolutePath(), artifactName, artifactDir);
		String jsonPath = "";
		if(filePath.isEmpty()) {
			// if filepath doesn't exists then create new
			filename = truncateFileName(filename, projectDir.getAbsolutePath() + "/" + artifactDir);
			jsonPath = projectDir.getAbsolutePath() + "/" + artifactDir + "/";
			if ("datasets".equalsIgnoreCase(artifactDir) && TFCProjectUtils.hasDefaultEnv(Paths.get(jsonPath))
					&& !Utils.isBlankOrNull(env)) {
				jsonPath = jsonPath + env + "/";
			}
			jsonPath = jsonPath + filename + fileExtension;
		} else {
			// insert the env directory into the existing dataset path
			if ("datasets".equalsIgnoreCase(artifactDir) 
					&& TFCProjectUtils.hasDefaultEnv(Paths.get(projectDir.getAbsolutePath()).resolve("datasets"))) {
				// Adds the env folder before the file name of an existing dataset path, so
				// "datasets/users.csv" with env "qa" becomes "datasets/qa/users.csv".
				filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1) 
						+ env + "/" + filePath.substring(filePath.lastIndexOf("/") + 1);
			}
			jsonPath = projectDir.getAbsolutePath() + "/" + filePath;
		}
		
		Path datasetsBase = Paths.get(projectDir.getAbsolutePath(), "datasets").toAbsolutePath().normalize();
		// The env must normalize to a direct child of datasets, which rejects values such as
		// "../x" or "a/b". The check runs before any file is created or written.
		if ("datasets".equalsIgnoreCase(artifactDir) && !datasetsBase.equals(datasetsBase.resolve(env).normalize().getParent())) {
			return new SimpleHttpResponse("Failure: Invalid env name.");
		}
		File artifactFile = new File(jsonPath);
		try {
			// The file is fully overwritten each time. Metadata is touched only when the file did
			// not exist before.
			if (!artifactFile.exists()) {
				artifactFile.createNewFile();
				isNew = true;
			}
			try (FileOutputStream fos = new FileOutputStream(artifactFile, false)) {
				fos.write(content.getBytes(StandardCharsets.UTF_8));
			}
			
			if (isNew) {
				FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
				// A new file in a non-default env is recorded as an extra env of the dataset;
				// otherwise the artifact itself is added to metadata with its absolute path.
				if(env != null && !env.equalsIgnoreCase("default")) {
					fcMetadata.addEnvForDataset(artifactName, env);
				} else {
					fcMetadata.addArtifactToMetadata(artifactDir, artifactName, artifactFile.getAbsolutePath());
				}
			}
		} catch (IOException e) {
			return new SimpleHttpResponse("Failure: Error saving the artifact file.");
		}
		
		return new SimpleHttpResponse("success");
	}
	
	public HttpResponse createNewDatasetEnv(HttpRequest request) {
		String pName = request.getParameter("pName");
		String envName = request.getParameter("env");
		
		
		File projectDir = getFileSystemProjectDirByName(pName);
		
		if (projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
			String datasetsDirStr = projectDir.getAbsolutePath() + "/datasets";
			// The first env request switches a flat datasets folder to the env layout by creating
			// the default env and moving the existing datasets into it.
			if(!TFCProjectUtils.hasDefaultEnv(Paths.get(datasetsDirStr))) {
				createDefaultEnvAndMoveDatasets(Paths.get(datasetsDirStr));
			}
			String envDirStr = projectDir.getAbsolutePath() + "/datasets/" + envName;
			File envDir = new File(envDirStr);
			// The result is "failure" if the project is missing, the env folder already exists or
			// mkdir fails.
			if(!envDir.exists()) {
				boolean created = envDir.mkdir();
				if(created) {
					return new SimpleHttpResponse("success");
				}
			}
		}
		return new SimpleHttpResponse("failure");
	}
	
	/**
	 * Rename the artifact file name to the provided 'renameTo' value
	 * @param request
	 * @return
	 */
	public HttpResponse renameArtifactOnFilesystem(HttpRequest request) {
		String artifactType = Utils.substrUpto(request.getParameter("type"), "\n");
		String artifactName = Utils.substrUpto(request.getParameter("name"), "\n");
		String renameTo = Utils.substrUpto(request.getParameter("renameTo"), "\n");
		String pName = Utils.substrUpto(request.getParameter("pName"), "\n");
		
		File projectDir = getFileSystemProjectDirByName(pName);
		
		if(projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
			String artifactDir = null;
			if (artifactType.equalsIgnoreCase("entity")) {
				artifactDir = "entities";
			} else {
				artifactDir = artifactType.toLowerCase() + "s";
			}
			
			new File(projectDir.getAbsolutePath() + "/" + artifactDir);
			
			String suffix = "";
			String filename;
			// A dataset name already carries its extension, so no suffix is added. Other types get
			// the ".<type>.json" suffix, which is also kept on the new name.
			if("dataset".equalsIgnoreCase(artifactType)) {
				filename = sanitizeFileName(artifactName);
			} else {
				suffix = "." + artifactType.toLowerCase() + ".json";
				filename = sanitizeFileName(artifactName) + suffix;
			}
			
			String jsonPath = Utils.makePathOSIndependent(Utils.concatPaths(projectDir.getAbsolutePath(), artifactDir, filename));
			// With the env layout, the dataset is renamed in every env folder by
			// renameEnvDatasets, and the single-file path below is skipped.
			if ("datasets".equalsIgnoreCase(artifactDir) && TFCProjectUtils.hasDefaultEnv(Paths.get(projectDir.getAbsolutePath(), artifactDir))) {
				boolean renamed = renameEnvDatasets(projectDir, artifactDir, filename, renameTo);
				if(!renamed) {
					return new SimpleHttpResponse("failure: Could not rename dataset in all envs: [" + artifactType + "] - " + artifactName);
				}
				return new SimpleHttpResponse("success");
			}
			File artifactFile = new File(jsonPath);
			if (!artifactFile.exists()) {
				return new SimpleHttpResponse("failure: File to be renamed does not exists: [" + artifactType + "] - " + artifactName);
			}
			// The new file stays in the same folder with the sanitized renameTo plus the same
			// suffix. For datasets the suffix is empty, so renameTo has to include the extension.
			File renamedArtifact = new File(Utils.makePathOSIndependent(artifactFile.getParent() + "/" + sanitizeFileName(renameTo) + suffix));
			boolean success = artifactFile.renameTo(renamedArtifact);
			if (!success) {
				return new SimpleHttpResponse("failure: Could not rename file : [" + artifactType + "] - " + artifactName);
			}
		} else {
			// projectDir may be null here and then appears as "null" in the message.
			return new SimpleHttpResponse("failure: Error opening project directory: " + projectDir);
		}
		return new SimpleHttpResponse("success");
		
	}
	
	/**
	 * Saves the script content to filesystem project directory
	 * @param request
	 * @return 
	 */
	public HttpResponse saveScriptToFilesystem(HttpRequest request) {
		Map<String, String> map = request.getParameters();
		byte[] contentBytes = request.data();
		String content = new String(contentBytes, StandardCharsets.UTF_8);
		// The decoded body is added to the parameter map under "content" before the map-based
		// helper writes the script.
		if (!content.isEmpty()) {
			content = content.substring(content.indexOf('\n') + 1);
			content = Utils.decode(content);
		}
		
		map.put("content", content);
		
		String scriptPath = saveScriptToFilesystem(map);
		HttpResponse response = new SimpleHttpResponse(scriptPath);
		if (!"failure".equals(scriptPath)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		
		return response;
	}
	
	/**
	 * Deletes the specified artifact file from filesystem project directory
	 * @param request
	 * @return
	 */
	public HttpResponse deleteArtifactFromFilesystem(HttpRequest request) {
		String artifactType = request.getParameter("type");
		String artifactName = request.getParameter("name");
		String pName = request.getParameter("pName");
		File projectDir = getFileSystemProjectDirByName(pName);
		
		if (projectDir == null || !projectDir.exists() || !projectDir.isDirectory()) {
			return new SimpleHttpResponse("Failure: Error while accessing project directory.");
		}
		
		String artifactDir = null;
		if (artifactType.equalsIgnoreCase("entity")) {
			artifactDir = "entities";
		} else {
			artifactDir = artifactType.toLowerCase() + "s";
		}
		
		// With the env layout, the dataset is deleted from every env folder, and the
		// metadata-based single-file path below is skipped.
		if (artifactDir.equalsIgnoreCase("datasets") && TFCProjectUtils.hasDefaultEnv(Paths.get(projectDir.getAbsolutePath(), artifactDir))) {
			boolean deleted = deleteEnvDatasets(projectDir, artifactDir, artifactName);
			if(!deleted) {
				return new SimpleHttpResponse("failure: Could not delete dataset in all envs: [" + artifactType + "] - " + artifactName);
			}
			return new SimpleHttpResponse("success");
		}
		
		String artifactFilePath = getArtifactFilePathFromMetadata(projectDir.getAbsolutePath(), artifactName, artifactDir);
		String jsonPath = projectDir.getAbsolutePath() + "/" + artifactFilePath;
		
		File artifactFile = new File(jsonPath);
		// An empty metadata path would make jsonPath the project directory followed by a slash, so
		// it is rejected before delete is tried.
		if (!artifactFilePath.isEmpty() && artifactFile.exists()) {
			if(!artifactFile.delete()) {
				return new SimpleHttpResponse("Failure: Error while deleting artifact file.");
			}
		} else {
			return new SimpleHttpResponse("Failure: Error while deleting artifact file.");
		}
		// The metadata entry is removed only after the file has been deleted.
		FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
		fcMetadata.removeArtifactFromMetadata(artifactDir, artifactName);
		return new SimpleHttpResponse("success");
	}
	
	/**
	 * Deletes directory and all files within a flowcharts project
	 * @param request
	 * @return
	 */
	public HttpResponse deleteProjectFromFilesystem(HttpRequest request) {
		String dirName = request.getParameter("pName");
		
		File projectDir = getFileSystemProjectDirByName(dirName);
		
		if (projectDir == null || !projectDir.exists() || !projectDir.isDirectory()) {
			return new SimpleHttpResponse("failure: " + "project directory does not exists.");
		}
		
		File projectJson = new File(projectDir.getAbsolutePath() + "/flowcharts_project.json");
		if (!projectJson.exists()) {
			return new SimpleHttpResponse("failure: this directory does not contains a flowcharts project"	
						+ " - " + projectJson.getAbsolutePath());
		}
		
		// Watches are removed before anything is deleted, so deleting the files does not reach any
		// watch on the project.
		FlowchartsVisitor.removeProjectWatches(projectDir.getAbsolutePath());
		// The project JSON is deleted before the folder, so if deleteDir stops partway, what is
		// left is no longer recognized as a flowcharts project.
		Utils.deleteFile(projectJson.getAbsolutePath());
		
		System.out.println("Deleting Project - " + projectDir.getAbsolutePath());
		Utils.deleteDir(projectDir);
		return new SimpleHttpResponse("success");
	}

	public HttpResponse getAllDdcsvInCurrentScriptDir(HttpRequest request) {
		List<String> ddcsvList	= getAllDdcsvInCurrentScriptDir();
		// Wraps the list as {"ddcsvList":[...]} so the client always gets an object, even when no
		// files are found.
		String allDdcsvJson = "{\"ddcsvList\":";
		allDdcsvJson += Utils.toJSON(ddcsvList) + "}";
		HttpResponse response = new SimpleHttpResponse(allDdcsvJson);
		response.removeHeader("Content-Type");
		response.addHeader("Content-Type", "application/json");
		
		return response;
	}
	
	private List<String> getAllDdcsvInCurrentScriptDir() {
		// Searches the selected scripts directory for ".dd.csv" files, with flowChartsDir as the
		// third argument, and returns their paths relative to that directory.
		List<File> ddcsvFiles = findFilesWithExtension(new File(getSelectedScriptsDir()), 
				".dd.csv", flowChartsDir);
		return convertToRelativePaths(getSelectedScriptsDir(), ddcsvFiles);
	}
	
	private HttpResponse createTFCSuite(HttpRequest request, String methodName) {
		String suiteJson = null;
		Map<String, String> parameters = request.getParameters();
		// Every suite request is sent with checkConflict set to "true", whatever the client
		// passed.
		parameters.put("checkConflict", "true");
		try {
			// The suite class is loaded by name and its getInstance and target method are called
			// by reflection. Any failure, such as a missing class or method or an exception from
			// the call, gives "failure".
			Class<?> clazz = Class.forName("com.jungligeek.testpaths.scripts.TFCSuiteUtils");
			Object obj = Utils.invokeStaticMethod(clazz, "getInstance", new Class[]{}, new Object[]{});
			suiteJson = (String) Utils.invokeMethodOnInstance(clazz, methodName, obj,
					new Class[]{Map.class}, new Object[]{parameters});
		} catch (Exception e) {
			e.printStackTrace();
			suiteJson = "failure";
		}
		
		HttpResponse response = new SimpleHttpResponse(suiteJson);
		if (!"failure".equals(suiteJson)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		
		return response;
	}
	
	public HttpResponse createProjectSuite(HttpRequest request) {
		// Each of these wrappers only names the suite method to call; that method must take one
		// Map and return a String.
		return createTFCSuite(request, "createProjectSuite");
	}
	
	public HttpResponse createFlowChartSuite(HttpRequest request) {
		return createTFCSuite(request, "createFlowChartSuite");
	}
	
	public HttpResponse createPathSuite(HttpRequest request) {
		return createTFCSuite(request, "createPathSuite");
	}
	
	public HttpResponse createPathScript(HttpRequest request) {
		return createTFCSuite(request, "createPathScript");
	}
	
	public HttpResponse createLaunchScript(HttpRequest request) {
		return createTFCSuite(request, "createLaunchScript");
	}
	
	public HttpResponse createValidValidationPathSuite(HttpRequest request) {
		return createTFCSuite(request, "createValidValidationPathSuite");
	}
	
	public HttpResponse syncUsages(HttpRequest request) {
		String projectDir = Utils.substrUpto(request.getParameter("pName"), "\n"),
				artifactName = Utils.substrUpto(request.getParameter("name"), "\n"),
				artifactType = Utils.substrUpto(request.getParameter("type"), "\n"),
				scriptDir = Utils.substrUpto(request.getParameter("scriptDir"), "\n");
		
		byte[] usagesBytes = request.data();
		String usagesJson = new String(usagesBytes, StandardCharsets.UTF_8);
		// Usage JSON follows the same body format: the first line is dropped and the rest is
		// decoded.
		if (!usagesJson.isEmpty()) {
			usagesJson = usagesJson.substring(usagesJson.indexOf("\n") + 1);
			usagesJson = Utils.decode(usagesJson, false);
		}
		// An optional scriptDir parameter overrides the selected scripts directory when building
		// the project's absolute path.
		String projectDirAbs = (scriptDir == null ? getSelectedScriptsDir() : scriptDir ) + "/"
						+ flowChartsDir + "/" + projectDir;
		FlowChartsUsageMetadata usageMetadata = new FlowChartsUsageMetadata(projectDirAbs);
		
		// "whack" reports usage metadata that could not be initialized and "thenk" a completed
		// sync; clients compare against these fixed strings.
		if (!usageMetadata.isInitialized()) {
			return new SimpleHttpResponse("whack");
		}
		
		usageMetadata.syncUsageMetadata(artifactName, artifactType, usagesJson);
		
		return new SimpleHttpResponse("thenk");
	}
	
	public HttpResponse syncAllUsages(HttpRequest request) {
		String projectDir = Utils.substrUpto(request.getParameter("pName"), "\n"),
				scriptDir = Utils.substrUpto(request.getParameter("scriptDir"), "\n");
		
		byte[] usagesBytes = request.data();
		String allUsagesJson = new String(usagesBytes, StandardCharsets.UTF_8);
		if (!allUsagesJson.isEmpty()) {
			allUsagesJson = allUsagesJson.substring(allUsagesJson.indexOf("\n") + 1);
			allUsagesJson = Utils.decode(allUsagesJson, false);
		}
		// Same path rule as syncUsages, but the whole usage map of the project is synced in one
		// call.
		String projectDirAbs = (scriptDir == null ? getSelectedScriptsDir() : scriptDir ) + "/"
				+ flowChartsDir + "/" + projectDir;
		FlowChartsUsageMetadata usageMetadata = new FlowChartsUsageMetadata(projectDirAbs);
		
		if (!usageMetadata.isInitialized()) {
			return new SimpleHttpResponse("whack");
		}
		
		usageMetadata.syncUsageMetadata(allUsagesJson);
		
		return new SimpleHttpResponse("thenk");
	}
	
	public HttpResponse checkUsageMetadata(HttpRequest request) {
		String projectDir = request.getParameter("pName");
		
		// Always resolves under the currently selected scripts directory, unlike the sync methods.
		projectDir = getSelectedScriptsDir()
						+ "/" + flowChartsDir + "/" + projectDir;
		if(FlowChartsUsageMetadata.checkUsageMetadata(projectDir)) {
			return new SimpleHttpResponse("true");
		}
		
		return new SimpleHttpResponse("false");
	}
	
	public HttpResponse getArtifactUsages(HttpRequest request) {
		String projectDir = request.getParameter("pName"),
				artifactName = request.getParameter("name"),
				artifactType = request.getParameter("type"),
				accessorId = request.getParameter("accId"),
				attributeId = request.getParameter("attrId"),
				attributeName = request.getParameter("attrName"),
				datasetName = request.getParameter("dataset");
		
		String projectDirAbs = getSelectedScriptsDir()
				+ "/" + flowChartsDir + "/" + projectDir;
		FlowChartsUsageMetadata usageMetadata = new FlowChartsUsageMetadata(projectDirAbs);
		
		if (!usageMetadata.isInitialized()) {
			return new SimpleHttpResponse("whack");
		}
		
		String usages;
		// Lookup order: a dataset parameter comes first, then an accessor id, then the whole
		// artifact when neither attrId nor attrName is given, and otherwise an attribute lookup.
		if (datasetName != null) {
			usages = usageMetadata.getDatasetUsage(artifactName, artifactType, datasetName); 
		} else if (accessorId != null) {
			// The literal string "null" sent as attrId is turned into a real null before the
			// accessor lookup.
			usages = usageMetadata.getAccessorUsage(artifactName, artifactType,
					"null".equalsIgnoreCase(attributeId) ? null : attributeId,
							accessorId);
		} else if (attributeId == null && attributeName == null) {
			usages = usageMetadata.getArtifactUsage(artifactName, artifactType);
		} else {
			// An ACCESSOR_ENTITY type, matched without case, uses the accessor-attribute lookup;
			// all other types use the plain attribute lookup.
			if ("ACCESSOR_ENTITY".equalsIgnoreCase(artifactType)) {
				usages = usageMetadata.getAttributeAccessorUsage(artifactName, artifactType, attributeId, attributeName);
			} else {
				usages = usageMetadata.getAttributeUsage(artifactName, artifactType, attributeId, attributeName);
			}
		}
		
		return new SimpleHttpResponse(usages);
	}
	
	public HttpResponse updateArtifactUsages(HttpRequest request) {
		String projectDir = request.getParameter("pName"),
				artifactName = request.getParameter("name"),
				artifactType = request.getParameter("type"),
				updatedName = request.getParameter("rename");
		
		// Allowed types are matched with case; note the plural "DATASETS" alongside singular names
		// for the other types.
		List<String> artifactTypes = Arrays.asList("KEYWORD", "DATASETS", "ENTITY", "SCREEN", "FLOWCHART");
		
		if (projectDir == null || artifactName == null 
				|| artifactType == null || updatedName == null) {
				return new SimpleHttpResponse("Error: invalid parameters");
		}
		if (!artifactTypes.contains(artifactType)) {
			return new SimpleHttpResponse("Error: invalid artifact type for update");
		}
		
		String projectDirAbs = getSelectedScriptsDir()
				+ "/" + flowChartsDir + "/" + projectDir;
		FlowChartsUsageMetadata usageMetadata = new FlowChartsUsageMetadata(projectDirAbs);
		
		if (!usageMetadata.isInitialized()) {
			return new SimpleHttpResponse("Error: could not access usage metadata in project directory.");
		}
		
		usageMetadata.updateArtifactUsages(artifactName, artifactType, updatedName);
		return new SimpleHttpResponse("success");
	}
	
	public HttpResponse removeArtifactUsages(HttpRequest request) {
		String projectDir = request.getParameter("pName"),
				artifactName = request.getParameter("name"),
				artifactType = request.getParameter("type"),
				attributeId = request.getParameter("attrId"),
				accessorId = request.getParameter("accId");
		
		// Clients may send the text "null", which is turned into a real null so the metadata call
		// treats the id as absent.
		attributeId = "null".equalsIgnoreCase(attributeId) ? null : attributeId; 
		accessorId = "null".equalsIgnoreCase(accessorId) ? null : accessorId; 
		
		if (projectDir == null || artifactName == null || artifactType == null) {
			return new SimpleHttpResponse("Error: invalid parameters");
		}
		
		String projectDirAbs = getSelectedScriptsDir()
				+ "/" + flowChartsDir + "/" + projectDir;
		FlowChartsUsageMetadata usageMetadata = new FlowChartsUsageMetadata(projectDirAbs);
		
		if (!usageMetadata.isInitialized()) {
			return new SimpleHttpResponse("Error: could not access usage metadata in project directory.");
		}
		usageMetadata.removeArtifactUsages(artifactName, artifactType, attributeId, accessorId);
		return new SimpleHttpResponse("success");
	}
	
	/**
	 * Gets the artifact information from filesystem project directory with conflicts
	 * @param request
	 * @return
	 */
	public HttpResponse getArtifactsForMergeConflict(HttpRequest request) {
		String fileData = getArtifactsForMergeConflict(request.getParameters());
		HttpResponse response = new SimpleHttpResponse(fileData);
		if (!"{}".equals(fileData)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		return response;
	}
	
	public HttpResponse markArtifactAsResolvedInMetadata(HttpRequest request) {
		String artifactType = request.getParameter("type");
		String artifactName = request.getParameter("name");
		String pName = request.getParameter("pName");
		String env = request.getParameter("env");
		
		File projectDir = getFileSystemProjectDirByName(pName);
		
		if (projectDir == null || !projectDir.exists() || !projectDir.isDirectory()) {
			return new SimpleHttpResponse("Failure: Error while accessing project directory.");
		}
		
		String artifactDir = null;
		// The directory name is derived without lowercasing. env may be null and is passed on
		// unchanged.
		if (artifactType.equalsIgnoreCase("entity")) {
			artifactDir = "entities";
		} else {
			artifactDir = artifactType + "s";
		}
		
		FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectDir.toString());
		fcMetadata.markConflictTypeAsResolved(artifactDir, artifactName, env);
		
		return new SimpleHttpResponse("success");
	}

	/**
	 * Returns all the envs of a dataset <br>
	 * Params : pName - Flowcharts Project name<br>
	 * name - Dataset name<br>
	 * all - (optional, default: true) if this param is set true, all envs has to be returned<br>
	 *
	 * @param request
	 * @return
	 */
	public HttpResponse getEnvsForDataset(HttpRequest request) {
		String pName = request.getParameter("pName");
		String datasetName = request.getParameter("name");
		// "all" defaults to true when the parameter is absent; any value other than "true" selects
		// the metadata env list.
		boolean allEnvs = "true".equalsIgnoreCase(request.getParameter("all"))
				|| request.getParameter("all") == null;

		File projectDir = getFileSystemProjectDirByName(pName);

		if (projectDir == null || !projectDir.exists() || !projectDir.isDirectory()) {
			// A missing project answers "default" rather than an error, as does an empty env list
			// below.
			return new SimpleHttpResponse("default");
		}

		List<String> envs;
		if (allEnvs) {
			envs = getAllEnvsForDataset(projectDir);
		} else {
			FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
			String envMetadata = fcMetadata.getEnvsForDataset(datasetName);
			if (envMetadata == null) {
				return new SimpleHttpResponse("failure: data source not found");
			}
			// Metadata stores envs as one comma-separated string, so "qa,prod" becomes the list
			// ["qa", "prod"].
			envs = Arrays.stream(envMetadata.split(",")).collect(Collectors.toList());
		}

		if (envs == null || envs.isEmpty()) {
			return new SimpleHttpResponse("default");
		}

		return new SimpleHttpResponse(String.join(",", envs));
	}

	/**
	 * Returns the number of datasets with envs having merge conflicts <br>
	 * Params : pName - Flowcharts Project name<br>
	 * type - artifact type<br>
	 *
	 * @param request
	 * @return
	 */
	public HttpResponse getEnvsMergerConflict(HttpRequest request) {
		String pName = request.getParameter("pName");
		String artifactType = request.getParameter("type");
		// A null lookup answers "0". The lookup is repeated for the actual work below.
		if (getFileSystemProjectDirByName(pName) == null) {
			return new SimpleHttpResponse("0");
		}

		File projectDir = getFileSystemProjectDirByName(pName);

		FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectDir.toString());

		String artifactDir = getArtifactDir(artifactType);

		Map<String, Map<String, String>> datasetsMetadata = fcMetadata.getMetadataByType(artifactDir.toLowerCase());
		int count = 0;
		// Counts dataset and env pairs, not datasets: a dataset with envs "qa,prod" that conflicts
		// in both adds 2. Datasets with no envs are skipped.
		for (String dataSetName : datasetsMetadata.keySet()) {
			Map<String, String> dataSetMetadata = datasetsMetadata.get(dataSetName);
			String envs = dataSetMetadata.get("envs");
			if (Utils.isBlankOrNull(envs)) {
				continue;
			}
			String[] envsArr = envs.split(",");
			for (String env : envsArr) {
				if (datasetHasConflict(fcMetadata, artifactDir, dataSetName, env, projectDir)) {
					count++;
				}
			}
		}
		return new SimpleHttpResponse(String.valueOf(count));
	}

	/**
	 * <p>
	 * Returns <br>
	 * if one of the datasets with env has conflict - true <br>
	 * if none of the datasets with env has conflict - false<br>
	 * </p>
	 *
	 * @param request
	 * @return
	 */
	public HttpResponse isEnvsHaveMergeConflict(HttpRequest request) {
		String pName = request.getParameter("pName");
		String artifactType = request.getParameter("type");
		if (getFileSystemProjectDirByName(pName) == null) {
			return new SimpleHttpResponse("false");
		}

		File projectDir = getFileSystemProjectDirByName(pName);

		FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectDir.toString());

		String artifactDir = getArtifactDir(artifactType);

		Map<String, Map<String, String>> datasetsMetadata = fcMetadata.getMetadataByType(artifactDir.toLowerCase());
		// Same scan as getEnvsMergerConflict, but it returns "true" at the first conflicting env
		// without checking the rest.
		for (String dataSetName : datasetsMetadata.keySet()) {
			Map<String, String> dataSetMetadata = datasetsMetadata.get(dataSetName);
			String envs = dataSetMetadata.get("envs");
			if (Utils.isBlankOrNull(envs)) {
				continue;
			}
			String[] envsArr = envs.split(",");
			for (String env : envsArr) {
				if (datasetHasConflict(fcMetadata, artifactDir, dataSetName, env, projectDir)) {
					return new SimpleHttpResponse("true");
				}
			}
		}
		return new SimpleHttpResponse("false");
	}

	public boolean datasetHasConflict(FlowchartsMetadata fcMetadata, String artifactDir, String dataSetName, String env,
			File projectDir) {
		// The env folder is placed after the first path segment of the metadata path, so
		// "datasets/users.csv" with env "qa" becomes "datasets/qa/users.csv".
		String filePath = fcMetadata.getArtifactFilePath(artifactDir, dataSetName);
		if (env != null && (artifactDir.equalsIgnoreCase("datasets"))) {
			filePath = filePath.substring(0, filePath.indexOf("/") + 1) + env + "/"
					+ filePath.substring(filePath.indexOf("/") + 1);
		}
		String jsonPath = projectDir.getAbsolutePath() + "/" + filePath;

		File artifactFile = new File(jsonPath);
		// A missing file counts as RESOLVED. Otherwise the conflict type is refreshed from the
		// file, using the env-specific overload when env is not blank.
		String updatedConflictType = "RESOLVED";
		if (artifactFile.exists()) {
			if (!Utils.isBlankOrNull(env)) {
				updatedConflictType = fcMetadata.refreshConflictType(artifactDir, dataSetName, jsonPath, env);
			} else {
				updatedConflictType = fcMetadata.refreshConflictType(artifactDir, dataSetName, jsonPath);
			}
		}
		// UNMERGED and MERGED, in any case, both count as a conflict; every other type counts as
		// none.
		if (updatedConflictType.equalsIgnoreCase("UNMERGED") || updatedConflictType.equalsIgnoreCase("MERGED"))
			return true;
		return false;
	}
}
