package net.sf.torlevia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * CSV text kept as a list of rows of cells, the header row included, read with the given
 * separator (see CSV for quoting).
 */
public class ListBackedCSV {
	private final char separator;
	private final boolean trim;
	private List<List<String>> data = new ArrayList<List<String>>();

	public ListBackedCSV(char separator, boolean trim) {
		this.separator = separator;
		this.trim = trim;
	}

	public void loadFromString(String content) {
		data = CSV.parse(content, separator, trim);
	}

	public List<List<String>> getData() {
		return data;
	}

	public String[][] getDataAs2DArray() {
		String[][] array = new String[data.size()][];
		for (int i = 0; i < data.size(); i++) {
			array[i] = data.get(i).toArray(new String[0]);
		}
		return array;
	}

	/**
	 * The rows as a JSON array of arrays.
	 */
	public String toJSON() {
		return Utils.toJSON(getDataAs2DArray());
	}
}
