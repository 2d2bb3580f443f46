package com.obvavia.jsm.service;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Class: ExcelServiceStyle.java
 * <p>
 * Description: Apache POI style.
 * A style is a choice of indent, alignment, border, font options. The style 
 * attributes and possible values are derived from Apache POI.
 * <p>
 * Style attributes include:
 * <ol>
 * <li>alignment - vertical (depth) and horizontal (width)
 * <li>border - line, colour
 * <li>data format - as per Excel standard formatting
 * <li>font
 * <li>indent - tab indent in text
 * <li>wraptext
 * <li>locked
 * <li>foreground colour - for the 'fill' pattern
 * </ol>
 * <p>
 * Styles are reused: if the workbook already holds a style with the same
 * characteristics, that style is returned instead of creating a new one.
 */
public class ExcelServiceStyle
{
	/**
	* Default built-in date format index.
	*/
    public static final short DEFAULT_BUILTIN_DATEFORMAT = ((short)0x0e);
    
	/**
	* Style characteristics, stored as the values POI uses.
	*/
	private short m_fontIndex             = 0;		// the POI font index
    /**
     * 0 is Excel's built-in "General" format.
     */
    private short m_dataFormat            = 0;
    private short m_borderTop             = CellStyle.BORDER_NONE; 
    private short m_borderBottom          = CellStyle.BORDER_NONE; 
    private short m_borderLeft            = CellStyle.BORDER_NONE; 
    private short m_borderRight           = CellStyle.BORDER_NONE; 
    private short m_borderTopColor		  = IndexedColors.BLACK.getIndex();
    private short m_borderBottomColor	  = IndexedColors.BLACK.getIndex();
    private short m_borderLeftColor		  = IndexedColors.BLACK.getIndex();
    private short m_borderRightColor	  = IndexedColors.BLACK.getIndex();
    private short m_fillPattern           = CellStyle.NO_FILL; 
    /**
     * No setter here changes this. With a solid foreground fill, the foreground colour is the one
     * that shows.
     */
    private short m_fillBackgroundIndex   = IndexedColors.AUTOMATIC.getIndex();
    private short m_fillForegroundIndex   = IndexedColors.AUTOMATIC.getIndex();
    private short m_alignment             = CellStyle.ALIGN_GENERAL; 
    /**
     * Bottom alignment is Excel's default.
     */
    private short m_verticalAlignment     = CellStyle.VERTICAL_BOTTOM;
    private short m_rotation              = 0; 
    private short m_indention             = 0; 
    /**
     * Excel cells are locked by default; the flag only takes effect once the sheet is protected.
     */
    private boolean m_locked              = true; 
    private boolean m_wrapText            = false; 
    private boolean m_shrinkToFit         = false; 	
    
    /**
     * Given a font, construct an ExcelServiceStyle using that font's index.
     */   
    public ExcelServiceStyle(Font font) { m_fontIndex = font.getIndex(); }

    /**
     * Setter functions for the style attributes.
     * Colors are given as <code>IndexedColors</code> and stored simply as shorts.
     */
    final void setDataFormat(short dataFormat) { m_dataFormat = dataFormat;}
    /**
     * Border values are POI border style codes; 0 means no border.
     */
    final void setBorderTop(short borderStyle) { m_borderTop = borderStyle;}
    final void setBorderBottom(short borderStyle) { m_borderBottom = borderStyle;}
    final void setBorderLeft(short borderStyle) { m_borderLeft = borderStyle;}
    final void setBorderRight(short borderStyle) { m_borderRight = borderStyle;}

    final void setBorderTopColor(IndexedColors ic) { m_borderTopColor = ic.getIndex(); }
    final void setBorderBottomColor(IndexedColors ic) { m_borderBottomColor = ic.getIndex(); }
    final void setBorderLeftColor(IndexedColors ic) { m_borderLeftColor = ic.getIndex(); }
    final void setBorderRightColor(IndexedColors ic) { m_borderRightColor = ic.getIndex(); }

    final void setFillPattern (boolean b)     { if(b) m_fillPattern = CellStyle.SOLID_FOREGROUND; else m_fillPattern = CellStyle.NO_FILL; } // 1=true, 0=false
    /**
     * This sets only the foreground colour, which the solid pattern paints. Without
     * setFillPattern(true) the pattern stays NO_FILL and the colour does not show.
     */
    final void setFillColor(IndexedColors ic) { m_fillForegroundIndex = ic.getIndex(); }

    final void setAlignment(short alignment) { m_alignment = alignment;}
    final void setVerticalAlignment(short verticalAlignment) { m_verticalAlignment = verticalAlignment;}

