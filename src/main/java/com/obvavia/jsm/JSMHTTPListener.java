package com.obvavia.jsm;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMHTTPListener

  <b>Description:</b>   JSMHTTPListener accepts the connections of an HTTP instance
                        and answers one request a connection, each in its own
                        thread, through a JSMHTTPTransport.
 </pre>
*/
final class JSMHTTPListener implements Runnable
{
  //.......................................................... INSTANCE FIELDS

  private HttpInstance    m_instance          = null;
  private ServerSocket    m_server            = null;
  private JSMTrace        m_trace             = null;
  private int             m_id                = 0;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMHTTPListener
  //----------------------------------------------------------------------------
  /**
   Create the listener of the instance on its bound server socket.
  */
  JSMHTTPListener( HttpInstance instance, ServerSocket server )
                        throws IOException
  {
    m_instance = instance;
    m_server = server;
    m_trace = JSMManager.createTrace( "HttpInstance_" + instance.getName( ));
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // run
  //----------------------------------------------------------------------------
  /**
   Accept connections until the server socket closes.
  */
  public final void run( )
  {
    while (!m_server.isClosed( ))
    {
      try
      {
        Socket            socket = m_server.accept( );
        JSMHTTPTransport  transport;

        socket.setSoTimeout( m_instance.getTimeout( ));
        socket.setTcpNoDelay( m_instance.isNoDelay( ));
        if (m_instance.getSendBufferSize( ) > 0)
        {
          socket.setSendBufferSize( m_instance.getSendBufferSize( ));
        }
        transport = new JSMHTTPTransport( ++m_id, socket );
        transport.setTrace( m_trace );
        new Thread( ( ) -> serve( transport ), "HTTP " + m_instance.getName( ) + " " + m_id ).start( );
      }
      catch (IOException ex)
      {
        if (m_trace != null)
        {
          m_trace.print( ex );
        }
      }
    }
  }

  //........................................................... PRIVATE METHODS

  //----------------------------------------------------------------------------
  // serve
  //----------------------------------------------------------------------------
  /**
   Answer the request of the connection, log it, and close the connection.
  */
  private final void serve( JSMHTTPTransport transport )
  {
    Date    date = new Date( );

    try
    {
      JSMHTTPRequest  request = transport.readRequest( );

      if (request != null)
      {
        respond( transport, request );
        m_instance.logAccess( transport, request, date, System.currentTimeMillis( ) - date.getTime( ));
      }
    }
    catch (Exception ex)
    {
      m_instance.logError( transport, ex );
    }
    finally
    {
      transport.close( );
    }
  }

  //----------------------------------------------------------------------------
  // respond
  //----------------------------------------------------------------------------
  /**
   Send the reply to the request: 403, 404, 501, 401 or 417 when one applies,
   else (after the 100 that Expect: 100-continue asks for) the file.
  */
  private final void respond( JSMHTTPTransport transport, JSMHTTPRequest request )
                        throws Exception
  {
    String            path = normalize( request.getResourcePath( ));
    String            expect = request.getProperty( "EXPECT" );
    boolean           expectContinue = "100-continue".equalsIgnoreCase( expect );
    JSMHTTPVirtual    virtual = m_instance.findVirtualHost( transport, request );
    JSMAuthChallenge  challenge = (virtual == null) ? null : virtual.findChallenge( path );
    File              file;

    // A body that does not wait for the 100 is read before any reply.
    if (!expectContinue)
    {
      transport.consumeInputStream( request );
    }

    if (!m_instance.isAllowed( transport ))
    {
      transport.sendForbidden( request.getResourcePath( ));
    }
    else if (virtual == null)
    {
      transport.sendNotFound( request.getHost( ));
    }
    else if (!request.getMethod( ).equals( "GET" ) && !request.getMethod( ).equals( "HEAD" ))
    {
      transport.sendNotImplemented( request.getMethod( ));
    }
    else if ((challenge != null) && !isAuthorized( virtual, challenge, request ))
    {
      transport.sendUnauthorized( challenge );
    }
    else if ((expect != null) && !expectContinue)
    {
      transport.sendExpectationFailed( );
    }
    else
    {
      if (expectContinue)
      {
        transport.sendContinue( );
        transport.consumeInputStream( request );
      }
      file = virtual.findFile( path );
      if (file == null)
      {
        m_instance.logResource( transport, request, "Not found" );
        transport.sendNotFound( request.getResourcePath( ));
      }
      else
      {
        transport.sendOK( file, m_instance.getMimeType( file ), request.getMethod( ).equals( "HEAD" ));
      }
    }
  }

  //----------------------------------------------------------------------------
  // isAuthorized
  //----------------------------------------------------------------------------
  /**
   Return true when the request carries Basic credentials (user:password) that
   the realm of the challenge holds.
  */
  private final boolean isAuthorized( JSMHTTPVirtual virtual, JSMAuthChallenge challenge, JSMHTTPRequest request )
  {
    String        authorization = request.getProperty( "AUTHORIZATION" );
    JSMHTTPRealm  realm = virtual.findRealm( challenge.getRealm( ));
    String        credentials;

    if ((authorization == null) || (realm == null) || !challenge.isBasicAuthentication( ) ||
        !authorization.regionMatches( true, 0, "Basic ", 0, 6 ))
    {
      return false;
    }
    try
    {
      credentials = new String( Base64.getDecoder( ).decode( authorization.substring( 6 ).trim( )),
                                StandardCharsets.UTF_8 );
    }
    catch (IllegalArgumentException ex)
    {
      return false;
    }
    return (credentials.indexOf( ':' ) > 0) &&
           m_instance.checkCredentials( credentials,
                        realm.getCredentialHash( credentials.substring( 0, credentials.indexOf( ':' ))));
  }

  //----------------------------------------------------------------------------
  // normalize
  //----------------------------------------------------------------------------
  /**
   Return the path with its . and .. steps and doubled slashes resolved, never
   above /.
  */
  private static final String normalize( String path )
  {
    return new File( "/", path ).toPath( ).normalize( ).toString( ).replace( File.separatorChar, '/' );
  }

} // End of JSMHTTPListener.
