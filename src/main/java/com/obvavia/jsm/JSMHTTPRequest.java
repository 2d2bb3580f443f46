package com.obvavia.jsm;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMHTTPRequest

  <b>Description:</b>   JSMHTTPRequest is one HTTP request as read by the transport:
                        its request line and its header properties (names in
                        upper case).
 </pre>
*/
final class JSMHTTPRequest
{
  //............................................................ STATIC FIELDS

  private static final Pattern    USER_AGENT  = Pattern.compile( "^([^/\\s]+)/([^\\s;()]+)" );

  //.......................................................... INSTANCE FIELDS

  private String          m_method            = null;
  private String          m_uri               = null;
  private String          m_version           = null;
  private String          m_protocol          = null;
  private Properties      m_properties        = null;
  private String          m_userAgent         = "";
  private String          m_userAgentVersion  = "";

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMHTTPRequest
  //----------------------------------------------------------------------------
  /**
   Create the request of the method, URI and version; protocol is the text of
   the request and header lines.
  */
  JSMHTTPRequest( String method, String uri, String version, String protocol, Properties properties )
  {
    String  userAgent = properties.getProperty( "USER-AGENT" );

    m_method = method;
    m_uri = uri;
    m_version = version;
    m_protocol = protocol;
    m_properties = properties;

    if (userAgent != null)
    {
      Matcher   matcher = USER_AGENT.matcher( userAgent.trim( ));

      if (matcher.find( ))
      {
        m_userAgent = matcher.group( 1 );
        m_userAgentVersion = matcher.group( 2 );
      }
    }
  }

  //............................................................ PUBLIC METHODS

  /**
   Return the method (upper case).
  */
  final String getMethod( )
  {
    return m_method;
  }

  /**
   Return the version, HTTP/1.0 or HTTP/1.1.
  */
  final String getVersion( )
  {
    return m_version;
  }

  /**
   Return the Host header, or "" when there is none.
  */
  final String getHost( )
  {
    return m_properties.getProperty( "HOST", "" );
  }

  /**
   Return the path of the URI, without its query.
  */
  final String getResourcePath( )
  {
    int   index = m_uri.indexOf( '?' );

    return (index == -1) ? m_uri : m_uri.substring( 0, index );
  }

  /**
   Return the product name of the User-Agent header ("" when not parsed).
  */
  final String getUserAgent( )
  {
    return m_userAgent;
  }

  /**
   Return the product version of the User-Agent header ("" when not parsed).
  */
  final String getUserAgentVersion( )
  {
    return m_userAgentVersion;
  }

  /**
   Return the header of the name (upper case), or null.
  */
  final String getProperty( String name )
  {
    return m_properties.getProperty( name );
  }

  /**
   Return true when the content comes in chunks (Transfer-Encoding: chunked).
  */
  final boolean isContentChunked( )
  {
    String  encoding = m_properties.getProperty( "TRANSFER-ENCODING" );

    return (encoding != null) && encoding.toLowerCase( ).contains( "chunked" );
  }

  /**
   Return the Content-Length, 0 when there is none.
  */
  final long getContentLength( )
  {
    String  length = m_properties.getProperty( "CONTENT-LENGTH" );

    return (length == null) ? 0 : Long.parseLong( length.trim( ));
  }

} // End of JSMHTTPRequest.
