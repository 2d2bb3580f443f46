package com.obvavia.jsm;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMHTTPRealm

  <b>Description:</b>   JSMHTTPRealm is a realm of a virtual host, read from a
                        protect/realm element with one user element a user:
                          &lt;realm name="private"&gt;&lt;user name="alice" hash="..."/&gt;&lt;/realm&gt;
                        The hash is the SHA-256 (hexadecimal) of name:password.
 </pre>
*/
final class JSMHTTPRealm
{
  //.......................................................... INSTANCE FIELDS

  private String          m_name              = null;
  private HashMap<String, String> m_hashes    = new HashMap<String, String>( );

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMHTTPRealm
  //----------------------------------------------------------------------------
  /**
   Read the realm and its users from its element.
  */
  JSMHTTPRealm( Element element )
  {
    NodeList  nodeList = element.getChildNodes( );

    m_name = HttpInstance.getAttributeOrEmpty( element, "name" );
    for (int i = 0; i < nodeList.getLength( ); ++i)
    {
      Node  node = nodeList.item( i );

      if ((node instanceof Element) && node.getNodeName( ).equals( "user" ))
      {
        m_hashes.put( HttpInstance.getAttributeOrEmpty( (Element)node, "name" ),
                      HttpInstance.getAttributeOrEmpty( (Element)node, "hash" ));
      }
    }
  }

  //............................................................ PUBLIC METHODS

  /**
   Return the realm name.
  */
  final String getName( )
  {
    return m_name;
  }

  /**
   Return the credential hash of the user, or null when the realm has no such
   user.
  */
  final String getCredentialHash( String user )
  {
    return m_hashes.get( user );
  }

} // End of JSMHTTPRealm.
