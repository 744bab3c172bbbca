/*
 * Builds the documentation site and the script API files from page folders and accessor metadata.
 * recreateFiles(boolean) drives the run. It copies assets and deletes the old generated script
 * files. createAccessorDocs then turns each metadata JSON into an accessor HTML page inside the
 * pages source tree and adds entries to apis.sah and sahi_apis.ts. Next, every page folder is
 * rendered on its own pool thread by createDocs, and the results are finished afterwards into
 * apis.json, a lunr index run through Rhino, and all-topics.html. The appType field set by
 * createAccessorDocs steers getAttributeValue. The TypeScript name set, lunrDocument and
 * searchFileContents are shared across calls and threads, so createSearchPage must run before the
 * workers and finishSearchPage after them.
 */
package in.co.torlevia.document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.HTMLDecorator;
import net.sf.torlevia.util.MetadataObject;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

public class SahiDocumentor {
	/**
	 * Each subdirectory here is one section rendered by createDocs; createAccessorDocs writes its
	 * generated pages into the sahi-apis subfolder, so it has to run before the folders are listed
	 * and rendered.
	 */
	private static final String DOCS_SRC_PAGES = "docs/src/pages/";
	/**
	 * Working copy of each folder: createDocs copies a folder here, builds navigation and pages
	 * from the copy, then deletes it; recreateFiles also removes the whole directory at the end.
	 */
	private static final String DOCS_SRC_PAGES_TEMP = "docs/src/pagestemp/";
	private static final String OUTPUT_DOCS_DIR = "htdocs/docs/";
	private static final String OUTPUT_ACADEMY_DOCS_DIR = "htdocs/academy/";

	/**
	 * Absolute path of all-topics.html, set only by createSearchPage; finishSearchPage writes to
	 * it, so it stays null in runs that never called createSearchPage.
	 */
	private String searchFile;
	private String LUNR_INDEX_BUILDER_TEMPLATE = "build-lunr-index-template.js";
	private StringBuilder searchFileContents;
	/**
	 * Accessor names already emitted as TypeScript declarations; it persists across every
	 * createAccessorDocs call on this instance, so a name found in several metadata files is
	 * declared once, and it is never cleared.
	 */
	private ArrayList<String> accessorKeywordsForTypeScript = new ArrayList<String>();
	/**
	 * Platform of the metadata currently being documented; createAccessorDocs sets it first, and
	 * getAttributeValue reads it to pick name-prefix stripping and platform sample values, so
	 * every doc builder depends on that order.
	 */
	private ApplicationType appType = ApplicationType.BROWSER;
	/**
	 * Synchronized because the folder workers in recreateFiles add their records concurrently;
	 * buildLunrIndex reads it only after the pool has been shut down and awaited.
	 */
	private List<Map<String, String>> lunrDocument = Collections.synchronizedList(new ArrayList<Map<String, String>>());; 

	/**
	 * Re-renders a single folder in skin-only mode, leaving the search page and apis.json
	 * untouched; only the last path segment is used, the directory's own name for a directory and
	 * the parent's name for a file, and createDocs resolves that name under DOCS_SRC_PAGES.
	 */
	public void recreateFiles(String filePath) {
		File file = new File(filePath);
		if (file.isDirectory()) {
			createDocs(file.getName(), true, false);
		} else {
			createDocs(file.getParentFile().getName(), true, false);
		}
	}
	
