package com.obvavia.jsm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start command of the README (java ... com.obvavia.jsm.JSMManager in the project root) with
 * an httpd.xml of its own: the shipped default root is served after the console's input ends, and
 * the access and error logs are CSV files with their heading lines once the program is stopped;
 * while it runs, the logs are flushed and a changed httpd.xml is taken by the running instance.
 */
class HttpLogTest
{
  @TempDir
  Path dir;
  int port;
  Process jsm;

  static String send(int port, String request) throws Exception
  {
    try (Socket socket = new Socket("127.0.0.1", port))
    {
      socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
      return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static void waitFor(String what, Callable<Boolean> check) throws Exception
  {
    for (long end = System.currentTimeMillis() + 15000; !check.call(); Thread.sleep(200))
    {
      assertTrue(System.currentTimeMillis() < end, what);
    }
  }

  /** httpd.xml of one instance on the port, with the elements before its virtual host. */
  String settings(String elements)
  {
    return "<httpd><http name='instance'><listen port='" + port + "'/>" + elements + "<virtual host='*'/></http></httpd>";
  }

  /** Runs the start command with dir as the settings folder and such an httpd.xml on a free port. */
  void start(String elements) throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    Files.writeString(dir.resolve("httpd.xml"), settings(elements));
    jsm = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
        "-Djsm.system=" + dir, "-cp", System.getProperty("java.class.path"), "com.obvavia.jsm.JSMManager")
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(jsm.getInputStream(), StandardCharsets.UTF_8));
    assertEquals("HTTP instance instance listening on port " + port, out.readLine());
  }

  @AfterEach
  void stop() throws Exception
  {
    jsm.destroy();
    assertTrue(jsm.waitFor(20, TimeUnit.SECONDS));
  }

  @Test
  void runningInstanceFlushesItsLogAndTakesChangedSettings() throws Exception
  {
    String log = "<accesslog file='" + dir.resolve("access.csv") + "' enabled='true'/>";
    start(log);
    assertTrue(send(port, "GET / HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 200 "));
    waitFor("request line in the access log", () -> Files.readAllLines(dir.resolve("access.csv")).size() == 2);

    Files.writeString(dir.resolve("httpd.xml"), settings(log + "<access><deny address='127.0.0.1'/></access>"));
    waitFor("403 after the change", () -> send(port, "GET / HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 403 "));
    assertTrue(jsm.isAlive());
  }

  @Test
  void logsAreWrittenAsCsvWithHeadings() throws Exception
  {
    start("<accesslog file='" + dir.resolve("access.csv") + "' enabled='true'/>"
        + "<errorlog file='" + dir.resolve("error.csv") + "' enabled='true'/>");
    jsm.getOutputStream().close();

    String index = send(port, "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: probe/1.2 (test)\r\n\r\n");
    assertTrue(index.startsWith("HTTP/1.1 200 OK\r\n") && index.endsWith(
        new String(Files.readAllBytes(Path.of("www/instance/htdocs/index.html")), StandardCharsets.UTF_8)), index);
    assertTrue(send(port, "GET /missing.html HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 404 "));
    assertEquals("", send(port, "BAD\r\n\r\n"));
    stop();

    List<String> access = Files.readAllLines(dir.resolve("access.csv"));
    assertEquals("TRANSACTION,DATETIME,ADDRESS,PROTOCOL,METHOD,BYTESREAD,BYTESSENT,TIMETAKEN,RESOURCE,USERAGENT", access.get(0));
    assertEquals(3, access.size(), access.toString());
    assertTrue(access.get(1).matches("1,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d [+-]\\d{4},127\\.0\\.0\\.1,HTTP/1\\.1,GET,\\d+,\\d+,[-\\d]+,/,probe/1\\.2"), access.get(1));
    assertTrue(access.get(2).matches("2,.*,HTTP/1\\.0,GET,\\d+,\\d+,[-\\d]+,/missing\\.html,-"), access.get(2));

    List<String> error = Files.readAllLines(dir.resolve("error.csv"));
    assertEquals("TRANSACTION,DATETIME,ADDRESS,RESOURCE,MESSAGE", error.get(0));
    assertTrue(error.get(1).matches("2,.*,127\\.0\\.0\\.1,/missing\\.html,Not found"), error.get(1));
    assertTrue(error.get(2).matches("3,.*,127\\.0\\.0\\.1,java\\.io\\.IOException,JSMHTTPTransport: unexpected request line: BAD"), error.get(2));
  }
}
