/*
 * Drives the server manager and server service through the console context TestConsole starts,
 * with an agent bean that answers pairing, health, memory and JMX calls and can be stopped,
 * started or told to refuse pairing. Recorder is added to the event manager and files each health,
 * membership, restart and unregister event under its class name plus server id, so tests can wait
 * for and compare event sequences per server. The tests share one context, so each uses its own
 * host and group names to keep the others' data out of its counts, and after each test the admin
 * is signed in again because several switch to limited users.
 */
package com.garletia.common.server;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.garletia.common.agent.standin.AgentStandIn;
import com.garletia.common.client.ConsoleGalaxyServiceImpl;
import com.garletia.common.client.ServerServiceImpl;
import com.garletia.common.server.restart.RestartNowStrategy;
import com.garletia.common.server.restart.StaggeredRestartStrategy;
import com.garletia.console.ConsoleApplicationInfo;
import com.garletia.console.TestConsole;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.GroupConsolePermissions;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.Server;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;
import org.mule.galaxy.web.rpc.WGroup;
import org.mule.galaxy.web.rpc.WPermission;
import org.mule.galaxy.web.rpc.WPermissionGrant;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The jobs of the server manager and the server service, through the console as the start wires it.
 */
public class ServersTest {

    private static ClassPathXmlApplicationContext ctx;
    private static ServerManagerImpl sm;
    private static AgentStandIn agent;
    private static ServerServiceImpl ss;
    private static AccessControlManager acm;
    /** event class + server id -> what happened */
    private static final Map<String, List<String>> events = new HashMap<String, List<String>>();

    @BindToEvents({"com.garletia.common.server.ServerHealthEvent", "com.garletia.common.server.GroupMembershipEvent",
        "com.garletia.common.server.ServerRestartEvent", "com.garletia.common.server.ServerUnregisteredEvent"})
    public static class Recorder {
        /** Records "up"/"down" for health, "added"/"removed" for membership, "" for the others. */
        @OnEvent
        public void on(Object e) throws Exception {
            String what = e instanceof ServerHealthEvent ? (((ServerHealthEvent) e).isUp() ? "up" : "down")
                : e instanceof GroupMembershipEvent ? (((GroupMembershipEvent) e).isAdded() ? "added" : "removed") : "";
            // The server id is read reflectively through getServerId, so every event class bound
            // above must offer that method.
            events(e.getClass(), (String) e.getClass().getMethod("getServerId").invoke(e)).add(what);
        }
    }

    /**
     * Synchronized because events are recorded while tests read the same map; computeIfAbsent also
     * makes a lookup of an unseen key return an empty list, which is what the size and isEmpty
     * checks compare against.
     */
    private static synchronized List<String> events(Class<?> type, String serverId) {
        return events.computeIfAbsent(type.getName() + serverId, k -> new ArrayList<String>());
    }

    @BeforeClass
    public static void start() throws Exception {
        ctx = TestConsole.start();
        sm = (ServerManagerImpl) ctx.getBean("serverManager");
        agent = (AgentStandIn) ctx.getBean("agent");
        ss = (ServerServiceImpl) ctx.getBean("serverService");
        acm = (AccessControlManager) ctx.getBean("accessControlManager");
        ((EventManager) ctx.getBean("eventManager")).addListener(new Recorder());
    }

    @AfterClass
    public static void stop() {
        ctx.close();
    }

