package com.obvavia.jsm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMConsole

  <b>Description:</b>   JSMConsole is the console client of the service manager. It
                        reads one command a line, loads and unloads the service
                        and hands it every other command, then prints the
                        response: status and message, the list entries as CSV
                        lines and the fields as NAME=value. The lines after a
                        command with a SERVICE_LIST, up to an empty line, are
                        the entries of its list, one CSV line each.
 </pre>
*/
public final class JSMConsole
{
  //.......................................................... INSTANCE FIELDS

  private BufferedReader      m_in            = null;
  private PrintWriter         m_out           = null;
  private JSMService          m_service       = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMConsole
  //----------------------------------------------------------------------------
  /**
   Create a console that writes the responses to out.
  */
  public JSMConsole( Writer out )
  {
    m_out = new PrintWriter( out, true );
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // run
  //----------------------------------------------------------------------------
  /**
   Answer the commands read from in until its end.
  */
  public final void run( Reader in )
                        throws IOException
  {
    String  line;

    m_in = new BufferedReader( in );

    while ((line = m_in.readLine( )) != null)
    {
      JSMResponse   response;

      if (line.trim( ).length( ) == 0)
      {
        continue;
      }

      try
      {
        response = execute( new JSMCommand( line ));
      }
      catch (Exception ex)
      {
        response = new JSMResponse( ex );
      }

      print( response );
    }
    m_out.flush( );
  }

  //----------------------------------------------------------------------------
  // load
  //----------------------------------------------------------------------------
  /**
   Give the service its container (its trace and the resource of its class
   name) and send it the SERVICE_LOAD command; it becomes the loaded service.
  */
  public final JSMResponse load( JSMService service, JSMCommand command )
                        throws IOException, JSMException
  {
    String  name = service.getClass( ).getSimpleName( );

    service.service( new JSMContainer( JSMManager.createTrace( name ), new JSMResource( name )));
    m_service = service;

    return service.command( command );
  }

  //........................................................... PRIVATE METHODS

  //----------------------------------------------------------------------------
  // execute
  //----------------------------------------------------------------------------
  /**
   Read the entries of the command's list, then run the command.
  */
  private final JSMResponse execute( JSMCommand command )
                        throws Exception
  {
    JSMList       list = command.getList( );
    JSMResponse   response;

    if (list != null)
    {
      String  line;

      while (((line = m_in.readLine( )) != null) && (line.length( ) > 0))
      {
        list.add( JSMCSVTokenizer.getStringArray( line, false ));
      }
    }

    if (command.equals( "SERVICE_LOAD" ))
    {
      return load( createService( command.getKeywordValue( "SERVICE" )), command );
    }
    if (m_service == null)
    {
      return new JSMResponse( "ERROR", "No service is loaded : " + command.getCommand( ));
    }

    response = m_service.command( command );
    if (command.equals( "SERVICE_UNLOAD" ))
    {
      m_service = null;
    }
    return response;
  }

  //----------------------------------------------------------------------------
  // createService
  //----------------------------------------------------------------------------
  /**
   Create the service of the name: a class of com.obvavia.jsm.service, or a
   full class name.
  */
  private static final JSMService createService( String name )
                        throws Exception
  {
    if ((name == null) || (name.length( ) == 0))
    {
      throw new JSMException( "SERVICE_LOAD needs the keyword SERVICE" );
    }
    if (name.indexOf( '.' ) < 0)
    {
      name = "com.obvavia.jsm.service." + name;
    }

    try
    {
      return (JSMService)Class.forName( name ).getDeclaredConstructor( ).newInstance( );
    }
    catch (InvocationTargetException ex)
    {
      // The constructor's own failure, such as a class that is not licenced.
      throw (ex.getCause( ) instanceof Exception) ? (Exception)ex.getCause( ) : ex;
    }
  }

  //----------------------------------------------------------------------------
  // print
  //----------------------------------------------------------------------------
  /**
   Print the response: status and message, list entries, fields.
  */
  private final void print( JSMResponse response )
  {
    m_out.println( response );

    if (response.getList( ) != null)
    {
      JSMList   list = response.getList( );

      for (int i = 0; i < list.getEntryCount( ); ++i)
      {
        String[]          entry = list.getEntryArray( i );
        JSMStringBuffer   buffer = new JSMStringBuffer( 256 );

        for (int j = 0; j < entry.length; ++j)
        {
          if (j > 0)
          {
            buffer.append( ',' );
          }
          JSMCSVTokenizer.encodeValue( buffer, (entry[j] == null) ? "" : entry[j], ',', false );
        }
        m_out.println( buffer );
      }
    }

    if (response.getFieldList( ) != null)
    {
      for (JSMField field : response.getFieldList( ).getFieldArray( ))
      {
        m_out.println( field.getName( ) + "=" + field.getValue( ));
      }
    }
  }

} // End of JSMConsole.
