package com.obvavia.jsm.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   DataTypeDateTime

  <b>Description:</b>   DataTypeDateTime is a point in time seen in a time zone. It
                        reads the text forms
                          19990101, 19990101121413,
                          1999-01-01, 1999/01/01,
                          1999-01-01 12:14:13, 1999-01-01T12:14:13.5,
                          1999-01-01T12:14:13Z, 1999-01-01T12:14:13+01:00
                        in the time zone given, unless the text names its offset.
 </pre>
*/
public final class DataTypeDateTime
{
  //............................................................ STATIC FIELDS

  private static final Pattern    DIGITS      = Pattern.compile(
                  "(\\d{4})(\\d{2})(\\d{2})(?:(\\d{2})(\\d{2})(\\d{2}))?" );
  private static final Pattern    DATE_TIME   = Pattern.compile(
                  "(\\d{4})([-/])(\\d{2})\\2(\\d{2})"
                + "(?:[T ]+(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?"
                + "\\s*(Z|[+-]\\d{2}:?\\d{2})?" );

  //.......................................................... INSTANCE FIELDS

  private Calendar        m_calendar          = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // DataTypeDateTime
  //----------------------------------------------------------------------------
  /**
   Read the text in the time zone; a null zone is the default time zone.
  */
  public DataTypeDateTime( String text, TimeZone timeZone )
  {
    String    s = text.trim( );
    Matcher   digits = DIGITS.matcher( s );
    Matcher   dateTime = DATE_TIME.matcher( s );
    String    zone;

    if (digits.matches( ))
    {
      set( timeZone, digits.group( 1 ), digits.group( 2 ), digits.group( 3 ),
           digits.group( 4 ), digits.group( 5 ), digits.group( 6 ), null );
    }
    else if (dateTime.matches( ))
    {
      zone = dateTime.group( 9 );
      if (zone != null)
      {
        timeZone = TimeZone.getTimeZone( zone.equals( "Z" ) ? "GMT" : "GMT" + zone );
      }
      set( timeZone, dateTime.group( 1 ), dateTime.group( 3 ), dateTime.group( 4 ),
           dateTime.group( 5 ), dateTime.group( 6 ), dateTime.group( 7 ), dateTime.group( 8 ));
    }
    else
    {
      throw new IllegalArgumentException( "DataTypeDateTime: not a date : " + text );
    }
  }

  private DataTypeDateTime( Date date, TimeZone timeZone )
  {
    m_calendar = Calendar.getInstance( (timeZone == null) ? TimeZone.getDefault( ) : timeZone );
    m_calendar.setTime( date );
  }

  //............................................................ PUBLIC METHODS

  /**
   Return the current date and time in the time zone.
  */
  public static final DataTypeDateTime currentDateTime( TimeZone timeZone )
  {
    return new DataTypeDateTime( new Date( ), timeZone );
  }

  /**
   Return the date seen in the time zone.
  */
  public static final DataTypeDateTime createDateTime( Date date, TimeZone timeZone )
  {
    return new DataTypeDateTime( date, timeZone );
  }

  /**
   Return a calendar of the date and time, in its time zone.
  */
  public final Calendar getCalendar( )
  {
    return (Calendar)m_calendar.clone( );
  }

  //........................................................... PRIVATE METHODS

  private final void set( TimeZone timeZone, String year, String month, String day,
                          String hour, String minute, String second, String fraction )
  {
    m_calendar = Calendar.getInstance( (timeZone == null) ? TimeZone.getDefault( ) : timeZone );
    m_calendar.setLenient( false );
    m_calendar.clear( );
    m_calendar.set( Integer.parseInt( year ), Integer.parseInt( month ) - 1, Integer.parseInt( day ),
                    toInt( hour ), toInt( minute ), toInt( second ));
    m_calendar.set( Calendar.MILLISECOND,
                    (fraction == null) ? 0 : Integer.parseInt( (fraction + "00").substring( 0, 3 )));
    m_calendar.getTimeInMillis( );
    m_calendar.setLenient( true );
  }

  private static final int toInt( String value )
  {
    return (value == null) ? 0 : Integer.parseInt( value );
  }

} // End of DataTypeDateTime.
