/*
 * Exercises the directory watch service by typing console lines and comparing the printed answers.
 * START chooses events and options, ADDWATCH and REMOVEWATCH name folders, and POLL prints queued
 * events as rows of the listed fields; RESET and SERVICE_UNLOAD drop the watcher. Files in the
 * JUnit temporary folder are changed between commands. Events reach the service asynchronously, so
 * the tests wait for them with pollFor instead of trusting a single POLL.
 */
package com.obvavia.jsm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvavia.jsm.ConsoleSession;

/**
 * DirectoryWatchService through the console, behind the licence check: the
 * service is created without its constructor (whose fields all start at their
 * defaults) and loaded as SERVICE_LOAD loads it.
 */
class DirectoryWatchServiceTest
{
  @TempDir Path m_dir;

  private DirectoryWatchService m_service;
  private ConsoleSession        m_session;

  @BeforeEach
  void load() throws Exception
  {
    // A fresh unlicensed instance for each test, so no watcher or watch carries over from an
    // earlier test.
    m_service = ConsoleSession.unlicensed(DirectoryWatchService.class);
    m_session = ConsoleSession.load(m_service);
  }

  /** POLL a few times until the output holds every expected text; return all that was printed. */
  private String pollFor(String fields, String... expected) throws Exception
  {
    String out = "";
    // Stops as soon as every text is in the gathered output, else after 25 POLLs. For example, if
    // the first POLL brings only the *CREATE row, later POLLs keep adding to out until the other
    // rows arrive.
    for (int i = 0; i < 25 && !Arrays.stream(expected).allMatch(out::contains); ++i)
    {
      // Output is appended, so a row seen in an earlier POLL still counts toward the check.
      out += m_session.type("POLL TIMEOUT(200) SERVICE_LIST(" + fields + ")", "");
    }
    for (String text : expected)
    {
      assertTrue(out.contains(text), text + " not in:\n" + out);
    }
    return out;
  }

  @Test
  void pollReportsCreateModifyDelete() throws Exception
  {
    // EVENTS picks the event types the watcher reports.
    assertEquals("OK Watcher started\n", m_session.type("START EVENTS(*CREATE *MODIFY *DELETE)"));
    m_session.type("ADDWATCH DIR(" + m_dir + ")");
    Path file = m_dir.resolve("a.txt");

    Files.writeString(file, "hello");
    // Row fields follow the SERVICE_LIST order: type, path, N for a file, size 5 for the five
    // bytes of hello. Only the leading digits of TIME are checked, because the time changes from
    // run to run.
    pollFor("TYPE,PATH,ISDIR,SIZE,TIME", "OK Events : ", "\n*CREATE," + file + ",N,5,20");

    Files.writeString(file, "hello again");
    Files.delete(file);
    // Attributes of a file that is gone stay empty.
    pollFor("TYPE,PATH,ISDIR,SIZE,TIME", "\n*MODIFY," + file + ",,,\n", "\n*DELETE," + file + ",,,\n");
  }

  @Test
  void existingContentRelativeDirAndRecursion() throws Exception
  {
    // Relative to the working directory, so the service gets a relative path and PATH echoes it
    // back in that form.
    Path rel = Paths.get("").toAbsolutePath().relativize(m_dir);
    Files.writeString(m_dir.resolve("old.txt"), "x");
    m_session.type("START", "ADDWATCH DIR(" + rel + ") POLLEXISTINGCONTENT(*YES)");
    // POLLEXISTINGCONTENT(*YES) queues an *EXISTS row for the folder itself and one for old.txt,
    // two in all, ready on the first POLL.
    assertEquals("OK Events : 2\n*EXISTS," + rel + "\n*EXISTS," + rel.resolve("old.txt") + "\n",
                 m_session.type("POLL TIMEOUT(200) SERVICE_LIST(TYPE,PATH)", ""));
    Files.writeString(m_dir.resolve("new.txt"), "x");
    pollFor("TYPE,PATH", "\n*CREATE," + rel.resolve("new.txt") + "\n");

    // Recursive, creations only: a new subfolder is watched too.
    Path sub = m_dir.resolve("sub");
    // A second START with lowercase option values; the ADDWATCH that follows uses the absolute
    // path, which the rows below expect.
    m_session.type("START RECURSIVE(*yes) EVENTS(*create)", "ADDWATCH DIR(" + m_dir + ")");
    Files.createDirectory(sub);
    pollFor("TYPE,PATH", "\n*CREATE," + sub + "\n");
    Files.writeString(sub.resolve("f.txt"), "x");
    Files.delete(sub.resolve("f.txt"));
    // The file inside the new subfolder is reported, so the subfolder got a watch too. Its
    // deletion is not reported, because only *create was asked for.
    assertFalse(pollFor("TYPE,PATH", "\n*CREATE," + sub.resolve("f.txt") + "\n").contains("*DELETE"));
  }

