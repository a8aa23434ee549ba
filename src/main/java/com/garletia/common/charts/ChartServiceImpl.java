/*
 * Stores chart definitions as persisted objects under the "chartDefinitions" node and keeps JMX
 * collectors on managed servers matched to those definitions. Server health, unregistration and
 * group membership events push or remove collector settings. Save and delete schedule the same
 * work on an executor, inside a JCR transaction, for JMX attribute charts. Reads build XPath
 * queries on destination id ('all', a group or a server), user and portlet, then attach a recent
 * value from the statistics services. RemoteContext's server id is set before each jmxService or
 * statisticsService call. Default charts are created once per user and tracked by a user property.
 */
package com.garletia.common.charts;

import com.garletia.common.agent.jmx.JmxCollectorInfo;
import com.garletia.common.agent.jmx.JmxService;
import com.garletia.common.agent.stats.StatisticsService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.server.GroupMembershipEvent;
import com.garletia.common.server.ServerHealthEvent;
import com.garletia.common.server.ServerManager;
import com.garletia.common.server.ServerUnregisteredEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springmodules.jcr.JcrCallback;

@BindToEvents( {"com.garletia.common.server.ServerHealthEvent", 
                "com.garletia.common.server.ServerUnregisteredEvent", 
                "com.garletia.common.server.GroupMembershipEvent"})
public class ChartServiceImpl extends AbstractReflectionDao<ChartDefinition> implements ChartService {

    // User property key that intializeDefaultCharts sets to "true" and areChartsInitialized reads.
    private static final String CHARTS_INITIALIZED = "charts.initialized";
    private final Log logger = LogFactory.getLog(getClass());
    private StatisticsService statisticsService;
    private UserManager userManager;
    // Templates cloned for each user by intializeDefaultCharts; initialize adds one JVM memory
    // chart only if the setter left this empty.
    protected List<ChartDefinition> defaultChartTypes = new ArrayList<ChartDefinition>();
    private JmxService jmxService;
    // Runs chart-to-server synchronization so that save and delete return without waiting on
    // remote calls.
    private Executor executor;
    private ServerManager<? extends AbstractServer> serverManager;
    private AggregateStatisticsService aggregateStatisticsService;

    public ChartServiceImpl() throws Exception {
        // The node name "chartDefinitions" is the same name every XPath query in this class starts
        // from.
        super(ChartDefinition.class, "chartDefinitions", true);
    }

    // Only charts aimed directly at this server id are removed, not group or 'all' charts. Each
    // delete still schedules a collector removal for JMX charts, and a failure there is only
    // logged.
    @OnEvent
    public void onServerUnregisteredEvent(ServerUnregisteredEvent event) {
        List<ChartDefinition> charts = getChartsForServer(event.getServerId());
        for (ChartDefinition d : charts) {
            delete(d.getId());
        }
    }
    
    // A group change can alter which group charts apply, so the server gets its whole collector
    // list again.
    @OnEvent
    public void onGroupChange(GroupMembershipEvent event) {
        updateChartsForServer(event.getServerId());
    }
    
    
    @OnEvent
    public void onServerHealthEvent(ServerHealthEvent event) {
        // Down events do nothing; only a server reported up gets its collectors pushed again.
        if (!event.isUp()) {
            return;
        }
        updateChartsForServer(event.getServerId());
    }

    // Gathers the JMX charts aimed at the server, at any of its groups or at 'all', and sends them
    // in one call. The call is skipped when the list is empty.
    private void updateChartsForServer(String serverId) {
        List<ChartDefinition> charts = getJMXChartsForServerAndAll(serverId);
        List<JmxCollectorInfo> collectors = new ArrayList<JmxCollectorInfo>();
        for (ChartDefinition d : charts) {
            collectors.add(toCollectorInfo(d));
        }
        if (collectors.size() > 0) {
            RemoteContext.setServerId(serverId);
            jmxService.setJmxCollectors(collectors);        
        }
    }

    // The chart id is reused as the collector id, which lets updateChartForServer delete a
    // collector by chart id. Long.valueOf throws NumberFormatException if "jmx.period" is absent
    // or not numeric. A missing "jmx.trackDelta" gives false.
    private JmxCollectorInfo toCollectorInfo(ChartDefinition d) {
        JmxCollectorInfo info = new JmxCollectorInfo();
        info.setId(d.getId());
        Map<String, String> config = d.getConfiguration();
        info.setObjectName(config.get("jmx.object.name"));
        info.setAttribute(config.get("jmx.attribute"));
        info.setPeriod(Long.valueOf(config.get("jmx.period")));
        info.setTrackDelta(BooleanUtils.toBoolean(config.get("jmx.trackDelta")));
        return info;
    }

    // Escapes single quotes for use inside a quoted query string literal
    private static String escapeQueryValue(String value) {
        // Example: O'Brien becomes O''Brien, so the value cannot close the quoted literal. Null
        // stays null and is concatenated as the text "null".
        return value == null ? null : value.replace("'", "''");
    }

