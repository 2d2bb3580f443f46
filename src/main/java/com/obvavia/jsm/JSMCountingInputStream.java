package com.obvavia.jsm;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMCountingInputStream

  <b>Description:</b>   JSMCountingInputStream counts the bytes read through it,
                        optionally buffering the stream it reads.
 </pre>
*/
public final class JSMCountingInputStream extends FilterInputStream
{
  //.......................................................... INSTANCE FIELDS

  private long            m_readCount         = 0;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMCountingInputStream
  //----------------------------------------------------------------------------
  /**
   Count the bytes read from in, through a buffer when buffered is true.
  */
  public JSMCountingInputStream( InputStream in, boolean buffered )
  {
    super( buffered ? new BufferedInputStream( in ) : in );
  }

  //............................................................ PUBLIC METHODS

  public final int read( )
                        throws IOException
  {
    int   data = super.read( );

    if (data != -1)
    {
      m_readCount++;
    }
    return data;
  }

  public final int read( byte[] b, int off, int len )
                        throws IOException
  {
    int   count = super.read( b, off, len );

    if (count > 0)
    {
      m_readCount += count;
    }
    return count;
  }

  /**
   Return the number of bytes read.
  */
  public final long getReadCount( )
  {
    return m_readCount;
  }

} // End of JSMCountingInputStream.
