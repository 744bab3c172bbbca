/*
 * Records and queries script metadata in a database reached through the MetaDataDB singleton,
 * across three tables: includes in METADATA_INCLUDES, function definitions, calls and variables in
 * METADATA_FUNCTIONS_VARIABLES, and file rows in FILE_METADATA. Instance methods write and read
 * rows keyed on scriptPath, while static helpers answer cross-file queries and purge rows for
 * files no longer on disk. Every read goes through selectAs1DList, selectAs2DList or selectAsSet,
 * which log any exception and return an empty collection. Undefined and not-included call checks
 * compare call names from getFunctionCalls against stored definition names plus a fixed set of
 * implicit names. The per-instance functionDefinition set decides whether a repeated definition
 * name is inserted or updated, so its contents depend on the order of persist calls.
 */
package in.co.torlevia.metadata;

import static in.co.torlevia.datastore.SQLUtils.sqlString;

import in.co.torlevia.datastore.MetaDataDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.util.ClassUtils;
import net.sf.torlevia.util.Utils;

public abstract class PersistentMetadata {
	private static final Logger logger = Logger.getLogger(PersistentMetadata.class.getName());
	/**
	 * Normalised by the constructor and used as the BASEFILE or FILEPATH key in every instance
	 * query and write.
	 */
	protected String scriptPath;
	/**
	 * Written to VALUECOLUMNNAME on every row from persistFunctionOrVariable; this class never
	 * assigns it, so it is null unless a subclass sets it.
	 */
	protected String versionForAR;
	/**
	 * Built once when the class loads; call names in this set are never reported by
	 * getUndefinedFunctionCalls or getNotIncludedFunctionCalls.
	 */
	private static HashSet<String> implicitFunctions = loadImplicitFunctions();

	public abstract void parse();

	public PersistentMetadata(String scriptPath) {
		super();
		// Paths are normalised before use because every query matches FILEPATH and BASEFILE as
		// plain strings.
		this.scriptPath = Utils.makePathOSIndependent(scriptPath);
	}

	private static MetaDataDB getMetadataDB() {
		return MetaDataDB.getInstance();
	}

	private static HashSet<String> loadImplicitFunctions() {
		HashSet<String> fnDefSet = new HashSet<String>();
		fnDefSet = new HashSet<String>();
		fnDefSet.add("decodeURI");
		fnDefSet.add("decodeURIComponent");
		fnDefSet.add("encodeURI");
		fnDefSet.add("encodeURIComponent");
		fnDefSet.add("escape");
		fnDefSet.add("eval");
		fnDefSet.add("isFinite");
		fnDefSet.add("isNaN");
		fnDefSet.add("Number");
		fnDefSet.add("parseFloat");
		fnDefSet.add("parseInt");
		fnDefSet.add("String");
		fnDefSet.add("unescape");
		// Script keywords are added so that keyword-like calls are not flagged as undefined.
		fnDefSet.addAll(SahiScript.getKeyWords());
		return fnDefSet;
	}

	/**
	 * Returns the direct includes of this script only, with the global include, if any, moved from
	 * last to first by the reverse.
	 */
	public List<String> getIncludes() {
		List<String> includesFromDB = getIncludesFromDB(scriptPath);
		// Reversal example: rows [a, b] plus global include g give [a, b, g], which becomes [g, b,
		// a].
		Collections.reverse(includesFromDB);
		return includesFromDB;
	}

	private static List<String> getIncludesFromDB(String filePath) {
		String sql = "SELECT INCLUDEDFILE FROM METADATA_INCLUDES WHERE BASEFILE=" + sqlString(filePath);
		ArrayList<String> list = selectAs1DList(sql);
		// The global include is appended after the database rows, so callers that reverse the list
		// see it first.
		String globalInclude = getGlobalIncludeIfExists(filePath);
		if (globalInclude != null) {
			list.add(globalInclude);
		}
		return list;
	}

