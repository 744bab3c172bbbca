/*
 * Builds the documentation site under htdocs/docs from source page folders, HTML templates and
 * accessor metadata JSON, and also writes a script of accessor stubs and a TypeScript declarations
 * file. recreateFiles() runs the stages in a fixed order: copy assets and the index page, build
 * one accessor page per metadata file through createAccessorDocs, then skin every page folder on a
 * thread pool through createDocs. The folder jobs collect search records into lunrDocument and
 * side-navigation HTML into the all-topics page. After the pool ends, the records become a lunr
 * index by running a generated script through RhinoJS, and the all-topics page is written last.
 * getSingleAPIDoc and its helpers fill per-accessor templates with sample values from
 * getAttributeValue, which depends on the appType field that the latest createAccessorDocs call
 * set.
 */
package in.co.torlevia.command;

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

/**
 * One instance holds the state of one generation run: accessorKeywords,
 * accessorKeywordsForTypeScript and lunrDocument are never cleared, so a second full run on the
 * same instance would skip every accessor name already seen and repeat the search records.
 */
public class SahiDocumentor {

	/**
	 * Absolute path of the all-topics page, set by createSearchPage and written by
	 * finishSearchPage.
	 */
	private String searchFile;
	private String LUNR_INDEX_BUILDER_TEMPLATE = "build-lunr-index-template.js";
	/**
	 * Template text of the all-topics page; it stays null until createSearchPage runs, so
	 * appendToSearchPage and finishSearchPage need that call first.
	 */
	private StringBuilder searchFileContents;
	/**
	 * Accessor names already documented; createAccessorDocs skips any name found here, so when two
	 * metadata files list the same name only the earlier call in recreateFiles documents it.
	 */
	private ArrayList<String> accessorKeywords = new ArrayList<String>();
	/**
	 * Names already emitted as TypeScript entries, so a name that appears again, alone or as one
	 * of several comma-separated alternatives, is written once.
	 */
	private ArrayList<String> accessorKeywordsForTypeScript = new ArrayList<String>();
	/**
	 * Set on each createAccessorDocs call and read by getAttributeValue to pick platform-specific
	 * sample values, so the helpers must run after it is set.
	 */
	private ApplicationType appType;
	/**
	 * Search records from every page folder; buildLunrIndex gives each record its list position as
	 * its id.
	 */
	private List<Map<String, String>> lunrDocument = Collections
			.synchronizedList(new ArrayList<Map<String, String>>());

