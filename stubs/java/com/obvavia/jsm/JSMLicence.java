package com.obvavia.jsm;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMLicence

  <b>Description:</b>   STAND-IN for the product's licensing, which is not part of
                        this source. It licenses no class: every check refuses.
 </pre>
*/
final class JSMLicence
{
  private JSMLicence( )
  {
  }

  //----------------------------------------------------------------------------
  // isLicenced
  //----------------------------------------------------------------------------
  /**
   Always false: the licensing this stands in for cannot be had here.
  */
  static final boolean isLicenced( Object object )
  {
    return false;
  }

} // End of JSMLicence.