	/**
	 * Examines the filePath and, if the global include file exists in the
	 * first script root containing the file, returns the full path of that
	 * global include file
	 * 
	 * @param filePath
	 *            the File path to be examined
	 * @return the full path of the global include file if it exists, else null
	 */
	protected static String getGlobalIncludeIfExists(String filePath) {
		// Stays null unless the loop ends without any script root containing the file, which also
		// covers an empty root list.
		String globalInclude = null;
		// Files whose extension is not a configured script extension never get a global include.
		if (!isValidScriptForInclude(filePath)) {
			return null;
		}
		String globalncludeFilename = Configuration.getGlobalncludeFile();
		File file = new File(filePath);
		String[] scriptDirs = Configuration.getScriptRoots();
		// Only the first root that contains the file decides the result; later roots are not
		// checked after a match, even when the include file is missing there.
		for (int i = 0; i < scriptDirs.length; i++) {
			String scriptDir = scriptDirs[i];
			File scriptDirFile = new File(scriptDir);
			try {
				boolean isSubDir = Utils.isSubDirectory(scriptDirFile, file);
				if (!isSubDir) {
					continue; // check the next script root
				}
				// The include path is the matching root joined with the configured global include
				// file name.
				globalInclude = Utils.makePathOSIndependent(Utils.concatPaths(scriptDir, globalncludeFilename));
				File globalIncludeFile = new File(globalInclude);
				if (!globalIncludeFile.exists()) {
					// Returns null at once rather than trying the next root.
					return null;
				}
				// global include file should not be the same as the file we are
				// adding metadata for.
				if (globalIncludeFile.equals(file)) {
					return null;
				}
				return globalInclude;
			} catch (Exception e) {
				// Any exception from the subdirectory check or the path building is treated as
				// having no global include.
				return null;
			}
		}
		return globalInclude;
	}

