/*
 * Builds, on first use, a commons-httpclient socket factory that presents the private key and
 * certificate held by a KeyService. The constructor only validates and stores the service.
 * getSocketFactory calls init the first time, which loads the key and certificate into an
 * in-memory JKS keystore and caches the resulting factory in an AtomicReference.
 */
package com.garletia.common.security;

import com.garletia.common.security.httpclient.AuthSSLProtocolSocketFactory;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class TlsConfiguration {

    private KeyService keyService;
    /**
     * Null until init succeeds; later calls to getSocketFactory return the cached factory.
     */
    private AtomicReference<ProtocolSocketFactory> socketFactoryRef = new AtomicReference<ProtocolSocketFactory>();

    public TlsConfiguration(KeyService keyService) {
        if (keyService == null) {
            throw new IllegalArgumentException("keyService property not set");
        }

        this.keyService = keyService;
    }

    protected void init(KeyService keyService) {
        this.keyService = keyService;

        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // Loading from a null stream creates an empty keystore held only in memory.
            keyStore.load(null);

            PrivateKey privateKey = keyService.getPrivateKey();
            Certificate certificate = keyService.getCertificate();
            // The single entry's password must match the one passed to the factory below, or the
            // factory cannot read the key back.
            keyStore.setKeyEntry("galaxyPrivate", privateKey, "galaxy".toCharArray(), new Certificate[]{certificate});

            // The same keystore is passed as both keystore arguments, with the same password.
            ProtocolSocketFactory factory = new AuthSSLProtocolSocketFactory(keyStore, keyStore, "galaxy");
            // If two threads build factories at the same time, only the first one stored is kept
            // and the other is discarded.
            socketFactoryRef.compareAndSet(null, factory);
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize TlsConfiguration", e);
        }
    }

    public ProtocolSocketFactory getSocketFactory() {
        // This check is not locked, so concurrent first callers may each run init; compareAndSet
        // keeps only one result.
        if (socketFactoryRef.get() == null) {
            init(keyService);
        }
        return socketFactoryRef.get();
    }

    public KeyService getKeyService() {
        return keyService;
    }
}
