package com.obvavia.jsm;

import java.io.UnsupportedEncodingException;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMEncoding

  <b>Description:</b>   JSMEncoding gives the Java encoding of a host CCSID.
 </pre>
*/
public final class JSMEncoding
{
  //............................................................. CONSTRUCTOR(S)

  private JSMEncoding( )
  {
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // getEncoding
  //----------------------------------------------------------------------------
  /**
   Return the Java encoding name of the CCSID; a CCSID not known here throws.
  */
  public static final String getEncoding( int ccsid )
                        throws UnsupportedEncodingException
  {
    switch (ccsid)
    {
      case 37:    return "Cp037";
      case 273:   return "Cp273";
      case 285:   return "Cp285";
      case 297:   return "Cp297";
      case 500:   return "Cp500";
      case 819:   return "ISO-8859-1";
      case 1208:  return "UTF-8";
      default:    throw new UnsupportedEncodingException( "CCSID " + ccsid );
    }
  }

} // End of JSMEncoding.
