package com.obvavia.jsm;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMHTTPVirtual

  <b>Description:</b>   JSMHTTPVirtual is a virtual host of an HTTP instance, read
                        from a virtual element:
                          &lt;virtual host="*" active="true" root="..." index="..."&gt;
                            &lt;protect&gt;&lt;realm .../&gt;&lt;match .../&gt;&lt;/protect&gt;
                            &lt;script&gt;&lt;match .../&gt;&lt;/script&gt;
                          &lt;/virtual&gt;
                        host is compared with the Host header (less the port),
                        ignoring case; * serves any other host. Without root or
                        index the instance's are used.
 </pre>
*/
final class JSMHTTPVirtual
{
  //.......................................................... INSTANCE FIELDS

  private String                      m_host          = null;
  private boolean                     m_active        = true;
  private File                        m_root          = null;
  private String                      m_index         = null;
  private volatile JSMAuthChallenge[] m_challenges    = null;
  private volatile JSMHTTPRealm[]     m_realms        = null;
  private volatile JSMHTTPScript[]    m_scripts       = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMHTTPVirtual
  //----------------------------------------------------------------------------
  /**
   Read the virtual host of the instance from its element.
  */
  JSMHTTPVirtual( HttpInstance instance, Element element )
                        throws IOException
  {
    String  root = HttpInstance.getAttributeOrEmpty( element, "root" );
    String  index = HttpInstance.getAttributeOrEmpty( element, "index" );

    m_host = HttpInstance.getAttributeOrEmpty( element, "host" );
    m_active = HttpInstance.readBooleanAttribute( element, "active", true );
    m_root = new File( root.equals( "" ) ? instance.getRoot( ) : root ).getCanonicalFile( );
    m_index = index.equals( "" ) ? instance.getIndex( ) : index;
    m_challenges = HttpInstance.readProtectRules( element );
    m_realms = HttpInstance.readRealms( element );
    m_scripts = HttpInstance.readScripts( element );
  }

  //............................................................ PUBLIC METHODS

  /**
   Return true when the virtual host is active.
  */
  final boolean isActive( )
  {
    return m_active;
  }

  /**
   Return the host name (* for any host).
  */
  final String getHost( )
  {
    return m_host;
  }

  //----------------------------------------------------------------------------
  // updateFrom
  //----------------------------------------------------------------------------
  /**
   Take the protect rules, realms and scripts of the new reading of the same
   host; false when it is another host.
  */
  final boolean updateFrom( JSMHTTPVirtual newVirtual )
  {
    if (!newVirtual.getHost( ).equalsIgnoreCase( m_host ))
    {
      return false;
    }
    m_challenges = newVirtual.m_challenges;
    m_realms = newVirtual.m_realms;
    m_scripts = newVirtual.m_scripts;
    return true;
  }

  //----------------------------------------------------------------------------
  // findChallenge
  //----------------------------------------------------------------------------
  /**
   Return the first protect rule that covers the (normalised) path, or null.
  */
  final JSMAuthChallenge findChallenge( String path )
  {
    for (JSMAuthChallenge challenge : m_challenges)
    {
      if (challenge.matches( path ))
      {
        return challenge;
      }
    }
    return null;
  }

  //----------------------------------------------------------------------------
  // findRealm
  //----------------------------------------------------------------------------
  /**
   Return the realm of the name, or null.
  */
  final JSMHTTPRealm findRealm( String name )
  {
    for (JSMHTTPRealm realm : m_realms)
    {
      if (realm.getName( ).equals( name ))
      {
        return realm;
      }
    }
    return null;
  }

  //----------------------------------------------------------------------------
  // findFile
  //----------------------------------------------------------------------------
  /**
   Return the file of the (normalised) path under the root, the index file for
   a folder; null when there is no such file or it lies outside the root.
  */
  final File findFile( String path )
                        throws IOException
  {
    File    file = new File( m_root, path );

    if (file.isDirectory( ))
    {
      file = new File( file, m_index );
    }
    file = file.getCanonicalFile( );
    if (!file.isFile( ) || !file.getPath( ).startsWith( m_root.getPath( ) + File.separator ))
    {
      return null;
    }
    return file;
  }

} // End of JSMHTTPVirtual.
