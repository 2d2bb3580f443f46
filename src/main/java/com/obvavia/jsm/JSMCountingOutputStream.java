package com.obvavia.jsm;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMCountingOutputStream

  <b>Description:</b>   JSMCountingOutputStream counts the bytes written through it,
                        optionally buffering the stream it writes.
 </pre>
*/
public final class JSMCountingOutputStream extends FilterOutputStream
{
  //.......................................................... INSTANCE FIELDS

  private long            m_writeCount        = 0;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMCountingOutputStream
  //----------------------------------------------------------------------------
  /**
   Count the bytes written to out, through a buffer when buffered is true.
  */
  public JSMCountingOutputStream( OutputStream out, boolean buffered )
  {
    super( buffered ? new BufferedOutputStream( out ) : out );
  }

  //............................................................ PUBLIC METHODS

  public final void write( int b )
                        throws IOException
  {
    out.write( b );
    m_writeCount++;
  }

  public final void write( byte[] b, int off, int len )
                        throws IOException
  {
    out.write( b, off, len );
    m_writeCount += len;
  }

  /**
   Return the number of bytes written.
  */
  public final long getWriteCount( )
  {
    return m_writeCount;
  }

} // End of JSMCountingOutputStream.
