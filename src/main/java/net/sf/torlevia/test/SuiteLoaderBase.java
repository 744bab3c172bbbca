/*
 * Walks a suite definition recursively and turns every script entry it accepts into a call to the
 * subclass's addTest. The definition can be a directory, a plain CSV, a data-driven .dd.csv, a
 * suite file, or a single script path or URL. Nested suites each get a SuiteInfo in allSuiteInfo,
 * and accepted scripts are kept in testListWithMatchingTags. As entries load, scriptOrSuiteIds
 * maps each path to its ids so that later rows' "depends" entries can be turned into ids.
 * loadScripts() or loadScripts(suiteId) starts the walk from suitePath, then updateCounts links
 * sub-suites to parents and counts tests per suite.
 */
package net.sf.torlevia.test;

import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.ExcelPOI;
import net.sf.torlevia.util.FileNotFoundRuntimeException;
import net.sf.torlevia.util.Utils;

public abstract class SuiteLoaderBase {
	private static final Logger logger = Logger.getLogger(SuiteLoaderBase.class.getName());

	/**
	 * Key in a timeOut map that loadScripts moves onto the id of the sub-suite it is creating.
	 */
	private static final String CURRENT = "current";
	/**
	 * Marker in a depends entry meaning the row before it that produced an id; compared ignoring
	 * case.
	 */
	private final String PREV = "PREV";
	protected String suitePath;
	private String base;
	/**
	 * A null or empty filter lets every entry pass areTagsMatching.
	 */
	private String tagsFilter;
	/**
	 * Raw retry settings, set only by the SuiteInfo constructor and parsed by each TestInfo; with
	 * the other constructor they stay null and the counts become 0.
	 */
	private String abortedRetry;
	private String failureRetry;
	/**
	 * Every TestInfo handed to addTest is appended here; updateCounts reads it to count tests per
	 * suite.
	 */
	private List<TestInfo> testListWithMatchingTags = new ArrayList<TestInfo>();
	
	/**
	 * List of all the suites involved
	 */
	protected List<String> suiteList = new ArrayList<String>();
	
	/**
	 * List of all Suite Info
	 */
	protected List<SuiteInfo> allSuiteInfo = new ArrayList<SuiteInfo>();
	
	/**
	 * Hold Top Suite information
	 */
	private SuiteInfo topSuiteInfo;
	
	/**
	 * Map to keep track of inter Scripts/Suites dependencies and their Ids
	 */
	protected Map<String, Set<String>> scriptOrSuiteIds = new HashMap<String, Set<String>>();
	
	/**
	 * Holds information about an individual Test
	 */
	private class TestInfo {
		/**
		 * scriptPathRel2Suite is used for scenario-file checks and is passed on as is;
		 * scriptPathRel2Sahi is the path used to read scenario content and as the key for
		 * dependency ids.
		 */
		String scriptPathRel2Suite;
		String scriptPathRel2Sahi;
		String startURL;
		Set<String> depends;
		Map<String, String> args;
		String tags;
		String suiteId;
		String scriptId;
		int abortedRetryCount;
		int failureRetryCount;
		Map<String, Integer> prerequisites;
		Map<String, Long> timeOut;
		
		public TestInfo(String scriptPathRel2Suite, String scriptPathRel2Sahi, String startURL,
				Map<String, String> args, String tags, String suiteId, Set<String> depends, Map<String, Integer> prerequisites, Map<String, Long> timeOut) {
			this.scriptPathRel2Suite = Utils.makePathOSIndependent(scriptPathRel2Suite);
			this.scriptPathRel2Sahi = Utils.makePathOSIndependent(scriptPathRel2Sahi);
			this.startURL = startURL;
			this.args = args;
			this.tags = tags;
			this.depends = depends;
			this.suiteId = suiteId;	
			// A fresh id per TestInfo, so a script listed twice gets two ids.
			this.scriptId = Utils.generateScriptId();
			this.prerequisites = prerequisites;
			this.timeOut = timeOut;
			// Reads the enclosing loader's abortedRetry, which this inner class can see; a missing
			// or non-numeric value gives 0, so "3" yields 3 and "x" yields 0.
			try {
				if(null != abortedRetry)
					this.abortedRetryCount = Integer.parseInt(abortedRetry);
				else
					abortedRetryCount = 0;
			} catch (NumberFormatException exception) {
				abortedRetryCount = 0;
			}
			
			// Same parsing as above for failureRetry.
			try {
				if(null != failureRetry)
					this.failureRetryCount = Integer.parseInt(failureRetry);
				else
					failureRetryCount = 0;
			} catch (NumberFormatException exception) {
				failureRetryCount = 0;
			}
		}
	}
	
	/**
	 * With this constructor topSuiteInfo stays null, so sub-suites get no original-path mapping
	 * and retry counts stay 0.
	 */
	public SuiteLoaderBase(String suitePath, String base, String tagsFilter) {
		this.suitePath = suitePath;
		this.base = base;
		this.tagsFilter = tagsFilter;
	}

