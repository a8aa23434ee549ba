/*
 * Registers servers by pairing the console with each server's agent, and records each one as a
 * registry item under SERVERS_PATH, so lookups by id or host name, group counts and group edits
 * all read the same items. Every agentService call here is preceded by RemoteContext.setServerId
 * for the server concerned. Registry access runs between SecurityUtils.startDoPrivileged and
 * endDoPrivileged, while the caller's own rights are checked separately through assertAccess.
 * initialize must run before the health checks begin, and destroy stops them.
 */
package com.garletia.common.server;

import com.garletia.common.agent.AgentService;
import com.garletia.common.remoting.RemoteContext;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.Server;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.OpRestriction;
import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.RemoteConnectFailureException;

/**
 * Keeps each registered server as an item under "/Provisioning/Servers", named by the host its
 * agent is reached at, with its context path, groups and metadata. A health check pings every
 * server's agent each healthCheckInterval milliseconds (after the previous check ended) and fires
 * a ServerHealthEvent for each server whose state changed.
 */
@BindToEvents({"com.garletia.common.server.ServerHealthEvent"})
public class ServerManagerImpl extends AbstractServerManager<Server> {

    public static final String SERVERS_PATH = "/Provisioning/Servers";

    private static final String CONTEXT_PATH_PROPERTY = "contextPath";

    private static final String METADATA_PROPERTY = "metadata";

    private AgentService agentService;

    // Read only when initialize schedules the check, so setting it later has no effect on a
    // checker already running.
    private long healthCheckInterval = 1000;

    private ScheduledExecutorService healthChecker;

