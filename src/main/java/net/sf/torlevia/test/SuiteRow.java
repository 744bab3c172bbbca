package net.sf.torlevia.test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.torlevia.util.Utils;

/**
 * One line of a suite: a script or sub suite, its start URL and its named values.
 * <p>
 * A .suite line is "script [startURL] [name=value ...]", split on whitespace; a .dd.csv has a header row whose first
 * column is the script ("#script") and whose other columns name the values. Every named value is
 * passed to the script as an argument; these names also have a meaning for the suite (spaces and
 * case ignored): url (start URL), tags, depends ("a.sah:FAILURE,PREV"), prerequisites
 * ("MODE:count,..."), timeout_minutes. Lines that are blank or start with "//" or "#" are skipped.
 */
public class SuiteRow {
	private static final String CURRENT = "current";
	private String script;
	private String url = "";
	Map<String, String> args = new LinkedHashMap<String, String>();
	String tags = "";
	private Set<String> depends;
	private Map<String, Integer> prerequisites = new HashMap<String, Integer>();
	private Map<String, Long> timeOut = new HashMap<String, Long>();

	private SuiteRow(String script, String url, Map<String, String> values) {
		this.script = script;
		if (url != null) this.url = url;
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String name = entry.getKey().replace(" ", "").toLowerCase();
			String value = entry.getValue() == null ? "" : entry.getValue().trim();
			args.put(entry.getKey(), value);
			if (value.length() == 0) continue;
			if (name.equals("url")) {
				this.url = value;
			} else if (name.equals("tags")) {
				tags = value;
			} else if (name.equals("depends")) {
				depends = new HashSet<String>(getTokens(value));
			} else if (name.equals("prerequisites")) {
				for (String prerequisite : getTokens(value)) {
					String[] modeAndCount = prerequisite.split(":");
					prerequisites.put(modeAndCount[0].trim(), modeAndCount.length > 1 ? Integer.parseInt(modeAndCount[1].trim()) : 1);
				}
			} else if (name.equals("timeout_minutes")) {
				timeOut.put(CURRENT, (long) (60000 * Double.parseDouble(value)));
			}
		}
	}

	private static List<String> getTokens(String commaSeparated) {
		List<String> tokens = new ArrayList<String>();
		for (String token : commaSeparated.split(",")) {
			if (token.trim().length() > 0) tokens.add(token.trim());
		}
		return tokens;
	}

	private static boolean isSkipped(String firstCell) {
		return firstCell == null || firstCell.trim().length() == 0 || firstCell.trim().startsWith("//") || firstCell.trim().startsWith("#");
	}

	/**
	 * The rows of a .suite file's text.
	 */
	public static List<SuiteRow> getSuiteRows(String contents) {
		List<SuiteRow> rows = new ArrayList<SuiteRow>();
		for (String line : contents.split("\r?\n")) {
			if (isSkipped(line)) continue;
			String[] tokens = line.trim().split("\\s+");
			String url = null;
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (int ix = 1; ix < tokens.length; ix++) {
				if (tokens[ix].matches("[\\w#-]+=.*")) {
					int eq = tokens[ix].indexOf('=');
					values.put(tokens[ix].substring(0, eq), tokens[ix].substring(eq + 1));
				} else if (ix == 1) {
					url = tokens[ix];
				}
			}
			rows.add(new SuiteRow(tokens[0], url, values));
		}
		return rows;
	}

	/**
	 * The rows of a .dd.csv file read as cells; the first row is the header.
	 */
	public static List<SuiteRow> getSuiteRows(List<List<String>> contents) {
		List<SuiteRow> rows = new ArrayList<SuiteRow>();
		if (contents.isEmpty()) return rows;
		List<String> header = contents.get(0);
		for (int i = 1; i < contents.size(); i++) {
			List<String> row = contents.get(i);
			if (row.isEmpty() || isSkipped(row.get(0))) continue;
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (int j = 1; j < header.size(); j++) {
				values.put(header.get(j).trim(), j < row.size() ? row.get(j) : "");
			}
			rows.add(new SuiteRow(row.get(0).trim(), null, values));
		}
		return rows;
	}

	/**
	 * Adds what the enclosing suite passes down: its arguments (this row's own win), its tags,
	 * the scripts or suites it depends on, its prerequisites (this row's own count wins) and its
	 * timeouts, keyed by suite id, beside this row's own "current" timeout.
	 */
	public void mergeTagsAndArgs(Map<String, String> parentArgs, String parentTags, Set<String> parentDepends,
			Map<String, Integer> parentPrerequisites, Map<String, Long> parentTimeOut) {
		if (parentArgs != null) {
			Map<String, String> merged = new LinkedHashMap<String, String>(parentArgs);
			merged.putAll(args);
			args = merged;
		}
		if (!Utils.isBlankOrNull(parentTags)) {
			tags = Utils.isBlankOrNull(tags) ? parentTags : tags + "," + parentTags;
		}
		if (parentDepends != null) {
			if (depends == null) depends = new HashSet<String>();
			depends.addAll(parentDepends);
		}
		if (parentPrerequisites != null) {
			Map<String, Integer> merged = new HashMap<String, Integer>(parentPrerequisites);
			merged.putAll(prerequisites);
			prerequisites = merged;
		}
		if (parentTimeOut != null) {
			for (Map.Entry<String, Long> entry : parentTimeOut.entrySet()) {
				if (!timeOut.containsKey(entry.getKey())) timeOut.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public String getScript() {
		return script;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, String> getArgs() {
		return args;
	}

	public String getTags() {
		return tags;
	}

	/**
	 * Before the suite resolves them: the paths (or PREV) with an optional ":STATUS"; after: the
	 * ids of the scripts and suites with it. Null when there are none.
	 */
	public Set<String> getDepends() {
		return depends;
	}

	public void setDepends(Set<String> depends) {
		this.depends = depends;
	}

	public Map<String, Integer> getPrerequisites() {
		return prerequisites;
	}

	public Map<String, Long> getTimeOut() {
		return timeOut;
	}
}
