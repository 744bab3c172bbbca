/*
 * Serves editor requests that read, write, inspect and export script and data files on disk. Most
 * methods take a path from the request's "filePath" parameter and check it with
 * Utils.validateFileAccessForDirectoriesThrowException against the configured script roots before
 * touching the file. Paths ending in ".xls" or "xlsx" go through ExcelPOI, and other files are
 * read as delimited text by ListBackedCSV, using the first character of the configured CSV
 * separator. Results go back as plain text or JSON-shaped strings in HTTP responses, and
 * exportHtml writes under the user data directory instead.
 */
package in.co.torlevia.command;

import in.co.torlevia.metadata.Metadata;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ExcelDataScript;
import net.sf.torlevia.playback.FileScript;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.ExcelPOI;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.ListBackedCSV;
import net.sf.torlevia.util.Utils;

public class TestCaseUI {

	private static final Logger logger = Logger.getLogger(TestCaseUI.class.getName());

	/**
	 * Writes the "contents" parameter to filePath, as sheet rows for Excel extensions or as text
	 * otherwise. The path check runs before either try block, so a rejected path throws out of the
	 * method. Any exception from writing or parsing is logged and returned as its string form in
	 * place of "ok", so the caller sees the error text in the response body.
	 */
	public HttpResponse save(HttpRequest request) {
		String contents = request.getParameter("contents");
		String filePath = request.getParameter("filePath");

		String[] scriptRoots = Configuration.getScriptRoots();
		Utils.validateFileAccessForDirectoriesThrowException(new File(filePath), scriptRoots);
		if (filePath.endsWith(".xls") || filePath.endsWith("xlsx")) {
			try {
				writeToSheet1(contents, filePath);
				// Metadata is parsed only after the write, so it reads the newly saved contents.
				Metadata.parse(filePath);
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
				return new SimpleHttpResponse("" + e);
			}
		} else {
			try {
				Utils.writeFile(contents, filePath, true);
				Metadata.parse(filePath);
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
				return new SimpleHttpResponse("" + e);
			}
		}

		return new SimpleHttpResponse("ok");
	}

	/**
	 * Parses contents as delimited text into a 2D array and hands it to ExcelPOI.setData. The path
	 * is checked again here, so direct callers are held to the same roots as save.
	 */
	public void writeToSheet1(String contents, String filePath) throws Exception {
		String[] scriptRoots = Configuration.getScriptRoots();
		Utils.validateFileAccessForDirectoriesThrowException(new File(filePath), scriptRoots);
		ListBackedCSV listcsv = new ListBackedCSV(Configuration.getCSVWordSeparator().charAt(0), false);
		listcsv.loadFromString(contents);

		String[][] data = listcsv.getDataAs2DArray();

		File file = new File(filePath);
		ExcelPOI excelPOI = new ExcelPOI(filePath);
		// A missing file is first created on disk and then set up as a new workbook by createNew,
		// before setData writes into it.
		if (!file.exists()) {
			Utils.createNewFile(file);
			excelPOI.createNew();
		}

		excelPOI.setData(data);
	}

	/**
	 * Returns nothing, so a rejected path surfaces only as the exception thrown by the check.
	 */
	public void deleteFile(HttpRequest request) {
		String filePath = request.getParameter("filePath");

		String[] scriptRoots = Configuration.getScriptRoots();
		Utils.validateFileAccessForDirectoriesThrowException(new File(filePath), scriptRoots);
		Utils.deleteFile(filePath);
	}

	public HttpResponse load(HttpRequest request) {
		String filePath = request.getParameter("filePath");

		String[] scriptRoots = Configuration.getScriptRoots();
		Utils.validateFileAccessForDirectoriesThrowException(new File(filePath), scriptRoots);

		// The file's raw bytes are returned unchanged.
		byte[] data = Utils.readFile(filePath);
		return new SimpleHttpResponse(data);
	}

