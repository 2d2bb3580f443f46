package com.obvavia.jsm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMResource

  <b>Description:</b>   JSMResource holds the resource of a service: its messages
                        and settings, read from system/ServiceClassName.properties.
 </pre>
*/
public final class JSMResource
{
  //.......................................................... INSTANCE FIELDS

  private Properties      m_properties        = new Properties( );

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMResource
  //----------------------------------------------------------------------------
  /**
   Load the resource of the service class name.
  */
  public JSMResource( String serviceName )
                        throws IOException
  {
    File  file = new File( JSMManager.getSystemDirectory( ), serviceName + ".properties" );

    if (file.exists( ))
    {
      try (InputStream in = new FileInputStream( file ))
      {
        m_properties.load( in );
      }
    }
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // getResource
  //----------------------------------------------------------------------------
  /**
   Return the resource value of the key, or null when there is none.
  */
  public final String getResource( String key )
  {
    return m_properties.getProperty( key );
  }

} // End of JSMResource.
