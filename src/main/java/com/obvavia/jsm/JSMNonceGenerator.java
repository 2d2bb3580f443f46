package com.obvavia.jsm;

import java.security.SecureRandom;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMNonceGenerator

  <b>Description:</b>   JSMNonceGenerator creates the random nonces of the HTTP
                        authentication challenges.
 </pre>
*/
public final class JSMNonceGenerator
{
  //............................................................ STATIC FIELDS

  private static final SecureRandom   s_random    = new SecureRandom( );

  //............................................................. CONSTRUCTOR(S)

  private JSMNonceGenerator( )
  {
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // createNonce
  //----------------------------------------------------------------------------
  /**
   Return a new nonce: 16 random bytes as 32 hexadecimal digits.
  */
  public static final String createNonce( )
  {
    byte[]          bytes = new byte[16];
    StringBuilder   nonce = new StringBuilder( 32 );

    s_random.nextBytes( bytes );
    for (byte b : bytes)
    {
      nonce.append( Character.forDigit( (b >> 4) & 0x0f, 16 ));
      nonce.append( Character.forDigit( b & 0x0f, 16 ));
    }
    return nonce.toString( );
  }

} // End of JSMNonceGenerator.
