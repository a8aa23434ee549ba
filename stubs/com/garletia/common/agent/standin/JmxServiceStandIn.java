/*
 * Serves the domains, MBean names and attributes of the JVM running this code for whichever server
 * id the call is for, after assertUp checks that server is not stopped, whereas the agent runs
 * inside each managed server and reads that server's own MBeans; only the pushed collectors are
 * kept apart, in a map keyed by the server of the call, where getCollectors copies them out.
 */
package com.garletia.common.agent.standin;

import com.garletia.common.agent.jmx.JmxCollectorInfo;
import com.garletia.common.agent.jmx.JmxService;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Stand-in for the agent's JMX service: browses the platform MBeanServer of this JVM and keeps
 * the JMX collectors the console pushes, per server, for the statistics stand-in to sample.
 */
public class JmxServiceStandIn implements JmxService {

    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

    /**
     * server id -> collector id -> collector
     */
    private final Map<String, Map<String, JmxCollectorInfo>> collectors =
        new HashMap<String, Map<String, JmxCollectorInfo>>();

    private AgentStandIn agent;

    public List<String> getDomains() {
        agent.assertUp();
        List<String> domains = new ArrayList<String>(Arrays.asList(mbeanServer.getDomains()));
        Collections.sort(domains);
        return domains;
    }

    public Set<ObjectName> getMBeansForDomain(String domain) {
        agent.assertUp();
        return mbeanServer.queryNames(toObjectName(domain + ":*"), null);
    }

    /**
     * An attribute that cannot be read is left out.
     *
     * @throws IllegalArgumentException for a malformed or unknown name
     */
    public Map<String, String> getAttributes(String objectName) {
        agent.assertUp();
        ObjectName name = toObjectName(objectName);
        MBeanAttributeInfo[] infos;
        try {
            infos = mbeanServer.getMBeanInfo(name).getAttributes();
        } catch (JMException e) {
            throw new IllegalArgumentException("No MBean " + objectName + ".", e);
        }

        Map<String, String> attributes = new TreeMap<String, String>();
        for (MBeanAttributeInfo info : infos) {
            if (!info.isReadable()) {
                continue;
            }
            try {
                Object value = mbeanServer.getAttribute(name, info.getName());
                attributes.put(info.getName(), value instanceof Object[]
                    ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
            } catch (Exception e) {
                // not readable at the moment, e.g. unsupported by this JVM
            }
        }
        return attributes;
    }

    private static ObjectName toObjectName(String name) {
        try {
            return new ObjectName(name);
        } catch (JMException e) {
            throw new IllegalArgumentException("Not an MBean name: " + name + ".", e);
        }
    }

    public synchronized void setJmxCollectors(List<JmxCollectorInfo> list) {
        Map<String, JmxCollectorInfo> serverCollectors = new LinkedHashMap<String, JmxCollectorInfo>();
        for (JmxCollectorInfo c : list) {
            serverCollectors.put(c.getId(), c);
        }
        collectors.put(agent.assertUp(), serverCollectors);
    }

    public synchronized void setJmxCollector(JmxCollectorInfo collector) {
        getServerCollectors(agent.assertUp()).put(collector.getId(), collector);
    }

    public synchronized void deleteJmxCollector(String id) {
        getServerCollectors(agent.assertUp()).remove(id);
    }

    private Map<String, JmxCollectorInfo> getServerCollectors(String serverId) {
        Map<String, JmxCollectorInfo> serverCollectors = collectors.get(serverId);
        if (serverCollectors == null) {
            serverCollectors = new LinkedHashMap<String, JmxCollectorInfo>();
            collectors.put(serverId, serverCollectors);
        }
        return serverCollectors;
    }

    /**
     * A copy of the server's collectors by id, empty when it has none.
     */
    public synchronized Map<String, JmxCollectorInfo> getCollectors(String serverId) {
        Map<String, JmxCollectorInfo> serverCollectors = collectors.get(serverId);
        return serverCollectors != null
            ? new LinkedHashMap<String, JmxCollectorInfo>(serverCollectors)
            : new LinkedHashMap<String, JmxCollectorInfo>();
    }

    public void setAgent(AgentStandIn agent) {
        this.agent = agent;
    }
}
