/*
 * Runs alert definitions end to end against one started console. Its agent and SLA service beans
 * let the test stop and start servers and read back the watches deployed to each one. Servers are
 * registered at their own localhost addresses, and definitions are saved, changed and deleted
 * through AlertManager. Each saved definition shows up as a watch named "watch(<definition name>)"
 * on every up server it lists or that belongs to a listed group. Raised alerts are then read back
 * by definition name. All tests share the context, so every definition name has a per-test prefix
 * (j1 to j6). Effects that arrive later are polled with waitFor.
 */
package com.garletia.console.alert;

import static com.garletia.console.client.alert.renderer.AlertDefinitionTypes.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.common.agent.standin.AgentStandIn;
import com.garletia.common.agent.standin.SlaServiceStandIn;
import com.garletia.common.server.ServerManager;
import com.garletia.console.TestConsole;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.LogFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.galaxy.ee.common.dto.Server;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;
import org.quartz.Scheduler;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AlertDefinitionsTest {

    private static ClassPathXmlApplicationContext context;
    private static AlertManager alertManager;
    private static ServerManager<Server> serverManager;
    /**
     * Reports the set of watch ids deployed to a server id, the main thing these tests compare.
     */
    private static SlaServiceStandIn agentSla;
    private static AgentStandIn agent;
    /**
     * Each register() takes the next port, so every server gets a distinct address. The field is
     * static, so the count carries on across tests in the shared context.
     */
    private static int nextPort = 9100;

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        context = TestConsole.start();
        alertManager = (AlertManager) context.getBean("alertManager");
        serverManager = (ServerManager<Server>) context.getBean("serverManager");
        agentSla = (SlaServiceStandIn) context.getBean("agentSlaService");
        agent = (AgentStandIn) context.getBean("agent");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void saveDeploysWatchesToUpServersNamedOrInGroupsAndKeepsFailedOnesUnsaved() throws Exception {
        String group = serverManager.saveServerGroup(new ServerGroup(null, "Job1"));
        String inGroup = register(group);
        String named = register(null);
        String down = register(null);
        // Waits until the manager sees the server as down, so the save below treats it as not up.
        agent.stop(down);
        waitFor(() -> !serverManager.isServerUp(down));

        List<String> servers = Arrays.asList(named, down);
        List<String> groups = Collections.singletonList(group);
        // Failures are keyed by server id, then by watch id. Only the two targeted up servers are
        // expected as keys.
        Map<String, Map<String, Exception>> failures = alertManager.saveAlertDefinitions(
            define("j1log", LOG, servers, groups, "regex", "j1-(a|b)"),
            define("j1stats", STATS, servers, groups, "statName", "memory.pool.Total", "statThreshold", "1"),
            define("j1jmx", JMX_ATTRIBUTE, servers, groups, "jmx.objectName", "java.lang:type=Threading",
                "jmx.attribute", "ThreadCount", "jmx.threshold", "100000"),
            define("j1mem", LOW_MEMORY, servers, groups, "usage.ratio.percent", "99"),
            define("j1bad", LOW_MEMORY, servers, groups, "usage.ratio.percent", "99", "memory.pool", "no such pool"));

        assertEquals(new HashSet<String>(Arrays.asList(inGroup, named)), failures.keySet());
        // j1bad is the one failure on the named server.
        assertEquals(Collections.singleton("watch(j1bad)"), failures.get(named).keySet());
        List<String> watches = Arrays.asList("watch(j1jmx)", "watch(j1log)", "watch(j1mem)", "watch(j1stats)");
        // The group member gets the four good watches only through the group.
        assertEquals(new HashSet<String>(watches), agentSla.getWatchIds(inGroup));
        assertEquals(new HashSet<String>(watches), agentSla.getWatchIds(named));
        // The down server receives no watch, not even the failing one.
        assertEquals(Collections.emptySet(), agentSla.getWatchIds(down));
        // A definition whose deployment failed is not saved.
        assertEquals(null, byName("j1bad"));
    }

    @Test
    public void getListActivateDisableChangeServersAndDelete() throws Exception {
        String a = register(null);
        String b = register(null);
        alertManager.saveAlertDefinitions(define("j2", JMX_ATTRIBUTE, Arrays.asList(a, b), null,
            "jmx.objectName", "java.lang:type=Threading", "jmx.attribute", "ThreadCount", "jmx.threshold", "100000"));
        String id = byName("j2").getId();
        assertEquals("ThreadCount", alertManager.getAlertDefinition(id).getProperties().get("jmx.attribute"));

        // Disabling marks the definition inactive and takes its watches off the servers.
        // Activating deploys them again.
        alertManager.disableAlerts(id);
        assertTrue(!alertManager.getAlertDefinition(id).isActive() && agentSla.getWatchIds(a).isEmpty());
        alertManager.activateAlerts(id);
        assertEquals(Collections.singleton("watch(j2)"), agentSla.getWatchIds(a));

        AlertDefinition onlyB = alertManager.getAlertDefinition(id);
        // Saving with a new server list moves the watch from a to b.
        onlyB.setServerIds(new ArrayList<String>(Collections.singletonList(b)));
        alertManager.saveAlertDefinitions(onlyB);
        assertTrue(agentSla.getWatchIds(a).isEmpty());
        assertEquals(Collections.singleton("watch(j2)"), agentSla.getWatchIds(b));
        AlertDefinition renamed = alertManager.getAlertDefinition(id);
        // The watch id follows the definition name, so renaming replaces watch(j2) with
        // watch(j2renamed).
        renamed.setName("j2renamed");
        alertManager.saveAlertDefinitions(renamed);
        assertEquals(Collections.singleton("watch(j2renamed)"), agentSla.getWatchIds(b));

        // A new User holds no permissions, so even reading definitions is refused. The finally
        // block puts the administrator back for the calls that follow.
        SecurityUtils.setCurrentUser(new User());
        try {
            alertManager.getAlertDefinitions();
            fail();
        } catch (AccessException expected) {
        } finally {
            TestConsole.signInAdmin(context);
        }

        // Deleting takes the last watch off b and removes the definition.
        alertManager.deleteAlertDefinitions(id);
        assertTrue(agentSla.getWatchIds(b).isEmpty());
        assertEquals(null, byName("j2renamed"));
    }

    @Test
    public void joiningServerGetsGroupDefinitionsAndUnregisteredOneLosesItsOwn() throws Exception {
        String group = serverManager.saveServerGroup(new ServerGroup(null, "Job3"));
        String member = register(group);
        String joining = register(null);
        String leaving = register(null);
        // j3group names only the group; j3own names two servers directly.
        alertManager.saveAlertDefinitions(define("j3group", LOG, null, Collections.singletonList(group), "regex", "j3-none"),
            define("j3own", LOG, Arrays.asList(leaving, member), null, "regex", "j3-own"));

        // A server that joins the group gets the group's definitions without a fresh save. The
        // test polls until the watch appears.
        serverManager.addServersToGroup(Collections.singletonList(joining), group);
        waitFor(() -> agentSla.getWatchIds(joining).contains("watch(j3group)"));

        // This warning matches j3own's regex, which the test expects to raise an alert for the
        // leaving server.
        LogFactory.getLog(getClass()).warn("j3-own went off");
        waitFor(() -> alertManager.getRaisedAlerts(leaving, 0, 10).getTotal() > 0);
        // Unregistering drops the server's raised alerts and the j3own definition that named it,
        // even though j3own also named member. Member keeps only the group watch.
        serverManager.unregister(leaving);
        assertEquals(0, alertManager.getRaisedAlerts(leaving, 0, 10).getTotal());
        assertEquals(null, byName("j3own"));
        assertEquals(Collections.singleton("watch(j3group)"), agentSla.getWatchIds(member));

        // a definition of groups alone may come without a server list
        AlertDefinition groupsAlone = byName("j3group");
        // A definition for groups only can be saved with a null server list, and the group watch
        // stays.
        groupsAlone.setServerIds(null);
        alertManager.saveAlertDefinitions(groupsAlone);
        assertEquals(Collections.singleton("watch(j3group)"), agentSla.getWatchIds(member));
    }

    @Test
    public void trippedWatchesBecomeRaisedAlertsOncePerBreach() throws Exception {
        String server = register(null);
        alertManager.saveAlertDefinitions(define("j4log", LOG, Collections.singletonList(server), null, "regex", "j4-\\d+"),
            define("j4jmx", JMX_ATTRIBUTE, Collections.singletonList(server), null, "period.ms", "100",
                "jmx.objectName", "java.lang:type=Threading", "jmx.attribute", "ThreadCount", "jmx.threshold", "1"));

        // "j4-42" matches j4-\d+.
        LogFactory.getLog(getClass()).warn("j4-42 happened");
        waitFor(() -> raised("j4log").size() == 1 && raised("j4jmx").size() == 1);
        RaisedAlert alert = raised("j4log").get(0);
        assertEquals(serverManager.getServer(server).getName(), alert.getServerName());
        assertEquals(LOG.getId(), alert.getType());
        assertEquals(AlertSeverity.CRITICAL, alert.getSeverity());
        // The description comes from define(): the name followed by " broken".
        assertEquals("j4log broken", alert.getDescription());
        // the JMX threshold fires once while it stays broken
        Thread.sleep(1000);
        assertEquals(1, raised("j4jmx").size());
    }

    @Test
    public void serverUpAndDownDefinitionsRaiseForTheServersTheyName() throws Exception {
        String watched = register(null);
        String other = register(null);
        AlertDefinition disabled = define("j5off", SERVER_DOWN, Collections.singletonList(watched), null);
        disabled.setActive(false);
        alertManager.saveAlertDefinitions(define("j5down", SERVER_DOWN, Collections.singletonList(watched), null),
            define("j5up", SERVER_UP, Collections.singletonList(watched), null), disabled);
        // Server up and down definitions deploy no watch to the server.
        assertTrue(agentSla.getWatchIds(watched).isEmpty());

        // Stopping a server that j5down does not name must raise nothing. The later count of one
        // confirms this.
        agent.stop(other);
        waitFor(() -> !serverManager.isServerUp(other));
        agent.stop(watched);
        waitFor(() -> raised("j5down").size() == 1);
        assertEquals("Server " + serverManager.getServer(watched).getName() + " went offline.",
            raised("j5down").get(0).getDescription());
        assertEquals(0, raised("j5up").size());
        // Starting the server again raises j5up. j5down stays at one and the disabled j5off stays
        // at zero.
        agent.start(watched);
        waitFor(() -> raised("j5up").size() == 1);
        assertEquals(1, raised("j5down").size());
        assertEquals(0, raised("j5off").size());
    }

    @Test
    public void urlHealthIsCheckedOnItsPeriodAndAlertsOncePerFailure() throws Exception {
        final AtomicInteger status = new AtomicInteger(500);
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port. The handler counts each hit and answers with
        // the current status and no body (length -1).
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // No server or group is named; the URL is checked every 500 ms and 200 is expected.
        AlertDefinition site = define("j6", URL_HEALTH, null, null, "url", url, "expectedStatus", "200", "period.ms", "500");
        alertManager.saveAlertDefinitions(site);
        // Four failing checks give only one alert for that run of failures.
        waitFor(() -> hits.get() >= 4);
        assertEquals(1, raised("j6").size());
        assertEquals("500", raised("j6").get(0).getProperties().get("url.actualStatus"));
        // At least two healthy checks end the failure, so the 503 that follows counts as a new one
        // and raises a second alert.
        status.set(200);
        int healthy = hits.get();
        waitFor(() -> hits.get() >= healthy + 2);
        status.set(503);
        waitFor(() -> raised("j6").size() == 2);
        status.set(200);

        site = byName("j6");
        // Saving the definition inactive stops the checks. After a 500 ms pause, one more second
        // must add no hits.
        site.setActive(false);
        alertManager.saveAlertDefinitions(site);
        Thread.sleep(500);
        int seen = hits.get();
        Thread.sleep(1000);
        assertEquals(seen, hits.get());

        // Reactivating resumes the checks. Stopping the server then makes the connection fail,
        // which is reported as status -1 with a message about the refused connection.
        alertManager.activateAlerts(site.getId());
        waitFor(() -> hits.get() > seen);
        http.stop(0);
        waitFor(() -> raised("j6").size() == 3);
        // Picks the newest alert by timestamp instead of relying on the order of the list.
        RaisedAlert refused = Collections.max(raised("j6"), (x, y) -> Long.compare(x.getTimestamp(), y.getTimestamp()));
        assertEquals("-1", refused.getProperties().get("url.actualStatus"));
        assertTrue(refused.getProperties().get("url.message").contains("refused"));

        alertManager.deleteAlertDefinitions(site.getId());
        // Once the last scheduled definition is deleted, the scheduler lists no job names.
        assertEquals(0, ((Scheduler) context.getBean("scheduler")).getJobNames(null).length);
    }

    private static String register(String group) throws Exception {
        // A null group registers the server in no group.
        final String id = serverManager.register("localhost:" + nextPort++, "/agent",
            group != null ? Collections.singletonList(group) : null).getId();
        // up, and done storing the metadata it reads when a server comes up
        waitFor(() -> serverManager.isServerUp(id) && serverManager.getServer(id).getMetadata() != null);
        return id;
    }

    private static AlertDefinition define(String name, AlertDefinitionTypes type, List<String> servers, List<String> groups,
                                          String... properties) {
        AlertDefinition d = new AlertDefinition();
        d.setName(name);
        d.setType(type.getId());
        d.setDescription(name + " broken");
        d.setSeverity(AlertSeverity.CRITICAL);
        d.setActive(true);
        // Null lists become empty lists that the tests can later replace through the setters.
        d.setServerIds(servers != null ? new ArrayList<String>(servers) : new ArrayList<String>());
        d.setServerGroupIds(groups != null ? new ArrayList<String>(groups) : new ArrayList<String>());
        // Properties come as alternating keys and values, so the count must be even; "regex", "x"
        // stores regex=x.
        for (int i = 0; i < properties.length; i += 2) {
            d.getProperties().put(properties[i], properties[i + 1]);
        }
        return d;
    }

    /**
     * Searches all definitions and returns null when none has this name; the tests use that to
     * confirm a deletion.
     */
    private static AlertDefinition byName(String name) throws Exception {
        for (AlertDefinition d : alertManager.getAlertDefinitions()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    private static List<RaisedAlert> raised(String name) {
        List<RaisedAlert> found = new ArrayList<RaisedAlert>();
        // A null server id and a page of 1000 read alerts across all servers; only those whose
        // name matches the definition are kept.
        for (RaisedAlert a : alertManager.getRaisedAlerts(null, 0, 1000).getData()) {
            if (name.equals(a.getName())) {
                found.add(a);
            }
        }
        return found;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms and fails with "timed out" once 20 seconds pass without the condition
        // holding.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
