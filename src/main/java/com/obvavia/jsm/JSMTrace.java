package com.obvavia.jsm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   JSMTrace

  <b>Description:</b>   JSMTrace writes the trace of a service to its file in the
                        trace folder. A trace exists only when tracing is on.
 </pre>
*/
public final class JSMTrace
{
  //.......................................................... INSTANCE FIELDS

  private File            m_directory         = null;
  private PrintWriter     m_writer            = null;

  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // JSMTrace
  //----------------------------------------------------------------------------
  /**
   Open the trace file name.txt in the trace directory, appending to it.
  */
  public JSMTrace( File directory, String name )
                        throws IOException
  {
    m_directory = directory;
    m_directory.mkdirs( );
    m_writer = new PrintWriter( new OutputStreamWriter(
                    new FileOutputStream( new File( directory, name + ".txt" ), true ),
                    StandardCharsets.UTF_8 ), true );
  }

  //............................................................ PUBLIC METHODS

  //----------------------------------------------------------------------------
  // print
  //----------------------------------------------------------------------------
  /**
   Trace a command.
  */
  public final synchronized void print( JSMCommand command )
  {
    m_writer.println( "Command  : " + command );
  }

  /**
   Trace the response of a command.
  */
  public final synchronized void print( JSMCommand command, JSMResponse response )
  {
    m_writer.println( "Response : " + command.getCommand( ) + " " + response );
  }

  /**
   Trace the failure of a command.
  */
  public final synchronized void print( JSMCommand command, Throwable ex )
  {
    m_writer.println( "Failure  : " + command.getCommand( ));
    ex.printStackTrace( m_writer );
  }

  /**
   Trace a text without ending the line.
  */
  public final synchronized void print( String text )
  {
    m_writer.print( text );
    m_writer.flush( );
  }

  /**
   Trace an exception.
  */
  public final synchronized void print( Throwable ex )
  {
    ex.printStackTrace( m_writer );
  }

  //----------------------------------------------------------------------------
  // println
  //----------------------------------------------------------------------------
  /**
   Trace the values, joined, as one line. A null value is traced as null.
  */
  public final synchronized void println( Object... values )
  {
    StringBuilder   line = new StringBuilder( );

    for (Object value : values)
    {
      line.append( value );
    }

    m_writer.println( line );
  }

  //----------------------------------------------------------------------------
  // createTraceFile
  //----------------------------------------------------------------------------
  /**
   Return the file of the name in the trace directory.
  */
  public final File createTraceFile( String name )
  {
    return new File( m_directory, name );
  }

} // End of JSMTrace.