    // Exact match on the destination id, so charts aimed at 'all' or at a group are not returned.
    private List<ChartDefinition> getChartsForServer(String serverId) {
        return doQuery("//chartDefinitions/*" +
                "[serverTypeDestination/@id ='" + escapeQueryValue(serverId) + "']");
    }
    
    // An unknown server yields an empty list, so updateChartsForServer pushes nothing. Access and
    // registry failures are rethrown unchecked to the event handler.
    private List<ChartDefinition> getJMXChartsForServerAndAll(String serverId) {
        AbstractServer server;
        try {
            server = serverManager.getServer(serverId);
        } catch (AccessException e) {
            throw new RuntimeException(e);
        } catch (NotFoundException e) {
            // fine, no charts for unexisting server
            return Collections.emptyList();
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        }
        
        
        List<ServerGroup> groups = server.getGroups();
        StringBuilder groupQuery = new StringBuilder();
        // For groups g1 and g2 this appends " or serverTypeDestination/@id = 'g1' or
        // serverTypeDestination/@id = 'g2'" to the destination test.
        for (ServerGroup g : groups) {
            groupQuery.append(" or serverTypeDestination/@id = '").append(escapeQueryValue(g.getId())).append("'");
        }
        return doQuery("//chartDefinitions/*" +
                "[(serverTypeDestination/@id = 'all' " + 
                groupQuery.toString() + 
                "or serverTypeDestination/@id ='" + escapeQueryValue(serverId) + "') and @type = 'JMX_ATTRIBUTE_CHART']");
    }

    // The chart is loaded before super.delete removes it, so the async task still has its type,
    // destination and id. A missing id skips synchronization and still calls super.delete.
    @Override
    public void delete(String id) {
        try {
            ChartDefinition chart = get(id);
            updateChartAsync(chart, true);
        } catch (NotFoundException e) {
            // fine, nothing to synchronize for a missing chart
        }
        super.delete(id);
    }
    
    @Override
    public void save(ChartDefinition t) throws DuplicateItemException, NotFoundException {
        // Persisting comes first so a failed save throws before any server is changed.
        super.save(t);
        updateChartAsync(t, false);
    }

