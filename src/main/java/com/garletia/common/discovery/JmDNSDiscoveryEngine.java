/*
 * Discovers servers over multicast DNS and announces this one. afterPropertiesSet registers the
 * cache listener, opens the discovery and announcement JmDNS instances, and starts two non-daemon
 * scheduled threads. One thread polls every discoveryDelay ms for services of the configured type
 * and turns each into a ServerIdentifier; it fires added events for new servers and removed events
 * for those unseen longer than the validity threshold. The other thread periodically reopens the
 * discovery instances. announce and unannounce register or unregister, on every announcement
 * instance, a ServiceInfo built from a ServerIdentifier. destroy stops both threads and closes all
 * instances.
 */
package com.garletia.common.discovery;

import com.garletia.common.agent.discovery.DiscoveryEngine;
import com.garletia.common.agent.discovery.ServerIdentifier;
import com.garletia.common.agent.discovery.ServerMetadataFactory;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.springframework.beans.factory.DisposableBean;

public class JmDNSDiscoveryEngine extends AbstractListenerBasedDiscoveryEngine implements DisposableBean {
    /**
     * Passed to the base as the engine id, and used as the first part of every server id built by
     * createId.
     */
    public static final String DISCOVERY_ENGINE_ID = "jmdns";

    /**
     * TXT record keys; toString gives the key string used when reading and writing service
     * properties.
     */
    protected enum Properties {
        INSTANCE_ID("instanceId"),
        INSTANCE_NAME("instanceName"),
        TYPE("type"),
        AGENT_VERSION("agent-version"),
        PAIRED("paired"),
        PAIRABLE("pairable"),
        ;

        private final String id;

        private Properties(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    private final String serviceType;
    private final ServerMetadataFactory serverMetadataFactory;

    /**
     * Announcement instances: one per usable local IPv4 address, or a single default instance.
     * They are replaced under this object's lock.
     */
    private List<JmDNS> zeroconfsAnouncement = new LinkedList<JmDNS>();
    /**
     * Discovery instances, rebuilt by the refresher and read through a synchronized copy.
     */
    private List<JmDNS> zeroconfsDiscovery = new LinkedList<JmDNS>();

    /**
     * If this property is set to <code>true</code> the announcement is bound to localhost instead of every
     * network address. The default is false.
     */
    private static final String BIND_LOCALHOST_ANOUNCEMENT_PROPERTY_NAME = "jmdns.bind.localhost";
    /**
     * Boolean.valueOf is true only for the text true, in any case; an unset property gives false.
     */
    private final boolean bindLocalHostAnnoucement = Boolean.valueOf(System.getProperty(BIND_LOCALHOST_ANOUNCEMENT_PROPERTY_NAME));

    /**
     * Servers seen by recent polls, used only by the single discovery thread. Each sighting
     * replaces the entry, which keeps its discovery time current.
     */
    private final Set<ServerIdentifier> lastDiscovered = new HashSet<ServerIdentifier>();

    protected static final String DISCOVERY_THREAD_NAME = "JmDNS Discovery";

    /**
     * Fixed delay in ms between the end of one poll and the start of the next; it also sets the
     * refresher's timing.
     */
    private final long discoveryDelay;
    private static final long DEFAULT_DISCOVERY_DELAY = 1000;
    
    /**
     * Age in ms beyond which an unseen server is reported removed.
     */
    private long discoveryValidityThreshold;
    private static final long DEFAULT_DISCOVERY_VALIDITY_THRESHOLD = 60000;
    

    protected static final String REFRESH_CONFIGURATION_THREAD_NAME = "JmDNS configuration refresh";

    public JmDNSDiscoveryEngine(String serviceType) {
        this(serviceType, null, DEFAULT_DISCOVERY_DELAY, DEFAULT_DISCOVERY_VALIDITY_THRESHOLD);
    }

    public JmDNSDiscoveryEngine(String serviceType, ServerMetadataFactory serviceMetadataFactory) {
        this(serviceType, serviceMetadataFactory, DEFAULT_DISCOVERY_DELAY, DEFAULT_DISCOVERY_VALIDITY_THRESHOLD);
    }
    
    public JmDNSDiscoveryEngine(String serviceType, ServerMetadataFactory serviceMetadataFactory, long discoveryDelay, long discoveryValidityThreshold) {
        super(DISCOVERY_ENGINE_ID);

        this.serviceType = serviceType;
        this.serverMetadataFactory = serviceMetadataFactory;
        this.discoveryDelay = discoveryDelay;
        this.discoveryValidityThreshold = discoveryValidityThreshold;
    }

    protected final String getServiceType() {
        return serviceType;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Order matters: the cache listener is registered before polling starts, so the first
        // events fill the cache, and the instances exist before either thread reads them.
        super.afterPropertiesSet();
        refreshZeroconfsDiscovery();
        refreshZeroconfsAnouncement();
        startDiscovery();
        startRefresher();
    }

    private ScheduledExecutorService discoveryExecutor, refreshExecutor;

    protected final void startDiscovery() {
        // Non-daemon thread, so it keeps the JVM running until destroy shuts the executor down.
        discoveryExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

            public Thread newThread(Runnable r) {
                Thread discoveryThread = new Thread(r, DISCOVERY_THREAD_NAME);
                discoveryThread.setDaemon(false);
                return discoveryThread;
            }
        });

