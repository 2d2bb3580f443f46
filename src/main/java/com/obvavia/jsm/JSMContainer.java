package com.obvavia.jsm;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMContainer

  <b>Description:</b>   JSMContainer hands a service its trace and its resource.
 </pre>
*/
public final class JSMContainer
{
  //.......................................................... INSTANCE FIELDS

  private JSMTrace        m_trace             = null;
  private JSMResource     m_resource          = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMContainer
  //----------------------------------------------------------------------------
  /**
   Create the container of a service: its trace (null when tracing is off)
   and its resource.
  */
  public JSMContainer( JSMTrace trace, JSMResource resource )
  {
    m_trace = trace;
    m_resource = resource;
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // getServiceTrace
  //----------------------------------------------------------------------------
  /**
   Return the service trace, or null when tracing is off.
  */
  public final JSMTrace getServiceTrace( )
  {
    return m_trace;
  }

  //----------------------------------------------------------------------------
  // getServiceResource
  //----------------------------------------------------------------------------
  /**
   Return the service resource.
  */
  public final JSMResource getServiceResource( )
  {
    return m_resource;
  }

} // End of JSMContainer.
