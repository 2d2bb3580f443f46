package com.obvavia.jsm;

import java.net.InetAddress;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMHTTPAccessRule

  <b>Description:</b>   JSMHTTPAccessRule is an allow or deny rule of an HTTP
                        instance's access element. Its address is one client
                        address, or a beginning of addresses ending in *
                        ("192.168.*"); * alone or no address matches every client.
 </pre>
*/
final class JSMHTTPAccessRule
{
  //.......................................................... INSTANCE FIELDS

  private int             m_action            = 0;
  private String          m_address           = null;
  private String          m_userAgent         = null;
  private String          m_contentLength     = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMHTTPAccessRule
  //----------------------------------------------------------------------------
  /**
   Create a rule of the action (1 allow, 0 deny) and its match values.
  */
  JSMHTTPAccessRule( int action, String address, String userAgent, String contentLength )
  {
    m_action = action;
    m_address = address;
    m_userAgent = userAgent;
    m_contentLength = contentLength;
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // match
  //----------------------------------------------------------------------------
  /**
   Return the action of the rule when the address matches it, else 2.
  */
  final int match( InetAddress address )
  {
    String  hostAddress = address.getHostAddress( );

    if (m_address.endsWith( "*" ) ? hostAddress.startsWith( m_address.substring( 0, m_address.length( ) - 1 ))
                                  : (m_address.length( ) == 0) || hostAddress.equals( m_address ))
    {
      return m_action;
    }
    return 2;
  }

} // End of JSMHTTPAccessRule.
