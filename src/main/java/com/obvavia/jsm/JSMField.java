package com.obvavia.jsm;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMField

  <b>Description:</b>   JSMField is a field of a JSM list or field list: its name,
                        its long name (may be null), its data type in the notation
                        of DataTypeText and, in a field list, its value.
 </pre>
*/
public final class JSMField
{
  //.......................................................... INSTANCE FIELDS

  private String          m_name              = null;
  private String          m_longName          = null;
  private String          m_dataType          = null;
  private String          m_value             = "";

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMField
  //----------------------------------------------------------------------------
  /**
   Create a field of the name, long name and data type.
  */
  public JSMField( String name, String longName, String dataType )
  {
    m_name = name;
    m_longName = longName;
    m_dataType = dataType;
  }

  //............................................................ PUBLIC METHODS

  public final String getName( )
  {
    return m_name;
  }

  public final String getLongName( )
  {
    return m_longName;
  }

  public final String getDataType( )
  {
    return m_dataType;
  }

  public final String getValue( )
  {
    return m_value;
  }

  public final void setValue( String value )
  {
    m_value = value;
  }

} // End of JSMField.
