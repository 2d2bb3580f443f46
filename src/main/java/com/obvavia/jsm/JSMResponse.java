package com.obvavia.jsm;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMResponse

  <b>Description:</b>   JSMResponse is the answer of a service to a JSM command: its
                        status, its message and the list or field list it returns.
 </pre>
*/
public final class JSMResponse
{
  //.......................................................... INSTANCE FIELDS

  private String          m_status            = "OK";
  private String          m_message           = "";
  private JSMList         m_list              = null;
  private JSMFieldList    m_fieldList         = null;

  //............................................................. CONSTRUCTOR(S)

  /**
   Create an ERROR response with the message of the failure.
  */
  public JSMResponse( Throwable ex )
  {
    m_status = "ERROR";
    m_message = (ex.getMessage( ) != null) ? ex.getMessage( ) : ex.toString( );
  }

  /**
   Create an OK response with the message.
  */
  public JSMResponse( String message )
  {
    m_message = message;
  }

  /**
   Create a response of the status and message.
  */
  public JSMResponse( String status, String message )
  {
    m_status = status;
    m_message = message;
  }

  /**
   Create a response of the status and message that returns the list.
  */
  public JSMResponse( String status, String message, JSMList list )
  {
    this( status, message );
    m_list = list;
  }

  /**
   Create a response of the status and message that returns the field list.
  */
  public JSMResponse( String status, String message, JSMFieldList fieldList )
  {
    this( status, message );
    m_fieldList = fieldList;
  }

  /**
   Create an OK response that returns the list.
  */
  public JSMResponse( JSMList list )
  {
    m_list = list;
  }

  //............................................................ PUBLIC METHODS

  public final String getStatus( )
  {
    return m_status;
  }

  public final String getMessage( )
  {
    return m_message;
  }

  public final JSMList getList( )
  {
    return m_list;
  }

  public final JSMFieldList getFieldList( )
  {
    return m_fieldList;
  }

  //----------------------------------------------------------------------------
  // toString
  //----------------------------------------------------------------------------
  /**
   Return the status and, when there is one, the message.
  */
  public final String toString( )
  {
    if ((m_message == null) || (m_message.length( ) == 0))
    {
      return m_status;
    }
    return m_status + " " + m_message;
  }

} // End of JSMResponse.
