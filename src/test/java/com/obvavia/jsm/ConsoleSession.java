package com.obvavia.jsm;

import java.io.StringReader;
import java.io.StringWriter;

import org.objenesis.ObjenesisStd;

/**
 * Test helper: drives a service through the program's own console, container
 * and command parsing. A licenced service class is created without running its
 * constructor (which the licence check refuses); the caller sets the fields
 * that the skipped constructor would have set.
 */
public final class ConsoleSession
{
  private final StringWriter out = new StringWriter();
  private final JSMConsole   console = new JSMConsole(out);

  /** Create the class without its constructor. */
  public static <T> T unlicensed(Class<T> serviceClass)
  {
    return new ObjenesisStd().newInstance(serviceClass);
  }

  /** Load the service as SERVICE_LOAD does; returns the session and keeps the load response first in its output. */
  public static ConsoleSession load(JSMService service) throws Exception
  {
    ConsoleSession session = new ConsoleSession();
    session.out.write(session.console.load(service,
        new JSMCommand("SERVICE_LOAD SERVICE(" + service.getClass().getSimpleName() + ")")) + "\n");
    return session;
  }

  /** Type the lines on the console and return what it printed for them. */
  public String type(String... lines) throws Exception
  {
    int start = out.getBuffer().length();
    console.run(new StringReader(String.join("\n", lines) + "\n"));
    return out.getBuffer().substring(start);
  }

  /** All the console printed so far. */
  public String output()
  {
    return out.toString();
  }
}