	/**
	 * Takes path, base URL and tag filter from the SuiteInfo and keeps it as the top suite, whose
	 * ids updateCounts uses as the root parent.
	 */
	public SuiteLoaderBase(SuiteInfo suiteInfo) {
		this(suiteInfo.suitePath(), suiteInfo.baseURL(), suiteInfo.tags());
		this.topSuiteInfo = suiteInfo;
		this.abortedRetry = suiteInfo.abortedRetryCount();
		this.failureRetry = suiteInfo.failureRetryCount();
	}
	
	/**
	 * Recursively loads all the scripts under the suite specified in suiteFilePath. Despite of the name, this can load scripts from single script 
	 * file, formatted CSV file, suite file or folder
	 * @param suiteFilePath Path to suite file
	 * @param baseURL Base url to be prepended to relative script path
	 * @param args Arguments to be passed to individual scripts as well as on suite and dependencies
	 * @param tags Tags may be inherited from parent when a Suite contains sub Suites
	 * @return null, if no scripts are loaded otherwise the id of the loaded suite or script
	 */
	protected String loadScripts(String suiteFilePath, String baseURL, Map<String, String> args,
			String tags, Set<String> depends, List<String> suiteHierarchy, String suiteId, boolean isMainSuite, Map<String, Integer> prerequisites, Map<String, Long> timeOut) {
		// Backslashes become slashes so that lastIndexOf("/") below finds the file name on any OS.
		suiteFilePath = suiteFilePath.replace("\\", "/");
		// Each nested suite gets its own SuiteInfo whose parent is the caller's suiteId;
		// String.valueOf turns a null id into the text "null".
		if(!isMainSuite){
			SuiteInfo info = new SuiteInfo();
			info.setSuitePath(suiteFilePath);
			info.setSuiteName(suiteFilePath.substring(suiteFilePath.lastIndexOf("/")+1));
			info.setSuiteArgs(getSuiteArgs(args));
			info.setSuiteParent(String.valueOf(suiteId));
			
			/* Map the sub suite path onto the top suite's original path */
			if(topSuiteInfo != null){
				String originalSuitePath = topSuiteInfo.originalSuitePath();
				String mainSuitePath = topSuiteInfo.suitePath();
				String relPath = Utils.getRelativePath(suiteFilePath, mainSuitePath);
				
				String absolutePath = Utils.concatPaths(originalSuitePath, relPath);
				absolutePath = absolutePath.replace("\\", "/");
				info.setOriginalSuitePath(absolutePath);
				if(topSuiteInfo.isSendEmailForSubSuite()){
					info.setIsSendEmailS("true");
				}
			}
			allSuiteInfo.add(info);
			// From here on suiteId is the new sub-suite's own id, so scripts and suites loaded
			// below attach to it.
			suiteId = info.suiteId();
			// The map is changed in place: {"current": 60000} becomes {<this suite's id>: 60000},
			// which the caller's map also shows.
			if(timeOut != null && timeOut.containsKey(CURRENT)){
				long value = timeOut.get(CURRENT);
				timeOut.remove(CURRENT);
				timeOut.put(suiteId, value);
			}
		}

		// Cycle guard: suiteHierarchy holds the absolute paths of the suites currently being
		// loaded, so a suite that includes itself, directly or through others, returns null. This
		// check runs after the SuiteInfo above has been added.
		String absolutePath = Utils.getAbsolutePath(suiteFilePath);
		if (suiteHierarchy.contains(absolutePath)) {
			return null;
		}
		suiteHierarchy.add(absolutePath);
		String absoluteUserPath = getAbsoluteUserPath(suiteFilePath);
		File suite = new File(absoluteUserPath);
		// The order of branches matters: isCSV is also true for ".dd.csv", so the data-driven
		// check has to come before it.
		if (suite.isDirectory()) {
			boolean isAnyScriptPresent = processSuiteDir(suite, suite.getAbsolutePath(), baseURL, depends, suiteId, prerequisites, timeOut);
			if(isAnyScriptPresent)
				return suiteId;
			else
				return null;
		} else if (isDDCSV(suiteFilePath)) {
			suiteList.add(suiteFilePath);
			return processSuiteFile(suiteFilePath, baseURL, tags, args, depends, suiteHierarchy, suiteId, prerequisites, timeOut);
		} else if (isCSV(suiteFilePath)){
			suiteList.add(suiteFilePath);
			return processCSVSuiteFile(suiteFilePath, baseURL, tags, suiteId, depends, prerequisites, timeOut);				
		} else if (isSahiTestFile(suiteFilePath) || (Utils.isURL(suiteFilePath) && !isSuite(suiteFilePath))) {
			TestInfo testInfo = new TestInfo(suiteFilePath, suiteFilePath, baseURL, args, tags, suiteId, depends, prerequisites, timeOut);
			return matchArgsForTest(testInfo);
		} else {
			// Anything else, including ".s.csv", is parsed as a suite file.
			suiteList.add(suiteFilePath);
			return processSuiteFile(suiteFilePath, baseURL, tags, args, depends, suiteHierarchy, suiteId, prerequisites, timeOut);
		}
	}
	
