/*
 * Tests the spreadsheet service through console scripts. Each test loads an instance, types
 * command lines with their data blocks, and compares the OK, ERROR or data lines the session
 * printed. It then opens the saved file with POI to check what was really written. Commands in one
 * script share state, such as the open workbook, the current sheet and any active cell style, so
 * their order matters. XLS and XLSX are both run where the two formats may differ, and one test
 * runs ExcelTest's main in a child JVM.
 */
package com.obvavia.jsm.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavia.jsm.ConsoleSession;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.PaneInformation;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.STEditAs;

/**
 * ExcelService behind the licence check, driven through the console; the saved
 * workbooks are read back with POI.
 */
class ExcelServiceTest
{
    @TempDir
    Path dir;

    /** The service as SERVICE_LOAD would load it, without its refusing constructor. */
    private static ConsoleSession load() throws Exception
    {
        // The constructor is not run, so the two collections the service works with start as null.
        // They are set by reflection before loading; if either field is renamed, getDeclaredField
        // throws NoSuchFieldException.
        ExcelService service = ConsoleSession.unlicensed(ExcelService.class);
        set(service, "m_reuseStyleNumeric", new HashMap<String, CellStyle>());
        set(service, "m_sheetStyles", new Vector<ExcelServiceCellStyle>(20));
        ConsoleSession session = ConsoleSession.load(service);
        // Loading prints one line, checked here so each test's output starts after it.
        assertEquals("OK ExcelService loaded\n", session.output());
        return session;
    }

