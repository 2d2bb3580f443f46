package com.obvavia.jsm;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMStringBuffer

  <b>Description:</b>   JSMStringBuffer is the text buffer of the JSM classes.
 </pre>
*/
public final class JSMStringBuffer
{
  //.......................................................... INSTANCE FIELDS

  private StringBuilder   m_buffer            = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMStringBuffer
  //----------------------------------------------------------------------------
  /**
   Create an empty buffer of the initial capacity.
  */
  public JSMStringBuffer( int capacity )
  {
    m_buffer = new StringBuilder( capacity );
  }

  //............................................................ PUBLIC METHODS

  /**
   Append a text.
  */
  public final JSMStringBuffer append( String text )
  {
    m_buffer.append( text );
    return this;
  }

  /**
   Append a character.
  */
  public final JSMStringBuffer append( char c )
  {
    m_buffer.append( c );
    return this;
  }

  /**
   Return the number of characters in the buffer.
  */
  public final int getLength( )
  {
    return m_buffer.length( );
  }

  /**
   Return the text of the buffer.
  */
  public final String toString( )
  {
    return m_buffer.toString( );
  }

} // End of JSMStringBuffer.