    private void updateChartAsync(final ChartDefinition t, final boolean delete) {
        // Only JMX attribute charts have server-side collectors, so every other type returns
        // before anything is scheduled.
        if (!t.getType().equals(ChartDefinitionTypes.JMX_ATTRIBUTE_CHART.getId())) {
            return;
        }
        this.executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The remote update runs inside a JCR transaction on a session from this DAO's
                    // session factory. Any exception is logged and never reaches the caller of
                    // save or delete.
                    JcrUtil.doInTransaction(getSessionFactory(), new JcrCallback() {
                        public Object doInJcr(Session session) throws IOException, RepositoryException {
                            updateChart(t, delete);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    logger.warn("Could not synchronize chart information with servers for chart " + t.getName(), e);
                }
            }
        });
    }

    
    
    private void updateChart(ChartDefinition t, boolean delete) {
        try {
            // Privileged mode lets the server lookups run on the executor thread without a current
            // user. The finally block ends it on every path.
            SecurityUtils.startDoPrivileged();
            if (t.getServerTypeDestination().isGroup()) {
                // For a group destination each member server is updated in turn. One server's
                // failure is logged and the loop moves on to the next.
                List<? extends AbstractServer> servers = serverManager.getServersForGroup(t.getServerTypeDestination().getId(), 0, -1, null).getData();
                for (AbstractServer s : servers) {
                    try {
                        updateChartForServer(t, s.getId(), delete);
                    } catch (Exception e) {
                        logger.warn("Could not synchronize chart information with for chart " + t.getName() + " with server " + s.getName(), e);
                    }
                }
            } else {
                // For a non-group destination the destination id is used directly as the server
                // id.
                updateChartForServer(t, t.getServerTypeDestination().getId(), delete);
            }
        } catch(Exception e) {
            logger.warn("Could not synchronize chart information with servers for chart " + t.getName(), e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    // The server id must be set before the jmxService call, because it decides which server the
    // call reaches.
    private void updateChartForServer(ChartDefinition d, String serverId, boolean delete) {
        RemoteContext.setServerId(serverId);
        if (delete) {
            jmxService.deleteJmxCollector(d.getId());
        } else {
            jmxService.setJmxCollector(toCollectorInfo(d));
        }
    }

    public List<ChartDefinition> getServerCharts(String serverId) {
        User user = SecurityUtils.getCurrentUser();
        // In XPath "and" binds tighter than "or". So not(@portletId) applies only to the server-id
        // branch, and the user's 'all' charts come back even when they have a portlet id.
        List<ChartDefinition> defs = doQuery("//chartDefinitions/*" +
                "[@userId = '" + user.getId() + "'" +
                " and (serverTypeDestination/@id = 'all'" +
                " or serverTypeDestination/@id ='"+ escapeQueryValue(serverId)+"' and not(@portletId))]");
        
        // Defaults are created only once per user. A user who later deletes every chart gets an
        // empty list, because the flag is already "true".
        if (defs.size() == 0 && !areChartsInitialized(user)) {
            defs = intializeDefaultCharts(user);
        }

        // load recent data
        ArrayList<String> datasets = new ArrayList<String>();
        for (ChartDefinition d : defs) {
            datasets.add(d.getMetric());
        }

        RemoteContext.setServerId(serverId);
        Map<String, Long> recentValues = statisticsService.getRecentValues(datasets);

        for (ChartDefinition d : defs) {
            d.setLastData(recentValues.get(d.getMetric()));
        }
        
        return defs;
    }

    // Sets each portlet chart's last value. Group charts use the aggregate value keyed by chart
    // id. Server charts query the server only if it is up. Every fallback path stores 0.
    public List<ChartDefinition> getPortletCharts(String portletId) {
        User user = SecurityUtils.getCurrentUser();
        List<ChartDefinition> defs = doQuery("//chartDefinitions/*" +
                "[@userId = '" + user.getId() + "'" +
                " and @portletId ='" + escapeQueryValue(portletId) + "']");
        long recent;
        for (ChartDefinition d : defs) {
            if (d.getServerTypeDestination().isGroup()) {
                try {
                    recent = aggregateStatisticsService.getRecentValue(d.getId());
                } catch (NotFoundException e) {
                    recent = 0;
                }
            } else {
                try {
                    String serverId = d.getServerTypeDestination().getId();
                    if (serverManager.isServerUp(serverId)) {
                        RemoteContext.setServerId(serverId);
                        Map<String, Long> recentValues = statisticsService.getRecentValues(Arrays.asList(d.getMetric()));
                        // If the map has no entry for the metric, unboxing the null into the long
                        // throws, and the catch below stores 0.
                        recent = recentValues.get(d.getMetric());
                    } else {
                        recent = 0;
                    }
                } catch (Exception e) {
                    logger.info("Could not retrieve recent value for server " + d.getServerTypeDestination().getName(), e);
                    recent = 0;
                }
            }
            d.setLastData(recent);
        }

        return defs;
    }

    // Each template is cloned with destination 'all' and this user's id. Saving a JMX-type clone
    // also schedules server synchronization. Duplicate or not-found failures are ignored, and the
    // clone is still returned and counted as created.
    public List<ChartDefinition> intializeDefaultCharts(User user) {
        List<ChartDefinition> charts = new ArrayList<ChartDefinition>();
        for (ChartDefinition type : defaultChartTypes) {
            ChartDefinition toSave = (ChartDefinition) type.clone();
            toSave.getServerTypeDestination().setId("all");
            toSave.setUserId(user.getId());

            try {
                save(toSave);
            } catch (DuplicateItemException e) {
            } catch (NotFoundException e) {
            }
            charts.add(toSave);
        }
        // The flag is set even if some saves failed, so intializeDefaultCharts does not run again
        // for this user.
        user.getProperties().put(CHARTS_INITIALIZED, "true");

        try {
            userManager.save(user);
        } catch (DuplicateItemException e) {
        } catch (NotFoundException e) {
        }

        return charts;
    }

    @Override
    public void initialize() throws Exception {
        super.initialize();
        // Defaults injected through setDefaultChartTypes before initialize take precedence over
        // the built-in memory chart.
        if (defaultChartTypes.size() == 0) {
            initializeDefaultCharts();
        }

    }

    protected void initializeDefaultCharts() {
        // One chart for all servers showing the "memory.pool.Total" metric in bytes.
        ChartDefinition definition = new ChartDefinition();
        definition.setName(ChartDefinitionTypes.JVM_MEMORY_USAGE_CHART.getName());
        definition.setUnit(ChartDefinition.Unit.BYTES);
        definition.getServerTypeDestination().setId("all");
        definition.setType(ChartDefinitionTypes.JVM_MEMORY_USAGE_CHART.getId());
        definition.setMetric("memory.pool.Total");
        defaultChartTypes.add(definition);
    }

    private boolean areChartsInitialized(User user) {
        // A missing property gives null, which reads as false, so users never initialized get
        // their defaults.
        return BooleanUtils.toBoolean((String) user.getProperties().get(CHARTS_INITIALIZED));
    }

    public StatisticsService getStatisticsService() {
        return statisticsService;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public void setStatisticsService(StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    public List<ChartDefinition> getDefaultChartTypes() {
        // Returns the live list, so changes made by callers affect later intializeDefaultCharts
        // calls.
        return defaultChartTypes;
    }

    public void setDefaultChartTypes(List<ChartDefinition> defaultChartTypes) {
        this.defaultChartTypes = defaultChartTypes;
    }

    public void setJmxService(JmxService jmxService) {
        this.jmxService = jmxService;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }
    
    public void setServerManager(ServerManager<? extends AbstractServer> serverManager) {
        this.serverManager = serverManager;
    }

    public void setAggregateStatisticsService(
            AggregateStatisticsService aggregateStatisticsService) {
        this.aggregateStatisticsService = aggregateStatisticsService;
    }
}
