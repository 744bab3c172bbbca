package net.sf.torlevia.playback;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.util.ExcelPOI;
import net.sf.torlevia.util.Utils;

/**
 * A scenario sheet (.s.csv, .xls or .xlsx) seen as a script: its test cases, named in the "Test
 * Case" column, are what a scenario that loads it can call.
 */
public class ExcelDataScript {
	private static final Logger logger = Logger.getLogger(ExcelDataScript.class.getName());
	private final String filePath;

	public ExcelDataScript(String filePath) {
		this.filePath = filePath;
	}

	/** The test cases in sheet order, in the form of FileScript.listFunctions: [{"name":..,"args":[]}]. */
	public String listFunctions() {
		List<String> names = new ArrayList<String>();
		String[][] data = getData();
		int column = -1;
		for (int i = 0; data.length > 0 && i < data[0].length; i++) {
			if (ScriptHelper.isColumnNameTestCase(data[0][i])) {
				column = i;
				break;
			}
		}
		for (int i = 1; column != -1 && i < data.length; i++) {
			String[] row = data[i];
			if (row.length > column && !Utils.isBlankOrNull(row[column], true) && !(row[0] != null && row[0].trim().startsWith("//")) && !names.contains(row[column].trim())) {
				names.add(row[column].trim());
			}
		}
		StringBuilder sb = new StringBuilder("[");
		for (String name : names) {
			if (sb.length() > 1) sb.append(",");
			sb.append("{\"name\":").append(Utils.quoted(name)).append(",\"args\":[]}");
		}
		return sb.append("]").toString();
	}

	private String[][] getData() {
		if (!filePath.endsWith(".xls") && !filePath.endsWith(".xlsx")) {
			return ScriptHelper.readCSVAs2Darray(filePath);
		}
		try {
			return new ExcelPOI(filePath).getData();
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return new String[0][];
		}
	}
}
