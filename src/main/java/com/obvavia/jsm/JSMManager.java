package com.obvavia.jsm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMManager

  <b>Description:</b>   JSMManager is the JSM (JAVA Service Manager) itself: it reads
                        system/manager.properties, starts the HTTP instances of
                        system/httpd.xml and runs the console.
 </pre>
*/
public final class JSMManager
{
  //............................................................ STATIC FIELDS

  private static final long       HTTP_CHECK_MILLIS   = 3000;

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
   Start the service manager: read the settings, start the HTTP instances,
   then answer the commands typed on the console until the end of input (the
   HTTP instances go on serving).
  */
  public static void main( String[] args )
                        throws Exception
  {
    getProperties( );
    Security.addProvider( new BouncyCastleProvider( ));
    startHttpInstances( );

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

  //----------------------------------------------------------------------------
  // compareCredentialHash
  //----------------------------------------------------------------------------
  /**
   Return true when the hash is the SHA-256 (hexadecimal, either case) of the
   credentials (name:password); false for no hash.
  */
  public static final boolean compareCredentialHash( String credentials, String hash )
  {
    try
    {
      return (hash != null) &&
             MessageDigest.isEqual( MessageDigest.getInstance( "SHA-256" ).digest(
                                      credentials.getBytes( StandardCharsets.UTF_8 )),
                                    JSMHEXDecoder.decodeToByte( hash.trim( )));
    }
    catch (GeneralSecurityException | IllegalArgumentException ex)
    {
      return false;
    }
  }

  //----------------------------------------------------------------------------
  // hasAuthority
  //----------------------------------------------------------------------------
  /**
   Return true when the password is the user's (user.NAME.hash in
   manager.properties) and the user's authorities (user.NAME.authorities, a
   comma list) hold the authority over every object, or AUTHORITY(object).
  */
  public static final boolean hasAuthority( String user, String authority, String object, String password )
  {
    String  authorities = getManagerProperty( "user." + user + ".authorities" );

    if ((authorities == null) ||
        !compareCredentialHash( user + ":" + password, getManagerProperty( "user." + user + ".hash" )))
    {
      return false;
    }
    for (String granted : JSMCSVTokenizer.getStringArray( authorities, true ))
    {
      if (granted.equalsIgnoreCase( authority ) || granted.equalsIgnoreCase( authority + "(" + object + ")" ))
      {
        return true;
      }
    }
    return false;
  }

  //........................................................... PRIVATE METHODS

  //----------------------------------------------------------------------------
  // startHttpInstances
  //----------------------------------------------------------------------------
  /**
   Create an HttpInstance for each http element of httpd.xml; open the logs of
   each active one, bind its server socket and accept its connections in a
   thread of their own. An instance that cannot start is reported and left out.
   A daemon thread then flushes the logs of the running instances and hands
   them the settings of a changed httpd.xml (see checkHttpInstances).
  */
  private static final void startHttpInstances( )
                        throws Exception
  {
    File                file = new File( getSystemDirectory( ), "httpd.xml" );
    long                modified = file.lastModified( );
    List<HttpInstance>  running = new ArrayList<>( );
    NodeList            nodeList;
    Thread              thread;

    if (!file.exists( ))
    {
      return;
    }
    nodeList = DocumentBuilderFactory.newInstance( ).newDocumentBuilder( ).parse( file )
                                     .getElementsByTagName( "http" );
    for (int i = 0; i < nodeList.getLength( ); ++i)
    {
      Element   element = (Element)nodeList.item( i );

      try
      {
        HttpInstance  instance = new HttpInstance( element );
        ServerSocket  server;

        if (instance.isActive( ))
        {
          instance.openLogs( );
          Runtime.getRuntime( ).addShutdownHook( new Thread( instance::closeLogs ));
          server = instance.createServerSocket( );
          new Thread( new JSMHTTPListener( instance, server ), "HTTP " + instance.getName( )).start( );
          System.out.println( "HTTP instance " + instance.getName( ) + " listening on port " + instance.getPort( ));
          running.add( instance );
        }
      }
      catch (IOException | GeneralSecurityException ex)
      {
        System.out.println( "HTTP instance " + element.getAttribute( "name" ) + " not started : " + ex );
      }
    }
    thread = new Thread( ( ) -> checkHttpInstances( file, modified, running ), "HTTP check" );
    thread.setDaemon( true );
    thread.start( );
  }

  //----------------------------------------------------------------------------
  // checkHttpInstances
  //----------------------------------------------------------------------------
  /**
   Every HTTP_CHECK_MILLIS flush the logs of the running instances and, when
   httpd.xml has changed since it was read, read it again and update each
   running instance from the http element of its name. A file that does not
   parse, or an element that names no running instance, is reported and leaves
   the running instances as they are; a new instance needs a restart.
  */
  private static final void checkHttpInstances( File file, long modified, List<HttpInstance> running )
  {
    NodeList  nodeList;

    while (true)
    {
      try
      {
        Thread.sleep( HTTP_CHECK_MILLIS );
      }
      catch (InterruptedException ex)
      {
        return;
      }
      for (HttpInstance instance : running)
      {
        instance.flushLogs( );
      }
      if (file.lastModified( ) == modified)
      {
        continue;
      }
      modified = file.lastModified( );
      try
      {
        nodeList = DocumentBuilderFactory.newInstance( ).newDocumentBuilder( ).parse( file )
                                         .getElementsByTagName( "http" );
      }
      catch (Exception ex)
      {
        System.out.println( "HTTP instances not updated : " + ex );
        continue;
      }
      for (int i = 0; i < nodeList.getLength( ); ++i)
      {
        Element   element = (Element)nodeList.item( i );
        String    name = element.getAttribute( "name" );

        try
        {
          HttpInstance  update = new HttpInstance( element );
          boolean       found = false;

          for (HttpInstance instance : running)
          {
            if (instance.getName( ).equals( update.getName( )))
            {
              found = true;
              instance.updateFrom( update );
            }
          }
          if (!found)
          {
            System.out.println( "HTTP instance " + name + " not updated : no running instance of the name" );
          }
        }
        catch (IOException | GeneralSecurityException ex)
        {
          System.out.println( "HTTP instance " + name + " not updated : " + ex );
        }
      }
    }
  }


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
