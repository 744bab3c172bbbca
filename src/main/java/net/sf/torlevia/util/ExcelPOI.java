package net.sf.torlevia.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * The first sheet of an Excel file as a table of strings. The file is read on first use and kept;
 * cells read as Excel shows them, with formulas evaluated, and missing cells read as "".
 * A new file is made in the format that its extension names (.xlsx or .xls).
 */
public class ExcelPOI {
	private final String filePath;
	private final DataFormatter formatter = new DataFormatter();
	private Workbook workbook;

	public ExcelPOI(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Writes a new workbook with one empty sheet to the file.
	 */
	public void createNew() throws IOException {
		workbook = WorkbookFactory.create(filePath.endsWith(".xlsx"));
		workbook.createSheet();
		write();
	}

	public int getRowCount() throws IOException {
		Sheet sheet = getSheet();
		return sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
	}

	public String get(int rowIndex, int colIndex) throws IOException {
		Row row = getSheet().getRow(rowIndex);
		return formatter.formatCellValue(row == null ? null : row.getCell(colIndex),
				workbook.getCreationHelper().createFormulaEvaluator());
	}

	/**
	 * Each row as long as its last cell.
	 */
	public String[][] getData() throws IOException {
		return getData(false);
	}

	/**
	 * With rectangular, every row is padded with "" to the width of the widest row.
	 */
	public String[][] getData(boolean rectangular) throws IOException {
		Sheet sheet = getSheet();
		int width = 0;
		for (Row row : sheet) {
			width = Math.max(width, row.getLastCellNum());
		}
		String[][] data = new String[getRowCount()][];
		for (int i = 0; i < data.length; i++) {
			Row row = sheet.getRow(i);
			data[i] = new String[rectangular ? width : row == null ? 0 : Math.max(row.getLastCellNum(), 0)];
			for (int j = 0; j < data[i].length; j++) {
				data[i][j] = get(i, j);
			}
		}
		return data;
	}

	/**
	 * Replaces the first sheet's rows with data and writes the file.
	 */
	public void setData(String[][] data) throws IOException {
		Sheet sheet = getSheet();
		for (int i = sheet.getLastRowNum(); i >= 0; i--) {
			Row row = sheet.getRow(i);
			if (row != null) sheet.removeRow(row);
		}
		for (int i = 0; i < data.length; i++) {
			Row row = sheet.createRow(i);
			for (int j = 0; j < data[i].length; j++) {
				row.createCell(j).setCellValue(data[i][j]);
			}
		}
		write();
	}

	private Sheet getSheet() throws IOException {
		if (workbook == null) {
			try (InputStream in = new FileInputStream(filePath)) {
				workbook = WorkbookFactory.create(in);
			}
		}
		return workbook.getSheetAt(0);
	}

	private void write() throws IOException {
		try (OutputStream out = new FileOutputStream(filePath)) {
			workbook.write(out);
		}
	}
}
