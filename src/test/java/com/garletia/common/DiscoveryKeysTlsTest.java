/*
 * Tests start one console context through TestConsole for the class and close it afterwards. The
 * discovery test runs its own announcing and watching JmDNSDiscoveryEngine instances beside the
 * context's discoveryEngine bean, and records the watcher's callbacks in a list that await polls.
 * The key test checks that keyService's certificate, PEM form and key pair agree and survive a
 * second initialization. The TLS test connects tlsConfiguration's socket factory to a server
 * socket that demands a client certificate.
 */
package com.garletia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.common.agent.discovery.DiscoveryEngine;
import com.garletia.common.agent.discovery.DiscoveryEngine.DiscoveryEvent;
import com.garletia.common.agent.discovery.DiscoveryEngine.DiscoveryListener;
import com.garletia.common.agent.discovery.ServerIdentifier;
import com.garletia.common.discovery.JmDNSDiscoveryEngine;
import com.garletia.common.security.KeyPairUtils;
import com.garletia.common.security.KeyService;
import com.garletia.common.security.TlsConfiguration;
import com.garletia.console.TestConsole;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DiscoveryKeysTlsTest {

    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        context = TestConsole.start();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void announcedServerIsDiscoveredUntilItFallsSilent() throws Exception {
        // announce on the default address, where the engines discover, also without a network
        System.setProperty("jmdns.bind.localhost", "true");
        String type = "_console-agent._tcp.local.";
        JmDNSDiscoveryEngine announcer = new JmDNSDiscoveryEngine(type, null, 1000, 2000);
        JmDNSDiscoveryEngine watcher = new JmDNSDiscoveryEngine(type, null, 1000, 2000);
        // Cleared right after both constructors run and before either engine starts, so it is not
        // left set for later code in the JVM.
        System.clearProperty("jmdns.bind.localhost");
        announcer.afterPropertiesSet();
        watcher.afterPropertiesSet();
        // Written by the listener callbacks and read by await on the test thread, so a thread-safe
        // list is used.
        List<String> events = new CopyOnWriteArrayList<String>();
        DiscoveryListener listener = new DiscoveryListener() {
            public void serverAdded(DiscoveryEvent event) {
                events.add("added " + event.getServerIdentifier().getName());
            }

            public void serverRemoved(DiscoveryEvent event) {
                events.add("removed " + event.getServerIdentifier().getName());
            }
        };
        watcher.addDiscoveryListener(listener);
        try {
            // Adding the same listener a second time must throw IllegalArgumentException; reaching
            // fail means it did not.
            watcher.addDiscoveryListener(listener);
            fail("a listener was added twice");
        } catch (IllegalArgumentException expected) {
        }
        try {
            ServerIdentifier free = identifier("free", 7101, "false");
            announcer.announce(free);
            announcer.announce(identifier("taken", 7102, "true"));
            // Discovery arrives asynchronously, so the test polls; both servers must be reported
            // as added, in any order.
            await(() -> events.containsAll(Arrays.asList("added free", "added taken")));

            // a paired server is reported but not kept
            List<ServerIdentifier> discovered = watcher.getDiscovered();
            // Only the server announced with paired false is kept, although the paired one was
            // reported as added too.
            assertEquals(1, discovered.size());
            String id = discovered.get(0).getId();
            assertEquals("free", discovered.get(0).getName());
            assertSame(discovered.get(0), watcher.getDiscovered(id));
            DiscoveryEngine console = (DiscoveryEngine) context.getBean("discoveryEngine");
            // The console's own engine in the context sees the same announcement, looked up by the
            // id the watcher reported.
            await(() -> console.getDiscovered(id) != null);

            // still announced past the validity threshold: kept
            Thread.sleep(3000);
            assertFalse(events.toString(), events.contains("removed free"));

            announcer.unannounce(free);
            await(() -> events.contains("removed free"));
            assertNull(watcher.getDiscovered(id));
        } finally {
            // Runs even when an assertion fails, so neither engine keeps announcing or watching
            // into later tests.
            announcer.destroy();
            watcher.destroy();
        }
    }

    private static ServerIdentifier identifier(String name, int port, String paired) {
        ServerIdentifier identifier = new ServerIdentifier();
        identifier.setId(name);
        identifier.setName(name);
        identifier.setPort(port);
        // The paired flag is stored as the string true or false in the identifier's configuration
        // map.
        identifier.getConfiguration().put("paired", paired);
        return identifier;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks first and sleeps 200 ms only after a false result, so a condition that is already
        // true returns at once; after 20 s without success assertTrue fails the test.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(200)) {
            assertTrue("waited 20 s", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void keyPairIsCreatedOnceAndBelongsTogether() throws Exception {
        KeyService keys = (KeyService) context.getBean("keyService");
        X509Certificate certificate = (X509Certificate) keys.getCertificate();
        // The PEM bytes must parse back into a certificate equal to the one keyService returns
        // directly.
        assertEquals(certificate, CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(keys.getPEMCertificate())));
        assertEquals(keys.getPublicKey(), certificate.getPublicKey());
        // Equal RSA moduli show that the public and private key belong to one pair.
        assertEquals(((RSAKey) keys.getPublicKey()).getModulus(), ((RSAKey) keys.getPrivateKey()).getModulus());
        certificate.verify(keys.getPublicKey());
        // getBasicConstraints returns -1 for a certificate that is not a CA, so 0 or more requires
        // a CA certificate.
        assertTrue(certificate.getBasicConstraints() >= 0);

        // what a later start does on the same repository
        keys.initializeKeyPair();
        assertEquals(certificate, keys.getCertificate());
        // Installing another key pair once one exists must throw; a RuntimeException of any kind
        // counts.
        try {
            keys.installKey(KeyPairUtils.generateKeyPair());
            fail("a second key was installed");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void socketFactoryConnectsWithTheConsoleCertificate() throws Exception {
        KeyService keys = (KeyService) context.getBean("keyService");
        TlsConfiguration tls = (TlsConfiguration) context.getBean("tlsConfiguration");
        // the server's key and trust are the console's certificate, so each side trusts the other
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null);
        store.setKeyEntry("server", keys.getPrivateKey(), "pw".toCharArray(), new Certificate[] {keys.getCertificate()});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "pw".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory()
            .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Demanding a client certificate makes the handshake fail unless the factory's socket
        // presents one that the store trusts.
        server.setNeedClientAuth(true);
        // Accepts on its own thread, since accept blocks while the test thread connects; reading
        // one byte completes the handshake, and the first peer certificate is the one the client
        // presented.
        FutureTask<Certificate> peer = new FutureTask<Certificate>(() -> {
            try (SSLSocket accepted = (SSLSocket) server.accept()) {
                accepted.setSoTimeout(10000);
                accepted.getInputStream().read();
                return accepted.getSession().getPeerCertificates()[0];
            }
        });
        new Thread(peer).start();
        ProtocolSocketFactory factory = tls.getSocketFactory();
        try (Socket socket = factory.createSocket("127.0.0.1", server.getLocalPort())) {
            // Writing one byte drives the client handshake and gives the server's read something
            // to return.
            socket.getOutputStream().write(1);
        } finally {
            server.close();
        }
        // Waits at most 10 s for the accepting thread; the certificate it saw must be the console
        // certificate.
        assertEquals(keys.getCertificate(), peer.get(10, TimeUnit.SECONDS));
        assertSame(factory, tls.getSocketFactory());
    }
}
