package com.garletia.common.security;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Holds the console's key pair and its self-signed certificate.
 */
public interface KeyService {

    /**
     * Creates and stores the key pair and its certificate, unless a certificate is stored already.
     */
    void initializeKeyPair() throws Exception;

    void installKey(KeyPair keyPair);

    void installCertificate(X509Certificate cert);

    /**
     * Returns the stored certificate in PEM form.
     */
    byte[] getPEMCertificate();

    Certificate getCertificate();

    PublicKey getPublicKey();

    PrivateKey getPrivateKey();
}
