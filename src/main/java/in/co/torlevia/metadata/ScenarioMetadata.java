/*
 * Rebuilds the metadata for a scenario table read through ScriptHelper.getScenarioData, one row
 * per line numbered from 1. The keyword column is the first header cell that ScriptHelper accepts
 * as a keyword column, or 3 if none is. A "[CreateKeyword]" row followed by an "[Arguments]" row
 * is persisted as a function definition. Other keyword cells become calls, while "$" names and
 * "[Keyword]" rows become variables. loadExcel, loadSahi and importJava rows also record the file
 * or import they name.
 */
package in.co.torlevia.metadata;

import net.sf.torlevia.script.ScriptHelper;

public class ScenarioMetadata extends PersistentMetadata {
	public ScenarioMetadata(String scriptPath) {
		super(scriptPath);
	}

	@Override
	public void parse() {
		deleteEntries(true, true,false);
		String[][] data = ScriptHelper.getScenarioData(scriptPath);
		int keyWordIndex = 3;
		if (data.length > 0) {
			for (int j = 0; j < data[0].length; j++) {
				if (ScriptHelper.isColumnNameKeyWord(data[0][j])) {
					keyWordIndex = j;
					break;
				}
			}
		}
		for (int i = 0; i < data.length; i++) {
			String[] row = data[i];
			// SECTION for function starts
			if (row.length > keyWordIndex
					&& "[CreateKeyword]".equals(row[keyWordIndex])) {
				if (row.length > keyWordIndex + 1
						&& row[keyWordIndex + 1] != null) {
					String[] nextRow = null;
					if (data.length > i + 1) {
						nextRow = data[i + 1];
					}
					// A definition needs "[Arguments]" in the next row's keyword column. Its
					// arguments are the cells after that column up to the first null or empty
					// cell: "user ", "pass", "" gives "user,pass,".
					if ((nextRow != null && nextRow.length > keyWordIndex && "[Arguments]"
							.equals(nextRow[keyWordIndex]))) {
						String line = row[keyWordIndex + 1];
						String name = line.trim();
						int columnNo = keyWordIndex + 1;
						int startIx = line.indexOf(name);
						int endIx = startIx + name.length();
						// SECTION for args starts
						StringBuilder sb = new StringBuilder();
						for (int k = keyWordIndex + 1; nextRow.length > k
								&& nextRow[k] != null
								&& !"".equals(nextRow[k]); k++) {
							sb.append(nextRow[k].trim()).append(",");
						}
						// SECTION for args ends
						persistFunctionDefinition(name, line, i + 1, startIx,
								endIx, startIx, endIx, sb.toString(), columnNo,
								"");
					}
				} // SECTION for function ends
			}

			// Short rows and rows whose first cell starts with "//" are skipped. A
			// "[CreateKeyword]" row reaches the bracket check below and is skipped there.
			if (row.length <= keyWordIndex
					|| (row[0] != null && row[0].trim().startsWith("//"))) {
				continue;
			}
			String role = "call";
			String name = row[keyWordIndex];
			name = name == null ? "" : name.trim();
			if (name.equals("") || name.equals("Key Word")) {
				continue;
			}
			if ((name.equals("loadExcel") || name.equals("loadSahi"))
					&& row.length > keyWordIndex + 1
					&& row[keyWordIndex + 1] != null) {
				String includedRel = row[keyWordIndex + 1].trim();
				persistInclude(includedRel, false, null);
			} else if (name.equals("importJava") && row.length > keyWordIndex + 1
					&& row[keyWordIndex + 1] != null) {
				String includedRel = row[keyWordIndex + 1].trim();
				persistJavaImport(includedRel, false);
			}
			// The include and import checks run before this, so they apply even to rows this check
			// skips.
			if (name.startsWith("[") && !name.equals("[Keyword]")) {
				continue;
			}
			int columnNo = keyWordIndex;
			String line = row[keyWordIndex];
			if (name.equals("[Keyword]") && row.length > keyWordIndex + 1
					&& row[keyWordIndex + 1] != null
					&& !row[keyWordIndex + 1].equals("")) {
				name = row[keyWordIndex + 1].trim();
				columnNo = keyWordIndex + 1;
				line = row[keyWordIndex + 1];
				role = "variable";
			} else if (name.startsWith("$")) {
				// "$total = 5" is recorded as the variable "$total"; a "$" cell with nothing
				// before "=" is skipped.
				String[] ar = name.split("=");
				if (ar.length > 0) {
					String s = ar[0].trim();
					if (s.equals("")) {
						continue;
					}
					name = s;
					role = "variable";
				} else {
					continue;
				}
			}
			// The offsets are within the cell, and the same pair is used for both the line and the
			// content range.
			int startIx = line.indexOf(name);
			int endIx = startIx + name.length();
			if ("call".equals(role)) {
				persistFunctionCall(name, line, i + 1, startIx, endIx, startIx,
						endIx, columnNo);
			} else {
				persistVariable(name, line, i + 1, startIx, endIx, startIx,
						endIx, columnNo);
			}
		}
	}
}
