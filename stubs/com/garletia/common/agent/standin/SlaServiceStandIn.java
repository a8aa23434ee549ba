/*
 * Stand-in for the agent's SLA service: it keeps each server's watches and checks them in this
 * JVM (memory pools from the MXBeans, the statistics the agent samples, JMX attributes on the
 * platform MBeanServer, the log records logged here). A tripped watch queues an AlertInfo with
 * the alert service stand-in.
 */
package com.garletia.common.agent.standin;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.log.LogRecord;
import com.garletia.common.agent.log.LogService;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.SLAService;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.stats.StatisticsService;
import com.garletia.common.remoting.RemoteContext;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.util.SecurityUtils;

/**
 * Watch types: "canned.alert.type.lowMemory" (threshold: used percent of "memory.pool", or of
 * the heap when unset), "canned.alert.type.stats" (threshold on "statName"), "JMX_ATTRIBUTE"
 * (threshold on "jmx.attribute" of the MBean "jmx.objectName") and "canned.alert.type.log"
 * ("regex" found in a new log record's message). A threshold is broken when the value is above
 * it, for low memory when it is reached. A watch that cannot run is refused when it is saved.
 * Watches are checked every "period" (one second unless the watch says), only on paired servers that are up.
 */
public class SlaServiceStandIn implements SLAService<SLA> {

    static final String LOW_MEMORY = "canned.alert.type.lowMemory";
    static final String STATS = "canned.alert.type.stats";
    static final String JMX_ATTRIBUTE = "JMX_ATTRIBUTE";
    static final String LOG = "canned.alert.type.log";

    private static final long DEFAULT_PERIOD_MS = 1000;

    private final Log logger = LogFactory.getLog(getClass());
    private final Map<String, Map<String, Watch>> watches = new ConcurrentHashMap<String, Map<String, Watch>>();
    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    private ScheduledExecutorService timer;
    private AgentStandIn agent;
    private AlertServiceStandIn alertService;
    private StatisticsService statisticsService;
    private LogService logService;

    public void saveOrUpdateWatch(WatchInfo<SLA> info) {
        String serverId = agent.assertUp();
        Watch watch = new Watch(info);
        watches.putIfAbsent(serverId, new ConcurrentHashMap<String, Watch>());
        watches.get(serverId).put(info.getId(), watch);
    }

    public void deleteWatch(String watchId) {
        Map<String, Watch> serverWatches = watches.get(agent.assertUp());
        if (serverWatches != null) {
            serverWatches.remove(watchId);
        }
    }

    /**
     * Returns the ids of the watches installed on the server.
     */
    public Set<String> getWatchIds(String serverId) {
        Map<String, Watch> serverWatches = watches.get(serverId);
        return serverWatches != null ? serverWatches.keySet() : Collections.<String>emptySet();
    }

