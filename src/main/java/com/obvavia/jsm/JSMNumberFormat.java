package com.obvavia.jsm;

import java.util.Locale;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMNumberFormat

  <b>Description:</b>   JSMNumberFormat is the number format a command asks for: the
                        locale whose conventions (such as the decimal separator)
                        its numbers follow.
 </pre>
*/
public final class JSMNumberFormat
{
  //.......................................................... INSTANCE FIELDS

  private Locale          m_locale            = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMNumberFormat
  //----------------------------------------------------------------------------
  /**
   Create the number format of the locale.
  */
  public JSMNumberFormat( Locale locale )
  {
    m_locale = locale;
  }

  //............................................................ PUBLIC METHODS

  public final Locale getLocale( )
  {
    return m_locale;
  }

} // End of JSMNumberFormat.
