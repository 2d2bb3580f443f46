package com.obvavia.jsm;

import java.util.ArrayList;
import java.util.Arrays;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMList

  <b>Description:</b>   JSMList is the working list of a command: its fields and its
                        entries, one string array a entry, one string a field.
 </pre>
*/
public final class JSMList
{
  //.......................................................... INSTANCE FIELDS

  private JSMField[]              m_fields            = null;
  private ArrayList<String[]>     m_entries           = new ArrayList<String[]>( );

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMList
  //----------------------------------------------------------------------------
  /**
   Create an empty list of the fields.
  */
  public JSMList( JSMField[] fields )
  {
    m_fields = fields;
  }

  //............................................................ PUBLIC METHODS

  public final int getFieldCount( )
  {
    return m_fields.length;
  }

  public final JSMField[] getFieldArray( )
  {
    return m_fields;
  }

  //----------------------------------------------------------------------------
  // getNameArray
  //----------------------------------------------------------------------------
  /**
   Return the names of the fields.
  */
  public final String[] getNameArray( )
  {
    String[]  names = new String[m_fields.length];

    for (int i = 0; i < names.length; ++i)
    {
      names[i] = m_fields[i].getName( );
    }
    return names;
  }

  //----------------------------------------------------------------------------
  // getLongNameArray
  //----------------------------------------------------------------------------
  /**
   Return the long names of the fields; a field without one gives null.
  */
  public final String[] getLongNameArray( )
  {
    String[]  names = new String[m_fields.length];

    for (int i = 0; i < names.length; ++i)
    {
      names[i] = m_fields[i].getLongName( );
    }
    return names;
  }

  public final int getEntryCount( )
  {
    return m_entries.size( );
  }

  //----------------------------------------------------------------------------
  // getEntryArray
  //----------------------------------------------------------------------------
  /**
   Return the entry at the index, as it was added.
  */
  public final String[] getEntryArray( int index )
  {
    return m_entries.get( index );
  }

  //----------------------------------------------------------------------------
  // getStringArray
  //----------------------------------------------------------------------------
  /**
   Return a copy of the entry at the index with each null value as "".
  */
  public final String[] getStringArray( int index )
  {
    String[]  entry = m_entries.get( index ).clone( );

    for (int i = 0; i < entry.length; ++i)
    {
      if (entry[i] == null)
      {
        entry[i] = "";
      }
    }
    return entry;
  }

  //----------------------------------------------------------------------------
  // newEntryArray
  //----------------------------------------------------------------------------
  /**
   Return a new entry array, one "" value a field.
  */
  public final String[] newEntryArray( )
  {
    String[]  entry = new String[m_fields.length];

    Arrays.fill( entry, "" );
    return entry;
  }

  //----------------------------------------------------------------------------
  // add
  //----------------------------------------------------------------------------
  /**
   Add a copy of the entry; its values may be null.
  */
  public final void add( String[] entry )
  {
    m_entries.add( entry.clone( ));
  }

  public final void clear( )
  {
    m_entries.clear( );
  }

} // End of JSMList.
