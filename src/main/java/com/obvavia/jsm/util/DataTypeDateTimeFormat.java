package com.obvavia.jsm.util;

import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   DataTypeDateTimeFormat

  <b>Description:</b>   DataTypeDateTimeFormat formats a DataTypeDateTime in its own
                        time zone. One format may be used by many threads at once.
 </pre>
*/
public final class DataTypeDateTimeFormat
{
  //.......................................................... INSTANCE FIELDS

  private DateTimeFormatter   m_formatter         = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // DataTypeDateTimeFormat
  //----------------------------------------------------------------------------
  /**
   Create a format of the pattern (as SimpleDateFormat's) and locale.
  */
  public DataTypeDateTimeFormat( String pattern, Locale locale )
  {
    m_formatter = DateTimeFormatter.ofPattern( pattern, locale );
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // format
  //----------------------------------------------------------------------------
  /**
   Return the date and time as text, in its time zone.
  */
  public final String format( DataTypeDateTime dateTime )
  {
    Calendar  calendar = dateTime.getCalendar( );

    return m_formatter.format( calendar.toInstant( ).atZone( calendar.getTimeZone( ).toZoneId( )));
  }

} // End of DataTypeDateTimeFormat.
