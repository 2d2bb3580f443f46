/*
 * Runs SMBService against a real smbd that is started once for the class on a free loopback port.
 * The server exports a share in the temporary folder, and the current OS user's password is set
 * with smbpasswd. Before the server starts, jsm.system points at a system folder that turns
 * tracing on and holds a copy of the service's properties, so the service writes its trace into
 * the temporary folder. Each test builds a fresh service, empties its four connection defaults by
 * reflection and loads it into a console session, and most tests first type set(). Files are
 * prepared and checked directly in the share folder, so the result of each SMB command can be seen
 * on disk.
 */
package com.obvavia.jsm.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvavia.jsm.ConsoleSession;

/**
 * SMBService through the console against a real Samba server: the test starts its own smbd
 * (SMB1 allowed, as jcifs 1.3.17 speaks only SMB1) on a loopback port with a share in a
 * temporary folder, and stops it by its process id. The service is created behind the licence
 * check, with the four "" defaults its skipped constructor sets.
 */
class SMBServiceTest
{
  // The URL-reserved characters must reach the server as typed (and be masked in the trace).
  private static final String PASSWORD = "Se@c/r%e#t-7";

  /**
   * A static initializer runs when the class is initialised, before any test creates a service.
   */
  static
  {
    // No DFS here: without this jcifs first looks the DOMAIN up as a name (some seconds).
    System.setProperty("jcifs.smb.client.dfs.disabled", "true");
  }

  /**
   * One temporary folder is shared by all tests; it holds the configuration, the share, the smbd
   * state folders, the log and the service's trace.
   */
  @TempDir static Path s_dir;
  /**
   * The smbd process; stopSamba ends it.
   */
  private static Process s_smbd;
  /**
   * Written as host:port, which is how SERVER() takes it.
   */
  private static String  s_server;
  /**
   * The folder exported as [share], so a command path of share/x is the file x here.
   */
  private static Path    s_share;

  /**
   * A new session is made for each test by load().
   */
  private ConsoleSession m_session;

  @BeforeAll
  static void startSamba() throws Exception
  {
    int port;
    // Binding to port 0 lets the system pick a free port. The socket is closed again so that smbd
    // can bind that port.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    s_server = "127.0.0.1:" + port;
    // Tracing on, to check the masked password in the service's trace.
    Path system = Files.createDirectory(s_dir.resolve("system"));
    // The trace directory is the temporary folder, so SMBService.txt can be read at the end of
    // maskedTraceAndKeptTargetsOnFailure.
    Files.writeString(system.resolve("manager.properties"), "trace=*YES\ntrace.directory=" + s_dir + "\n");
    // The relative path means the tests must run with the project root as working directory.
    Files.copy(Path.of("system/SMBService.properties"), system.resolve("SMBService.properties"));
    // This is set before any service is created in load().
    System.setProperty("jsm.system", system.toString());
    s_share = Files.createDirectory(s_dir.resolve("share"));
    // The server is standalone, listens only on loopback at the chosen port, has NetBIOS and
    // printing off, and allows NT1 as its lowest protocol.
    StringBuilder conf = new StringBuilder("[global]\nserver role = standalone server\n"
        + "interfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = " + port + "\n"
        + "disable netbios = yes\nserver min protocol = NT1\nload printers = no\n"
        + "printcap name = /dev/null\ndisable spoolss = yes\n");
    for (String dir : new String[] { "private dir", "lock directory", "state directory", "cache directory",
                                     "pid directory", "ncalrpc dir" })
    {
      // Each setting gets its own folder named by the first word of the setting, for example "lock
      // directory" becomes s_dir/lock, so the server's state folders sit inside the temporary
      // folder.
      conf.append(dir).append(" = ").append(Files.createDirectory(s_dir.resolve(dir.split(" ")[0]))).append('\n');
    }
    // The share is named share and is writable, so PUT, CREATE, RENAME, COPY and DELETE can change
    // it.
    conf.append("[share]\npath = ").append(s_share).append("\nread only = no\n");
    Path confFile = Files.writeString(s_dir.resolve("smb.conf"), conf);

    // -c picks this configuration, -a adds the current OS user, and -s reads the password from
    // standard input, which is why it is written twice below (new password and confirmation).
    Process passwd = new ProcessBuilder("smbpasswd", "-c", confFile.toString(), "-s", "-a", System.getProperty("user.name"))
        .redirectErrorStream(true).start();
    passwd.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes());
    passwd.getOutputStream().close();
    // The exit code must be 0; if it is not, the failure message shows the tool's combined output.
    assertEquals(0, passwd.waitFor(), new String(passwd.getInputStream().readAllBytes()));

