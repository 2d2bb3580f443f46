package com.obvavia.jsm.as2;

import com.obvavia.jsm.JSMTrace;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A trust manager that trusts the remote server.
 * <p>
 * Any server certificate chain is accepted; no client chain is, and no
 * issuers are listed.
 */
public class TrustServerManager extends X509ExtendedTrustManager
{
    private JSMTrace m_trace;

    /**
     * Create the trust manager.
     *
     * @param trace  the trace manager.
     */
    public TrustServerManager(JSMTrace trace)
    {
        m_trace = trace;
    }

    /**
     * Accept the server chain.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
        if (m_trace != null && chain != null && chain.length > 0)
        {
            m_trace.println("Trusted server : ",
                chain[0].getSubjectX500Principal().getName());
        }
    }

    public void checkServerTrusted(
        X509Certificate[] chain,
        String authType,
        Socket socket)
    {
        checkServerTrusted(chain, authType);
    }

    public void checkServerTrusted(
        X509Certificate[] chain,
        String authType,
        SSLEngine engine)
    {
        checkServerTrusted(chain, authType);
    }

    /**
     * Refuse a client chain: only the server is trusted.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        throw new CertificateException("Client is not trusted");
    }

    public void checkClientTrusted(
        X509Certificate[] chain,
        String authType,
        Socket socket)
        throws CertificateException
    {
        checkClientTrusted(chain, authType);
    }

    public void checkClientTrusted(
        X509Certificate[] chain,
        String authType,
        SSLEngine engine)
        throws CertificateException
    {
        checkClientTrusted(chain, authType);
    }

    /**
     * List no issuers.
     */
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