    @After
    public void signInAdmin() {
        TestConsole.signInAdmin(ctx);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition, then the deadline, then sleeps 100 ms, so a condition still false
        // after 15 seconds fails with "timed out".
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static List<String> names(Results<Server> servers) {
        return servers.getData().stream().map(Server::getName).collect(Collectors.toList());
    }

    private static String group(String name) throws Exception {
        // A null id makes the manager create a new group and return its id.
        return sm.saveServerGroup(new ServerGroup(null, name));
    }

    /**
     * With no group ids the server is registered with an empty group list.
     */
    private static String register(String host, String... groupIds) throws Exception {
        return sm.register(host, "/agent", asList(groupIds)).getId();
    }

    /** Signs in a new user whose group holds the permission on the server group (globally for null). */
    private static void signIn(String name, String permission, String serverGroupId) throws Exception {
        Group g = new Group();
        g.setName(name);
        acm.save(g);
        acm.grant(g, asList(permission), serverGroupId);
        signIn(g);
    }

    private static void signIn(Group g) throws Exception {
        User u = new User();
        u.setUsername(g.getName());
        u.getGroups().add(g);
        ((UserManager) ctx.getBean("userManager")).save(u);
        SecurityUtils.setCurrentUser(u);
    }

    @Test
    public void registerPairsOnceAndRefusedPairingFails() throws Exception {
        String a = group("Reg A");
        String b = group("Reg B");
        // ServerGroup equality here includes a group whose name matches; a server registered into
        // one group reports just that one.
        assertEquals(asList(new ServerGroup(a, "Reg A")), sm.getServer(register("reg1:1", a)).getGroups());
        assertEquals(2, sm.getServer(register("reg2:1", a, b)).getGroups().size());
        assertTrue(sm.getServer(register("reg3:1")).getGroups().isEmpty());
        // Registering a host a second time is refused with DuplicateItemException.
        assertThrows(DuplicateItemException.class, () -> register("reg1:1"));
        agent.refusePairing("reg4:1");
        assertThrows(PairingException.class, () -> register("reg4:1"));

        Map<String, String> hosts = new LinkedHashMap<String, String>();
        hosts.put("reg4:1", "/agent");
        hosts.put("reg5:1", "/agent");
        // The bulk call returns only failures, keyed by host; reg5:1 still registers although
        // reg4:1, earlier in the map, fails.
        Map<String, Exception> failures = sm.register(hosts, null);
        assertEquals(1, failures.size());
        assertTrue(failures.get("reg4:1") instanceof PairingException);
        // A null group id, start 0 and size -1 with filter "reg" lists all matching servers by
        // name; reg4:1 is absent because pairing was refused.
        assertEquals(asList("reg1:1", "reg2:1", "reg3:1", "reg5:1"), names(sm.getServersForGroup(null, 0, -1, "reg")));
    }

    @Test
    public void findServers() throws Exception {
        String a = group("Find A");
        String b = group("Find B");
        String c = register("find-c:1", a);
        register("find-b:1", b);
        String first = register("find-a:1", a, b);
        // Names come back sorted, not in registration order, since find-c:1 was registered first.
        assertEquals(asList("find-a:1", "find-c:1"), names(sm.getServersForGroup(a, 0, -1, null)));
        // find-a:1 belongs to both groups but counts once, giving a total of 3.
        assertEquals(3, sm.getServersForGroups(asList(a, b), 0, -1, null).getTotal());
        assertEquals(asList("find-a:1", "find-b:1", "find-c:1"), names(sm.getServersForGroups(asList("all"), 0, -1, "find")));
        // Start 1 and size 1 select the second name in sorted order, find-b:1, while the total
        // still counts all three matches.
        Results<Server> page = sm.getServersForGroups(asList("all"), 1, 1, "find");
        assertEquals(asList("find-b:1"), names(page));
        assertEquals(3, page.getTotal());
        assertEquals(first, sm.getServerByName("find-a:1", false).getId());
        assertEquals("find-c:1", sm.getServer(c).getName());
    }

    @Test
    public void serverGroups() throws Exception {
        String id = group("Grp X");
        // Saving with an existing id renames the group instead of creating a new one.
        sm.saveServerGroup(new ServerGroup(id, "Grp Y"));
        assertEquals("Grp Y", sm.getServerGroup(id).getName());
        assertEquals(id, sm.getServerGroupByName("Grp Y").getId());
        // An empty group name is rejected.
        assertThrows(IllegalArgumentException.class, () -> group(""));

        String s1 = register("grp1:1");
        String s2 = register("grp2:1");
        sm.addServersToGroup(asList(s1, s2), id);
        // Adding s1 again and removing s2 twice produce no further events: s1 records one "added"
        // and s2 one "added" then one "removed".
        sm.addServersToGroup(asList(s1), id);
        sm.removeServersFromGroup(asList(s2), id);
        sm.removeServersFromGroup(asList(s2), id);
        assertEquals(asList("added"), events(GroupMembershipEvent.class, s1));
        assertEquals(asList("added", "removed"), events(GroupMembershipEvent.class, s2));
        List<ServerGroup> found = sm.getServerGroups("rp Y", true);
        // The found group carries a name but equals a ServerGroup with a null name, so equality
        // goes by id; "rp Y" matches "Grp Y" as part of the name.
        assertEquals(asList(new ServerGroup(id, null)), found);
        // Only s1 remains after s2 was removed, so the group counts one server.
        assertEquals(1, found.get(0).getServerCount());
        assertTrue(sm.getServerGroups(true).contains(found.get(0)));

        sm.deleteServerGroup(id);
        // After deletion the group can no longer be found by its name.
        assertThrows(NotFoundException.class, () -> sm.getServerGroupByName("Grp Y"));
    }

    @Test
    public void healthFollowsTheAgent() throws Exception {
        String id = register("health:1");
        // Waits for the first health report, which brings metadata including "startTime".
        await(() -> sm.isServerUp(id) && sm.getServer(id).getMetadata() != null);
        String started = sm.getServer(id).getMetadata().get("startTime");
        agent.stop(id);
        await(() -> !sm.isServerUp(id));
        agent.start(id);
        // A changed startTime shows the agent really restarted rather than the old state being
        // read again.
        await(() -> sm.isServerUp(id) && !started.equals(sm.getServer(id).getMetadata().get("startTime")));
        // Health events can be delivered after the state change is visible, so the test waits for
        // all three before comparing up, down, up.
        await(() -> events(ServerHealthEvent.class, id).size() == 3);
        assertEquals(asList("up", "down", "up"), events(ServerHealthEvent.class, id));
    }

    @Test
    public void restartGoesDownAndUp() throws Exception {
        List<String> ids = asList(register("restart1:1"), register("restart2:1"), register("restart3:1"));
        await(() -> sm.isServerUp(ids.get(0)) && sm.isServerUp(ids.get(1)) && sm.isServerUp(ids.get(2)));

        sm.setRestartStrategy(new RestartNowStrategy());
        sm.restartServers(ids.subList(0, 1));
        // The first restart, under RestartNowStrategy, must have begun before the strategy is
        // replaced with the staggered one for the other two servers.
        await(() -> !events(ServerRestartEvent.class, ids.get(0)).isEmpty());
        sm.setRestartStrategy(new StaggeredRestartStrategy(200));
        sm.restartServers(ids.subList(1, 3));
        for (String id : ids) {
            await(() -> events(ServerHealthEvent.class, id).size() == 3);
            assertEquals(asList("up", "down", "up"), events(ServerHealthEvent.class, id));
            // Each server, under either strategy, gets exactly one restart event.
            assertEquals(1, events(ServerRestartEvent.class, id).size());
        }
        // SERVER_VIEW granted globally is not enough to restart.
        signIn("No restart", "SERVER_VIEW", null);
        assertThrows(AccessException.class, () -> sm.restartServers(ids));
    }

    @Test
    public void unregisterDeletesEvenWhenUnpairFails() throws Exception {
        List<String> ids = asList(register("unreg1:1"), register("unreg2:1"), register("unreg3:1"));
        sm.unregister(ids.get(0));
        // The third agent is stopped, so unpairing it in the bulk call below fails.
        agent.stop(ids.get(2));
        // Only the stopped server is reported, with an IOException, yet all three are removed and
        // each gets one unregistered event.
        Map<String, Exception> failures = sm.unregisterServers(ids.subList(1, 3));
        assertEquals(1, failures.size());
        assertTrue(failures.get(ids.get(2)) instanceof IOException);
        for (String id : ids) {
            assertEquals(1, events(ServerUnregisteredEvent.class, id).size());
            assertThrows(NotFoundException.class, () -> sm.getServer(id));
        }
    }

    @Test
    public void groupViewerSeesOnlyItsGroup() throws Exception {
        String in = group("Acc In");
        Server inside = sm.getServer(register("acc1:1", in));
        String outside = register("acc2:1", group("Acc Out"));
        String none = register("acc3:1");

        // The new user's group holds SERVER_VIEW only on "Acc In".
        signIn("Viewers", "SERVER_VIEW", in);
        assertEquals(asList(new ServerGroup(in, null)), sm.getServerGroups(false));
        // A null group list means every group the user may see, which here yields only acc1:1.
        assertEquals(asList("acc1:1"), names(sm.getServersForGroups(null, 0, -1, null)));
        sm.assertAccess("SERVER_VIEW", inside);
        // assertAccess accepts the server object or its id.
        sm.assertAccess("SERVER_VIEW", inside.getId());
        assertThrows(AccessException.class, () -> sm.assertAccess("SERVER_VIEW", outside));
        // A server in no group is hidden from this user as well.
        assertThrows(AccessException.class, () -> sm.getServer(none));
        // Viewing rights on the group do not include SERVER_MODIFY.
        assertThrows(AccessException.class, () -> sm.assertAccess("SERVER_MODIFY", inside));

        // without the host's MANAGE_GROUPS it cannot widen its own grants
        GroupConsolePermissions own = ss.getPermissions(acm.getGroupByName("Viewers").getId());
        // Attempts to add SERVER_VIEW as a global grant to the user's own group.
        own.setGrants(asList(new WPermissionGrant(new WPermission("SERVER_VIEW", ""), WPermissionGrant.GRANTED)));
        RPCException refused = assertThrows(RPCException.class, () -> ss.savePermissions(own));
        assertEquals("You are not authorized to perform that action.", refused.getMessage());
        // The refused save left the user's view unchanged.
        assertEquals(asList("acc1:1"), names(sm.getServersForGroups(null, 0, -1, null)));
    }

    /**
     * Maps each permission name to its grant value; a repeated name keeps the last value seen.
     */
    private static Map<String, Integer> grants(Collection<WPermissionGrant> grants) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (WPermissionGrant g : grants) {
            map.put(g.getPermission().getName(), g.getGrant());
        }
        return map;
    }

