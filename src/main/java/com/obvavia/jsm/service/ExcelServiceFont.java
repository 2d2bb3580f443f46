package com.obvavia.jsm.service;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Class: ExcelServiceFont.java
 * <p>
 * Description: Apache POI font.
 * <p>
 * A <tt>font</tt> is information about how textual characters are represented
 * and drawn. This implementation allows a <tt>font</tt> to be built up in a
 * styled manner, and then passed to a <tt>ExcelServiceStyle</tt> which requires a
 * configured <tt>font</tt> for a <tt>ExcelServiceStyle</tt> build.
 * <p>
 * Fonts are reused: if the workbook already holds a font with the same
 * characteristics, that font is returned instead of creating a new one.
 */
public class ExcelServiceFont
{
    /*
     * POI default values for default Calibri font.
     */
    public static final String DEFAULT_FONT_NAME   		  = "Calibri";
    public static final int    DEFAULT_FONT_SIZE  		  = 11;
    /**
     * There are 20 twips per point, so 11 * 20 = 220. Keep this in step with DEFAULT_FONT_SIZE.
     */
    public static final int    DEFAULT_FONT_HEIGHT        = 11*20; // in twips
                                
    public final static String FONT_NAME_ARIAL            = "Arial";
    public final static String FONT_NAME_CALIBRI          = "Calibri";
    public final static String FONT_NAME_CAMBRIA          = "Cambria";
    public final static String FONT_NAME_COURIER          = "Courier";
    public final static String FONT_NAME_COURIER_NEW      = "Courier New";
    public final static String FONT_NAME_TAHOMA           = "Tahoma";
    public final static String FONT_NAME_TIMES            = "Times New Roman";

    /**
     * Font characteristic settings.
     * These are stored in a private form compatible with the POI library.
     */
    private String m_name = DEFAULT_FONT_NAME;            
    private short  m_height = DEFAULT_FONT_HEIGHT; // heights in twips (1/20th of a point)
    private short  m_color = IndexedColors.BLACK.getIndex();
    private boolean  m_italic = false; 
    private boolean  m_strikeout = false;
    private byte  m_underline = Font.U_NONE; // = 0  
    /**
     * This stays SS_NONE for every instance, as m_strikeout stays false. As a result, findFont
     * only matches fonts without strikeout or superscript/subscript.
     */
    private short  m_typeOffset = Font.SS_NONE; //=0
    private short  m_boldWeight = Font.BOLDWEIGHT_NORMAL;  //=400
        
    /**
     * Setter functions for the font attributes so we can build up
     * the font.
     * @param fontName
     */
	final void setName(String fontName)       { m_name = fontName; }
	final void setHeight(short height)        { m_height = height; } // In twips - '240' is a point size of 12, for example.
	final void setColor(IndexedColors ic)     { m_color = ic.getIndex(); }
	final void setBold(boolean  b)            { if(b) m_boldWeight = Font.BOLDWEIGHT_BOLD; else m_boldWeight = Font.BOLDWEIGHT_NORMAL; }
	final void setItalic(boolean b)           { m_italic = b; }      
	final void setUnderline(boolean b)        { if(b) m_underline = Font.U_SINGLE; else m_underline = Font.U_NONE; } 
    
    /**
     * getFont - return a workbook font matching the settings, reusing an
     * existing one if possible.
     * <p>
     */
    final Font getFont(Workbook workbook) 
    {
    	// Looking up before creating keeps the workbook's font table from growing on every call.
    	// The returned Font may already be shared with other styles, so changing it afterwards
    	// changes every cell that uses it.
    	Font newFont = null;
    	// First, see if we already have matching fonts - reuse existing favourite fonts.
    	if(( newFont = findFont(workbook)) == null)
    		newFont =  createFont(workbook); // Nope. No matching font. We'll need a new one 
    	return newFont;
    }
    
