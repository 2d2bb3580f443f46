package com.obvavia.jsm.util;

import java.math.BigDecimal;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   DataTypeText

  <b>Description:</b>   DataTypeText reads the data type of a list field, the text
                        after the colon of NAME:TYPE, in any case:
                          (none) or A...   text
                          D                date
                          P7.2, S7.2       numeric of length 7 and scale 2
                                           (P7 or S7: scale 0)
                          N                numeric without a fixed scale
                        and writes numbers as text.
 </pre>
*/
public final class DataTypeText
{
  //............................................................. CONSTRUCTOR(S)

  private DataTypeText( )
  {
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // isDate
  //----------------------------------------------------------------------------
  /**
   Return true if the type is a date.
  */
  public static final boolean isDate( String type )
  {
    return (type != null) && type.trim( ).equalsIgnoreCase( "D" );
  }

  //----------------------------------------------------------------------------
  // isNumeric
  //----------------------------------------------------------------------------
  /**
   Return true if the type is numeric.
  */
  public static final boolean isNumeric( String type )
  {
    return (type != null) && type.trim( ).toUpperCase( ).matches( "N|[PS]\\d+(\\.\\d+)?" );
  }

  //----------------------------------------------------------------------------
  // getNumericScale
  //----------------------------------------------------------------------------
  /**
   Return the scale of a numeric type; negative when it has no fixed scale.
  */
  public static final int getNumericScale( String type )
  {
    if (!isNumeric( type ) || type.trim( ).equalsIgnoreCase( "N" ))
    {
      return -1;
    }

    int   point = type.indexOf( '.' );

    return (point < 0) ? 0 : Integer.parseInt( type.substring( point + 1 ).trim( ));
  }

  //----------------------------------------------------------------------------
  // toBigDecimalString
  //----------------------------------------------------------------------------
  /**
   Return the number as plain text, keeping its scale (12.50 stays 12.50).
  */
  public static final String toBigDecimalString( BigDecimal value )
  {
    return value.toPlainString( );
  }

  //----------------------------------------------------------------------------
  // toNumberString
  //----------------------------------------------------------------------------
  /**
   Return the number as plain text without trailing zeros (12.50 gives 12.5).
  */
  public static final String toNumberString( BigDecimal value )
  {
    return value.stripTrailingZeros( ).toPlainString( );
  }

} // End of DataTypeText.
