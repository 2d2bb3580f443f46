package com.obvavia.jsm;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMHEXDecoder

  <b>Description:</b>   JSMHEXDecoder turns hexadecimal text into bytes.
 </pre>
*/
public final class JSMHEXDecoder
{
  //............................................................. CONSTRUCTOR(S)

  private JSMHEXDecoder( )
  {
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // decodeToByte
  //----------------------------------------------------------------------------
  /**
   Return the bytes of the hexadecimal text, two digits a byte (either case).
   Text of odd length or with other characters throws IllegalArgumentException.
  */
  public static final byte[] decodeToByte( String text )
  {
    byte[]  bytes = new byte[text.length( ) / 2];

    if ((text.length( ) % 2) != 0)
    {
      throw new IllegalArgumentException( "JSMHEXDecoder: odd length : " + text.length( ));
    }

    for (int i = 0; i < bytes.length; ++i)
    {
      int   high = Character.digit( text.charAt( 2 * i ), 16 );
      int   low = Character.digit( text.charAt( 2 * i + 1 ), 16 );

      if ((high < 0) || (low < 0))
      {
        throw new IllegalArgumentException( "JSMHEXDecoder: not hexadecimal : " + text );
      }
      bytes[i] = (byte)((high << 4) | low);
    }
    return bytes;
  }

} // End of JSMHEXDecoder.