    @Test
    public void permissionsAreReadAndSavedPerServerGroup() throws Exception {
        // The service lists MANAGE_GROUPS first and SERVER_VIEW second.
        assertEquals(asList("MANAGE_GROUPS", "SERVER_VIEW"),
            ss.getPermissions().stream().limit(2).map(WPermission::getName).collect(Collectors.toList()));
        // Saved with false as its third argument; the check further down shows it left out of a
        // group's permissions.
        acm.save(new Permission("MANAGE_POLICIES", "Hidden", false));
        String sgId = sm.saveServerGroup(new ServerGroup(null, "Perm G"));
        ServerGroup sg = sm.getServerGroup(sgId);
        Group ops = new Group();
        ops.setName("Operators");
        acm.save(ops);

        GroupConsolePermissions perms = ss.getPermissions(ops.getId());
        // A permission not granted reads as 0; after saving GRANTED it reads back as 1.
        assertEquals(Integer.valueOf(0), grants(perms.getGrants()).get("VIEW_ALERTS"));
        assertFalse(grants(perms.getGrants()).containsKey("MANAGE_POLICIES"));

        perms.setGrants(asList(new WPermissionGrant(new WPermission("VIEW_ALERTS", ""), WPermissionGrant.GRANTED)));
        Map<ServerGroup, Collection<WPermissionGrant>> sgGrants = new HashMap<ServerGroup, Collection<WPermissionGrant>>();
        sgGrants.put(sg, asList(new WPermissionGrant(new WPermission("SERVER_VIEW", ""), WPermissionGrant.GRANTED),
            new WPermissionGrant(new WPermission("SERVER_RESTART", ""), WPermissionGrant.GRANTED)));
        perms.setServerGroupGrants(sgGrants);
        ss.savePermissions(perms);

        perms = ss.getPermissions(ops.getId());
        assertEquals(Integer.valueOf(1), grants(perms.getGrants()).get("VIEW_ALERTS"));
        // SERVER_RESTART was granted only on the server group, so its global grant stays 0 while
        // the server-group grant reads 1.
        assertEquals(Integer.valueOf(0), grants(perms.getGrants()).get("SERVER_RESTART"));
        assertEquals(Integer.valueOf(1), grants(perms.getServerGroupGrants().get(sg)).get("SERVER_RESTART"));
        assertThrows(ItemNotFoundException.class, () -> ss.getPermissions("no such group"));
        assertTrue(ss.getServerGroupsAndPermissions().getServerGroups().contains(sg));
        GroupConsolePermissions renamed = ss.getPermissions(ops.getId());
        renamed.setGroup(new WGroup(ops.getId(), "Administrators", null));
        // Renaming to an existing group name is refused with "Item already exists." and the stored
        // name stays "Operators".
        assertEquals("Item already exists.", assertThrows(RPCException.class, () -> ss.savePermissions(renamed)).getMessage());
        assertEquals("Operators", acm.getGroup(ops.getId()).getName());

        // Signs in a user whose only group is Operators.
        signIn(ops);
        ConsoleApplicationInfo info =
            (ConsoleApplicationInfo) ((ConsoleGalaxyServiceImpl) ctx.getBean("galaxyService")).getApplicationInfo();
        assertEquals(asList("VIEW_ALERTS"), info.getPermissions());
        assertEquals(1, info.getGroupToPermissions().size());
        // The per-group list has the server-group grants followed by the global VIEW_ALERTS.
        assertEquals(asList("SERVER_VIEW", "SERVER_RESTART", "VIEW_ALERTS"), info.getGroupToPermissions().get(sgId));
    }

