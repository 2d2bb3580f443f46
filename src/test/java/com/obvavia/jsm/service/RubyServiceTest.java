/*
 * Each test loads a new RubyService into a ConsoleSession, writes Ruby scripts into a per-test
 * temporary folder and compares the typed answers as text. Each answer is an OK or ERROR line,
 * followed by any list rows. A command with SERVICE_LIST takes the following typed strings as list
 * entries, and the empty string ends the list. Settings given with SET hold for later commands in
 * the same session, which is why the load-path test runs its steps in order.
 */
package com.obvavia.jsm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavia.jsm.ConsoleSession;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RubyService driven through the console, with scripts written to a temporary folder. */
class RubyServiceTest
{
  @TempDir
  Path dir;

  ConsoleSession session;

  @BeforeEach
  void load() throws Exception
  {
    // A new service for each test keeps SET values made by one test out of the others.
    session = ConsoleSession.load(new RubyService());
    assertEquals("OK RubyService loaded\n", session.output());
  }

  private String script(String name, String text) throws Exception
  {
    Path file = dir.resolve(name);
    // Creating the parents lets a name such as lib/helper.rb make its subfolder.
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
    return file.toString();
  }

  /** The script's value; a 1-field list becomes ARGV. */
  @Test
  void executeScriptWithArguments() throws Exception
  {
    String a = script("a.rb", "\"args \" + ARGV.join(\"|\")\n");
    assertEquals("OK args \n", session.type("EXECUTE SCRIPT(" + a + ")"));
    // The entries "x" and "y z" become two ARGV elements, keeping the space inside the second; the
    // empty string only ends the list, and the run without a list gives an empty ARGV.
    assertEquals("OK args x|y z\n", session.type("EXECUTE SCRIPT(" + a + ") SERVICE_LIST(ARG)", "x", "y z", ""));
  }

  /** List entries go in as a hash of upper-cased names, the returned hash comes back; other returns give OK. */
  @Test
  void executeMethod() throws Exception
  {
    String m = script("m.rb",
        "def calc(p) { \"sum\" => p[\"A\"].to_i + p[\"B\"].to_i, \"keys\" => p.keys.sort.join } end\n"
      + "def text(p) \"plain\" end\n"
      + "\"script value\"\n");
    // The name " a " is trimmed and upper-cased to A, so calc sees A=2 and B=3: the sum is 5 and
    // the sorted keys give AB. The script's own value comes first, then one row per pair of the
    // returned hash.
    assertEquals("OK script value\nSUM,5\nKEYS,AB\n",
        session.type("EXECUTE SCRIPT(" + m + ") METHOD(calc) SERVICE_LIST(NAME,VALUE)", " a ,2", "b,3", ""));
    // text returns a string rather than a hash, so only the script's value is answered.
    assertEquals("OK script value\n",
        session.type("EXECUTE SCRIPT(" + m + ") METHOD(text) SERVICE_LIST(NAME,VALUE)", "a,1", ""));
  }

  /** *AUTOMATIC loads from the script's folder; SET overrides the settings and *NONE clears them. */
  @Test
  void setHomeAndLoadPath() throws Exception
  {
    String s = script("s.rb", "require 'helper'\nwho\n");
    script("helper.rb", "def who() \"beside\" end\n");
    // Removing the file name leaves the lib folder itself, which is what LOADPATH takes.
    String lib = script("lib/helper.rb", "def who() \"lib\" end\n").replace("/helper.rb", "");

    // With no settings, require finds helper.rb beside the script.
    assertEquals("OK beside\n", session.type("EXECUTE SCRIPT(" + s + ")"));
    // Once LOADPATH names the lib folder, its helper is required instead of the one beside the
    // script.
    assertEquals("OK\nOK lib\n", session.type("SET LOADPATH(" + lib + ")", "EXECUTE SCRIPT(" + s + ")"));
    // SET answers OK even for a missing RUBYHOME; the error only appears when the next EXECUTE
    // uses it.
    assertEquals("OK\nERROR RubyService: ruby home does not exist: " + dir.resolve("none") + "\n",
        session.type("SET LOADPATH(*none) RUBYHOME(" + dir.resolve("none") + ")", "EXECUTE SCRIPT(" + s + ")"));
    // Clearing RUBYHOME with *NONE brings back the earlier behaviour, because LOADPATH was already
    // cleared on the line before.
    assertEquals("OK\nOK beside\n", session.type("SET RUBYHOME(*NONE)", "EXECUTE SCRIPT(" + s + ")"));
  }

  /** The error answers; a failing script or method still ends its runtime (its at_exit runs). */
  @Test
  void errors() throws Exception
  {
    Path done = dir.resolve("done");
    // The at_exit block writes a marker file, so the test can see from disk that the script's
    // runtime was ended.
    String r = script("r.rb", "at_exit { File.write('" + done + "', 'x') }\ndef bad(p) raise 'no' end\n");
    assertEquals("ERROR Required keyword not specified : SCRIPT\n", session.type("EXECUTE"));
    assertEquals("ERROR Script file not found\n", session.type("EXECUTE SCRIPT(" + dir.resolve("no.rb") + ")"));
    // b.rb requires r from its own folder, which registers r.rb's at_exit. The raise is answered
    // with the Ruby class in parentheses.
    assertEquals("ERROR (RuntimeError) boom\n", session.type("EXECUTE SCRIPT(" + script("b.rb", "require 'r'\nraise 'boom'\n") + ")"));
    // deleteIfExists returns true only if the marker was there, which proves at_exit ran; deleting
    // it also resets the marker for the method check below.
    assertTrue(Files.deleteIfExists(done));
    // A failure inside a METHOD call is answered with the JRuby exception class in front, unlike a
    // failure at script level.
    assertEquals("ERROR org.jruby.exceptions.RuntimeError: (RuntimeError) no\n", session.type("EXECUTE SCRIPT(" + r + ") METHOD(bad)"));
    assertTrue(Files.deleteIfExists(done));
    assertEquals("ERROR Unknown command : FOO\n", session.type("FOO"));
  }
}