	/**
	 * Re-skins a single page folder: a directory path uses its own name and a file path uses its
	 * parent's name, so ".../pages/guide/intro.html" re-skins "guide". skinOnly is true, so the
	 * all-topics page is untouched and the generated nav file is kept.
	 */
	public void recreateFiles(String filePath) {
		File file = new File(filePath);
		if (file.isDirectory()) {
			createDocs(file.getName(), true);
		} else {
			createDocs(file.getParentFile().getName(), true);
		}

	}
	public void recreateFiles() {
		copyAssets();
		copyIndexFile();
		// The TypeScript file is removed before the accessor passes, which all write to this same
		// path.
		String typeScriptFilePath = Configuration.getAbsoluteUserPath("scripts/demo/typescript/sahi_apis.ts");
		Utils.deleteFile(typeScriptFilePath);
		// Every call shares the accessor single-entry, script and TypeScript templates but has its
		// own metadata file, page template and output page; the order matters because a name
		// documented by an earlier call is skipped by later ones.
		createAccessorDocs("html.json", ApplicationType.BROWSER, "accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts", "accessor-apis.html", "apis.sah", "sahi_apis.ts", "accessors-template.html");
		createAccessorDocs("polymer.json", ApplicationType.BROWSER, "accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts", "polymer-accessor-apis.html", "polymer-apis.sah", "sahi_apis.ts", "polymer-accessors-template.html");
		createAccessorDocs("mswindows.json", ApplicationType.WINDOWS, "windows-accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts", "windows-accessor-apis.html", "apis.sah", "sahi_apis.ts", "windows-accessors-template.html");
		createAccessorDocs("java.json", ApplicationType.JAVA, "java-accessor-single-template.html", "accessor-single-template-apisjs.js",  "accessor-single-template-typescript.ts", "java-accessor-apis.html", "apis.sah", "sahi_apis.ts", "java-accessors-template.html");
		createAccessorDocs("oracle.json", ApplicationType.JAVA, "oracle-applet-accessor-single-template.html", "accessor-single-template-apisjs.js",  "accessor-single-template-typescript.ts", "oracle-applet-accessor-apis.html", "apis.sah", "sahi_apis.ts", "oracle-applet-accessors-template.html");
		createAccessorDocs("flex.json", ApplicationType.FLEX, "flex-accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts", "flex-accessor-apis.html", "apis.sah", "sahi_apis.ts", "flex-accessors-template.html");
		createAccessorDocs("android.json", ApplicationType.ANDROID, "android-accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts", "android-accessor-apis.html", "apis.sah", "sahi_apis.ts", "android-accessors-template.html");
		createAccessorDocs("ios.json", ApplicationType.IOS, "ios-accessor-single-template.html", "accessor-single-template-apisjs.js", "accessor-single-template-typescript.ts", "ios-accessor-apis.html", "apis.sah", "sahi_apis.ts", "ios-accessors-template.html");
		// The apis.sah written by the accessor passes is removed here, before the folder jobs,
		// whose skin calls are given the same path.
		String apisSahFilePath = Configuration.getAbsoluteUserPath("scripts/apis.sah");
		Utils.deleteFile(apisSahFilePath);
		File pagesDir = new File(Configuration.getAbsolutePath("docs/src/pages/"));
		// The pages folder must exist, since listFiles returns null when the path is not a
		// directory.
		File[] files = pagesDir.listFiles();
		// The search page template must be loaded before the folder jobs start. Each job replaces
		// its own @folderName@ token in searchFileContents, a plain StringBuilder shared across
		// threads, through the synchronized appendToSearchPage.
		createSearchPage();
		// A cached pool starts a new thread whenever no idle one is free, so the folder jobs can
		// all run at once.
		ExecutorService es = Executors.newCachedThreadPool();
		for (final File dir : files) {
			if (dir.isDirectory()) {
				es.execute(new Runnable() {
					@Override
					public void run() {
						// Uses the non-skinOnly form, so this folder's navigation is added to the
						// all-topics page and its generated nav file is deleted.
						createDocs(dir.getName());
						try {
							// The file is created in the source page folder, after that folder has
							// already been skinned in this run.
							File indexFile = new File(dir.getAbsoluteFile(),
									"index.html");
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
		// shutdown accepts no new jobs and lets queued ones finish; awaitTermination then waits up
		// to five minutes and returns false on timeout, after which the steps below still run.
		es.shutdown();
		try {
			boolean finished = es.awaitTermination(5, TimeUnit.MINUTES);
			System.out.println("Finished: " + finished);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Runs after the pool so that lunrDocument holds the records of the folders that finished.
		configureLunrSearch();
		// The hand-written TypeScript declarations are read and written to the same file the
		// accessor passes wrote.
		String typeScriptManualFilePath = Configuration.getAbsolutePath("docs/src/config/typescript-manual.ts");
		byte[] data = Utils.readFile(typeScriptManualFilePath);
		Utils.writeFile(data, typeScriptFilePath, false);
		// Written last, after every folder job has had its chance to replace its token in
		// searchFileContents.
		finishSearchPage();
		System.out.println("Sahi Docs created");
	}

	/**
	 * Builds and runs the index script, then replaces the output search page with the source copy,
	 * removing any earlier output first; a copy failure is printed and ignored.
	 */
	private void configureLunrSearch() {
		buildLunrIndex();
		File searchFileIn = new File(Configuration
				.getAbsolutePath("docs/src/config/lunr/search.html"));
		File searchFileOut = new File(Configuration
				.getAbsolutePath("htdocs/docs/search.html"));
		Utils.deleteDir(searchFileOut);
		try {
			FileUtils.copyFile(searchFileIn, searchFileOut);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serialises lunrDocument into a JSON array, placing a comma before every element but the
	 * first, inserts it into the builder template and both saves the result to build_lunr_index.js
	 * and runs it. For three records the ids are "0", "1" and "2", written into the record maps
	 * themselves.
	 */
	private void buildLunrIndex() {
		StringBuilder json = new StringBuilder();
		json.append("[");
		for (int i = 0; i < lunrDocument.size(); i++) {
			if (i != 0) {
				json.append(",");
			}
			Map lunrDoc = lunrDocument.get(i);
			// The id is stored as a string because the records are string-to-string maps.
			lunrDoc.put("id", Integer.toString(i));
			json.append(Utils.toJSON(lunrDoc));
		}
		json.append("]");
		String lunrIndexBuilder = Utils.readFileAsString(Configuration
				.getAbsolutePath("docs/src/config/lunr/"
						+ LUNR_INDEX_BUILDER_TEMPLATE));
		StringBuilder sb = new StringBuilder(lunrIndexBuilder);
		HTMLDecorator.replaceToken(sb, "@inputs@", json.toString());
		String path = "docs/src/config/lunr/build_lunr_index.js";
		String filePath = Configuration.getAbsolutePath(path);
		Utils.writeFile(sb.toString().getBytes(), new File(filePath), true);
		// The script is run from the in-memory text, so the saved file is only a copy for
		// inspection or a rerun.
		executeJS(sb.toString());
	}

	/**
	 * Any exception from the script is printed and swallowed, so a broken index script does not
	 * stop the all-topics page from being written.
	 */
	private void executeJS(String js) {
		try {
			new RhinoJS().execute(js);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void finishSearchPage() {
		// The flag true is the same one used for the other whole-file outputs such as the accessor
		// pages.
		Utils.writeFile(searchFileContents.toString(), searchFile, true);
	}

	/**
	 * Removes any earlier all-topics page and loads its template into memory, where the folder
	 * jobs fill it before finishSearchPage writes it.
	 */
	private void createSearchPage() {
		searchFile = Configuration.getAbsolutePath("htdocs/docs/all-topics.html");
		File searchPage = new File(searchFile);
		if (searchPage.exists()) {
			searchPage.delete();
		}
		searchFileContents = new StringBuilder(Utils.readFileAsString(Configuration
				.getAbsolutePath("docs/src/config/search-template.html")));
	}

	private synchronized void appendToSearchPage(String str, String folderName) {
		HTMLDecorator.replaceToken(searchFileContents, "@" + folderName + "@",
				str);
	}

	public void createDocsFolder() {
		Utils.createDirectory(Configuration.getAbsolutePath("htdocs/docs"));
	}

	/**
	 * Copies the source index page to the docs root; a failed copy is printed and the run
	 * continues.
	 */
	private void copyIndexFile() {
		try {
			FileUtils.copyFile(
					Configuration.getAbsolutePath("docs/src/pages/index.html"),
					Configuration.getAbsolutePath("htdocs/docs/index.html"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the output assets folder before copying, so assets removed from the source do not
	 * linger in the output.
	 */
	private void copyAssets() {
		File assetsIn = new File(
				Configuration.getAbsolutePath("docs/src/assets/"));
		File assetsOut = new File(
				Configuration.getAbsolutePath("htdocs/docs/assets/"));
		Utils.deleteDir(assetsOut);
		try {
			FileUtils.copyDir(assetsIn, assetsOut);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Form used by the folder jobs: it also feeds the all-topics page and deletes the generated
	 * nav file.
	 */
	private void createDocs(String folderName) {
		createDocs(folderName, false);
	}

	/**
	 * Skins every page of one source folder into htdocs/docs/<folderName>/ with the shared layout
	 * and API templates, and gathers that folder's search records and accessor keywords. With
	 * skinOnly true it stops after writing the side navigation.
	 */
	private void createDocs(String folderName, boolean skinOnly) {
		String layoutFile = Configuration
				.getAbsolutePath("docs/src/config/layout.html");
		String outputFolder = "htdocs/docs/";
		String pagesPath = Configuration
				.getAbsolutePath("docs/src/pages/" + folderName + "/");
		String outputPath = Configuration.getAbsolutePath(outputFolder
				+ folderName + "/");

		// The output folder has to exist before skin writes pages into it.
		Utils.createDirectory(outputPath);

		String apiTemplateFile = Configuration
				.getAbsolutePath("docs/src/config/action-api-template.html");
		String apiArgTemplateFile = Configuration
				.getAbsolutePath("docs/src/config/action-api-args-template.html");
		String apiReturnTemplateFile = Configuration
				.getAbsolutePath("docs/src/config/api-return-template.html");

		// Returns either the generated nav_gen.txt or, when the folder has neither nav.txt nor
		// nav2.txt, a path that does not exist.
		String sideNavFile = createSideNavWithHeadings(outputFolder,
				folderName);

		HTMLDecorator htmlDecorator = new HTMLDecorator();
		String apisJsFilePath = Configuration.getAbsoluteUserPath("scripts/apis.sah");
		String typeScriptFilePath = Configuration.getAbsoluteUserPath("scripts/demo/typescript/sahi_apis.ts");
		// skin returns the search records for the folder's pages, which feed the lunr index.
		List<Map<String, String>> lunrData = htmlDecorator.skin(layoutFile, sideNavFile,
				pagesPath, outputPath, apiTemplateFile,
				apiArgTemplateFile, apiReturnTemplateFile, apisJsFilePath, typeScriptFilePath);

		// lunrDocument is a synchronized list because the folder jobs add to it concurrently.
		// accessorKeywords is a plain ArrayList, so those pooled threads append to it under its
		// lock.
		lunrDocument.addAll(lunrData);
		synchronized (accessorKeywords) {
			accessorKeywords.addAll(htmlDecorator.getAccessorKeywords());
		}

		String sideNavHTML = htmlDecorator.getSideNavHTML();
		htmlDecorator.createSideNavigation(sideNavFile);
		// sideNavFile is nav_gen.txt or a missing path, so the hand-written nav.txt or nav2.txt is
		// never deleted here.
		if (!skinOnly) {
			// Links are given the folder prefix because the all-topics page sits one level above
			// the folder pages.
			appendToSearchPage(
					fixSearchURLs(sideNavHTML, folderName) + "\n", folderName);
			Utils.deleteFile(sideNavFile);
		}
		
	}

	/**
	 * Prefixes only links written exactly as "<li><a href='", so with folder "guide" the text
	 * "<li><a href='intro.html'" becomes "<li><a href='guide/intro.html'"; double-quoted hrefs are
	 * left as they are.
	 */
	private String fixSearchURLs(String sideNavHTML, String folderName) {
		sideNavHTML = sideNavHTML.replace("<li><a href='", "<li><a href='"
				+ folderName + "/");
		return sideNavHTML;
	}

	/**
	 * Reads nav.txt, or nav2.txt when nav.txt is absent, as CSV and writes nav_gen.txt with the
	 * same rows plus one row per heading found in each listed page. Headings are read from the
	 * page already in the output folder; createDocs calls this before skin, so they come from the
	 * previous run, and a page not yet generated adds no heading rows.
	 */
	private String createSideNavWithHeadings(String outputFolder, String folderName) {
		String navFile = Configuration.getAbsolutePath("docs/src/pages/"
				+ folderName + "/nav.txt");
		if (!new File(navFile).exists()) {
			navFile = Configuration.getAbsolutePath("docs/src/pages/"
					+ folderName + "/nav2.txt");
		}

		String navFileWithHeadings = Configuration
				.getAbsolutePath("docs/src/pages/" + folderName + "/nav_gen.txt");

		if (!new File(navFile).exists()) {
			return navFile;
		}

		List<List<String>> data = CSV.readCSVAs2DList(navFile);
		StringBuilder sb = new StringBuilder();
		final String navSeparator = HTMLDecorator.getNavSeparator();
		for (List<String> row : data) {
			// Heading depth is reset for every row; a first column that is not a number leaves the
			// page indent at 0.
			int pageIndent = 0;
			int lastHeader = 0;
			int lastIndent = 0;
			try {
				pageIndent = Integer.parseInt(row.get(0));
			} catch (Exception e) {
			}
			// Rows with three or more columns name a page file in the third column; shorter rows
			// are copied as indent and title only.
			if (row.size() > 2) {
				sb.append(row.get(0) + navSeparator + row.get(1) + navSeparator
						+ row.get(2) + "\n");
				String fileName = row.get(2);
				File file = new File(Configuration.getAbsolutePath(outputFolder
						+ folderName + "/" + fileName));
				if (file.exists()) {
					// Group 1 is the heading level and group 2 its text up to the next closing
					// heading tag.
					Pattern pattern = Pattern.compile("<h([1-6])>(.*?)</h");
					Matcher matcher = pattern.matcher(Utils
							.readFileAsString(file));
					while (matcher.find()) {
						String h = matcher.group(1);
						int currentHeader = Integer.parseInt(h);
						// Depth rises by one for a deeper heading and falls by one for a shallower
						// one, never below 1. With page indent 1 and headings h2, h3, h3, h2 the
						// rows get indents 2, 3, 3, 2; going from h4 straight back to h2 falls
						// only one step.
						if (currentHeader > lastHeader) {
							lastIndent++;
						} else if (currentHeader < lastHeader && lastIndent > 1) {
							lastIndent--;
						}
						lastHeader = currentHeader;
						int hi = pageIndent + lastIndent;
						String heading = matcher.group(2);
						heading = heading.replaceAll("<a name.*?>", ""); // remove
																			// anchors
																			// before
																			// putting
																			// in
																			// nav
						heading = heading.replace("</a>", "");
						// The cleaned heading text also serves as the link fragment, so heading
						// "Setup" in "page.html" links to "page.html#Setup".
						sb.append(hi + navSeparator + heading + navSeparator
								+ fileName + "#" + heading + "\n");
					}
				}

			} else {
				sb.append(row.get(0) + navSeparator + row.get(1) + "\n");
			}
		}
		Utils.writeFile(sb.toString(), navFileWithHeadings, true);
		return navFileWithHeadings;
	}

	/**
	 * Builds one accessor page from a metadata JSON file: each new accessor name gets a doc entry
	 * in one of six groups, and the first entry for a name also gets a script stub and a
	 * TypeScript entry. A missing or blank metadata file makes it return before writing anything,
	 * though appType has already changed.
	 */
	void createAccessorDocs(String jsonFileName, ApplicationType appType, String accessorSingleTemplate, String apiSahSingleTemplate, String typeScriptSingleTemplate,
			String outputFileName, String apiSahFileName, String typeScriptFileName, String fullTemplateFileName) {
		String jsonStr = null;
		this.appType = appType;
		String jsonFilePath = null;
		// Android and iOS metadata are read from sibling folders outside the configured path;
		// every other platform uses config/accessor_metadata.
		if (appType.equals(ApplicationType.ANDROID)) {
			jsonFilePath  = Configuration.getAbsolutePath("../sahi_android/metadata/" + jsonFileName);
		} else if (appType.equals(ApplicationType.IOS)) {
			jsonFilePath  = Configuration.getAbsolutePath("../sahi_ios2/metadata/" + jsonFileName);
		} else {
			jsonFilePath  = Configuration.getAbsolutePath("config/accessor_metadata/" + jsonFileName);
		}
		jsonStr = Utils.getfileDataIfExists(new File(jsonFilePath));
		
		if (Utils.isBlankOrNull(jsonStr)) {
			return;
		}

		String templateStr = Utils.readFileAsString(Configuration
				.getAbsolutePath("docs/src/config/" + accessorSingleTemplate));
		String templateStrApisJs = Utils.readFileAsString(Configuration.getAbsolutePath("docs/src/config/" + apiSahSingleTemplate));
		String templateStrTypeScript = Utils.readFileAsString(Configuration.getAbsolutePath("docs/src/config/" + typeScriptSingleTemplate));
		String outputPath = Configuration.getAbsolutePath("docs/src/pages/sahi-apis/"
				+ outputFileName);
		
		String apisJsFilePath = Configuration.getAbsoluteUserPath("scripts/" + apiSahFileName);
		String typeScriptFilePath = Configuration.getAbsoluteUserPath("scripts/demo/typescript/" + typeScriptFileName);
		
		StringBuilder apisJs = new StringBuilder();
		StringBuilder typeScript = new StringBuilder();
		
		StringBuilder all = new StringBuilder();
		
		StringBuilder normaltags = new StringBuilder();
		StringBuilder inputs = new StringBuilder();
		StringBuilder buttons = new StringBuilder();
		StringBuilder dropDowns = new StringBuilder();
		StringBuilder files = new StringBuilder();
		StringBuilder tables = new StringBuilder();

		// Each platform's TypeScript block starts with a comment line naming the platform.
		typeScript.append("\r\n//" + appType.getName() + " Accessor APIs\r\n");
		
		List<MetadataObject> allMetadata = new RhinoJS().loadMetadata(jsonStr, appType);
		Set<String> processedTags = new HashSet<String>();
		for (MetadataObject mo : allMetadata) {
			String name = mo.getName();
			// Blank names and names already documented by this or an earlier call are skipped
			// before any output is produced.
			if (Utils.isBlankOrNull(name) || accessorKeywords.contains(name)) {
				continue;
			}
			accessorKeywords.add(name);
			
			if (!processedTags.contains(name)) {
				String singleEntryApisJs = getSingleAPIDoc(templateStrApisJs, mo, appType).toString();
				singleEntryApisJs = new HTMLDecorator().modifySquareTags(singleEntryApisJs);
				singleEntryApisJs = singleEntryApisJs.replace("\n", "\n * ");
				singleEntryApisJs = "\n/** " + singleEntryApisJs.replace(" * NOCOMMENT", " **/\n");
				apisJs.append(singleEntryApisJs);
	
				String singleEntryTypeScript = getAccessorAPIForTypeScript(templateStrTypeScript, mo).toString();
				typeScript.append(singleEntryTypeScript);
				processedTags.add(name);
			}
			
			// Entries without a type are grouped by name: table, row and cell accessors under
			// tables, textarea under inputs, select and option under dropdowns, the rest under
			// normal tags. Typed entries go to files for _file, to buttons when the raw action is
			// "_click" and otherwise to inputs; an action of "click" without the underscore is not
			// matched here.
			StringBuilder singleAPIDoc = getSingleAPIDoc(templateStr, mo, appType);
			if (Utils.isBlankOrNull(mo.getType())) {
				if (name.startsWith("_table") || "_row".equals(name) || "_cell".equals(name)) {
					tables.append(singleAPIDoc);
				} else if ("_textarea".equals(name)) {
					// display under inputs
					inputs.append(singleAPIDoc);
				} else if ("_select".equals(name) || "_option".equals(name)) {
					// display under dropdowns
					dropDowns.append(singleAPIDoc);
				} else {
					normaltags.append(singleAPIDoc);
				}
			} else if ("_file".equals(name)) {
				files.append(singleAPIDoc);
			} else if ("_click".equals(mo.getAction())) {
				buttons.append(singleAPIDoc);
			} else {
				inputs.append(singleAPIDoc);
			}

			all.append(singleAPIDoc);
		}


		
		// Each group replaces its own token in the platform's page template.
		String accessorsTemplateStr = Utils
				.readFileAsString(Configuration
						.getAbsolutePath("docs/src/config/" + fullTemplateFileName));
		StringBuilder sb = new StringBuilder(accessorsTemplateStr);
		HTMLDecorator.replaceToken(sb, "@inputs@", inputs.toString());
		HTMLDecorator.replaceToken(sb, "@buttons@", buttons.toString());
		HTMLDecorator.replaceToken(sb, "@dropdowns@", dropDowns.toString());
		HTMLDecorator.replaceToken(sb, "@files@", files.toString());
		HTMLDecorator.replaceToken(sb, "@tables@", tables.toString());
		HTMLDecorator.replaceToken(sb, "@normaltags@", normaltags.toString());

		// The page is written into the source folder docs/src/pages/sahi-apis, so the later folder
		// jobs skin it like any hand-written page.
		Utils.writeFile(sb.toString(), outputPath, true);
		Utils.writeFile(apisJs.toString(), apisJsFilePath, false );
		// Flex accessors get script stubs but no TypeScript entries.
		if (!appType.equals(ApplicationType.FLEX)) {
			Utils.writeFile(typeScript.toString(), typeScriptFilePath, false );
		}
	}

	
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
		} else {
			if (!accessorKeywordsForTypeScript.contains(name)) {
				template.append(templateStr);
				HTMLDecorator.replaceToken(template, "@name@", name);
				accessorKeywordsForTypeScript.add(name);
			}
		}
		return template;
	}
	
	/**
	 * Fills a single-accessor template with the accessor's title, versions, sample attribute
	 * values, sample tag HTML, alternative locators, actions and assertions. An action without a
	 * leading underscore gets one, so "click" becomes "_click".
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
		// Android and iOS entries that list no attributes get a default attribute list, which
		// drives the alternatives, sample tag and attribute text.
		if (appType.equals(ApplicationType.ANDROID) && attributesAr.length == 0) {
			attributesAr = new String[] {"text", "contentDesc", "resourceId", "index"};
		} else if (appType.equals(ApplicationType.IOS) && attributesAr.length == 0) {
			attributesAr = new String[] {"identifier", "label", "placeholderValue", "title", "value", "index"};
		}

		// Object versions
		String[] sinceVersion = mo.getSinceVerion();
		String osVersion = sinceVersion.length > 0 ? sinceVersion[0] : "NA"; // Object version since Sahi version
		// Versions are read by position; a missing position shows "NA", so a two-element list
		// fills only the first two version tokens.
		String proVersion = sinceVersion.length > 1 ? sinceVersion[1] : "NA";
		String starterVersion = sinceVersion.length > 2 ? sinceVersion[2] : "NA";
		String desktopVersion = sinceVersion.length > 3 ? sinceVersion[3] : "NA";
		String mobileVersion = sinceVersion.length > 4 ? sinceVersion[4] : "NA";
		
		StringBuilder title = new StringBuilder();
		StringBuilder note = null;
		// For "_a,_b" the title becomes "_a | _b", the note reads "You may use either _a or _b",
		// and the rest of the template uses "_a" as the name.
		if (name.indexOf(",") != -1) {
			note = new StringBuilder("You may use either ");
			String[] names = name.split(",");
			
			for (int i = 0; i < names.length; i++) {
				if (i!= 0) {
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
		HTMLDecorator.replaceToken(template, "@osVersion@", osVersion);
		HTMLDecorator.replaceToken(template, "@proVersion@", proVersion);
		HTMLDecorator.replaceToken(template, "@starterVersion@", starterVersion);
		HTMLDecorator.replaceToken(template, "@desktopVersion@", desktopVersion);
		HTMLDecorator.replaceToken(template, "@mobileVersion@", mobileVersion);
		HTMLDecorator.replaceToken(template, "@nameValue@", getAttributeValue(name, "name"));
		HTMLDecorator.replaceToken(template, "@idValue@", getAttributeValue(name, "id"));
		// The note row is shown only for comma-separated names; otherwise it is hidden by its
		// style.
		if (note != null) {
			HTMLDecorator.replaceToken(template, "@note@", note.toString());
			HTMLDecorator.replaceToken(template, "@note_style@", "style=\"display: table-row;\"");
		} else {
			HTMLDecorator.replaceToken(template, "@note_style@", "style=\"display: none;\"");
		}

		// Uses the original value kind, before the _select override below changes it to
		// "optionText" for the later tokens.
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
		// An accessor with no action is documented with _click, and for _click no value argument
		// is added; for another action on "_textbox" with value kind "value" the part is ", " plus
		// the quoted sample "apple".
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
	 * Returns the sample value of the first attribute not starting with "encaps_", or null when
	 * every attribute does or the list is empty.
	 */
	private String getFirstAttributeValue(String name, String[] attributesAr) {
		for (String attr: attributesAr) {
			if (!attr.startsWith("encaps_")) {
				return getAttributeValue(name, attr);
			}
		}
		return null;
	}

	/**
	 * Only _select, _checkbox and _radio get sample action code, using the sample name attribute;
	 * _radio gets only the check line and every other accessor gets an empty string.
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
		} else if ("_checkbox".equals(name) || "_radio".equals(name)) {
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
	 * Joins readable attribute names with ", ", skipping "encaps_" attributes. FN entries share
	 * one counter, so for "_image" with FN, FN, id the text is "image file name, associated label,
	 * id".
	 */
	private String getAttributesToDisplay(String name, String[] attributesAr) {
		StringBuilder sb = new StringBuilder();
		String[] imageFNs = {"image file name", "associated label"};
		String[] flexFNs = {"flex id", "flex uid"};
		int counter = 0;
		boolean start = true;
		for (int i = 0; i < attributesAr.length; i++) {
			String attr = attributesAr[i];
			if (attr.startsWith("encaps_")) {
				continue;
			}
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
	 * The assertion sample depends on the value kind: "checked" gives true and false checks,
	 * "value", "sahiText" and "optionText" compare the sample with the matching getter, and any
	 * other kind gives an empty string.
	 */
	private String getAssertions(String[] attributesAr, String name,
			String value) {
		StringBuilder sb = new StringBuilder();
		String api = name + "(" + getAttributeValue(name, "id") + ")";
		if ("checked".equals(value)) {
			sb.append("_assertTrue(_getAttribute(" + api + " , \"checked\"" + ")); // checked\n");
			sb.append("_assertFalse(_getAttribute(" + api + " , \"checked\"" + ")); //  not checked\n");
		} else if ("value".equals(value)) {
			sb.append("_assertEqual(" + getAttributeValue(name, value) + ", " + "_getValue(" + api + "));\n");
		} else if ("sahiText".equals(value)) {
			sb.append("_assertEqual(" + getAttributeValue(name, value) + ", " + "_getText(" + api + "));\n");
		} else if ("optionText".equals(value)) {
			sb.append("\n// single option\n_assertEqual(" + getAttributeValue(name, value) + ", " + "_getSelectedText(" + api + "));");
			sb.append("\n// multiple options\n_assertEqual(" + getAttributeValue(name, "optionText2") + ", " + "_getSelectedText(" + api + "));");
		}

		return sb.toString();
	}

	/**
	 * Lists sample locator calls, one per attribute that has a sample value; attributes such as FN
	 * that have none are left out. For a browser, attributes id, sahiText, className become id,
	 * sahiText, sahiTextRegEx, sahiTextRegEx2, classNameIndex, classNameRegEx2, multi, multiRegEx.
	 */
	private String getAlternatives(String name, String[] attributesAr, ApplicationType applicationType) {
		List<String> list = new ArrayList<String>();
		list.addAll(Arrays.asList(attributesAr));
		
		if (applicationType.equals(ApplicationType.BROWSER)) {
			int sahiTextIx = list.indexOf("sahiText");
			if (sahiTextIx != -1) {
				// Both regex entries are inserted at the same index, the second first, so they end
				// up in the order sahiTextRegEx then sahiTextRegEx2.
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
			if (attributeValue != null) {
				sb.append("\n//" + getHumanReadable(attr) + "\n");
				// Flex samples are prefixed with the component lookup call.
				if (applicationType.isFlex()) {
					sb.append("_f(\"mxComponents\").");
				}
				sb.append(name + "(" + attributeValue + ")");
			}
		}
		return sb.toString();

	}

	/**
	 * Attribute names not listed here are shown unchanged.
	 */
	private String getHumanReadable(String attr) {
		if ("className".equals(attr)) {
			return "css class";
		} else if ("classNameIndex".equals(attr)) {
			return "css class with index";
		} else if ("sahiText".equals(attr)) {
			return "visible text";
		} else if ("sahiTextRegEx".equals(attr)) {
			return "visible text with regular expression";
		} else if ("sahiTextRegEx2".equals(attr)) {
			return "visible text with regular expression";
		} else if ("classNameRegEx".equals(attr)) {
			return "css class with regular expression and index";
		} else if ("classNameRegEx2".equals(attr)) {
			return "css class with regular expression and index";
		} else if ("multi".equals(attr)) {
			return "multiple attributes as JSON";
		} else if ("multiRegEx".equals(attr)) {
			return "multiple attributes as JSON including regular expression";
		}
		return attr;
	}

	/**
	 * Returns the quoted sample value of an attribute for an accessor, or null when either
	 * argument is null or the attribute has no sample. The accessor name loses its prefix first:
	 * "_jvOr" drops five characters, "_jv" three, "_a" or "_m" two, any other leading underscore
	 * one.
	 */
	private String getAttributeValue(String name, String attr) {
		if (attr == null) { return null; }
		if (name == null) { return null;}

		String nameNoUnderscore = "";
		if (name.startsWith("_jvOr")) {
			nameNoUnderscore = name.substring(5);
		} else if (name.startsWith("_jv")) {
			nameNoUnderscore = name.substring(3);
		} else if (name.startsWith("_a") || name.startsWith("_m")) {
			nameNoUnderscore = name.substring(2);
		} else {
			nameNoUnderscore = name.indexOf("_") == 0 ? name.substring(1) : name;
		}
		
		// Only the first letter is lowercased, so "Text" looks up "text"; a one-letter attribute
		// is used as given.
		if (attr.length() > 1) {
			attr = attr.substring(0,1).toLowerCase() + attr.substring(1);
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
		map.put("title|alt", "brief description");
		map.put("href", "http://a.example.com/");
		map.put("src", "http://a.example.com/");
		map.put("title|alt", "brief description");
		map.put("sahiText", nameNoUnderscore + " text");
		// The regex samples split the bare name at half its length: "textbox" gives "/tbox te/"
		// and "/tex.*text/".
		map.put("sahiTextRegEx", "/" + nameNoUnderscore.substring(nameNoUnderscore.length()/2) + " te/");
		map.put("sahiTextRegEx2", "/" + nameNoUnderscore.substring(0, nameNoUnderscore.length()/2) + ".*text/");
		map.put("sahiTextNoQuote", nameNoUnderscore + " text");
		map.put("index", "5");
		map.put("multi", "{className: \"shaded bigfont\", sahiIndex: 1}");
		map.put("multiRegEx", "{className: \"/shaded .*font/\", sahiIndex: 1}");
		map.put("optionText", "option one");
		map.put("optionText2", "option one,option three");
		map.put("checked", "checked");
		map.put("text", "elementText");
		map.put("contentDesc", "elementContentDesc");
		map.put("resourceId", "com.raltafen.SahiTestApp:id/elementId");
		map.put("identifier", "elementIdentifier");
		map.put("label", "elementLabel");
		map.put("placeholderValue", "elementPlaceholderValue");
		map.put("title", "elementTitle");
		
		if (appType.equals(ApplicationType.IOS)) {
			map.put("id", "elementIdentifier");
			map.put("value", "elementValue");
		}
		
		// Desktop platforms build the multi samples from the name; "_jvButton" gives {name:
		// "Button_name", sahiIndex: 1} and {name: "/Button .*name/", sahiIndex: 1}. Java
		// scrollbars use ToolTipText instead of name.
		if (appType.equals(ApplicationType.JAVA) || appType.equals(ApplicationType.JAVA_APPLET) || appType.equals(ApplicationType.WINDOWS)) {
			nameNoUnderscore = nameNoUnderscore + "_name\"";
			String firstAttribute = "name: \"" + nameNoUnderscore;
			if (name.indexOf("Scrollbar") != -1 && !appType.equals(ApplicationType.WINDOWS)) {
				nameNoUnderscore = nameNoUnderscore.replace("_name\"", "_ToolTipText\"");
				firstAttribute = "ToolTipText: \"" + nameNoUnderscore;
			}
			map.put("multi", "{" + firstAttribute + ", sahiIndex: 1}");
			firstAttribute = firstAttribute.replace(nameNoUnderscore, "/" + nameNoUnderscore.substring(0, nameNoUnderscore.length()-1)  + "/" + "\"").replaceAll("_", " .*");
			map.put("multiRegEx", "{" + firstAttribute + ", sahiIndex: 1}");
		}
		String value = map.get(attr);
		if (value == null) {
			return null;
		}
		// Index, NoQuote and multi samples are returned as written because they are numbers, bare
		// text or object literals; all others are quoted.
		return "index".equals(attr) || attr.contains("NoQuote") || attr.contains("multi") ? value : Utils.quote(value);
	}

	/**
	 * Sample input text per box type, so date, time, number and similar boxes show a plausible
	 * value; any other name gets "apple".
	 */
	private String getValueFor(String nameNoUnderscore) {
		if ("datebox".equals(nameNoUnderscore)) {
			return "2012-12-18";
		} else if ("datetimebox".equals(nameNoUnderscore)) {
			return "9/6/2011 14:06:48";
		} else if ("datetimelocalbox".equals(nameNoUnderscore)) {
			return "1985-04-12T23:20:50.52";
		} else if ("emailbox".equals(nameNoUnderscore)) {
			return "my_email@mail.example";
		} else if ("monthbox".equals(nameNoUnderscore)) {
			return "1996-12";
		} else if ("numberbox".equals(nameNoUnderscore)) {
			return "13579";
		} else if ("rangebox".equals(nameNoUnderscore)) {
			return "5";
		} else if ("telephonebox".equals(nameNoUnderscore)) {
			return "123-555-2000";
		} else if ("timebox".equals(nameNoUnderscore)) {
			return "17:39:57";
		} else if ("urlbox".equals(nameNoUnderscore)) {
			return "http://www.example.com/blah.html";
		} else if ("weekbox".equals(nameNoUnderscore)) {
			return "1996-W16";
		}
		return "apple";
	}

	/**
	 * Builds a sample opening tag from the tag, type and attributes, one attribute per line. A
	 * value attribute is added when the value kind is "value" and the attributes lack it; with
	 * sahiText the sample text and a closing tag follow, otherwise only the tag end.
	 */
	private String getTagHTML(String name, String tag, String type, String[] attributesAr, String value) {
		String s = "<" + tag + " ";
		s += Utils.isBlankOrNull(type) ? "" : "type=\"" + type + "\"";
		boolean addSahitext = false;
		boolean valueAdded = false;
		for (String attr : attributesAr) {
			if ("FN".equals(attr)) {
				continue;
			}
			if ("sahiText".equals(attr)) {
				addSahitext = true;
			}
			if ("value".equals(attr)) {
				valueAdded = true;
			}
			String htmlAttribute = getHTMLAttribute(attr);
			if (!Utils.isBlankOrNull(htmlAttribute)) {
				s += " " + htmlAttribute + "=" + getAttributeValue(name, attr) + "\n";
			}
		}

		if (!valueAdded && "value".equals(value)) {	s += " value=" + getAttributeValue(name, "value") + "\n";}

		if (addSahitext) {
			s += " >" + getAttributeValue(name, "sahiTextNoQuote") + "</" + tag
					+ ">";
		} else {
			s += " >";
		}
		return s;
	}

	/**
	 * className is written as class, while index, sahiText and any "encaps" attribute return null
	 * and are left out of the sample tag.
	 */
	private String getHTMLAttribute(String attr) {
		if ("className".equals(attr)) {
			return "class";
		} else if ("index".equals(attr) || "sahiText".equals(attr)
				|| attr.startsWith("encaps")) {
			return null;
		}
		return attr;
	}

	public static void main(String[] args) {
		// Configuration must be initialised first because every path here is resolved through it.
		Configuration.init();
		new SahiDocumentor().recreateFiles();
	}

}
