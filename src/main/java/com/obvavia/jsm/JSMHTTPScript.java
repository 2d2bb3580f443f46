package com.obvavia.jsm;

import org.w3c.dom.Element;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMHTTPScript

  <b>Description:</b>   JSMHTTPScript holds a script/match element of a virtual
                        host. This source has no script runner: the match is
                        read and kept, and no request runs it.
 </pre>
*/
final class JSMHTTPScript
{
  //.......................................................... INSTANCE FIELDS

  private Element         m_match             = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMHTTPScript
  //----------------------------------------------------------------------------
  /**
   Keep the match element.
  */
  JSMHTTPScript( Element match )
  {
    m_match = match;
  }

} // End of JSMHTTPScript.