    final void setRotation(short rotation) { m_rotation = rotation;}  
    final void setIndention(short indention) { m_indention = indention;}  
    final void setLocked(boolean locked) { m_locked = locked;}  

    final void setWrapText(boolean wrapText) { m_wrapText = wrapText;}  
    final void setShrinkToFit(boolean shrinkToFit) { m_shrinkToFit = shrinkToFit;}  

    /**
     * getCellStyle - maybe a style has been defined - if so, reuse it. If not, create one.
     * The styles are stored in the Workbook so that subsequent styles can be matched to 
     * the style table in the workbook.
     * @param workbook
     * @return the matching or newly created style
     */
    final CellStyle getCellStyle(Workbook workbook) 
    {
    	// Matching first stops the workbook's style table from growing with each call. A reused
    	// style may be shared by other cells, so modifying the returned CellStyle changes those
    	// cells too.
    	CellStyle newStyle = null;
    	// First, see if we already have matching styles - reuse existing favourite styles.
    	if(( newStyle = findCellStyle(workbook)) == null)
    		newStyle =  createCellStyle(workbook); // Nope. No matching style. We'll need a new one 
    	return newStyle;
    }

    /**
     * findCellStyle - see if we can find a style matching the style set we have.
     * <p>
     * In practice, few styles will be used in a spreadsheet, so we can 
     * blat through and examine them all. Every attribute must match exactly.
     * @param workbook
     * @return a style if there is one that matches, otherwise null.
     */
    final CellStyle findCellStyle(Workbook workbook) 
	{
        short numStyles = workbook.getNumCellStyles();
        for (short s = 0; s < numStyles; ++s)
        {
            CellStyle   cellStyleAtS = workbook.getCellStyleAt(s);
            // All twenty attributes must be equal for a match, including the background colour,
            // which no setter here changes.
            if (m_fontIndex         ==  cellStyleAtS.getFontIndex() && 
                m_dataFormat        ==  cellStyleAtS.getDataFormat() &&
        	    m_borderTop         == 	cellStyleAtS.getBorderTop() &&
        	    m_borderBottom      == 	cellStyleAtS.getBorderBottom() &&
        	    m_borderLeft        == 	cellStyleAtS.getBorderLeft() &&
        	    m_borderRight       == 	cellStyleAtS.getBorderRight() &&
             	m_borderTopColor    == 	cellStyleAtS.getTopBorderColor() &&
        		m_borderBottomColor == 	cellStyleAtS.getBottomBorderColor() &&
        		m_borderLeftColor   == 	cellStyleAtS.getLeftBorderColor() &&
        		m_borderRightColor  == 	cellStyleAtS.getRightBorderColor() &&
        		m_fillPattern       == 	cellStyleAtS.getFillPattern() &&
        		m_fillBackgroundIndex  == 	cellStyleAtS.getFillBackgroundColor() &&
        		m_fillForegroundIndex  == 	cellStyleAtS.getFillForegroundColor() &&
        		m_alignment          == 	cellStyleAtS.getAlignment() &&
        		m_verticalAlignment  == 	cellStyleAtS.getVerticalAlignment() &&
        		m_rotation           == 	cellStyleAtS.getRotation() &&
        		m_indention          == 	cellStyleAtS.getIndention() &&  
        		m_locked             == 	cellStyleAtS.getLocked() &&  
        		m_wrapText           == 	cellStyleAtS.getWrapText() &&  
        		m_shrinkToFit        == 	cellStyleAtS.getShrinkToFit())
               return cellStyleAtS;
        }
        // Null tells getCellStyle to create a new style.
        return null;
	}

    /**
     * createCellStyle - make a new style in the workbook and push the
     * style characteristics to it.
     * <p>
     * @param workbook
     * @return the new style
     */
    final CellStyle createCellStyle(Workbook workbook)
    {
        // This is reached from getCellStyle only when findCellStyle matched nothing, and each call
        // adds a style to the workbook. Every attribute compared in findCellStyle is set here, so
        // the next lookup with the same settings finds this style. Adding an attribute to one list
        // without the other breaks reuse.
        CellStyle newStyle = workbook.createCellStyle();     
        // Only the font index was kept, so the font passed to the constructor must belong to this
        // workbook. An index taken from another workbook would pick whatever font sits at that
        // position here.
        newStyle.setFont(workbook.getFontAt(m_fontIndex));
        newStyle.setDataFormat(m_dataFormat);
        newStyle.setBorderTop(m_borderTop);
        newStyle.setBorderBottom(m_borderBottom);
        newStyle.setBorderLeft(m_borderLeft);
        newStyle.setBorderRight(m_borderRight);
        newStyle.setTopBorderColor(m_borderTopColor);
        newStyle.setBottomBorderColor(   m_borderBottomColor);
        newStyle.setLeftBorderColor(     m_borderLeftColor);
        newStyle.setRightBorderColor(    m_borderRightColor);
        newStyle.setFillPattern(         m_fillPattern);
        newStyle.setFillBackgroundColor( m_fillBackgroundIndex);   
        newStyle.setFillForegroundColor( m_fillForegroundIndex);   
        newStyle.setAlignment(           m_alignment);
        newStyle.setVerticalAlignment(   m_verticalAlignment);
        newStyle.setRotation(            m_rotation);
        newStyle.setIndention(           m_indention);
        newStyle.setLocked(              m_locked);
        newStyle.setWrapText(            m_wrapText);   
        newStyle.setShrinkToFit(         m_shrinkToFit);   
       
        return newStyle;
    }