	/**
	 * Checks if the metadata needs to be saved for this script. Excludes the
	 * ar.csv extension.
	 * 
	 * @param filePath
	 *            the file path to be examined
	 * @return true if the file is a valid script to save the metadata for
	 */
	private static boolean isValidScriptForInclude(String filePath) {
		String[] scriptExtensions = Configuration.getScriptExtensions();
		for (int i = 0; i < scriptExtensions.length; i++) {
			String scriptExtension = scriptExtensions[i];
			// Only the entry that is exactly "ar.csv" is skipped; another configured entry that is
			// also a suffix of the path can still match.
			if ("ar.csv".equals(scriptExtension)) {
				continue;
			}
			// This is a plain suffix test, so an entry without a leading dot also matches names
			// that merely end in those characters.
			if (filePath.endsWith(scriptExtension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the VALUECOLUMNNAME of each row for this base and included pair; a pair inserted
	 * twice yields two values, and no global include is considered.
	 */
	public static List<String> getIncludedVersionColumnFromDB(String filePath, String includedFile) {
		String sql = "SELECT VALUECOLUMNNAME FROM METADATA_INCLUDES WHERE BASEFILE=" + sqlString(filePath)
				+ " AND INCLUDEDFILE=" + sqlString(includedFile);
		List<String> list = selectAs1DList(sql);
		return list;
	}

	/**
	 * With recursive set, returns every file reachable through includes, in depth-first order of
	 * first visit, without duplicates.
	 */
	public List<String> getIncludes(boolean recursive) {
		if (!recursive) {
			return getIncludes();
		}
		LinkedHashSet<String> processedIncludes = new LinkedHashSet<String>();
		addIncludesRecursive(scriptPath, processedIncludes);
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(processedIncludes);
		// addIncludesRecursive always inserts the starting script first, so index 0 is this script
		// itself; an include that leads back to it is not repeated later.
		list.remove(0); // remove self
		return list;
	}

	/**
	 * Pre-order depth-first walk; the set stops cycles and duplicates, and LinkedHashSet keeps
	 * first-visit order. Example: A has rows [B, C], reversed to [C, B], and C includes D, giving
	 * A, C, D, B.
	 */
	private void addIncludesRecursive(String filePath, LinkedHashSet<String> processedIncludes) {
		if (processedIncludes.contains(filePath)) {
			return;
		}
		processedIncludes.add(filePath);
		List<String> includes = getIncludesFromDB(filePath);
		Collections.reverse(includes);
		for (String included : includes) {
			addIncludesRecursive(included, processedIncludes);
		}
	}

	/**
	 * Each flag clears this script's rows from one table; purgeNonExistent passes all three as
	 * true.
	 */
	protected void deleteEntries(boolean deleteIncludesMetadata, boolean deleteFunctionsMetadata,
			boolean deleteLastModified) {
		if (deleteLastModified) {
			getMetadataDB().executeSQL("DELETE FROM FILE_METADATA WHERE FILEPATH=" + sqlString(scriptPath));
		}
		if (deleteIncludesMetadata) {
			getMetadataDB().executeSQL("DELETE FROM METADATA_INCLUDES WHERE BASEFILE=" + sqlString(scriptPath));
		}
		if (deleteFunctionsMetadata) {
			getMetadataDB().executeSQL(
					"DELETE FROM METADATA_FUNCTIONS_VARIABLES WHERE FILEPATH=" + sqlString(scriptPath));
		}
	}

	/**
	 * Names this instance has already persisted as definitions; it starts empty and is not loaded
	 * from the database, so a fresh instance always inserts its first definition of a name.
	 */
	HashSet<String> functionDefinition = new HashSet<String>();

	public void persistFunctionDefinition(String variableName, String line, int lineNo, int lineStartIx, int lineEndIx,
			int contentStartIx, int contentEndIx, String arguments, int columnNo, String jsdoc) {
		persistFunctionOrVariable(variableName, line, lineNo, lineStartIx, lineEndIx, contentStartIx, contentEndIx,
				arguments, columnNo, "definition", jsdoc);
	}

	/**
	 * Calls carry no arguments and an empty jsdoc.
	 */
	public void persistFunctionCall(String variableName, String line, int lineNo, int lineStartIx, int lineEndIx,
			int contentStartIx, int contentEndIx, int columnNo) {
		persistFunctionOrVariable(variableName, line, lineNo, lineStartIx, lineEndIx, contentStartIx, contentEndIx,
				null, columnNo, "call", "");
	}

	public void persistVariable(String variableName, String line, int lineNo, int lineStartIx, int lineEndIx,
			int contentStartIx, int contentEndIx, int columnNo) {
		persistFunctionOrVariable(variableName, line, lineNo, lineStartIx, lineEndIx, contentStartIx, contentEndIx,
				null, columnNo, "variable", "");

	}

	/**
	 * Stores the right-hand side in ARGUMENTS under role variable; getARFromDB reads rows with a
	 * non-null ARGUMENTS.
	 */
	public void persistVariableAssignment(String variableName, String line, int lineNo, int lineStartIx, int lineEndIx,
			int contentStartIx, int contentEndIx, String rhs, int columnNo) {
		persistFunctionOrVariable(variableName, line, lineNo, lineStartIx, lineEndIx, contentStartIx, contentEndIx, rhs,
				columnNo, "variable", "");
	}

	/**
	 * Always inserts, stores classPath rather than scriptPath as FILEPATH, and leaves
	 * VALUECOLUMNNAME unset.
	 */
	private void persistJavaFunctionOrVariable(String variableName, String line, int lineNo, int lineStartIx,
			int lineEndIx, int contentStartIx, int contentEndIx, String arguments, int columnNo, String role,
			String jsdoc, String classPath) {
		// jsdoc longer than 4000 characters is split into JSDOC1 and JSDOC2; a 4500-character
		// jsdoc becomes 4000 plus 500, and everything past 4000 goes to JSDOC2.
		boolean toSpiltJsdoc = jsdoc != null ? jsdoc.length() > 4000 : false;
		// A column of -1 is written as SQL NULL, any other value as its number.
		String columnNoStr = columnNo == -1 ? "NULL" : String.valueOf(columnNo);
		String sql = "INSERT INTO METADATA_FUNCTIONS_VARIABLES (FUNCTIONSVARIABLESNAME, FILEPATH, LINE, LINENUMBER,"
				+ " LINESTARTIX, LINEENDIX, CONTENTSTARTIX, CONTENTENDIX, ARGUMENTS, COLUMNNUMBER, ROLES, JSDOC1, JSDOC2) VALUES (";
		sql += sqlString(variableName) + ", " + sqlString(classPath) + ", " + sqlString(line) + ", " + lineNo + ", "
				+ lineStartIx + ", " + lineEndIx + ", " + contentStartIx + ", " + contentEndIx + ", "
				+ sqlString(arguments) + ", " + columnNoStr + ", " + sqlString(role) + ", "
				+ sqlString(toSpiltJsdoc ? jsdoc.substring(0, 4000) : jsdoc) + ", "
				+ sqlString(toSpiltJsdoc ? jsdoc.substring(4000) : "") + ")";

		getMetadataDB().executeSQL(sql);
	}

	private void persistFunctionOrVariable(String variableName, String line, int lineNo, int lineStartIx, int lineEndIx,
			int contentStartIx, int contentEndIx, String arguments, int columnNo, String role, String jsdoc) {
		boolean toSpiltJsdoc = jsdoc != null ? jsdoc.length() > 4000 : false;
		String columnNoStr = columnNo == -1 ? "NULL" : String.valueOf(columnNo);
		boolean isFunctionExists = false;
		// Only definitions are checked for repeats; calls and variables are always inserted as new
		// rows.
		if ("definition".equals(role)) {
			isFunctionExists = functionDefinition.contains(variableName);
			if (!isFunctionExists) {
				functionDefinition.add(variableName);
			}
		}
		String sql = "";
		String jsdoc1 = sqlString(toSpiltJsdoc ? jsdoc.substring(0, 4000) : jsdoc);
		String jsdoc2 = sqlString(toSpiltJsdoc ? jsdoc.substring(4000) : "");
		if (isFunctionExists) {
			// Rewrites every definition row with this name and scriptPath, so the last definition's position
			// and jsdoc win.
			sql = "UPDATE METADATA_FUNCTIONS_VARIABLES SET"
					+ " LINE = " + sqlString(line) + ", LINENUMBER = " + lineNo + ", LINESTARTIX = " + lineStartIx + ", "
					+ "LINEENDIX = " + lineEndIx + ", CONTENTSTARTIX = " + contentStartIx + ", CONTENTENDIX = "
					+ contentEndIx + ", ARGUMENTS = " + sqlString(arguments) + ""
					+ ", COLUMNNUMBER = " + columnNoStr + ", ROLES = " + sqlString(role) + ""
					+ ", JSDOC1 = " + jsdoc1 + ", JSDOC2 = " + jsdoc2 + ", VALUECOLUMNNAME = "
					+ sqlString(versionForAR)
					+ " WHERE FUNCTIONSVARIABLESNAME = " + sqlString(variableName) + " AND FILEPATH = "
					+ sqlString(scriptPath) + " AND ROLES='definition';";
		}

		else {
			sql = "INSERT INTO METADATA_FUNCTIONS_VARIABLES (FUNCTIONSVARIABLESNAME, FILEPATH, LINE, LINENUMBER,"
					+ " LINESTARTIX, LINEENDIX, CONTENTSTARTIX, CONTENTENDIX, ARGUMENTS, COLUMNNUMBER, ROLES, JSDOC1, JSDOC2, VALUECOLUMNNAME) VALUES (";
			sql += sqlString(variableName) + ", " + sqlString(scriptPath) + ", " + sqlString(line) + ", " + lineNo
					+ ", " + lineStartIx + ", " + lineEndIx + ", " + contentStartIx + ", " + contentEndIx + ", "
					+ sqlString(arguments) + ", " + columnNoStr + ", " + sqlString(role) + ", " + jsdoc1 + ", " + jsdoc2
					+ ", " + sqlString(versionForAR) + ")";
		}
		getMetadataDB().executeSQL(sql);
	}

	/**
	 * Joins the simple class name to the last dotted part of classAndMethod; className "a.b.Foo"
	 * with "x.bar" gives "Foo.bar".
	 */
	public String xgetJavaMethodName(String classAndMethod, String className) {
		String methodName = className.substring(className.lastIndexOf(".") + 1, className.length()) + "."
				+ classAndMethod.substring(classAndMethod.lastIndexOf(".") + 1, classAndMethod.length());
		return methodName;
	}

	/**
	 * For ".java", skips "src" plus one separator; "/p/src/a/B.java" gives "a.B". For ".class",
	 * skips ".jar!" plus one character; "lib.jar!/a/B.class" gives "a.B". Other input gives "".
	 */
	public String xgetJavaMethodName(String classAndMethod) {
		String methodName = "";
		if (classAndMethod.contains(".java")) {
			classAndMethod = classAndMethod.replace(".java", "");
			methodName = classAndMethod.substring(classAndMethod.indexOf("src") + 4).replace("\\", ".").replaceAll("/",
					".");
		} else if (classAndMethod.contains(".class")) {
			classAndMethod = classAndMethod.replace(".class", "");
			methodName = classAndMethod.substring(classAndMethod.indexOf(".jar!") + 6).replace("\\", ".")
					.replaceAll("/", ".");
		}
		return methodName;
	}

	/**
	 * The "classes" branch wins when both words appear; the +8 skips "classes" and one separator.
	 * Example: "/out/classes/a/B.m[12=foo()]" gives "a.B.m[12=foo()]". Input matching neither
	 * branch gives "".
	 */
	public String getJavaMethodName(String classAndMethod) {
		String methodName = "";
		if (classAndMethod.contains("classes")) {
			classAndMethod = classAndMethod.replace(".class", "");
			methodName = classAndMethod.substring(classAndMethod.indexOf("classes") + 8).replace("\\", ".")
					.replaceAll("/", ".");
		} else if (classAndMethod.contains(".jar")) {
			classAndMethod = classAndMethod.replace(".class", "");
			methodName = classAndMethod.substring(classAndMethod.indexOf(".jar!") + 6).replace("\\", ".")
					.replaceAll("/", ".");
		}
		return methodName;
	}

	public void persistJavaClassFunctionsAsDefinition(String classPath) {
		// Clears Java rows for every file, not only this script, before re-inserting.
		getMetadataDB().executeSQL("DELETE FROM METADATA_FUNCTIONS_VARIABLES WHERE FILEPATH like "
				+ sqlString("%.class") + " OR FILEPATH like " + sqlString("%.java"));
		String methodName;
		HashMap<String, ArrayList<String>> methodsAndArguments = ClassUtils.getMethodNameAndArgumentsOfClasses(classPath,
				true, scriptPath);
		Iterator itr = methodsAndArguments.entrySet().iterator();

		while (itr.hasNext()) {
			Map.Entry pair = (Map.Entry) itr.next();
			String classAndMethod = pair.getKey().toString();
			methodName = getJavaMethodName(classAndMethod);
			// The class name comes from the raw key, not the dotted name:
			// "/out/classes/a/B.m[12=foo()]" gives "/out/classes/a/B", stored as FILEPATH.
			classAndMethod = classAndMethod.substring(0, classAndMethod.indexOf("["));
			String className = classAndMethod.substring(0, classAndMethod.lastIndexOf("."));
			// The bracket holds "lineNumber=line"; a non-numeric line part throws
			// NumberFormatException out of this method after the delete has already run.
			String[] methodInfo = methodName.substring(methodName.indexOf("[") + 1, methodName.indexOf("]")).split("=");
			int lineNumber = Integer.parseInt(methodInfo[0]);
			String line = methodInfo[1];
			methodName = methodName.substring(0, methodName.indexOf("["));
			ArrayList<String> arguments = (ArrayList<String>) pair.getValue();
			String methodArguments = "";
			// Arguments are joined with a trailing comma: ["int", "String"] gives "int,String,",
			// and no arguments give "".
			for (String arg : arguments) {
				methodArguments += arg + ",";
			}
			// Column 0 is stored as 0, not NULL, since only -1 maps to NULL.
			persistJavaFunctionOrVariable(methodName, line, lineNumber, 0, 0, 0, 0, methodArguments, 0, "definition",
					null, className);
		}
	}

	/**
	 * Parses keys the same way as persistJavaClassFunctionsAsDefinition but records each method as
	 * a call from this script, without deleting anything first.
	 */
	public void persistJavaClassFunctionsAsCall(String className) {
		String methodName;
		HashMap<String, ArrayList<String>> methodsAndArguments = ClassUtils.getMethodNameAndArgumentsOfClasses(className,
				true, scriptPath);
		Iterator itr = methodsAndArguments.entrySet().iterator();

		while (itr.hasNext()) {
			Map.Entry pair = (Map.Entry) itr.next();
			String classAndMethod = pair.getKey().toString();
			methodName = getJavaMethodName(classAndMethod);
			String[] methodInfo = methodName.substring(methodName.indexOf("[") + 1, methodName.indexOf("]")).split("=");
			int lineNumber = Integer.parseInt(methodInfo[0]);
			String line = methodInfo[1];
			methodName = methodName.substring(0, methodName.indexOf("["));
			persistFunctionCall(methodName, line, lineNumber, 0, 0, 0, 0, 0);
		}
	}

	public void persistJavaImport(String includedRel, boolean isResource) {
		includedRel = Utils.stripQuotes(includedRel);
		// "a.b.*" drops its last two characters to "a.b"; "a.b.C" becomes "a.b.C.class".
		String packageName = (includedRel.endsWith("*")) ? includedRel.substring(0, includedRel.length() - 2)
				: includedRel + ".class";
		ArrayList<String> classNames = ClassUtils.getClassesOfPackage(packageName, true, scriptPath);
		for (String clazz : classNames) {
			String insertSql = "INSERT INTO METADATA_INCLUDES (BASEFILE, INCLUDEDFILE, INCLUDETYPE) VALUES ("
					+ sqlString(scriptPath) + ", " + sqlString(clazz) + ", " + (isResource ? 2 : 1) + ")";
			getMetadataDB().executeSQL(insertSql);
		}
		// Methods of the imported package or class are then recorded as calls from this script.
		persistJavaClassFunctionsAsCall(packageName);
	}

	public void persistInclude(String includedRel, boolean isResource, String valueColumn) {
		// The stored path is resolved against this script, so getIncludesFromDB returns full paths
		// for these rows.
		String included = ScriptHelper.resolveIncludedFullPath(scriptPath, includedRel);
		String insertSql = "INSERT INTO METADATA_INCLUDES (BASEFILE, INCLUDEDFILE, INCLUDETYPE, VALUECOLUMNNAME) VALUES ("
				+ sqlString(scriptPath) + ", " + sqlString(included) + ", " + (isResource ? 2 : 1) + ", "
				+ sqlString(valueColumn) + ")";
		getMetadataDB().executeSQL(insertSql);
	}

	/**
	 * Columns come back in the order name, file, arguments, line number, JSDOC1, JSDOC2 for every
	 * stored definition.
	 */
	static ArrayList<ArrayList<String>> getAllFunctionDefinitions() {
		String sql = "SELECT FUNCTIONSVARIABLESNAME,FILEPATH,ARGUMENTS,LINENUMBER,JSDOC1,JSDOC2 FROM METADATA_FUNCTIONS_VARIABLES "
				+ "WHERE ROLES='definition'";
		return selectAs2DList(sql);
	}

	static ArrayList<ArrayList<String>> getAllFunctionDefinitions(String scriptDir) {
		String sql = "SELECT FUNCTIONSVARIABLESNAME,FILEPATH,ARGUMENTS,LINENUMBER,JSDOC1,JSDOC2 FROM METADATA_FUNCTIONS_VARIABLES "
				+ "WHERE ROLES='definition' AND FILEPATH LIKE " + sqlString(scriptDir + "%");
		return selectAs2DList(sql);
	}

	static Set<String> getFunctionDefinitionsInFile(String filePath) {
		String sql = "SELECT FUNCTIONSVARIABLESNAME FROM METADATA_FUNCTIONS_VARIABLES "
				+ "WHERE ROLES='definition' AND FILEPATH LIKE " + sqlString(filePath);
		return selectAsSet(sql);
	}

	/**
	 * Finds assignment rows for one name: role variable with ARGUMENTS set, returning name, file,
	 * right-hand side, line number and VALUECOLUMNNAME.
	 */
	static ArrayList<ArrayList<String>> getARFromDB(String arKey) {
		String sql = "SELECT FUNCTIONSVARIABLESNAME,FILEPATH,ARGUMENTS,LINENUMBER,VALUECOLUMNNAME FROM METADATA_FUNCTIONS_VARIABLES "
				+ "WHERE FUNCTIONSVARIABLESNAME=" + sqlString(arKey) + " AND ARGUMENTS IS NOT NULL "
				+ "AND ROLES='variable'";
		return selectAs2DList(sql);
	}

	public static ArrayList<String> selectAs1DList(String sql) {
		try {
			ArrayList<String> list = getMetadataDB().selectAs1DList(sql);
			// Drops the first element the database helper returns; an empty result makes remove
			// throw, which the catch turns into an empty list.
			list.remove(0);
			return list;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return new ArrayList<String>();
		}
	}

	public static Set<String> selectAsSet(String sql) {
		try {
			// Unlike the list helpers, nothing is dropped from the set.
			return getMetadataDB().selectAsSet(sql);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return new HashSet<String>();
		}
	}

	public static ArrayList<ArrayList<String>> selectAs2DList(String sql) {
		try {
			ArrayList<ArrayList<String>> list = getMetadataDB().selectAs2DList(sql);
			// Drops the first row the helper returns, as selectAs1DList does.
			list.remove(0);
			return list;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return new ArrayList<ArrayList<String>>();
		}
	}

	/**
	 * Builds a search over METADATA_FUNCTIONS_VARIABLES; function-only searches match definitions
	 * and calls, variable-only searches match variables, and both or neither apply no role filter.
	 */
	static String getSqlForSearchFunctionsAndVariables(String name, String[] filePattern, boolean exactMatch,
			boolean functionSearch, boolean variableSearch) {
		String sql = "SELECT * FROM METADATA_FUNCTIONS_VARIABLES ";

		if (exactMatch) {
			// Exact match compares lowercased names with spaces removed on both sides, so "My Fn"
			// finds "myfn".
			String functionQuery = "(LOWER(REPLACE(FUNCTIONSVARIABLESNAME, ' ')) = "
					+ sqlString(name.replaceAll("\\s+", "").toLowerCase());

			if (functionSearch && !variableSearch) {
				sql += "WHERE (ROLES='definition' OR ROLES='call') AND " + functionQuery;
			} else if (!functionSearch && variableSearch) {
				sql += "WHERE ROLES='variable' AND " + functionQuery;
			} else {
				sql += "WHERE " + functionQuery;
			}
			sql += ")";
		} else {
			boolean escapeUnderscore = false;
			// Underscores are doubled and '_' is declared the escape character, so "my_fn" becomes
			// "%my__fn%" and matches a literal underscore instead of any character.
			if (name.contains("_")) {
				escapeUnderscore = true;
				name = name.replace("_", "__");
			}
			name = "%" + name + "%";

			String functionQuery = "(LOWER(REPLACE(FUNCTIONSVARIABLESNAME, ' ')) LIKE "
					+ sqlString(name.replaceAll("\\s+", "").toLowerCase()) + ((escapeUnderscore) ? " ESCAPE '_'" : "");

			if (functionSearch && !variableSearch) {
				sql += "WHERE (ROLES='definition' OR ROLES='call') AND " + functionQuery;
			} else if (!functionSearch && variableSearch) {
				sql += "WHERE ROLES='variable' AND " + functionQuery;
			} else {
				sql += "WHERE " + functionQuery;
			}
			sql += ")";
		}

		String filteredSql = sql;
		// Blank patterns are skipped; the rest are ORed inside one " AND (...)" group opened at
		// the first non-blank one. ["*.sah", "lib.js"] adds FILEPATH LIKE %.sah OR FILEPATH LIKE
		// %lib.js.
		if (filePattern.length > 0) {
			for (int i = 0; i < filePattern.length; i++) {
				String fPattern = filePattern[i].trim();
				if (fPattern.equals("")) {
					continue;
				}
				if (filteredSql.equals(sql)) {
					filteredSql += " AND (";
				}
				if (fPattern.contains("*")) {
					fPattern = fPattern.replace("*", "%");
					if (fPattern.contains("_")) {
						fPattern = fPattern.replace("_", "__");
						filteredSql += "FILEPATH LIKE " + sqlString(fPattern) + " ESCAPE '_'";
					} else {
						filteredSql += "FILEPATH LIKE " + sqlString(fPattern);
					}
				} else {
					// A pattern without "*" becomes a suffix match.
					fPattern = ("%" + fPattern);
					filteredSql += "FILEPATH LIKE " + sqlString(fPattern);
				}
				if (i < filePattern.length - 1) {
					filteredSql += " OR ";
				}
			}
			// A trailing " OR " is left when the last patterns are blank, so it is trimmed here.
			if (filteredSql.endsWith(" OR ")) {
				filteredSql = filteredSql.substring(0, filteredSql.length() - 4);
			}
			// The group is closed only when it was opened; all-blank or empty patterns add no
			// filter.
			if (!filteredSql.equals(sql)) {
				filteredSql += ")";
			}
		}
		return filteredSql;
	}

	static ArrayList<ArrayList<String>> searchFunctionsAndVariables(String name, String[] filePattern,
			String exactMatch, String functionSearch, String variableSearch) {
		// Any flag other than exactly "true" counts as false.
		String sql = getSqlForSearchFunctionsAndVariables(name, filePattern, exactMatch.equals("true"),
				functionSearch.equals("true"), variableSearch.equals("true"));
		return selectAs2DList(sql);
	}

	/**
	 * Each table is read only after the previous purge has finished, so a path already removed
	 * from all three tables does not reappear in later lists.
	 */
	public static void purgeStaleEntries() {
		ArrayList<String> filePaths = getAllFilePaths("METADATA_INCLUDES", "BASEFILE");
		purgeNonExistent(filePaths);
		filePaths = getAllFilePaths("METADATA_FUNCTIONS_VARIABLES", "FILEPATH");
		purgeNonExistent(filePaths);
		filePaths = getAllFilePaths("FILE_METADATA", "FILEPATH");
		purgeNonExistent(filePaths);
	}

	private static void purgeNonExistent(ArrayList<String> filePaths) {
		for (String filePath : filePaths) {
			File file = new File(filePath);
			if (!file.exists()) {
				// deleteEntries uses that instance's scriptPath, clearing the file's rows in all
				// three tables at once.
				PersistentMetadata metadata = Metadata.getInstance(filePath);
				metadata.deleteEntries(true, true, true);
			}
		}
	}

	private static ArrayList<String> getAllFilePaths(String table, String column) {
		// Table and column are concatenated unquoted; here they are only ever fixed names.
		String sql = "SELECT DISTINCT " + column + " FROM " + table;
		return selectAs1DList(sql);
	}

	/**
	 * Each call row's first element must be the function name, as in the rows from
	 * getFunctionCalls; definitions in any file count.
	 */
	public ArrayList<ArrayList<String>> getUndefinedFunctionCalls(ArrayList<ArrayList<String>> calls) {
		Set<String> definedFunctions = getAllFunctionDefinitionNames();
		return getErrorWarningFunctionCalls(calls, definedFunctions);
	}

	public ArrayList<ArrayList<String>> getNotIncludedFunctionCalls(ArrayList<ArrayList<String>> calls) {
		// getIncludes(true) builds a new list, so adding this script does not touch stored data;
		// only definitions here or in transitive includes count.
		List<String> includes = getIncludes(true);
		includes.add(scriptPath);
		Set<String> definedFunctions = getFunctionDefinitionNames(includes);
		return getErrorWarningFunctionCalls(calls, definedFunctions);
	}

	private ArrayList<ArrayList<String>> getErrorWarningFunctionCalls(ArrayList<ArrayList<String>> calls,
			Set<String> definedFunctions) {
		ArrayList<ArrayList<String>> functionCalls = new ArrayList<ArrayList<String>>();
		for (ArrayList<String> fnCall : calls) {
			String fnCallName = fnCall.get(0);
			// A call is kept only when its name is neither defined nor implicit; input order is
			// preserved.
			if (!definedFunctions.contains(fnCallName) && !isImplicitFunction(fnCallName)) {
				functionCalls.add(fnCall);
			}
		}
		return functionCalls;
	}

	private boolean isImplicitFunction(String fnCallName) {
		return implicitFunctions.contains(fnCallName);
	}

	private Set<String> getFunctionDefinitionNames(List<String> includes) {
		String sql = "SELECT FUNCTIONSVARIABLESNAME FROM METADATA_FUNCTIONS_VARIABLES "
				+ "WHERE ROLES='definition' AND FILEPATH IN (" + sqlString(includes) + ")";
		return selectAsSet(sql);
	}

	private Set<String> getAllFunctionDefinitionNames() {
		String sql = "SELECT FUNCTIONSVARIABLESNAME FROM METADATA_FUNCTIONS_VARIABLES "
				+ "WHERE ROLES='definition'";
		return selectAsSet(sql);
	}

	public ArrayList<ArrayList<String>> getFunctionCalls() {
		// Returns name, line number and line start index for each call in this script, the row
		// shape the two call checks expect.
		String sql = "SELECT FUNCTIONSVARIABLESNAME, LINENUMBER, LINESTARTIX " + " FROM METADATA_FUNCTIONS_VARIABLES "
				+ "WHERE ROLES='call' AND FILEPATH=" + sqlString(scriptPath);
		return selectAs2DList(sql);
	}

	public static ArrayList<String> getFilesWhichInclude(String path) {
		// A substring match, so "lib.sah" also finds files that include "mylib.sah".
		String sql = "SELECT BASEFILE FROM METADATA_INCLUDES WHERE INCLUDEDFILE LIKE " + sqlString("%" + path + "%");
		return selectAs1DList(sql);
	}

}