    public void start() {
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "agent-sla-watches");
                t.setDaemon(true);
                return t;
            }
        });
        timer.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                checkWatches();
            }
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        timer.shutdownNow();
    }

    private void checkWatches() {
        // the console takes an agent's notice as the system, not as a signed-in user
        SecurityUtils.startDoPrivileged();
        try {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Map<String, Watch>> entry : watches.entrySet()) {
                RemoteContext.setServerId(entry.getKey());
                for (Watch watch : entry.getValue().values()) {
                    if (now >= watch.due) {
                        watch.due = now + watch.periodMs;
                        check(entry.getKey(), watch);
                    }
                }
            }
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    private void check(String serverId, Watch watch) {
        String source;
        if (!agent.getServersUp().contains(serverId)) {
            // a stopped or unpaired server checks nothing
            return;
        }
        try {
            source = watch.check();
        } catch (Exception e) {
            // a failing check counts as not tripped
            if (logger.isDebugEnabled()) {
                logger.debug("Could not check " + watch.info + " on " + serverId, e);
            }
            return;
        }
        if (source == null) {
            watch.tripped = false;
            return;
        }
        if (watch.tripped && watch.fireOnce) {
            return;
        }
        watch.tripped = true;
        AlertInfo alertInfo = new AlertInfo();
        alertInfo.setAlertType(watch.info.getWatchType());
        alertInfo.setSla(watch.info.getSLA());
        alertInfo.setSource(source);
        alertInfo.setTimestamp(System.currentTimeMillis());
        alertService.raise(serverId, alertInfo);
    }

    /**
     * A watch as installed: what it reads is resolved when it is saved.
     */
    private class Watch {
        final WatchInfo<SLA> info;
        final long periodMs;
        final boolean fireOnce;
        double threshold;
        MemoryPoolMXBean pool;
        String statName;
        ObjectName objectName;
        String attribute;
        Pattern regex;
        int logIndex;
        volatile long due;
        volatile boolean tripped;

        Watch(WatchInfo<SLA> info) {
            this.info = info;
            SLA sla = info.getSLA();
            Map<String, String> props = sla.getProperties();
            periodMs = info.getPeriodMs() != null ? info.getPeriodMs() : DEFAULT_PERIOD_MS;
            fireOnce = sla instanceof ThresholdSLA && ((ThresholdSLA) sla).isFireOnce();
            String type = info.getWatchType();
            if (LOG.equals(type)) {
                regex = Pattern.compile(required(props, "regex"));
                logIndex = logService.getLastLogRecords(Integer.MAX_VALUE).getLastIndex();
                return;
            }
            if (!(sla instanceof ThresholdSLA) || ((ThresholdSLA) sla).getThreshold() == null) {
                throw new IllegalArgumentException("Watch " + info + " has no threshold.");
            }
            threshold = Double.parseDouble(((ThresholdSLA) sla).getThreshold());
            if (LOW_MEMORY.equals(type)) {
                String poolName = props.get("memory.pool");
                if (poolName != null) {
                    for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans()) {
                        if (p.getName().equals(poolName)) {
                            pool = p;
                        }
                    }
                    if (pool == null) {
                        throw new IllegalArgumentException("No memory pool named " + poolName + ".");
                    }
                }
            } else if (STATS.equals(type)) {
                statName = required(props, "statName");
            } else if (JMX_ATTRIBUTE.equals(type)) {
                try {
                    objectName = new ObjectName(required(props, "jmx.objectName"));
                    attribute = required(props, "jmx.attribute");
                    if (!(mbeanServer.getAttribute(objectName, attribute) instanceof Number)) {
                        throw new IllegalArgumentException(attribute + " of " + objectName + " is not a number.");
                    }
                } catch (IllegalArgumentException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalArgumentException("Cannot read " + attribute + " of " + objectName + ": " + e, e);
                }
            } else {
                throw new IllegalArgumentException("Unknown watch type " + type + ".");
            }
        }

        /**
         * Returns what broke the SLA (the alert's source), or null while it holds.
         */
        String check() throws Exception {
            if (regex != null) {
                LogService.Result result = logService.getLastLogRecords(logIndex);
                logIndex = result.getLastIndex();
                for (LogRecord record : result.getRecords()) {
                    if (record.getMessage() != null && regex.matcher(record.getMessage()).find()) {
                        return record.getLogger();
                    }
                }
                return null;
            }
            if (statName != null) {
                Long value = statisticsService.getRecentValues(Collections.singletonList(statName)).get(statName);
                return value != null && value > threshold ? statName : null;
            }
            if (objectName != null) {
                double value = ((Number) mbeanServer.getAttribute(objectName, attribute)).doubleValue();
                return value > threshold ? objectName + "/" + attribute : null;
            }
            // Whichever server the watch belongs to, the usage is read from this JVM rather than
            // from the managed server; with no max the committed size is the base, so 80 used of
            // 100 committed reaches a threshold of 80.
            MemoryUsage usage = pool != null ? pool.getUsage() : ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            long max = usage.getMax() > 0 ? usage.getMax() : usage.getCommitted();
            return usage.getUsed() * 100.0 >= threshold * max ? (pool != null ? pool.getName() : "heap") : null;
        }
    }

    private static String required(Map<String, String> props, String key) {
        String value = props.get(key);
        if (value == null) {
            throw new IllegalArgumentException("The watch property " + key + " is missing.");
        }
        return value;
    }

    public void setAgent(AgentStandIn agent) {
        this.agent = agent;
    }

    public void setAlertService(AlertServiceStandIn alertService) {
        this.alertService = alertService;
    }

    public void setStatisticsService(StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    public void setLogService(LogService logService) {
        this.logService = logService;
    }
}