    /**
     * findFont - see if we can find a font matching the style set we have.
     * <p>
     * In practice, few fonts will be used in a spreadsheet, so we can 
     * blat through and examine them all.
     * @param workbook
     * @return a reference to an existing font otherwise null
     */
    final Font findFont(Workbook workbook) 
	{
        short numFonts = workbook.getNumberOfFonts();
        for (short f = 0; f < numFonts; ++f)
        {
            Font   fontAtF = workbook.getFontAt(f);
            // All eight attributes must be equal for a match. The name comparison is
            // case-sensitive, so "arial" will not match an existing "Arial" font. A null m_name
            // throws here.
            if (m_name.equals(fontAtF.getFontName()) &&
                m_height == fontAtF.getFontHeight() &&
                m_color == fontAtF.getColor() &&
                m_italic == fontAtF.getItalic() &&
                m_strikeout == fontAtF.getStrikeout() &&
                m_underline == fontAtF.getUnderline() &&
                m_typeOffset == fontAtF.getTypeOffset() &&
                m_boldWeight == fontAtF.getBoldweight())
               return fontAtF;
        }
        // Null tells getFont to create a new font.
        return null;
	}

    /**
     * createFont - Create a new font from the workbook, and push the font
     * characteristics to the new font:
     * <tt>
     * m_name 
     * m_height
     * m_color
     * m_italic
     * m_strikeout
     * m_underline
     * m_typeOffset 
     * m_boldWeight
     * </tt>
     * <p>
     * @param workbook
     * @return the new font
     */
    final Font createFont(Workbook workbook)
    {
        // This is reached from getFont only when findFont found nothing, and each call adds a font
        // to the workbook. Every attribute compared in findFont is pushed here, so a later lookup
        // with the same settings finds this font. The two lists must stay in step.
        Font newFont = workbook.createFont();
        newFont.setFontName(     m_name);
        newFont.setFontHeight(   m_height);
        newFont.setColor(        m_color);
        newFont.setItalic(       m_italic);
        newFont.setStrikeout(    m_strikeout);
        newFont.setUnderline(    m_underline);
        newFont.setTypeOffset(   m_typeOffset);
        newFont.setBoldweight(   m_boldWeight);        
        return newFont;
    }
    
    /**
     * Return the font with the default settings defined above, linked to a workbook. 
     * @param workbook
     * @return the Apache POI font object 
     */
    static final Font getDefaultFont(Workbook workbook) 
    { 
      return new ExcelServiceFont().getFont(workbook); 
    }
    
    /**
     * The default font for 'date' styled cells; defined the same as the default font.
     * @param workbook
     * @return the Apache POI font object
     */
    static final Font getDefaultFontDate(Workbook workbook) 
    { 
      // This has the same settings as getDefaultFont, so both methods return the same workbook
      // font.
      return new ExcelServiceFont().getFont(workbook); 
    }
    
    /**
     * There is a default 'hyperlink' font, defined as
     * blue text, underlined.
     * @param workbook
     * @return the Apache POI font object
     */
    static final Font getDefaultFontHyperLink(Workbook workbook) 
    { 
      // This differs from the default font only in colour and underline.
      ExcelServiceFont defFont = new ExcelServiceFont();
      defFont.setColor(IndexedColors.BLUE);
      defFont.setUnderline(true);
      return defFont.getFont(workbook); 
    }

    
    /**
     * Convert a canonical font name to the POI font name. Unknown names are returned unchanged. 
     * @param fontName
     * @return the font name
     */
    static final String getFont(String fontName)
    {
        // Anything not listed, including names without '*', is passed through unchanged, so a real
        // font name such as "Verdana" can be given directly. A null name throws
        // NullPointerException.
        if (fontName.equalsIgnoreCase("*ARIAL"))                  return FONT_NAME_ARIAL;
        else if (fontName.equalsIgnoreCase("*CALIBRI"))           return FONT_NAME_CALIBRI;
        else if (fontName.equalsIgnoreCase("*CAMBRIA"))           return FONT_NAME_CAMBRIA;
        else if (fontName.equalsIgnoreCase("*COURIER"))           return FONT_NAME_COURIER;
        else if (fontName.equalsIgnoreCase("*COURIERNEW"))        return FONT_NAME_COURIER_NEW;
        else if (fontName.equalsIgnoreCase("*TAHOMA"))            return FONT_NAME_TAHOMA;
        else if (fontName.equalsIgnoreCase("*TIMES"))             return FONT_NAME_TIMES;
        else                                                       return fontName;
    }

}	// end of ExcelServiceFont