    File log = s_dir.resolve("smbd.log").toFile();
    // -F keeps smbd in the foreground, so the Process is smbd itself and destroy() reaches it;
    // --debug-stdout sends its log to smbd.log.
    s_smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "--debug-stdout", "-s", confFile.toString())
        .redirectErrorStream(true).redirectOutput(log).start();
    // The loop tries to connect every 100 ms, up to 100 tries (about ten seconds). It fails early
    // with the log if smbd has exited.
    for (int i = 0; ; ++i)
    {
      try (Socket socket = new Socket("127.0.0.1", port))
      {
        break;
      }
      catch (Exception ex)
      {
        assertTrue(s_smbd.isAlive() && i < 100, "smbd did not start:\n" + Files.readString(log.toPath()));
        Thread.sleep(100);
      }
    }
  }

  @AfterAll
  static void stopSamba() throws Exception
  {
    // s_smbd is null when startSamba failed before smbd was started.
    if (s_smbd != null)
    {
      // SIGTERM to its process id; smbd ends its children.
      s_smbd.destroy();
      // Waiting for smbd to end means it has finished with the temporary folder before that folder
      // is removed.
      s_smbd.waitFor();
    }
  }

  @BeforeEach
  void load() throws Exception
  {
    SMBService service = ConsoleSession.unlicensed(SMBService.class);
    // These names must match SMBService's private fields exactly; if one is renamed there,
    // getDeclaredField throws and every test fails in load().
    for (String name : new String[] { "m_server", "m_domain", "m_user", "m_password" })
    {
      Field field = SMBService.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(service, "");
    }
    m_session = ConsoleSession.load(service);
    assertEquals("OK SMBService loaded\n", m_session.output());
  }

  private String set()
  {
    // The password goes in raw; its reserved characters are not escaped here.
    return "SET SERVER(" + s_server + ") DOMAIN(WORKGROUP) USER(" + System.getProperty("user.name") + ") PASSWORD(" + PASSWORD + ")";
  }

  @Test
  void putAndGetGiveBackTheSameBytes() throws Exception
  {
    byte[] data = new byte[10000];
    // The fixed seed 7 gives the same 10000 bytes on every run.
    new java.util.Random(7).nextBytes(data);
    Path local = Files.write(s_dir.resolve("local.bin"), data);
    Path back = s_dir.resolve("back.bin");

    // PUT writes share/put.bin using '/' and GET reads it back using '\', so both separators are
    // used. The first OK answers set().
    assertEquals("OK\nOK\nOK\n", m_session.type(set(), "PUT FROM(" + local + ") TO(share/put.bin)",
                                                "GET FROM(share\\put.bin) TO(" + back + ")"));
    assertArrayEquals(data, Files.readAllBytes(s_share.resolve("put.bin")));
    assertArrayEquals(data, Files.readAllBytes(back));
  }

  @Test
  void checkforAndList() throws Exception
  {
    // The tree is share/d holding folders z and c and files a.txt and b.txt; resolveSibling of d/z
    // places each new entry in d.
    Path dir = Files.createDirectories(s_share.resolve("d/z"));
    Files.createDirectory(dir.resolveSibling("c"));
    FileTime time = FileTime.from(Instant.parse("2020-01-02T03:04:05Z"));
    for (String name : new String[] { "b.txt", "a.txt" })
    {
      Files.setLastModifiedTime(Files.writeString(dir.resolveSibling(name), "hello"), time);
    }
    // Folder z gets the same fixed time, so its LIST row can be matched exactly; c keeps the time
    // of its creation.
    Files.setLastModifiedTime(dir, time);
    // Only the defaults matter here, so the answer is not checked.
    m_session.type(set());

    String out = m_session.type("CHECKFOR PATH(share/d/a.txt) TIMEZONE(UTC) SERVICE_LIST(KEY,VALUE)", "");
    // CREATE is set by the server, so only its shape is matched. MODIFIED is the fixed time shown
    // in UTC, and FREESPACE must be a positive number.
    assertTrue(out.matches("OK\nTYPE,F\nCANREAD,true\nCANWRITE,true\nCREATE,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n"
                           + "MODIFIED,2020-01-02 03:04:05\nFREESPACE,[1-9]\\d*\n"), out);
    assertTrue(m_session.type("CHECKFOR PATH(share/d) SERVICE_LIST(KEY,VALUE)", "").startsWith("OK\nTYPE,D\n"));
    // Without a list, an existing path is answered with a plain OK and a missing one with
    // NOT_EXIST.
    assertEquals("OK\nNOT_EXIST\n", m_session.type("CHECKFOR PATH(share/d)", "CHECKFOR PATH(share/nothing)"));

    // One field: the names as the server gives them; two and five: sorted, folders first.
    out = m_session.type("LIST PATH(share/d) SERVICE_LIST(NAME)", "");
    // The one-field rows come in the server's order, so they are sorted before comparing; "OK"
    // sorts first because upper-case letters come before lower-case ones.
    String[] names = out.split("\n");
    Arrays.sort(names);
    assertArrayEquals(new String[] { "OK", "a.txt", "b.txt", "c/", "z/" }, names);
    // A trailing slash on PATH gives the same listing. Folders end in '/' and come before files.
    assertEquals("OK\nD,c/\nD,z/\nF,a.txt\nF,b.txt\n", m_session.type("LIST PATH(share/d/) SERVICE_LIST(TYPE,PATH)", ""));
    out = m_session.type("LIST PATH(share/d) TIMEZONE(UTC) SERVICE_LIST(TYPE,DATE,TIME,SIZE,PATH)", "");
    // Only the rows with fixed times are matched; c's row is left out, and a folder's size is 0.
    assertTrue(out.contains("\nD,2020-01-02,03:04:05,0,z/\nF,2020-01-02,03:04:05,5,a.txt\nF,2020-01-02,03:04:05,5,b.txt\n"), out);
  }

  @Test
  void createRenameCopyDelete() throws Exception
  {
    Files.writeString(s_share.resolve("f.txt"), "file");
    m_session.type(set());

    // Creating a folder that already exists is still answered with OK, and missing parents such as
    // a are made.
    assertEquals("OK\nOK\n", m_session.type("CREATE DIR(share/a/b)", "CREATE DIR(share/a/b)"));
    assertTrue(Files.isDirectory(s_share.resolve("a/b")));
    assertEquals("ERROR Directory is a file\n", m_session.type("CREATE DIR(share/f.txt)"));

    // RENAME resolves TO against the folder of FROM.
    assertEquals("OK\nOK\n", m_session.type("RENAME FROM(share/a/b) TO(c)", "RENAME FROM(share/f.txt) TO(g.txt)"));
    // b is renamed within share/a, and f.txt to g.txt at the share root.
    assertTrue(Files.isDirectory(s_share.resolve("a/c")) && Files.exists(s_share.resolve("g.txt")));
    assertFalse(Files.exists(s_share.resolve("a/b")) || Files.exists(s_share.resolve("f.txt")));

    assertEquals("OK\nOK\n", m_session.type("COPY FROM(share/g.txt) TO(share/a/c/h.txt)", "COPY FROM(share/a) TO(share/x/y)"));
    // Copying folder a to x/y puts a's contents into the new x/y, so c/h.txt ends up at
    // x/y/c/h.txt.
    assertEquals("file", Files.readString(s_share.resolve("x/y/c/h.txt")));
    assertEquals("file", Files.readString(s_share.resolve("g.txt")));
    // An existing target is refused by COPY and by RENAME: TO(c) resolves back to share/a/c
    // itself. A missing source gives NOT_EXIST.
    assertEquals("ERROR To file/folder already exists\nERROR To file/folder already exists\nNOT_EXIST\n",
                 m_session.type("COPY FROM(share/g.txt) TO(share/a/c/h.txt)", "RENAME FROM(share/a/c) TO(c)",
                                "COPY FROM(share/none) TO(share/n)"));

    // Deleting g.txt a second time, when it no longer exists, is still answered with OK; x goes
    // with everything under it.
    assertEquals("OK\nOK\nOK\n", m_session.type("DELETE PATH(share/x)", "DELETE PATH(share/g.txt)", "DELETE PATH(share/g.txt)"));
    assertFalse(Files.exists(s_share.resolve("x")) || Files.exists(s_share.resolve("g.txt")));
  }

  @Test
  void errors() throws Exception
  {
    // Each missing default is reported in turn; a keyword given empty is not replaced by the default.
    String get = "GET FROM(share/none.bin) TO(" + s_dir.resolve("none.bin") + ")";
    // Each GET stops at the first missing default, in the order server, domain, user, password,
    // and every SET is answered with OK.
    assertEquals("ERROR No server: give SERVER on the command or with SET\n"
                 + "OK\nERROR No domain: give DOMAIN on the command or with SET\n"
                 + "OK\nERROR No user: give USER on the command or with SET\n"
                 + "OK\nERROR No password: give PASSWORD on the command or with SET\n",
                 m_session.type(get, "SET SERVER(" + s_server + ")", get, "SET DOMAIN(WORKGROUP)", get,
                                "SET USER(" + System.getProperty("user.name") + ")", get));
    // The empty SERVER() wins over the value given with SET, and *none clears the USER setting.
    assertEquals("OK\nERROR No server: give SERVER on the command or with SET\nOK\nERROR No user: give USER on the command or with SET\n",
                 m_session.type(set(), "LIST PATH(share) SERVER()", "SET USER(*none)", "LIST PATH(share)"));

    // set() restores the cleared user. The GET of a missing remote file gives NOT_EXIST, three
    // fields are refused, and the following "" only ends that list.
    assertEquals("OK\nNOT_EXIST\nERROR List requires one, two or five fields\nERROR Unknown command : MOVE\n",
                 m_session.type(set(), get, "LIST PATH(share) SERVICE_LIST(A,B,C)", "", "MOVE FROM(a) TO(b)"));
    // A missing remote file leaves no local file behind.
    assertFalse(Files.exists(s_dir.resolve("none.bin")));
    // The server's logon refusal is passed through as the error text.
    assertEquals("ERROR Logon failure: unknown user name or bad password.\n",
                 m_session.type("LIST PATH(share) PASSWORD(wrong) SERVICE_LIST(NAME)", ""));
  }

  @Test
  void maskedTraceAndKeptTargetsOnFailure() throws Exception
  {
    Path local = Files.writeString(s_dir.resolve("kept.txt"), "local");
    Files.writeString(s_share.resolve("kept.txt"), "remote");
    Files.createDirectory(s_share.resolve("folder"));
    m_session.type(set());

    // A folder can be neither read nor written as a file: the existing target at the other end stays.
    assertTrue(m_session.type("PUT FROM(" + s_dir.resolve("system") + ") TO(share/kept.txt)").startsWith("ERROR "));
    // s_dir/system is a local folder and share/folder is a remote one, so each transfer fails on
    // its source.
    assertTrue(m_session.type("GET FROM(share/folder) TO(" + local + ")").startsWith("ERROR "));
    assertEquals("remote", Files.readString(s_share.resolve("kept.txt")));
    assertEquals("local", Files.readString(local));

    // The trace shows the remote target as an smb URL with the password replaced by five
    // asterisks.
    assertTrue(Files.readString(s_dir.resolve("SMBService.txt")).contains(
        "Put file   : " + s_dir.resolve("system") + "\n           : smb://WORKGROUP;" + System.getProperty("user.name")
        + ":*****@" + s_server + "/share/kept.txt\n"));
  }
}
