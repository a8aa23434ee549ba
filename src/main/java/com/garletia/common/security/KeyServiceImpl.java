/*
 * Stores one RSA key pair and one X.509 certificate as binary properties in a JCR repository,
 * under a root child node named "enncryptionService" with the child nodes "keyPair" and
 * "certificate". initializeKeyPair generates both and stores them in one transaction, unless
 * certificate data is already present. The install methods refuse to overwrite stored values. The
 * getters read the stored bytes back through getData and decode them with the standard X.509
 * certificate factory or RSA key factory. The JcrTemplate must be set before any call.
 */
package com.garletia.common.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

/**
 * Provide access to the private key and associated certificate
 */
public class KeyServiceImpl implements KeyService {

    /**
     * getPrivateKey decodes this property as PKCS#8 bytes and getPublicKey decodes PUBLIC_KEY as
     * X.509 SubjectPublicKeyInfo bytes, so whatever is written under these names must use those
     * encodings.
     */
    protected static final String PRIVATE_KEY = "privateKey";

    protected static final String PUBLIC_KEY = "publicKey";

    /**
     * Holds the bytes produced by KeyPairUtils.getCertificateAsBytes; getCertificate parses them
     * with an X.509 CertificateFactory, which accepts both DER and Base64 PEM input.
     */
    private static final String CERTIFICATE_DATA = "data";

    /**
     * Injected through setJcrTemplate; every public method dereferences it, so calls made before
     * injection fail with a NullPointerException.
     */
    private JcrTemplate jcrTemplate;

    /**
     * initialize the private key, public key and ca certificates used by Galaxy server.
     *
     * @throws Exception
     * @see KeyPairUtils#generateKeyPair()
     * @see KeyPairUtils#generateCACert(KeyPair)
     */
    public void initializeKeyPair() throws Exception {
        JcrUtil.doInTransaction(jcrTemplate.getSessionFactory(), new JcrCallback() {
            public Object doInJcr(final Session session) throws IOException, RepositoryException {
                try {
                    final Node encryptionService = JcrUtil.getOrCreate(session.getRootNode(), "enncryptionService");
                    final Node certNode = JcrUtil.getOrCreate(encryptionService, "certificate");
                    // Stored certificate data is the only marker of earlier initialization. If a
                    // repository has a stored private key but no certificate, installKey throws
                    // and initialization fails.
                    if (certNode.hasProperty(CERTIFICATE_DATA)) {
                        return null;
                    }
                    KeyPair keypair = KeyPairUtils.generateKeyPair();
                    // The key is stored before the certificate is generated from the same pair, so
                    // the certificate always describes the stored key.
                    installKey(keypair);
                    final X509Certificate cert = KeyPairUtils.generateCACert(keypair);
                    installCertificate(cert);
                    // Persists the changes made in this transaction; it is reached only when no
                    // certificate existed.
                    session.save();
                } catch (Exception e) {
                    // Wraps every failure, including checked security exceptions from key
                    // generation, as unchecked because doInJcr may only throw IOException and
                    // RepositoryException.
                    throw new RuntimeException(e);
                }

                return null;
            }

        });
    }

    public void installKey(final KeyPair keyPair) {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws IOException, RepositoryException {
                final Node encryptionService = JcrUtil.getOrCreate(session.getRootNode(), "enncryptionService");
                final Node keyPairNode = JcrUtil.getOrCreate(encryptionService, "keyPair");
                // Only the private key property is checked, so a node that holds just a public key
                // is overwritten.
                if (keyPairNode.hasProperty(PRIVATE_KEY)) {
                    throw new RuntimeException("Key Pair already exists!");
                }
                keyPairNode.setProperty(PRIVATE_KEY, new ByteArrayInputStream(keyPair.getPrivate().getEncoded()));
                keyPairNode.setProperty(PUBLIC_KEY, new ByteArrayInputStream(keyPair.getPublic().getEncoded()));

                return null;
            }

        });
    }
    
    /**
     * Returns the stored bytes unparsed, whatever encoding KeyPairUtils wrote.
     */
    public byte[] getPEMCertificate() {
        return getData("certificate", CERTIFICATE_DATA);
    }

    public Certificate getCertificate() {
        final byte[] data = getData("certificate", CERTIFICATE_DATA);
        try {
            // A new factory is created on each call; parse failures arrive as
            // GeneralSecurityException and are rethrown unchecked.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return certificateFactory.generateCertificate(new ByteArrayInputStream(data));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public void installCertificate(final X509Certificate cert) {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws IOException, RepositoryException {
                final Node encryptionService = JcrUtil.getOrCreate(session.getRootNode(), "enncryptionService");
                final Node certNode = JcrUtil.getOrCreate(encryptionService, "certificate");
                if (certNode.hasProperty(CERTIFICATE_DATA)) {
                    throw new RuntimeException("Key Pair already exists!");
                }
                certNode.setProperty(CERTIFICATE_DATA, new ByteArrayInputStream(KeyPairUtils.getCertificateAsBytes(cert)));

                return null;
            }

        });
    }

    public PublicKey getPublicKey() {
        final byte[] data = getData("keyPair", PUBLIC_KEY);
        try {
            // Assumes the stored pair is RSA, so a key of another algorithm fails to decode here.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(data));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public PrivateKey getPrivateKey() {
        final byte[] data = getData("keyPair", PRIVATE_KEY);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(data));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads one binary property of an "enncryptionService" child node into a byte array. Because
     * getOrCreate is used, a read before initialization creates the empty nodes, and getProperty
     * then throws PathNotFoundException for the missing property.
     */
    private byte[] getData(final String node, final String attribute) {
        return (byte[]) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws IOException, RepositoryException {
                final Node encryptionService = JcrUtil.getOrCreate(session.getRootNode(), "enncryptionService");
                final Node keyPairNode = JcrUtil.getOrCreate(encryptionService, node);

                final InputStream stream = keyPairNode.getProperty(attribute).getStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    IOUtils.copy(stream, out);
                } finally {
                    // Closes the stream even when the copy fails.
                    stream.close();
                }
                return out.toByteArray();
            }

        });
    }

    public void setJcrTemplate(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

}
