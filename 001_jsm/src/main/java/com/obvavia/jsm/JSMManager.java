package com.obvavia.jsm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.Security;
import java.util.Properties;
import java.util.TimeZone;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMManager

  <b>Description:</b>   JSMManager is the JSM (JAVA Service Manager) itself: it reads
                        system/manager.properties and runs the console.
 </pre>
*/
public final class JSMManager
{
  //............................................................ STATIC FIELDS

  private static Properties       s_properties        = null;

  //............................................................. CONSTRUCTOR(S)

  private JSMManager( )
  {
  }

  //............................................................. MAIN METHOD

  //----------------------------------------------------------------------------
  // main
  //----------------------------------------------------------------------------
  /**
   Start the service manager: read the settings, then answer the commands
   typed on the console until the end of input.
  */
  public static void main( String[] args )
                        throws IOException
  {
    getProperties( );
    Security.addProvider( new BouncyCastleProvider( ));

    new JSMConsole( new OutputStreamWriter( System.out )).run( new InputStreamReader( System.in ));
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // getManagerProperty
  //----------------------------------------------------------------------------
  /**
   Return the manager property of the name, or null when it is not set.
  */
  public static final String getManagerProperty( String name )
  {
    return getProperties( ).getProperty( name );
  }

  //----------------------------------------------------------------------------
  // getConsoleTimeZone
  //----------------------------------------------------------------------------
  /**
   Return the console time zone (console.timezone); none set gives the
   default time zone.
  */
  public static final TimeZone getConsoleTimeZone( )
  {
    return JSMDateTime.createTimeZone( getManagerProperty( "console.timezone" ));
  }

  //----------------------------------------------------------------------------
  // isLicenced
  //----------------------------------------------------------------------------
  /**
   Return true if the class of the object is licenced.
  */
  public static final boolean isLicenced( Object object )
  {
    return JSMLicence.isLicenced( object );
  }

  //----------------------------------------------------------------------------
  // getSystemDirectory
  //----------------------------------------------------------------------------
  /**
   Return the folder of the settings: system, or the folder named by the
   jsm.system system property.
  */
  public static final File getSystemDirectory( )
  {
    return new File( System.getProperty( "jsm.system", "system" ));
  }

  //----------------------------------------------------------------------------
  // createTrace
  //----------------------------------------------------------------------------
  /**
   Return the trace of the name when tracing is on (trace=*YES), else null.
  */
  public static final JSMTrace createTrace( String name )
                        throws IOException
  {
    if (!"*YES".equalsIgnoreCase( getManagerProperty( "trace" )))
    {
      return null;
    }
    return new JSMTrace( new File( getProperties( ).getProperty( "trace.directory", "trace" )), name );
  }

  //........................................................... PRIVATE METHODS

  //----------------------------------------------------------------------------
  // getProperties
  //----------------------------------------------------------------------------
  /**
   Return the manager properties, read once from manager.properties.
  */
  private static final synchronized Properties getProperties( )
  {
    if (s_properties == null)
    {
      Properties  properties = new Properties( );

      try (InputStream in = new FileInputStream( new File( getSystemDirectory( ), "manager.properties" )))
      {
        properties.load( in );
      }
      catch (IOException ex)
      {
        // Without the file every manager property is unset.
      }
      s_properties = properties;
    }
    return s_properties;
  }

} // End of JSMManager.
