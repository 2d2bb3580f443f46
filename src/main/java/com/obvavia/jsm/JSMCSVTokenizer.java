package com.obvavia.jsm;

import java.util.ArrayList;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMCSVTokenizer

  <b>Description:</b>   JSMCSVTokenizer splits and encodes separated values. A value
                        may be enclosed in double quotes, inside which the
                        separator is text and a doubled quote is one quote.
 </pre>
*/
public final class JSMCSVTokenizer
{
  //............................................................. CONSTRUCTOR(S)

  private JSMCSVTokenizer( )
  {
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // getStringArray
  //----------------------------------------------------------------------------
  /**
   Split comma separated values, keeping empty values.
  */
  public static final String[] getStringArray( String text, boolean trim )
  {
    return getStringArray( text, ',', trim );
  }

  /**
   Split the values separated by the separator, keeping empty values; trim
   removes the blanks around each value outside its quotes.
  */
  public static final String[] getStringArray( String text, char separator, boolean trim )
  {
    ArrayList<String>   values = new ArrayList<String>( );
    StringBuilder       value = new StringBuilder( );
    boolean             quoted = false;
    int                 length = text.length( );

    for (int i = 0; i < length; ++i)
    {
      char  c = text.charAt( i );

      if (quoted)
      {
        if (c != '"')
        {
          value.append( c );
        }
        else if ((i + 1 < length) && (text.charAt( i + 1 ) == '"'))
        {
          value.append( c );
          ++i;
        }
        else
        {
          quoted = false;
        }
      }
      else if (c == separator)
      {
        values.add( trim ? value.toString( ).trim( ) : value.toString( ));
        value.setLength( 0 );
      }
      else if ((c == '"') && (value.toString( ).trim( ).length( ) == 0))
      {
        // An opening quote: the blanks before it are not part of the value.
        value.setLength( 0 );
        quoted = true;
      }
      else
      {
        value.append( c );
      }
    }
    values.add( trim ? value.toString( ).trim( ) : value.toString( ));

    return values.toArray( new String[values.size( )] );
  }

  //----------------------------------------------------------------------------
  // encodeValue
  //----------------------------------------------------------------------------
  /**
   Append the value to the buffer, in double quotes when it holds the
   separator, a quote or a line break, or when quote is true.
  */
  public static final void encodeValue( JSMStringBuffer buffer, String value, char separator, boolean quote )
  {
    if ((quote == false) &&
        (value.indexOf( separator ) < 0) &&
        (value.indexOf( '"' ) < 0) &&
        (value.indexOf( '\r' ) < 0) &&
        (value.indexOf( '\n' ) < 0))
    {
      buffer.append( value );
      return;
    }

    buffer.append( '"' );
    buffer.append( value.replace( "\"", "\"\"" ));
    buffer.append( '"' );
  }

} // End of JSMCSVTokenizer.