    private static void set(Object target, String name, Object value) throws Exception
    {
        // getDeclaredField sees only fields declared on the exact runtime class, not inherited
        // ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Workbook read(Path file) throws Exception
    {
        try (InputStream in = new FileInputStream(file.toFile()))
        {
            // WorkbookFactory picks HSSF or XSSF from the file content and reads the whole book,
            // so the workbook stays usable once the stream is closed.
            return WorkbookFactory.create(in);
        }
    }

    private static String lines(String... lines)
    {
        // Adds the newline that follows the last printed line too, so lines("OK") equals OK
        // followed by a newline.
        return String.join("\n", lines) + "\n";
    }

    /** Create, fill, save, open and read back, in both formats. */
    @Test
    void createFillSaveAndReadBack() throws Exception
    {
        for (String format : new String[] {"XLS", "XLSX"})
        {
            Path file = dir.resolve("fill." + format.toLowerCase());
            // Type suffixes set how a column is stored and shown. AMOUNT:P7.2 gives a number with
            // two decimals and format 0.00; WHEN:D is a date that accepts both 2021-02-03 and
            // 20210204 and reads back in the dashed form. The quoted name keeps its comma inside
            // one field, and each data block ends with an empty line.
            String out = load().type(
                "CREATE FORMAT(*" + format + ")",
                "ADD OBJECT(*SHEET) SHEET(Data)",
                "WRITE SERVICE_LIST(NAME,AMOUNT:P7.2,WHEN:D)",
                "Alice,12.5,2021-02-03",
                "\"Bob, Jr\",-3,20210204",
                "",
                "WRITE ROW(4) SERVICE_LIST(V)",
                "x",
                "y",
                "",
                "SAVE FILE(" + file + ")",
                "CLOSE",
                "OPEN FILE(" + file + ")",
                "READ SERVICE_LIST(A,B,C)",
                "",
                "READ ROW(4) SERVICE_LIST(V)",
                "");
            // There is one OK for each of the first seven commands. The first READ prints four
            // rows: the empty third row shows as ,, and row 4 as x,y, because ROW(4) with a
            // one-field list placed the two lines across that row. READ ROW(4) then returns them
            // one per line.
            assertEquals(lines("OK", "OK", "OK", "OK", "OK", "OK", "OK",
                               "OK", "Alice,12.50,2021-02-03", "\"Bob, Jr\",-3.00,2021-02-04", ",,", "x,y,",
                               "OK", "x", "y"), out, format);

            Sheet sheet = read(file).getSheet("Data");
            Cell amount = sheet.getRow(0).getCell(1);
            Cell when = sheet.getRow(0).getCell(2);
            assertEquals(12.5, amount.getNumericCellValue(), format);
            assertEquals("0.00", amount.getCellStyle().getDataFormatString(), format);
            // The date is stored as a number carrying a date format, which is how POI tells a date
            // cell from a plain number.
            assertEquals(Cell.CELL_TYPE_NUMERIC, when.getCellType(), format);
            assertTrue(DateUtil.isCellDateFormatted(when), format);
            assertEquals("y", sheet.getRow(3).getCell(1).getStringCellValue(), format);
        }
    }

    /** The GET objects, an empty sheet, and a number read in a named locale. */
    @Test
    void inspectWorkbook() throws Exception
    {
        // The last sheet added, Empty Sheet, becomes the current one, so the final ROWCOUNT and
        // READ act on it.
        String out = load().type(
            "CREATE FORMAT(*XLSX)",
            "ADD OBJECT(*SHEET) SHEET(Data)",
            "WRITE SERVICE_LIST(NAME,AMOUNT:P7.2)",
            "Alice,12.5",
            "Bob,7",
            "",
            "ADD OBJECT(*SHEET) SHEET(Empty Sheet)",
            "ADD OBJECT(*NAME) NAME(Total) SHEET(Data) REFERENCE($B$1)",
            "GET OBJECT(*SHEETS) SERVICE_LIST(S)",
            "",
            "GET OBJECT(*NAMES) SERVICE_LIST(N,R)",
            "",
            "GET OBJECT(*ROWCOUNT) SHEET(Data)",
            "GET OBJECT(*CELLCOUNT) SHEET(Data) ROW(2)",
            "GET OBJECT(*COLUMNCOUNT) SHEET(Data)",
            "GET OBJECT(*CELL) SHEET(Data) R1C1(2,1)",
            "GET OBJECT(*CELL) NAME(Total)",
            "GET OBJECT(*CELL) NAME(Total) LOCALE(de-DE)",
            "GET OBJECT(*ROWCOUNT)",
            "READ SERVICE_LIST(A)",
            "");
        // R1C1(2,1) counts from 1, row then column, so it is A2 with Bob. The name's reference
        // gains the prefix Data!, and de-DE prints 12.5 with a decimal comma. The empty sheet
        // gives a row count of 0, and READ prints only its OK.
        assertEquals(lines("OK", "OK", "OK", "OK", "OK",
                           "OK", "Data", "Empty Sheet",
                           "OK", "Total,Data!$B$1",
                           "OK 2", "OK 2", "OK 2", "OK Bob", "OK 12.50", "OK 12,50",
                           "OK 0", "OK"), out);
    }

    /** Sheet settings, context, hidden rows and columns, widths, merges and removals. */
    @Test
    void sheetsAndLayout() throws Exception
    {
        Path file = dir.resolve("layout.xlsx");
        // On Cut, removing row 1 and column 1 moves b2 through c3 to A1:B2. READ shows them with
        // the now empty third column as a trailing comma. Removing Gone makes Cut the first sheet.
        String out = load().type(
            "CREATE FORMAT(*XLSX)",
            "ADD OBJECT(*SHEET) SHEET(Gone)",
            "ADD OBJECT(*SHEET) SHEET(Cut)",
            "WRITE SERVICE_LIST(A,B,C)",
            "a1,b1,c1",
            "a2,b2,c2",
            "a3,b3,c3",
            "",
            "SET OBJECT(*SHEET) PRINTAREA(A1:C3)",
            "REMOVE OBJECT(*PRINTAREA)",
            "REMOVE OBJECT(*ROW) RANGE(1)",
            "REMOVE OBJECT(*COLUMN) RANGE(1)",
            "REMOVE OBJECT(*SHEET) SHEET(Gone)",
            "ADD OBJECT(*SHEET) SHEET(Layout)",
            "WRITE SERVICE_LIST(A,B,C)",
            "a1,b1,c1",
            "a2,b2,c2",
            "",
            "SET OBJECT(*SHEET) MARGIN(1.5,,,,,0.25) HEADER(*CENTER) CONTENT(Title&NLSub) FREEZE(1,1)"
                + " PRINTAREA(A1:C2) DISPLAYGRID(*NO) PRINTGRID(*YES) PROTECT(*YES) PASSWORD(secret)",
            "SET OBJECT(*SHEET) FOOTER(*RIGHT) CONTENT(Page &P)",
            "SET OBJECT(*HIDEROW) RANGE(2)",
            "SET OBJECT(*HIDECOLUMN) RANGE(3)",
            "SET OBJECT(*COLUMNWIDTH) RANGE(1,2) WIDTH(5000)",
            "ADD OBJECT(*CELLMERGE) R1C1(1,1) R2C2(1,2)",
            "SET OBJECT(*CONTEXT) SHEET(Cut)",
            "READ SERVICE_LIST(A,B,C)",
            "",
            "SAVE FILE(" + file + ")");
        // Nineteen OKs cover the commands up to and including READ, whose two rows follow; the
        // last OK is SAVE's.
        assertEquals(lines("OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK",
                           "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "b2,c2,", "b3,c3,", "OK"), out);

        Workbook book = read(file);
        assertEquals(2, book.getNumberOfSheets());
        assertEquals("Cut", book.getSheetName(0));
        // The print area set on Cut was removed again, so it has none.
        assertNull(book.getPrintArea(0));
        assertEquals("Layout!A1:C2", book.getPrintArea(1));

        XSSFSheet sheet = (XSSFSheet)book.getSheet("Layout");
        // In MARGIN the first value sets the top margin and the sixth the footer margin.
        assertEquals(1.5, sheet.getMargin(Sheet.TopMargin));
        assertEquals(0.25, sheet.getMargin(Sheet.FooterMargin));
        // The &NL in CONTENT became a line break.
        assertEquals("Title\nSub", sheet.getHeader().getCenter());
        assertEquals("Page &P", sheet.getFooter().getRight());
        PaneInformation pane = sheet.getPaneInformation();
        assertTrue(pane.isFreezePane());
        assertEquals(1, pane.getVerticalSplitPosition());
        assertEquals(1, pane.getHorizontalSplitPosition());
        assertFalse(sheet.isDisplayGridlines());
        assertTrue(sheet.isPrintGridlines());
        assertTrue(sheet.getProtect());
        assertTrue(sheet.validateSheetPassword("secret"));
        // HIDEROW RANGE(2) and HIDECOLUMN RANGE(3) count from 1, which gives POI row 1 and column
        // 2.
        assertTrue(sheet.getRow(1).getZeroHeight());
        assertFalse(sheet.getRow(0).getZeroHeight());
        assertTrue(sheet.isColumnHidden(2));
        // WIDTH is passed on in POI's column units of 1/256 of a character.
        assertEquals(5000, sheet.getColumnWidth(1));
        assertEquals("A1:B1", sheet.getMergedRegion(0).formatAsString());
    }

    /** A cell style applies to the next WRITE until it is removed. */
    @Test
    void cellStyles() throws Exception
    {
        Path file = dir.resolve("styles.xls");
        // COLUMN(2) ties the style to the second column of the writes that follow, here the value
        // 1234.5 in B1.
        String out = load().type(
            "CREATE FORMAT(*XLS)",
            "ADD OBJECT(*SHEET) SHEET(S)",
            "ADD OBJECT(*CELLSTYLE) COLUMN(2) FORMAT(#,##0.000) FONT(*ARIAL) FONTSIZE(14) FONTCOLOR(*RED)"
                + " BOLD(*YES) BACKGROUND(*YELLOW) BORDER(*ALL) BORDERSTYLE(*THICK) HALIGN(*RIGHT)",
            "WRITE SERVICE_LIST(A,B)",
            "x,1234.5",
            "",
            "GET OBJECT(*CELL) R1C1(1,2)",
            "REMOVE OBJECT(*CELLSTYLE)",
            "WRITE R1C1(2,1) SERVICE_LIST(A,B:N)",
            "y,2",
            "",
            "SAVE FILE(" + file + ")");
        // GET *CELL prints the value with three decimals, taken from the style's number format.
        assertEquals(lines("OK", "OK", "OK", "OK", "OK 1234.500", "OK", "OK", "OK"), out);

        Workbook book = read(file);
        Sheet sheet = book.getSheet("S");
        CellStyle style = sheet.getRow(0).getCell(1).getCellStyle();
        Font font = book.getFontAt(style.getFontIndex());
        assertEquals("#,##0.000", style.getDataFormatString());
        assertEquals("Arial", font.getFontName());
        // POI keeps font height in twentieths of a point: 14 × 20 = 280.
        assertEquals(280, font.getFontHeight());
        assertEquals(IndexedColors.RED.getIndex(), font.getColor());
        assertEquals(Font.BOLDWEIGHT_BOLD, font.getBoldweight());
        assertEquals(CellStyle.SOLID_FOREGROUND, style.getFillPattern());
        assertEquals(IndexedColors.YELLOW.getIndex(), style.getFillForegroundColor());
        // BORDER(*ALL) is checked on two of the four sides.
        assertEquals(CellStyle.BORDER_THICK, style.getBorderTop());
        assertEquals(CellStyle.BORDER_THICK, style.getBorderLeft());
        assertEquals(CellStyle.ALIGN_RIGHT, style.getAlignment());

        CellStyle after = sheet.getRow(1).getCell(1).getCellStyle();
        // After the style is removed, the B:N column gets the service's plain numeric format and
        // not the styled one.
        assertEquals("0.0###", after.getDataFormatString());
        assertNotEquals("Arial", book.getFontAt(after.getFontIndex()).getFontName());
    }

    /** Image, comment, formula, hyperlink and names, in both formats. */
    @Test
    void imageCommentFormulaLinkAndNames() throws Exception
    {
        Path png = dir.resolve("dot.png");
        // A blank 4 by 4 PNG is enough to put one picture in the book.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        for (String format : new String[] {"XLS", "XLSX"})
        {
            Path file = dir.resolve("objects." + format.toLowerCase());
            String out = load().type(
                "CREATE FORMAT(*" + format + ")",
                "ADD OBJECT(*SHEET) SHEET(S)",
                "WRITE SERVICE_LIST(T)",
                "note",
                "",
                "ADD OBJECT(*IMAGE) R1C1(3,2) FILE(" + png + ") ANCHOR(*RESIZE)",
                "ADD OBJECT(*COMMENT) R1C1(1,1) COMMENT(Checked)",
                "ADD OBJECT(*FORMULA) R1C1(1,2) FORMULA(1+2)",
                "ADD OBJECT(*HYPERLINK) R1C1(1,3) LABEL(Home) ADDRESS(https://example.com/)",
                "ADD OBJECT(*NAME) NAME(Keep) REFERENCE(S!$A$1)",
                "ADD OBJECT(*NAME) NAME(Drop) REFERENCE(S!$B$1)",
                "REMOVE OBJECT(*NAME) NAME(Drop)",
                "SAVE FILE(" + file + ")");
            // Eleven commands, one OK each.
            assertEquals(lines("OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK"), out, format);

            Workbook book = read(file);
            Sheet sheet = book.getSheet("S");
            assertEquals(1, book.getAllPictures().size(), format);
            assertEquals("Checked", sheet.getCellComment(0, 0).getString().getString(), format);
            // R1C1(1,2) and R1C1(1,3) put the formula in B1 and the link in C1; the link cell's
            // value is the LABEL.
            assertEquals("1+2", sheet.getRow(0).getCell(1).getCellFormula(), format);
            Cell link = sheet.getRow(0).getCell(2);
            assertEquals("Home", link.getStringCellValue(), format);
            assertEquals("https://example.com/", link.getHyperlink().getAddress(), format);
            assertEquals("S!$A$1", book.getName("Keep").getRefersToFormula(), format);
            assertNull(book.getName("Drop"), format);

            // *RESIZE: anchor type 1, resized with the cells but not moved. The .xlsx drawing has
            // no such anchor and POI keeps the picture to one cell; it must not be "absolute"
            // (type 3: neither moved nor resized). In .xls, POI's resize always sets type 2.
            if (book instanceof XSSFWorkbook)
            {
                STEditAs.Enum editAs = ((XSSFSheet)sheet).getDrawingPatriarch().getCTDrawing()
                    .getTwoCellAnchorArray(0).getEditAs();
                assertEquals(STEditAs.ONE_CELL, editAs, format);
            }
        }
    }

    /** The refusals and error answers. */
    @Test
    void errors() throws Exception
    {
        // The first line uses the ordinary SERVICE_LOAD, which refuses the class. The lines after
        // it are still answered by the instance load() set up, which has no workbook open yet.
        String out = load().type(
            "SERVICE_LOAD SERVICE(ExcelService)",
            "GET OBJECT(*SHEETS) SERVICE_LIST(S)",
            "",
            "OPEN FILE(" + dir.resolve("missing.xlsx") + ")",
            "CREATE",
            "GET",
            "ADD OBJECT(*CHART)",
            "GET OBJECT(*ROWCOUNT) SHEET(Nope)",
            "READ");
        // Some failures print a bare status word instead of an ERROR line: NOT_EXIST for a missing
        // file and NOSHEET for an unknown sheet. CREATE without FORMAT is accepted.
        assertEquals(lines("ERROR Class is not licenced : com.obvavia.jsm.service.ExcelService",
                           "ERROR No workbook is open: OPEN or CREATE one first",
                           "NOT_EXIST",
                           "OK",
                           "ERROR Required keyword not specified : OBJECT",
                           "ERROR Unknown object : *CHART",
                           "NOSHEET",
                           "ERROR The command needs a working list (SERVICE_LIST)"), out);
    }

    /** ExcelTest.main runs on its own class path and writes test.xlsx where it runs. */
    @Test
    void excelTestMainWritesItsWorkbook() throws Exception
    {
        // Uses the java launcher from the same java.home with the same class path. The temporary
        // folder is the working directory, so test.xlsx is written there.
        Process process = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ExcelTest.class.getName())
            .directory(dir.toFile()).redirectErrorStream(true).start();
        // Output, with errors merged in, is read to the end before waitFor so the child cannot
        // block on a full pipe. It is shown if the exit code is not 0.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        assertTrue(out.startsWith("Start"), out);

        Sheet sheet = read(dir.resolve("test.xlsx")).getSheet("MyData");
        // getLastRowNum is 0-based, so 9 means ten rows.
        assertEquals(9, sheet.getLastRowNum());
        assertTrue(sheet.isColumnHidden(3));
        assertTrue(sheet.getRow(2).getZeroHeight());
        // POI indexes from 0, so row 5, cell 5 is F6.
        assertEquals("SUM(A1:B1)", sheet.getRow(5).getCell(5).getCellFormula());
        assertTrue(DateUtil.isCellDateFormatted(sheet.getRow(0).getCell(6)));
    }

    /** REMOVE *COLUMN shifts an error cell left as an error cell. */
    @Test
    void removeColumnKeepsErrorCells() throws Exception
    {
        Path file = dir.resolve("errors.xls");
        // The source is built with POI directly so that it holds an error cell: A1 text, B1
        // #DIV/0! and C1 the number 1.
        try (HSSFWorkbook book = new HSSFWorkbook(); OutputStream stream = new FileOutputStream(file.toFile()))
        {
            Row row = book.createSheet("S").createRow(0);
            row.createCell(0).setCellValue("drop");
            row.createCell(1).setCellErrorValue(FormulaError.DIV0.getCode());
            row.createCell(2).setCellValue(1);
            book.write(stream);
        }
        // Removing column 1 moves B1 and C1 one place left, and SAVE with no FILE writes back to
        // the file OPEN named.
        String out = load().type(
            "OPEN FILE(" + file + ")",
            "REMOVE OBJECT(*COLUMN) RANGE(1)",
            "SAVE");
        assertEquals(lines("OK", "OK", "OK"), out);

        Row row = read(file).getSheet("S").getRow(0);
        assertEquals(Cell.CELL_TYPE_ERROR, row.getCell(0).getCellType());
        assertEquals(FormulaError.DIV0.getCode(), row.getCell(0).getErrorCellValue());
        assertEquals(1.0, row.getCell(1).getNumericCellValue());
    }

    /** Writing the null date 1900-01-01 over a date cell leaves it blank. */
    @Test
    void nullDateBlanksExistingDateCell() throws Exception
    {
        Path file = dir.resolve("nulldate.xls");
        // Both WRITEs start at the first row, so the second writes over the date from the first.
        String out = load().type(
            "CREATE FORMAT(*XLS)",
            "ADD OBJECT(*SHEET) SHEET(S)",
            "WRITE SERVICE_LIST(WHEN:D)",
            "2021-02-03",
            "",
            "WRITE SERVICE_LIST(WHEN:D)",
            "1900-01-01",
            "",
            "SAVE FILE(" + file + ")");
        assertEquals(lines("OK", "OK", "OK", "OK", "OK"), out);

        Cell cell = read(file).getSheet("S").getRow(0).getCell(0);
        // 1900-01-01 counts as no date, so the cell holds no value instead of that date.
        assertEquals(Cell.CELL_TYPE_BLANK, cell.getCellType());
    }

    /** READONLY *YES: writes over existing number and blank cells go to a saved copy; CLOSE leaves the source as it was. */
    @Test
    void readOnlyOpenWritesOverExistingCells() throws Exception
    {
        Path file = dir.resolve("source.xlsx");
        Path copy = dir.resolve("copy.xlsx");
        // The null dates leave D, E and F blank in the source. The second session therefore writes
        // over two number cells and three blank ones.
        String out = load().type(
            "CREATE FORMAT(*XLSX)",
            "ADD OBJECT(*SHEET) SHEET(S)",
            "WRITE SERVICE_LIST(N:N,M:N,D:D,E:D,F:D)",
            "1,2,1900-01-01,1900-01-01,1900-01-01",
            "",
            "SAVE FILE(" + file + ")",
            "CLOSE");
        assertEquals(lines("OK", "OK", "OK", "OK", "OK"), out);
        // Kept from before the read-only session, to prove that its CLOSE leaves the source byte
        // for byte as it was.
        byte[] before = Files.readAllBytes(file);

        // The number columns get - and ., which are not numbers. D gets the null date, E a quoted
        // empty string and F text that is not a date.
        out = load().type(
            "OPEN FILE(" + file + ") READONLY(*YES)",
            "WRITE SERVICE_LIST(N,M,D:D,E:D,F:D)",
            "-,.,1900-01-01,\"\",n/a",
            "",
            "SAVE FILE(" + copy + ")",
            "CLOSE");
        assertEquals(lines("OK", "OK", "OK", "OK"), out);
        assertArrayEquals(before, Files.readAllBytes(file));

        Row row = read(copy).getSheet("S").getRow(0);
        // The inputs that are not numbers are stored as text. The null date and the empty string
        // leave blanks, and n/a is stored as text in the date column.
        assertEquals("-", row.getCell(0).getStringCellValue());
        assertEquals(".", row.getCell(1).getStringCellValue());
        assertEquals(Cell.CELL_TYPE_BLANK, row.getCell(2).getCellType());
        assertEquals(Cell.CELL_TYPE_BLANK, row.getCell(3).getCellType());
        assertEquals("n/a", row.getCell(4).getStringCellValue());
    }
}
