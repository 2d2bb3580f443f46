package com.obvavia.jsm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMDateTime

  <b>Description:</b>   JSMDateTime creates the time zones and date formats of the
                        JSM classes.
 </pre>
*/
public final class JSMDateTime
{
  //............................................................. CONSTRUCTOR(S)

  private JSMDateTime( )
  {
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // createTimeZone
  //----------------------------------------------------------------------------
  /**
   Return the time zone of the id; no id gives the default time zone.
  */
  public static final TimeZone createTimeZone( String id )
  {
    if ((id == null) || (id.trim( ).length( ) == 0))
    {
      return TimeZone.getDefault( );
    }
    return TimeZone.getTimeZone( id.trim( ));
  }

  //----------------------------------------------------------------------------
  // createDateFormat
  //----------------------------------------------------------------------------
  /**
   Return a date format of the pattern and locale in the time zone.
  */
  public static final DateFormat createDateFormat( String pattern, TimeZone timeZone, Locale locale )
  {
    SimpleDateFormat  format = new SimpleDateFormat( pattern, locale );

    if (timeZone != null)
    {
      format.setTimeZone( timeZone );
    }
    return format;
  }

  //----------------------------------------------------------------------------
  // getFormattedHTTPDate
  //----------------------------------------------------------------------------
  /**
   Return the date as an HTTP date (RFC 1123, GMT).
  */
  public static final String getFormattedHTTPDate( Date date )
  {
    return createDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'",
                             TimeZone.getTimeZone( "GMT" ), Locale.US ).format( date );
  }

} // End of JSMDateTime.
