/*
 * Sets up TLS test keys and a loopback server that answers each finished handshake with one byte.
 * The constructor makes the key stores with the JDK's keytool on first use. It builds an
 * SSLContext whose keys come from server.jks and whose trust comes from client.jks, opens the
 * server on a free port and starts a daemon thread running serve. Tests call connect with a client
 * socket factory and may then read clientSubject, which serve sets after each handshake; close
 * ends the accept loop.
 */
package com.obvavia.jsm.as2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: key stores made with keytool in the folder, unless there (server.jks: "server" with DNS names
 * localhost and as2.test; client.jks: "first" and "second"; password changeit)
 * and a TLS server on the loopback address that trusts the client keys.
 */
final class TlsPeer implements AutoCloseable
{
    static final String PASSWORD = "changeit";

    final Path dir;
    final SSLServerSocket server;
    /**
     * Written by the serve thread and read by the test thread, hence volatile. It holds the name
     * of the last client certificate, such as CN=first, or null when client authentication is off.
     */
    volatile String clientSubject;

    TlsPeer(Path dir, boolean needClientAuth) throws Exception
    {
        this.dir = dir;
        // Only server.jks is checked, so both stores are made together once and reused by later
        // peers in the same folder.
        if (!new File(path("server.jks")).exists())
        {
            keytool("server.jks", "server", "-ext", "SAN=dns:localhost,dns:as2.test,ip:127.0.0.1");
            // Both aliases go into one store, so client.jks ends up with two key pairs, each with
            // its own self-signed certificate.
            keytool("client.jks", "first");
            keytool("client.jks", "second");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load("server.jks"), PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load("client.jks"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 lets the system choose a free port, which connect reads back with getLocalPort;
        // the socket is bound to loopback only.
        server = (SSLServerSocket) context.getServerSocketFactory()
            .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(needClientAuth);
        Thread thread = new Thread(this::serve);
        // A daemon thread, so a peer that is never closed does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    String path(String name)
    {
        return dir.resolve(name).toString();
    }

    /** Connect with the factory, read the server's byte and return the session. */
    SSLSession connect(SSLSocketFactory factory) throws IOException
    {
        try (SSLSocket socket = (SSLSocket) factory.createSocket(server.getInetAddress(), server.getLocalPort()))
        {
            // Anything other than 1, such as -1 at end of stream, means the server never reached
            // its write for this connection.
            if (socket.getInputStream().read() != 1) throw new IOException("no answer");
            return socket.getSession();
        }
    }

    private void serve()
    {
        // After close, accept throws, the catch below swallows it, and this test sees the socket
        // closed and ends the thread.
        while (!server.isClosed())
        {
            try (SSLSocket socket = (SSLSocket) server.accept())
            {
                socket.startHandshake();
                // Index 0 of the peer chain is the client's own certificate.
                clientSubject = server.getNeedClientAuth()
                    ? ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName()
                    : null;
                socket.getOutputStream().write(1);
                socket.getOutputStream().flush();
            }
            catch (IOException ex)
            {
                // refused handshake: wait for the next connection
            }
        }
    }

    private KeyStore load(String name) throws Exception
    {
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(path(name)))
        {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private void keytool(String store, String alias, String... more) throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
            "-keystore", path(store), "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD,
            "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2");
        pb.command().addAll(java.util.List.of(more));
        // Output is merged into keytool.txt in the folder, which each call replaces.
        Process process = pb.redirectErrorStream(true).redirectOutput(dir.resolve("keytool.txt").toFile()).start();
        // A nonzero exit code from keytool fails the constructor.
        if (process.waitFor() != 0) throw new IOException("keytool failed for " + alias);
    }

    public void close() throws IOException
    {
        server.close();
    }
}
