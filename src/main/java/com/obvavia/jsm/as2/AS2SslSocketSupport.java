/*
 * Builds SSL/TLS socket factories from configuration and reports on established SSL sessions.
 * createSocketFactory is the entry point: it calls createCustomSocketFactory, which returns either
 * the platform default factory or an SSLContext factory built from the key managers and trust
 * managers made by createKeyManagers and createTrustManagers. Each setting comes from a small
 * getter that looks first in the caller's Properties under an "ssl." key, then in the manager
 * properties under "http.ssl.", and for store settings in the javax.net.ssl system properties,
 * before any built-in default. The session helpers read certificates from an SSLSession to trace
 * them or to pull out DNS subject alternative names. All methods are static, and the class holds
 * no state.
 */
package com.obvavia.jsm.as2;

import com.obvavia.jsm.JSMManager;
import com.obvavia.jsm.JSMTrace;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Supports SSL/TLS sockets.
 * <p>
 * An SSL socket factory is returned by methods in this class.
 */
public class AS2SslSocketSupport
{
    /**
     * Get the verified subject alternative names from the peer certificate.
     * The caller should parse this information to further verify the peer.
     *
     * @param session  an SSL session with the peer
     */
    public static final String[] getPeerSubjectAltNames(SSLSession session)
        throws GeneralSecurityException, SSLException
    {
        // Identify the peer
        //
        Certificate[] verifiedCertificates =
            session.getPeerCertificates();

        // Get list of verified peer alternative subject names
        //
        X509Certificate certs[] =
            new X509Certificate[verifiedCertificates.length];

        // Copies the peer chain into an X509Certificate array so that the first entry can be
        // handed to getSubjectAltNames.
        for (int i = 0; i < verifiedCertificates.length; i++)
        {
            certs[i] = (X509Certificate) verifiedCertificates[i];
        }

        // In the JSSE peer chain, the peer's own certificate comes first and its issuers follow,
        // so only the names of the end entity are returned.
        return getSubjectAltNames(certs[0]);
    }

    /**
     * Get subject alternative names.
     */
    public static final String[] getSubjectAltNames(X509Certificate cert)
        throws GeneralSecurityException
    {
        // Get list of alternative subject names
        //
        Collection collection = cert.getSubjectAlternativeNames();
        // The X509Certificate API returns null, not an empty collection, when the certificate has
        // no subject alternative name extension; callers get an empty array instead.
        if (collection == null)
        {
            return new String[] {};
        }

        ArrayList names = new ArrayList();
        Iterator it = collection.iterator();
        while (it.hasNext())
        {
            // Each entry is a two-item list of a type code and a value.
            List list = (List) it.next();
            // Type code 2 is a DNS name in the X509Certificate API; other types, such as IP
            // addresses, URIs or email names, are skipped.
            if (((Integer) list.get(0)).intValue() == 2)
            {
                Object name = list.get(1);
                // The value is checked to be a String before it is added to the result.
                if (name instanceof String)
                {
                    names.add((String) name);
                }
            }
        }

        // A certificate with only non-DNS entries also gives an empty array here.
        return (String[]) names.toArray(new String[] {});
    }

    /**
     * Trace an SSL session.
     *
     * @param trace    the trace manager
     * @param session  the SSL session
     *
     * @throws IOException  if the peer has not been verified.
     */
    public static final void traceSession(
        JSMTrace trace,
        SSLSession session)
        throws IOException
    {
        // A null trace turns the whole method into a no-op, so the session is not touched and
        // nothing is thrown.
        if (trace == null) return;

        // Display the session info
        //
        trace.println("Protocol     : ", session.getProtocol());
        trace.println("Cipher suite : ", session.getCipherSuite());

        // Local certificates are null when this side sent no certificate, for example when no
        // client key was set up.
        Certificate[] certificates = session.getLocalCertificates();
        if (certificates == null)
        {
            trace.println("No certificates sent to server");
        }
        else
        {
            trace.println("Certificates sent to server");
            traceCertificates(trace, certificates);
        }

        // getPeerCertificates throws an IOException subclass when the peer was not verified, which
        // is the exception the method declares.
        certificates = session.getPeerCertificates();
        trace.println("Certificates received from server");
        traceCertificates(trace, certificates);
    }

