/*
 * Finds the files a test script or scenario depends on, and rewrites path references when a script
 * moves. Include discovery reads a script's lines that start with _include, resolves each path
 * against the including file and recurses depth-first; the shared include list both collects
 * results and blocks repeats. Scenario sheets (.xls, .xlsx, .s.csv) are read as jagged 2D string
 * arrays, and their loadSahi and loadExcel rows are followed the same way. Resource discovery
 * scans the main file and every script or scenario it includes, and expands _resource patterns
 * with * wildcards through a directory walk. The static addJavaClassesForDrun flag is raised by
 * getIncludedLines and read and cleared by getIncludedFiles, so the calls of one scan share that
 * state.
 */
package net.sf.torlevia.script;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.ClassUtils;
import net.sf.torlevia.util.ExcelPOI;
import net.sf.torlevia.util.Utils;

public class ScriptHelper {

	/**
	 * Extension overrides; while they are null, isSahiScriptFile and isSahiScenarioFile fall back
	 * to the lists from Configuration.
	 */
	private static String[] sahiScriptExtensions;
	private static String[] sahiScenarioExtensions;	
	public static long timeTaken = 0;
	
	/**
	 * Set by getIncludedLines when a line starts with _importJava or contains _loadJavaInstance;
	 * getIncludedFiles reads it after scanning a script, adds that script's Java classes and
	 * resets it. Being static, it is shared by every scan in the process.
	 */
	public static boolean addJavaClassesForDrun = false; 

	public static void setSahiScriptExtensions(String[] extensions) {
		sahiScriptExtensions = extensions;
	}

	public static void setSahiScenarioExtensions(String[] extensions) {
		sahiScenarioExtensions = extensions;
	}
	