    /**
     * The default style, using the default font.
     * <br>
     * @param workbook
     * @return a style
     */
    static final CellStyle getDefaultStyle(Workbook workbook) { 
      // The default font is fetched or created first, so its index exists in the workbook before
      // the style refers to it.
      Font font = ExcelServiceFont.getDefaultFont(workbook);
      return new ExcelServiceStyle(font).getCellStyle(workbook); }
    
    /**
     * For the default style for date, take the date font but add in
     * the built-in Excel date format.
     * @param workbook
     * @return a style
     */
    static final CellStyle getDefaultStyleDate(Workbook workbook)
    { 
      Font          font  = ExcelServiceFont.getDefaultFontDate(workbook);
      ExcelServiceStyle style = new ExcelServiceStyle(font);
      // 0x0e is a built-in format index, so no DataFormat lookup is needed, unlike for the numeric
      // styles.
      style.setDataFormat(ExcelServiceStyle.DEFAULT_BUILTIN_DATEFORMAT);
      return style.getCellStyle(workbook); 
    }
    
    /**
     * The default style for hyperlinks, using the default
     * underlined blue hyperlink font.
     * @param workbook
     * @return a style
     */
    static final CellStyle getDefaultStyleHyperLink(Workbook workbook)
    { 
      Font          font  = ExcelServiceFont.getDefaultFontHyperLink(workbook);
      return new ExcelServiceStyle(font).getCellStyle(workbook); 
    }
     
    /**
     * Create and return a style that represents the number of decimal places.
     * <p>
     * @param workbook
     * @param decimalPlaces
     * @return a style
     */
    static final CellStyle getDefaultStyleNumeric(Workbook workbook, int decimalPlaces)
    { 
      // The date font has the default settings, so numeric styles share the default font.
      Font                        font = ExcelServiceFont.getDefaultFontDate(workbook);  
      ExcelServiceStyle           style = new ExcelServiceStyle(font);
      // getFormat returns the existing index for a format string already in the workbook and adds
      // the string otherwise. The same decimal places therefore give the same index, and so the
      // same reused style.
      DataFormat dataFormat = workbook.createDataFormat(); // maps format strings to format indexes
      
      style.setDataFormat(dataFormat.getFormat(createNumberFormat(decimalPlaces)));
      return style.getCellStyle(workbook); 
    }

    /**  
     * return a legal POI string format for a number format
     * given dp<0 return 0.0###
           dp=0 return 0                          11
           dp=1 return 0.0                           11.0
           dp=2 return 0.00                          11.00
           dp=3 return 0.000                         11.000
           dp>3 return "0." followed by dp zeros
     * 
     * @param decimalPlaces
     * @return the format string
     */
    private static final String createNumberFormat(int decimalPlaces)
    { 
      // A negative value means at least one and up to four decimals: 11 shows as 11.0 and 3.14159
      // as 3.1416.
      if(decimalPlaces < 0)             //dp<0 return 0.0###
         { return("0.0###"); }
      else if(decimalPlaces == 0)  //dp=0 return 0                        11
         { return("0"); }
      else if(decimalPlaces == 1) //dp=1 return 0.0                        11.0
         { return("0.0"); }
      else if(decimalPlaces == 2) // dp=2 return 0.00                      11.00
         { return("0.00"); }
      else if(decimalPlaces == 3) //dp=3 return 0.000                      11.000
         { return("0.000"); }
      else 
      {
    	  // build up the string one zero per decimal place
    	  StringBuffer numberFormat = 
    			  new StringBuffer(8);
    	  // For example, 5 places gives "0.00000". The buffer grows beyond its initial 8
    	  // characters when needed.
    	  numberFormat.append(  "0." );
    	  for(int i = 0; i < decimalPlaces; i++)
    		  numberFormat.append(  "0" );

    	  return new String( numberFormat );
      }
    }
}   // end of ExcelServiceStyle
