/*
 * A scratch program that drives Apache POI to write and read spreadsheets. main runs only create2,
 * which builds a ten-row XLSX sheet with numeric, styled, text, boolean, formula and date cells
 * and writes test.xlsx to the working directory. The other static methods are not reached from
 * main: create and create3 write other versions of the same file, readXLSX and readXLS load a
 * workbook and list its fonts, styles, sheets and rows, and getCellValue turns one cell into a
 * labelled string. Every writer and readXLSX use the same name test.xlsx, so a read sees whatever
 * writer ran last.
 */
package com.obvavia.jsm.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelTest {

	/**
	 * Returned by getCellValue for cells whose type, or cached formula result type, is an error.
	 */
	private static final String EMPTY_STRING = "";
	
	public static void main(String[] args) throws Exception {
		System.out.println("Start");
		// Each writer replaces test.xlsx, so switching this call changes what readXLSX would later
		// find.
		create2();
	}
	/**
	 * Writes one row of three strings, one of them non-ASCII, after giving a new style a font with
	 * the default charset and printing that style's state.
	 */
	private static void create() throws Exception {
		
		Workbook wb = new XSSFWorkbook();
		System.out.println(wb.getClass().getName());
		wb.getCreationHelper();
		Sheet sheet = wb.createSheet("MyData");
		
		Font font = wb.createFont();
		font.setCharSet(Font.DEFAULT_CHARSET);
		
		CellStyle style = wb.createCellStyle();
		style.setFont(font);
		System.out.println("Font charset " + font.getCharSet());
		
		traceCellStyle(style);
		
		// Create a row and put some cells in it. Rows are 0 based.
	    Row row = sheet.createRow( 0);
	    row.createCell(0).setCellValue("A");
	    row.createCell(1).setCellValue("表示");
	    row.createCell(2).setCellValue("B");
	    
	    try (FileOutputStream fileOut = new FileOutputStream("test.xlsx")) {
	    	wb.write(fileOut);
	    }
	}
	/**
	 * Compares each property of a style against the value a new style is expected to hold and
	 * prints "NOT DEFAULT" for each mismatch. The message does not name the property, so the
	 * output shows how many differ, not which; only the two fill colours are printed as raw
	 * numbers.
	 */
	private static void traceCellStyle(CellStyle style) {
		if (style.getDataFormat() != 0 )
		{
			System.out.println("NOT DEFAULT");
		}
		style.getFontIndex();
		if (style.getBorderTop() != CellStyle.BORDER_NONE)
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getBorderBottom() != CellStyle.BORDER_NONE)
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getBorderLeft() != CellStyle.BORDER_NONE)
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getBorderRight() != CellStyle.BORDER_NONE)
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getTopBorderColor() != IndexedColors.BLACK.getIndex())
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getBottomBorderColor() != IndexedColors.BLACK.getIndex())
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getLeftBorderColor() != IndexedColors.BLACK.getIndex())
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getRightBorderColor() != IndexedColors.BLACK.getIndex())
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getFillPattern() != CellStyle.NO_FILL)
		{
			System.out.println("NOT DEFAULT");
		}
		short fillBackgroundColor = style.getFillBackgroundColor();
		System.out.println("FILL BACK " + fillBackgroundColor);
		// A new style's fill colours are expected to be the AUTOMATIC index, not black or white.
		if (fillBackgroundColor != IndexedColors.AUTOMATIC.getIndex())
		{
			System.out.println("NOT DEFAULT");
		}
		short fillForegroundColor = style.getFillForegroundColor();
		System.out.println("FILL FORE " + fillForegroundColor);
		
		if (fillForegroundColor != IndexedColors.AUTOMATIC.getIndex())
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getAlignment() != CellStyle.ALIGN_GENERAL)
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getVerticalAlignment() != CellStyle.VERTICAL_BOTTOM)
		{
			System.out.println("NOT DEFAULT");
		}
		// Cells are locked by default, so here the default is true and the test is inverted.
		if (!style.getLocked())
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getHidden())
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getIndention() != 0)
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getRotation() != 0)
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getWrapText())
		{
			System.out.println("NOT DEFAULT");
		}
		if (style.getShrinkToFit())
		{
			System.out.println("NOT DEFAULT");
		}
		
	}


	/**
	 * Builds rows 0 to 9, each with the same layout of eight columns, A to H with D left empty.
	 */
	private static void create2() throws Exception {
		
		XSSFWorkbook wb = new XSSFWorkbook();
		
		wb.getCreationHelper();
		Sheet sheet = wb.createSheet("MyData");
		
		
		// Column index 3 (D) is hidden, and no cell is written there.
		sheet.setColumnHidden(3, true );
		
		
		for (int i=0; i < 10; i++)
		{
					
			// Create a row and put some cells in it. Rows are 0 based.
		    Row row = sheet.createRow(i);
		    
		    row.createCell(0).setCellValue( 1 );
		    Cell cell1 = row.createCell(1);
		    // A fresh style is made for each styled cell in each row, so ten rows add thirty
		    // styles. getFormat returns the index of the pattern, adding it to the workbook on
		    // first use and reusing it afterwards.
		    CellStyle cellStyle = wb.createCellStyle();
		    cellStyle.setDataFormat(wb.createDataFormat().getFormat("##0.0000"));
		    cell1.setCellStyle(cellStyle);
		    cell1.setCellValue( 1.23D );

		    Cell cell2 = row.createCell(2);
		    CellStyle cellStyle2 = wb.createCellStyle();
		    cell2.setCellStyle(cellStyle2);
		    // Excel shows the foreground colour only with a solid fill pattern. The style is
		    // already set on the cell, and these later changes still reach it because the cell
		    // refers to the same style object.
		    cellStyle2.setFillForegroundColor( IndexedColors.YELLOW.getIndex() );
		    cellStyle2.setFillPattern( CellStyle.SOLID_FOREGROUND  );
		    cellStyle2.setWrapText(true);
		    
		    cell2.setCellValue("This is a string cell with color " + i );
		   
		    row.createCell(4).setCellValue( true );
		    // The formula text is literal and not shifted per row, so every row sums row 1: 1 +
		    // 1.23 = 2.23 in each of the ten cells once evaluated.
		    row.createCell(5).setCellFormula("SUM(A1:B1)");
		    
		    Cell celldate = row.createCell(6);
		    CellStyle cellStyle3 = wb.createCellStyle();
		    cellStyle3.setDataFormat(wb.createDataFormat().getFormat("yyyy-MM-dd"));
		    celldate.setCellStyle(cellStyle3);
		    // new Date() is taken again on each pass; the yyyy-MM-dd format shows only the date
		    // part.
		    celldate.setCellValue( new Date() );
		    
		    row.createCell(7).setCellFormula("HYPERLINK(\"http://google.com\",\"Google\")");
		    
		    // Row index 2 (sheet row 3) is hidden by giving it zero height.
		    if (i == 2)
		    {
		    	row.setZeroHeight(true);
		    }
		}


	    try (FileOutputStream fileOut = new FileOutputStream("test.xlsx")) {
	    	wb.write(fileOut);
	    }
	}
	/**
	 * Writes the string "010" to B2 under the text format so the leading zero stays. Passing a
	 * String to setCellValue makes the cell a string cell, whatever type was given when it was
	 * created.
	 */
	private static void create3() throws Exception {
		
			XSSFWorkbook wb = new XSSFWorkbook();
			wb.getCreationHelper();
			Sheet sheet = wb.createSheet("MyData");
			Row row = sheet.createRow(1);
			Cell cellB2 = row.createCell(1, Cell.CELL_TYPE_NUMERIC);
			CellStyle styleText = wb.createCellStyle();
			// built-in text format "@"
			styleText.setDataFormat ( (short) 49);
			cellB2.setCellStyle(styleText);
			cellB2.setCellValue("010");
		    
		    try (FileOutputStream fileOut = new FileOutputStream("test.xlsx")) {
		    	wb.write(fileOut);
		    }
		}


	/**
	 * Parses the whole file inside the try block, so the stream can close before the workbook is
	 * used.
	 */
	private static void readXLSX() throws Exception {
		
		File dataFile = new File("test.xlsx");
		
		Workbook wb;
		try (InputStream inp = new FileInputStream(dataFile)) {
			wb = new XSSFWorkbook(inp);
		}
		
		
		short numFonts = wb.getNumberOfFonts();
		for (short i=0; i< numFonts; i++ )
		{
			Font font = wb.getFontAt(i);
			
			
			System.out.println("Font " + font);
		}
		
		short numcellStyles = wb.getNumCellStyles();
		for (short i=0; i< numcellStyles; i++ )
		{
			CellStyle cellStyle = wb.getCellStyleAt(i);
			
			
			System.out.println("Style " + cellStyle );
		}
		
		int numSheets = wb.getNumberOfSheets();
		for (int i=0; i< numSheets; i++ )
		{
			Sheet sheet = wb.getSheetAt(i);

			System.out.println("Sheet       : " +  sheet.getSheetName() );
		}
		
		// POI matches sheet names without regard to case, so "MYDATA" finds the "MyData" sheet
		// written by the create methods.
		Sheet sheet = wb.getSheet("MYDATA");
		if (sheet == null) {
			System.out.println("No sheet");
			// Ends the JVM with status 0 when the sheet is missing.
			System.exit(0);
		}
		
		
		// getLastRowNum is zero-based, so a sheet from create2 gives 9 + 1 = 10.
		int numRows = sheet.getLastRowNum() + 1;
		System.out.println("" + numRows );
		for (int i = 0; i < numRows; i++ )
		{
			// Rows that were never created come back null, so gaps between rows print "No row".
			Row row = sheet.getRow(i);
			if (row ==  null)
		    {
				System.out.println("No row");
		    }
		}
	}
	/**
	 * Does the same for a binary .xls file through HSSF, and also prints every cell of each row
	 * that exists.
	 */
	private static void readXLS() throws Exception {
		
		File dataFile = new File("excel-data.xls");
		
		Workbook wb;
		try (InputStream inp = new FileInputStream(dataFile)) {
			wb = new HSSFWorkbook(inp);
		}
		
		
		short numFonts = wb.getNumberOfFonts();
		for (short i=0; i< numFonts; i++ )
		{
			Font font = wb.getFontAt(i);
			
			
			System.out.println("Font " + font);
		}
		
		short numcellStyles = wb.getNumCellStyles();
		for (short i=0; i< numcellStyles; i++ )
		{
			CellStyle cellStyle = wb.getCellStyleAt(i);
			
			
			System.out.println("Style " + cellStyle );
		}
		
		int numSheets = wb.getNumberOfSheets();
		for (int i=0; i< numSheets; i++ )
		{
			Sheet sheet = wb.getSheetAt(i);

			System.out.println("Sheet       : " +  sheet.getSheetName() );
		}
		
		Sheet sheet = wb.getSheet("SHEET1");
		if (sheet == null) {
			System.out.println("No sheet");
			System.exit(0);
		}
		
		
		int numRows = sheet.getLastRowNum() + 1;
		System.out.println("" + numRows );
		for (int i = 0; i < numRows; i++ )
		{
			Row row = sheet.getRow(i);
			if (row ==  null)
		    {
				System.out.println("No row");
		    }
			else
			{
				System.out.println("" + i );
                            
				createRowArray(row);
			}
		}
	}
	
    private static final void createRowArray(Row row) {

        // getLastCellNum already gives one past the last cell index, so for cells in A to C it
        // returns 3, colCount becomes 4 and col runs 0 to 3. getCell returns null for column 3 and
        // for any gap, and the null check skips those.
        int colCount = row.getLastCellNum() + 1;

        for (int col = 0; col < colCount; col++) {
            Cell cell = row.getCell(col);
            if (cell != null) {
                System.out.println(getCellValue(cell));
            }
        }
    }
    /**
     * Formula cells are classified by their cached result, so the formula itself is never
     * evaluated here.
     */
    final static String getCellValue(Cell cell) {

    	int type = cell.getCellType();

        if (type == Cell.CELL_TYPE_FORMULA) {
            // Assume result type for cached value
            type = cell.getCachedFormulaResultType();
        }

        if (type == Cell.CELL_TYPE_ERROR) {
            cell.getErrorCellValue();
            return EMPTY_STRING;
        }
        if (type == Cell.CELL_TYPE_BLANK) {
            return "Blank:" ;
        }
        if (type == Cell.CELL_TYPE_STRING) {
            return "String : "  + cell.getStringCellValue();
        }
        if (type == Cell.CELL_TYPE_BOOLEAN) {
            return "Boolean: " + cell.getBooleanCellValue();
        }
        if (type == Cell.CELL_TYPE_NUMERIC) {
            double numVal = cell.getNumericCellValue();
            // Date-formatted numerics are read as Excel serial day numbers and turned into a Java
            // Date.
            if (DateUtil.isCellDateFormatted(cell)) {
            	return "Date   : " + DateUtil.getJavaDate(numVal, null );
            }
            // built-in "General" format
            if (cell.getCellStyle().getDataFormat() == 0
            		
            		)
            {
            	// For a file from create2, column A (value 1, default style) prints "General: 1.0"
            	// and column B (format "##0.0000") prints "Numeric: 1.23".
            	return "General: " + numVal;
            }
            else 
            {	
            	return "Numeric: " + numVal;
            }
        }

        // Reached by any type code not matched above.
        throw new IllegalArgumentException("ExcelService: unsupported excel cell type at ( "  + cell.getRowIndex() + "," + cell.getColumnIndex() + " )");
        
    }

	/**
	 * Prints the built-in format string for each index from 0 through 49, 50 lines in all, using a
	 * new workbook that is never written.
	 */
	private static void createFormat() throws Exception {
		
		XSSFWorkbook wb = new XSSFWorkbook();
		
		for (short i=0; i <= 49; i++)
		{
			System.out.println("" + i + " " + wb.createDataFormat().getFormat(i)) ;
		}
	}
}