    /**
     * Trace the certificates in an SSL session.
     *
     * @param trace         the trace manager.
     * @param certificates  the array of certificates.
     */
    private static final void traceCertificates(
        JSMTrace trace,
        Certificate[] certificates)
    {
        // Both guards let callers pass a null trace or a null certificate array without checking
        // first.
        if (trace == null) return;
        if (certificates == null) return;
        for (int i = 0; i < certificates.length; i++)
        {
            Certificate cert = certificates[i];

            // Certificates that are not X.509 are skipped, but the loop index still counts them,
            // so the traced numbers stay equal to positions in the chain.
            if (cert instanceof X509Certificate)
            {
                X509Certificate x509 = (X509Certificate) cert;

                trace.println("  Subject DN (",
                    Integer.toString(i),
                    ") ",
                    x509.getSubjectX500Principal().getName());

                trace.println("  Issuer  DN (",
                    Integer.toString(i),
                    ") ",
                    x509.getIssuerX500Principal().getName());
            }
        }
    }

    /**
     * Create a socket factory for SSL/TLS connections.
     *
     * @param trace       the JSM trace manager.
     * @param properties  the properties.
     *
     * @throws IOException  if the factory can't be created.
     */
    public static final SSLSocketFactory createSocketFactory(
        JSMTrace trace,
        Properties properties)
        throws IOException
    {
        // Any failure while building the factory, whether a missing file, a bad password or an
        // unknown algorithm or provider, is traced and then rethrown as an IOException.
        try
        {
            return AS2SslSocketSupport.createCustomSocketFactory(trace, properties);
        }
        catch (Exception ex)
        {
            if (trace != null)
            {
                trace.print(ex);
            }
            // The message holds the original exception's toString, so the cause's class and
            // message survive.
            throw new IOException("AS2HTTPSocketManager: "+ex);
        }
    }

    /**
     * Create a custom factory for SSL/TLS connections.
     * <p>
     * No value or a value of "default" indicates the default factory.
     */
    private static final SSLSocketFactory createCustomSocketFactory(
        JSMTrace trace,
        Properties properties)
        throws Exception
    {
        // A null name means neither the per-call nor the manager property was set; the match on
        // "default" ignores case.
        String sslFactoryName = getSslFactoryName(properties);
        if (sslFactoryName == null ||
            sslFactoryName.equalsIgnoreCase("default"))
        {
            if (trace != null)
            {
                trace.println("Using default SSL socket factory");
            }
            // SSLSocketFactory.getDefault is typed as SocketFactory, so the result is cast; the
            // store and trust settings below are not read on this path.
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }

        if (trace != null)
        {
            trace.println("Using custom SSL socket factory");
        }

        // The same provider name, or null for the platform's provider search, is used for the key
        // manager factory, the trust manager factory and the SSLContext.
        String sslProvider = getSslProvider(properties);
        if (trace != null)
        {
            trace.println("Provider : ", sslProvider);
        }

        // Either array may be null, which tells SSLContext.init to use the installed default
        // managers for that role.
        KeyManager[] km = createKeyManagers(trace, sslProvider, properties);
        TrustManager[] tm = createTrustManagers(trace, sslProvider, properties);

        String sslProtocol = getSslProtocol(properties);
        if (trace != null)
        {
            trace.println("Protocol : ", sslProtocol);
            trace.println("Create SSL context");
        }
        SSLContext sslContext = null;
        if (sslProvider == null)
        {
            sslContext = SSLContext.getInstance(sslProtocol);
        }
        else
        {
            sslContext = SSLContext.getInstance(sslProtocol, sslProvider);
        }

        if (trace != null)
        {
            trace.println("Initialize SSL context");
        }
        // A null SecureRandom lets the context use its default source of randomness.
        sslContext.init(km, tm, null);

        if (trace != null)
        {
            trace.println("Using SSL context socket factory");
        }
        return sslContext.getSocketFactory();
    }

    /**
     * Get the factory name.
     */
    private static final String getSslFactoryName(Properties properties)
    {
        String name = properties.getProperty("ssl.factory");
        if (name == null)
        {
            // The per-call property wins; the manager property is consulted only when the per-call
            // key is absent.
            name = JSMManager.getManagerProperty("http.ssl.factory");
        }
        return name;
    }

    /**
     * Get the provider.
     */
    private static final String getSslProvider(Properties properties)
    {
        String sslProvider = properties.getProperty("ssl.provider");
        if (sslProvider == null)
        {
            sslProvider = JSMManager.getManagerProperty("http.ssl.provider");
        }

        return sslProvider;
    }

    /**
     * Get the protocol.
     */
    private static final String getSslProtocol(Properties properties)
    {
        String sslProtocol = properties.getProperty("ssl.protocol");
        if (sslProtocol == null)
        {
            sslProtocol = JSMManager.getManagerProperty("http.ssl.protocol");
        }
        if (sslProtocol == null)
        {
            // With no per-call or manager setting the protocol name falls back to "TLS".
            sslProtocol = "TLS";
        }

        return sslProtocol;
    }

