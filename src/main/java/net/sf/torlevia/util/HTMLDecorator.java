/*
 * Turns a folder of documentation pages into finished HTML pages. `skin` first reads a layout
 * template, API templates and a backtick-separated navigation file. It then passes each `.html` or
 * `.textile` page through `decorate`, which converts square-bracket blocks, textile, custom tags
 * and headings, and fills the layout's `@sideNav@`, `@title@` and `@content@` tokens. Each `[api]`
 * block met along the way also feeds JS doc, JSON action, TypeScript and excluded-name output
 * files, whose paths `skin` keeps in fields. `skin` must run before any page is decorated, since
 * it sets the templates and the `lookup` map that the search data uses.
 */
package net.sf.torlevia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HTMLDecorator {
	/**
	 * Cache of compiled regexes keyed by their source text. `getPattern` fills it lazily, and it
	 * is static, so every instance and every static helper shares it.
	 */
	private static HashMap<String, Pattern> patterns = new HashMap<String, Pattern>();

	/**
	 * Column separator for the navigation file, used both for CSV parsing and for the raw line
	 * scan in `populateLookupData`.
	 */
	private static String NAV_CSV_NONCOMMA_SEPARATOR = "`";

	/**
	 * Maps a page file name (third navigation column) to its navigation label. It stays null until
	 * `createSideNavigation` finds the navigation file, and `populateLunrData` adds a page-level
	 * search entry only for names found here.
	 */
	Map<String, String> lookup = null;

	/**
	 * Maps short type codes to readable names and returns any other code unchanged, e.g. "x" gives
	 * "x" and null gives null. Element codes ("e" or "el") get the wider wording only when
	 * `technologiesAvailable` is exactly "All".
	 */
	public static String getJsType(String s, String technologiesAvailable) {
		if ("s".equals(s)) return "string";
		if ("v".equals(s)) return "void";
		if ("c".equals(s)) return "character";
		if ("i".equals(s)) return "integer";
		if ("f".equals(s)) return "float";
		if ("b".equals(s)) return "boolean";

		if ("o".equals(s)) return "object";
		if ("a".equals(s)) return "array";
		if ("ar_i".equals(s)) return "array of integers";
		if ("ar_s".equals(s)) return "array of strings";
		if ("ar_o".equals(s)) return "array of objects";
		if ("ar_2d".equals(s)) return "two dimensional array of strings";
		if ("ar_el".equals(s)) return "array of element stubs";
		if ("ar_2d_el".equals(s)) return "two dimensional array of element stubs";

		if ("e".equals(s) || "el".equals(s)) {
			if ("All".equals(technologiesAvailable)) {
				return "HTML DOM/ Windows/ Java element";
			} else {
				return "HTML DOM element";
			}
		}	

		return s;
	}

	/**
	 * Passes an empty technologies value, so element codes always get the DOM-only wording.
	 */
	public static String getJsType(String s) {
		return getJsType(s, "");
	}


	/**
	 * Only "fp" is translated; every other code comes back as given.
	 */
	public static String getJsSubType(String s) {
		if ("fp".equals(s)) {
			return "filepath";
		}
		return s;
	}


	private static final Logger logger = Logger.getLogger(HTMLDecorator.class.getCanonicalName());
	/**
	 * Templates are loaded by `skin` and read when API blocks are rendered; `sideNavHTML` holds
	 * the navigation list built for the current run.
	 */
	private String apiTemplate, apiArgTemplate, sideNavHTML;
	/**
	 * Output paths for the generated API files; the write helpers skip a JS, JSON or TypeScript
	 * path that is null or empty.
	 */
	private String apisJsFilePath, typeScriptFilePath, apiReturnTemplate, apisJsonFilePath, excludedTfcApisFilePath, flowchartsActionTemplate;

	/**
	 * Expects four arguments: layout file, navigation file, pages folder and output folder. Every
	 * template and output-file argument is passed as null and `forAcademy` as false, so no search
	 * data set is limited to academy rules.
	 */
	public static void main(String[] args) {
		String layoutFile = args[0];
		String sideNavFile = args[1];
		String pagesPath = args[2];
		String outputPath = args[3];
		HTMLDecorator htmlDecorator = new HTMLDecorator();
		htmlDecorator.skin(layoutFile, sideNavFile, pagesPath, outputPath, null, null, null, null, null, null, null, null, false);
	}


	/**
	 * Reads all templates, builds the navigation once, then decorates each top-level page of
	 * `pagesPath` and gathers the search entries the pages return. A page that throws is reported
	 * and logged, and the loop moves on to the next file. A missing or non-directory `pagesPath`
	 * yields an empty list.
	 */
	public List<Map<String,String>> skin(String layoutFile, String sideNavFile, String pagesPath, String outputPath, 
			String apiTemplateFile, String apiArgTemplateFile, String apiReturnTemplateFile, String apisJsFilePath, String typeScriptFilePath, 
			String apisJsonFilePath, String excludedTfcApisFilePath, String flowchartsActionsTemplateFile, boolean forAcademy) {
		this.apisJsFilePath = apisJsFilePath;
		this.apisJsonFilePath = apisJsonFilePath;
		this.typeScriptFilePath = typeScriptFilePath;
		this.excludedTfcApisFilePath = excludedTfcApisFilePath;
		String layout = Utils.readFileAsString(layoutFile);
		sideNavHTML = createSideNavigation(sideNavFile);
		apiTemplate = Utils.readFileAsString(apiTemplateFile);
		if (flowchartsActionsTemplateFile != null && !flowchartsActionsTemplateFile.isEmpty()) {
			flowchartsActionTemplate = Utils.readFileAsString(flowchartsActionsTemplateFile);
		} else {
			flowchartsActionsTemplateFile = "";
		}
		apiArgTemplate = Utils.readFileAsString(apiArgTemplateFile);
		List<Map<String, String>> lunrDataList = new ArrayList<>();
		apiReturnTemplate = Utils.readFileAsString(apiReturnTemplateFile);
		File dir = new File(pagesPath);
		if (dir.exists() && dir.isDirectory()) {
			String folder = dir.getName();
			// Search data is built only for non-academy runs whose pages folder has one of the
			// names in `isFolderNeeded`.
			boolean isSearchDataNeeded = !forAcademy && isFolderNeeded(folder);
			File[] files = dir.listFiles();
			for (int i = 0, len = files.length; i < len; i++) {
				// Only direct children are visited, with no recursion. The suffix test is on the
				// name alone, and `layout.html` is skipped because it is the template itself.
				if ((files[i].getName().endsWith("html") || files[i].getName().endsWith("textile"))&& !files[i].getName().equals("layout.html")) {
					try {
						// `decorate` may write a `.html` sibling and delete the `.textile` file
						// during this loop; the file array was listed beforehand, so the new file
						// is not visited again.
						List<Map<String, String>> lunrData = decorate(layout, sideNavHTML, files[i], outputPath, isSearchDataNeeded);
						lunrDataList.addAll(lunrData);
					} catch (Exception e) {
						System.out.println("Error while parsing: " + files[i].getAbsolutePath());
						logger.warning(Utils.getStackTraceString(e));
					}
				}
			}
		}
		return lunrDataList;
	}

	protected boolean isFolderNeeded(String folder) {
		if (Utils.isBlankOrNull(folder)) {
			return false;
		}
		// Folder names are compared exactly and case-sensitively.
		return folder.equals("introduction") || 
				folder.equals("flowcharts") || 
				folder.equals("flowcharts-actions") || 
				folder.equals("ui-elements") || 
				folder.equals("using-sahi") || 
				folder.equals("sahi-apis") || 
				folder.equals("troubleshooting") || 
				folder.equals("scripting") || 
				folder.equals("faq");
	}


	public static String getNavSeparator() {
		return NAV_CSV_NONCOMMA_SEPARATOR;
	}

	public String createSideNavigation(String sideNavFile) {
		if (!new File(sideNavFile).exists()) {
			return "";
		}
		List<List<String>> data = CSV.readCSVAs2DList(sideNavFile, getNavSeparator(), true);
		// The lookup map is built from the raw lines of the same file, not from the parsed rows.
		populateLookupData(new File(sideNavFile));
		return createNestedHTMLLists(data);
	}

	/**
	 * Each line with at least two separators yields one entry: the text between the first and
	 * second separator becomes the label, and everything after the second becomes the key. For
	 * example "1`Intro`intro.html" maps "intro.html" to "Intro", and "0`A`b`c" maps "b`c" to "A".
	 * A later line with the same file name overwrites the earlier one. A read error is logged, and
	 * any entries already read stay in the map.
	 */
	protected void populateLookupData(File navFile) {
		try {
			lookup =  new HashMap<String, String>();
			BufferedReader reader = new BufferedReader(new FileReader(navFile));
			String line = null;
			while((line = reader.readLine()) != null) {

				int index = line.indexOf(getNavSeparator());
				if(index != -1 && line.lastIndexOf(getNavSeparator()) != index) {
					String content = line.substring(index + 1);
					String name = content.substring(0, content.indexOf(getNavSeparator()));
					String fileName = content.substring(content.indexOf(getNavSeparator()) + 1 );
					lookup.put(fileName, name);
				}
			}
			reader.close();
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Each row is indent, label and optional link. A deeper indent opens one nested list and
	 * raises `lastIndent` by one, even when the indent jumps further. A shallower indent closes
	 * the lists between the two levels. A non-numeric indent counts as 0. Example: indents 0,1,1,0
	 * for a,b,c,d give "<ul><li>a<ul><li>b<li>c</ul><li>d</ul>", with newlines after each item.
	 */
	String createNestedHTMLLists(List<List<String>> data) {
		StringBuilder sb = new StringBuilder();
		int lastIndent = 0;
		sb.append("<ul>");
		for (int i = 0; i < data.size(); i++) {
			List<String> row = data.get(i);
			int indent = 0;
			try {
				indent = Integer.parseInt(row.get(0));
			} catch (Exception ignore) {
			}
			if (indent > lastIndent) {
				sb.append("<ul>");
				lastIndent++;
			} else if (indent < lastIndent && lastIndent >= 0) {
				for (int j = indent; j < lastIndent; j++) {
					sb.append("</ul>");
				}
				lastIndent = indent;
			}
			// Rows with a third column become links, and rows with only two columns become plain
			// spans. A row with fewer than two columns fails at `row.get(1)`.
			if (row.size() > 2) {
				String href = row.size() > 2 ? row.get(2) : "";
				// This single href is the only link that opens in a new window.
				if (!href.equals("https://docs.example/docs/introduction/all-versions.html")) {
					sb.append("<li><a href='" + href + "'>" + row.get(1) + "</a>\n");
				} else {
					sb.append("<li><a href='" + href + "' target='_blank'>" + row.get(1) + "</a>\n");
				}
			} else {
				sb.append("<li><span>" + row.get(1) + "</span>\n");
			}
		}
		for (int i = 0; i < lastIndent; i++) {
			sb.append("</ul>");
		}
		sb.append("</ul>");
		return sb.toString();
	}

	/**
	 * The title is read from the raw first line before any conversion. The layout tokens are
	 * replaced in a fixed order, with content last, so token text that appears inside a page body
	 * is left as it is. Only `IOException` is caught here; other exceptions reach `skin`'s
	 * handler.
	 */
	private List<Map<String, String>> decorate(String layout, String sideNav, File file, String outputPath, boolean searchLunr) {
		List<Map<String, String>> lunrData = new ArrayList<>();
		try {
			StringBuilder sb = new StringBuilder(layout);
			String fileContents = Utils.readFileAsString(file);
			String title = getTitle(fileContents);
			String fileName = file.getName();
			// A textile page is converted, saved as an `.html` file beside the original, and the
			// `.textile` file is deleted, so its output name also ends in `.html`.
			if (fileName.endsWith(".textile")) {
				fileContents = parseTextile(fileContents);
				fileName = fileName.replace(".textile", ".html");
				String absolutePath = file.getAbsolutePath();
				Utils.writeFile(fileContents, absolutePath.replace(".textile", ".html"), true);
				Utils.deleteFile(absolutePath);
			}
			fileContents = docifyFile(fileContents, fileName);
			replaceToken(sb, "@sideNav@", sideNav);
			replaceToken(sb, "@title@", title);
			replaceToken(sb, "@content@", fileContents);
			String decorated = sb.toString();
			File outFile = new File((Utils.concatPaths(outputPath, fileName)));
			if (searchLunr) {
				// Search data is built from the converted page body rather than the full layout,
				// so navigation text is not indexed.
				lunrData = populateLunrData(fileContents, outFile.getAbsolutePath(), fileName);
			}
			if (outFile.exists()) {
				outFile.delete();
			}
			outFile.createNewFile();
			FileOutputStream out = new FileOutputStream(outFile);
			// The bytes use the platform default charset.
			out.write(decorated.getBytes());
			out.close();
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return lunrData;
	}

	/**
	 * Returns at most one page entry plus one entry per element with class "api". Each entry holds
	 * a title, a heading, a content and a link. The link is the output path relative to the
	 * configured `htdocs/docs` folder.
	 */
	private List<Map<String, String>> populateLunrData(String fileContents, String fullPath, String fileName) {

		List<Map<String, String>> lunrData = new ArrayList<>();
		Document doc = Jsoup.parse(fileContents);
		String link = Utils.getRelativePath(fullPath, Configuration.getAbsolutePath("htdocs/docs"));
		// Heading texts of each level are joined with no separator between the levels.
		String headings = doc.getElementsByTag("h1").text() +
				doc.getElementsByTag("h2").text() +
				doc.getElementsByTag("h3").text() + 
				doc.getElementsByTag("h4").text() +
				doc.getElementsByTag("h5").text() +
				doc.getElementsByTag("h6").text();

		if (lookup != null && lookup.get(fileName) != null) {
			Map<String, String> lunrHTMLData = new HashMap<>();
			String titl = lookup.get(fileName);
			lunrHTMLData.put("title", titl);
			lunrHTMLData.put("heading", headings);
			lunrHTMLData.put("content", doc.text());
			lunrHTMLData.put("link", link);
			lunrData.add(lunrHTMLData);
		}
		Elements elements = doc.getElementsByClass("api");
		if (!elements.isEmpty()) {
			for (Element element: elements) { 
				String apiTitle = element.getElementsByTag("h3").text();
				String apiContent = element.text();
				// The fragment is the h3 text, which matches the anchor name `modifyHeadings`
				// writes whenever the heading holds plain text.
				String apiLink = link + "#" + apiTitle;
				StringBuilder apiHeadings = new StringBuilder();
				// For titles starting with "_", every prefix is added with and without the
				// underscore. "_click" gives "_ c _c cl _cl cli _cli clic _clic click _click".
				// Camel-case word runs are added too, so "_setValue" splits into "_set" and
				// "Value" and adds "_set _setValue Value".
				if (apiTitle != null && apiTitle.startsWith("_")) {
					apiHeadings.append("_");
					String api = apiTitle.substring(1);
					StringBuilder sequence = new StringBuilder();
					for (char c : api.toCharArray()){
						sequence.append(c);
						apiHeadings.append(" " + sequence + " _" + sequence);
					}
					String[] camelWords = apiTitle.split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])");
					for(int i = 0;  i < camelWords.length; ++i){
						apiHeadings.append(" " + camelWords[i]);
						StringBuilder sb = new StringBuilder();
						for (int j = i + 1; j < camelWords.length; ++j) {
							sb.append(camelWords[j]);
							apiHeadings.append(" " + camelWords[i] + sb);
						}
					}
				}
				Map<String, String> lunrApiData = new HashMap<>();
				lunrApiData.put("title", apiTitle);
				lunrApiData.put("heading", apiHeadings.toString());
				lunrApiData.put("content", apiContent);
				lunrApiData.put("link", apiLink);
				lunrData.add(lunrApiData);
			}
		}
		return lunrData;
	}

	/**
	 * Runs the same conversion with no file name, so `[api]` blocks get a null name.
	 */
	String docifyFile(String s) {
		return docifyFile(s, null);
	}

	/**
	 * Square tags go first so code bodies are escaped before custom tags are swapped; escaped
	 * "&lt;info&gt;" then stays literal. Headings go after, so headings produced by templates and
	 * textile also get anchors.
	 */
	String docifyFile(String s, String fileName) {
		s = modifySquareTags(s, fileName);
		s = modifyCustomAngularTags(s);
		s = modifyHeadings(s);
		s = makeAssetPathsLowerCase(s);
		return s;
	}

	/**
	 * Lowercases each match from the "assets/" marker through the next double quote, prefix
	 * included. For example `src="../assets/Img/A.PNG"` becomes `src="../assets/img/a.png"`; paths
	 * inside single quotes are not matched.
	 */
	String makeAssetPathsLowerCase(String s) {
		Pattern pattern = Pattern.compile("../assets/(.*?)[\"]");
		Matcher matcher = pattern.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String orig = matcher.group();
			String lowerCase = orig.toLowerCase();
			matcher.appendReplacement(sb, lowerCase);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * First strips trailing whitespace from each line, turning "\r\n" into "\n", while keeping
	 * blank lines. It then scans for known `[token]` openers, peeking ten characters, which covers
	 * the longest opener. Each opener pairs with the first matching closer after it, with no
	 * nesting. Text outside the blocks goes through `newlineToBR`, while block bodies do not. An
	 * opener with no closer stays as plain text, and scanning resumes just past its bracket.
	 */
	public String modifySquareTags(String s, String fileName) {
		s = replaceAll(s, "[\\s]*?\n", "\n");
		int sLen = s.length();
		StringBuilder modified = new StringBuilder();
		int nonTokenStartIx = 0;
		String endToken;
		int tokenStartIx = -1, tokenEndIx;
		int findFromIx = 0, findIx;
		while ((findIx = s.indexOf("[", findFromIx)) != -1) {
			String code;
			String startToken = getSquareToken(s.substring(findIx, findIx + 10 < sLen ? findIx + 10 : sLen));
			if (startToken == null) {
				findFromIx = findIx + 1;
				continue;
			}
			endToken = startToken.replace("[", "[/");
			tokenStartIx = findIx;
			if (tokenStartIx == -1) {
				break;
			}
			tokenEndIx = s.indexOf(endToken, tokenStartIx + 1);
			if (tokenEndIx != -1) {
				// Example: "a\n\nb[icode]<x>[/icode]" yields
				// "a\n<br/>\n<br/>\nb<code>&lt;x&gt;</code>".
				modified.append(newlineToBR(s.substring(nonTokenStartIx, tokenStartIx)));
				code = s.substring(tokenStartIx + startToken.length(), tokenEndIx);
				if (startToken.equals("[code]")) {
					modified.append("<pre><code>");
					modified.append(modifyCodePart(code));
					modified.append("</code></pre>");
				} else if (startToken.equals("[icode]")) {
					modified.append("<code>");
					modified.append(modifyCodePart(code));
					modified.append("</code>");
				} else if (startToken.equals("[textile]")) {
					modified.append(parseTextile(code));
				} else if (startToken.equals("[noparse]")) {
					modified.append(code);
				} else if (startToken.equals("[console]")) {
					modified.append("<div class=\"console\">");
					modified.append(modifyCodePart(code));
					modified.append("</div>");
				} else if (startToken.equals("[api]")) {
					modified.append(parseAPI(code, fileName));
					writeToApisJs(parseForApisJs(code));
					writeToApisJson(parseForApisJson(code, fileName));
					writeToTypeScript(parseForTypeScript(code));
				}				
				nonTokenStartIx = tokenEndIx + endToken.length();
				findFromIx = nonTokenStartIx;
			} else {
				findFromIx = findIx + 1;
			}
		}
		modified.append(newlineToBR(s.substring(nonTokenStartIx, s.length())));
		s = modified.toString();
		return s;
	}	


	/**
	 * Synchronized on the instance, like the other writers. Relative image prefixes are rewritten
	 * to an absolute docs address so the images resolve outside the page folder.
	 */
	private synchronized void writeToApisJs(String apiJsDoc) {
		if (apisJsFilePath != null && !apisJsFilePath.isEmpty()) {
			apiJsDoc = apiJsDoc.replaceAll("../assets/images/", "http://docs.example/docs/assets/images/");
			Utils.writeFile(apiJsDoc, apisJsFilePath, false);	
		}
	}

	public String parseForApisJs(String code) {
		JSAPI jsapi = new JSAPI(code);
		String functionStr = "XX function @name@ (@arguments@){}XX";
		if (jsapi.name.contains(".")) {
			functionStr = "XX @name@ = function(@arguments@){}XX";
		}
		String apiTemplate = "\n@details@";
		if (jsapi.getArgs().size() > 0) {
			apiTemplate += "<b>Parameters:</b>\n@argumentDetails@";
		}
		if (jsapi.getReturnDetails().size() > 0) {
			apiTemplate += "<b>Returns:</b>\n@returnDetails@";
		}
		apiTemplate += "<b>Technologies Available:</b>\n<div style=\"position:relative;padding-left:20px;\">@technologies_available@</div>XX COMMENTCLOSE" + functionStr;	

		String apiArgTemplate = "<div style=\"position:relative;padding-left:20px;\">@name@ - @details@</div>";
		String apiRetTemplate = "<div style=\"position:relative;padding-left:20px;\">@details@</div>";
		String output = jsapi.toString(apiTemplate, apiArgTemplate, apiRetTemplate, this, "", "") ;
		return "/**" + output.replaceAll("\n", "\n * ").replace("*/", "*&#47;").replace("relation ...", "relation").replace("relations ...", "relations").replace("XX", "\n").replace("COMMENTCLOSE", "*/");
	}

	private synchronized void writeToApisJson(String apiJsDoc) {
		if (apisJsonFilePath != null && !apisJsonFilePath.isEmpty()) {
			Utils.writeFile(apiJsDoc, apisJsonFilePath, false);	
		}
	}

	private synchronized void writeToExcludedApisTxt(String apiStr) {
		Utils.writeFile(apiStr, excludedTfcApisFilePath, false);	
	}

	/**
	 * Returns an empty string for any block that mentions "deprecated" in any case. When
	 * `isTfcApi()` is null, the API is excluded only if it sits in one of the listed pages. When
	 * it is false, the API is always excluded. Excluded names go to the excluded-names file, and
	 * everything else becomes a JSON action object. Each object ends in "},", and "XX" is turned
	 * into newlines at the end.
	 */
	public String parseForApisJson(String code, String fileName) {
		JSAPI jsapi = new JSAPI(code);
		if (code.toLowerCase().contains("deprecated")) {
			return "";
		}
		if (jsapi.isTfcApi() == null) {
			if (!Utils.isBlankOrNull(fileName)) {
				if (fileName.contains("assertions.html") || fileName.contains("rest-apis.html") 
						|| fileName.contains("relation-apis.html") || fileName.contains("ai-assist-accessor-apis.html") 
						|| fileName.contains("database-apis.html") || fileName.contains("generic-accessor-apis.html")) {
					writeToExcludedApisTxt(jsapi.getName() + "\n");
					return "";
				}
			}
		} else if (!jsapi.isTfcApi()) {
			writeToExcludedApisTxt(jsapi.getName() + "\n");
			return "";
		}
		String actionStr = "XX\t{" +
				"XX\t\t\"action\": \"@name@\"," +
				"XX\t\t\"label\": \"@label@\"," +
				"XX\t\t\"details\": \"@details@\"," +
				"XX\t\t\"stepType\": [@stepType@]";

		if (jsapi.getArgs().size() > 0) {
			actionStr += "@parametersDetails@";
		}

		if (jsapi.getReturnDetails().size() > 0) {
			actionStr += "@returnDetails@";
		}
		actionStr += "XX\t},";

		String apiParametersDetailsTemplate = ",XX\t\t\"parameters\": [@paramArr@XX\t\t]";
		String apiParamTemplate = 		"XX\t\t\t{" +
				"XX\t\t\t\t\"name\": \"@name@\"," +
				"XX\t\t\t\t\"type\": \"@type@\"@subType@," +
				"XX\t\t\t\t\"details\": \"@details@\"," +
				"XX\t\t\t\t\"optional\": @optional@" +
				"XX\t\t\t},";

		String apiReturnDetailsTemplate = ",XX\t\t\"returns\": [@returnArr@XX\t\t]";
		String apiReturnTemplate = 		"XX\t\t\t{" +
				"XX\t\t\t\t\"type\": \"@type@\"@subType@," +
				"XX\t\t\t\t\"details\": \"@details@\"" +
				"XX\t\t\t},";
		String apiParamSubTypeTemplate = ",XX\t\t\t\t\"subType\": \"@subType@\"";

		String output = jsapi.toJsonString(actionStr, apiParametersDetailsTemplate, apiParamTemplate, apiReturnDetailsTemplate, apiReturnTemplate, apiParamSubTypeTemplate, this);
		return output.replace("XX", "\n");
	}


	private synchronized void writeToTypeScript(String apiJsDoc) {
		if (typeScriptFilePath != null && !typeScriptFilePath.isEmpty()) {
			apiJsDoc = apiJsDoc.replaceAll("../assets/images/", "http://docs.example/docs/assets/images/");
			Utils.writeFile(apiJsDoc, typeScriptFilePath, false);	
		}
	}

	public String parseForTypeScript(String code) {
		TypeScriptAPI tsapi = new TypeScriptAPI(code);
		if (tsapi.isIgnore() || tsapi.name.contains(".")) {
			return "";
		}
		String functionStr = "XX function @name@(@arguments@)@returnType@{@body@}XX";
		String apiTemplate = "\n@argumentDetails@\n\nTechnologies Available: @technologies_available@\n@details@XX COMMENTCLOSE" + functionStr;
		String apiArgTemplate = "@param {@type@} @name@ - @details@\n";
		String output = tsapi.toString(apiTemplate, apiArgTemplate, "", this) ;
		return "/**" + output.replaceAll("\n", "\n * ").replace("*/", "*&#47;").replace("relation ...", "relation").replace("relations ...", "relations").replace("XX", "\n").replace("COMMENTCLOSE", "*/");
	}	

	/**
	 * Wraps each heading's inner HTML in a named anchor, e.g. "<h2>Setup</h2>" becomes `<h2><a
	 * name="Setup" ...>Setup</a></h2>`. Only headings with no attributes that sit on a single line
	 * are matched, and the closing level is not checked against the opening one.
	 */
	private String modifyHeadings(String s) {
		s = replaceAll(s, "<h([1-6])>(.*?)</h[1-6]>",
				"<h$1><a name=\"$2\" class=\"headinganchor2\" hideFocus=\"hideFocus\">$2</a></h$1>");
		return s;
	}

	/**
	 * Only bare tags with no attributes are replaced. Tags in the first list also get a bold label
	 * with the tag name, e.g. "<info>" becomes `<div class="info"><strong
	 * class='heading'>info</strong>`. Tags in the second list become plain divs.
	 */
	private String modifyCustomAngularTags(String s) {
		String[] customTags = {"abstract", "info", "warning", "danger", "symptom", "cause", "resolution", "question", "answer", "goal", "steps",
				"outcome", "concepts", "next", "prev"};
		String[] customTags2 = {"classic", "flowcharts"};
		for (String tag : customTags) {
			s = s.replace("<" + tag + ">", "<div class=\"" + tag + "\">" + "<strong class='heading'>" + tag + "</strong>");
			s = s.replace("</" + tag + ">", "</div>");
		}
		for (String tag : customTags2) {
			s = s.replace("<" + tag + ">", "<div class=\"" + tag + "\">");
			s = s.replace("</" + tag + ">", "</div>");
		}
		return s;
	}

	/**
	 * Returns the opener that the sample starts with, or null. No opener is a prefix of another,
	 * so the order of checks does not matter.
	 */
	public static String getSquareToken(String sample) {
		if (sample.startsWith("[code]")) {
			return "[code]";
		} else if (sample.startsWith("[icode]")) {
			return "[icode]";
		} else if (sample.startsWith("[textile]")) {
			return "[textile]";
		} else if (sample.startsWith("[noparse]")) {
			return "[noparse]";
		} else if (sample.startsWith("[console]")) {
			return "[console]";
		} else if (sample.startsWith("[api]")) {
			return "[api]";
		}
		return null;
	}

	public String parseAPI(String s, String fileName) {
		String output = new API(s).toString(apiTemplate, apiArgTemplate, apiReturnTemplate, this, fileName, flowchartsActionTemplate);
		return output;
	}

	/**
	 * Converts textile line by line. `nextEndTag` remembers an open list or `bc.` code block, and
	 * the next blank line or the end of input closes it. Consecutive "# " or "* " lines share one
	 * list because the opener is emitted only when the tag changes. Table rows are emitted without
	 * a surrounding table.
	 */
	public static String parseTextile(String s) {
		StringBuilder sb = new StringBuilder();
		String[] lines = s.split("\n");
		String nextEndTag = "";
		for (String line : lines) {
			line = line.trim();
			String modified = "";
			if (line.startsWith("p.")) {
				modified = line.substring(2).trim();
			} else if (line.startsWith("h1.")) {
				modified = "<h1>" + line.substring(3).trim() + "</h1>";
			} else if (line.startsWith("h2.")) {
				modified = "<h2>" + line.substring(3).trim() + "</h2>";
			} else if (line.startsWith("h3.")) {
				modified = "<h3>" + line.substring(3).trim() + "</h3>";
			} else if (line.startsWith("|") && line.endsWith("|")) {
				line = line.substring(1, line.length() - 1);
				modified = "<tr><td>" + line.replace("|", "</td><td>") + "</td></tr>";
			} else if (line.startsWith("# ")) {
				if (!nextEndTag.equals("</ol>")) {
					nextEndTag = "</ol>";
					modified = "<ol>";
				}
				modified += ("<li>" + line.substring(2).trim() + "</li>");
			} else if (line.startsWith("* ")) {
				if (!nextEndTag.equals("</ul>")) {
					nextEndTag = "</ul>";
					modified = "<ul>";
				}
				modified += ("<li>" + line.substring(2).trim() + "</li>");
			} else if (line.startsWith("bc.")) {
				nextEndTag = "[/code]";
				modified = "[code]" + line.substring(3).trim();
			} else {
				if ("".equals(line.trim())) {
					if (!nextEndTag.equals("")) {
						modified += nextEndTag;
						nextEndTag = "";
					}
				}
				modified += line;
			}

			// A line holding only one half of a code pair is turned into a square token, so
			// `modifySquareTags` can later treat a code block spread over several lines as one
			// block.
			if (modified.indexOf("<code>") != -1 && modified.indexOf("</code>") == -1) {
				modified = modified.replace("<code>", "[code]");
			} else if (modified.indexOf("<code>") == -1 && modified.indexOf("</code>") != -1) {
				modified = modified.replace("</code>", "[/code]");
			}

			modified = replaceAll(modified, "<[/]?pre>" , "");
			// These inline rules run on every line, including list items and lines inside `bc.`
			// blocks.
			modified = replaceAll(modified, "[*](.*?)[*]" , "<strong>$1</strong>");
			modified = replaceAll(modified, "[@](.*?)[@]" , "<code>$1</code>");
			// A link needs a following period, comma or space, which is kept after the anchor. For
			// example `"Docs":/docs/api, more` becomes `<a href="/docs/api">Docs</a>, more`.
			modified = replaceAll(modified, "[\"](.*?)[\"]:(.*?)([., ])" , "<a href=\"$2\">$1</a>$3").replaceAll("/w/", "");
			sb.append(modified);
			sb.append("\n");
		}
		if (!nextEndTag.equals("")) {
			sb.append(nextEndTag);
		}
		String modified = sb.toString();
		// Collapsing newline runs here removes the blank lines that `newlineToBR` would otherwise
		// turn into breaks.
		modified = replaceAll(modified, "\n+", "\n").trim();
		return modified;
	}
	private static String replaceAll(String s, String regex, String replacement) {
		return getPattern(regex).matcher(s).replaceAll(replacement);
	}
	/**
	 * Compiles a regex once and reuses it on later calls with the same text.
	 */
	protected static Pattern getPattern(String regex) {
		if (!patterns.containsKey(regex)) {
			patterns.put(regex, Pattern.compile(regex));
		}
		return patterns.get(regex);
	}

	/**
	 * Single newlines are left alone. A run of two or more becomes a gap. After a closing code,
	 * strong or b tag, the gap becomes two `<br/>`. After any other tag it becomes a plain blank
	 * line, so block elements get no extra space. Anywhere else it becomes two `<br/>`. The
	 * tag-specific rule must run before the generic ">" rule. Example: "a\n\n\nb" becomes
	 * "a\n<br/>\n<br/>\nb", while "</p>\n\nb" stays "</p>\n\nb".
	 */
	public static String newlineToBR(String s) {
		s = replaceAll(s, "\r\n", "\n");
		// mark runs of blank lines, then turn them into line breaks
		s = replaceAll(s, "\n\n+", "#2nl#");
		s = replaceAll(s, "(/code|/strong|/b)>#2nl#", "$1>\n<br/>\n<br/>\n");
		s = replaceAll(s, ">#2nl#", ">\n\n");
		s = replaceAll(s, "#2nl#", "\n<br/>\n<br/>\n");
		return s;
	}

	/**
	 * Angle brackets are escaped before the highlight markers become spans, so the span markup
	 * survives. The result is trimmed.
	 */
	private String modifyCodePart(String s) {
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;");
		s = s.replace("@H@", "<span class='code-highlight'>");
		s = s.replace("@/H@", "</span>");
		return s.trim();
	}

	/**
	 * Expects the first line to be an HTML comment, e.g. "<!-- Getting Started -->" gives "Getting
	 * Started". The first four characters are dropped without checking them. Content with no
	 * newline, or a first line with no "-->", gives "Title Missing".
	 */
	private static String getTitle(String fileContents) {
		try {
			String commentedTitle = fileContents.substring(0, fileContents.indexOf("\n")).trim();
			return commentedTitle.substring("<!--".length(), commentedTitle.indexOf("-->")).trim();
		} catch (Exception e) {
			return "Title Missing";
		}
	}

	/**
	 * Replaces every occurrence of the token. Each search resumes after the inserted content, so
	 * content that contains the token is not processed again and the loop cannot run forever. Null
	 * content counts as empty.
	 */
	public static void replaceToken(StringBuilder sb, String token, String content) {
		if (content == null) {
			content = "";
		}
		for(int ix=sb.indexOf(token); ix != -1;ix=sb.indexOf(token, ix + content.length())) {
			sb.replace(ix, ix + token.length(), content);
		}
	}

	/**
	 * Set only by `skin`, so this returns null before `skin` has run.
	 */
	public String getSideNavHTML() {
		return sideNavHTML;
	}


}
