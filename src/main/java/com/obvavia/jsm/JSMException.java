package com.obvavia.jsm;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMException

  <b>Description:</b>   JSMException is the exception a service throws when it
                        cannot run a JSM command.
 </pre>
*/
public class JSMException extends Exception
{
  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMException
  //----------------------------------------------------------------------------
  /**
   Create a new exception with the message.
  */
  public JSMException( String message )
  {
    super( message );
  }

} // End of JSMException.
