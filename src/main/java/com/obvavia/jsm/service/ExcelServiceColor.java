/*
 * Turns a star-prefixed color name, matched without regard to case, into an Apache POI
 * IndexedColors constant through one static, package-private lookup. No state is kept, so the
 * lookup can be called any number of times in any order. Callers in the package pass the result on
 * to setters such as ExcelServiceFont.setColor or ExcelServiceStyle.setFillColor, which store only
 * its getIndex() value. Any name the lookup does not know yields BLACK rather than an error.
 */
package com.obvavia.jsm.service;

import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * Class: ExcelServiceColor.java
 * <p>
 * Description: Converts canonical color names to the matching Apache POI
 * <code>IndexedColors</code> value. Canonical color names closely follow Apache
 * POI's <code>IndexedColors</code> enum, but are prefixed with ‘*’.
 */
public final class ExcelServiceColor
{
	/**
	 * Return the <code>IndexedColors</code> equivalent of a ‘canonical’
	 * color name.
	 * 
	 * @param colorValue
	 *            the canonical name, for example "*BLUE" (case is ignored)
	 * @return the corresponding <code>IndexedColors</code>; defaults to BLACK
	 *         if the color name is not recognized
	 */
	final static IndexedColors getIndexedColor(String colorValue)
	{
        // The tests run top to bottom and the first match returns. Each accepted name is the POI
        // constant with its underscores dropped and a leading star added, so "*bluegrey" gives
        // BLUE_GREY, and "*GREY25" gives GREY_25_PERCENT. Because equalsIgnoreCase is used, "*Red"
        // also gives RED. A name without the star, such as "BLUE", matches nothing and falls
        // through to BLACK. A null colorValue throws NullPointerException here, because this first
        // call is made on it. To add a color, insert a new branch before the final else.
        if (colorValue.equalsIgnoreCase("*AQUA"))                  { return IndexedColors.AQUA;}
        else if (colorValue.equalsIgnoreCase("*AUTOMATIC"))        { return IndexedColors.AUTOMATIC; }
        else if (colorValue.equalsIgnoreCase("*BLACK"))            { return IndexedColors.BLACK; }
        else if (colorValue.equalsIgnoreCase("*BLUE"))             { return IndexedColors.BLUE; }
        else if (colorValue.equalsIgnoreCase("*BLUEGREY"))         { return IndexedColors.BLUE_GREY;}
        else if (colorValue.equalsIgnoreCase("*BRIGHTGREEN"))      { return IndexedColors.BRIGHT_GREEN;}
        else if (colorValue.equalsIgnoreCase("*BROWN"))            { return IndexedColors.BROWN;}
        else if (colorValue.equalsIgnoreCase("*CORAL"))            { return IndexedColors.CORAL;}
        else if (colorValue.equalsIgnoreCase("*CORNFLOWERBLUE"))   { return IndexedColors.CORNFLOWER_BLUE;}
        else if (colorValue.equalsIgnoreCase("*DARKBLUE"))         { return IndexedColors.DARK_BLUE;}
        else if (colorValue.equalsIgnoreCase("*DARKGREEN"))        { return IndexedColors.DARK_GREEN;}
        else if (colorValue.equalsIgnoreCase("*DARKRED"))          { return IndexedColors.DARK_RED;}
        else if (colorValue.equalsIgnoreCase("*DARKTEAL"))         { return IndexedColors.DARK_TEAL;}
        else if (colorValue.equalsIgnoreCase("*DARKYELLOW"))       { return IndexedColors.DARK_YELLOW;}
        else if (colorValue.equalsIgnoreCase("*GOLD"))             { return IndexedColors.GOLD;}
        else if (colorValue.equalsIgnoreCase("*GREEN"))            { return IndexedColors.GREEN;}
        else if (colorValue.equalsIgnoreCase("*GREY25"))           { return IndexedColors.GREY_25_PERCENT;}
        else if (colorValue.equalsIgnoreCase("*GREY40"))           { return IndexedColors.GREY_40_PERCENT;}
        else if (colorValue.equalsIgnoreCase("*GREY50"))           { return IndexedColors.GREY_50_PERCENT;}
        else if (colorValue.equalsIgnoreCase("*GREY80"))           { return IndexedColors.GREY_80_PERCENT;}
        else if (colorValue.equalsIgnoreCase("*INDIGO"))           { return IndexedColors.INDIGO;}
        else if (colorValue.equalsIgnoreCase("*LAVENDER"))         { return IndexedColors.LAVENDER;}
        else if (colorValue.equalsIgnoreCase("*LEMONCHIFFON"))     { return IndexedColors.LEMON_CHIFFON;}
        else if (colorValue.equalsIgnoreCase("*LIGHTBLUE"))        { return IndexedColors.LIGHT_BLUE;}
        else if (colorValue.equalsIgnoreCase("*LIGHTCORNFLOWERBLUE")) { return IndexedColors.LIGHT_CORNFLOWER_BLUE;}
        else if (colorValue.equalsIgnoreCase("*LIGHTGREEN"))       { return IndexedColors.LIGHT_GREEN;}
        else if (colorValue.equalsIgnoreCase("*LIGHTORANGE"))      { return IndexedColors.LIGHT_ORANGE;}
        else if (colorValue.equalsIgnoreCase("*LIGHTTURQUOISE"))   { return IndexedColors.LIGHT_TURQUOISE;}
        else if (colorValue.equalsIgnoreCase("*LIGHTYELLOW"))      { return IndexedColors.LIGHT_YELLOW;}
        else if (colorValue.equalsIgnoreCase("*LIME"))             { return IndexedColors.LIME;}
        else if (colorValue.equalsIgnoreCase("*MAROON"))           { return IndexedColors.MAROON;}
        else if (colorValue.equalsIgnoreCase("*OLIVEGREEN"))       { return IndexedColors.OLIVE_GREEN;}
        else if (colorValue.equalsIgnoreCase("*ORANGE"))           { return IndexedColors.ORANGE;}
        else if (colorValue.equalsIgnoreCase("*ORCHID"))           { return IndexedColors.ORCHID;}
        else if (colorValue.equalsIgnoreCase("*PALEBLUE"))         { return IndexedColors.PALE_BLUE;}
        else if (colorValue.equalsIgnoreCase("*PINK"))             { return IndexedColors.PINK;}
        else if (colorValue.equalsIgnoreCase("*PLUM"))             { return IndexedColors.PLUM;}
        else if (colorValue.equalsIgnoreCase("*RED"))              { return IndexedColors.RED;}
        else if (colorValue.equalsIgnoreCase("*ROSE"))             { return IndexedColors.ROSE;}
        else if (colorValue.equalsIgnoreCase("*ROYALBLUE"))        { return IndexedColors.ROYAL_BLUE;}
        else if (colorValue.equalsIgnoreCase("*SEAGREEN"))         { return IndexedColors.SEA_GREEN;}
        else if (colorValue.equalsIgnoreCase("*SKYBLUE"))          { return IndexedColors.SKY_BLUE;}
        else if (colorValue.equalsIgnoreCase("*TAN"))              { return IndexedColors.TAN;}
        else if (colorValue.equalsIgnoreCase("*TEAL"))             { return IndexedColors.TEAL;}
        else if (colorValue.equalsIgnoreCase("*TURQUOISE"))        { return IndexedColors.TURQUOISE;}
        else if (colorValue.equalsIgnoreCase("*VIOLET"))           { return IndexedColors.VIOLET;}
        else if (colorValue.equalsIgnoreCase("*WHITE"))            { return IndexedColors.WHITE;}
        else if (colorValue.equalsIgnoreCase("*YELLOW"))           { return IndexedColors.YELLOW;}
        else                                                        return IndexedColors.BLACK;
	}
	
}
