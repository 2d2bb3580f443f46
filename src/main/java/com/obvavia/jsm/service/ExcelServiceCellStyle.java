package com.obvavia.jsm.service;

import com.obvavia.jsm.JSMCSVTokenizer;
import com.obvavia.jsm.JSMCommand;
import com.obvavia.jsm.util.DataTypeDateTime;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * This class represents an Excel cell style for spreadsheet cells.
 * In addition to the usual font and alignment parameters,
 * this style also provides functionality to set the cell type.
 */
public final class ExcelServiceCellStyle
{
    /**
     * Type cell constants.
     */
    public final static int TYPE_UNKNOWN   = 0;
    public final static int TYPE_NUMBER    = 1;
    public final static int TYPE_BOOLEAN   = 2;
    public final static int TYPE_STRING    = 3;
    public final static int TYPE_DATE      = 4;
    public final static int TYPE_BLANK     = 5;
    
    /**
     * Border style constants.
     */
    private final static int BORDER_ALL    = 0;
    private final static int BORDER_NONE   = 1;
    private final static int BORDER_TOP    = 2;
    private final static int BORDER_BOTTOM = 3;
    private final static int BORDER_LEFT   = 4;
    private final static int BORDER_RIGHT  = 5;
    
    /**
     * Empty string.
     */
    private final static String EMPTY_STRING = "";
    
    /**
     * SQL null date format constant.
     */
    private final static String SQLNULL_DATE = "1900-01-01";
    
    /**
     * The row range.
     */
    private int m_row1 = 0;
    private int m_row2 = 0;
    
    /**
     * The column range.
     */
    private int m_column1 = 0;
    private int m_column2 = 0;
    
    /**
     * The name of the parent spreadsheet.
     */
    private String m_sheetName = null;
    
    /**
     * The type of this cell.
     */
    private int m_type = TYPE_UNKNOWN;
    
    /**
     * The underlying cell style.
     */
    private CellStyle m_cellStyle = null;
    
    /**
     * Describes an Excel cell style in the spreadsheet.
     */
    public ExcelServiceCellStyle(Workbook workbook, String sheetName, JSMCommand command)
    {
        m_sheetName = sheetName;
        
        // Get the cell type.
        
        m_type = getCellType(command);
        
        // m_type must be set before createCellStyle, which reads it to choose a date, number or
        // General data format. An unrecognized TYPE fails construction before any range is parsed,
        // so a built instance never holds TYPE_UNKNOWN.
        if (m_type == TYPE_UNKNOWN)
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: unknown cell type : " + command.getKeywordValue("TYPE"));
        }
        
        // The row range.
        
        setRowRange(command.getKeywordValue("RANGE"));
        
        // The column range.
        
        setColumnRange(command.getKeywordValue("COLUMN"));
        
        // Create the cell style.
        
