package com.obvavia.jsm.as2;

import com.obvavia.jsm.JSMTrace;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * A key manager that chooses the configured key alias.
 * <p>
 * The client alias is the configured one; all else is answered by the
 * wrapped key manager.
 */
public class AliasKeyManager extends X509ExtendedKeyManager
{
    private JSMTrace m_trace;
    private X509KeyManager m_keyManager;
    private String m_alias;

    /**
     * Create the key manager.
     *
     * @param trace       the trace manager.
     * @param keyManager  the wrapped key manager.
     * @param alias       the key alias, null to let the wrapped one choose.
     */
    public AliasKeyManager(
        JSMTrace trace,
        X509KeyManager keyManager,
        String alias)
    {
        m_trace = trace;
        m_keyManager = keyManager;
        m_alias = alias;
    }

    /**
     * Choose the client alias for a socket.
     */
    public String chooseClientAlias(
        String[] keyType,
        Principal[] issuers,
        Socket socket)
    {
        if (m_alias == null)
        {
            return m_keyManager.chooseClientAlias(keyType, issuers, socket);
        }
        return chooseAlias();
    }

    /**
     * Choose the client alias for an engine.
     */
    public String chooseEngineClientAlias(
        String[] keyType,
        Principal[] issuers,
        SSLEngine engine)
    {
        if (m_alias == null && m_keyManager instanceof X509ExtendedKeyManager)
        {
            return ((X509ExtendedKeyManager) m_keyManager)
                .chooseEngineClientAlias(keyType, issuers, engine);
        }
        return chooseAlias();
    }

    /**
     * Answer the configured alias.
     */
    private String chooseAlias()
    {
        if (m_trace != null)
        {
            m_trace.println("Client alias : ", m_alias);
        }
        return m_alias;
    }

    public String chooseServerAlias(
        String keyType,
        Principal[] issuers,
        Socket socket)
    {
        return m_keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        return m_keyManager.getCertificateChain(alias);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return m_keyManager.getClientAliases(keyType, issuers);
    }

    public PrivateKey getPrivateKey(String alias)
    {
        return m_keyManager.getPrivateKey(alias);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return m_keyManager.getServerAliases(keyType, issuers);
    }
}
