package com.obvavia.jsm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMHTTPHelper

  <b>Description:</b>   JSMHTTPHelper holds the helper methods of the HTTP classes.
 </pre>
*/
public final class JSMHTTPHelper
{
  //............................................................. CONSTRUCTOR(S)

  private JSMHTTPHelper( )
  {
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // outputToFile
  //----------------------------------------------------------------------------
  /**
   Write the bytes to the file, replacing its content.
  */
  public static final void outputToFile( File file, byte[] bytes )
                        throws IOException
  {
    try (OutputStream out = new FileOutputStream( file ))
    {
      out.write( bytes );
    }
  }

} // End of JSMHTTPHelper.