    @Test
    public void memoryPoolsAndAdvice() throws Exception {
        String id = register("mem:1");
        List<org.mule.galaxy.ee.common.dto.MemoryPool> pools = ss.getMemoryPools(id);
        assertFalse(pools.isEmpty());
        assertTrue(pools.get(0).getName() != null && pools.get(0).getUsed() > 0);
        ss.adviseGarbageCollection(id);
        ss.adviseFinalization(id);

        agent.stop(id);
        // With the agent stopped, reading memory pools fails with RPCException; the agent is
        // started again right after.
        assertThrows(RPCException.class, () -> ss.getMemoryPools(id));
        agent.start(id);

        signIn("Memory viewers", "SERVER_VIEW", null);
        // SERVER_VIEW alone does not allow advising garbage collection.
        assertThrows(AccessException.class, () -> ss.adviseGarbageCollection(id));
    }

    @Test
    public void jmxBrowsing() throws Exception {
        String id = register("jmx:1");
        assertTrue(ss.getJmxDomains(id).contains("java.lang"));
        assertTrue(ss.getMBeansForDomain(id, "java.lang").contains("java.lang:type=Runtime"));
        // The VmName attribute equals this JVM's java.vm.name property.
        assertEquals(System.getProperty("java.vm.name"), ss.getJmxAttributes(id, "java.lang:type=Runtime").get("VmName"));
        // An MBean name that is not registered raises RPCException.
        assertThrows(RPCException.class, () -> ss.getJmxAttributes(id, "java.lang:type=NoSuchBean"));
    }
}