        m_cellStyle = createCellStyle(workbook, command);
    }
    
    /**
     * Set the row range of this Excel cell style.
     */
    private final void setRowRange(String rangeValue)
    {
        // With no RANGE both rows stay 0, which appliesTo treats as all rows.
        if (rangeValue == null)
        {
            return; // no row range constraints for this style
        }
        
        String[] stringArray = JSMCSVTokenizer.getStringArray(rangeValue, true);
        
        // Exactly two tokens are required. A single row is given by repeating the same number.
        if (stringArray.length != 2)
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: illegal row range format : " + rangeValue);
        }
        
        // A non-numeric token throws NumberFormatException, which is itself an
        // IllegalArgumentException, so callers see one exception family for all range errors.
        m_row1 = Integer.parseInt(stringArray[0]);
        m_row2 = Integer.parseInt(stringArray[1]);
        
        if (m_row1 <= 0)
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: illegal row range value : " + rangeValue);
        }
        
        if (m_row2 <= 0)
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: illegal row range value : " + rangeValue);
        }
        
        if (m_row1 > m_row2)
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: illegal row range value : " + rangeValue);
        }
    }
    
    /**
     * Set the column range of this Excel cell style.
     */
    private final void setColumnRange(String rangeValue)
    {
        // COLUMN is required, unlike RANGE.
        if (rangeValue == null)
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: no column range");
        }
        
        String[] stringArray = JSMCSVTokenizer.getStringArray(rangeValue, true);
        
        // A single token means a single column, e.g. 3 covers columns 3 to 3.
        if (stringArray.length == 1)
        {
            m_column1 = Integer.parseInt(stringArray[0]);
            m_column2 = m_column1;
        }
        else
        {
            if (stringArray.length != 2)
            {
                throw new IllegalArgumentException("ExcelServiceCellStyle: illegal column range format : " + rangeValue);
            }
            m_column1 = Integer.parseInt(stringArray[0]);
            m_column2 = Integer.parseInt(stringArray[1]);
        }
        
        if (m_column1 <= 0)
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: illegal column range value : " + rangeValue);
        }
        
        if (m_column2 <= 0)
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: illegal column range value : " + rangeValue);
        }
        
        if (m_column1 > m_column2)
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: illegal column range value : " + rangeValue);
        }
    }
    
    /**
     * Is this Excel style defined for the specified spreadsheet?
     * 
     * @param  sheetName the name of an Excel spreadsheet
     * 
     * @return true or false
     */
    final boolean belongsToSheet(String sheetName)
    { 
        // Sheet names are compared ignoring case. A null argument gives false.
        return (m_sheetName.equalsIgnoreCase(sheetName));
    }
    
    /**
     * Is this Excel style for a string cell?
     * 
     * @return true or false
     */
    final boolean isString()
    { 
        if (m_type == TYPE_STRING)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Is this Excel style for a numeric cell?
     * 
     * @return true or false
     */
    final boolean isNumber()
    { 
        if (m_type == TYPE_NUMBER)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Is this Excel style for a date cell?
     * 
     * @return true or false
     */
    final boolean isDate()
    { 
        if (m_type == TYPE_DATE)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Is this Excel style for a blank (empty) cell?
     * 
     * @return true or false
     */
    final boolean isBlank()
    { 
        if (m_type == TYPE_BLANK)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Is this Excel style for a boolean cell?
     * 
     * @return true or false
     */
    final boolean isBoolean()
    { 
        if (m_type == TYPE_BOOLEAN)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Get the cell style associated with this instance.
     * 
     * @return cell style
     */
    final CellStyle getCellStyle()
    { 
        return m_cellStyle;
    }
    
    /**
     * Create a spreadsheet cell with this instance's cell style.
     * Values that do not match the style's type are stored as strings.
     * 
     * @return cell
     * 
     * @throws IllegalArgumentException if the cell type is unsupported
     */
    final Cell createCell(Row row, int column, String string, TimeZone timeZone)
    {
        // The supplied string is ignored for blank cells.
        if (m_type == TYPE_BLANK)
        {
            Cell cell = row.createCell(column, Cell.CELL_TYPE_BLANK);
            
            cell.setCellStyle(m_cellStyle);
            
            return cell;
        }
        if (m_type == TYPE_BOOLEAN)
        {
            // This check comes first because getBooleanValue returns false for any unrecognized
            // text.
            if (isBooleanValue(string))
            {
                Cell cell = row.createCell(column, Cell.CELL_TYPE_BOOLEAN);
                
                cell.setCellStyle(m_cellStyle);
                cell.setCellValue(getBooleanValue(string));
                
                return cell;
            }
            else
            {
                // Text that is not a recognized boolean is stored as written, with its blanks, and
                // this style is still applied.
                Cell cell = row.createCell(column, Cell.CELL_TYPE_STRING);
                
                cell.setCellStyle(m_cellStyle);
                cell.setCellValue(string);
                
                return cell;
            }
        }
        else
        if (m_type == TYPE_DATE)
        {
            if (isDateValue(string))
            {
                // The date goes into a numeric cell. The data format chosen in createCellStyle
                // makes it display as a date.
                Cell cell = row.createCell(column, Cell.CELL_TYPE_NUMERIC);
                
                cell.setCellStyle(m_cellStyle);
                cell.setCellValue(getDateValue(string, timeZone));
                
                return cell;
            }
            else
            {
                Cell cell = row.createCell(column, Cell.CELL_TYPE_STRING);
                
                cell.setCellStyle(m_cellStyle);
                cell.setCellValue(string);
                
                return cell;
            }
        }
        else
        if (m_type == TYPE_NUMBER)
        {
            if (isNumberValue(string))
            {
                Cell cell = row.createCell(column, Cell.CELL_TYPE_NUMERIC);
                
                cell.setCellStyle(m_cellStyle);
                cell.setCellValue(getNumberValue(string));
                
                return cell;
            }
            else
            {
                Cell cell = row.createCell(column, Cell.CELL_TYPE_STRING);
                
                cell.setCellStyle(m_cellStyle);
                cell.setCellValue(string);
                
                return cell;
            }
        }
        else
        if (m_type == TYPE_STRING)
        {
            Cell cell = row.createCell(column, Cell.CELL_TYPE_STRING);
            
            cell.setCellStyle(m_cellStyle);
            cell.setCellValue(string);
            
            return cell;
        }
        else
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: unsupported cell type : " + m_type);
        }
    }
    
    /**
     * Convert string to a date.
     */
    static final Date getDateValue(String string, TimeZone timeZone)
    {
        // Blanks are trimmed before the text is parsed in the given time zone.
        String s = string.trim();
        
        DataTypeDateTime dateTime = new DataTypeDateTime(s, timeZone);
        
        Calendar calendar = dateTime.getCalendar();
        
        return calendar.getTime();
    }
    
    /**
     * Is string an acceptable string-based date?
     * Accepted forms:
     * 8 or 14 digits: 19990101, 19990101121413
     * 10 characters:  1999-01-01, 1999/01/01
     * other lengths:  1999-01-01 followed by time characters
     * NOTE: Minimal validation is performed by this method.
     */
    static final boolean isDateValue(String string)
    { 
        String s = string.trim(); // leading and trailing blanks
        
        int n = s.length();
        
        if (n < 8)
        {
            return false; // at least "19990101"
        }
        if (n == 8)
        {
            // var B: 19990101
            //    01234567 
            for (int i = 0; i < n; i++)
            {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9')
                {
                    continue; // digits only
                }
                return false;
            }
            return true; // success (only);
        }
        if (n == 10)
        {
            // var C: 1900-01-01
            //    0123456789 
            for (int i = 0; i < n; i++)
            {
                char c = s.charAt(i);
                if (c == '-')
                {
                    continue; // hyphen separator
                }
                else
                if (c == '/')
                {
                    continue; // slash separator
                }
                else
                if (c >= '0' && c <= '9')
                {
                    continue; // digits
                }
                return false;
            }
            // Positions 4 and 7 must hold the same separator. 1999-01-01 and 1999/01/01 pass.
            // 1999-01/01 and 19990-1-01 fail.
            if (s.charAt(4) == '-' && s.charAt(7) == '-')
            {
                return true; // success (only)
            }
            if (s.charAt(4) == '/' && s.charAt(7) == '/')
            {
                return true; // success (only)
            }
            return false; // fail
        }
        if (n == 14)
        {
            // var B: 19990101121413
            //    01234567890123
            for (int i = 0; i < n; i++)
            {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9')
                {
                    continue; // digits only
                }
                return false;
            }
            return true; // success (only)
        }
        // var A: 1999-01-01 with time part
        for (int i = 0; i < n; i++)
        {
            char c = s.charAt(i);
            if (c == '-') continue; // hyphen separator
            if (c == ' ') continue; // space separator
            if (c == 'T') continue; // time separator
            if (c == ':') continue; // time separator
            if (c == '.') continue; // point separator
            if (c == '+') continue; // plus separator
            if (c == 'Z') continue; // zulu separator
            if (c >= '0' && c <= '9') continue; // digits only
            return false;
        }
        // By this point the trimmed length is 9, 11 to 13, or at least 15, so positions 4 and 7
        // exist. Only the characters and the two hyphens are checked. 1999-01-01T12:14:13Z and
        // 1999-01-01 12:14:13.5 pass. 1999/01/01 12:00 fails because a slash is not allowed in
        // this form.
        if (s.charAt(4) == '-' && s.charAt(7) == '-')
        {
            return true; // success (only)
        }
        return false;
    }
    
    /**
     * Convert string to a number.
     */
    static final double getNumberValue(String string)
    {
        // For example, " +007.50 " gives 7.5.
        String s = string.trim();
        
        return Double.parseDouble(s);
    }
    
    /**
     * Is string a valid numeric string?
     */
    static final boolean isNumberValue(String string)
    {
        String s = string.trim(); // remove any leading or trailing blanks
        
        if (s.equals(EMPTY_STRING))
        {
            return false; // empty string is not valid
        }
        
        int len = s.length();
        
        int dpoint = 0;
        int pluses = 0;
        int minus = 0;
        
        for (int i = 0; i < len; i++)
        {
            char c = s.charAt(i);
            
            if (c  == '-')
            {
                minus++;
            }
            else 
            if (c  == '+')
            {
                pluses++;
            }
            else 
            if (c == '.')
            {
                dpoint++;
            }
            else
            if (c < '0' || c > '9')
            {
                return false;
            }
        }
        
        if (minus > 0 && pluses > 0)
        {
            return false; // can't have both minus '-' and plus '+'
        }
        
        // The sign checks run after the scan. +12, -12.5 and 007 pass. 1-2 fails because its minus
        // is not first, and +-1 fails because it mixes signs.
        if (minus > 0 && !s.startsWith("-"))
        {
            return false; // if there is a minus it has to be at the front
        }
        
        if (pluses > 0 && !s.startsWith("+"))
        {
            return false; // if there is a plus it has to be at the front
        }
        
        // Counts above one reject repeats such as --1 or 1.2.3, which get past the position checks
        // above. At least one digit must remain, so -, + and . alone fail.
        if (dpoint <= 1 && minus <= 1 && pluses <= 1 && minus + pluses + dpoint < len)
        {
            return true; // allowed one 
        }
        
        return false;
    }
    
    /**
     * Get the boolean value.
     */
    static final boolean getBooleanValue(String string)
    {
        String s = string.trim();
        
        // Any other value gives false, including 0, N and FALSE. Case is ignored for the letters.
        if (s.equals("1"))
        {
            return true;
        }
        
        if (s.equalsIgnoreCase("Y"))
        {
            return true;
        }
        
        if (s.equalsIgnoreCase("TRUE"))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Is string a valid boolean string?
     */
    static final boolean isBooleanValue(String string)
    {
        String s = string.trim(); // remove any leading or trailing blanks
        
        // Only these six values count as booleans, after trimming. Digits must match exactly, and
        // letters match in any case.
        if (s.equals("0"))
        {
            return true;
        }
        
        if (s.equals("1"))
        {
            return true;
        }
        
        if (s.equalsIgnoreCase("Y"))
        {
            return true;
        }
        
        if (s.equalsIgnoreCase("N"))
        {
            return true;
        }
        
        if (s.equalsIgnoreCase("TRUE"))
        {
            return true;
        }
        
        if (s.equalsIgnoreCase("FALSE"))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Does this instance apply to the specified location in the spreadsheet?
     * 
     * @param  i row (1-based)
     * @param  j column (1-based)
     * 
     * @return true or false
     * 
     * @throws IllegalArgumentException if i or j is illegal
     */
    final boolean appliesTo(int i, int j)
    { 
        // Rows and columns here are 1-based, like the ranges. Zero or negative values throw
        // instead of counting as outside the range.
        if (i <= 0)
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: illegal row : " + i);
        }
        
        if (j <= 0)
        {
            throw new IllegalArgumentException("ExcelServiceCellStyle: illegal column : " + j);
        }
        
        // Columns are always set, because the constructor throws without COLUMN, so this test
        // applies to every style.
        if (j < m_column1)
        {
            return false;
        }
        
        if (j > m_column2)
        {
            return false;
        }
        
        // setRowRange leaves both rows at 0 only when RANGE is absent. Otherwise both are at least
        // 1 and m_row1 <= m_row2, so 0,0 can only mean every row.
        if (m_row1 == 0 && m_row2 == 0) // no row constraints
        {
            return true;
        }
        
        if (i < m_row1)
        {
            return false;
        }
        
        if (i > m_row2)
        {
            return false;
        }
        
        return true;
        
    }
       
    /**
     * Create an Excel cell style (and return it).
     */
    private final CellStyle createCellStyle(Workbook workbook, JSMCommand command)
    {
        // Boolean, string and blank styles keep 0, the General format.
        short dataFormat = 0;
        
        if (m_type == TYPE_DATE)
        {
            dataFormat = getDataFormatDate(workbook, command);
        }
        else
        if (m_type == TYPE_NUMBER)
        {
            dataFormat = getDataFormatNumber(workbook, command);
        }
        
        Font font = getFont(workbook, command);
        
        ExcelServiceStyle serviceCellStyle = new ExcelServiceStyle(font);
        
        serviceCellStyle.setDataFormat(dataFormat);
        
        serviceCellStyle.setLocked(isLocked(command));
        serviceCellStyle.setWrapText(isWrapText(command));
        serviceCellStyle.setIndention(getIndent(command));
        
        serviceCellStyle.setAlignment(getAlignment(command));
        serviceCellStyle.setVerticalAlignment(getAlignmentVertical(command));
        
        IndexedColors color = getBackgroundColor(command);
        
        // A fill is set only when BACKGROUND is given. Otherwise the style gets no fill.
        if (color != null)
        {
            serviceCellStyle.setFillPattern(true);
            serviceCellStyle.setFillColor(color);
        }
        
        // border.
        
        int border = getBorder(command);
        
        // BORDERSTYLE and BORDERCOLOR are read only when a border is requested. They have no
        // effect when BORDER is absent or *NONE.
        if (border != BORDER_NONE) // create border
        {
            short borderStyle = getBorderStyle(command);
            IndexedColors borderColor = getBorderColor(command);
            
            // getBorder returns only the six constants, so with BORDER_NONE excluded one branch
            // always matches.
            if (border == BORDER_ALL)
            {
                serviceCellStyle.setBorderTop(borderStyle);
                serviceCellStyle.setBorderTopColor(borderColor);
                serviceCellStyle.setBorderBottom(borderStyle);
                serviceCellStyle.setBorderBottomColor(borderColor);
                serviceCellStyle.setBorderLeft(borderStyle);
                serviceCellStyle.setBorderLeftColor(borderColor);
                serviceCellStyle.setBorderRight(borderStyle);
                serviceCellStyle.setBorderRightColor(borderColor);
            }
            else
            if (border == BORDER_TOP)
            {
                serviceCellStyle.setBorderTop(borderStyle);
                serviceCellStyle.setBorderTopColor(borderColor);
            }
            else
            if (border == BORDER_BOTTOM)
            {
                serviceCellStyle.setBorderBottom(borderStyle);
                serviceCellStyle.setBorderBottomColor(borderColor);
            }
            else
            if (border == BORDER_LEFT)
            {
                serviceCellStyle.setBorderLeft(borderStyle);
                serviceCellStyle.setBorderLeftColor(borderColor);
            }
            else
            if (border == BORDER_RIGHT)
            {
                serviceCellStyle.setBorderRight(borderStyle);
                serviceCellStyle.setBorderRightColor(borderColor);
            }
        }
        
        return serviceCellStyle.getCellStyle(workbook);
    }
    
    /**
     * Get cell type (default TYPE_NUMBER).
     * e.g. TYPE(*STRING)
     */
    private final int getCellType(JSMCommand command)
    {
        String s = command.getKeywordValue("TYPE");
        
        if (s == null)
        {
            // A missing TYPE defaults to number. A TYPE that is present but unrecognized returns
            // TYPE_UNKNOWN, and the constructor throws.
            return TYPE_NUMBER;
        }
        
        if (s.equalsIgnoreCase("*NUMBER"))
        {
            return TYPE_NUMBER;
        }
        
        if (s.equalsIgnoreCase("*DATE"))
        {
            return TYPE_DATE;
        }
        
        if (s.equalsIgnoreCase("*BOOLEAN"))
        {
            return TYPE_BOOLEAN;
        }
        
        if (s.equalsIgnoreCase("*STRING"))
        {
            return TYPE_STRING;
        }
        
        if (s.equalsIgnoreCase("*BLANK"))
        {
            return TYPE_BLANK;
        }
        
        return TYPE_UNKNOWN;
    }
    
	/**
	* Get font for current command.
    * e.g. FONT('Arial')
	*/
	private final Font getFont(Workbook workbook, JSMCommand command)
	{
        // Without FONT the workbook default font is used, and FONTSIZE, FONTCOLOR, BOLD and ITALIC
        // are not read.
        String name = getFont(command);
        
        if (name == null)
        {
            return ExcelServiceFont.getDefaultFont(workbook);
        }
        
    	ExcelServiceFont serviceFont = new ExcelServiceFont();
        
		serviceFont.setName(name);
        
        serviceFont.setHeight(getFontHeight(command));
        
        serviceFont.setColor(getFontColor(command));
        
        serviceFont.setBold(isBold(command));
        serviceFont.setItalic(isItalic(command));
        
		return serviceFont.getFont(workbook);
	}
    
    /**
	* Get font for current command. 
    * e.g. FONT('Arial')
	*/
    private final String getFont(JSMCommand command)
	{
		String s = command.getKeywordValue("FONT");
        
        if (s == null)
        {
            return null;
        }
       
        return ExcelServiceFont.getFont(s);
	}
    
    /**
	* Get font height for current command.
    * e.g. FONTSIZE(11)
    *      FONTSIZE(6.75)
	*/
    private final short getFontHeight(JSMCommand command)
	{
		String s = command.getKeywordValue("FONTSIZE");
        
        if (s == null)
        {
            // Font height is in twentieths of a point, so the 11-point default is 220.
            return ExcelServiceFont.DEFAULT_FONT_HEIGHT; // 11 points
        }
       
        // A decimal comma is accepted, so 6,75 is read as 6.75.
        s = s.replace(',', '.'); // just in case
        
        if (s.indexOf('.') == -1) // short
        {
            // Whole sizes are scaled by 20, e.g. FONTSIZE(11) gives 220. A size above 1638 exceeds
            // 32767 after scaling and wraps when cast to short. A non-numeric value throws
            // NumberFormatException.
            return (short) (Short.parseShort(s) * 20);
        }
        
        // The cast truncates toward zero, so FONTSIZE(6.75) gives 135.0, stored as 135, and 6.78
        // gives 135.6, also stored as 135.
        return (short) (Double.parseDouble(s) * 20);
	}
    
    /**
	* Get font color for current command.
    * e.g. FONTCOLOR('Red')
	*/
	private final IndexedColors getFontColor(JSMCommand command)
	{
		String s = command.getKeywordValue("FONTCOLOR");
        
        if (s == null)
        {
            return IndexedColors.BLACK;
        }
       
        return ExcelServiceColor.getIndexedColor(s);
	}
    
    /**
	* Get border color for current command.
    * e.g. BORDERCOLOR('Red')
	*/
	private final IndexedColors getBorderColor(JSMCommand command)
	{
		String s = command.getKeywordValue("BORDERCOLOR");
        
        if (s == null)
        {
            return IndexedColors.BLACK;
        }
        
        return ExcelServiceColor.getIndexedColor(s);
	}
    
    /**
	* Get background color for current command.
    * e.g. BACKGROUND('Yellow')
	*/
	private final IndexedColors getBackgroundColor(JSMCommand command)
	{
		String s = command.getKeywordValue("BACKGROUND");
        
        if (s == null)
        {
            return null;
        }
         
        return ExcelServiceColor.getIndexedColor(s);
	}
    
	/**
	 * Get data format for current command.
     * e.g. FORMAT(dd/MM/yyyy)
     *      FORMAT(DD/MM/YYYY)
	 */
	private final short getDataFormatDate(Workbook workbook, JSMCommand command)
	{
	    String pattern = command.getKeywordValue("FORMAT");
        
        if (pattern == null)
        {
            return ExcelServiceStyle.DEFAULT_BUILTIN_DATEFORMAT; // built-in date format
        }
        
        if (pattern.startsWith("*FORMAT"))
        {
            // *FORMAT followed by a number selects a format index directly, e.g. *FORMAT14 gives
            // 14, and no format is registered. The prefix match is case-sensitive. A non-numeric
            // tail throws NumberFormatException.
            return Short.parseShort(pattern.substring(7)); // return short number
        }
        
        DataFormat dataFormat = workbook.createDataFormat();
        
        // POI returns the existing index for a pattern already in the workbook. Otherwise it
        // registers the pattern and returns the new index, so styles with the same pattern share
        // one entry.
        return dataFormat.getFormat(pattern); // return short number
	}
    
    /**
	 * Get data format for current command.
     * e.g. FORMAT(#,##0.00)
     *      FORMAT(0.00)
     *      FORMAT(0)
	 */
	private final short getDataFormatNumber(Workbook workbook, JSMCommand command)
	{
	    String pattern = command.getKeywordValue("FORMAT");
        
        if (pattern == null)
        {
            return 0; // 0 = General
        }
        
        if (pattern.startsWith("*FORMAT"))
        {
            // As for dates, *FORMAT4 gives index 4 without registering a format.
            return Short.parseShort(pattern.substring(7)); // return short number
        }
        
        DataFormat dataFormat = workbook.createDataFormat();
        
        return dataFormat.getFormat(pattern); // return short number
	}
    
    /**
	 * Get data format for current command 
     * that might not be a number or date.
     * e.g. FORMAT(Y)
     *      FORMAT(N)
	 */
	private final short getDataFormat(Workbook workbook, JSMCommand command)
	{
	    String pattern = command.getKeywordValue("FORMAT");
        
        if (pattern == null)
        {
            return 0; // 0 = General
        }
        
        if (pattern.startsWith("*FORMAT"))
        {
            return Short.parseShort(pattern.substring(7)); // return short number
        }
        
        DataFormat dataFormat = workbook.createDataFormat();
        
        return dataFormat.getFormat(pattern); // return short number
	}
    
    /**
	* Is bold set for current command?
    * e.g. BOLD(*YES)
	*/
	private final boolean isBold(JSMCommand command)
	{
		String s = command.getKeywordValue("BOLD");
        
        if (s == null)
        {
            return false;
        }
       
        // Any value other than *YES, in any case, means not bold.
        if (s.equalsIgnoreCase("*YES"))
        {
            return true;
        }
        
        return false;
	}
    
     /**
	* Is italic set for current command?
    * e.g. ITALIC(*YES)
	*/
	private final boolean isItalic(JSMCommand command)
	{
		String s = command.getKeywordValue("ITALIC");
        
        if (s == null)
        {
            return false;
        }
       
        if (s.equalsIgnoreCase("*YES"))
        {
            return true;
        }
        
        return false;
	}
    
    /**
	* Get indent value for current command.
    * e.g. INDENT(5)
	*/
	private final short getIndent(JSMCommand command)
	{
		String s = command.getKeywordValue("INDENT");
        
        if (s == null)
        {
            return 0;
        }
       
        // A non-numeric INDENT throws NumberFormatException.
        return Short.parseShort(s);
	}
    
    /**
     * Is locked?
     * 
     * @param  command JSM command
     * 
     * @return true or false (default true)
     */
    private final boolean isLocked(JSMCommand command)
	{
		String s = command.getKeywordValue("LOCKED");
        
        if (s == null)
        {
            // Any LOCKED value other than *YES, such as *NO, unlocks the cell. Locking takes
            // effect only when the sheet is protected.
            return true; // default locked
        }
       
        if (s.equalsIgnoreCase("*YES"))
        {
            return true;
        }
        
        return false;
	}
    
    /**
     * Is wrap text?
     * 
     * @param  command JSM command
     * 
     * @return true or false (default is false)
     */
    private final boolean isWrapText(JSMCommand command)
	{
		String s = command.getKeywordValue("WRAP");
        
        if (s == null)
        {
            return false; // default do not wrap
        }
       
        if (s.equalsIgnoreCase("*YES"))
        {
            return true;
        }
        
        return false;
	}
    
    /**
     * Get alignment.
     * 
     * @param  command JSM command
     * 
     * @return alignment (default CellStyle.ALIGN_GENERAL)
     * 
     * e.g. HALIGN(*CENTRE)
     * e.g. HALIGN(*CENTER)
     * e.g. HALIGN(*FILL)
     * e.g. HALIGN(*GENERAL)
     * e.g. HALIGN(*JUSTIFY)
     * e.g. HALIGN(*LEFT)
     * e.g. HALIGN(*RIGHT)
     */
    private final short getAlignment(JSMCommand command)
	{
		String s = command.getKeywordValue("HALIGN");
        
        if (s == null)
        {
            return CellStyle.ALIGN_GENERAL;
        }
       
        // Both spellings map to centre. An unrecognized value falls through to general without an
        // error.
        if (s.equalsIgnoreCase("*CENTRE"))
        {
            return CellStyle.ALIGN_CENTER;
        }
        
        if (s.equalsIgnoreCase("*CENTER"))
        {
            return CellStyle.ALIGN_CENTER;
        }
        
        if (s.equalsIgnoreCase("*FILL"))
        {
            return CellStyle.ALIGN_FILL;
        }
        
        if (s.equalsIgnoreCase("*GENERAL"))
        {
            return CellStyle.ALIGN_GENERAL;
        }
        
        if (s.equalsIgnoreCase("*JUSTIFY"))
        {
            return CellStyle.ALIGN_JUSTIFY;
        }
        
        if (s.equalsIgnoreCase("*LEFT"))
        {
            return CellStyle.ALIGN_LEFT;
        }
        
        if (s.equalsIgnoreCase("*RIGHT"))
        {
            return CellStyle.ALIGN_RIGHT;
        }
        
        return CellStyle.ALIGN_GENERAL;
	}
    
     /**
     * Get vertical alignment.
     * 
     * @param  command JSM command
     * 
     * @return vertical alignment (default CellStyle.VERTICAL_BOTTOM)
     * 
     * e.g. VALIGN(*CENTRE)
     * e.g. VALIGN(*CENTER)
     * e.g. VALIGN(*JUSTIFY)
     * e.g. VALIGN(*TOP)
     * e.g. VALIGN(*BOTTOM)
     */
    private final short getAlignmentVertical(JSMCommand command)
	{
		String s = command.getKeywordValue("VALIGN");
        
        if (s == null)
        {
            return CellStyle.VERTICAL_BOTTOM;
        }
       
        // An unrecognized value falls back to bottom alignment without an error.
        if (s.equalsIgnoreCase("*CENTRE"))
        {
            return CellStyle.VERTICAL_CENTER;
        }
        
        if (s.equalsIgnoreCase("*CENTER"))
        {
            return CellStyle.VERTICAL_CENTER;
        }
       
        if (s.equalsIgnoreCase("*JUSTIFY"))
        {
            return CellStyle.VERTICAL_JUSTIFY;
        }
        
        if (s.equalsIgnoreCase("*TOP"))
        {
            return CellStyle.VERTICAL_TOP;
        }
        
        if (s.equalsIgnoreCase("*BOTTOM"))
        {
            return CellStyle.VERTICAL_BOTTOM;
        }
        
        return CellStyle.VERTICAL_BOTTOM;
	}
    
    /**
     * Get border (default BORDER_NONE).
     * 
     * @param  command JSM command
     * 
     * @return border
     * 
     * e.g. BORDER(*BOTTOM)
     * e.g. BORDER(*TOP)
     * e.g. BORDER(*LEFT)
     * e.g. BORDER(*RIGHT)
     * e.g. BORDER(*ALL)
     * e.g. BORDER(*NONE)
     */
    private final int getBorder(JSMCommand command)
	{
		String s = command.getKeywordValue("BORDER");
        
        if (s == null)
        {
            return BORDER_NONE;
        }
       
        // An unrecognized value means no border.
        if (s.equalsIgnoreCase("*ALL"))
        {
            return BORDER_ALL;
        }
        
        if (s.equalsIgnoreCase("*NONE"))
        {
            return BORDER_NONE;
        }
        
        if (s.equalsIgnoreCase("*TOP"))
        {
            return BORDER_TOP;
        }
        
        if (s.equalsIgnoreCase("*BOTTOM"))
        {
            return BORDER_BOTTOM;
        }
        
        if (s.equalsIgnoreCase("*LEFT"))
        {
            return BORDER_LEFT;
        }
        
        if (s.equalsIgnoreCase("*RIGHT"))
        {
            return BORDER_RIGHT;
        }
        
        return BORDER_NONE;
	}
    
    /**
     * Get border style (default BORDER_THIN).
     * 
     * @param  command JSM command
     * 
     * @return border style
     * 
     * e.g. BORDERSTYLE(*DOUBLE)
     * e.g. BORDERSTYLE(*THICK)
     * e.g. BORDERSTYLE(*MEDIUM)
     * e.g. BORDERSTYLE(*THIN)
     * e.g. BORDERSTYLE(*HAIR)
     * e.g. BORDERSTYLE(*NONE)
     */
    private final short getBorderStyle(JSMCommand command)
	{
		String s = command.getKeywordValue("BORDERSTYLE");
        
        if (s == null)
        {
            return CellStyle.BORDER_THIN;
        }
       
        // With *NONE the border setters still run, so the chosen sides get their color but no
        // visible line.
        if (s.equalsIgnoreCase("*NONE"))
        {
            return CellStyle.BORDER_NONE;
        }
        
        if (s.equalsIgnoreCase("*MEDIUM"))
        {
            return CellStyle.BORDER_MEDIUM;
        }
        
        if (s.equalsIgnoreCase("*THICK"))
        {
            return CellStyle.BORDER_THICK;
        }
        
        if (s.equalsIgnoreCase("*THIN"))
        {
            return CellStyle.BORDER_THIN;
        }
        
        if (s.equalsIgnoreCase("*HAIR"))
        {
            return CellStyle.BORDER_HAIR;
        }
        
        if (s.equalsIgnoreCase("*DOUBLE"))
        {
            return CellStyle.BORDER_DOUBLE;
        }
        
        // An unrecognized value gives a thin border.
        return CellStyle.BORDER_THIN;
	}
    
    /**
     * Generate a string representation of this cell style.
     * 
     * @return string
     */
    @Override
    public final String toString()
    {
        final StringBuffer stringBuffer = new StringBuffer(64);
        
        stringBuffer.append("[");
        
        stringBuffer.append(m_sheetName);
        
        stringBuffer.append(",");
        
        // m_type holds one value, so exactly one of these labels is added.
        if (isString())
        {
            stringBuffer.append("string,");
        }
        
        if (isNumber())
        {
            stringBuffer.append("number,");
        }
        
        if (isDate())
        {
            stringBuffer.append("date,");
        }
        if (isBoolean())
        {
            stringBuffer.append("boolean,");
        }
        if (isBlank())
        {
            stringBuffer.append("blank,");
        }
       
        // The output lists the first row and column, then the last row and column. Rows are 0,0
        // when no RANGE was given, e.g. [Sheet1,number,0,2,0,4].
        stringBuffer.append(Integer.toString(m_row1));
        stringBuffer.append(",");
        stringBuffer.append(Integer.toString(m_column1));
        stringBuffer.append(",");
        stringBuffer.append(Integer.toString(m_row2));
        stringBuffer.append(",");
        stringBuffer.append(Integer.toString(m_column2));
        stringBuffer.append("]");
        
        return new String(stringBuffer);
    }
}
