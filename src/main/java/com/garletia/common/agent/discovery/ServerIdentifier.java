/*
 * A plain serializable bean describing one server found on the network, filled through setters and
 * handed to discovery listeners inside DiscoveryEvent. Only the id takes part in equals and
 * hashCode, so a set or map keyed by identifiers keeps one entry per server even when host, port
 * or configuration change between announcements. The two pairing flags are not stored fields; they
 * are read fresh from the configuration map on each call, so editing or replacing that map changes
 * them at once.
 */
package com.garletia.common.agent.discovery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A discovered server: where its agent listens and what it announced. Two identifiers are equal
 * when their ids are. Whether the server is paired or pairable is read from the announced
 * configuration, under the keys "paired" and "pairable".
 */
public class ServerIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String PAIRED = "paired";
    private static final String PAIRABLE = "pairable";

    private String id;
    private String type;
    private String agentVersion;
    private String host;
    private int port;
    private String name;
    private long discoveryTime;
    /**
     * Starts as an empty map rather than null so isPaired and isPairable can be called before any
     * setter runs; a null given to setConfiguration makes both of them throw NullPointerException.
     */
    private Map<String, String> configuration = new HashMap<String, String>();

    public ServerIdentifier() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getDiscoveryTime() {
        return discoveryTime;
    }

    public void setDiscoveryTime(long discoveryTime) {
        this.discoveryTime = discoveryTime;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        // Keeps the caller's map itself, so later changes the caller makes to it show up in the
        // flags.
        this.configuration = configuration;
    }

    public boolean isPaired() {
        // parseBoolean is true only for "true" in any letter case; a missing key gives null and so
        // false, and so do "yes" or "1".
        return Boolean.parseBoolean(configuration.get(PAIRED));
    }

    public boolean isPairable() {
        return Boolean.parseBoolean(configuration.get(PAIRABLE));
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ServerIdentifier)) {
            return false;
        }
        String otherId = ((ServerIdentifier) object).id;
        // Two identifiers that both have a null id are equal; a subclass instance can equal a
        // plain one because instanceof is used.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps hashCode consistent with equals for identifiers
        // without an id.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "ServerIdentifier[" + id + ", " + name + "]";
    }
}
