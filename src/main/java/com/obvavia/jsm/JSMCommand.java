package com.obvavia.jsm;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMCommand

  <b>Description:</b>   JSMCommand is a command for a service, parsed from a line
                        COMMAND KEYWORD(value) KEYWORD(value) ...
                        The SERVICE_LIST(field,...) keyword gives the command a
                        list and SERVICE_FIELDS(field,...) a field list; a field
                        may carry a data type after a colon (NAME:TYPE).
 </pre>
*/
public final class JSMCommand
{
  //.......................................................... INSTANCE FIELDS

  private String                          m_line          = null;
  private String                          m_command       = null;
  private LinkedHashMap<String,String>    m_keywords      = new LinkedHashMap<String,String>( );
  private JSMList                         m_list          = null;
  private JSMFieldList                    m_fieldList     = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMCommand
  //----------------------------------------------------------------------------
  /**
   Parse a command line. Command and keyword names are taken in upper case;
   a value is the text inside the parentheses, kept as typed.
  */
  public JSMCommand( String line )
                        throws JSMException
  {
    int   length = line.length( );
    int   i = skipBlanks( line, 0 );
    int   start = i;

    m_line = line.trim( );

    //.......................................................... Command name.
    while ((i < length) && !Character.isWhitespace( line.charAt( i )))
    {
      ++i;
    }
    m_command = line.substring( start, i ).toUpperCase( );
    if ((m_command.length( ) == 0) || (m_command.indexOf( '(' ) >= 0))
    {
      throw new JSMException( "Command name expected : " + m_line );
    }

    //.............................................................. Keywords.
    for (i = skipBlanks( line, i ); i < length; i = skipBlanks( line, i ))
    {
      int   open = line.indexOf( '(', i );
      int   depth = 1;
      int   close;

      if ((open <= i) || !line.substring( i, open ).matches( "\\S+" ))
      {
        throw new JSMException( "Keyword(value) expected : " + line.substring( i ));
      }
      for (close = open + 1; close < length; ++close)
      {
        char  c = line.charAt( close );

        if (c == '(')
        {
          ++depth;
        }
        else if ((c == ')') && (--depth == 0))
        {
          break;
        }
      }
      if (depth != 0)
      {
        throw new JSMException( "Closing parenthesis expected : " + line.substring( i ));
      }

      addKeyword( line.substring( i, open ).toUpperCase( ), line.substring( open + 1, close ));
      i = close + 1;
    }
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // equals
  //----------------------------------------------------------------------------
  /**
   Return true if this is the command of the name.
  */
  public final boolean equals( String command )
  {
    return m_command.equalsIgnoreCase( command );
  }

  public final String getCommand( )
  {
    return m_command;
  }

  //----------------------------------------------------------------------------
  // getKeywordValue
  //----------------------------------------------------------------------------
  /**
   Return the value of the keyword: null when it is not given, "" when it
   is given empty.
  */
  public final String getKeywordValue( String keyword )
  {
    return m_keywords.get( keyword.toUpperCase( ));
  }

  //----------------------------------------------------------------------------
  // getKeywords
  //----------------------------------------------------------------------------
  /**
   Return the names of the keywords given, in upper case.
  */
  public final Enumeration<String> getKeywords( )
  {
    return Collections.enumeration( m_keywords.keySet( ));
  }

  public final JSMList getList( )
  {
    return m_list;
  }

  public final JSMFieldList getFieldList( )
  {
    return m_fieldList;
  }

  public final String toString( )
  {
    return m_line;
  }

  //........................................................... PRIVATE METHODS

  //----------------------------------------------------------------------------
  // addKeyword
  //----------------------------------------------------------------------------
  /**
   Keep the keyword, or make the list or field list it describes.
  */
  private final void addKeyword( String keyword, String value )
  {
    if (keyword.equals( "SERVICE_LIST" ))
    {
      m_list = new JSMList( getFields( value ));
    }
    else if (keyword.equals( "SERVICE_FIELDS" ))
    {
      m_fieldList = new JSMFieldList( getFields( value ));
    }
    else
    {
      m_keywords.put( keyword, value );
    }
  }

  //----------------------------------------------------------------------------
  // getFields
  //----------------------------------------------------------------------------
  /**
   Return the fields NAME or NAME:TYPE of a comma separated value.
  */
  private static final JSMField[] getFields( String value )
  {
    String[]    names = JSMCSVTokenizer.getStringArray( value, true );
    JSMField[]  fields = new JSMField[names.length];

    for (int i = 0; i < names.length; ++i)
    {
      int   colon = names[i].indexOf( ':' );

      if (colon < 0)
      {
        fields[i] = new JSMField( names[i], null, "" );
      }
      else
      {
        fields[i] = new JSMField( names[i].substring( 0, colon ).trim( ), null,
                                  names[i].substring( colon + 1 ).trim( ));
      }
    }
    return fields;
  }

  private static final int skipBlanks( String line, int i )
  {
    while ((i < line.length( )) && Character.isWhitespace( line.charAt( i )))
    {
      ++i;
    }
    return i;
  }

} // End of JSMCommand.