	/**
	 * Plain suffix test against each extension: case-sensitive, and a null path throws.
	 */
	public static boolean isSahiScriptFile(String path) {
		for (String extension : sahiScriptExtensions != null ? sahiScriptExtensions : Configuration.getScriptExtensions()) {
			if (path.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isSahiScenarioFile(String path) {
		for (String extension : sahiScenarioExtensions != null ? sahiScenarioExtensions : Configuration.getScenarioExtensions()) {
			if (path.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks dir and matches each entry against the pattern segment for its depth below startDir.
	 * startDir stays fixed through the recursion so that depth can be measured; matches are
	 * appended to paths.
	 */
	private static void listFiles(final String startDir, final String dir, final List<String> patternList, final ArrayList<String> paths) {

        File directory = new File(dir);
        // The filter only walks the tree and collects matches into paths; it accepts nothing itself.
        directory.listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                // Backslashes become slashes so that the split on "/" and the built patterns also
                // work on Windows paths.
                String path = pathname.getPath().replace("\\", "/");
                try {
					// An entry that fails the access check is skipped, and for a directory so is
					// its whole subtree.
					Utils.validateFileAccess(pathname);
				} catch (IOException e) {					
					return false;
				}
                
                // A lone ".*" pattern collects every accessible file at any depth.
                if (patternList.size() == 1 && ".*".equals(patternList.get(0))) {
                	if (path.matches(".*")) {
                 		if (pathname.isDirectory()) {
                 			listFiles(startDir, path, patternList, paths);
                 		}
                 		else {
                 			paths.add(path);
                 		}
                    }
                } else {
                	// Depth comes from dir minus startDir: with startDir "/r", dir "/r" gives [""]
                	// (length 1, first segment), and dir "/r/a" gives ["", "a"] (length 2, second
                	// segment).
                	int patternIx = dir.replace(startDir, "").split("/").length;                    
                	
                	// Entries deeper than the pattern has segments are ignored.
                	if (patternList.size() >= patternIx) {
                	
	                	String pattern = patternList.get(patternIx - 1);                	
	                	
	                	List<String> pList = null;                    
	                	boolean addPath = false;
	                	// A ".*" segment narrows the list to [".*"], so the recursion takes the
	                	// catch-all branch above and collects everything under the matched
	                	// directory.
	                	if (".*".equals(pattern)) {
	                		pList = Arrays.asList(pattern);
	                		addPath = true;
	                	}
	                	else {
	                		pList = patternList;
	                		// The segment is prefixed with dir so that it can be matched against
	                		// the full path; a slash is added only when dir lacks one.
	                		if (Pattern.matches(".*/$", dir)) {
	                			pattern = dir + pattern;
	                		} else {
	                			pattern = dir + "/" + pattern;
	                		}
	                        // Glob to regex: a star stays inside one path segment and a dot is
	                        // literal. Example: dir "/r/img", segment "*.png" gives
	                        // "/r/img/[^/]*[.]png".
	                        pattern = pattern.replace("*", "[^/]*").replace(".", "[.]");
	                        
	                        // Files are collected only at the depth of the last segment; matching
	                        // directories at any level are still descended into.
	                        addPath = (patternIx == patternList.size());
	                	}
	                	
	                	if (path.matches(pattern)) {
	         				if (pathname.isDirectory()) {
	         					listFiles(startDir, path, pList, paths);
	         				}
	         				else if (addPath) {
	         					paths.add(path);
	         				}
	                    }
                	} 
                }
                // Returning false keeps the array from listFiles empty; the results live in paths.
                return false;
            }
        });
	}
	
	public static void getPathsFromRegex(String filePath, String pattern, ArrayList<String> paths) {
		String dir = "";
		if (pattern.indexOf("*") != -1) {
            String s = pattern.substring(0, pattern.indexOf("*"));
            s = s.substring(0, s.lastIndexOf("/") + 1);

            dir = Utils.concatPaths(filePath, s).replace("\\", "/");
            pattern = pattern.substring(s.length());
            
            if (pattern.endsWith("/")) {
            	pattern = pattern + ".*"; 
            }
        } else {
        	// Without a wildcard, an existing file is found by walking its parent with its own
        	// name as the only segment; any other path is walked as a directory, and every file
        	// under it is collected.
        	dir = Utils.concatPaths(filePath, pattern);
        	File f = new File(dir);
        	if(f.isFile()){
        		pattern = f.getName();
        		dir = f.getParent();
        	}else{
        		pattern = ".*";
        	}
        	dir = dir.replace("\\", "/");
        }		
		List<String> patternList = Arrays.asList(pattern.split("/"));
		listFiles(dir, dir, patternList, paths);		
	}	
	
	public static ArrayList<String> getResourceFilesRecursive(String filePath) {
		return getResourceFilesRecursive(filePath, false);		
    }	
	
	/**
	 * Include discovery runs first; resources then come from each existing included script or
	 * scenario, then from the file itself. An exception is printed and the list gathered so far is
	 * returned. With addIncludes, the include entries, which can hold Java class paths, are
	 * appended after the resources.
	 */
	public static ArrayList<String> getResourceFilesRecursive(String filePath, boolean addIncludes) {
		filePath = filePath.replace("\\", "/");
		ArrayList<String> includeList = new ArrayList<String>();
		ArrayList<String> resourceList = new ArrayList<String>();
		try {
			includeList = getIncludedFiles(filePath, includeList);
			int includeListSize = includeList.size();
			for (int i = 0; i < includeListSize; i++) {
				String path = includeList.get(i).replace("\\", "/");
				// The extension and existence test keeps Java class entries and missing files out
				// of the resource scan.
				if ((isSahiScriptFile(path) || isSahiScenarioFile(path)) && new File(path).exists()) {
					resourceList = getResourceFiles(path, resourceList);
				}
			}
			resourceList = getResourceFiles(filePath, resourceList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (addIncludes) {
			resourceList.addAll(includeList);
		}
		return resourceList;
	}
					
	/**
	 * A script that is not a scenario has its _resource lines taken from last to first. A scenario
	 * contributes its _resource rows only when it is a spreadsheet or a .s.csv file. Every match
	 * is resolved against this file's path and appended to resourceList.
	 */
	public static ArrayList<String> getResourceFiles(String filePath, ArrayList<String> resourceList) {	
		if (isSahiScriptFile(filePath) && !isSahiScenarioFile(filePath)) {
			String[] lines = getResourceLines(Utils.readFile(filePath));	
			for (int i = lines.length - 1; i >= 0 ; i--) {        
				String line = lines[i].trim();
				String resourceSt = "";
				String re=".*_resource[\\s]*\\([\\s]*[\"|'](.*)[\"|'][\\s]*\\).*";			
				Pattern p = Pattern.compile(re);
				Matcher m = p.matcher(line.trim());		
				if (m.matches()) {
					resourceSt=line.substring(m.start(1),m.end(1));
				}								
										
				if (!"".equals(resourceSt)) {		
					getPathsFromRegex(filePath, resourceSt, resourceList);	
	            }		
			}
		}else if (isSahiScenarioFile(filePath)){ 					
			String[][] data;	
			if (filePath.endsWith(".xls") || filePath.endsWith(".xlsx")) {
				 ExcelPOI excelPOI = new ExcelPOI(filePath);
	
				try {
					data = excelPOI.getData();
					resourceList  = getResourceFilesFromExcel(data, filePath, resourceList);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}  else if (filePath.endsWith(".s.csv")) {
				data = readCSVAs2Darray(filePath);
				resourceList  = getResourceFilesFromExcel(data, filePath, resourceList);
				
			}			
		}
		return resourceList;
	}		
	/**
	 * Takes the keyword column to be the one right after the test case column, and the argument to
	 * be the cell after it. The header row is skipped, as are rows whose first cell starts with
	 * "//" and rows too short to hold an argument. Quotes are stripped from the argument.
	 */
	private static ArrayList<String> getResourceFilesFromExcel(String[][] data, String filePath, ArrayList<String> resourceList) {		
		int keywordColumnIndex = getTestCaseStartIndex(data) + 1;
		for (int i = 1; i < data.length; i++) {
			String[] row = data[i];
			if (row.length >= (keywordColumnIndex + 2) && !row[0].trim().startsWith("//") ){	
				if (row[keywordColumnIndex].trim().equals("_resource")) {
					String resourceSt = row[keywordColumnIndex + 1].replace("'", "").replace("\"", "").trim();
					if (!"".equals(resourceSt)) {		
						getPathsFromRegex(filePath, resourceSt, resourceList);		
                	}
				}
			}
		}		
		return resourceList;	
	}		
	
	/**
	 * Decodes with the platform charset, drops carriage returns and keeps only the trimmed lines
	 * that start with _resource.
	 */
	public static String[] getResourceLines(byte[] b) {
        String s = new String(b);
        s = s.trim().replaceAll("\\\r", "");
        String[] lines = s.split("\n");
        ArrayList<String> resourceLines = new ArrayList<String>();
        for (String line : lines) {
            String token = line.trim();
            if (token.startsWith("_resource")){
            	resourceLines.add(token);            	
            }                        
        }
        return resourceLines.toArray(new String[0]);
    }

   /**
    * Each row keeps its own length, so the result can be jagged.
    */
   public static String[][] list2DToArray2D(ArrayList<ArrayList<String>> list2D) {
		
		//Convert the repository in the form of ArrayList<ArrayList<String>> to 2D String Array. 		
		String[][] data2D = null;
		data2D = new String[list2D.size()][];
		for (int i = 0; i < list2D.size(); i++) {
			ArrayList<String> row = list2D.get(i);
			data2D[i] = row.toArray(new String[row.size()]);			
		}		
		
		return data2D;
	}
	
	/**
	 * The path is checked against restrictedDirs by Utils, and the file is read only if that call
	 * returns normally.
	 */
	public static String[][] restrictedReadCSVAs2Darray(String[] restrictedDirs, String filePath) {		 
		String[][] data2D = null;
		File file = new File(filePath);		
		Utils.validateFileAccessForDirectoriesThrowException(file, restrictedDirs);
		data2D = readCSVAs2Darray(filePath);
		return data2D;
	}
	
	/**
	 * Rows keep the lengths CSV returned, so the array can be jagged.
	 */
	public static String[][] readCSVAs2Darray(String filePath) {		
		List<List<String>> csvData = CSV.readCSVDataAs2DList(filePath, false);				
		//Convert the list2D repo to 2D string repo. 		
		String[][] data = new String[csvData.size()][];
		for (int i = 0; i < csvData.size(); i++) {
			List<String> row = csvData.get(i);
			data[i] = row.toArray(new String[row.size()]);			
		}		
		return data;
	}

	/**
	 * Returns the first quoted argument of an _include or _includeOnce call, or null. includeOnce
	 * must match the line, because "_include" followed by "Once" fails the required "(". Example:
	 * `_include("lib/a.sah", true);` gives lib/a.sah, since the lazy group stops at the first
	 * closing quote.
	 */
	public static String getInclude(String line, boolean includeOnce) {
		String include = "_include";
		if (includeOnce) {
			include = "_includeOnce";
		}		
		String re = ".*" + include + "[\\s]*\\([\\s]*[\"|'](.*?)[\"|'][\\s]*[(?=.*?((,*))|\\)))].*";

		String includeSt;
		Pattern p = Pattern.compile(re);
		Matcher m = p.matcher(line.trim());

		if (m.matches()) {
			includeSt=line.substring(m.start(1),m.end(1));
		}else{
			includeSt=null;
		}
		return includeSt;
	}

	   /**
	    * Keeps the trimmed lines starting with _include, which also covers _includeOnce. Once the
	    * flag is true, later lines are no longer tested for Java use.
	    */
	   public static String[] getIncludedLines(byte[] b) {
	        String s = new String(b);
	        s = s.trim().replaceAll("\\\r", "");
	        String[] lines = s.split("\n");
	        ArrayList<String> includedLines = new ArrayList<String>();
	        for (String line : lines) {
	            String token = line.trim();
	            if (token.startsWith("_include")){
	            	includedLines.add(token);            	
	            }  else if (!addJavaClassesForDrun && (token.startsWith("_importJava") || token.indexOf("_loadJavaInstance") != -1)) {
	            	addJavaClassesForDrun = true;
	            }                    
	        }
	        return includedLines.toArray(new String[0]);
	    }
	
	public static ArrayList<String> getIncludedFiles(String filePath) throws Exception {
		ArrayList<String> includeList = new ArrayList<String>();
		return getIncludedFiles(filePath, includeList);
	}

	/**
	 * Reads only existing files that match a script extension, so a scenario is parsed only if its
	 * path also matches a script extension. Script includes are handled from last to first, each
	 * one recursing depth-first. Child scans run before the flag check, so a child's scan can read
	 * and clear a flag raised by its parent's lines.
	 */
	public static ArrayList<String> getIncludedFiles(String filePath, ArrayList<String> includes) throws Exception {
		File file = new File(filePath);
		if (file.isFile() && isSahiScriptFile(filePath)) {
			
			if (isSahiScenarioFile(filePath)) {
				String[][] data;	
				if (filePath.endsWith(".xls") || filePath.endsWith(".xlsx")) {
					ExcelPOI excelPOI = new ExcelPOI(filePath);
					data = excelPOI.getData();
					includes = getIncludedFilesFromExcel(data, filePath, includes);
					
				} else if (filePath.endsWith(".s.csv")) {
					data = readCSVAs2Darray(filePath);
					includes = getIncludedFilesFromExcel(data, filePath, includes);		
				}
			}else {
			
				String[] lines = getIncludedLines(Utils.readFile(filePath));			
				for (int i = lines.length - 1; i >= 0 ; i--) {        
					String line = lines[i].trim();
	
					boolean includeOnce = line.startsWith("_includeOnce");
					String includedSt = getInclude(line, includeOnce);
					
					includes = getIncludedFiles(includedSt, filePath, includes);
				}
				 if(addJavaClassesForDrun){
					  ArrayList<String> classNames = getJavaClasses(filePath);
					  for(String clazz : classNames){
						 includes.add(clazz);
					  }
					  addJavaClassesForDrun = false;
				  }
			}
		}
		
		return includes;
	}

	/**
	 * Quotes are stripped; a string starting with "http" is kept as it is, and anything else is
	 * resolved against the including file.
	 */
	public static String resolveIncludedFullPath(String filePath, String includedStr) {
		includedStr = Utils.stripQuotes(includedStr);
		String includedFile = null;
	    
		if(includedStr.indexOf("http") == 0){     
			includedFile = includedStr;
	    }else{
	    	includedFile = Utils.makePathOSIndependent(Utils.concatPaths(filePath, includedStr));
	    }
		return includedFile;
	}

	/**
	 * Case and whitespace are ignored, so "Test Case" matches.
	 */
	public static boolean isColumnNameTestCase(String s){
		if(s == null){
			return false;
		}else{                
			return ("testcase".equals(s.toLowerCase().replaceAll("\\s", "")));
		}
	}

	public static boolean isColumnNameKeyWord(String s) {
		return s != null && "keyword".equals(s.toLowerCase().replaceAll("\\s", ""));
	}

	/**
	 * A path inside a jar, such as "lib/x.jar!/a/B.class", is cut to "lib/x.jar"; duplicates are
	 * dropped and first-seen order is kept.
	 */
	public static ArrayList<String> getJavaClasses(String filePath){
		
		ArrayList<String> classNames = ClassUtils.getClassesOfPackage("", true, filePath);
		ArrayList<String> classNamesModified =  new ArrayList<String>();
		
		for (int i = 0; i < classNames.size(); i++) {
			String className = classNames.get(i).trim();
			if(className.contains(".jar!")){
				className = className.substring(0,className.indexOf("!"));
			}
			if (!classNamesModified.contains(className)) {
				classNamesModified.add(className);
			}
		}
		
		return classNamesModified;
	}
	/**
	 * Every row, header included, is scanned; the keyword sits right after the test case column
	 * and its argument one cell further. Only a first cell exactly equal to "//" skips a load row.
	 * Java classes are added at most once per call, on the first importJava row.
	 */
	public static ArrayList<String> getIncludedFilesFromExcel(String[][] data, String filePath, ArrayList<String> includes) throws Exception {
		
	    if(data.length == 0){
	    	return includes;
	    }

	    boolean isJavaClassesIncluded  = true;
	    
		int tcStartIndex = getTestCaseStartIndex(data);	
		
		for (int j = 0; j < data.length; j++) {
			if (data[j].length > tcStartIndex + 2 && ("loadSahi".equals(data[j][tcStartIndex + 1])
					|| "loadExcel".equals(data[j][tcStartIndex + 1])) && data[j][tcStartIndex + 2] != null) {
				
				if (data[j][0] != null && data[j][0].equals("//")) {
					continue;
				}
				
				String includedSt = data[j][tcStartIndex + 2].replace("'", "").replace("\"", "").trim();
				includes = getIncludedFiles(includedSt, filePath, includes);
				
			}else if(isJavaClassesIncluded && data[j].length > tcStartIndex + 2 && "importJava".equals(data[j][tcStartIndex + 1]) && data[j][tcStartIndex + 2] != null){
				   
				  ArrayList<String> classNames = getJavaClasses(filePath);
				  for(String clazz : classNames){
						 includes.add(clazz);
					  }
				  isJavaClassesIncluded = false;
			  }
		}
		return includes;
	}

	/**
	 * Returns the first header cell naming the test case column, or 0 when there is none; data
	 * must have a row 0.
	 */
	private static int getTestCaseStartIndex(String[][] data) {
		int tcStartIndex = 0;
		for (int i = 0; i < data[0].length; i++){
			if (isColumnNameTestCase(data[0][i])){
				tcStartIndex = i;
				break;
			}
		}
		return tcStartIndex;
	}

	public static ArrayList<String> getIncludedFiles(String includedSt,	String filePath, ArrayList<String> includes) throws Exception { 
		if (includedSt != null && !"".equals(includedSt)) {			
			String includedFile = resolveIncludedFullPath(filePath, includedSt);			

			// The contains check stops cycles: when a includes b and b includes a, the second
			// visit to a adds nothing and does not recurse.
			if (new File(includedFile).isFile() && !includes.contains(includedFile)) {      
				includes.add(includedFile);
				includes = getIncludedFiles(includedFile, includes);
			}
		}		
		return includes;
	}

	/**
	 * Both paths are checked before any file is touched.
	 */
	public static ArrayList<String> restrictedUpdateSuiteFile(String[] restrictedDirs, final String rootPath, final String beforeEditPath, final String afterEditPath, final ArrayList<String> files) {	
		
		File file = new File(beforeEditPath);  
		Utils.validateFileAccessForDirectoriesThrowException(file, restrictedDirs); 
		file = new File(afterEditPath);		
		Utils.validateFileAccessForDirectoriesThrowException(file, restrictedDirs);
		return updateSuiteFile(rootPath, beforeEditPath, afterEditPath, files);
	}
	
	/**
	 * Each .suite or .dd.csv file under rootPath is added to files and edited on a thread pool,
	 * one pool per directory level. The list is complete when the method returns, but the edits
	 * may still be running.
	 */
	public static ArrayList<String> updateSuiteFile(String rootPath, final String beforeEditPath, final String afterEditPath, ArrayList<String> files) {	
		File folder = new File(rootPath);
		File[] listOfFiles = folder.listFiles();
		ExecutorService pool = Executors.newCachedThreadPool();

		for (final File file : listOfFiles) {
		    if (file.isFile()) {
		    	try {
		    			    	
		    		final String fileName = file.getName();
		    		final String filePath = file.getAbsolutePath().replace("\\","/");
		    			    			    		
		    		if(fileName.endsWith(".suite") || fileName.endsWith(".dd.csv")) {
		    			files.add(filePath);
		    			pool.submit(new Runnable() {
					    	   public void run() {	

					    		    try {
										if (filePath.endsWith(".suite")) {
											editSuite(filePath, beforeEditPath, afterEditPath);
											
										} else if (filePath.endsWith(".dd.csv")) {
											editDDCSV(filePath, beforeEditPath, afterEditPath);
										}
									} catch (Exception e1) { e1.printStackTrace(); }
					    	   }
					    	});
		    	    }			    	    
				} catch (Exception e) {
					e.printStackTrace();
				}		    	
		    	    	
		    } else if (file.isDirectory()) {		    	
		    	// A subdirectory recurses with its own pool and appends to the same list.
		    	files = updateSuiteFile(file.getAbsolutePath(), beforeEditPath, afterEditPath, files);
		    }
		}
		return files;
	}
	
	/**
	 * For each line that is not a comment, the first space-separated token is taken as a script
	 * path relative to the suite. On Mac and Linux the match is case-sensitive, elsewhere
	 * case-insensitive. A matching token is rewritten to a path relative to the suite via
	 * Utils.getRelativePath.
	 */
	public static void editSuite(String filePath, String beforeEditPath, String afterEditPath) {		
		String s = new String(Utils.readFile(filePath));
		String str=s;
		s = s.trim().replaceAll("\\\r", "");
		String lines[] = s.split("\n");	
		boolean updated = false;		
		for (String line : lines) {

			String l=line;
			line = line.trim();
			
			if (line.startsWith("//") || line.startsWith("#") || line.equals("")){ 
				continue;
			}
			
			String script = line.split(" ")[0];			
			String fullScriptPath = Utils.concatPaths(filePath, script).replace("\\", "/");			
			if (Utils.isMac() || Utils.isLinux()) {
				if (fullScriptPath.contains(beforeEditPath)) {
					String newPath = fullScriptPath.replace(beforeEditPath, afterEditPath);				
					String newScript = Utils.getRelativePath(newPath, filePath);
					String newLine = l.replace(script, newScript);
					// Replacing the untrimmed line in the original text changes every identical
					// line at once and keeps the rest of the file byte for byte.
					str = str.replace(l, newLine);				
					updated = true;
				}		
			} else {
				if (fullScriptPath.toLowerCase().contains(beforeEditPath.toLowerCase())) {
					// The quoted pattern and quoted replacement let paths holding regex characters
					// or "$" be replaced literally.
					String newPath = fullScriptPath.replaceAll("(?i)" + Pattern.quote(beforeEditPath), Matcher.quoteReplacement(afterEditPath));				
					String newScript = Utils.getRelativePath(newPath, filePath);
					String newLine = l.replace(script, newScript);
					str = str.replace(l, newLine);				
					updated = true;
				}						
			}					
		}
		if (updated) {
			Utils.writeFile(str, filePath, true);
		}
	}
	
	/**
	 * Does the same as editSuite for the first column of each row, and rewrites the whole CSV only
	 * when at least one row changed.
	 */
	public static void editDDCSV(String filePath, String beforeEditPath, String afterEditPath) {
		String[][] data = readCSVAs2Darray(filePath);
		boolean updated = false;		
		
		for (int i = 0; i < data.length; i++) {	
			
			if (data[i].length > 0) {
			
				String script = data[i][0].trim();
				
				if (script == null || script.startsWith("//") || script.startsWith("#") || script.equals("")){
					continue;
				}
				
				String fullScriptPath = Utils.concatPaths(filePath, script).replace("\\", "/");	
				if (Utils.isMac() || Utils.isLinux()) {
					if (fullScriptPath.contains(beforeEditPath)) {
						String newPath = fullScriptPath.replace(beforeEditPath, afterEditPath);				
						String newScript = Utils.getRelativePath(newPath, filePath);
						data[i][0] = newScript;
						updated = true;
					}	
				} else {
					if (fullScriptPath.toLowerCase().contains(beforeEditPath.toLowerCase())) {
						String newPath = fullScriptPath.replaceAll("(?i)" + Pattern.quote(beforeEditPath), Matcher.quoteReplacement(afterEditPath));				
						String newScript = Utils.getRelativePath(newPath, filePath);
						data[i][0] = newScript;
						updated = true;
					}						
				}
			}		
		}
		
		if(updated) {
			CSV.write2DArrayToCSV(data, filePath);
		}
	}
	
	/**
	 * Returns null for any other extension, and for a spreadsheet that fails to load, since that
	 * exception is swallowed.
	 */
	public static String[][] getScenarioData(String filePath) {
		String[][] data = null;
		if (filePath.endsWith(".xls") || filePath.endsWith(".xlsx")) {
			 ExcelPOI excelPOI = new ExcelPOI(filePath);
			try {
				data = excelPOI.getData();				
			} catch (Exception e) {
			}
		}  else if (filePath.endsWith(".s.csv")) {
			data = readCSVAs2Darray(filePath);					
		}		
		return data;
	}

	/**
	 * Every file in the "snips" folder of the scripts folder: the image snips that scripts use.
	 */
	public static ArrayList<String> getSnipsFiles(String scriptsPath) {
		ArrayList<String> snips = new ArrayList<String>();
		// Collapses the double slash when scriptsPath ends in "/": "/p/" gives "/p/snips".
		String snipsDir = (scriptsPath + "/snips").replace("//", "/");
		listFiles(snipsDir, snipsDir, Arrays.asList(".*"), snips);
		return snips;
	}

	/**
	 * The keyword column is the one headed "Key Word", else the one after the test case column.
	 */
	private static int getKeyWordIndex(String[][] data) {
		// Assumes data has a header row.
		for (int i = 0; i < data[0].length; i++) {
			if (isColumnNameKeyWord(data[0][i])) {
				return i;
			}
		}
		return getTestCaseStartIndex(data) + 1;
	}

	/**
	 * Adds a loadSahi row for the library just under the header, unless the scenario loads it
	 * already.
	 */
	public static String[][] addLoadSahiToScenarioData(String[][] data, String libPath) {
		// An existing row counts only when its argument, with quotes removed and trimmed, equals
		// libPath exactly.
		int keyWordIndex = getKeyWordIndex(data);
		for (String[] row : data) {
			if (row.length > keyWordIndex + 1 && "loadSahi".equals(row[keyWordIndex])
					&& libPath.equals(row[keyWordIndex + 1].replace("'", "").replace("\"", "").trim())) {
				return data;
			}
		}
		// The row is as wide as the header, or wider to fit keyword and argument: with 3 header
		// cells and keyword index 3 it has 5 cells.
		String[] loadRow = new String[Math.max(data[0].length, keyWordIndex + 2)];
		Arrays.fill(loadRow, "");
		loadRow[keyWordIndex] = "loadSahi";
		loadRow[keyWordIndex + 1] = libPath;
		List<String[]> rows = new ArrayList<String[]>(Arrays.asList(data));
		// Inserted at index 1, right after the header; a new array is returned and data itself is
		// left as it was.
		rows.add(1, loadRow);
		return rows.toArray(new String[0][]);
	}

	/**
	 * In the test case (any, when testCaseName is null), the first row calling oldFnName is made
	 * to call newFnName with args instead; the cells before the keyword stay.
	 */
	public static String[][] updateFunctionRow(String[][] data, String testCaseName, String oldFnName, String newFnName, String[] args) {
		int tcIndex = getTestCaseStartIndex(data);
		int keyWordIndex = getKeyWordIndex(data);
		String testCase = null;
		for (int i = 1; i < data.length; i++) {
			String[] row = data[i];
			if (row.length > tcIndex && row[tcIndex] != null && !row[tcIndex].trim().isEmpty()) {
				// Rows with a blank test case cell inherit the last name seen above them.
				testCase = row[tcIndex].trim();
			}
			if ((testCaseName == null || testCaseName.equals(testCase)) && row.length > keyWordIndex
					&& oldFnName.equals(row[keyWordIndex].trim())) {
				int argCount = args == null ? 0 : args.length;
				// Cells before the keyword are copied and everything after it is replaced, so old
				// cells past the new arguments are dropped. Example: keyword index 2, two
				// arguments and a 4-cell header give max(4, 5) = 5 cells.
				String[] newRow = new String[Math.max(data[0].length, keyWordIndex + 1 + argCount)];
				Arrays.fill(newRow, "");
				System.arraycopy(row, 0, newRow, 0, keyWordIndex);
				newRow[keyWordIndex] = newFnName;
				for (int j = 0; j < argCount; j++) {
					newRow[keyWordIndex + 1 + j] = args[j];
				}
				// data is changed in place and also returned.
				data[i] = newRow;
				break;
			}
		}
		return data;
	}
}
