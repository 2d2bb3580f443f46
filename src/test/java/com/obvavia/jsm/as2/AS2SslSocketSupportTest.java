package com.obvavia.jsm.as2;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavia.jsm.JSMTrace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AS2SslSocketSupportTest
{
    @TempDir
    static Path dir;

    private Properties clientProperties(TlsPeer peer, String password)
    {
        Properties props = new Properties();
        props.setProperty("ssl.factory", "custom");
        props.setProperty("ssl.keyStore", peer.path("client.jks"));
        props.setProperty("ssl.keyStorePassword", password);
        props.setProperty("ssl.keyAlias", "second");
        props.setProperty("ssl.trustStore", peer.path("server.jks"));
        return props;
    }

    @Test
    void clientCertificateOfTheAliasAndTracedSession() throws Exception
    {
        try (TlsPeer peer = new TlsPeer(dir, true))
        {
            JSMTrace trace = new JSMTrace(dir.toFile(), "as2");
            SSLSocketFactory factory = AS2SslSocketSupport.createSocketFactory(
                trace, clientProperties(peer, TlsPeer.PASSWORD));
            SSLSession session = peer.connect(factory);

            // the key manager alone picks "first" of the two
            assertEquals("CN=second", peer.clientSubject);
            assertArrayEquals(new String[] {"localhost", "as2.test"},
                AS2SslSocketSupport.getPeerSubjectAltNames(session));

            AS2SslSocketSupport.traceSession(trace, session);
            String text = Files.readString(dir.resolve("as2.txt"));
            assertTrue(text.contains("Protocol     : " + session.getProtocol()), text);
            assertTrue(text.contains("Cipher suite : " + session.getCipherSuite()), text);
            assertTrue(text.contains("Certificates sent to server\n  Subject DN (0) CN=second\n"), text);
            assertTrue(text.contains("Certificates received from server\n  Subject DN (0) CN=server\n"
                + "  Issuer  DN (0) CN=server"), text);
        }
    }

    @Test
    void trustServerAcceptsAnUntrustedServerThatTheDefaultRefuses() throws Exception
    {
        try (TlsPeer peer = new TlsPeer(dir, false))
        {
            assertThrows(SSLException.class,
                () -> peer.connect(AS2SslSocketSupport.createSocketFactory(null, new Properties())));

            Properties props = new Properties();
            props.setProperty("ssl.factory", "custom");
            props.setProperty("ssl.trustServer", "TRUE");
            SSLSession session = peer.connect(AS2SslSocketSupport.createSocketFactory(null, props));
            assertEquals("CN=server", session.getPeerPrincipal().getName());
        }
    }

    @Test
    void wrongKeyStorePassword() throws Exception
    {
        try (TlsPeer peer = new TlsPeer(dir, true))
        {
            JSMTrace trace = new JSMTrace(dir.toFile(), "as2-error");
            IOException ex = assertThrows(IOException.class,
                () -> AS2SslSocketSupport.createSocketFactory(trace, clientProperties(peer, "wrong")));
            assertTrue(ex.getMessage().startsWith("AS2HTTPSocketManager: "), ex.getMessage());
            assertTrue(Files.readString(dir.resolve("as2-error.txt")).contains("password was incorrect"));
        }
    }
}