        // The first poll runs at once, and the fixed delay means a slow poll pushes the next one
        // back. Listener exceptions are caught in the fire methods; any other unchecked exception
        // from this task cancels its later runs.
        discoveryExecutor.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run() {
                // A set, so the same server reported by several instances collapses into one entry
                // when the identifiers are equal.
                Set<ServerIdentifier> discovered = new HashSet<ServerIdentifier>();
                for (JmDNS zeroconf : getZeroconfsDiscovery()) {
                    // Iterates a copy of the instance list, so a concurrent refresh does not
                    // change the list being walked.
                    ServiceInfo[] serviceInfos = zeroconf.list(getServiceType());
                    for (ServiceInfo serviceInfo : serviceInfos) {
                        discovered.add(createServerIdentifier(serviceInfo));
                    }
                }
                
                for (ServerIdentifier serverIdentifier : discovered) {
                    // A server seen again replaces the stored one, which refreshes its discoveryTime.
                    boolean seen = lastDiscovered.remove(serverIdentifier);
                    lastDiscovered.add(serverIdentifier);
                    if (!seen) {
                        // If it was not in, then is new
                        fireServerAdded(new DiscoveryEvent(JmDNSDiscoveryEngine.this, serverIdentifier));
                    }
                }
                
                // Runs after the update, so a server seen in this poll carries a fresh time and is
                // kept.
                Iterator<ServerIdentifier> serverIdentifierEntryIterator = lastDiscovered.iterator();
                while (serverIdentifierEntryIterator.hasNext()) {
                    ServerIdentifier serverIdentifier = serverIdentifierEntryIterator.next();
                    // Age is taken from the stored discoveryTime, the last poll that saw it. With
                    // the defaults, an entry older than 60000 ms is dropped and reported as
                    // removed.
                    if (hasNotBeenRecentlyAnnounced(serverIdentifier)) {
                        serverIdentifierEntryIterator.remove();
                        fireServerRemoved(new DiscoveryEvent(JmDNSDiscoveryEngine.this, serverIdentifier));
                    }
                }
            }
        }, 0, discoveryDelay, TimeUnit.MILLISECONDS);
    }

    protected final void startRefresher() {
        refreshExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

            public Thread newThread(Runnable r) {
                Thread refreshThread = new Thread(r, REFRESH_CONFIGURATION_THREAD_NAME);
                refreshThread.setDaemon(false);
                return refreshThread;
            }
        });
        // With the default 1000 ms delay, the first refresh comes at 500 ms and later ones every
        // 60000 ms, as the period is discoveryDelay times 60.
        refreshExecutor.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run() {
                try {
                    // Only IOException is caught and logged; the next scheduled run tries again.
                    refreshZeroconfsDiscovery();
                } catch (IOException e) {
                    if (log.isWarnEnabled()) {
                        log.warn("Failed to refresh zeroconf configuration", e);
                    }
                }
            }
        }, discoveryDelay / 2, discoveryDelay * 60L, TimeUnit.MILLISECONDS);
    }

    protected boolean hasNotBeenRecentlyAnnounced(ServerIdentifier serverIdentifier) {
        // Strict comparison: with the 60000 ms default, a server last seen at 10000 is kept at
        // 70000 and dropped at 70001.
        return System.currentTimeMillis() - serverIdentifier.getDiscoveryTime() > discoveryValidityThreshold;
    }

    protected final synchronized void refreshZeroconfsAnouncement() throws IOException {
        // The old instances are closed and cleared before new ones are made; if creation throws,
        // the list stays empty.
        shutdownZeroconfsAnouncement();
        zeroconfsAnouncement.addAll(createZeroconfsAnouncement());
    }

    protected List<JmDNS> createZeroconfsAnouncement() throws IOException {
        List<JmDNS> zeroconfs = new LinkedList<JmDNS>();
        if (bindLocalHostAnnoucement) {
            // A single instance on JmDNS's default address.
            zeroconfs.add(JmDNS.create());
        } else {
            // With no usable address the list is empty, and announce then registers nothing.
            for (InetAddress inetAddress : getAllInetAddresses()) {
                try {
                    zeroconfs.add(JmDNS.create(inetAddress));
                } catch (IOException e) {
                    // the instances already created are closed, not left behind
                    for (JmDNS zeroconf : zeroconfs) {
                        zeroconf.close();
                    }
                    throw e;
                }
            }
        }
        return zeroconfs;
    }

    protected final synchronized List<JmDNS> getZeroconfsAnouncement() {
        // Returns the live list rather than a copy, so callers iterate it outside this lock.
        return zeroconfsAnouncement;
    }

    protected final synchronized void refreshZeroconfsDiscovery() throws IOException {
        // Synchronized with getZeroconfsDiscovery, so the discovery thread never copies the list
        // in the middle of a refresh.
        shutdownZeroconfsDiscovery();
        zeroconfsDiscovery.addAll(createZeroconfsDiscovery());
    }

    protected List<JmDNS> createZeroconfsDiscovery() throws IOException {
        // One instance on the default address; addAll copies it into the mutable field, because
        // the singleton list itself cannot change.
        return Collections.singletonList(JmDNS.create());
    }

    /**
     * A copy, so the discovery thread can go through it while the refresher replaces the instances.
     */
    protected final synchronized List<JmDNS> getZeroconfsDiscovery() {
        return new LinkedList<JmDNS>(zeroconfsDiscovery);
    }


    protected List<InetAddress> getAllInetAddresses() throws SocketException {
        List<InetAddress> allInetAddresses = new LinkedList<InetAddress>();
        for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            for (Enumeration<InetAddress> inteAddresses = networkInterface.getInetAddresses(); inteAddresses.hasMoreElements();) {
                InetAddress inetAddress = inteAddresses.nextElement();
                // Keeps only IPv4 addresses that are neither wildcard, multicast nor loopback.
                if (inetAddress.isAnyLocalAddress()
                    || inetAddress.isMulticastAddress() || inetAddress.isLoopbackAddress()
                    || inetAddress instanceof Inet6Address)
                    continue;
                allInetAddresses.add(inetAddress);
            }
        }
        return allInetAddresses;
    }

    /**
     * Builds the identifier from the service's host, port and TXT properties. The discovery time
     * is set to now, which the poll loop uses to age the entry.
     */
    private ServerIdentifier createServerIdentifier(ServiceInfo serviceInfo) {
        ServerIdentifier serverIdentifier = new ServerIdentifier();
        serverIdentifier.setId(createId(serviceInfo));
        serverIdentifier.setType(serviceInfo.getPropertyString(Properties.TYPE.toString()));
        serverIdentifier.setAgentVersion(serviceInfo.getPropertyString(Properties.AGENT_VERSION.toString()));
        serverIdentifier.setHost(serviceInfo.getHostAddress());
        serverIdentifier.setPort(serviceInfo.getPort());
        serverIdentifier.setName(createDefaultServerName(serviceInfo));
        serverIdentifier.setDiscoveryTime(System.currentTimeMillis());
        
        Map<String, String> configuration = new HashMap<String, String>();
        // Every TXT property, including those read above, is also kept in the configuration map.
        Enumeration<String> propertyName = serviceInfo.getPropertyNames();
        while (propertyName.hasMoreElements()) {
            String name = propertyName.nextElement();
            configuration.put(name, serviceInfo.getPropertyString(name));
        }
        serverIdentifier.setConfiguration(configuration);
        return serverIdentifier;
    }

    protected String createId(ServiceInfo serviceInfo) {
        // With host address h and port 8080 the id is jmdns:h:8080, so each host and port pair
        // maps to one id.
        return String.format("%s:%s:%s", getId(), serviceInfo.getHostAddress(), serviceInfo.getPort());
    }

    protected String createDefaultServerName(ServiceInfo serviceInfo) {
        String serviceName = serviceInfo.getPropertyString(Properties.INSTANCE_NAME.toString());
        // Without an instanceName property, the name falls back to a fixed prefix followed by the
        // type property, host address and port.
        if (serviceName == null) {
            return "Mule-" + serviceInfo.getPropertyString(Properties.TYPE.toString()) + "@" + serviceInfo.getHostAddress() + ":" + serviceInfo.getPort();
        } else
            return serviceName;

    }

    public void announce(ServerIdentifier identifier) throws IOException {
        for (JmDNS zeroconf : getZeroconfsAnouncement()) {
            // A fresh ServiceInfo is built for each instance from the same identifier.
            zeroconf.registerService(createServiceInfo(identifier));
        }

    }

    public void unannounce(ServerIdentifier identifier) throws IOException {
        for (JmDNS zeroconf : getZeroconfsAnouncement()) {
            // Built with the same type, name and properties as in announce.
            zeroconf.unregisterService(createServiceInfo(identifier));
        }
    }

    protected ServiceInfo createServiceInfo(ServerIdentifier identifier) {
        // Later puts win: the id, name, pairable and paired keys replace same-named configuration
        // entries, and factory metadata, added last, overrides all of them.
        Hashtable<String, String> properties = new Hashtable<String, String>(identifier.getConfiguration());

        properties.put(Properties.INSTANCE_ID.toString(), identifier.getId());
        if (identifier.getName() != null) {
            properties.put(Properties.INSTANCE_NAME.toString(), identifier.getName());
        }
        properties.put(Properties.PAIRABLE.toString(), String.valueOf(identifier.isPairable()));
        properties.put(Properties.PAIRED.toString(), String.valueOf(identifier.isPaired()));

        if (serverMetadataFactory != null) {
            properties.putAll(serverMetadataFactory.createServerMetadata());
        }
        // The identifier's id becomes the service name.
        return ServiceInfo.create(getServiceType(), identifier.getId(), identifier.getPort(), -1, -1, properties);
    }

    public ServerMetadataFactory getServiceMetadataFactory() {
        return serverMetadataFactory;
    }

    private synchronized void shutdownZeroconfsAnouncement() {
        // A failed close is logged and the rest are still closed; the list is cleared either way.
        for (JmDNS zeroconf : getZeroconfsAnouncement()) {
            try { zeroconf.close(); } catch (IOException e) { log.warn(String.format("Exception while shutting down <%s>", zeroconf), e); }
        }
        zeroconfsAnouncement.clear();
    }
    
    private synchronized void shutdownZeroconfsDiscovery() {
        // Catches any Exception while closing, and iterates a copy of the list.
        for (JmDNS zeroconf : getZeroconfsDiscovery()) {
            try {
                zeroconf.close();
            } catch (Exception e) {
                if (log.isWarnEnabled()) {
                    log.warn(String.format("Exception while shutting down <%s>", zeroconf), e);
                }
            }
        }
        zeroconfsDiscovery.clear();
    }

    @Override
    public void destroy() {
        // The schedulers stop first, so no refresh reopens discovery instances after they are
        // closed; shutdownNow interrupts a run in progress without waiting for it.
        discoveryExecutor.shutdownNow();
        refreshExecutor.shutdownNow();
        shutdownZeroconfsAnouncement();
        shutdownZeroconfsDiscovery();
    }
}
