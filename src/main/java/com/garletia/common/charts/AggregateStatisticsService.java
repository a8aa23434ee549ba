/*
 * Combines one chart's statistics across every server in a chart definition's destination group.
 * Both public paths look up the ChartDefinition, list the servers, run one task per server on the
 * injected executor and block on a CountDownLatch until every task has counted down. Each task
 * sets the RemoteContext server id inside a JCR transaction before calling the shared
 * StatisticsService, so the data it reads belongs to that server. Results go into synchronized
 * lists shared between the tasks and the waiting thread, and are then summed and optionally
 * divided by a configured denominator.
 */
package com.garletia.common.charts;

import com.garletia.common.agent.stats.StatisticsService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.server.ServerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

public class AggregateStatisticsService {
    private final Log logger = LogFactory.getLog(getClass());
    
    private StatisticsService statisticsService;
    private ServerManager serverManager;
    private ChartService chartService;
    private Executor executor;
    private SessionFactory sessionFactory;

    public DefaultTableXYDataset getDataset(String chartId, String providerName, Map<String,String> properties) throws NotFoundException {
        ChartDefinition c = chartService.get(chartId);
        
        // Stays null when the destination is not a group, and is passed to the server lookup
        // unchanged.
        String serverGroupId = null;
        if (c.getServerTypeDestination().isGroup()) {
            serverGroupId = c.getServerTypeDestination().getId();
        }
        
        final DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        
        // Auto-sorted with duplicate x values disallowed, which DefaultTableXYDataset requires of
        // its series.
        XYSeries aggregate = new XYSeries("Aggregate", true, false);
        
        // Synchronized because executor threads add to it concurrently.
        final List<XYSeries> serverSeries = Collections.synchronizedList(new ArrayList<XYSeries>());
        
        List<? extends AbstractServer> servers;
        try {
            servers = serverManager.getServersForGroup(serverGroupId, 0, -1, null).getData();
        } catch (QueryException e) {
            // Query, access and not-found failures yield an empty dataset; only a
            // RegistryException is rethrown, wrapped as unchecked.
            return dataset;
        } catch (AccessException e) {
            return dataset;
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } catch (NotFoundException e) {
            return dataset;
        }
        
        // One count per server, released in each task's finally block so the wait ends even when a
        // task fails; with no servers the count is zero and await returns at once.
        final CountDownLatch latch = new CountDownLatch(servers.size());
        
        for (final AbstractServer s : servers) {
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        collectData(s, providerName, properties, serverSeries);
                    } catch (RepositoryException e) {
                        logger.info("Could not collect data for server " + s.getName(), e);
                    } catch (IOException e) {
                        logger.info("Could not collect data for server "  + s.getName(), e);
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        
        try {
            // Waits for every task. An interrupt ends the wait early, and aggregation uses
            // whatever series have arrived; the interrupt stays set for the caller.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        // Series can differ in length, so the aggregate spans the longest one.
        int maxLength = 0;
        for (XYSeries s : serverSeries) {
            if (s.getItemCount() > maxLength) {
                maxLength = s.getItemCount();
            }
        }
        
        double denominator = getDenominator(c, servers.size());
        
        // The x values become plain indices 0..maxLength-1; the servers' own x values are not
        // carried over.
        for (int i = 0; i < maxLength; i++) {
            double value = 0;
            for (XYSeries s : serverSeries) {
                // Series are right-aligned so their latest points coincide: with maxLength 5 and a
                // 3-item series, offset is 2, so i = 2..4 read items 0..2 and i = 0 and 1 get
                // nothing from it.
                int offset = maxLength - s.getItemCount();
                if (i >= offset) {
                    value = value + s.getY(i - offset).doubleValue();
                }
            }
            
            // Double.MIN_VALUE is the sentinel from getDenominator meaning no averaging key is
            // configured, so the sum is used as is.
            if (denominator != Double.MIN_VALUE) {
                value = value / denominator;
            }
            
            aggregate.add(i, value);
        }
        
        dataset.addSeries(aggregate);
        
        return dataset;
    }
    
    /**
     * Later keys override earlier ones: "average.constant" sets a fixed divisor,
     * "average.server.count" = "true" replaces it with the server count, and
     * "average.server.count.multiply" replaces both with that factor times the count, e.g. "0.5"
     * with 4 servers gives 2.0. A value that is not a number makes Double.valueOf throw
     * NumberFormatException.
     */
    private double getDenominator(ChartDefinition chartDefinition, long serverCount) {
        double denominator = Double.MIN_VALUE;
        String constantStr = chartDefinition.getConfiguration().get("average.constant");
        if (constantStr != null) {
            denominator = Double.valueOf(constantStr);
        } 
        if ("true".equals(chartDefinition.getConfiguration().get("average.server.count"))) {
            denominator = serverCount;
        }
        constantStr = chartDefinition.getConfiguration().get("average.server.count.multiply");
        if (constantStr != null) {
            denominator = Double.valueOf(constantStr) * serverCount;
        }
        return denominator;
    }
    
    private void collectData(final AbstractServer server, final String chart, final Map<String, String> properties, final List<XYSeries> serverSeries) throws RepositoryException, IOException {
        JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                // Must precede the statistics call, which reads data for the server set here.
                RemoteContext.setServerId(server.getId());
                
                DefaultTableXYDataset serverDataset = statisticsService.getDataset(chart, properties);
                
                // Only the first series of each server's dataset is kept; a server with no series
                // adds nothing to the aggregate.
                if (serverDataset.getSeriesCount() > 0) {
                    serverSeries.add(serverDataset.getSeries(0));
                }
                
                return null;
            }
        });        
    }
    
    private void addLastValue(final AbstractServer server, final String chart, final List<Long> stats) throws RepositoryException, IOException {
        JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {

            public Object doInJcr(Session session) throws IOException, RepositoryException {
                RemoteContext.setServerId(server.getId());

                // Asks for the single chart's latest value; an empty result map adds nothing for
                // this server.
                Map<String, Long> values = statisticsService.getRecentValues(Arrays.asList(chart));
                if (values.size() > 0) {
                    stats.add(values.get(chart));
                } 
                
                return null;
            }
        });
    }
    
    /**
     * Runs getRecentValue once per name, one after another, so repeated names produce one key.
     */
    public Map<String, Long> getRecentValues(List<String> charts) throws NotFoundException {
        Map<String, Long> stats = new HashMap<String, Long>();
        
        for (String s : charts) {
            stats.put(s, getRecentValue(s));
        }
        
        return stats;
    }
    
    /**
     * Returns -1 when the server list cannot be obtained for query, access or not-found reasons,
     * and the truncated total otherwise. The per-server value is read for the definition's metric,
     * not for the chart id passed in.
     */
    public long getRecentValue(final String chart) throws NotFoundException {
        final ChartDefinition c = chartService.get(chart);
        
        String serverGroupId = null;
        if (c.getServerTypeDestination().isGroup()) {
            serverGroupId = c.getServerTypeDestination().getId();
        }
        
        List<? extends AbstractServer> servers;
        try {
            servers = serverManager.getServersForGroup(serverGroupId, 0, -1, null).getData();
        } catch (QueryException e) {
            return -1;
        } catch (AccessException e) {
            return -1;
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } catch (NotFoundException e) {
            return -1;
        }
        
        final List<Long> stats = Collections.synchronizedList(new ArrayList<Long>());
        
        CountDownLatch latch = new CountDownLatch(servers.size());
        
        for (final AbstractServer s : servers) {
            // Only servers reported up get a task, but the denominator below still counts every
            // server in the group: with 4 servers, 3 of them up returning 10, 20 and 30, and
            // "average.server.count" set, the result is 60 / 4 = 15.
            if (serverManager.isServerUp(s.getId())) {
                executor.execute(new Runnable() {
                    public void run() {
                        try {
                            addLastValue(s, c.getMetric(), stats);
                        } catch (RepositoryException e) {
                            logger.info("Could not collect data for server " + s.getName(), e);
                        } catch (IOException e) {
                            logger.info("Could not collect data for server "  + s.getName(), e);
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            } else {
                // servers that are down contribute nothing but must still release the latch
                latch.countDown();
            }
        }
        
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        double total = 0;
        for (Long s : stats) {
            total = total + s;
        }
        
        double denominator = getDenominator(c, servers.size());
        
        if (denominator != Double.MIN_VALUE) {
            total = total / denominator;
        }
        
        // The cast truncates toward zero, so an average of 15.9 becomes 15.
        return (long) total;
    }

    /**
     * All five collaborators are injected through these setters and must be set before either
     * public query runs.
     */
    public void setStatisticsService(StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public void setChartService(ChartService chartService) {
        this.chartService = chartService;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
