package com.obvavia.jsm.as2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The http.ssl.* settings of manager.properties, in a settings folder of this test. */
class AS2SslSocketSupportManagerTest
{
    private static final Path SYSTEM;

    static
    {
        try
        {
            SYSTEM = Files.createTempDirectory(Path.of("target"), "as2-system");
        }
        catch (Exception ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
        System.setProperty("jsm.system", SYSTEM.toString());
    }

    @Test
    void managerSettingsAreUsedUnlessTheCallerGivesItsOwn() throws Exception
    {
        try (TlsPeer peer = new TlsPeer(SYSTEM, true))
        {
            Properties manager = new Properties();
            manager.setProperty("http.ssl.factory", "custom");
            manager.setProperty("http.ssl.keyStore", peer.path("client.jks"));
            manager.setProperty("http.ssl.keyStorePassword", TlsPeer.PASSWORD);
            manager.setProperty("http.ssl.keyAlias", "second");
            manager.setProperty("http.ssl.trustStore", peer.path("server.jks"));
            try (var out = Files.newOutputStream(SYSTEM.resolve("manager.properties")))
            {
                manager.store(out, null);
            }

            peer.connect(AS2SslSocketSupport.createSocketFactory(null, new Properties()));
            assertEquals("CN=second", peer.clientSubject);

            // an ssl.* property of the caller comes before the manager's
            Properties props = new Properties();
            props.setProperty("ssl.keyAlias", "first");
            peer.connect(AS2SslSocketSupport.createSocketFactory(null, props));
            assertEquals("CN=first", peer.clientSubject);
        }
    }
}