    /**
     * Get the keystore path.
     */
    private static final String getKeyStorePath(Properties properties)
    {
        String path = properties.getProperty("ssl.keyStore");
        if (path == null)
        {
            path = JSMManager.getManagerProperty("http.ssl.keyStore");
        }
        if (path == null)
        {
            // Lookup order, for example: with no "ssl.keyStore" and no "http.ssl.keyStore" but a
            // javax.net.ssl.keyStore system property, the system value is used; if all three are
            // absent, null is returned and no key managers are built.
            path = System.getProperty("javax.net.ssl.keyStore");
        }
        return path;
    }

    /**
     * Get the keystore type.
     */
    private static final String getKeyStoreType(Properties properties)
    {
        String type = properties.getProperty("ssl.keyStoreType");
        if (type == null)
        {
            type = JSMManager.getManagerProperty("http.ssl.keyStoreType");
        }
        if (type == null)
        {
            type = System.getProperty("javax.net.ssl.keyStoreType");
        }
        if (type == null)
        {
            // JKS is the fallback only after all three sources are empty.
            type = "JKS";
        }
        return type;
    }

    /**
     * Get the keystore password.
     */
    private static final String getKeyStorePassword(Properties properties)
    {
        String password = properties.getProperty("ssl.keyStorePassword");
        if (password == null)
        {
            password = JSMManager.getManagerProperty("http.ssl.keyStorePassword");
        }
        if (password == null)
        {
            password = System.getProperty("javax.net.ssl.keyStorePassword");
        }
        // A null password makes createKeyManagers skip the keystore, even when a path was found.
        return password;
    }

    /**
     * Get the key alias.
     */
    private static final String getKeyAlias(Properties properties)
    {
        String alias = properties.getProperty("ssl.keyAlias");
        if (alias == null)
        {
            alias = JSMManager.getManagerProperty("http.ssl.keyAlias");
        }
        // Unlike the store settings there is no system-property fallback, so the alias may be
        // null.
        return alias;
    }

    /**
     * Get the key algorithm.
     */
    private static final String getKeyAlgorithm(Properties properties)
    {
        String algorithm = properties.getProperty("ssl.keyAlgorithm");
        if (algorithm == null)
        {
            algorithm = JSMManager.getManagerProperty("http.ssl.keyAlgorithm");
        }
        if (algorithm == null)
        {
            // The platform default key manager algorithm is the last fallback.
            algorithm = KeyManagerFactory.getDefaultAlgorithm();
        }
        return algorithm;
    }

    /**
     * Get the truststore path.
     */
    private static final String getTrustStorePath(Properties properties)
    {
        String path = properties.getProperty("ssl.trustStore");
        if (path == null)
        {
            path = JSMManager.getManagerProperty("http.ssl.trustStore");
        }
        if (path == null)
        {
            // Same three-level lookup as the keystore path; null makes createTrustManagers fall
            // back to the default trust managers.
            path = System.getProperty("javax.net.ssl.trustStore");
        }
        return path;
    }

    /**
     * Get the truststore type.
     */
    private static final String getTrustStoreType(Properties properties)
    {
        String type = properties.getProperty("ssl.trustStoreType");
        if (type == null)
        {
            type = JSMManager.getManagerProperty("http.ssl.trustStoreType");
        }
        if (type == null)
        {
            type = System.getProperty("javax.net.ssl.trustStoreType");
        }
        if (type == null)
        {
            type = "JKS";
        }
        return type;
    }

    /**
     * Get the truststore password.
     */
    private static final String getTrustStorePassword(Properties properties)
    {
        String password = properties.getProperty("ssl.trustStorePassword");
        if (password == null)
        {
            password = JSMManager.getManagerProperty("http.ssl.trustStorePassword");
        }
        if (password == null)
        {
            password = System.getProperty("javax.net.ssl.trustStorePassword");
        }
        // May return null; createTrustManagers then loads the truststore with a null password
        // instead of giving up.
        return password;
    }

    /**
     * Get the trust algorithm.
     */
    private static final String getTrustAlgorithm(Properties properties)
    {
        String algorithm = properties.getProperty("ssl.trustAlgorithm");
        if (algorithm == null)
        {
            algorithm = JSMManager.getManagerProperty("http.ssl.trustAlgorithm");
        }
        if (algorithm == null)
        {
            algorithm = TrustManagerFactory.getDefaultAlgorithm();
        }
        return algorithm;
    }

    /**
     * Is the server trusted?
     * default is false
     */
    private static final boolean isServerTrusted(Properties properties)
    {
        String trust = properties.getProperty("ssl.trustServer");
        if (trust == null)
        {
            trust = JSMManager.getManagerProperty("http.ssl.trustServer");
        }
        if (trust == null)
        {
            return false;
        }

        // Only a case-insensitive "true" counts; "yes" or "1" give false, and a per-call "false"
        // overrides a manager "true".
        if (trust.equalsIgnoreCase("true") == true)
        {
            return true;
        }

        return false;
    }

