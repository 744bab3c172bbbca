package net.sf.torlevia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.torlevia.config.Configuration;

/**
 * CSV text whose first row names the columns; each later, non-blank row is a map from column name
 * to value. Cells are split on the separator (setSeparator, else the configured CSV word
 * separator), and a cell in double quotes may hold separators, line breaks and doubled quotes.
 * The static readers return every line as a list of cells, a blank line as an empty list.
 */
public class CSV {
	private static char separator;

	private List<String> header = new ArrayList<String>();
	private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private String idField;

	/**
	 * Sets the separator for every CSV read and written in this JVM.
	 */
	public static void setSeparator(char c) {
		separator = c;
	}

	/**
	 * Reads the file with cells trimmed.
	 */
	public static List<List<String>> readCSVAs2DList(String filePath) {
		return readCSVDataAs2DList(filePath, true);
	}

	public static List<List<String>> readCSVDataAs2DList(String filePath, boolean trim) {
		return readCSVAs2DList(filePath, String.valueOf(separator()), trim);
	}

	public static List<List<String>> readCSVAs2DList(String filePath, String separator, boolean trim) {
		return parse(Utils.readFileAsString(filePath), separator.charAt(0), trim);
	}

	public static void write2DArrayToCSV(String[][] data, String filePath) {
		StringBuilder sb = new StringBuilder();
		for (String[] row : data) {
			appendLine(sb, Arrays.asList(row));
		}
		Utils.writeFile(sb.toString(), filePath, true);
	}

	public void load(String content) {
		List<List<String>> lines = parse(content, separator(), false);
		header = lines.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(lines.get(0));
		rows = new ArrayList<Map<String, String>>();
		for (List<String> line : lines.subList(Math.min(1, lines.size()), lines.size())) {
			if (line.isEmpty()) continue;
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < header.size() && i < line.size(); i++) {
				row.put(header.get(i), line.get(i));
			}
			rows.add(row);
		}
	}

	/**
	 * A column missing from a row reads as null.
	 */
	public List<Map<String, String>> loadFromFile(String filePath) {
		load(Utils.readFileAsString(filePath));
		return rows;
	}

	/**
	 * The column whose value names a row for update.
	 */
	public void setIdField(String idField) {
		this.idField = idField;
	}

	/**
	 * Puts the changes into every row whose id field equals id; new column names are added at the
	 * end of the header.
	 */
	public void update(String id, LinkedHashMap<String, String> changes) {
		for (String column : changes.keySet()) {
			if (!header.contains(column)) header.add(column);
		}
		for (Map<String, String> row : rows) {
			if (id != null && id.equals(row.get(idField))) row.putAll(changes);
		}
	}

	/**
	 * The rows as a JSON array of objects keyed by column name.
	 */
	public String toJSON() {
		return Utils.toJSON(rows);
	}

	/**
	 * The header and the rows as CSV text; a missing value is written empty.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendLine(sb, header);
		for (Map<String, String> row : rows) {
			List<String> cells = new ArrayList<String>();
			for (String column : header) {
				cells.add(row.get(column));
			}
			appendLine(sb, cells);
		}
		return sb.toString();
	}

	static List<List<String>> parse(String content, char separator, boolean trim) {
		List<List<String>> lines = new ArrayList<List<String>>();
		List<String> line = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			if (quoted) {
				if (c != '"') {
					cell.append(c);
				} else if (i + 1 < content.length() && content.charAt(i + 1) == '"') {
					cell.append(c);
					i++;
				} else {
					quoted = false;
				}
			} else if (c == '"' && cell.toString().trim().isEmpty()) {
				quoted = true;
				cell.setLength(0);
			} else if (c == separator) {
				line.add(trim ? cell.toString().trim() : cell.toString());
				cell.setLength(0);
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < content.length() && content.charAt(i + 1) == '\n') i++;
				if (cell.length() > 0 || !line.isEmpty()) line.add(trim ? cell.toString().trim() : cell.toString());
				lines.add(line);
				line = new ArrayList<String>();
				cell.setLength(0);
			} else {
				cell.append(c);
			}
		}
		if (cell.length() > 0 || !line.isEmpty()) {
			line.add(trim ? cell.toString().trim() : cell.toString());
			lines.add(line);
		}
		return lines;
	}

	private static char separator() {
		return separator != 0 ? separator : Configuration.getCSVWordSeparator().charAt(0);
	}

	/**
	 * A cell holding the separator, a quote or a line break is quoted; null is written empty.
	 */
	private static void appendLine(StringBuilder sb, List<String> cells) {
		String sep = String.valueOf(separator());
		for (int i = 0; i < cells.size(); i++) {
			String cell = cells.get(i) == null ? "" : cells.get(i);
			if (cell.contains(sep) || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
				cell = "\"" + cell.replace("\"", "\"\"") + "\"";
			}
			sb.append(i == 0 ? "" : sep).append(cell);
		}
		sb.append("\n");
	}
}
