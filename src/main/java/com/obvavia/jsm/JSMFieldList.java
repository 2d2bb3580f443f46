package com.obvavia.jsm;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMFieldList

  <b>Description:</b>   JSMFieldList is the set of named fields that a command hands
                        a service for it to fill.
 </pre>
*/
public final class JSMFieldList
{
  //.......................................................... INSTANCE FIELDS

  private JSMField[]      m_fields            = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMFieldList
  //----------------------------------------------------------------------------
  /**
   Create a field list of the fields.
  */
  public JSMFieldList( JSMField[] fields )
  {
    m_fields = fields;
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // contains
  //----------------------------------------------------------------------------
  /**
   Return true if the list holds a field of the name, in any case.
  */
  public final boolean contains( String name )
  {
    return getField( name ) != null;
  }

  //----------------------------------------------------------------------------
  // setValue
  //----------------------------------------------------------------------------
  /**
   Set the value of the field of the name; a name not in the list is ignored.
  */
  public final void setValue( String name, String value )
  {
    JSMField  field = getField( name );

    if (field != null)
    {
      field.setValue( value );
    }
  }

  //----------------------------------------------------------------------------
  // getFieldArray
  //----------------------------------------------------------------------------
  /**
   Return the fields of the list.
  */
  public final JSMField[] getFieldArray( )
  {
    return m_fields;
  }

  //........................................................... PRIVATE METHODS

  private final JSMField getField( String name )
  {
    for (JSMField field : m_fields)
    {
      if (field.getName( ).equalsIgnoreCase( name ))
      {
        return field;
      }
    }
    return null;
  }

} // End of JSMFieldList.