  @Test
  void removeWatchResetAndUnloadEndTheWatch() throws Exception
  {
    m_session.type("START", "ADDWATCH DIR(" + m_dir + ")");
    // Removing a watch for a folder that was never watched is an error that repeats the path as it
    // was typed.
    assertEquals("ERROR No watch for directory : " + m_dir + "/x\n", m_session.type("REMOVEWATCH DIR(" + m_dir + "/x)"));
    assertEquals("OK Watch removed for directory : " + m_dir + "\n", m_session.type("REMOVEWATCH DIR(" + m_dir + ")"));
    Files.writeString(m_dir.resolve("a.txt"), "x");
    // With the watch gone, the new file yields no event even after the full wait.
    assertEquals("OK Events : 0\n", m_session.type("POLL TIMEOUT(500) SERVICE_LIST(TYPE,PATH)", ""));

    String notStarted = "ERROR No watcher: START first\n";
    assertEquals("OK Directory watch service reset\n" + notStarted,
                 m_session.type("RESET", "POLL SERVICE_LIST(TYPE,PATH)", ""));

    m_session.type("START", "ADDWATCH DIR(" + m_dir + ")");
    assertEquals("OK DirectoryWatchService unloaded\nERROR No service is loaded : POLL\n",
                 m_session.type("SERVICE_UNLOAD", "POLL SERVICE_LIST(TYPE,PATH)", ""));
    // A new session over the same unloaded instance finds no watcher, so the unload cleared the
    // watcher itself and not just the session.
    assertEquals(notStarted, ConsoleSession.load(m_service).type("POLL SERVICE_LIST(TYPE,PATH)", ""));
  }

  @Test
  void getFileAttributesFillsTheNamedFields() throws Exception
  {
    Path file = m_dir.resolve("a.txt");
    Files.writeString(file, "hello");
    // Each RTN keyword names the list field that gets its value, matched without regard to case
    // (size fills SIZE). RTNACCESSTIME() names no field and fills nothing, and OTHER, named by no
    // keyword, prints empty.
    assertEquals("OK File attributes returned\nSIZE=5\nDIR=N\nMT=" + Files.getLastModifiedTime(file)
                 + "\nRD=Y\nLK=Y\nOTHER=\n",
                 m_session.type("GETFILEATTRIBUTES FILE(" + file + ") RTNSIZE(size) RTNISDIR(DIR) RTNCHANGETIME(MT)"
                                + " RTNREADABLE(RD) RTNLOCKABLE(LK) RTNACCESSTIME() SERVICE_FIELDS(SIZE,DIR,MT,RD,LK,OTHER)"));
    // A folder cannot be opened for locking.
    assertEquals("OK File attributes returned\nDIR=Y\nLK=N\n",
                 m_session.type("GETFILEATTRIBUTES FILE(" + m_dir + ") RTNISDIR(DIR) RTNLOCKABLE(LK) SERVICE_FIELDS(DIR,LK)"));
  }

  @Test
  void errors() throws Exception
  {
    // POLL before START fails whatever the timeout.
    assertEquals("ERROR No watcher: START first\n", m_session.type("POLL TIMEOUT(10) SERVICE_LIST(TYPE,PATH)", ""));
    assertEquals("ERROR START needs at least one of *CREATE, *MODIFY, *DELETE in EVENTS\n", m_session.type("START EVENTS()"));
    m_session.type("START");
    // A list of one field is refused; POLL needs at least two.
    assertEquals("ERROR POLL needs a working list of at least two fields\n", m_session.type("POLL SERVICE_LIST(TYPE)", ""));
    assertEquals("ERROR Required keyword not specified : DIR\n", m_session.type("ADDWATCH DIR()"));
    assertEquals("ERROR Unknown command : WATCH\n", m_session.type("watch"));

    Path file = m_dir.resolve("a.txt");
    Files.writeString(file, "hello");
    String notReturned = "ERROR File attributes not returned : ";
    // In the first line, RTNSIZE names a field missing from SERVICE_FIELDS; the second line has no
    // SERVICE_FIELDS at all. Both fail and name the field.
    assertEquals(notReturned + "com.obvavia.jsm.JSMException: Field not in the field list : NOPE\n"
                 + notReturned + "com.obvavia.jsm.JSMException: Field not in the field list : SIZE\n",
                 m_session.type("GETFILEATTRIBUTES FILE(" + file + ") RTNSIZE(NOPE) SERVICE_FIELDS(SIZE)",
                                "GETFILEATTRIBUTES FILE(" + file + ") RTNSIZE(SIZE)"));
    // For a missing file, the message carries the NIO exception class right after the prefix.
    assertTrue(m_session.type("GETFILEATTRIBUTES FILE(" + m_dir + "/none) RTNSIZE(SIZE) SERVICE_FIELDS(SIZE)")
               .startsWith(notReturned + "java.nio.file.NoSuchFileException"));
  }
}
