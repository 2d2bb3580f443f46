package com.obvavia.jsm;

import org.w3c.dom.Element;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMAuthChallenge

  <b>Description:</b>   JSMAuthChallenge is a protected path of a virtual host, read
                        from a protect/match element:
                          &lt;match path="/private/" realm="private" basic="true" digest="false"/&gt;
                        The path covers itself and everything below it; the
                        realm names the users; basic (default true) and digest
                        (default false) select the challenges sent.
 </pre>
*/
final class JSMAuthChallenge
{
  //.......................................................... INSTANCE FIELDS

  private String          m_path              = null;
  private String          m_realm             = null;
  private boolean         m_basic             = true;
  private boolean         m_digest            = false;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMAuthChallenge
  //----------------------------------------------------------------------------
  /**
   Read the protected path from its match element.
  */
  JSMAuthChallenge( Element element )
  {
    m_path = HttpInstance.getAttributeOrEmpty( element, "path" );
    while (m_path.endsWith( "/" ))
    {
      m_path = m_path.substring( 0, m_path.length( ) - 1 );
    }
    m_realm = HttpInstance.getAttributeOrEmpty( element, "realm" );
    m_basic = HttpInstance.readBooleanAttribute( element, "basic", true );
    m_digest = HttpInstance.readBooleanAttribute( element, "digest", false );
  }

  //............................................................ PUBLIC METHODS

  /**
   Return the realm name.
  */
  final String getRealm( )
  {
    return m_realm;
  }

  /**
   Return true when a Basic challenge is sent.
  */
  final boolean isBasicAuthentication( )
  {
    return m_basic;
  }

  /**
   Return true when a Digest challenge is sent.
  */
  final boolean isDigestAuthentication( )
  {
    return m_digest;
  }

  //----------------------------------------------------------------------------
  // matches
  //----------------------------------------------------------------------------
  /**
   Return true when the (normalised) path is the protected path or below it.
  */
  final boolean matches( String path )
  {
    return path.equals( m_path ) || path.startsWith( m_path + "/" );
  }

} // End of JSMAuthChallenge.