    public void initialize() {
        // One daemon thread, so the checker never keeps the JVM alive and two checks never run at
        // the same time.
        healthChecker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "server-health");
                t.setDaemon(true);
                return t;
            }
        });
        // The first check starts one interval after initialize, and each later one starts an
        // interval after the previous ended: with 1000 ms and a check taking 300 ms, checks start
        // at 1000, 2300 and 3600 ms.
        healthChecker.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                checkHealth();
            }
        }, healthCheckInterval, healthCheckInterval, TimeUnit.MILLISECONDS);
    }

    public void destroy() {
        // Interrupts a check in progress; calling this before initialize finds healthChecker null
        // and throws a NullPointerException.
        healthChecker.shutdownNow();
    }

    /**
     * Runs privileged, so listeners may look the server up. A failed check is only logged; the
     * next one runs as planned.
     */
    protected void checkHealth() {
        SecurityUtils.startDoPrivileged();
        try {
            for (Item server : registry.search(new Query().fromPath(SERVERS_PATH)).getResults()) {
                boolean up;
                try {
                    RemoteContext.setServerId(server.getId());
                    agentService.ping();
                    up = true;
                } catch (RemoteAccessException e) {
                    up = false;
                }

                // An event is fired only when the result differs from what isServerUp reports, so
                // a server that stays up or stays down fires nothing.
                if (up != isServerUp(server.getId())) {
                    eventManager.fireEvent(new ServerHealthEvent(server.getId(), up));
                }
            }
        } catch (Exception e) {
            log.error("Could not check the health of the servers.", e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    /**
     * Pairs with the agent at http://hostname + contextPath and keeps the server in the given
     * groups. The item is stored first, so a second registration of the host fails before any
     * pairing; it is deleted again when the pairing fails.
     */
    public Server register(String hostname, String contextPath, List<String> groupIds)
        throws DuplicateItemException, RegistryException, PolicyException, PairingException,
        MalformedURLException, AccessException, IOException {
        accessControlManager.assertAccess("SERVER_REGISTER");
        String url = new URL("http://" + hostname + contextPath).toString();

        try {
            SecurityUtils.startDoPrivileged();

            List<TreeItem> groups = new ArrayList<TreeItem>();
            // A null list registers the server in no group; an unknown group id aborts with a
            // RegistryException before the item is created.
            if (groupIds != null) {
                for (String groupId : groupIds) {
                    try {
                        groups.add(treeItemDao.get(groupId));
                    } catch (NotFoundException e) {
                        throw new RegistryException(e);
                    }
                }
            }

            // The item is named by the host as given, which is the name getServerByName later
            // looks up under SERVERS_PATH.
            Item item = registry.newItem(SERVERS_PATH, hostname);
            item.setProperty(CONTEXT_PATH_PROPERTY, contextPath);
            item.setProperty(SERVER_GROUPS_PROPERTY, groups);
            registry.save(item);

            // Holds either a refusal or an unreachable agent, so both paths share the delete and
            // throw below.
            PairingException failure;
            try {
                RemoteContext.setServerId(item.getId());
                if (agentService.pair(url)) {
                    return toServer(item, false);
                }
                failure = new PairingException("The agent at " + url + " refused to pair.");
            } catch (RemoteAccessException e) {
                failure = new PairingException("Could not reach the agent at " + url + ".");
            }
            // Removes the item saved above, so a failed pairing leaves no server registered and
            // the host can be registered again.
            item.delete();
            throw failure;
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    /**
     * @param hostnames host to context path
     * @return the failure of each host that could not be registered
     */
    public Map<String, Exception> register(Map<String, String> hostnames, List<String> groupIds)
        throws RegistryException, NotFoundException, AccessException {
        accessControlManager.assertAccess("SERVER_REGISTER");

        Map<String, Exception> failures = new HashMap<String, Exception>();
        // Each host is registered on its own and a failure does not stop the rest; for hosts a and
        // b where b's agent refuses, the result maps only b to its PairingException. An empty map
        // gives an empty result.
        for (Map.Entry<String, String> e : hostnames.entrySet()) {
            try {
                register(e.getKey(), e.getValue(), groupIds);
            } catch (Exception ex) {
                failures.put(e.getKey(), ex);
            }
        }
        return failures;
    }

    /**
     * @return the failure of each server that could not be unregistered cleanly
     */
    public Map<String, Exception> unregisterServers(Collection<String> ids)
        throws NotFoundException, RegistryException, AccessException {
        accessControlManager.assertAccess("SERVER_UNREGISTER");

        Map<String, Exception> failures = new HashMap<String, Exception>();
        // Each id is unregistered on its own, so a failure is recorded and the loop goes on; ids
        // that succeed do not appear in the result.
        for (String id : ids) {
            try {
                unregister(id);
            } catch (Exception e) {
                failures.put(id, e);
            }
        }
        return failures;
    }

    protected void unpair(Item server) throws IOException {
        RemoteContext.setServerId(server.getId());
        try {
            agentService.unpair();
        } catch (RemoteConnectFailureException e) {
            throw new ConnectException(e.getMessage());
        } catch (RemoteAccessException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    protected void doRestart(String serverId) throws Exception {
        RemoteContext.setServerId(serverId);
        agentService.restart();
    }

    /**
     * Asks the agent for the server's metadata and stores it with the server.
     */
    public Server refreshServerMetadata(String serverId) throws NotFoundException, RegistryException,
        AccessException, PropertyException, PolicyException, IOException {
        RemoteContext.setServerId(serverId);
        // Fetched before the privileged block, so if the agent call fails nothing is saved and the
        // stored metadata stays as it was.
        Map<String, String> metadata = agentService.getMetadata();

        try {
            SecurityUtils.startDoPrivileged();
            Item item = registry.getItemById(serverId);
            // Replaces the whole stored metadata map with the agent's answer.
            item.setProperty(METADATA_PROPERTY, metadata);
            registry.save(item);
            log.info("Refreshed the metadata of server " + item.getName() + ".");
            return toServer(item, false);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    protected String getServerName(String serverId) throws GalaxyException {
        try {
            SecurityUtils.startDoPrivileged();
            return registry.getItemById(serverId).getName();
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    @SuppressWarnings("unchecked")
    protected Server toServer(Item item, boolean retrievePackages) {
        Server server = new Server();
        server.setId(item.getId());
        server.setName(item.getName());
        server.setGroups(getGroups(item));
        server.setContextPath((String) item.getProperty(CONTEXT_PATH_PROPERTY));
        server.setMetadata((Map<String, String>) item.getProperty(METADATA_PROPERTY));
        return server;
    }

    public Server getServer(String serverId) throws NotFoundException, RegistryException, AccessException {
        return getServer(serverId, false);
    }

    /**
     * @param name the host the server was registered with
     * @param onlyIfRegisteredForQos not used: every server answers
     */
    public Server getServerByName(String name, boolean onlyIfRegisteredForQos)
        throws NotFoundException, RegistryException, AccessException, IOException {
        Server server;
        try {
            SecurityUtils.startDoPrivileged();
            // The lookup runs privileged, and the caller's SERVER_VIEW right is checked afterwards
            // against the server found.
            server = toServer(registry.getItemByPath(SERVERS_PATH + "/" + name), false);
        } finally {
            SecurityUtils.endDoPrivileged();
        }

        assertAccess("SERVER_VIEW", server);
        return server;
    }

    /**
     * Saves the server's group memberships; its name and address stay as registered.
     */
    public Server saveServer(Server server) throws MalformedURLException, NotFoundException, RegistryException,
        AccessException, PropertyException, PolicyException {
        Server stored = getServer(server.getId());
        assertAccess("SERVER_MODIFY", stored);

        List<String> ids = Collections.singletonList(server.getId());
        // Applies the difference between the given and the stored groups, compared with
        // ServerGroup.equals: stored {A, B} and given {B, C} adds the server to C and removes it
        // from A, leaving B alone.
        for (ServerGroup g : server.getGroups()) {
            if (!stored.getGroups().contains(g)) {
                addServersToGroup(ids, g.getId());
            }
        }
        for (ServerGroup g : stored.getGroups()) {
            if (!server.getGroups().contains(g)) {
                removeServersFromGroup(ids, g.getId());
            }
        }
        // Read again so the result shows the memberships as stored, not as passed in.
        return getServer(server.getId());
    }

    /**
     * @param groupId the group whose servers are counted
     */
    public long getServerCount(String groupId) {
        try {
            SecurityUtils.startDoPrivileged();
            Query q = new Query().fromPath(SERVERS_PATH);
            // Counts items whose groups property holds a group with this id; a registry failure is
            // rethrown unchecked as an IllegalStateException.
            q.add(OpRestriction.in(SERVER_GROUPS_PROPERTY + ".id", Collections.singletonList(groupId)));
            return registry.search(q).getTotal();
        } catch (RegistryException e) {
            throw new IllegalStateException("Could not count the servers of group " + groupId + ".", e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public Results<Server> getServersForGroup(String groupId, int start, int count, String name)
        throws RegistryException, QueryException, NotFoundException, AccessException {
        // A null group id is passed on as a null list rather than a list holding null.
        return getServersForGroups(groupId != null ? Arrays.asList(groupId) : null, start, count, name);
    }

    public void setAgentService(AgentService agentService) {
        this.agentService = agentService;
    }

    public void setHealthCheckInterval(long healthCheckInterval) {
        this.healthCheckInterval = healthCheckInterval;
    }
}
