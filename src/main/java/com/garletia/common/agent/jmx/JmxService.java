package com.garletia.common.agent.jmx;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

/**
 * The agent's JMX browser and collectors on the server chosen by RemoteContext.
 */
public interface JmxService {

    List<String> getDomains();

    Set<ObjectName> getMBeansForDomain(String domain);

    /**
     * Returns each readable attribute of the MBean by name, with its value as text.
     */
    Map<String, String> getAttributes(String objectName);

    /**
     * Replaces all collectors of the server with the given ones.
     */
    void setJmxCollectors(List<JmxCollectorInfo> collectors);

    /**
     * Adds the collector, or replaces the one with the same id.
     */
    void setJmxCollector(JmxCollectorInfo collector);

    void deleteJmxCollector(String id);
}
