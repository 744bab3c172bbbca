/*
 * Builds an Excel workbook in the binary .xls format from XML. transform runs an XSL stylesheet
 * over the input, then getHssfWorkbook parses the resulting XML and writes one sheet row per row
 * element and one cell per cell element, in document order. Cell attributes for color, borders,
 * font and alignment become cell styles. Styles are cached under a key built from those
 * attributes, so cells with identical attributes share one style object. Image names listed in a
 * row are loaded from files and placed over blocks of filler rows. The workbook, style cache and
 * picture list are instance fields shared by every call on the same object.
 */
package in.co.torlevia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.URLParser;
import net.sf.torlevia.util.Utils;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLtoExcelTransformer {
    private static final Logger logger = Logger.getLogger(XMLtoExcelTransformer.class.getName());

    /**
     * xslPath is resolved through Configuration on each transform call; lang is passed to the
     * stylesheet as the lang parameter only when it is non-null.
     */
    private String xslPath, lang;

    public XMLtoExcelTransformer(String xslPath) {
        this(xslPath, null);
    }

    /**
     * wb and cellStyles are created by their field initializers, which Java runs before this
     * constructor body, so both are already usable here even though they are declared further
     * down.
     */
    public XMLtoExcelTransformer(String xslPath, String lang) {
        //default style
        HSSFCellStyle s = wb.createCellStyle();
        s.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        s.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        // Registers the "image" key as the plain white style that setRowImage uses for image filler
        // cells.
        cellStyles.put("image", s);

        this.xslPath = xslPath;
        this.lang = lang;
    }

    /**
     * Every style, font, palette change and picture is created in this one workbook, because a
     * style object belongs to the workbook that created it.
     */
    private final HSSFWorkbook wb = new HSSFWorkbook();

    // Map to hold the styles to apply the styles for the required cells
    private HashMap<String, HSSFCellStyle> cellStyles = new HashMap<String, HSSFCellStyle>();
    private ArrayList<Picture> pictures  = new ArrayList<Picture>();
    /**
     * Plain cache lookup by a literal key; it returns null when no style has been stored under
     * that key.
     */
    private HSSFCellStyle getCellStyle(String key) {
        return cellStyles.get(key);
    }
    /**
     * The key lists each style attribute on the cell as name:value, in the array's order, then is
     * trimmed. For example, color="red" and fontWeight="bold" give "color:red fontWeight:bold". A
     * cached style is reused for an existing key and a new one is built only for an unseen key,
     * which keeps the workbook's style count down.
     */
    private HSSFCellStyle getCellStyle(Element cellElement) {
        // To set the styles for the cells
        String[] cellProperties = {"color", "borderLeft", "borderRight", "borderTop",
                "borderBottom", "fontWeight", "fontSize",
                "horizontalAlignment", "verticalAlignment"
        };
        String cellStyleKey = "";
        String value = "";
        // "@" is the text data format, so numbers stored in the cell are displayed as typed; it is
        // set on cached and new styles alike.
        HSSFDataFormat format = wb.createDataFormat();
        for (String property : cellProperties) {
            if ((value = cellElement.getAttribute(property)) != "") {
                cellStyleKey += " " + property + ":" + value;
            }
        }

        HSSFCellStyle cellStyle = cellStyles.get(cellStyleKey.trim());
        if (cellStyle == null) {
            cellStyle = wb.createCellStyle();
            // setColor also creates the font through setFont, so fill and font are applied first,
            // then borders and alignment are layered onto the same style object.
            cellStyle = setColor(cellStyle, cellElement);
            cellStyle = setborder(cellStyle, cellElement);
            cellStyle = setAlignment(cellStyle, cellElement);
            cellStyle.setWrapText(true);
            cellStyle.setDataFormat(((DataFormat) format).getFormat("@"));
            cellStyles.put(cellStyleKey.trim(), cellStyle);
        }else
            cellStyle.setDataFormat(((DataFormat) format).getFormat("@"));
        return cellStyle;
    }

    /**
     * horizontalAlignment "right" and "center" map to the matching alignment, and any other value,
     * including a missing attribute, gives LEFT. verticalAlignment is changed only for top, center
     * or bottom; otherwise the style keeps its default.
     */
    private HSSFCellStyle setAlignment(HSSFCellStyle cellStyle,
                                       Element cellElement) {
        String horizontalAlignment = cellElement
                .getAttribute("horizontalAlignment");
        String verticalAlignment = cellElement
                .getAttribute("verticalAlignment");
        if (horizontalAlignment.equals("right"))
            cellStyle.setAlignment(HorizontalAlignment.RIGHT);
        else if (horizontalAlignment.equals("center")) {
            cellStyle.setAlignment(HorizontalAlignment.CENTER);
        } else
            cellStyle.setAlignment(HorizontalAlignment.LEFT);

        if (verticalAlignment.equals("top"))
            cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
        else if (verticalAlignment.equals("center"))
            cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        else if (verticalAlignment.equals("bottom"))
            cellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
        return cellStyle;
    }

    /**
     * @param cellStyle
     *            style used in for the cell
     * @param cellElement
     *            element containing the cell attributes
     * @return HSSFCellStyle
     */
    @SuppressWarnings("deprecation")
    private HSSFCellStyle setColor(HSSFCellStyle cellStyle, Element cellElement) {
        String color = cellElement.getAttribute("color");
        // The fill pattern is set to solid in both branches, so the foreground color chosen below
        // is what shows as the background.
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        if (color != "") {
            // In this branch the font is made white even for a color name not listed here; such a
            // name leaves the fill at the style's default color.
            if (color.equals("red"))
                cellStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
            else if (color.equals("green"))
                cellStyle
                        .setFillForegroundColor(IndexedColors.GREEN.getIndex());
            else if (color.equals("grey"))
                cellStyle
                        .setFillForegroundColor(IndexedColors.GREY_25_PERCENT
                                .getIndex());
            else if (color.equals("darkgrey"))
                cellStyle
                        .setFillForegroundColor(IndexedColors.GREY_50_PERCENT
                                .getIndex());
            else if (color.equals("brown")) {
                // brown and limegreen overwrite the palette entries at the BROWN and OLIVE_GREEN
                // indexes with custom RGB values. The palette belongs to the whole workbook, so
                // every style using those indexes shows the new color.
                HSSFPalette palette = wb.getCustomPalette();
                palette.setColorAtIndex(IndexedColors.BROWN.index, (byte) 165,
                        (byte) 42, (byte) 42);
                cellStyle
                        .setFillForegroundColor(IndexedColors.BROWN.getIndex());
            } else if (color.equals("limegreen")) {
                HSSFPalette palette = wb.getCustomPalette();
                palette.setColorAtIndex(IndexedColors.OLIVE_GREEN.index,
                        (byte) 44, (byte) 193, (byte) 44);
                cellStyle.setFillForegroundColor(IndexedColors.OLIVE_GREEN
                        .getIndex());
            }
            cellStyle = setFont(cellStyle, cellElement, "white");
        } else {
            cellStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
            cellStyle = setFont(cellStyle, cellElement, "");
        }

        return cellStyle;
    }

    /**
     * @param cellStyle
     *            style used in for the cell
     * @param cellElement
     *            element containing the cell attributes
     * @return HSSFCellStyle
     */
    private HSSFCellStyle setborder(HSSFCellStyle cellStyle, Element cellElement) {
        // Left border
        String leftBorder = cellElement.getAttribute("borderLeft");
        if (leftBorder != "") {
            // The same mapping is used for all four sides: thin gives THIN, normal gives MEDIUM
            // and thick gives THICK. Any other value leaves that side without a border.
            if (leftBorder.equals("thin"))
                cellStyle.setBorderLeft(BorderStyle.THIN);
            else if (leftBorder.equals("normal"))
                cellStyle.setBorderLeft(BorderStyle.MEDIUM);
            else if (leftBorder.equals("thick"))
                cellStyle.setBorderLeft(BorderStyle.THICK);
        }
        // Right border
        String rightBorder = cellElement.getAttribute("borderRight");
        if (rightBorder != "") {
            if (rightBorder.equals("thin"))
                cellStyle.setBorderRight(BorderStyle.THIN);
            else if (rightBorder.equals("normal"))
                cellStyle.setBorderRight(BorderStyle.MEDIUM);
            else if (rightBorder.equals("thick"))
                cellStyle.setBorderRight(BorderStyle.THICK);
        }
        // Top border
        String topBorder = cellElement.getAttribute("borderTop");
        if (topBorder != "") {
            if (topBorder.equals("thin"))
                cellStyle.setBorderTop(BorderStyle.THIN);
            else if (topBorder.equals("normal"))
                cellStyle.setBorderTop(BorderStyle.MEDIUM);
            else if (topBorder.equals("thick"))
                cellStyle.setBorderTop(BorderStyle.THICK);
        }
        // Bottom border
        String bottomBorder = cellElement.getAttribute("borderBottom");
        if (bottomBorder != "") {
            if (bottomBorder.equals("thin"))
                cellStyle.setBorderBottom(BorderStyle.THIN);
            else if (bottomBorder.equals("normal"))
                cellStyle.setBorderBottom(BorderStyle.MEDIUM);
            else if (bottomBorder.equals("thick"))
                cellStyle.setBorderBottom(BorderStyle.THICK);
        }

        return cellStyle;
    }

    /**
     * @param cellStyle
     *            style used in for the cell
     * @param cellElement
     *            element containing the cell attributes
     * @param fontColor
     *            "white" for a white font, otherwise the default color
     * @return HSSFCellStyle
     */
    private HSSFCellStyle setFont(HSSFCellStyle cellStyle, Element cellElement,
                                  String fontColor) {
        // A new font is created for each new style. Because getCellStyle caches styles, this
        // happens once per distinct attribute key and not once per cell.
        HSSFFont fontStyle = wb.createFont();
        fontStyle.setFontName("Calibri");
        if (fontColor.equals("white"))
            fontStyle.setColor(IndexedColors.WHITE.getIndex());
        String fontWeight = cellElement.getAttribute("fontWeight");
        if (fontWeight != "" && fontWeight.equals("bold"))
            fontStyle.setBold(true);

        String fontSize = cellElement.getAttribute("fontSize");
        if (fontSize != "") {
            try {
                // fontSize must parse as a short integer. For example, "11" gives 11 points, while
                // "11.5" throws, is logged, and leaves the font at its default height.
                short fontHeight = Short.parseShort(fontSize);
                fontStyle.setFontHeightInPoints(fontHeight);
            } catch (Exception e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
        cellStyle.setFont(fontStyle);
        return cellStyle;
    }

    /**
     * @param sheet
     *            Active worksheet
     * @return int
     */
    private static int getRowCount(Sheet sheet) {
        // For both an empty sheet and a sheet whose only row is row 0, getLastRowNum is 0, so row
        // 0 is checked to tell them apart. If rows 0 to 4 exist, the result is 5, which is the
        // index where the next row is appended.
        int lastRowNum = sheet.getLastRowNum();
        if ((lastRowNum) == 0 && sheet.getRow(0) == null) {
            return 0;
        }
        return lastRowNum + 1 ;
    }

    /**
     * To add images
     *
     * @param sheet
     */
    private void setRowImage(Sheet sheet, String imageName) {
        // Get image path
        String uri = "/_s_/dyn/Log_viewLogs/images/" + imageName;
        // The image name is appended to a fixed URI path, and URLParser turns that URI into the
        // file path that is read below.
        String path = URLParser.logFileNamefromURI(uri);

        // Any failure, such as a missing or unreadable file, is only logged. If it happens before
        // the loop, no filler rows are added for this image.
        try {
            CreationHelper helper = wb.getCreationHelper();
            // Create an anchor that is attached to the worksheet
            ClientAnchor anchor = helper.createClientAnchor();
            // Create the drawing patriarch. This is the top level container for
            // all shapes.
            Drawing drawing = sheet.createDrawingPatriarch();
            InputStream is = new FileInputStream(path);
            byte[] bytes = IOUtils.toByteArray(is);
            is.close();
            // Add the image to the workbook as PNG (picture type 6)
            int pictureIdx = wb.addPicture(bytes, 6);
            anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
            // The anchor runs from the next free row to the row just past the 18 filler rows
            // appended below, so the picture covers exactly that block. For example, with 7 rows
            // already present, rows 7 to 24 are created and the anchor spans rows 7 to 25.
            anchor.setRow1(getRowCount(sheet));
            for (int i = 0; i < 18; i++) {
                Row rowTemp = sheet.createRow(getRowCount(sheet));
                Cell cellTemp = null;
                for (int j = 0; j < 11; j++) {
                    cellTemp = rowTemp.createCell(j);
                    // Each filler row gets cells 0 to 10 with the plain white "image" style, so
                    // the area under and beside the picture stays blank.
                    cellTemp.setCellStyle(getCellStyle("image"));
                }
                // To add borders to image rows
                rowTemp.getCell(0).setCellStyle(getCellStyle("borderRight:thin fontSize:11"));
                // Columns 0 and 3 take the style cached under the key that getCellStyle builds for
                // a cell with exactly borderRight="thin" and fontSize="11". That style exists only
                // after such a cell has been styled earlier in the sheet.
                rowTemp.getCell(3).setCellStyle(getCellStyle("borderRight:thin fontSize:11"));
            }
            anchor.setRow2(getRowCount(sheet));
            anchor.setCol1(1); // Column number = (col number - 1)
            anchor.setCol2(4);

            Picture picture = drawing.createPicture(anchor, pictureIdx);
            pictures.add(picture);

        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * @param xml
     *            XML to be written into the Excelworkbook
     * @return HSSFWorkbook Returns an Excelworkbook
     */
    public HSSFWorkbook getHssfWorkbook(String xml) {
        // Rows are always appended after the last existing row, using getRowCount.
        HSSFSheet sheet1;
        wb.createSheet("Sheet1");
        sheet1 = wb.getSheet("Sheet1");

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                    .newInstance();
            // Do not resolve external entities
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));

            Document document = documentBuilder.parse(is);
            Element root = document.getDocumentElement();
            // getElementsByTagName searches all descendants in document order. The rows of each
            // table therefore follow the previous table's rows on the same sheet, with no gap
            // between them.
            NodeList tableList = root.getElementsByTagName("table");
            int tableCount = tableList.getLength();
            for (int i = 0; i < tableCount; i++) {
                Element table = (Element) tableList.item(i);
                // rowHeight stays 0 when the attribute is missing or not an integer, and 0 means
                // the table's rows keep their default height.
                int rowHeight = 0;

                try {
                    String rowHt = table.getAttribute("rowHeight");
                    if (rowHt != "") {
                        rowHeight = Integer.parseInt(rowHt);
                    }
                } catch (NumberFormatException e) {

                }

                NodeList rowList = table.getElementsByTagName("row");
                int rowCount = rowList.getLength();
                for (int j = 0; j < rowCount; j++) {
                    Element rowElement = (Element) rowList.item(j);
                    // The next free index also lies past any filler rows that image blocks of
                    // earlier rows have added, so images never overlap later data rows.
                    Row row = sheet1.createRow(getRowCount(sheet1));
                    NodeList cellList = rowElement.getElementsByTagName("cell");
                    for (int k = 0; k < cellList.getLength(); k++) {
                        Element cellElement = (Element) cellList.item(k);
                        // The column comes from the cell element's position, not from earlier
                        // colspans. The XML must therefore list a cell element for every column,
                        // including columns covered by a merge.
                        Cell cell = row.createCell(k);
                        String cellData = cellElement.getTextContent().trim();

                        try {
                            // Text that parses as an int is stored as a number: "007" becomes 7,
                            // while "4.5" or an empty cell stays text.
                            int intData = Integer.parseInt(cellData);
                            cell.setCellValue(intData);
                        } catch (NumberFormatException nfe) {
                            cell.setCellValue(cellData);
                        }

                        String colspan = "";
                        String rowspan = "";
                        if ((colspan = cellElement.getAttribute("colspan")) != ""
                                && colspan != null) {
                            try {
                                int rowSpanInt = 0;
                                if ((rowspan = cellElement
                                        .getAttribute("rowspan")) != ""
                                        && rowspan != null) {
                                    try {
                                        rowSpanInt = Integer.parseInt(rowspan);
                                    } catch (NumberFormatException nfe) {
                                        logger.warning(Utils.getStackTraceString(nfe));
                                    }
                                }
                                // currentRow is the row created above, since nothing appends rows
                                // between createRow and here. The region covers rowspan extra rows
                                // below it: colspan="3" and rowspan="1" on cell 2 of row 5 merge
                                // rows 5 to 6 and columns 2 to 4. A missing or bad rowspan gives
                                // 0, which is a one-row merge.
                                int currentRow = getRowCount(sheet1) - 1;
                                int colSpanInt = Integer.parseInt(colspan);
                                // A non-integer colspan throws NumberFormatException, and an
                                // invalid or overlapping region throws IllegalArgumentException or
                                // IllegalStateException. All of these are caught below, so the
                                // cell keeps its value and style without the merge.
                                sheet1.addMergedRegion(new CellRangeAddress(
                                        currentRow, currentRow + rowSpanInt,
                                        k, k + colSpanInt - 1));
                            } catch (IllegalArgumentException | IllegalStateException nfe) {
                                logger.warning(Utils.getStackTraceString(nfe));
                            }
                        }
                        cell.setCellStyle(getCellStyle(cellElement));
                    }
                    // The table's height applies to every row it creates, but not to the image
                    // filler rows.
                    if (rowHeight != 0)
                        row.setHeightInPoints(rowHeight);

                    // For Images
                    NodeList imageList = rowElement
                            .getElementsByTagName("image");
                    // Only the first image element under the row is read. Its text is a
                    // comma-separated list of names, and the literal text "null" counts as no
                    // images.
                    Element image = (Element) imageList.item(0);
                    if (image != null) {
                        String imageFileString = image.getTextContent().trim();
                        if (!"".equals(imageFileString)
                                && !"null".equals(imageFileString)) {
                            String[] imageFiles = imageFileString.split(",");
                            for (int ix = 0; ix < imageFiles.length; ix++) {
                                // Each name gets its own block of filler rows, appended after the
                                // previous block.
                                setRowImage(sheet1, imageFiles[ix].trim());
                            }
                        }
                    }
                }

            }
            // To set the width of each column
            for (int i = 0; i < 15; i++) {
                // Columns 0 to 14 are sized to their content and then widened to at least 3200
                // width units; columns after 14 keep the default width.
                sheet1.autoSizeColumn(i);
                if (sheet1.getColumnWidth(i) < 3200)
                    sheet1.setColumnWidth(i, 3200);
            }

        } catch (Exception e) {
            // A parse or build failure is only logged, so the workbook is returned with whatever
            // rows were written before it.
            logger.warning(Utils.getStackTraceString(e));
        }
        return wb;
    }



    /**
     * Transforms given input XML String using the XSL and returns output as
     * byte[] array
     *
     * @param xml
     * @return byte[] array
     */
    public byte[] transform(String xml) {
        // The stylesheet is compiled again on each call, and useDBURL is always passed as "true".
        // If compilation fails, the constructor throws IllegalArgumentException out of this
        // method, because the construction is outside the try.
        XSLTransformer transformer = new XSLTransformer(Configuration.getAbsoluteUserOrBasePath(xslPath));
        transformer.setParameter("useDBURL", "true");
        if (lang != null)
            transformer.setParameter("lang", lang);
        String excelXml = "";
        try {
            excelXml = Utils.getString(transformer.transform(xml));
        } catch (Exception e1) {
            logger.warning(Utils.getStackTraceString(e1));
        }
        // XSLTransformer logs a failed transform and returns no output; no workbook is built then.
        if (excelXml.isEmpty())
            return null;

        // Get the Excelworkbook
        HSSFWorkbook workbook = getHssfWorkbook(excelXml);
        // Stays null when writing the workbook fails, so callers get null in that case as well as
        // when the transform gives no output.
        byte[] byteArray = null;
        // Produce the readable Excel byte stream from workbook
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            workbook.write(baos);
            byteArray = baos.toByteArray();
        } catch (IOException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return byteArray;
    }

    /**
     * Transforms given input XML String using the XSL and saves the output
     * Excel file in the given location
     *
     * @param xml
     * @param filePath
     */
    public void transform(String xml, String filePath) {
        // Writes the excel workbook to the given file
        Utils.writeFile(transform(xml), filePath, true);
    }

}