	/**
	 * Builds a response of the form {"data":[...]} with one array per row.
	 */
	public HttpResponse readFileAsJSON(HttpRequest request) throws Exception {
		String filePath = request.getParameter("filePath");
		String[] scriptRoots = Configuration.getScriptRoots();
		Utils.validateFileAccessForDirectoriesThrowException(new File(filePath), scriptRoots);
		String returnVariable = "";
		if (filePath.endsWith(".xls") || filePath.endsWith("xlsx")) {
			ExcelPOI poi = new ExcelPOI(filePath);
			String[][] javaAr = poi.getData(true);

			// Each row becomes one JSON array via Utils.toJSON, with rows joined by commas. For
			// example, two rows give {"data":[[...],[...]]}.
			for (int i = 0; i < javaAr.length; i++) {
				for (int j = 0; j < javaAr[i].length; j++) {
					// Empty cells come back as null from getData and are replaced with "" before
					// conversion.
					if (javaAr[i][j] == null) {
						javaAr[i][j] = "";
					}
				}
				returnVariable += Utils.toJSON(javaAr[i]);
				if (i != javaAr.length - 1)
					returnVariable += ",";
			}

			// An empty sheet yields {"data":[[""]]}, so Excel results always hold at least one
			// row.
			if (javaAr.length == 0) {
				returnVariable += "[\"\"]";
			}

			returnVariable = "{\"data\":[" + returnVariable + "]}";
		} else {
			// Text files are converted whole by ListBackedCSV.toJSON and wrapped the same way.
			ListBackedCSV listcsv = new ListBackedCSV(Configuration.getCSVWordSeparator().charAt(0), false);
			listcsv.loadFromString(Utils.readFileAsString(filePath));
			String json = listcsv.toJSON();
			returnVariable = "{\"data\":" + json + "}";

		}

		return new SimpleHttpResponse(returnVariable);
	}

	/**
	 * Answers "true" when the first row has a cell that equals "testcase" once all whitespace is
	 * removed and case is ignored. For example, "Test Case" and "TEST CASE" both match, while an
	 * empty file gives "false".
	 */
	public HttpResponse isScenarioData(HttpRequest request) throws Exception {
		int tcIndex = -1;
		boolean isScenario = false;
		String filePath = request.getParameter("filePath");
		String[] scriptRoots = Configuration.getScriptRoots();
		Utils.validateFileAccessForDirectoriesThrowException(new File(filePath), scriptRoots);

		if (filePath.endsWith(".xls") || filePath.endsWith("xlsx")) {
			ExcelPOI poi = new ExcelPOI(filePath);
			String[][] javaAr = poi.getData(true);
			if (javaAr.length > 0) {
				String[] headerRow = javaAr[0];
				for (int i = 0; i < headerRow.length; i++) {
					// The null check skips empty header cells, which getData leaves as null.
					if (headerRow[i] != null && "testcase".equalsIgnoreCase(headerRow[i].replaceAll("\\s", ""))) {
						tcIndex = i;
						break;
					}
				}
			}
		} else {
			ListBackedCSV listcsv = new ListBackedCSV(Configuration.getCSVWordSeparator().charAt(0), false);
			listcsv.loadFromString(Utils.readFileAsString(filePath));
			List<List<String>> data = listcsv.getData();
			if (data.size() > 0) {
				List<String> headerRow = data.get(0);
				for (int i = 0; i < headerRow.size(); i++) {
					if (headerRow.get(i) != null && "testcase".equalsIgnoreCase(headerRow.get(i).replaceAll("\\s", ""))) {
						tcIndex = i;
						break;
					}
				}
			}

		}

		if (tcIndex != -1)
			isScenario = true;

		return new SimpleHttpResponse("" + isScenario);
	}

	/**
	 * Returns the function listing that FileScript produces for the script file.
	 */
	public HttpResponse getSahiFunctionData(HttpRequest request) {
		String filePath = request.getParameter("filePath");
		String[] scriptRoots = Configuration.getScriptRoots();
		Utils.validateFileAccessForDirectoriesThrowException(new File(filePath), scriptRoots);
		String data = new FileScript(filePath).listFunctions();
		return new SimpleHttpResponse(data);
	}

	/**
	 * Returns the function listing that ExcelDataScript produces for the data file.
	 */
	public HttpResponse getExcelFunctionData(HttpRequest request) {
		String filePath = request.getParameter("filePath");
		String[] scriptRoots = Configuration.getScriptRoots();
		Utils.validateFileAccessForDirectoriesThrowException(new File(filePath), scriptRoots);
		String data = new ExcelDataScript(filePath).listFunctions();
		return new SimpleHttpResponse(data);
	}

