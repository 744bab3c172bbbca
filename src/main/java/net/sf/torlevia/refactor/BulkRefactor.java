/*
 * Rewrites each .sah script under an input folder in place, with the kind of rewrite chosen by
 * parseType. main reads the options and prepares the data: a two-column sheet becomes orMap for
 * excelOR, and SahiScript.loadARKeyWords supplies the keyword list for createAR. modifyScript then
 * recurses through folders and calls parseScript on each script. parseScript parses the text, runs
 * the matching visitor and writes its result back; for createAR it also prepends an include line
 * and appends new "var" entries, filtered by shouldAddInAR, to the AR file. Configuration.init
 * must run first.
 */
package net.sf.torlevia.refactor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.record.AccessorRepository;
import net.sf.torlevia.util.ExcelPOI;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.ast.AstRoot;

public class BulkRefactor {

	private static final Logger logger = Logger
			.getLogger("net.sf.torlevia.refactor.BulkRefactor");

	public static void main(String[] args) {
		HashMap<String, String> map = Utils.parseCLInput(args);
		// Has to come first because parseScript reads Configuration.getScriptRoots when it creates
		// a missing AR file.
		Configuration.init(map.get("base"), map.get("userDataDir"));
		String parseType = map.get("parseType");
		String inputFolder = map.get("inputFolder");
		String excelPath = map.get("excelPath");

		Map<String, String> orMap = new HashMap<String, String>();
		ArrayList<String> arKeyWords = new ArrayList<String>();

		if ("excelOR".equals(parseType)) {
			ExcelPOI orExcelPOI = new ExcelPOI(excelPath);
			try {
				int rowCount = orExcelPOI.getRowCount();
				// Each row maps column 0 to column 1; any read failure aborts before a script is
				// touched.
				for (int i = 0; i < rowCount; i++) {
					orMap.put(orExcelPOI.get(i, 0), orExcelPOI.get(i, 1));
				}
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
				logger.info(">>>FAILED");
				return;
			}
		} else if ("createAR".equals(parseType)) {
			String arPath = map.get("outputAR");
			// createAR can't run without an AR path; for parameters and variables both collections
			// stay empty.
			if (arPath == null || "".equals(arPath)) {
				logger.info(">>>OUTPUT_AR=null");
				logger.info(">>>FAILED");
				return;
			}
			arKeyWords = SahiScript.loadARKeyWords();
		}
		modifyScript(inputFolder, arKeyWords, orMap, map);
		logger.info("DONE");
	}

	private static void modifyScript(String inputPath,
			ArrayList<String> arKeyWords, Map<String, String> orMap,
			HashMap<String, String> argsMap) {
		File f = new File(inputPath);
		// inputPath must name a readable directory, since listFiles returns null otherwise.
		File[] listOfFiles = f.listFiles();
		for (File file : listOfFiles) {
			if (file.isFile()) {
				String path = file.getAbsolutePath();
				// Skip AR scripts and svn or copied files
				if (path.endsWith("_ar.sah") || path.endsWith("_AR.sah")
						|| path.matches(".*(svn|copied).*")) {
					// The match runs on the absolute path, so "svn" or "copied" in any parent
					// folder name also skips the file, though such folders are still descended.
					continue;
				}

				// Parse only .sah files
				if (path.endsWith(".sah")) {
					parseScript(path, arKeyWords, orMap, argsMap);
				}

			}
			// Recursively call this method for subfolders
			else if (file.isDirectory()) {
				modifyScript(file.getAbsolutePath(), arKeyWords, orMap, argsMap);
			}
		}
	}

	private static ORNodeVisitor getORVisitor(String s,
			Map<String, String> map, String objVariable) {
		AstRoot root = SahiScript.parse(s, true, "");
		StringBuilder sb = new StringBuilder(s);
		ORNodeVisitor orVisitor = new ORNodeVisitor(sb, map, objVariable);
		root.visitAll(orVisitor);
		return orVisitor;
	}

	private static ARNodeVisitor getARNodeVisitor(String s,
			ArrayList<String> arKeyWords, String arFilePath) {
		// Parsing and the buffer use the same text, so the visitor's node offsets index into sb.
		AstRoot root = SahiScript.parse(s, true, "");
		StringBuilder sb = new StringBuilder(s);
		ARNodeVisitor arNodeVisitor = null;
		// If loading the repository from arFilePath throws, the visitor is built with the
		// no-argument AccessorRepository instead.
		try {
			arNodeVisitor = new ARNodeVisitor(sb, arKeyWords,
					new AccessorRepository(arFilePath));
		} catch (Exception e) {
			arNodeVisitor = new ARNodeVisitor(sb, arKeyWords,
					new AccessorRepository());
		}
		root.visitAll(arNodeVisitor);
		return arNodeVisitor;
	}

	private static ParamNodeVisitor getParamNodeVisitor(String s, String param,
			String fakeParam) {
		AstRoot root = SahiScript.parse(s, true, "");
		StringBuilder sb = new StringBuilder(s);
		ParamNodeVisitor paramNodeVisitor = new ParamNodeVisitor(sb, param,
				fakeParam);
		root.visitAll(paramNodeVisitor);
		return paramNodeVisitor;
	}

