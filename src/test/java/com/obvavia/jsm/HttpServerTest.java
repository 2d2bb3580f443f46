package com.obvavia.jsm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP instances of httpd.xml, started by JSMManager.main as the program starts them, answered
 * on 127.0.0.1 through plain sockets (and TLS).
 */
class HttpServerTest
{
  @TempDir
  static Path dir;
  static int web, denied, tls;
  static SSLContext client;

  static final String INDEX = "<html><body>index</body></html>\n";

  @BeforeAll
  static void start() throws Exception
  {
    Path htdocs = Files.createDirectories(dir.resolve("htdocs/private")).getParent();
    Files.writeString(htdocs.resolve("index.html"), INDEX);
    Files.writeString(htdocs.resolve("style.css"), "p {}\n");
    Files.writeString(htdocs.resolve("data.jsm"), "jsm\n");
    Files.writeString(htdocs.resolve("private/secret.txt"), "secret\n");
    Files.writeString(dir.resolve("outside.txt"), "outside\n");
    Path store = dir.resolve("store.p12");
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "jsm", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
        "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());

    web = freePort();
    denied = freePort();
    tls = freePort();
    Path system = Files.createDirectories(dir.resolve("system"));
    Files.writeString(system.resolve("httpd.xml"), "<httpd>\n"
        + "<http name='web' root='" + htdocs + "'><listen port='" + web + "'/>\n"
        + " <mimetype><map extension='jsm' type='text/x-jsm'/></mimetype>\n"
        + " <virtual host='127.0.0.1'><protect>\n"
        + "  <realm name='private'><user name='alice' hash='" + sha256("alice:secret") + "'/></realm>\n"
        + "  <match path='/private/' realm='private' digest='true'/></protect></virtual></http>\n"
        + "<http name='denied'><listen port='" + denied + "'/>\n"
        + " <access><allow address='10.*'/><deny address='127.*'/></access><virtual host='*' root='" + htdocs + "'/></http>\n"
        + "<http name='tls' root='" + htdocs + "'>\n"
        + " <listen secure='true' sslport='" + tls + "' store='" + store + "' password='changeit'/><virtual host='*'/></http>\n"
        + "</httpd>\n");
    Files.writeString(system.resolve("manager.properties"),
        "user.bob.hash=" + sha256("bob:pw").toUpperCase() + "\nuser.bob.authorities=SERVICE, REMOTEACCESS\n"
        + "user.carol.hash=" + sha256("carol:pw") + "\nuser.carol.authorities=SERVICE\n");
    System.setProperty("jsm.system", system.toString());

    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store.toFile()))
    {
      keyStore.load(in, "changeit".toCharArray());
    }
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore);
    client = SSLContext.getInstance("TLS");
    client.init(null, trust.getTrustManagers(), null);

    System.setIn(new ByteArrayInputStream(new byte[0]));
    JSMManager.main(new String[0]);
  }

  static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  static String sha256(String text) throws Exception
  {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
  }

  static String send(Socket socket, String request) throws Exception
  {
    try (socket)
    {
      socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
      socket.getOutputStream().flush();
      return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** One request to the instance on the port, with these header lines after Host. */
  static String get(int port, String line, String... headers) throws Exception
  {
    return send(new Socket("127.0.0.1", port),
        line + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n" + String.join("", headers) + "\r\n");
  }

  static String basic(String credentials)
  {
    return "Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)) + "\r\n";
  }

  @Test
  void servesFilesWithTheirTypesAndHeadWithoutBody() throws Exception
  {
    String index = get(web, "GET /");
    assertTrue(index.startsWith("HTTP/1.1 200 OK\r\n"), index);
    assertTrue(index.contains("Content-Type: text/html; charset=utf-8\r\n"), index);
    assertTrue(index.endsWith("Content-Length: " + INDEX.length() + "\r\nConnection: close\r\n\r\n" + INDEX), index);
    assertTrue(get(web, "GET /style.css?v=1").contains("Content-Type: text/css; charset=utf-8\r\n"));
    String custom = get(web, "GET /data.jsm");
    assertTrue(custom.contains("Content-Type: text/x-jsm\r\n") && custom.endsWith("\r\n\r\njsm\n"), custom);
    String head = get(web, "HEAD /index.html");
    assertTrue(head.startsWith("HTTP/1.1 200 OK\r\n") && head.endsWith("Content-Length: " + INDEX.length()
        + "\r\nConnection: close\r\n\r\n"), head);
  }

  @Test
  void missingFileUnknownHostDeniedAddressAndOtherMethods() throws Exception
  {
    assertTrue(get(web, "GET /missing.html").startsWith("HTTP/1.1 404 Not Found\r\n"));
    assertTrue(get(web, "GET /../outside.txt").startsWith("HTTP/1.1 404 Not Found\r\n"));
    String unknown = send(new Socket("127.0.0.1", web), "GET / HTTP/1.1\r\nHost: other.example\r\n\r\n");
    assertTrue(unknown.startsWith("HTTP/1.1 404 Not Found\r\n"), unknown);
    assertTrue(get(denied, "GET /").startsWith("HTTP/1.1 403 Forbidden\r\n"));
    assertTrue(get(web, "DELETE /index.html").startsWith("HTTP/1.1 501 Not Implemented\r\n"));
    String post = get(web, "POST /", "Content-Length: 3\r\n\r\nabc");
    assertTrue(post.startsWith("HTTP/1.1 501 Not Implemented\r\n"), post);
  }

  @Test
  void protectedPathAsksForCredentials() throws Exception
  {
    String challenge = get(web, "GET /private/secret.txt");
    assertTrue(challenge.startsWith("HTTP/1.1 401 Access Denied\r\n"), challenge);
    assertTrue(challenge.contains("WWW-Authenticate: Basic realm=\"private\"\r\n"), challenge);
    assertTrue(challenge.contains("WWW-Authenticate: Digest qop=\"auth\""), challenge);
    assertTrue(get(web, "GET /private/secret.txt", basic("alice:secret")).endsWith("\r\n\r\nsecret\n"));
    assertTrue(get(web, "GET /private/", basic("alice:wrong")).startsWith("HTTP/1.1 401 "));
    assertTrue(get(web, "GET /private/secret.txt", basic("bob:secret")).startsWith("HTTP/1.1 401 "));
    assertTrue(get(web, "GET /x/../private/secret.txt").startsWith("HTTP/1.1 401 "));
    assertTrue(get(web, "GET //private/secret.txt").startsWith("HTTP/1.1 401 "));
    assertTrue(get(web, "GET /private").startsWith("HTTP/1.1 401 "));
  }

  @Test
  void expectationsGetTheContinueOrAFailure() throws Exception
  {
    String reply = get(web, "GET /index.html", "Expect: 100-continue\r\nContent-Length: 5\r\n\r\nhello");
    assertTrue(reply.startsWith("HTTP/1.1 100 Continue\r\n"), reply);
    assertTrue(reply.contains("\r\n\r\nHTTP/1.1 200 OK\r\n") && reply.endsWith(INDEX), reply);
    assertTrue(get(web, "GET /index.html", "Expect: something\r\n").startsWith("HTTP/1.1 417 Expectation Failed\r\n"));
  }

  @Test
  void secureListenerServesOverTls() throws Exception
  {
    String reply = send(client.getSocketFactory().createSocket("127.0.0.1", tls),
        "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
    assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.endsWith(INDEX), reply);
  }

  @Test
  void activeServerAuthentication() throws Exception
  {
    HttpInstance instance = new HttpInstance(DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream("<http name='auth'/>".getBytes())).getDocumentElement());
    String[] params = instance.getAuthParams();
    assertNull(params[2]);
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
        new RSAPublicKeySpec(new BigInteger(params[1], 16), BigInteger.valueOf(0x10001))));
    String good = HexFormat.of().formatHex(cipher.doFinal((params[0] + ":x:bob:pw").getBytes(StandardCharsets.UTF_8)));
    assertArrayEquals(new String[] {"bob", "pw", "x"}, instance.parseAuthToken(good));
    assertThrows(IllegalArgumentException.class, () -> instance.parseAuthToken(good));

    assertTrue(instance.isRemoteAccessAllowed("nobody", "127.0.0.1", ""));
    assertTrue(instance.isRemoteAccessAllowed("bob", "192.0.2.7", "pw"));
    assertFalse(instance.isRemoteAccessAllowed("bob", "192.0.2.7", "wrong"));
    assertFalse(instance.isRemoteAccessAllowed("carol", "192.0.2.7", "pw"));
    assertFalse(instance.isRemoteAccessAllowed("nobody", "192.0.2.7", "pw"));
  }
}
