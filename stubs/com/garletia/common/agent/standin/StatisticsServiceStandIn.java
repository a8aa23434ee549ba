/*
 * Stand-in for the agent's statistics: every second it samples, for each paired server that is
 * up, the memory pools of this JVM (from the MXBeans) and the JMX collectors the console pushed to
 * that server (attributes of the platform MBeanServer).
 */
package com.garletia.common.agent.standin;

import com.garletia.common.agent.jmx.JmxCollectorInfo;
import com.garletia.common.agent.stats.StatisticsService;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * Statistics: "memory.pool.&lt;pool name&gt;" (used bytes of each pool), "memory.pool.Total"
 * (their sum) and, under the collector's id, each JMX collector's attribute as a number (with
 * trackDelta the change since its last sample), sampled every period rounded to whole seconds.
 * A series keeps the last MAX_SAMPLES samples, x being the time of the sample in milliseconds.
 * A server's statistics are dropped while it is down or unpaired, a collector's once it is
 * removed.
 */
public class StatisticsServiceStandIn implements StatisticsService {

    private static final String MEMORY_POOL = "memory.pool.";

    private static final String TOTAL = MEMORY_POOL + "Total";

    private static final int MAX_SAMPLES = 300;

    private final Log logger = LogFactory.getLog(getClass());

    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

    /**
     * server id -> statistic name -> samples; each server's map is guarded by itself
     */
    private final Map<String, Map<String, XYSeries>> statistics = new ConcurrentHashMap<String, Map<String, XYSeries>>();

    /**
     * server id + "/" + collector id -> last attribute value, for trackDelta; sampler thread only
     */
    private final Map<String, Long> lastValues = new HashMap<String, Long>();

    private ScheduledExecutorService timer;

    private long ticks;

    private AgentStandIn agent;

    private JmxServiceStandIn jmxService;

    public Set<String> list() {
        Map<String, XYSeries> series = getStatistics(agent.assertUp());
        synchronized (series) {
            return new TreeSet<String>(series.keySet());
        }
    }

    /**
     * The dataset holds one series, named after the statistic, or none for an unknown one.
     */
    public DefaultTableXYDataset getDataset(String provider, Map<String, String> params) {
        Map<String, XYSeries> series = getStatistics(agent.assertUp());
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        synchronized (series) {
            XYSeries s = series.get(provider);
            if (s != null) {
                try {
                    dataset.addSeries((XYSeries) s.clone());
                } catch (CloneNotSupportedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return dataset;
    }

    public Map<String, Long> getRecentValues(List<String> providers) {
        Map<String, XYSeries> series = getStatistics(agent.assertUp());
        Map<String, Long> values = new HashMap<String, Long>();
        synchronized (series) {
            for (String provider : providers) {
                XYSeries s = series.get(provider);
                if (s != null && s.getItemCount() > 0) {
                    values.put(provider, s.getY(s.getItemCount() - 1).longValue());
                }
            }
        }
        return values;
    }

    public void start() {
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "agent-statistics");
                t.setDaemon(true);
                return t;
            }
        });
        timer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    sample();
                } catch (RuntimeException e) {
                    logger.warn("Could not sample the statistics.", e);
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        timer.shutdownNow();
    }

    private void sample() {
        long now = System.currentTimeMillis();
        Set<String> servers = agent.getServersUp();
        for (String serverId : servers) {
            Map<String, JmxCollectorInfo> collectors = jmxService.getCollectors(serverId);
            Map<String, XYSeries> series = statistics.get(serverId);
            if (series == null) {
                series = new HashMap<String, XYSeries>();
                statistics.put(serverId, series);
            }
            synchronized (series) {
                long total = 0;
                for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                    long used = pool.getUsage().getUsed();
                    add(series, MEMORY_POOL + pool.getName(), now, used);
                    total += used;
                }
                add(series, TOTAL, now, total);

                for (String name : new TreeSet<String>(series.keySet())) {
                    if (!name.startsWith(MEMORY_POOL) && !collectors.containsKey(name)) {
                        series.remove(name);
                        lastValues.remove(serverId + "/" + name);
                    }
                }
                for (JmxCollectorInfo collector : collectors.values()) {
                    if (ticks % Math.max(1, Math.round(collector.getPeriod() / 1000d)) == 0) {
                        Long value = read(serverId, collector);
                        if (value != null) {
                            add(series, collector.getId(), now, value);
                        }
                    }
                }
            }
        }
        // a server that is down or unpaired loses its samples, as a stopped agent would
        statistics.keySet().retainAll(servers);
        ticks++;
    }

    /**
     * Returns the value to record, or null when there is none.
     */
    private Long read(String serverId, JmxCollectorInfo collector) {
        long value;
        try {
            Object attribute = mbeanServer.getAttribute(new ObjectName(collector.getObjectName()), collector.getAttribute());
            value = ((Number) attribute).longValue();
        } catch (Exception e) {
            logger.debug("Could not read the attribute of collector " + collector.getId(), e);
            return null;
        }
        if (!collector.isTrackDelta()) {
            return value;
        }
        Long last = lastValues.put(serverId + "/" + collector.getId(), value);
        return last != null ? value - last : null;
    }

    private static void add(Map<String, XYSeries> series, String name, long time, long value) {
        XYSeries s = series.get(name);
        if (s == null) {
            s = new XYSeries(name, true, false);
            s.setMaximumItemCount(MAX_SAMPLES);
            series.put(name, s);
        }
        s.add(time, value);
    }

    /**
     * The server's statistics, empty when it has not been sampled.
     */
    private Map<String, XYSeries> getStatistics(String serverId) {
        Map<String, XYSeries> series = serverId != null ? statistics.get(serverId) : null;
        return series != null ? series : new HashMap<String, XYSeries>();
    }

    public void setAgent(AgentStandIn agent) {
        this.agent = agent;
    }

    public void setJmxService(JmxServiceStandIn jmxService) {
        this.jmxService = jmxService;
    }
}