	private static VarNodeVisitor getVarNodeVisitor(String s, String global,
			String fakeGlobal, String local, String fakeLocal) {
		AstRoot root = SahiScript.parse(s, true, "");
		StringBuilder sb = new StringBuilder(s);
		VarNodeVisitor varNodeVisitor = new VarNodeVisitor(sb, global,
				fakeGlobal, local, fakeLocal);
		root.visitAll(varNodeVisitor);
		return varNodeVisitor;
	}

	/**
	 * Fresh dedupe state per call; entries that the AR file already holds are not added again.
	 */
	public static void parseScript(String path, ArrayList<String> arKeyWords,
			Map<String, String> orMap, HashMap<String, String> argsMap) {
		LinkedHashMap<String, String> origArKeyValMap = new LinkedHashMap<String, String>();
		HashSet<String> extractedArs = new HashSet<String>();
		HashSet<String> extractedArValues = new HashSet<String>();
		parseScript(path, arKeyWords, orMap, argsMap, origArKeyValMap,
				extractedArs, extractedArValues);
	}

	public static void parseScript(String path, ArrayList<String> arKeyWords,
			Map<String, String> orMap, HashMap<String, String> argsMap,
			LinkedHashMap<String, String> origArKeyValMap,
			HashSet<String> extractedArs, HashSet<String> extractedArValues) {
		String objVariable = null;
		String parseType = argsMap.get("parseType");
		String script = Utils.readFileAsString(path);
		if ("excelOR".equals(parseType)) {
			objVariable = argsMap.get("objVariable");
			ORNodeVisitor orNodeVisitor = getORVisitor(script, orMap,
					objVariable);
			script = orNodeVisitor.getScript();
		} else if ("createAR".equals(parseType)) {
			String arPath = argsMap.get("outputAR");
			ARNodeVisitor arNodeVisitor = getARNodeVisitor(script, arKeyWords,
					arPath);
			script = arNodeVisitor.getScript();

			String includeAR = null, relativeArPath = Utils.getRelativePath(
					arPath, path);
			File arFile = new File(arPath);

			ArrayList<String> arKeyValue = arNodeVisitor.getARKeyValue();
			// Include the AR file in the script, relative to the script's path
			if (arKeyValue.size() > 0) {
				// An ar.csv path gets _includeAR("<relative path>", "Value"); any other gets
				// _include("<relative path>"); it is prepended only when absent and only when this
				// script produced entries.
				if (arPath.endsWith("ar.csv")) {
					includeAR = "_includeAR(\"" + relativeArPath
							+ "\", \"Value\");";
				} else {
					includeAR = "_include(\"" + relativeArPath + "\");";
				}
				Boolean isARIncluded = script.contains(includeAR);
				if (!isARIncluded) {
					script = includeAR + "\n" + script;
				}
			}

			// A missing AR file is first created empty, written only within the script roots; if
			// that throws, the method returns before writing the script, which keeps its old text.
			if (!arFile.exists()) {
				try {
					String[] scriptRoots = Configuration.getScriptRoots();
					Utils.restrictedWriteFile(scriptRoots, "", arPath, false);
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
					return;
				}
			}
			String arScript = Utils.readFileAsString(arFile);
			// Entries parsed from the AR file are merged in, so the map accumulates across calls
			// when the caller shares it.
			origArKeyValMap.putAll(new AccessorRepository().createARKeyValMaps(arScript));
			String newARScript = arScript;
			boolean addScriptPathAsComment = true;
			// Enabled only by the exact string "true".
			boolean repeatAREntries = "true".equals(argsMap
					.get("repeatAREntries"));
			// Each candidate is checked against the growing newARScript, so entries appended
			// earlier in this loop affect later checks.
			for (int i = 0; i < arKeyValue.size(); i++) {
				String value = arKeyValue.get(i);
				boolean shouldAddInAR = shouldAddInAR(origArKeyValMap,
						newARScript, repeatAREntries, value, extractedArs,
						extractedArValues);
				if (shouldAddInAR) {
					// Add just 1 comment, before inserting the first entry from
					// this test.
					if (addScriptPathAsComment) {
						newARScript += "\n/* " + path + " */\n";
						addScriptPathAsComment = false;
					}
					newARScript += value + "\n";
				}
			}
			// Written only when something was appended; a .csv path goes through
			// AccessorRepository.putContents, any other through Utils.writeFile.
			if (!arScript.equals(newARScript)) {
				if (!arPath.endsWith(".csv"))
					Utils.writeFile(newARScript, arPath, true);
				else {// repo csv
					AccessorRepository repo = new AccessorRepository(arPath,
							"Value");
					repo.putContents(newARScript);
				}

			}
		} else if ("parameters".equals(parseType)) {
			String param = argsMap.get("param");
			String fakeParam = argsMap.get("fakeParam");
			// Defaults apply only when an option is absent: $g_ and $fgp_ here, and $g_, $fg_, $l_
			// and $fl_ for variables.
			if (param == null) {
				param = "$g_";
			}
			if (fakeParam == null) {
				fakeParam = "$fgp_";
			}
			ParamNodeVisitor paramNodeVisitor = getParamNodeVisitor(script,
					param, fakeParam);
			script = paramNodeVisitor.getScript();
		} else if ("variables".equals(parseType)) {
			String global = argsMap.get("global");
			String local = argsMap.get("local");
			String fakeGlobal = argsMap.get("fakeGlobal");
			String fakeLocal = argsMap.get("fakeLocal");
			if (global == null) {
				global = "$g_";
			}
			if (fakeGlobal == null) {
				fakeGlobal = "$fg_";
			}
			if (local == null) {
				local = "$l_";
			}
			if (fakeLocal == null) {
				fakeLocal = "$fl_";
			}
			VarNodeVisitor varNodeVisitor = getVarNodeVisitor(script, global,
					fakeGlobal, local, fakeLocal);
			script = varNodeVisitor.getScript();
		}
		// Runs for every parseType; an unrecognized one writes the text back unchanged.
		Utils.writeFile(script, path, true);
	}