    /**
     * Create the key managers.
     *
     * @return null to accept the defaults.
     */
    private static final KeyManager[] createKeyManagers(
        JSMTrace trace,
        String provider,
        Properties properties)
        throws Exception
    {
        String keyStoreName = getKeyStorePath(properties);
        // Both early returns give null, which makes SSLContext.init use the default key managers
        // rather than failing.
        if (keyStoreName == null)
        {
            if (trace != null)
            {
                trace.println("No keystore, using system default keystore");
            }
            return null;
        }

        String keyStoreType = getKeyStoreType(properties);
        String keyStorePassword = getKeyStorePassword(properties);
        if (keyStorePassword == null)
        {
            if (trace != null)
            {
                trace.println("No keystore password, using system default keystore");
            }
            return null;
        }

        if (trace != null)
        {
            trace.println("Read keystore : ", keyStoreType, ", ", keyStoreName);
        }

        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        FileInputStream fis = new FileInputStream(keyStoreName);
        // The same password is used both to open the store here and to recover the private keys in
        // factory.init below, so the key entries must share the store's password.
        keyStore.load(fis, keyStorePassword.toCharArray());
        fis.close();

        if (trace != null)
        {
            trace.println("Prepare key managers");
        }
        KeyManagerFactory factory = null;

        String keyAlgorithm = getKeyAlgorithm(properties);
        if (trace != null)
        {
            trace.println("Key algorithm : ", keyAlgorithm);
        }

        if (provider == null)
        {
            factory = KeyManagerFactory.getInstance(keyAlgorithm);
        }
        else
        {
            factory = KeyManagerFactory.getInstance(keyAlgorithm, provider);
        }
        factory.init(keyStore, keyStorePassword.toCharArray());

        String keyAlias = getKeyAlias(properties);
        if (trace != null)
        {
            trace.println("Key alias : ", keyAlias);
        }

        // Each factory-made key manager is cast to X509KeyManager and replaced in place by an
        // AliasKeyManager built with the configured alias, which may be null.
        KeyManager[] kms = factory.getKeyManagers();
        for (int i = 0; i < kms.length; i++)
        {
            kms[i] = new AliasKeyManager(
                trace,
                (X509KeyManager) kms[i],
                keyAlias);
        }

        return kms;
    }

    /**
     * Create the trust managers.
     *
     * @return null to accept the defaults.
     */
    private static final TrustManager[] createTrustManagers(
        JSMTrace trace,
        String provider,
        Properties properties)
        throws Exception
    {
        // The trust-server setting is checked first and returns at once, so any truststore path,
        // type or password is not read in that case.
        if (isServerTrusted(properties) == true)
        {
            if (trace != null)
            {
                trace.println("Remote server is trusted");
            }
            // A single TrustServerManager replaces the factory-made trust managers.
            return( new TrustManager[] { new TrustServerManager(trace) });
        }

        String trustStoreName = getTrustStorePath(properties);
        if (trustStoreName == null)
        {
            if (trace != null)
            {
                trace.println("No truststore, using system default truststore");
            }
            return null;
        }

        String trustStoreType = getTrustStoreType(properties);
        char[] trustStorePassword = null;
        String trustStorePasswordText = getTrustStorePassword(properties);
        // A missing password is passed to KeyStore.load as null rather than ending the method,
        // unlike the keystore path.
        if (trustStorePasswordText != null)
        {
            trustStorePassword = trustStorePasswordText.toCharArray();
        }

        if (trace != null)
        {
            trace.println("Read truststore : ", trustStoreType, ", ", trustStoreName);
        }

        KeyStore trustStore = KeyStore.getInstance(trustStoreType);
        FileInputStream fis = new FileInputStream(trustStoreName);
        trustStore.load(fis, trustStorePassword);
        fis.close();

        if (trace != null)
        {
            trace.println("Prepare trust managers");
        }
        TrustManagerFactory factory = null;
        String trustAlgorithm = getTrustAlgorithm(properties);
        if (trace != null)
        {
            trace.println("Trust algorithm : ", trustAlgorithm);
        }

        if (provider == null)
        {
            factory = TrustManagerFactory.getInstance(trustAlgorithm);
        }
        else
        {
            factory = TrustManagerFactory.getInstance(trustAlgorithm, provider);
        }
        // The factory is set up with the truststore alone; it needs no password.
        factory.init(trustStore);

        return( factory.getTrustManagers() );
    }
}