	private boolean isCSV(String suiteFilePath) {
		return suiteFilePath.endsWith(".csv") && !suiteFilePath.endsWith(".s.csv");
	}

	private boolean isSuite(String suiteFilePath) {
		return suiteFilePath.endsWith(".suite");
	}
	
	/**
	 * Loads the top suite with isMainSuite true, so it gets no SuiteInfo of its own, with no args
	 * and empty inherited tags; counts are computed only after the whole walk.
	 */
	protected void loadScripts(String suiteId){
		List<String> suiteHierarchy = new ArrayList<String>();
		loadScripts(suitePath, base, null, "", null, suiteHierarchy, suiteId, true, null, null);
		updateCounts();
	}
	
	/**
	 * Top-level scripts then carry a null suiteId.
	 */
	protected void loadScripts(){
		loadScripts(null);
	}

	/**
	 * Indexes the top suite under both its suiteId and its suiteReportId so that children pointing
	 * at either one resolve. Each sub-suite is then added as a child of its parent, and each
	 * accepted test adds one count to its immediate suite. A test whose suiteId is not in the map,
	 * such as null, is not counted.
	 */
	private void updateCounts() {
		List<SuiteInfo> suiteInfoList = getSuiteInfoList(); 
		HashMap<String, SuiteInfo> suiteInfoMap = new HashMap<String, SuiteInfo>();
		
		List<TestInfo> testInfoList = getTestInfoListWithMatchingTags();
		
		if(topSuiteInfo != null){
			suiteInfoMap.put(topSuiteInfo.suiteId(), topSuiteInfo);
			suiteInfoMap.put(topSuiteInfo.suiteReportId(), topSuiteInfo);
		}
		for(SuiteInfo suiteInfo:suiteInfoList){
			suiteInfoMap.put(suiteInfo.suiteId(), suiteInfo);
		}
		for(SuiteInfo suiteInfo:suiteInfoList){
			String parentId = suiteInfo.suiteParent();
			SuiteInfo parentSuiteInfo = suiteInfoMap.get(parentId);
			if(parentSuiteInfo != null){
				parentSuiteInfo.addChild(suiteInfo);
			}
		}
		for(TestInfo testInfo : testInfoList){
			String parentId = testInfo.suiteId;
			SuiteInfo parentSuiteInfo = suiteInfoMap.get(parentId);
			if(parentSuiteInfo != null){
				parentSuiteInfo.addCount();
			}
		}
		
	}

	private boolean isSahiScenarioFile(String path) {
		return ScriptHelper.isSahiScenarioFile(path);
	}
	
	/**
	 * When the entry's args name testcases, the scenario file is matched by testcase name;
	 * otherwise it is matched by tags, either the entry's own tags or any scenario row's tags
	 * merged with them. A file that is not a scenario always returns false.
	 */
	private boolean isScenarioAddable(TestInfo testInfo) {
		Map<String, String> args = testInfo.args;
		String tcToRun = "";
		if(args!=null && !args.isEmpty()){
			tcToRun = ScriptInfo.getScriptTestcasesFromArgs(testInfo.args);
		}
		if(tcToRun ==null || "".equals(tcToRun)){
			return isSahiScenarioFile(testInfo.scriptPathRel2Suite) && (areTagsMatching(testInfo.tags) || areScenarioTagsMatching(testInfo.scriptPathRel2Sahi, testInfo.tags));
		}else{
			return isSahiScenarioFile(testInfo.scriptPathRel2Suite) && areScenarioTestcasesMatching(testInfo.scriptPathRel2Sahi, tcToRun);
		}
	} 	

	/**
	 * Row 0 is the header and must hold a "testcase" column; otherwise the result is false.
	 * Returns true at the first non-blank, uncommented row whose testcase is in the comma list, so
	 * "login, logout" matches a row named "logout".
	 */
	private boolean areScenarioTestcasesMatching(String scriptPathRel2Sahi, String tcToRun) {
		List<List<String>> contents = scenarioContent(scriptPathRel2Sahi);
		if(contents==null){
			return false;
		}
		int testCaseColumnIndex = getColumnIndexByName(contents.get(0),"testcase");
		if (testCaseColumnIndex == -1) {
			return false;
		}
		
		for(int i=1;i<contents.size();i++){
			List<String> row=contents.get(i);
			
			boolean ignoreLine = isBlankListOrCommentedRow(row);
			if(ignoreLine) continue;
			
			String testCaseName = row.get(testCaseColumnIndex);
			boolean isComment = isCommentedRow(row);
			// Cells can come back as the literal text "null", so it is treated like an empty name.
			if (testCaseName != null && !testCaseName.equals("null") && !testCaseName.equals("")&& !isComment && isArrayContains(tcToRun.split(","),testCaseName)) {
				return true;
			}
		}
		return false;
	}