	// decide whether to add to AR
	private static boolean shouldAddInAR(
			LinkedHashMap<String, String> origArKeyValMap, String newARScript,
			boolean repeatAREntries, String keyValueSt,
			HashSet<String> extractedArs, HashSet<String> extractedArValues) {
		// If already extracted, return false
		if (extractedArs.contains(keyValueSt))
			return false;
		// The value part is what follows the first "= ", so var $_LINK_SAVE = _link("Save");
		// yields _link("Save"); and a value accepted earlier in this run rejects the line even
		// under another key.
		int valueIndex = keyValueSt.indexOf("= ");
		String valueSt = keyValueSt.substring(valueIndex + 2);
		if (extractedArValues.contains(valueSt))
			return false;
		boolean isNewArContainsKeyValue = false;

		HashMap<String, String> keyValue = new HashMap<>();

		// With repeatAREntries off, the whole-line check is skipped; with it on, a line already in
		// newARScript whose key and value both match the original AR is rejected.
		if (!repeatAREntries) {
			isNewArContainsKeyValue = false;
		} else {

			// whole key-value lines are compared against the original AR only
			// when repeating AR entries
			if (newARScript.contains(keyValueSt)) {
				keyValue = SahiScript.getARVariableAndValue(keyValueSt);
				if (isVariableExistsInKeyValueMap(origArKeyValMap, keyValue)) {
					isNewArContainsKeyValue = true;
				}
			}
		}

		boolean isNewArContainsValue = false;
		// Otherwise the line is rejected when its value text occurs in newARScript and equals a
		// value stored under any key in the original AR; keyValue is parsed here if the branch
		// above didn't.
		if (!isNewArContainsKeyValue) {
			if (newARScript.contains(valueSt)) {
				// check whether the value already exists in the original AR
				if (keyValue.size() == 0) {
					keyValue = SahiScript.getARVariableAndValue(keyValueSt);
				}
				if (isVariableValueExistsInKeyValueMap(origArKeyValMap, keyValue)) {
					isNewArContainsValue = true;
				}
			}
		}

		// Accepted lines are recorded so later scripts sharing these sets skip them.
		boolean shouldAdd = !isNewArContainsKeyValue && !isNewArContainsValue;
		if (shouldAdd) {
			extractedArs.add(keyValueSt);
			extractedArValues.add(valueSt);
		}
		return shouldAdd;
	}

	private static boolean isVariableExistsInKeyValueMap(
			LinkedHashMap<String, String> arKeyValMap, HashMap<String, String> keyValue) {
		// A null or empty map matches nothing.
		if (arKeyValMap == null || arKeyValMap.size() == 0) {
			return false;
		} else {
			String key = keyValue.get("key");
			String value = keyValue.get("value");
			// remove var keyword and everything from the first semicolon
			value = value.replace("var", "").replaceAll(";.*", "");
			value = value.replace("var", "").replace(";", "");
			// So _link("Save"); compares as _link("Save"), and it must equal the original entry
			// stored under the same key.
			boolean matches = arKeyValMap.containsKey(key)
					&& arKeyValMap.get(key).equals(value);

			return matches;
		}
	}

	/**
	 * Only value is matched for existence
	 */
	private static boolean isVariableValueExistsInKeyValueMap(
			LinkedHashMap<String, String> arKeyValMap,
			HashMap<String, String> keyValue) {
		if (arKeyValMap == null || arKeyValMap.size() == 0) {
			return false;
		} else {
			String value = keyValue.get("value");
			// remove var keyword and everything from the first semicolon
			value = value.replace("var", "").replaceAll(";.*", "");
			value = value.replace("var", "").replace(";", "");
			// Unlike the key check, a value under any key matches; the first equal value ends the
			// scan.
			for (Map.Entry<String, String> entry : arKeyValMap.entrySet()) {
				String valueFromMap = entry.getValue();
				if (valueFromMap.equals(value))
					return true;
			}
			return false;
		}
	}
}