	/**
	 * Needs no request input and returns the configured user data directory as text.
	 */
	public HttpResponse getUserDir(HttpRequest request) {
		String userDir = Configuration.getUserDataDir();
		return new SimpleHttpResponse(userDir);
	}

	/**
	 * Returns the configured script roots as a JSON array string.
	 */
	public HttpResponse getScriptDirs(HttpRequest request) {
		String[] scriptDirs = Configuration.getScriptRoots();
		return new SimpleHttpResponse(Utils.toJSON(scriptDirs));
	}

	/**
	 * Fills the export template's fileName and body properties via Utils.substitute and writes the
	 * result under pathtoexport in the user data directory. It then copies the image directory
	 * named by sourceimg into a same-named folder next to the exported file.
	 */
	public HttpResponse exportHtml(HttpRequest request) throws Exception{
		String template = Utils.readFileAsString(Utils.concatPaths(Configuration.getHtdocsRoot(),"spr/editor/docview/doc_export_template.htm"));
		
		String fileName = request.getParameter("fileName");
		String body = request.getParameter("publishContent");
				
		Properties props = new Properties();
		props.setProperty("fileName", fileName);
		props.setProperty("body", body);
    	String templateWithProperty = Utils.substitute(template, props);
		
		String pathToExport = request.getParameter("pathtoexport");
		
		String[] exportRoots = new String[] { Configuration.getUserDataDir() };
		// A relative pathtoexport such as "docs" is resolved to the "docs" folder inside the user
		// data directory.
		pathToExport = Utils.concatPaths(Configuration.getUserDataDir(), pathToExport);
		
		File pathToExportFolder = new File(pathToExport);
		// Both the folder and the target file are checked before mkdirs and the write, so no
		// directory is created before the checks pass.
		Utils.validateFileAccessForDirectoriesThrowException(pathToExportFolder, exportRoots);
		
		fileName = Utils.concatPaths(pathToExport, fileName);
		Utils.validateFileAccessForDirectoriesThrowException(new File(fileName), exportRoots);
		pathToExportFolder.mkdirs();
		Utils.writeFile(templateWithProperty,fileName,true);
		
		//now process the images
		String sourceImg = request.getParameter("sourceimg");
		// Keeps the last path segment. For example, "a/b/images" gives "images", and a value with
		// no "/" is kept whole because lastIndexOf returns -1.
		String imageDir = sourceImg.substring(sourceImg.lastIndexOf("/")+1);
		
		File source = new File(sourceImg);
		String[] scriptRoots = Configuration.getScriptRoots();
		// The image source may sit in any script root or in the user data directory, so the
		// allowed roots are the script roots plus that one extra entry.
		String[] sourceRoots = new String[scriptRoots.length + 1];
		System.arraycopy(scriptRoots, 0, sourceRoots, 0, scriptRoots.length);
		sourceRoots[scriptRoots.length] = Configuration.getUserDataDir();
		Utils.validateFileAccessForDirectoriesThrowException(source, sourceRoots);
		String targetDir = Utils.concatPaths(pathToExport, imageDir);
		File target = new File(targetDir);
		Utils.validateFileAccessForDirectoriesThrowException(target, exportRoots);
		// A NullPointerException from copyDir is reported on standard output as a missing image
		// directory, and the export still returns its success message.
		try{
		   FileUtils.copyDir(source, target);
		}catch(NullPointerException e){
			System.out.println("Warning: Image directory not found");
		}
		
		return new NoCacheHttpResponse("Document is successfully Exported to <b>"+pathToExportFolder.getAbsolutePath()+"</b>.");	
	}
	public HttpResponse breakPath(HttpRequest request){
		String filePath = request.getParameter("filePath");
		String [] data = SahiScript.breakIntoScriptRootAndRelativePath(filePath);
		// The keys path and file are unquoted, so this string is a JavaScript object literal
		// rather than strict JSON.
		String pathAndFile = "{path:\""+data[0]+"\", file:\""+data[1] + "\"}";
		return new SimpleHttpResponse(pathAndFile);
	}
	
	public HttpResponse isFileExists(HttpRequest request){
		String filePath = request.getParameter("filePath");
		File file = new File(filePath);
		String isFile = "false";
		
		// The result is "true" only for an existing regular file, so a directory gives "false".
		if(file.exists() && file.isFile()){
			isFile = "true";
		}
		return new SimpleHttpResponse(isFile);
	}
}
