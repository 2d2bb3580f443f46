package com.obvavia.jsm;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMService

  <b>Description:</b>   JSMService is the interface that every service loaded by the
                        JSM (JAVA Service Manager) implements.
 </pre>
*/
public interface JSMService
{
  //----------------------------------------------------------------------------
  // service
  //----------------------------------------------------------------------------
  /**
   Pass the service container to the service.
  */
  public void service( JSMContainer container );

  //----------------------------------------------------------------------------
  // command
  //----------------------------------------------------------------------------
  /**
   Execute the JSM command.
  */
  public JSMResponse command( JSMCommand command )
                        throws JSMException;

} // End of JSMService.
