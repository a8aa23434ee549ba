/*
 * Opens TLS client sockets for Commons HttpClient, presenting the key entries of one key store and
 * trusting the certificates of another. Every createSocket overload goes through getSSLContext,
 * which builds one SSLContext on first use and keeps it in the sslContext field for all later
 * sockets.
 */
package com.garletia.common.security.httpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Creates TLS sockets that authenticate with the key store's key and trust the certificates of
 * the trust store. The SSL context is built on first use.
 */
public class AuthSSLProtocolSocketFactory implements ProtocolSocketFactory {

    private final KeyStore keyStore;
    private final KeyStore trustStore;
    private final String password;
    private SSLContext sslContext;

    /**
     * @param password the password of the key entries in keyStore
     */
    public AuthSSLProtocolSocketFactory(KeyStore keyStore, KeyStore trustStore, String password) {
        this.keyStore = keyStore;
        this.trustStore = trustStore;
        this.password = password;
    }

    /**
     * Synchronized so that concurrent first calls build the context only once. If building throws
     * a GeneralSecurityException, it is rethrown as an IOException and sslContext stays null, so
     * the next call tries again. A null password fails here with a NullPointerException on the
     * first socket request.
     */
    private synchronized SSLContext getSSLContext() throws IOException {
        if (sslContext == null) {
            try {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, password.toCharArray());
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);
                SSLContext context = SSLContext.getInstance("TLS");
                // A null SecureRandom lets the context use the platform's default source of
                // randomness.
                context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
                sslContext = context;
            } catch (GeneralSecurityException e) {
                throw new IOException("Could not initialize the SSL context", e);
            }
        }
        return sslContext;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    /**
     * A connection timeout of 0 in params means no timeout.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                               HttpConnectionParams params) throws IOException {
        int timeout = params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        // Created unconnected so that the connect below can take the timeout; binding first keeps
        // the requested local address and port. For example, a timeout of 5000 makes connect give
        // up after 5000 ms.
        Socket socket = getSSLContext().getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(host, port);
    }
}
