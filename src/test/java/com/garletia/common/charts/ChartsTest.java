package com.garletia.common.charts;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.garletia.common.agent.standin.AgentStandIn;
import com.garletia.common.agent.standin.JmxServiceStandIn;
import com.garletia.common.client.DashboardServiceImpl;
import com.garletia.common.client.StatisticsServiceImpl;
import com.garletia.common.server.ServerHealthEvent;
import com.garletia.common.server.ServerManager;
import com.garletia.console.TestConsole;
import com.garletia.console.portlet.PortletDefinition;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.jfree.data.xy.DefaultTableXYDataset;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The jobs of the charts and the dashboard, and the statistics list, through the console as the
 * start wires it. JMX charts read AvailableProcessors, which stays the same while a test runs.
 */
public class ChartsTest {

    private static final String JMX = "JMX_ATTRIBUTE_CHART";
    private static final String MEMORY = "JVM_MEMORY_USAGE_CHART";
    /**
     * Every JMX chart reads AvailableProcessors, so each server contributes CPUS and a group of n
     * up servers sums to n times CPUS.
     */
    private static final long CPUS = Runtime.getRuntime().availableProcessors();

    private static ClassPathXmlApplicationContext ctx;
    private static ServerManager<?> sm;
    private static AgentStandIn agent;
    private static JmxServiceStandIn jmx;
    private static DashboardServiceImpl dashboard;
    private static ChartServiceImpl charts;
    private static AggregateStatisticsService aggregate;
    private static int port = 18060;
    /** Servers whose up event every listener registered before the recorder has handled. */
    private static final Set<String> handledUp = ConcurrentHashMap.newKeySet();

