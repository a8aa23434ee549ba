/*
 * Three static steps whose outputs feed each other: generate an RSA key pair, issue a certificate
 * for it, then turn that certificate into PEM bytes. Subject and issuer are the same fixed name
 * and the signature uses the pair's own private key, so the certificate verifies against the
 * public key it carries. The certificate work goes through BouncyCastle's builder, converter and
 * PEM writer; no state is kept between calls.
 */
package com.garletia.common.security;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates the console's RSA key pair and its self-signed CA certificate.
 */
public final class KeyPairUtils {

    /**
     * Used as both issuer and subject, which makes the certificate self-issued.
     */
    private static final X500Name CA_NAME = new X500Name("CN=Console CA");

    /**
     * With the one-day backdating, the certificate is valid from 1 day before creation to 3650
     * days after it.
     */
    private static final long VALIDITY_DAYS = 3650;

    private KeyPairUtils() {
    }

    /**
     * Generates a 2048 bit RSA key pair.
     */
    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Creates a CA certificate for the key pair, signed by its own private key with SHA256withRSA,
     * valid from a day ago for ten years.
     */
    public static X509Certificate generateCACert(KeyPair keyPair) throws GeneralSecurityException, IOException, OperatorCreationException {
        long now = System.currentTimeMillis();
        // The creation time in milliseconds doubles as serial number, so two certificates made in
        // the same millisecond share one; the start a day back lets a peer whose clock lags by
        // less than a day accept it at once.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA_NAME,
                BigInteger.valueOf(now),
                new Date(now - TimeUnit.DAYS.toMillis(1)),
                new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS)),
                CA_NAME,
                keyPair.getPublic());
        // Marked critical with the CA flag set, so verifiers accept the certificate as an issuer;
        // no path length limit is given.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        // keyCertSign and cRLSign let it sign certificates and revocation lists; digitalSignature
        // and keyEncipherment let the same key sign data and carry keys.
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        // The converter turns BouncyCastle's certificate holder into a standard JCA
        // X509Certificate.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    /**
     * Returns the certificate in PEM form, which the X.509 CertificateFactory reads back.
     */
    public static byte[] getCertificateAsBytes(X509Certificate certificate) throws IOException {
        StringWriter out = new StringWriter();
        JcaPEMWriter writer = new JcaPEMWriter(out);
        try {
            writer.writeObject(certificate);
        } finally {
            // The PEM writer buffers its output, so closing it flushes all text into the
            // StringWriter before it is read.
            writer.close();
        }
        // PEM is ASCII text, base64 between header lines, so US_ASCII encodes it one byte per
        // character.
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