	private boolean isArrayContains(String[] tcNames,String testCaseName) {
		for(int i=0;i<tcNames.length;i++){
			// Entries are trimmed, but the cell's testcase name is compared untrimmed.
			String tcName =tcNames[i].trim();
			if(testCaseName.equals(tcName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Each usable row's tags cell is joined with the inherited tags, so row "smoke" and entry tags
	 * "ui" are tested as "smoke,ui" against the filter. A header with no "tags" cell gives false.
	 */
	private boolean areScenarioTagsMatching(String scriptPathRel2Sahi, String tag) {
		List<List<String>> contents = scenarioContent(scriptPathRel2Sahi);
		if(contents==null){
			return false;
		}
		int testCaseColumnIndex = getColumnIndexByName(contents.get(0),"testcase");
		int tagsColumnIndex = getColumnIndexByName(contents.get(0),"tags");
		if (testCaseColumnIndex == -1) {
			return false;
		}
		boolean tagsUsed = areTagsUsedInScenario(contents.get(0));
		if(tagsUsed){
			for(int i=1;i<contents.size();i++){
				List<String> row=contents.get(i);
				
				boolean ignoreLine = isBlankListOrCommentedRow(row);
				if(ignoreLine) continue;
				
				String testCaseName = row.get(testCaseColumnIndex);
				boolean isComment = isCommentedRow(row);
				if (testCaseName != null && !testCaseName.equals("null") && !testCaseName.equals("")&& !isComment) {
					String tags = row.get(tagsColumnIndex) + "," + tag;
					if(areTagsMatching(tags)){
						return true;
					}
				}
			}
			return false;
		}else{
			return false;
		}
	}

	/**
	 * Resolves through getAbsoluteUserPath; a null result means the file could not be read and
	 * callers treat it as no match.
	 */
	private List<List<String>> scenarioContent(String scriptPathRel2Sahi) {
		String absoluteScriptPath = getAbsoluteUserPath(scriptPathRel2Sahi);
		List<List<String>> contents = new ArrayList<List<String>>();
		contents = getScenarioContent(absoluteScriptPath);
		return contents;
	}

	private boolean areTagsUsedInScenario(List<String> row) {
		boolean tagsUsed = false;
		for(String cell : row){
			if("tags".equalsIgnoreCase(cell)){
				tagsUsed = true;
				break;
			}
		}
		return tagsUsed;
	}

	/**
	 * Return the 0 based Index of column Indicator, -1 if not found
	 * @param row header row
	 * @param name column name
	 */
	private int getColumnIndexByName(List<String> row,String name) {
		// Header cells are lowercased and stripped of whitespace, so "Test Case" matches
		// "testcase"; null cells are skipped and the first match wins.
		int index =-1;
		for(int i =0;i < row.size();i++){
			
			if(row.get(i) == null)
				continue;
			
			if(name.equals(row.get(i).toLowerCase().replaceAll("\\s", ""))){
				index =i;
				break;
			}
		}
		return index;
	}

	
	/**
	 * A row counts as commented only when its first cell starts with "//".
	 */
	private boolean isCommentedRow(List<String> row) {
		if(row.get(0)==null){
			return false;
		}
		return row.get(0).indexOf("//")==0;
	}

	private List<List<String>> getScenarioContent(String absoluteScriptPath) {
		try {
			List<List<String>> contents = new ArrayList<List<String>>();
			// Any path containing ".xls", such as ".xlsx", is read as a spreadsheet; everything
			// else is read as CSV.
			if (absoluteScriptPath.indexOf(".xls") != -1) {
				ExcelPOI poi = new ExcelPOI(absoluteScriptPath);
				String[][] arr = poi.getData(true);
				for (int i = 0; i < arr.length; i++) {
					String[] row = arr[i];
					contents.add(Arrays.asList(row));
				}
			} else {
				contents = CSV.readCSVDataAs2DList(absoluteScriptPath,false);
			}
			return contents;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return null;
		}
	}
	
	/**
	 * Skips a row when its first cell starts with "//", or when every cell is null, empty or
	 * "null"; an empty row counts as blank.
	 */
	private boolean isBlankListOrCommentedRow(List<String> list) {

		if(list.size()>0 && list.get(0)!=null && list.get(0).startsWith("//")){
			return true;
		}
		for (int i = 0; i < list.size(); i++) {
			String st = list.get(i);
			if (st != null && !"null".equals(st) && !"".equals(st)) {
				return false;
			}
		}
		return true;
	}

	private boolean isDDCSV(String scriptPathRel2Suite) {
		return scriptPathRel2Suite.endsWith(".dd.csv");
	}
	
	/**
	 * Null tags are treated as empty; the entry passes when no filter is set, otherwise its
	 * comma-separated tokens are checked against tagsFilter by Utils.areMatchingTags.
	 */
	private boolean areTagsMatching(String tags) {
		if (tags == null)
			tags = "";
		return tagsFilter == null || "".equals(tagsFilter) || Utils.areMatchingTags(tagsFilter, Utils.getCommaSeparatedTokens(tags, '\''));
	}

	/**
	 * topMost stays the root directory throughout the recursion, so every script's relative path
	 * is measured from it. Scripts here get null args and tags. The result is true when any Sahi
	 * test file exists below, even if the tag filter then rejected it, because the result of
	 * matchArgsForTest is ignored.
	 */
	private boolean processSuiteDir(File suite, String topMost, String baseURL, Set<String> depends, String suiteId, Map<String, Integer> prerequisites, Map<String, Long> timeOut ) {	
		File[] fileNames = suite.listFiles();
		boolean isAnyScriptPresent = false; 
		for (int i = 0; i < fileNames.length; i++) {
			File file = fileNames[i];
			if (file.isDirectory()) {
				// Recursion comes first in the ||, so subdirectories are still walked after a
				// script has been found.
				isAnyScriptPresent = processSuiteDir(file, topMost, baseURL, depends, suiteId, prerequisites, timeOut) || isAnyScriptPresent;
				continue;
			}
			String testName = Utils.getAbsolutePath(file);
			if (isSahiTestFile(testName)) {
				TestInfo testInfo = new TestInfo(getRelativeFilePath(topMost,
						testName), testName, baseURL, null, null, suiteId, depends, prerequisites, timeOut);
				
				matchArgsForTest(testInfo);
				
				if(!isAnyScriptPresent)
					isAnyScriptPresent = true;
			}
		}
		return isAnyScriptPresent;
	}
	
	/**
	 * String.replace removes every occurrence of topMost: "/s/dir" and "/s/dir/a/b.sah" give
	 * "/a/b.sah", and after the leading slash is cut, "a/b.sah".
	 */
	static String getRelativeFilePath(String topMost, String testName) {
		String replaced = testName.replace(topMost, "");
		replaced = Utils.makePathOSIndependent(replaced);
		if (replaced.startsWith("/"))
			replaced = replaced.substring(1);
		return replaced;
	}

	/**
	 * Reads rows with "Script", "Start URL" and "Tags" columns. A script is skipped once an
	 * earlier row with the same name was accepted by tags, but a tag-rejected row does not block a
	 * later one. Returns suiteId only when some row was handed to addTest.
	 */
	private String processCSVSuiteFile(String suiteFilePath, String baseURL, String tags, String suiteId, Set<String> depends, Map<String, Integer> prerequisites, Map<String, Long> timeOut) {
		List<Map<String, String>> contents = new CSV().loadFromFile(getAbsoluteUserPath(suiteFilePath));
		HashSet<String> added = new HashSet<String>();
		boolean isAnyTestMatchedTag = false;
		for (int i = 0; i < contents.size(); i++) {
			Map<String, String> row = contents.get(i);
			String testName = row.get("Script");
			if (!added.contains(testName)) {
				String startURL = row.get("Start URL");
				String rowTags = row.get("Tags");
				// Inherited tags are appended; a missing Tags cell becomes the text "null" in the
				// joined string.
				rowTags += ","+tags;
				if (areTagsMatching(rowTags)) {
					try {
						// On a malformed URL the raw start URL is kept and the error is only
						// logged.
						startURL = resolveURL(baseURL, startURL);
					} catch (MalformedURLException e) {
						logger.warning(Utils.getStackTraceString(e));
					}
					// The script name is resolved against the CSV file's own location to give the
					// readable path.
					TestInfo testInfo = new TestInfo(testName, Utils.concatPaths(
							suiteFilePath, testName, true), startURL, null, rowTags, suiteId, depends, prerequisites, timeOut);
					added.add(testName);
					// && binds tighter than ||: either a non-scenario script that passes the tag
					// filter, or a scenario that isScenarioAddable accepts. Unlike
					// matchArgsForTest, no ids are recorded for depends here.
					if (areTagsMatching(testInfo.tags)&& !isSahiScenarioFile(testInfo.scriptPathRel2Suite) || isScenarioAddable(testInfo)) {

						testListWithMatchingTags.add(testInfo);
						addTest(testInfo.scriptPathRel2Suite, testInfo.scriptPathRel2Sahi, testInfo.startURL, testInfo.args, testInfo.tags, testInfo.depends, testInfo.prerequisites, testInfo.scriptId, testInfo.suiteId, testInfo.abortedRetryCount, testInfo.failureRetryCount,testInfo.timeOut);
						if(!isAnyTestMatchedTag)
							isAnyTestMatchedTag = true;
					}
				}
			}
		}
		if(isAnyTestMatchedTag)
			return suiteId;
		else
			return null;
	}

	/** The path of a suite file to read; a missing file throws FileNotFoundRuntimeException. */
	private static String existingFile(String path) {
		if (!new File(path).exists()) throw new FileNotFoundRuntimeException(path);
		return path;
	}

	/**
	 * Parses the suite into SuiteRows and loads each row in file order. If the file is missing,
	 * the path itself is tried as a single script with an empty suiteId. Returns suitId when at
	 * least one row produced an id, otherwise null.
	 */
	private String processSuiteFile(String scriptPathRel2Sahi,
			String baseURL, String tags, Map<String, String> args,
			Set<String> depends, List<String> suiteHierarchy, String suitId, Map<String, Integer> prerequisites, Map<String, Long> timeOut) {
		List<SuiteRow> contentsMap = null;
		if (isDDCSV(scriptPathRel2Sahi)) {
			try {
				List<List<String>> contents = CSV.readCSVAs2DList(existingFile(getAbsoluteUserPath(scriptPathRel2Sahi)));
				contentsMap = SuiteRow.getSuiteRows(contents);
			} catch (FileNotFoundRuntimeException e) {
				TestInfo testInfo = new TestInfo(scriptPathRel2Sahi,
						scriptPathRel2Sahi, baseURL, null, tags, "", depends, prerequisites, timeOut);
				return matchArgsForTest(testInfo);
			}
		} else {
			try {
				String contents = "";
				if (Utils.isURL(scriptPathRel2Sahi)) {
					// URL suites are fetched without an existence check, so only local files can
					// fall back to the single-script path.
					contents = Utils.readURLAsString(getAbsoluteUserPath(scriptPathRel2Sahi));
				} else {
					contents = Utils.readFileAsString(existingFile(getAbsoluteUserPath(scriptPathRel2Sahi)));
				}
				contentsMap = SuiteRow.getSuiteRows(contents);
			} catch (FileNotFoundRuntimeException e) {
				TestInfo testInfo = new TestInfo(scriptPathRel2Sahi,
						scriptPathRel2Sahi, baseURL, null, tags, "", depends, prerequisites, timeOut);				
				return matchArgsForTest(testInfo);
			}
		}
		String previousSuiteOrScriptId = null;
		String previousSuiteOrScript = null;
		for (SuiteRow suiteRow : contentsMap) {
			// Each row gets its own copy, so cycle detection sees only ancestor suites, not
			// siblings loaded by earlier rows.
			List<String> suiteHierarchyForTheSuite = new ArrayList<String>();
			try {
				suiteHierarchyForTheSuite.addAll(suiteHierarchy);
				// Depends are resolved before args are merged, against ids registered by rows
				// already loaded; a row that loaded nothing never becomes the PREV target.
				if(null != suiteRow.getDepends()){
					manageDepends(suiteRow, previousSuiteOrScriptId, previousSuiteOrScript, scriptPathRel2Sahi);
				}
				String startURL = suiteRow.getUrl();
				startURL = resolveURL(baseURL, startURL);
				suiteRow.setUrl(startURL);
				suiteRow.mergeTagsAndArgs(args, tags, depends, prerequisites, timeOut);				
				
				String suiteOrScriptId = processSuiteLine(scriptPathRel2Sahi,
						suiteRow, suiteHierarchyForTheSuite, suitId);
				if(suiteOrScriptId!=null){
					previousSuiteOrScriptId = suiteOrScriptId; 
					// The previous entry's path lets manageDepends write PREV as a path relative
					// to this suite.
					previousSuiteOrScript = Utils.concatPaths(scriptPathRel2Sahi, suiteRow.getScript(), true);;
				}
			} catch (MalformedURLException e) {
				// A malformed start URL drops only this row; later rows still load.
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		if(previousSuiteOrScriptId == null) {
			return null;
		} else {
			return suitId;
		}		
	}

	/**
	 * Creates based on Args passed and Original Suite file record format : $col0
	 * $col1,$col2,$col3 First line is header row
	 * 
	 * @param row original suite row; its first cell is the script
	 * @param scriptArgsMap arguments appended as columns
	 * @param separator column separator
	 */
	public static String recreateDDCSVRow(ArrayList<String> row, Map<String, String> scriptArgsMap, String separator) {
		StringBuilder header = new StringBuilder();
		StringBuilder suiteRow = new StringBuilder();
		header.append("#script");
		suiteRow.append(row.get(0));
		if(scriptArgsMap != null) {
			for(Map.Entry<String, String> entry : scriptArgsMap.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				header.append(separator + key);
				// values containing a comma are quoted
				if(value.contains(",")) {
					value = Utils.quoted(value);
				}
				suiteRow.append(separator + value);
			}
		}
		
		header.append("\n");
		suiteRow.append("\n");
		header.append(suiteRow);
		return header.toString();
	}

	/**
	 * An entry is loaded as a nested suite when it is not a Sahi test file and is either a
	 * .dd.csv, or neither a CSV nor a URL. Everything else, including plain CSVs and URLs, becomes
	 * a single TestInfo.
	 */
	private String processSuiteLine(String scriptPathRel2Sahi,
			SuiteRow suiteRow, List<String> suiteHierarchy, String suiteId) throws MalformedURLException {

		String scriptPathRel2Suite = suiteRow.getScript();
		String startURL = suiteRow.getUrl();

		// Relative entries are resolved against the suite's location; the third argument is false
		// when the suite itself is a URL.
		String concatPaths = Utils.concatPaths(scriptPathRel2Sahi, scriptPathRel2Suite, !Utils.isURL(scriptPathRel2Sahi));

		
		if (!isSahiTestFile(scriptPathRel2Suite.trim()) && ((!isCSV(scriptPathRel2Suite.trim()) && !Utils.isURL(scriptPathRel2Suite.trim()))
				|| isDDCSV(scriptPathRel2Suite.trim()))) {
			String newSuiteId = loadScripts(concatPaths, startURL, suiteRow.getArgs(),
					suiteRow.getTags(), suiteRow.getDepends(), suiteHierarchy, suiteId, false, suiteRow.getPrerequisites(), suiteRow.getTimeOut());
			// Registers the nested suite's id under its path so that later rows can depend on it;
			// a null id is ignored.
			addIdsForDepends(concatPaths, newSuiteId);
			return newSuiteId;
		} else {
			TestInfo testInfo = new TestInfo(scriptPathRel2Suite, concatPaths,
					startURL, suiteRow.getArgs(), suiteRow.getTags(), suiteId, suiteRow.getDepends(), suiteRow.getPrerequisites(), suiteRow.getTimeOut());
			// Tags naming .dd.csv files also register this script's id under those suites' paths.
			if(!Utils.isBlankOrNull(suiteRow.tags))
				addParentSuitesToDependsMap(suiteRow.getTags(), testInfo.scriptId, scriptPathRel2Sahi);
			return matchArgsForTest(testInfo);
		}
	}


	/**
	 * For tags "smoke, parent.dd.csv", only "parent.dd.csv" counts: this scriptId is added under
	 * that file's path, resolved against scriptPathRel2Sahi.
	 */
	public void addParentSuitesToDependsMap(String tags, String scriptId, String scriptPathRel2Sahi) {
		String[] allTags = tags.split(",");
		int size = allTags.length;
		for(int i =0;i<size;i++){
			String parentSuite = allTags[i].trim();
			if(isDDCSV(parentSuite)){
				addIdsForDepends(Utils.concatPaths(scriptPathRel2Sahi, parentSuite), scriptId);
			}
			
		}
	}

	private String resolveURL(String baseURL, String startURL)
			throws MalformedURLException {
		if (!startURL.startsWith("http://")
				&& !startURL.startsWith("https://")
				&& !Utils.isBlankOrNull(baseURL, true)) {
			startURL = new URL(new URL(baseURL), startURL).toString();
		}
		return startURL;
	}

	/**
	 * Identity mapping; subclasses may override it to resolve a suite-relative path to the file
	 * actually read.
	 */
	protected String getAbsoluteUserPath(String scriptPathRel2Sahi) {
		return scriptPathRel2Sahi;
	}

	public abstract void addTest(String scriptPathRel2Suite,
			String scriptPathRel2Sahi, String startURL, String tags, String suiteId);

	/**
	 * Receives every accepted TestInfo with its args, depends, prerequisites, ids, retry counts
	 * and timeouts.
	 */
	public abstract void addTest(String scriptPathRel2Suite,
			String scriptPathRel2Sahi, String startURL, Map<String, String> args,
			String tags, Set<String> depends, Map<String, Integer> prerequisites, String scriptId, String suiteId, int abortedRetryCount, int failureRetryCount, Map<String, Long> timeOut);

	protected abstract boolean isSahiTestFile(String path);

	public List<SuiteInfo> getSuiteInfoList(){
		return allSuiteInfo;
	}

	public List<TestInfo> getTestInfoListWithMatchingTags() {
		return testListWithMatchingTags;
	}
	
	/**
	 * Each entry becomes "$key=value;" followed by a newline, so {user: bob} gives "$user=bob;\n";
	 * null args give "".
	 */
	private String getSuiteArgs(Map<String, String> args) {
		if(args == null)
			return "";
		StringBuilder sb = new StringBuilder();
		String[] keys = args.keySet().toArray(new String[]{});
		for (int i = 0; i < keys.length; i++) {
			sb.append("$"+keys[i]);
			sb.append("=");
			sb.append(args.get(keys[i]));
			sb.append(";");
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * On acceptance the test is recorded, handed to addTest, and its id registered under its path
	 * for depends lookups; the new scriptId is returned, or null when rejected.
	 */
	private String matchArgsForTest(TestInfo testInfo) {
		// Ignoring paths that do not have matching tags
		if ((areTagsMatching(testInfo.tags) && !isSahiScenarioFile(testInfo.scriptPathRel2Suite)) || isScenarioAddable(testInfo)) {
			testListWithMatchingTags.add(testInfo);
			addTest(testInfo.scriptPathRel2Suite, testInfo.scriptPathRel2Sahi, testInfo.startURL, testInfo.args,
					testInfo.tags, testInfo.depends, testInfo.prerequisites, testInfo.scriptId, testInfo.suiteId, testInfo.abortedRetryCount, testInfo.failureRetryCount, testInfo.timeOut);
			String scriptId = testInfo.scriptId;
			addIdsForDepends(testInfo.scriptPathRel2Sahi, scriptId);
			return scriptId;
		}
		return null;
	}
	
	/**
	 * Add Path for dependency with Script or Suite Id
	 */
	public void addIdsForDepends(String path, String id) {
		
		if(id != null && path != null){
			String absolutePath = Utils.getAbsolutePath(path);
			if(scriptOrSuiteIds.containsKey(absolutePath)){
				// Adding an id that starts with "sahi_" first removes ids starting with "sc_" from
				// that path's set; iterating over a copy avoids changing the set while walking it.
				if(id.startsWith("sahi_")){
					Set<String> otherIds = new HashSet<String>();
					otherIds.addAll(scriptOrSuiteIds.get(absolutePath));
					for(String otherId : otherIds){
						if(otherId.startsWith("sc_")){
							scriptOrSuiteIds.get(absolutePath).remove(otherId);
						}
					}
				}
				scriptOrSuiteIds.get(absolutePath).add(id);
			}
			else{
				Set<String> scriptOrSuiteId = new HashSet<String>();
				scriptOrSuiteId.add(id);
				scriptOrSuiteIds.put(absolutePath, scriptOrSuiteId);
			}
		}
	}
	
	/**
	 * Each depends entry is "path[:status]", with SUCCESS as the default status. For example,
	 * "login.sah:FAILURE" looks up every id registered for login.sah and adds each as
	 * "<id>:FAILURE". PREV uses the previous row's id. Unknown paths are logged and dropped. The
	 * row's depends set is replaced, and its "depends" arg becomes the joined relative paths, or
	 * "" when nothing resolved.
	 */
	public void manageDepends(SuiteRow suiteRow, String previousSuiteOrScriptId,
			String previousSuiteOrScript, String scriptPathRel2Sahi) {
		Set<String> allDependsId = null;
		StringBuffer allDependsRelativePath = null;
		for (String depend : suiteRow.getDepends()) {
			String status = Status.SUCCESS.toString();
			int ix = depend.indexOf(":");
			if (ix != -1) {
				status = depend.substring(ix+1).trim();
				depend = depend.substring(0, ix).trim();
			}
			if(depend.equalsIgnoreCase(PREV)) {
				if(previousSuiteOrScriptId !=null){
					allDependsId = addDepends(allDependsId, previousSuiteOrScriptId+":" + status);
					allDependsRelativePath = addDepends(allDependsRelativePath, Utils.getRelativePath(previousSuiteOrScript, scriptPathRel2Sahi)+ ":" + status);
				}
				continue;
			}
			String absolutePath = Utils.concatPaths(scriptPathRel2Sahi,depend, false);
			if(Utils.isURL(scriptPathRel2Sahi))
				absolutePath = Utils.makePathOSIndependent(Utils.getAbsolutePath(new File(absolutePath))).replace('/','\\');
			if(scriptOrSuiteIds.containsKey(absolutePath)){
				Set<String> dependsId = scriptOrSuiteIds.get(absolutePath);
				for(String eachDepend : dependsId){
					allDependsId = addDepends(allDependsId, eachDepend + ":" + status);
				}
				String relativeDependsPath = Utils.concatPaths(scriptPathRel2Sahi, depend, true);
				allDependsRelativePath = addDepends(allDependsRelativePath, Utils.getRelativePath(relativeDependsPath, scriptPathRel2Sahi) + ":" + status);
			}
			else{
				logger.warning("Dependent "+ absolutePath + " is not found");
			}
		}
		if(null != allDependsId){
			suiteRow.setDepends(allDependsId);
			suiteRow.args.put("depends", allDependsRelativePath.toString());
		}
		else{
			suiteRow.setDepends(null);
			suiteRow.args.put("depends", "");
		}
		
	}

	/**
	 * Creates the buffer on first use and puts a comma before each later id, so "a:SUCCESS" then
	 * "b:FAILURE" gives "a:SUCCESS,b:FAILURE".
	 */
	public StringBuffer addDepends(StringBuffer allDepends, String dependsId){
		if(allDepends == null){
			allDepends = new StringBuffer();
		}
		else{
			allDepends.append(",");
		}
		allDepends.append(dependsId);
		return allDepends;
	}

	/**
	 * Creates the set on first use; duplicate ids with the same status collapse into one.
	 */
	public Set<String> addDepends(Set<String> allDepends, String dependsId){
		if(allDepends == null){
			allDepends = new HashSet<String>();
		}
		allDepends.add(dependsId);
		return allDepends;
	}
}