    @BindToEvent("com.garletia.common.server.ServerHealthEvent")
    public static class UpRecorder {
        @OnEvent
        public void on(ServerHealthEvent e) {
            // Only up events are recorded; a server that later goes down stays in the set.
            if (e.isUp()) {
                handledUp.add(e.getServerId());
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        ctx = TestConsole.start();
        sm = (ServerManager<?>) ctx.getBean("serverManager");
        agent = (AgentStandIn) ctx.getBean("agent");
        jmx = (JmxServiceStandIn) ctx.getBean("agentJmxService");
        dashboard = (DashboardServiceImpl) ctx.getBean("dashboardService");
        charts = (ChartServiceImpl) ctx.getBean("chartService");
        aggregate = (AggregateStatisticsService) ctx.getBean("aggregateStatisticsService");
        ((EventManager) ctx.getBean("eventManager")).addListener(new UpRecorder());
    }

    @AfterClass
    public static void stop() {
        ctx.close();
    }

    @After
    public void signInAdmin() {
        // Runs after each test; serverChartsStartWithOneDefaultAndCarryRecentValues switches the
        // current user, and this puts the admin back for the next test.
        TestConsole.signInAdmin(ctx);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks before each 100 ms sleep and fails with timed out once 15 s pass without the
        // condition holding.
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Registers a server in the groups and waits until it is up and sampled, and the chart service
     * has pushed its collectors for the up event, so that push cannot follow a later change.
     */
    private static String register(String... groupIds) throws Exception {
        String id = sm.register("127.0.0.1:" + port++, "/agent", asList(groupIds)).getId();
        StatisticsServiceImpl statistics = (StatisticsServiceImpl) ctx.getBean("statisticsService");
        // A listed memory.pool.Total statistic shows that at least one sample of the server has
        // reached the statistics service.
        await(() -> handledUp.contains(id) && sm.isServerUp(id) && statistics.list(id).contains("memory.pool.Total"));
        return id;
    }

    private static ChartDefinition chart(String type, String destination, boolean group, String portletId) throws Exception {
        ChartDefinition d = new ChartDefinition();
        d.setType(type);
        d.setMetric("memory.pool.Total");
        d.setPortletId(portletId);
        d.getServerTypeDestination().setId(destination);
        d.getServerTypeDestination().setGroup(group);
        if (JMX.equals(type)) {
            d.getConfiguration().put("jmx.object.name", "java.lang:type=OperatingSystem");
            d.getConfiguration().put("jmx.attribute", "AvailableProcessors");
            d.getConfiguration().put("jmx.period", "1000");
            // This first save must give the definition its id, which the metric is then set to;
            // the second save below stores that metric.
            dashboard.saveCharts(asList(d));
            // the agent records a JMX chart's statistic under the chart's id
            d.setMetric(d.getId());
        }
        dashboard.saveCharts(asList(d));
        return d;
    }

    private static Set<String> collectors(String serverId) {
        // The keys are the ids of the charts whose collectors the server currently holds.
        return jmx.getCollectors(serverId).keySet();
    }

    private static Set<String> set(String... ids) {
        return new HashSet<String>(asList(ids));
    }

    private static Map<String, Long> lastData(List<ChartDefinition> defs) {
        // toMap throws on duplicate ids and on a null last value, so each call also checks that
        // every chart id appears once and has a value.
        return defs.stream().collect(Collectors.toMap(ChartDefinition::getId, ChartDefinition::getLastData));
    }

    @Test
    public void portlets() throws Exception {
        PortletDefinition p = new PortletDefinition();
        p.setName("Memory");
        String kept = dashboard.save(p);
        String deleted = dashboard.save(new PortletDefinition());
        dashboard.delete(deleted);
        PortletDefinition server = new PortletDefinition();
        server.setServerId("portlets-server");
        String onServer = dashboard.save(server);
        assertEquals(asList(onServer), dashboard.getServerPortlets("portlets-server").stream()
            .map(PortletDefinition::getId).collect(Collectors.toList()));
        Map<String, PortletDefinition> found = dashboard.getGlobalPortlets().stream()
            .collect(Collectors.toMap(PortletDefinition::getId, d -> d));
        // Global portlets exclude both the deleted one and the one bound to a server, and they
        // carry the id of the user who saved them.
        assertFalse(found.containsKey(deleted));
        assertFalse(found.containsKey(onServer));
        assertEquals("Memory", found.get(kept).getName());
        assertEquals(SecurityUtils.getCurrentUser().getId(), found.get(kept).getUserId());
    }

    @Test
    public void statisticsList() throws Exception {
        Set<String> pools = ManagementFactory.getMemoryPoolMXBeans().stream()
            .map(pool -> "memory.pool." + pool.getName()).collect(Collectors.toSet());
        pools.add("memory.pool.Total");
        assertEquals(pools, ((StatisticsServiceImpl) ctx.getBean("statisticsService")).list(register()));
    }

    @Test
    public void chartsPushJmxCollectorsToTheirDestination() throws Exception {
        String g = sm.saveServerGroup(new ServerGroup(null, "charts"));
        String inGroup = register(g);
        String alone = register();
        String onServer = chart(JMX, alone, false, null).getId();
        String onGroup = chart(JMX, g, true, null).getId();
        String onAll = chart(JMX, "all", true, null).getId();
        String memory = chart(MEMORY, alone, false, null).getId();
        // The group chart reaches only the server in the group, the server chart only its own
        // server, and the all chart both; the memory chart adds no collector.
        await(() -> collectors(inGroup).equals(set(onGroup, onAll)) && collectors(alone).equals(set(onServer, onAll)));

        // An empty list together with ids deletes those charts: their collectors disappear and the
        // deleted memory chart is no longer found.
        dashboard.saveCharts(Collections.<ChartDefinition>emptyList(), asList(onGroup, onAll, onServer, memory));
        await(() -> collectors(inGroup).isEmpty() && collectors(alone).isEmpty());
        assertThrows(NotFoundException.class, () -> charts.get(memory));
    }

    @Test
    public void serverChartsStartWithOneDefaultAndCarryRecentValues() throws Exception {
        String s = register();
        String other = register();
        User user = new User();
        user.setUsername("charts");
        ((UserManager) ctx.getBean("userManager")).save(user);
        SecurityUtils.setCurrentUser(user);

        // A fresh user without saved charts sees one default chart.
        List<ChartDefinition> defaults = dashboard.getServerCharts(s);
        assertEquals(1, defaults.size());
        assertEquals("memory.pool.Total", defaults.get(0).getMetric());
        assertTrue(defaults.get(0).getLastData() > 0);
        // The other server shows the same default chart id, and deleting it below also leaves that
        // server with no charts.
        assertEquals(lastData(defaults).keySet(), lastData(dashboard.getServerCharts(other)).keySet());
        dashboard.saveCharts(Collections.<ChartDefinition>emptyList(), asList(defaults.get(0).getId()));
        assertTrue(dashboard.getServerCharts(s).isEmpty());

        String own = chart(MEMORY, s, false, null).getId();
        chart(MEMORY, s, false, dashboard.save(new PortletDefinition()));
        // A chart inside a portlet is left out of the server's charts, so only own is listed.
        assertEquals(set(own), lastData(dashboard.getServerCharts(s)).keySet());
        assertTrue(dashboard.getServerCharts(s).get(0).getLastData() > 0);
        assertTrue(dashboard.getServerCharts(other).isEmpty());
    }

    @Test
    public void portletChartsShowGroupSumsAndServerValues() throws Exception {
        String g = sm.saveServerGroup(new ServerGroup(null, "portlet"));
        String s1 = register(g);
        String s2 = register(g);
        String p = dashboard.save(new PortletDefinition());
        String onGroup = chart(JMX, g, true, p).getId();
        String onServer = chart(JMX, s1, false, p).getId();
        // The group chart sums both servers: with 8 processors it reaches 16, while the server
        // chart shows 8.
        await(() -> lastData(dashboard.getPortletCharts(p)).get(onGroup) == 2 * CPUS);
        assertEquals(CPUS, (long) lastData(dashboard.getPortletCharts(p)).get(onServer));

        agent.stop(s1);
        await(() -> !sm.isServerUp(s1));
        // After s1 goes down its chart reads 0, and the group sum keeps only s2's value, CPUS.
        Map<String, Long> values = lastData(dashboard.getPortletCharts(p));
        assertEquals(0, (long) values.get(onServer));
        assertEquals(CPUS, (long) values.get(onGroup));
    }

    @Test
    public void collectorsFollowServers() throws Exception {
        String g = sm.saveServerGroup(new ServerGroup(null, "follow"));
        String onGroup = chart(JMX, g, true, null).getId();
        String onAll = chart(JMX, "all", true, null).getId();
        // Charts saved before the server exists are still pushed to it once it comes up.
        String s = register(g);
        await(() -> collectors(s).equals(set(onGroup, onAll)));

        String moved = register();
        String onMoved = chart(JMX, moved, false, null).getId();
        await(() -> collectors(moved).equals(set(onAll, onMoved)));
        sm.addServersToGroup(asList(moved), g);
        // Adding the server to the group adds the group chart to its collectors.
        await(() -> collectors(moved).equals(set(onGroup, onAll, onMoved)));

        // Unregistering a server deletes the charts made for it alone, which the test has to poll
        // for.
        sm.unregister(moved);
        await(() -> {
            try {
                charts.get(onMoved);
                return false;
            } catch (NotFoundException e) {
                return true;
            }
        });
        // Deletes the all chart so that servers registered in later tests do not get its
        // collector, which would break their exact collector sets.
        dashboard.saveCharts(Collections.<ChartDefinition>emptyList(), asList(onAll));
    }

    @Test
    public void aggregateSumsAlignedAtTheEndAndAverages() throws Exception {
        String g = sm.saveServerGroup(new ServerGroup(null, "aggregate"));
        String early = register(g);
        ChartDefinition c = chart(JMX, g, true, null);
        // At least three points with one server are collected before the second server joins, so
        // the series starts with one server's value and ends with both.
        await(() -> aggregate.getDataset(c.getId(), c.getId(), new HashMap<String, String>()).getItemCount(0) >= 3);
        String late = register(g);
        await(() -> aggregate.getRecentValue(c.getId()) == 2 * CPUS);
        DefaultTableXYDataset sum = aggregate.getDataset(c.getId(), c.getId(), new HashMap<String, String>());
        assertEquals(CPUS, sum.getYValue(0, 0), 0);
        assertEquals(2 * CPUS, sum.getYValue(0, sum.getItemCount(0) - 1), 0);

        String[][] averages = {{"average.constant", "4"}, {"average.server.count", "true"},
            {"average.server.count.multiply", "0.25"}};
        // Keys accumulate in the configuration, and the expected last values trace this: with 8
        // processors the sum 16 divided by the constant 4 gives 4, then divided by two servers
        // gives 8, then divided by 0.25 times two servers gives 32.
        double[] expected = {CPUS / 2d, CPUS, 4 * CPUS};
        for (int i = 0; i < averages.length; i++) {
            c.getConfiguration().put(averages[i][0], averages[i][1]);
            // Saving the changed definition must change the aggregate dataset at once, since no
            // await follows.
            dashboard.saveCharts(asList(c));
            DefaultTableXYDataset d = aggregate.getDataset(c.getId(), c.getId(), new HashMap<String, String>());
            assertEquals(averages[i][0], expected[i], d.getYValue(0, d.getItemCount(0) - 1), 0.001);
        }
        // With 8 processors, 8 from the early server divided by 0.5 gives 16.
        agent.stop(late);
        await(() -> !sm.isServerUp(late));
        // only the early server's value, still divided by 0.25 times both servers
        assertEquals(2 * CPUS, aggregate.getRecentValue(c.getId()));
    }

    @Test
    public void renderingDrawsPngsWithUnitAxes() throws Exception {
        ChartRendererImpl renderer = (ChartRendererImpl) ctx.getBean("chartRenderer");
        String g = sm.saveServerGroup(new ServerGroup(null, "render"));
        String s = register(g);
        Map<String, String> params = new HashMap<String, String>();
        params.put("statistic", "memory.pool.Total");
        params.put("server", s);
        params.put("unit", "BYTES");
        params.put("width", "300");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(renderer.render(params)));
        // A width of 300 gives a 300 pixel wide image; no height is passed, and the result is 200
        // pixels high.
        assertEquals(300, image.getWidth());
        assertEquals(200, image.getHeight());
        params.remove("server");
        // The aggregate parameter replaces server, drawing a group chart's dataset with a time
        // axis.
        params.put("aggregate", chart(MEMORY, g, true, null).getId());
        params.put("unit", "TIME");
        assertNotNull(ImageIO.read(new ByteArrayInputStream(renderer.render(params))));

        // six ticks on a 40 GB axis step by 40/6 GB or more, not by the largest unit below 2 GB
        assertTrue(renderer.byteUnits.getCeilingTickUnit(40e9 / 6).getSize() >= 40e9 / 6);
        // Byte sizes step by 1024, percentages take values already in percent, and times are
        // milliseconds shown in seconds: 1200 reads as 1.2 s.
        assertEquals("1.5 MB", renderer.byteFormat.format(1.5 * 1024 * 1024));
        assertEquals("75%", renderer.percentageFormat.format(75));
        assertEquals("1.2 s", renderer.timeFormat.format(1200));
    }
}