	public void recreateFiles(boolean forAcademy) {
		
		// Academy output gets its own assets directory; only the normal docs also receive the
		// top-level index.html.
		if(!forAcademy) {
			copyAssets(OUTPUT_DOCS_DIR + "assets/");
		}
		else {
			copyAssets(OUTPUT_ACADEMY_DOCS_DIR + "assets/");
		}
		
		if(!forAcademy) {
			copyIndexFile();
		}

		// These files are filled piece by piece later, by the accessor loop and by each folder's
		// skinning, so they are removed first to keep a previous run's content out of them.
		String typeScriptFilePath = Configuration.getAbsoluteUserPath("scripts/sahitests/typescript/sahi_apis.ts");
		Utils.deleteFile(typeScriptFilePath);
		String polymerSahFilePath = Configuration.getAbsoluteUserPath("scripts/polymer-apis.sah");
		Utils.deleteFile(polymerSahFilePath);
		String apisSahFilePath = Configuration.getAbsoluteUserPath("scripts/apis.sah");
		Utils.deleteFile(apisSahFilePath);

		// Each call reads one metadata JSON and, if it is present and non-blank, writes an
		// accessor page into the sahi-apis source folder and adds entries to a script file and
		// sahi_apis.ts. Every call except the polymer one shares apis.sah. After the last call,
		// appType is left as SAP.
		createAccessorDocs("html.json", ApplicationType.BROWSER, "accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts",
				"accessor-apis.html", "apis.sah", "sahi_apis.ts", "accessors-template.html");
		createAccessorDocs("polymer.json", ApplicationType.BROWSER, "accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts",
				"polymer-accessor-apis.html", "polymer-apis.sah", "sahi_apis.ts", "polymer-accessors-template.html");
		createAccessorDocs("mswindows.json", ApplicationType.WINDOWS, "windows-accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts",
				"windows-accessor-apis.html", "apis.sah", "sahi_apis.ts", "windows-accessors-template.html");
		createAccessorDocs("java.json", ApplicationType.JAVA, "java-accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts",
				"java-accessor-apis.html", "apis.sah", "sahi_apis.ts", "java-accessors-template.html");
		createAccessorDocs("oracle.json", ApplicationType.JAVA, "oracle-applet-accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts",
				"oracle-applet-accessor-apis.html", "apis.sah", "sahi_apis.ts", "oracle-applet-accessors-template.html");
		createAccessorDocs("flex.json", ApplicationType.FLEX, "flex-accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts",
				"flex-accessor-apis.html", "apis.sah", "sahi_apis.ts", "flex-accessors-template.html");
		createAccessorDocs("android.json", ApplicationType.ANDROID, "android-accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts",
				"android-accessor-apis.html", "apis.sah", "sahi_apis.ts", "android-accessors-template.html");
		createAccessorDocs("ios.json", ApplicationType.IOS, "ios-accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts",
				"ios-accessor-apis.html", "apis.sah", "sahi_apis.ts", "ios-accessors-template.html");
		createAccessorDocs("sap.json", ApplicationType.SAP, "sap-accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts", 
				"sap-accessor-apis.html", "apis.sah", "sahi_apis.ts", "sap-accessors-template.html");
		// apis.json and excludedTfcApis.txt are cleared before rendering because createDocs passes
		// their paths to the skinning, and apis.json is read back once every worker has finished.
		String apisJsonFilePath = Configuration.getAbsoluteUserPath("scripts/apis.json");
		Utils.deleteFile(apisJsonFilePath);
		String excludedTfcApisFilePath = Configuration.getAbsoluteUserPath("scripts/excludedTfcApis.txt");;
		Utils.deleteFile(excludedTfcApisFilePath);
		// Listed after the accessor pages were written, so the sahi-apis folder and its new pages
		// are included; only directories become tasks.
		File pagesDir = new File(Configuration.getAbsolutePath(DOCS_SRC_PAGES));
		File[] files = pagesDir.listFiles();
		
		// The search template must be in memory before any worker calls appendToSearchPage.
		if(!forAcademy) {
			createSearchPage();			
		}
		
		// One task per page folder, all running in parallel on a cached pool; each task has its
		// own temp folder, and the shared lunrDocument and searchFileContents are guarded by
		// synchronization.
		ExecutorService es = Executors.newCachedThreadPool();
		for (final File dir : files) {
			if (dir.isDirectory()) {
				es.execute(new Runnable() {

					@Override
					public void run() {
						// Normal runs do a full render into htdocs/docs (filling the search page);
						// academy runs render skin-only into htdocs/academy and contribute no
						// search records.
						if (!forAcademy)
							createDocs(dir.getName());
						else
							createDocs(dir.getName(), true, true);
							
						// Creates an empty index.html in the source folder when the folder has
						// none.
						try {
							File indexFile = new File(dir.getAbsoluteFile(), "index.html");
							if (!indexFile.exists()) {
								indexFile.createNewFile();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		// No new tasks are accepted; the wait lasts at most five minutes, and the steps below run
		// whether or not every task finished, only the printed flag telling which.
		es.shutdown();
		try {
			boolean finished = es.awaitTermination(5, TimeUnit.MINUTES);
			System.out.println("Finished: " + finished);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The skinning output is wrapped into a JSON array here; since the custom entries are
		// appended without a leading comma, the array is well formed only if the file content ends
		// with a comma after its last object.
		String apisJsonString = Utils.readFileAsString(apisJsonFilePath);
		apisJsonString = updateApisJsonString(apisJsonString);
		Utils.writeFile(apisJsonString, apisJsonFilePath, true);

		if(!forAcademy) {
			configureLunrSearch();			
		}
		
		// Writes the hand-written declarations from typescript-manual.ts to sahi_apis.ts after all
		// generated accessor declarations have been written there.
		String typeScriptManualFilePath = Configuration.getAbsolutePath("docs/src/config/typescript-manual.ts");
		byte[] data = Utils.readFile(typeScriptManualFilePath);
		Utils.writeFile(data, typeScriptFilePath, false);
		
		// Written last, after every folder worker has had the chance to replace its token in the
		// template.
		if(!forAcademy) {
			finishSearchPage();
		}

		System.out.println("Sahi Docs created");
		Utils.deleteDir(DOCS_SRC_PAGES_TEMP);
	}
	
	
	
	/**
	 * Surrounds the collected entries and the custom entries with array brackets, then removes
	 * commas left before the closing brackets of parameter arrays.
	 */
	private String updateApisJsonString(String s) {
		s = "[" + s + getCustomTFCApis() + "\n]";
		// drop trailing commas before closing parameter arrays
		String regex = ",\\n\\t\\t]";
		// For example "...}\n\t\t\t},\n\t\t]" becomes "...}\n\t\t\t}\n\t\t]"; only a comma
		// followed by a newline and exactly two tabs before "]" matches.
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(s);
		s = matcher.replaceAll("\n\t\t]");
		return s;
	}

	
	
	/**
	 * Fixed apis.json entries added after the generated ones; the text starts directly with an
	 * object and its last object carries no trailing comma, so it must follow content that ends
	 * with a comma and be closed by the caller's bracket.
	 */
	private String getCustomTFCApis() {
		return 
		  "\n\t{"
		+ "\n\t\t\"action\": \"_setPassword\","
		+ "\n\t\t\"label\": \"Set Password\","
		+ "\n\t\t\"details\": \"Simulates text entry into password input elements\","
		+ "\n\t\t\"stepType\": [\"Action\"],"
		+ "\n\t\t\"parameters\": ["
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"name\": \"$element\","
		+ "\n\t\t\t\t\"type\": \"HTML DOM element\","
		+ "\n\t\t\t\t\"details\": \"element in which the password is to be typed\","
		+ "\n\t\t\t\t\"optional\": false"
		+ "\n\t\t\t},"
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"name\": \"$text\","
		+ "\n\t\t\t\t\"type\": \"string\","
		+ "\n\t\t\t\t\"details\": \"password to be typed\","
		+ "\n\t\t\t\t\"optional\": false"
		+ "\n\t\t\t}"
		+ "\n\t\t]"
		+ "\n\t},"
		+ "\n\t{"
		+ "\n\t\t\"action\": \"_assertExists\","
		+ "\n\t\t\"label\": \"Assert Exists\","
		+ "\n\t\t\"stepType\": [],"
		+ "\n\t\t\"stepCategory\": \"customQuickAction\","
		+ "\n\t\t\"parameters\": ["
		+ "\n\t\t\t{"
		+ "\r\n\t\t\t\t\"name\": \"$element\","
		+ "\n\t\t\t\t\"type\": \"HTML DOM element\","
		+ "\n\t\t\t\t\"optional\": false"
		+ "\n\t\t\t},"
		+ "\r\n"
		+ "\t\t\t{"
		+ "\r\n"
		+ "\t\t\t\t\"name\": \"$message\","
		+ "\n\t\t\t\t\"type\": \"string\","
		+ "\n\t\t\t\t\"optional\": true"
		+ "\n\t\t\t}"
		+ "\n\t\t]"
		+ "\n\t},"
		+ "\n\t{"
		+ "\n\t\t\"action\": \"_assertTextEquals\","
		+ "\n\t\t\"label\": \"Assert Text Equals\","
		+ "\n\t\t\"stepType\": [],"
		+ "\n\t\t\"stepCategory\": \"customQuickAction\","
		+ "\n\t\t\"parameters\":["
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"name\": \"$element\","
		+ "\n\t\t\t\t\"type\": \"HTML DOM element\""
		+ "\n\t\t\t},"
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"name\": \"$expectedValue\","
		+ "\n\t\t\t\t\"type\": \"string\""
		+ "\n\t\t\t}"
		+ "\n\t\t]"
		+ "\n\t},"
		+ "\n\t{"
		+ "\n\t\t\"action\": \"_assertTextContains\","
		+ "\n\t\t\"label\": \"Assert Text Contains\","
		+ "\n\t\t\"stepCategory\": \"customQuickAction\","
		+ "\n\t\t\"stepType\": [],"
		+ "\n\t\t\"parameters\":["
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"name\": \"$element\","
		+ "\n\t\t\t\t\"type\": \"HTML DOM element\""
		+ "\n\t\t\t},"
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"name\": \"$partialExpectedValue\","
		+ "\n\t\t\t\t\"type\": \"string\""
		+ "\n\t\t\t}"
		+ "\n\t\t]"
		+ "\n\t},"
		+ "\n\t{"
		+ "\n\t\t\"action\": \"_getSnapShot\","
		+ "\n\t\t\"label\": \"Get Snap Shot\","
		+ "\n\t\t\"stepType\": [\"Assert\"],"
		+ "\n\t\t\"parameters\": ["
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"name\": \"$element\","
		+ "\n\t\t\t\t\"type\": \"HTML DOM element\","
		+ "\n\t\t\t\t\"optional\": false"
		+ "\n\t\t\t},"
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"name\": \"$differenceThreshold\","
		+ "\n\t\t\t\t\"type\": \"float\","
		+ "\n\t\t\t\t\"optional\": true"
		+ "\n\t\t\t},"
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"name\": \"$displayOnSuccess\","
		+ "\n\t\t\t\t\"type\": \"boolean\","
		+ "\n\t\t\t\t\"optional\": true"
		+ "\n\t\t\t},"
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"name\": \"$props\","
		+ "\n\t\t\t\t\"type\": \"object\","
		+ "\n\t\t\t\t\"optional\": true"
		+ "\n\t\t\t}"
		+ "\n\t\t],"
		+ "\n\t\t\"returns\": ["
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"type\": \"string\","
		+ "\n\t\t\t\t\"subType\": \"filepath\","
		+ "\n\t\t\t\t\"details\": \"reference snapshot file path\""
		+ "\n\t\t\t}"
		+ "\n\t\t]"
		+ "\n\t},"
		+ "\n\t{"
		+ "\n\t\t\"action\": \"return\","
		+ "\n\t\t\"label\": \"Return\","
		+ "\n\t\t\"stepType\": [\"Action\"],"
		+ "\n\t\t\"parameters\": ["
		+ "\n\t\t\t{"
		+ "\n\t\t\t\t\"name\": \"$value\","
		+ "\n\t\t\t\t\"type\": \"string\""
		+ "\n\t\t\t}"
		+ "\n\t\t]"
		+ "\n}";
	}



	/**
	 * Runs only after all folders have contributed records; the output search.html is removed and
	 * replaced by the copy from the lunr config folder, and a copy failure is printed without
	 * stopping the run.
	 */
	private void configureLunrSearch() {
		buildLunrIndex();
		File searchFileIn = new File(Configuration.getAbsolutePath("docs/src/config/lunr/search.html"));
		File searchFileOut = new File(Configuration.getAbsolutePath("htdocs/docs/search.html"));
		Utils.deleteDir(searchFileOut);
		try {
			FileUtils.copyFile(searchFileIn, searchFileOut);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	private void buildLunrIndex() {
		StringBuilder json = new StringBuilder();
		json.append("[");
		for(int i = 0; i < lunrDocument.size(); i++) {
			if(i != 0) json.append(",");
			
			Map<String, String> lunrDoc = lunrDocument.get(i);
			// Writes the id into the shared record maps themselves.
			lunrDoc.put("id", Integer.toString(i));
			json.append(Utils.toJSON(lunrDoc));
		}
		json.append("]");
		String lunrIndexBuilder = Utils.readFileAsString(Configuration.getAbsolutePath("docs/src/config/lunr/" + LUNR_INDEX_BUILDER_TEMPLATE));
		StringBuilder sb = new StringBuilder(lunrIndexBuilder);
		HTMLDecorator.replaceToken(sb, "@inputs@", json.toString());
		String path = "docs/src/config/lunr/build_lunr_index.js";
		String filePath = Configuration.getAbsolutePath(path);
		Utils.writeFile(sb.toString().getBytes(), new File(filePath), true);
		executeJS(sb.toString());
	}

	/**
	 * Any script failure is printed and swallowed, so the rest of the rebuild still runs.
	 */
	private void executeJS(String js) {
		try {
			new RhinoJS().execute(js);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires createSearchPage to have set searchFile and searchFileContents earlier in the same
	 * run.
	 */
	private void finishSearchPage() {
		Utils.writeFile(searchFileContents.toString(), searchFile, true);	
	}

	private void createSearchPage() {
		searchFile = Configuration.getAbsolutePath("htdocs/docs/all-topics.html");
		File searchPage = new File(searchFile);
		if (searchPage.exists()) {
			searchPage.delete();
		}
		searchFileContents = new StringBuilder(Utils.readFileAsString(Configuration.getAbsolutePath("docs/src/config/search-template.html")));
	}


	/**
	 * Synchronized on this instance because several folder workers call it at once on the same
	 * StringBuilder.
	 */
	private synchronized void appendToSearchPage(String str, String folderName) {
		HTMLDecorator.replaceToken(searchFileContents, "@" + folderName + "@", str);
	}


	/**
	 * Public helper that only ensures the htdocs/docs output directory exists.
	 */
	public void createDocsFolder() {
		Utils.createDirectory(Configuration.getAbsolutePath(OUTPUT_DOCS_DIR));
	}

	/**
	 * Copies the pages' top-level index.html into the docs output; copy failures are printed and
	 * ignored.
	 */
	private void copyIndexFile() {
		try {
			FileUtils.copyFile(Configuration.getAbsolutePath(DOCS_SRC_PAGES + "index.html"), Configuration.getAbsolutePath(OUTPUT_DOCS_DIR + "index.html"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public entry that refreshes the assets of the normal docs output.
	 */
	public void copyAssets() {
		copyAssets(OUTPUT_DOCS_DIR + "assets/");
	}

	/**
	 * The target directory is deleted before copying, so files no longer in docs/src/assets
	 * disappear from the output; copying goes through FileUtils.copyDirLowerCase.
	 */
	private void copyAssets(String assetsOutputDir) {
		File assetsIn = new File(Configuration.getAbsolutePath("docs/src/assets/"));
		File assetsOut = new File(Configuration.getAbsolutePath(assetsOutputDir));
		Utils.deleteDir(assetsOut);
		try {
			FileUtils.copyDirLowerCase(assetsIn, assetsOut);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Full render of one folder into htdocs/docs, including its search-page contribution.
	 */
	private void createDocs(String folderName) {
		createDocs(folderName, false, false);
		}	
	
	/**
	 * Copies the folder to the temp area, builds the heading-enriched navigation, and renders all
	 * pages through HTMLDecorator.skin. It then adds the returned search records and writes the
	 * side navigation. In full mode it also fills the folder's search-page token. A failed copy is
	 * only printed, so rendering proceeds with whatever reached the temp folder.
	 */
	private void createDocs(String folderName, boolean skinOnly, boolean forAcademy) {
		try {
			FileUtils.copyDir(DOCS_SRC_PAGES + folderName + "/", DOCS_SRC_PAGES_TEMP + folderName + "/");
		} catch (IOException | InterruptedException e1) {
			e1.printStackTrace();
		}
		String outputFolder = forAcademy? OUTPUT_ACADEMY_DOCS_DIR: OUTPUT_DOCS_DIR;
		String pagesPath = Configuration.getAbsolutePath(DOCS_SRC_PAGES_TEMP + folderName + "/");
		String outputPath = Configuration.getAbsolutePath(outputFolder + folderName + "/");
		Utils.createDirectory(outputPath);
		String apiTemplateFile = Configuration.getAbsolutePath("docs/src/config/action-api-template.html");
		String apiArgTemplateFile = Configuration.getAbsolutePath("docs/src/config/action-api-args-template.html");
		String apiReturnTemplateFile = Configuration.getAbsolutePath("docs/src/config/api-return-template.html");
		// Must follow the copy because it reads the nav file from the temp folder and may copy
		// extra pages into it.
		String sideNavFile = createSideNavWithHeadings(outputFolder, folderName);
		HTMLDecorator htmlDecorator = new HTMLDecorator();
		String apisJsFilePath = Configuration.getAbsoluteUserPath("scripts/apis.sah");
		String apisJsonFilePath = "";
		String excludedTfcApisFilePath = Configuration.getAbsoluteUserPath("scripts/excludedTfcApis.txt");
		String typeScriptFilePath = Configuration.getAbsoluteUserPath("scripts/sahitests/typescript/sahi_apis.ts");
		String flowchartsActionTemplateFile = "";
		// Only these two folders feed apis.json and use the flowchart template; they get empty
		// paths for the apis.sah and TypeScript outputs, while every other folder gets the
		// reverse.
		if (folderName.equals("flowcharts-actions") || folderName.equals("ui-elements")) {
		    flowchartsActionTemplateFile = Configuration.getAbsolutePath("docs/src/config/flowchart-action-template.html");
		    typeScriptFilePath = "";
		    apisJsFilePath = "";
		    apisJsonFilePath = Configuration.getAbsoluteUserPath("scripts/apis.json");
		}
		String layoutFile = Configuration.getAbsolutePath("docs/src/config/layout.html");
		if(forAcademy) 
			layoutFile = Configuration.getAbsolutePath("docs/src/config/academyLayout.html");
		
		List<Map<String, String>> lunrData = htmlDecorator.skin(layoutFile, sideNavFile, pagesPath, outputPath, apiTemplateFile, apiArgTemplateFile, apiReturnTemplateFile, apisJsFilePath, typeScriptFilePath, apisJsonFilePath, excludedTfcApisFilePath, flowchartsActionTemplateFile, forAcademy);
		
		// Academy pages are never indexed for search.
		if(!forAcademy) {
			lunrDocument.addAll(lunrData);
		}

		String sideNavHTML = htmlDecorator.getSideNavHTML();
		htmlDecorator.createSideNavigation(sideNavFile);
		// Skin-only runs leave the search page and the generated nav file alone. Full runs prefix
		// each link with the folder name, because all-topics.html sits one level above the folder
		// pages.
		if (!skinOnly) {
			appendToSearchPage(fixSearchURLs(sideNavHTML, folderName) + "\n", folderName);
			Utils.deleteFile(sideNavFile);
		}
		// Removes this folder's temp copy; other folders' copies are handled by their own tasks.
		Utils.deleteDir(DOCS_SRC_PAGES_TEMP + folderName);

	}

	/**
	 * For example "<li><a href='intro.html'" in folder "guide" becomes "<li><a
	 * href='guide/intro.html'"; only links written exactly in this single-quoted form are changed.
	 */
	private String fixSearchURLs(String sideNavHTML, String folderName) {
		sideNavHTML = sideNavHTML.replace("<li><a href='", "<li><a href='" + folderName + "/");
		return sideNavHTML;
	}

	/**
	 * Prefers nav.txt and falls back to nav2.txt. If neither exists, it returns the missing
	 * nav2.txt path unchanged. Each CSV row holds an indent, a label, an optional page file and an
	 * optional copy source. Every page row is written out together with one line per h1–h6
	 * heading. Headings are read from the page already present in the output folder, so a page
	 * rendered for the first time gets heading lines only on a later run.
	 */
	private String createSideNavWithHeadings(String outputFolder, String folderName) {
		String navFile = Configuration.getAbsolutePath(DOCS_SRC_PAGES_TEMP + folderName + "/nav.txt");
		if (!new File(navFile).exists())
			navFile = Configuration.getAbsolutePath(DOCS_SRC_PAGES_TEMP + folderName + "/nav2.txt");

		String navFileWithHeadings = Configuration.getAbsolutePath(DOCS_SRC_PAGES_TEMP + folderName + "/nav_gen.txt");

		if (!new File(navFile).exists()) {
			return navFile;
		}
		List<List<String>> data = CSV.readCSVAs2DList(navFile);
		StringBuilder sb = new StringBuilder();

		String navSeparator = HTMLDecorator.getNavSeparator();
		for (List<String> row : data) {
			// Counters restart for every row; a non-numeric first column leaves the page indent at
			// 0.
			int pageIndent = 0;
			int lastHeader = 0;
			int lastIndent = 0;
			try {
				pageIndent = Integer.parseInt(row.get(0));
			} catch (Exception ignored) {
			}
			if (row.size() > 2) {
				sb.append(row.get(0) + navSeparator + row.get(1) + navSeparator + row.get(2) + "\n");

				String fileName = row.get(2);
				
				copyFromOtherDirectoryIfNeeded(folderName, row, fileName);
				
				File file = new File(Configuration.getAbsolutePath(outputFolder + folderName + "/" + fileName));
				if (file.exists()) {
					Pattern pattern = Pattern.compile("<h([1-6])>(.*?)</h");
					Matcher matcher = pattern.matcher(Utils.readFileAsString(file));
					while (matcher.find()) {
						String h = matcher.group(1);
						int currentHeader = Integer.parseInt(h);

						// With page indent 1 and headings h1, h2, h2, h1, lastIndent goes 1, 2, 2,
						// 1 and the written indents are 2, 3, 3, 2. A jump such as h1 to h3 still
						// adds only one level, and lastIndent never drops below 1.
						if (currentHeader > lastHeader) {
							lastIndent++;
						} else if (currentHeader < lastHeader && lastIndent > 1) {
							lastIndent--;
						}
						lastHeader = currentHeader;

						int hi = pageIndent + lastIndent;
						String heading = matcher.group(2);
						// Anchor tags are stripped from the label, and the fragment uses the raw
						// heading text, for example "page.html#Getting Started".
						heading = heading.replaceAll("<a name.*?>", "");
						heading = heading.replace("</a>", "");
						sb.append(hi + navSeparator + heading + navSeparator + fileName + "#" + heading + "\n");
					}
				}
			} else {
				// Rows without a third column are section labels with no page, so no headings are
				// gathered for them.
				sb.append(row.get(0) + navSeparator + row.get(1) + "\n");
			}
		}

		Utils.writeFile(sb.toString(), navFileWithHeadings, true);

		return navFileWithHeadings;

	}

	/**
	 * A non-blank fourth column names a source, relative to the folder's original source
	 * directory, that overwrites the page in the temp copy. A source ending in "/" is a directory
	 * and gets the page name appended. For example, "../shared/" with page "a.html" copies
	 * "../shared/a.html" as "a.html".
	 */
	private void copyFromOtherDirectoryIfNeeded(String folderName, List<String> row, String fileName) {
		String copyFrom = null;
		if(row.size() > 3) {
			copyFrom = row.get(3);
		}
		if(!Utils.isBlankOrNull(copyFrom)) {
			try {
				if(copyFrom.endsWith("/")) {
					copyFrom = copyFrom + fileName; 
				} 
				
				String copyFromFullPath = Configuration.getAbsolutePath(DOCS_SRC_PAGES + folderName + "/" + copyFrom);
				String copyToFullPath = Configuration.getAbsolutePath(DOCS_SRC_PAGES_TEMP + folderName + "/" + fileName);
				FileUtils.copyFile(copyFromFullPath, copyToFullPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Android and iOS metadata come from sibling project directories, other platforms from
	 * config/accessor_metadata. A missing or blank file returns at once with nothing written,
	 * though appType has already changed. Script and TypeScript entries are produced once per
	 * name, while every metadata object, duplicates included, gets an HTML entry in one category
	 * bucket.
	 */
	void createAccessorDocs(String jsonFileName, ApplicationType appType, String accessorSingleTemplate, String apiSahSingleTemplate, String typeScriptSingleTemplate, String outputFileName,
			String apiSahFileName, String typeScriptFileName, String fullTemplateFileName) {
		String jsonStr = null;

		this.appType = appType;
		String jsonFilePath = null;
		if (appType.equals(ApplicationType.ANDROID)) {
			jsonFilePath = Configuration.getAbsolutePath("../sahi_android/metadata/" + jsonFileName);
		} else if (appType.equals(ApplicationType.IOS)) {
			jsonFilePath = Configuration.getAbsolutePath("../sahi_ios2/metadata/" + jsonFileName);
		} else {
			jsonFilePath = Configuration.getAbsolutePath("config/accessor_metadata/" + jsonFileName);
		}
		jsonStr = Utils.getfileDataIfExists(new File(jsonFilePath));
		if (Utils.isBlankOrNull(jsonStr)) {
			return;
		}

		String templateStr = Utils.readFileAsString(Configuration.getAbsolutePath("docs/src/config/" + accessorSingleTemplate));
		String templateStrApisJs = Utils.readFileAsString(Configuration.getAbsolutePath("docs/src/config/" + apiSahSingleTemplate));
		String templateStrTypeScript = Utils.readFileAsString(Configuration.getAbsolutePath("docs/src/config/" + typeScriptSingleTemplate));
		String outputPath = Configuration.getAbsolutePath(DOCS_SRC_PAGES + "sahi-apis/" + outputFileName);
		String apisJsFilePath = Configuration.getAbsoluteUserPath("scripts/" + apiSahFileName);
		String typeScriptFilePath = Configuration.getAbsoluteUserPath("scripts/sahitests/typescript/" + typeScriptFileName);
		StringBuilder apisJs = new StringBuilder();
		StringBuilder typeScript = new StringBuilder();
		StringBuilder all = new StringBuilder();
		StringBuilder normaltags = new StringBuilder();
		StringBuilder inputs = new StringBuilder();
		StringBuilder buttons = new StringBuilder();
		StringBuilder dropDowns = new StringBuilder();
		StringBuilder files = new StringBuilder();
		StringBuilder tables = new StringBuilder();
		typeScript.append("\r\n" + "//" + appType.getName() + " Accessor APIs" + "\r\n");
		List<MetadataObject> allMetadata = new RhinoJS().loadMetadata(jsonStr, appType);
		Set<String> processedTags = new HashSet<String>();
		for (MetadataObject mo : allMetadata) {
			String name = mo.getName();

			if (Utils.isBlankOrNull(name)) {
				continue;
			}

			if (!processedTags.contains(name)) {
				String singleEntryApisJs = getSingleAPIDoc(templateStrApisJs, mo, appType).toString();
				singleEntryApisJs = new HTMLDecorator().modifySquareTags(singleEntryApisJs, null);
				singleEntryApisJs = singleEntryApisJs.replace("\n", "\n * ");

				singleEntryApisJs = "\n/** " + singleEntryApisJs.replace(" * NOCOMMENT", " **/\n");
				apisJs.append(singleEntryApisJs);

				String singleEntryTypeScript = getAccessorAPIForTypeScript(templateStrTypeScript, mo).toString();

				typeScript.append(singleEntryTypeScript);
				
				processedTags.add(name);
			}
			StringBuilder singleAPIDoc = getSingleAPIDoc(templateStr, mo, appType);
			// A blank type marks a plain tag accessor; table, textarea and select/option names get
			// their own sections, and all other tags go to normaltags.
			if (Utils.isBlankOrNull(mo.getType())) { // tag
				if (name.startsWith("_table") || "_row".equals(name) || "_cell".equals(name)) {
					tables.append(singleAPIDoc);
				} else if ("_textarea".equals(name)) {
					inputs.append(singleAPIDoc);
				} else if ("_select".equals(name) || "_option".equals(name)) {
					dropDowns.append(singleAPIDoc);
				} else {
					normaltags.append(singleAPIDoc);
				}
			} else { // input
				if ("_file".equals(name)) {
					files.append(singleAPIDoc);
				} else {
					if ("_click".equals(mo.getAction())) {
						buttons.append(singleAPIDoc);
					} else {
						inputs.append(singleAPIDoc);
					}
				}
			}
			all.append(singleAPIDoc);
		}

		// The page is written into the pages source tree, where the later folder rendering picks
		// it up as an ordinary page.
		String accessorsTemplateStr = Utils.readFileAsString(Configuration.getAbsolutePath("docs/src/config/" + fullTemplateFileName));
		StringBuilder sb = new StringBuilder(accessorsTemplateStr);
		HTMLDecorator.replaceToken(sb, "@inputs@", inputs.toString());
		HTMLDecorator.replaceToken(sb, "@buttons@", buttons.toString());
		HTMLDecorator.replaceToken(sb, "@dropdowns@", dropDowns.toString());
		HTMLDecorator.replaceToken(sb, "@files@", files.toString());
		HTMLDecorator.replaceToken(sb, "@tables@", tables.toString());
		HTMLDecorator.replaceToken(sb, "@normaltags@", normaltags.toString());
		Utils.writeFile(sb.toString(), outputPath, true);
		Utils.writeFile(apisJs.toString(), apisJsFilePath, false);
		// Flex accessors still get apis.sah entries but are kept out of the TypeScript file.
		if (!appType.equals(ApplicationType.FLEX)) {
			Utils.writeFile(typeScript.toString(), typeScriptFilePath, false);
		}
	}

	/**
	 * A comma-separated name such as "_a,_b" yields one template copy per name not yet declared.
	 * If "_a" was declared earlier, only "_b" is emitted and recorded, and an empty builder is
	 * returned when every name was seen.
	 */
	StringBuilder getAccessorAPIForTypeScript(String templateStr, MetadataObject mo) {
		StringBuilder template = new StringBuilder();
		String name = mo.getName();
		if (name.indexOf(",") != -1) {
			String[] names = name.split(",");
			for (int i = 0; i < names.length; i++) {
				if (!accessorKeywordsForTypeScript.contains(names[i])) {
					template.append(templateStr);
					HTMLDecorator.replaceToken(template, "@name@", names[i]);
					accessorKeywordsForTypeScript.add(names[i]);
				}
			}

		}else{
			if (!accessorKeywordsForTypeScript.contains(name)) {
				template.append(templateStr);
				HTMLDecorator.replaceToken(template, "@name@", name);
				accessorKeywordsForTypeScript.add(name);
			}
		}
		return template;
	}

	/**
	 * Fills one accessor template from a metadata object. An action lacking the underscore gains
	 * it, so "click" becomes "_click". Each since-version slot missing from the array shows as
	 * "NA". For a comma name such as "_a,_b", the title becomes "_a | _b", a note reads "You may
	 * use either _a or _b", and "_a" is used everywhere else.
	 */
	StringBuilder getSingleAPIDoc(String templateStr, MetadataObject mo, ApplicationType appType) {

		StringBuilder template = new StringBuilder(templateStr);

		String name = mo.getName();
		String type = mo.getType();
		String action = mo.getAction();
		if (action != null && !action.startsWith("_")) {
			action = "_" + action;
		}
		String tag = mo.getTag();
		String value = mo.getValue();
		String[] attributesAr = mo.getAttributes();
		// Android and iOS metadata without attributes fall back to fixed default locator
		// attributes, which also drive the alternatives and sample markup.
		if (appType.equals(ApplicationType.ANDROID) && attributesAr.length == 0) {
			attributesAr = new String[] { "text", "contentDesc", "resourceId", "index" };
		} else if (appType.equals(ApplicationType.IOS) && attributesAr.length == 0) {
			attributesAr = new String[] { "identifier", "label", "placeholderValue", "title", "value", "index" };
		}
		String[] sinceVersion = mo.getSinceVerion();
		String osVersion = (sinceVersion.length > 0) ? sinceVersion[0] : "NA";
		String proVersion = (sinceVersion.length > 1) ? sinceVersion[1] : "NA";
		String starterVersion = (sinceVersion.length > 2) ? sinceVersion[2] : "NA";
		String desktopVersion = (sinceVersion.length > 3) ? sinceVersion[3] : "NA";
		String mobileVersion = (sinceVersion.length > 4) ? sinceVersion[4] : "NA";
		String sapVersion = (sinceVersion.length > 5) ? sinceVersion[5] : "NA";
		StringBuilder title = new StringBuilder();
		StringBuilder note = null;
		if (name.indexOf(",") != -1) {
			note = new StringBuilder("You may use either ");
			String[] names = name.split(",");
			for (int i = 0; i < names.length; i++) {
				if (i != 0) {
					title.append(" | ");
					note.append(" or ");
				}
				title.append(names[i]);
				note.append(names[i]);
			}
			name = names[0];
		} else {
			title.append(name);
		}
		HTMLDecorator.replaceToken(template, "@title@", title.toString());
		HTMLDecorator.replaceToken(template, "@name@", name);
		HTMLDecorator.replaceToken(template, "@proVersion@", proVersion);
		HTMLDecorator.replaceToken(template, "@desktopVersion@", desktopVersion);
		HTMLDecorator.replaceToken(template, "@mobileVersion@", mobileVersion);
		HTMLDecorator.replaceToken(template, "@sapVersion@", sapVersion);
		HTMLDecorator.replaceToken(template, "@nameValue@", getAttributeValue(name, "name"));
		HTMLDecorator.replaceToken(template, "@idValue@", getAttributeValue(name, "id"));

		if (note != null) {
			HTMLDecorator.replaceToken(template, "@note@", note.toString());
			HTMLDecorator.replaceToken(template, "@note_style@", "style=\"display: table-row;\"");
		} else {
			HTMLDecorator.replaceToken(template, "@note_style@", "style=\"display: none;\"");
		}

		// The sample value is looked up before _select switches the value kind to optionText, so
		// the switch affects only the later tokens.
		String valueValue = getAttributeValue(name, value);
		if (valueValue == null) {
			valueValue = "";
		}
		if ("_select".equals(name)) {
			value = "optionText";
		}
		HTMLDecorator.replaceToken(template, "@valueValue@", valueValue);
		HTMLDecorator.replaceToken(template, "@nameNoUnderscore@", name.substring(1));
		HTMLDecorator.replaceToken(template, "@class@", getAttributeValue(name, "className"));
		HTMLDecorator.replaceToken(template, "@tag@", tag);
		String typeDisplay = type == null ? "" : "of type: " + type;
		HTMLDecorator.replaceToken(template, "@typeDisplay@", typeDisplay);

		HTMLDecorator.replaceToken(template, "@attributes@", getAttributesToDisplay(name, attributesAr));
		// With no action the sample uses _click and no value argument; any other action gets a
		// comma and the quoted sample value, for example ", \"apple\"" for a box accessor whose
		// value kind is "value".
		String actionOverride = Utils.isBlankOrNull(action) ? "_click" : action;
		String tagHTML = getTagHTML(name, tag, type, attributesAr, value);
		String valuePart = "_click".equals(actionOverride) ? "" : ", " + getAttributeValue(name, value);
		String valueDisplay = "sahiText".equals(value) ? "visible text" : value;
		HTMLDecorator.replaceToken(template, "@firstAttributeValue@", getFirstAttributeValue(name, attributesAr));
		HTMLDecorator.replaceToken(template, "@value@", value);
		HTMLDecorator.replaceToken(template, "@valuePart@", valuePart);
		HTMLDecorator.replaceToken(template, "@valueDisplay@", valueDisplay);
		HTMLDecorator.replaceToken(template, "@action@", action);
		HTMLDecorator.replaceToken(template, "@actionOverride@", actionOverride);
		HTMLDecorator.replaceToken(template, "@tagHTML@", tagHTML);
		HTMLDecorator.replaceToken(template, "@alternatives@", getAlternatives(name, attributesAr, appType));
		HTMLDecorator.replaceToken(template, "@actions@", getActions(name));
		HTMLDecorator.replaceToken(template, "@assertions@", getAssertions(attributesAr, name, value));

		return template;
	}

	/**
	 * Returns the sample for the first attribute not starting with "encaps_", or null when every
	 * attribute is skipped.
	 */
	private String getFirstAttributeValue(String name, String[] attributesAr) {
		for (String attr : attributesAr) {
			if (!attr.startsWith("encaps_"))
				return getAttributeValue(name, attr);
		}
		return null;
	}

	/**
	 * Sample statements exist only for _select, _checkbox and _radio, with _uncheck offered for
	 * checkboxes alone; any other accessor gets an empty string.
	 */
	private String getActions(String name) {
		if ("_select".equals(name)) {
			StringBuilder sb = new StringBuilder();
			sb.append("// select by index");
			sb.append("\n_setSelected(_select(" + getAttributeValue(name, "name") + "), 3);");

			sb.append("\n// multi select by index");
			sb.append("\n_setSelected(_select(" + getAttributeValue(name, "name") + "), 4, true);");

			sb.append("\n// select another in multiselect");
			sb.append("\n_setSelected(_select(" + getAttributeValue(name, "name") + "), \"another one\", true);");

			sb.append("\n// select multiple in multiselect");
			sb.append("\n_setSelected(_select(" + getAttributeValue(name, "name") + "), [\"opt one\", \"opt two\"]);");

			sb.append("\n// select multiple by index in multiselect");
			sb.append("\n_setSelected(_select(" + getAttributeValue(name, "name") + "), [1,2]);");

			sb.append("\n// select some more in multiselect");
			sb.append("\n_setSelected(_select(" + getAttributeValue(name, "name") + "), [\"opt three\", \"opt four\"], true);");
			return sb.toString();
		}

		if ("_checkbox".equals(name) || "_radio".equals(name)) {
			StringBuilder sb = new StringBuilder();
			sb.append("// Check irrespective of whether it was checked or unchecked");
			sb.append("\n_check(" + name + "(" + getAttributeValue(name, "name") + "));");
			if ("_checkbox".equals(name)) {
				sb.append("\n// Uncheck irrespective of whether it was checked or unchecked");
				sb.append("\n_uncheck(" + name + "(" + getAttributeValue(name, "name") + "));");
			}
			return sb.toString();

		}
		return "";
	}

	/**
	 * Lists attribute names readably, skipping "encaps_" ones. For _image and _imageSubmitButton,
	 * successive FN entries read "image file name" then "associated label". For _object and _embed
	 * they read "flex id" then "flex uid". Every other accessor shows FN as "associated label".
	 */
	private String getAttributesToDisplay(String name, String[] attributesAr) {
		StringBuilder sb = new StringBuilder();
		String[] imageFNs = new String[] { "image file name", "associated label" };
		String[] flexFNs = new String[] { "flex id", "flex uid" };
		int counter = 0;
		boolean start = true;
		for (int i = 0; i < attributesAr.length; i++) {
			String attr = attributesAr[i];
			if (attr.startsWith("encaps_"))
				continue;

			String modified = null;
			if ("FN".equals(attr)) {
				if ("_image".equals(name) || "_imageSubmitButton".equals(name)) {
					modified = imageFNs[counter++];
				} else if ("_object".equals(name) || "_embed".equals(name)) {
					modified = flexFNs[counter++];
				} else {
					modified = "associated label";
				}
			} else {
				modified = getHumanReadable(attr);
			}
			sb.append((start ? "" : ", ") + modified);
			start = false;
		}
		return sb.toString();
	}

	/**
	 * Assertion samples depend on the value kind (checked, value, sahiText or optionText); any
	 * other kind gives an empty string.
	 */
	private String getAssertions(String[] attributesAr, String name, String value) {
		StringBuilder sb = new StringBuilder();
		String api = name + "(" + getAttributeValue(name, "id") + ")";
		if ("checked".equals(value)) {
			sb.append("_assertTrue(_getAttribute(" + api + " , \"checked\")); // checked\n");
			sb.append("_assertFalse(_getAttribute(" + api + " , \"checked\")); //  not checked\n");
		} else if ("value".equals(value)) {
			sb.append("_assertEqual(" + getAttributeValue(name, value) + ", _getValue(" + api + "));\n");
		} else if ("sahiText".equals(value)) {
			sb.append("_assertEqual(" + getAttributeValue(name, value) + ", _getText(" + api + "));\n");
		} else if ("optionText".equals(value)) {
			sb.append("\n// single option\n_assertEqual(" + getAttributeValue(name, value) + ", _getSelectedText(" + api + "));");
			sb.append("\n// multiple options\n_assertEqual(" + getAttributeValue(name, "optionText2") + ", _getSelectedText(" + api + "));");
		}
		return sb.toString();
	}

	/**
	 * Browser accessors get the two text regex forms placed directly after sahiText, so the order
	 * is sahiText, sahiTextRegEx, sahiTextRegEx2. They then gain index, regex and JSON forms and
	 * lose plain className. Windows and Java platforms gain only the JSON forms. Any attribute
	 * without a sample value is left out.
	 */
	String getAlternatives(String name, String[] attributesAr, ApplicationType applicationType) {
		List<String> list = new ArrayList<String>();
		list.addAll(Arrays.asList(attributesAr));
		if (applicationType.equals(ApplicationType.BROWSER)) {
			int sahiTextIx = list.indexOf("sahiText");
			if (sahiTextIx != -1) {
				list.add(sahiTextIx + 1, "sahiTextRegEx2");
				list.add(sahiTextIx + 1, "sahiTextRegEx");
			}

			list.add("classNameIndex");
			list.add("classNameRegEx2");

			list.add("multi");
			list.add("multiRegEx");
			
			list.remove("className");

		} else if (applicationType.equals(ApplicationType.WINDOWS) || applicationType.equals(ApplicationType.JAVA) || applicationType.equals(ApplicationType.JAVA_APPLET)) {
			list.add("multi");
			list.add("multiRegEx");
		}

		StringBuilder sb = new StringBuilder();
		for (String attr : list) {
			String attributeValue = getAttributeValue(name, attr);
			if (attributeValue == null)
				continue;
			sb.append("\n//" + getHumanReadable(attr) + "\n");
			if (applicationType.isFlex())
				sb.append("_f(\"mxComponents\").");
			sb.append(name + "(" + attributeValue + ")");
		}
		return sb.toString();
	}

	/**
	 * Maps internal attribute keys to the labels shown in docs and sample comments; unknown keys
	 * are returned as they are.
	 */
	private String getHumanReadable(String attr) {
		if ("className".equals(attr))
			return "css class";
		if ("classNameIndex".equals(attr))
			return "css class with index";
		if ("sahiText".equals(attr))
			return "visible text";
		if ("sahiTextRegEx".equals(attr))
			return "visible text with regular expression";
		if ("sahiTextRegEx2".equals(attr))
			return "visible text with regular expression";
		if ("classNameRegEx".equals(attr))
			return "css class with regular expression and index";
		if ("classNameRegEx2".equals(attr))
			return "css class with regular expression and index";
		if ("multi".equals(attr))
			return "multiple attributes as JSON";
		if ("multiRegEx".equals(attr))
			return "multiple attributes as JSON including regular expression";
		if ("_sahi.getAssociatedLabel".equals(attr))
			return "associated label";
		if ("_sahi.getAssociatedLegendName".equals(attr))
			return "associated legend";
		return attr;
	}

	/**
	 * Returns a sample locator value for an attribute of the given accessor, or null when no
	 * sample is known. The accessor name loses its prefix: "_jvOr" and "_jv" are dropped, Android
	 * and iOS names starting "_a" or "_m" lose two characters, and anything else loses one leading
	 * underscore. The attribute key gets its first letter lowercased, so "ClassName" finds
	 * "className".
	 */
	private String getAttributeValue(String name, String attr) {
		if (attr == null || name == null) {
			return null;
		}
		String nameNoUnderscore = "";
		if (name.startsWith("_jvOr")) {
			nameNoUnderscore = name.substring(5);
		} else if (name.startsWith("_jv")) {
			nameNoUnderscore = name.substring(3);
		} else if ((appType.equals(ApplicationType.ANDROID) || appType.equals(ApplicationType.IOS)) && (name.startsWith("_a") || name.startsWith("_m"))) {
			nameNoUnderscore = name.substring(2);
		} else {
			nameNoUnderscore = (name.indexOf("_") == 0 ? name.substring(1) : name);
		}
		if (attr.length() > 1) {
			attr = attr.substring(0, 1).toLowerCase() + attr.substring(1);
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", nameNoUnderscore + "_name");
		map.put("value", getValueFor(nameNoUnderscore));
		map.put("encryptedValue", "encrypted value");
		map.put("id", nameNoUnderscore + "_id");
		map.put("className", "shaded bigfont");
		map.put("classNameIndex", "shaded bigfont[1]");
		map.put("classNameRegEx", "/shaded .*font/[1]");
		map.put("classNameRegEx2", "/bigfont/[1]");

		map.put("aria-label", "descriptive label");

		// html specific
		map.put("title|alt", "brief description");
		map.put("href", "http://a.example.com/");
		map.put("src", "http://a.example.com/");
		map.put("title|alt", "brief description");

		map.put("sahiText", nameNoUnderscore + " text");
		// For "textbox" (length 7, half 3) these give "/tbox te/" and "/tex.*text/".
		map.put("sahiTextRegEx", "/" + nameNoUnderscore.substring(nameNoUnderscore.length() / 2) + " te/");
		map.put("sahiTextRegEx2", "/" + nameNoUnderscore.substring(0, nameNoUnderscore.length() / 2) + ".*text/");
		map.put("sahiTextNoQuote", nameNoUnderscore + " text");
		map.put("index", "5");
		map.put("multi", "{className: \"shaded bigfont\", sahiIndex: 1}");
		map.put("multiRegEx", "{className: \"/shaded .*font/\", sahiIndex: 1}");
		map.put("optionText", "option one");
		map.put("optionText2", "option one,option three");
		map.put("checked", "checked");

		// Mobile specific
		map.put("text", "elementText");
		map.put("contentDesc", "elementContentDesc");
		map.put("resourceId", "com.raltafen.SahiTestApp:id/elementId");
		map.put("identifier", "elementIdentifier");
		map.put("label", "elementLabel");
		map.put("placeholderValue", "elementPlaceholderValue");
		map.put("title", "elementTitle");

		// Associated Labels
		map.put("_sahi.getAssociatedLabel", "label text");
		map.put("_sahi.getAssociatedLabelNoQuote", "label text");
		map.put("_sahi.getAssociatedLegendName", "legend text");
		map.put("_sahi.getAssociatedLegendNameNoQuote", "legend text");

		// iOS replaces the generic id and value samples with element-style ones.
		if (appType.equals(ApplicationType.IOS)) {
			map.put("id", "elementIdentifier");
			map.put("value", "elementValue");
		}

		// For Java, applet and Windows accessors, "_jvButton" yields multi {name: "Button_name",
		// sahiIndex: 1} and multiRegEx {name: "/Button .*name/", sahiIndex: 1}, since every
		// underscore becomes " .*". Scrollbar names outside Windows key on ToolTipText instead.
		if (appType.equals(ApplicationType.JAVA) || appType.equals(ApplicationType.JAVA_APPLET) || appType.equals(ApplicationType.WINDOWS)) {
			nameNoUnderscore = nameNoUnderscore + "_name\"";
			String firstAttribute = "name: \"" + nameNoUnderscore;
			if (name.indexOf("Scrollbar") != -1 && !appType.equals(ApplicationType.WINDOWS)) {
				nameNoUnderscore = nameNoUnderscore.replace("_name\"", "_ToolTipText\"");
				firstAttribute = "ToolTipText: \"" + nameNoUnderscore;
			}
			map.put("multi", "{" + firstAttribute + ", sahiIndex: 1}");
			firstAttribute = firstAttribute.replace(nameNoUnderscore, "/" + nameNoUnderscore.substring(0, nameNoUnderscore.length() - 1) + "/\"").replaceAll("_", " .*");
			map.put("multiRegEx", "{" + firstAttribute + ", sahiIndex: 1}");
		}
		String value = map.get(attr);
		if (value == null) {
			return null;
		}
		// Index, NoQuote and JSON-style samples are returned raw; everything else passes through
		// Utils.quote.
		return ("index".equals(attr) || attr.contains("NoQuote") || attr.contains("multi")) ? value : Utils.quote(value);
	}

	/**
	 * Sample input text chosen by the accessor name without its prefix; names not listed fall back
	 * to "apple".
	 */
	private String getValueFor(String nameNoUnderscore) {
		if ("datebox".equals(nameNoUnderscore)) {
			return "2012-12-18";
		}

		if ("datetimebox".equals(nameNoUnderscore)) {
			return "9/6/2011 14:06:48";
		}

		if ("datetimelocalbox".equals(nameNoUnderscore)) {
			return "1985-04-12T23:20:50.52";
		}

		if ("emailbox".equals(nameNoUnderscore)) {
			return "my_email@mail.example";
		}

		if ("monthbox".equals(nameNoUnderscore)) {
			return "1996-12";
		}

		if ("numberbox".equals(nameNoUnderscore)) {
			return "13579";
		}

		if ("rangebox".equals(nameNoUnderscore)) {
			return "5";
		}

		if ("telephonebox".equals(nameNoUnderscore)) {
			return "123-555-2000";
		}

		if ("timebox".equals(nameNoUnderscore)) {
			return "17:39:57";
		}

		if ("urlbox".equals(nameNoUnderscore)) {
			return "http://www.example.com/blah.html";
		}

		if ("weekbox".equals(nameNoUnderscore)) {
			return "1996-W16";
		}

		return "apple";
	}

	/**
	 * Builds example markup, for example tag "input", type "text", attributes name and id give
	 * "<input type=\"text\"", then one attribute per line, then " >". FN, the label and legend
	 * markers, and attributes with no HTML name or sample are left out. A legend attribute wraps a
	 * legend element, sahiText adds inner text and a closing tag, and an associated label is
	 * prepended.
	 */
	String getTagHTML(String name, String tag, String type, String[] attributesAr, String value) {
		String associatedLabelTag = "<label id=\"label_id\" for=" + getAttributeValue(name, "id") + ">" + getAttributeValue(name, "_sahi.getAssociatedLabelNoQuote") + "</label>";
		String associatedLegendTag = "<legend>" + getAttributeValue(name, "_sahi.getAssociatedLegendNameNoQuote") + "</legend>";
		String s = "<" + tag + " ";
		s = s + (Utils.isBlankOrNull(type) ? "" : "type=\"" + type + "\"");

		boolean addSahitext = false;
		boolean valueAdded = false;
		boolean hasAssociatedLabelAttr = false;
		boolean hasAssociatedLegendNameAttr = false;
		for (String attr : attributesAr) {
			if ("FN".equals(attr))
				continue;
			if ("sahiText".equals(attr)) {
				addSahitext = true;
			}

			if ("value".equals(attr)) {
				valueAdded = true;
			}
			if ("_sahi.getAssociatedLabel".equals(attr)) {
				hasAssociatedLabelAttr = true;
				continue;
			}

			if ("_sahi.getAssociatedLegendName".equals(attr)) {
				hasAssociatedLegendNameAttr = true;
				continue;
			}

			String htmlAttribute = getHTMLAttribute(attr);
			if (Utils.isBlankOrNull(htmlAttribute)) {
				continue;
			}
			String attributeValue = getAttributeValue(name, attr);
			if (Utils.isBlankOrNull(attributeValue)) {
				continue;
			}

			s = s + "\n " + htmlAttribute + "=" + attributeValue;
		}
		// A value attribute is added when the value kind is "value" but the attribute list did not
		// already supply one.
		if (!valueAdded && "value".equals(value)) {
			s = s + "\n value=" + getAttributeValue(name, "value");
		}
		if (hasAssociatedLegendNameAttr) {
			s = s + " >\n" + associatedLegendTag + "\n</" + tag + ">";
		} else if (addSahitext) {
			s = s + " >" + getAttributeValue(name, "sahiTextNoQuote") + "</" + tag + ">";
		} else {
			s = s + " >";
		}
		if (hasAssociatedLabelAttr) {
			s = associatedLabelTag + "\n" + s;
		}
		return s;
	}

	/**
	 * className maps to class; index, sahiText and "encaps" keys have no HTML counterpart and
	 * yield null, which makes getTagHTML skip them.
	 */
	private String getHTMLAttribute(String attr) {
		if ("className".equals(attr))
			return "class";
		if ("index".equals(attr) || "sahiText".equals(attr) || attr.startsWith("encaps"))
			return null;
		return attr;
	}

	
	/**
	 * Configuration must be initialised before any path lookup; a first argument of exactly "true"
	 * builds the academy output, and anything else builds the normal docs.
	 */
	public static void main(String[] args) {
		Configuration.init();
		if(args.length > 0 && args[0] != null && args[0].equals("true")) {
			new SahiDocumentor().recreateFiles(true);
		}
		else {
			new SahiDocumentor().recreateFiles(false);
		}
	}
}
