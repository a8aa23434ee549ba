/*
 * Base class for managing registered servers and server groups in the registry. It tracks up or
 * down state from health events, unregisters and restarts servers, searches servers by group, and
 * edits group membership. Membership is stored as a list of TreeItem objects in each server item's
 * "server.groups" property. Subclasses supply conversion of items to DTOs, metadata refresh,
 * unpairing, restart and name lookup. Permission checks run first with the caller's rights, and
 * registry work then runs between SecurityUtils.startDoPrivileged and an endDoPrivileged call
 * placed in a finally block. Collaborators are injected through setters before use.
 */
package com.garletia.common.server;

import com.garletia.common.server.restart.RestartNowStrategy;
import com.garletia.common.server.restart.RestartStrategy;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.tree.TreeItemDao;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.OpRestriction;
import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.remoting.RemoteAccessException;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

public abstract class AbstractServerManager<T extends AbstractServer> implements ServerManager<T>,
    ApplicationContextAware {

    /**
     * In-memory map from server id to last reported state; it is not persisted, so after a restart
     * of this process every server counts as down until a health event arrives. The synchronized
     * wrapper keeps puts and removes from event handling and unregister consistent.
     */
    private Map<String, Boolean> serverState = Collections.synchronizedMap(new HashMap<String, Boolean>());

    protected final Log log = LogFactory.getLog(getClass());

    protected EventManager eventManager;

    protected Registry registry;

    /**
     * Replaceable through setRestartStrategy; restartServers passes it this manager and the
     * requested ids.
     */
    private RestartStrategy restartStrategy = new RestartNowStrategy();

    private SessionFactory sessionFactory;

    protected TreeItemDao treeItemDao;

    protected AccessControlManager accessControlManager;

    protected ApplicationContext applicationContext;

    public static final String SERVER_GROUPS_PROPERTY = "server.groups";

    public boolean isServerUp(String serverId) {
        // A missing id or a null value both yield false.
        if (serverState.containsKey(serverId)) {
            return Boolean.TRUE.equals(serverState.get(serverId));
        }

        return false;
    }

    @OnEvent
    public void onServerHealthEvent(final ServerHealthEvent event) throws Exception {
        String serverId = event.getServerId();

        // The old state is read before the update so that only a down-to-up transition triggers
        // onServerUp. For example, events up then up refresh metadata once, and a first up event
        // for an unknown id also triggers a refresh.
        boolean wasUp = isServerUp(serverId);
        setServerUp(serverId, event.isUp());

        if (!wasUp && event.isUp()) {
            onServerUp(serverId);
        }
    }

    /**
     * Hook for subclasses; by default it reloads server metadata on each transition to up.
     */
    protected void onServerUp(String serverId) throws Exception {
        refreshServerMetadata(serverId);
    }

    public abstract T refreshServerMetadata(String serverId) throws NotFoundException, RegistryException,
        AccessException, PropertyException, PolicyException, IOException;

    protected void setServerUp(String serverId, boolean up) {
        this.serverState.put(serverId, up);
    }

    public void unregister(final Item server) throws RegistryException, AccessException, IOException {
        final String serverId = server.getId();

        try {
            // The state is dropped before unpairing, so the server stops being reported as up even
            // if unpair fails.
            serverState.remove(serverId);

            unpair(server);
        } catch (ConnectException e) {
            // ConnectException is a subclass of IOException, so it must be caught before the
            // general clause. It is replaced by an IOException with a fixed message, while other
            // IOExceptions are logged and rethrown.
            throw new IOException("Could not connect to server.");
        } catch (IOException e) {
            log.error(e);
            throw e;
        } finally {
            // The nested finally blocks fire the unregistered event and then attempt the delete
            // whatever unpair did. The delete runs even if firing the event throws. A
            // PolicyException from the delete is logged, not thrown; other failures propagate.
            try {
                eventManager.fireEvent(new ServerUnregisteredEvent(serverId));
            } finally {
                try {
                    server.delete();
                } catch (PolicyException e) {
                    log.error("Could not delete server object as it was against the policy.", e);
                }
            }
        }
    }

    protected abstract void unpair(Item server) throws IOException;

    public void unregister(String serverId) throws RegistryException, AccessException, IOException, NotFoundException {
        // The permission is checked with the caller's rights before the privileged block, so only
        // the lookup and delete bypass access control.
        accessControlManager.assertAccess("SERVER_UNREGISTER");

        try {
            SecurityUtils.startDoPrivileged();
            unregister(registry.getItemById(serverId));
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public void restartServers(final List<String> serverIds) {
        // The caller's right is checked here, because the restart strategy runs privileged.
        accessControlManager.assertAccess("SERVER_RESTART");

        // The list is captured by reference and read when the background thread runs, so later
        // changes by the caller are visible to the strategy.
        Runnable restarter = new Runnable() {
            public void run() {
                restartStrategy.restartServers(AbstractServerManager.this, serverIds);
            }
        };

        // Returns at once; the restart runs on another thread, and its failures are only logged
        // there.
        executeAsPriveleged(restarter);
    }

    /**
     * Runs the task on a new thread, privileged, inside a JCR transaction from sessionFactory. The
     * callback ignores its session. IOException and RepositoryException from the transaction are
     * logged; unchecked exceptions from the task end that thread.
     */
    protected void executeAsPriveleged(final Runnable runnable) {
        Runnable r = new Runnable() {
            public void run() {
                SecurityUtils.doPrivileged(new Runnable() {
                    public void run() {
                        try {
                            JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                                public Object doInJcr(Session session) throws IOException, RepositoryException {
                                    runnable.run();
                                    return null;
                                }
                            });
                        } catch (IOException e) {
                            log.error(e);
                        } catch (RepositoryException e) {
                            log.error(e);
                        }
                    }
                });
            }
        };
        
        // Each call starts a new, unpooled thread.
        new Thread(r).start();
    }

    public void restartServerNow(String serverId) throws AccessException {
        accessControlManager.assertAccess("SERVER_RESTART");

        // The event is fired before doRestart, so listeners see it even when the restart fails.
        eventManager.fireEvent(new ServerRestartEvent(serverId));

        try {
            doRestart(serverId);
        } catch (RemoteAccessException e) {
            // A remote access failure caused by a missing HTTP response is not reported.
            if (!(e.getCause() instanceof NoHttpResponseException)) {
                logServerRestartError(serverId, e);
            }
        } catch (Exception e) {
            // Every other failure is only logged, so the caller cannot tell whether the restart
            // worked.
            logServerRestartError(serverId, e);
        }
    }

    protected abstract void doRestart(String serverId) throws Exception;

    /**
     * Looking up the name can itself fail, for example for an unknown id. The fallback message
     * omits the name but still logs the original exception.
     */
    private void logServerRestartError(String serverId, Exception e) {
        try {
            log.error("Could not restart server " + getServerName(serverId) + ".", e);
        } catch (Exception e1) {
            log.error("Could not restart server.", e);
        }
    }

    public T getServer(String id, boolean retrievePackages) throws NotFoundException, RegistryException,
        AccessException {
        T server;
        try {
            // The item is loaded and converted privileged, then access is checked with the
            // caller's rights against the server's groups. An unknown id therefore raises
            // NotFoundException even for a caller without view rights.
            SecurityUtils.startDoPrivileged();
            server = toServer(registry.getItemById(id), retrievePackages);
        } finally {
            SecurityUtils.endDoPrivileged();
        }

        assertAccess("SERVER_VIEW", server);
        return server;
    }

    protected abstract String getServerName(String serverId) throws GalaxyException;


    protected SearchResults getServersResultsForGroup(final String serverGroupId,
                                                      final int start,
                                                      final int count,
                                                      final String name)
        throws RegistryException,
        QueryException {
        // A single id is wrapped in a list; null means no explicit group filter.
        List<String> ids = serverGroupId != null ? Arrays.asList(serverGroupId) : null;
        return getServersResultsForGroup(ids, start, count, name);


    }

    public SearchResults getServersResultsForGroup(final List<String> ids, final int start, final int count,
                                                   final String name)
        throws RegistryException,
        QueryException {
        OpRestriction groupRestriction = null;

        // if the user doesn't have visibility to all servers, then we restrict the search to
        // only those groups they have access to view
        try {
            // A caller with global SERVER_VIEW gets no restriction. Otherwise the search is
            // limited to the ids of the groups the caller may view.
            accessControlManager.assertAccess("SERVER_VIEW");
        } catch (AccessException e) {
            groupRestriction = OpRestriction.in("server.groups.id",
                getAuthorizedServerGroups());
        }

        try {
            SecurityUtils.startDoPrivileged();

            Query q = new Query()
                .fromPath("/Provisioning/Servers");
            // start and count page the query directly, so the result total counts all matches and
            // not just this page.
            q.setMaxResults(count);
            q.setStart(start);

            // The name is used as a "like" pattern; null or empty means no name filter.
            if (name != null && name.length() > 0) {
                q.add(OpRestriction.like("name", name));
            }

            // Explicit ids replace the computed restriction. For null, an empty list, or any list
            // containing "all", the computed restriction applies instead, and for callers with
            // global view that restriction is null, so no group filter is added.
            // getServersForGroups checks access on each id before calling this.
            if (ids != null && ids.size() != 0 && !ids.contains("all")) {
                q.add(OpRestriction.in("server.groups.id", ids));
            } else if (groupRestriction != null) {
                q.add(groupRestriction);
            }

            return registry.search(q);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }


    public void addServersToGroup(Collection<String> serverIds, String groupId)
        throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException {
        // The group is fetched before the permission check, so a missing group raises
        // NotFoundException even for an unauthorized caller.
        TreeItem group = treeItemDao.get(groupId);

        accessControlManager.assertAccess("MANAGE_SERVER_GROUPS");

        try {
            SecurityUtils.startDoPrivileged();

            for (String serverId : serverIds) {
                Item server = registry.getItemById(serverId);
                // The property is null for a server that was never grouped; a new list is then
                // started.
                List<TreeItem> groups = (List<TreeItem>) server.getProperty(SERVER_GROUPS_PROPERTY);
                if (groups == null) {
                    groups = new ArrayList<TreeItem>();
                }

                boolean exists = false;
                // Membership is compared by id, so a server already in the group is skipped
                // without a save or event.
                for (TreeItem existing : groups) {
                    if (existing.getId().equals(group.getId())) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    groups.add(group);

                    // Each changed server is saved and announced separately. A failure partway
                    // through leaves the earlier servers saved.
                    server.setProperty(SERVER_GROUPS_PROPERTY, groups);
                    registry.save(server);
                    eventManager.fireEvent(new GroupMembershipEvent(serverId, groupId, true));
                }
            }
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public void removeServersFromGroup(Collection<String> serverIds, String groupId) throws NotFoundException,
        RegistryException, AccessException, PropertyException, PolicyException {
        // The group itself is not looked up, so an unknown group id matches no entries and nothing
        // changes.
        accessControlManager.assertAccess("MANAGE_SERVER_GROUPS");

        try {
            SecurityUtils.startDoPrivileged();

            for (String serverId : serverIds) {
                Item server = registry.getItemById(serverId);
                List<TreeItem> groups = (List<TreeItem>) server.getProperty(SERVER_GROUPS_PROPERTY);
                if (groups == null) {
                    groups = new ArrayList<TreeItem>();
                }

                boolean exists = false;
                for (TreeItem existing : groups) {
                    if (existing.getId().equals(groupId)) {
                        exists = true;
                        // Breaking right after the removal is required, because continuing the
                        // for-each over a modified list would throw
                        // ConcurrentModificationException. Only the first entry with the id is
                        // removed.
                        groups.remove(existing);
                        break;
                    }
                }

                if (exists) {
                    server.setProperty(SERVER_GROUPS_PROPERTY, groups);
                    registry.save(server);
                    eventManager.fireEvent(new GroupMembershipEvent(serverId, groupId, false));
                }
            }
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    /**
     * Returns only id and name for each group, and an empty list when the property is absent.
     */
    protected List<ServerGroup> getGroups(Item i) {
        List<TreeItem> groups = (List<TreeItem>) i.getProperty(SERVER_GROUPS_PROPERTY);
        if (groups == null) {
            return new ArrayList<ServerGroup>();
        }

        List<ServerGroup> grps = new ArrayList<ServerGroup>();
        for (TreeItem item : groups) {
            grps.add(new ServerGroup(item.getId(), item.getName()));
        }
        return grps;
    }

    // ///
    // /// SERVER GROUPS
    // ///

    public List<ServerGroup> getServerGroups(boolean calculateCounts) {
        // Children of the "Server Groups" tree item that the caller may not view are skipped
        // silently rather than raising an error.
        TreeItem treeItem = treeItemDao.getTreeItem("Server Groups");

        List<ServerGroup> groups = new ArrayList<ServerGroup>();
        for (TreeItem i : treeItem.getChildren()) {
            try {
                accessControlManager.assertAccess("SERVER_VIEW", i.getId());
            } catch (AccessException e) {
                continue;
            }

            ServerGroup serverGroup = toServerGroup(i);
            if (calculateCounts) {
                // The count is narrowed to int before it is stored.
                serverGroup.setServerCount((int) getServerCount(serverGroup.getId()));
            }
            groups.add(serverGroup);
        }

        // Sorted by ServerGroup's natural ordering.
        Collections.sort(groups);
        return groups;
    }

    public ServerGroup getServerGroupByName(String name) throws NotFoundException, AccessException {
        // Looks the group up by path under "Server Groups"; a missing group raises
        // NotFoundException before any access check.
        TreeItem item = treeItemDao.getTreeItem("Server Groups/" + name);

        if (item == null) {
            throw new NotFoundException(name);
        }

        accessControlManager.assertAccess("SERVER_VIEW", item.getId());

        return toServerGroup(item);
    }

    public List<ServerGroup> getServerGroups(String name, boolean calculateCounts) {
        TreeItem treeItem = treeItemDao.getTreeItem("Server Groups");

        List<ServerGroup> groups = new ArrayList<ServerGroup>();
        for (TreeItem i : treeItem.getChildren()) {

            // Case-sensitive substring match on the group name, so an empty name matches every
            // group.
            if (i.getName().contains(name)) {
                try {
                    accessControlManager.assertAccess("SERVER_VIEW", i.getId());
                } catch (AccessException e) {
                    continue;
                }

                ServerGroup serverGroup = toServerGroup(i);
                if (calculateCounts) {
                    serverGroup.setServerCount((int) getServerCount(serverGroup.getId()));
                }
                groups.add(serverGroup);
            }
        }
        Collections.sort(groups);
        return groups;
    }


    public String saveServerGroup(ServerGroup group) throws DuplicateItemException, NotFoundException, AccessException {

        String id = group.getId();

        // A new group (null id) needs the global permission; an existing group needs the
        // permission on that group id. The "all" id skips the group check.
        if (id == null) {
            accessControlManager.assertAccess("MANAGE_SERVER_GROUPS");
        } else {
            assertServerGroupAccess("MANAGE_SERVER_GROUPS", id);
        }

        // The name is validated only after the permission check passes.
        if (StringUtils.isEmpty(group.getName())) {
            throw new IllegalArgumentException("Group name cannot be null.");
        }

        if (id == null) {
            TreeItem item = new TreeItem();
            item.setName(group.getName());
            item.setParent(treeItemDao.getTreeItem("Server Groups"));
            treeItemDao.save(item);
            // The id is assigned by treeItemDao.save and written back into the DTO below, so the
            // caller's object reflects the new id.
            id = item.getId();
        } else {
            TreeItem item = treeItemDao.get(group.getId());
            item.setName(group.getName());

            treeItemDao.save(item);
        }

        group.setId(id);
        return id;
    }

    public ServerGroup getServerGroup(String id) throws NotFoundException, AccessException {
        TreeItem item = treeItemDao.get(id);
        assertServerGroupAccess("SERVER_VIEW", item);
        return toServerGroup(item);
    }

    public void deleteServerGroup(String id) throws AccessException {
        assertServerGroupAccess("MANAGE_SERVER_GROUPS", id);
        // Deletes the tree item without changing the "server.groups" properties of servers that
        // reference it.
        treeItemDao.delete(id);
    }

    /**
     * Converts the whole subtree recursively; when getChildren returns null, the DTO's children
     * are left unset.
     */
    private ServerGroup toServerGroup(TreeItem i) {
        ServerGroup group = new ServerGroup();
        group.setId(i.getId());
        group.setName(i.getName());

        // recursively load the children
        Set<TreeItem> childItems = i.getChildren();
        if (childItems != null) {
            List<ServerGroup> children = new ArrayList<ServerGroup>();
            for (TreeItem childItem : childItems) {
                children.add(toServerGroup(childItem));
            }
            group.setChildren(children);
        }
        return group;
    }

    protected void assertServerGroupAccess(String permission, Object serverGroup) throws AccessException {
        if (!isAllGroup(serverGroup)) {
            accessControlManager.assertAccess(permission, serverGroup);
        }
    }

    /**
     * Null or the literal "all" denotes all groups, and assertServerGroupAccess performs no check
     * for them.
     */
    protected boolean isAllGroup(Object serverGroup) {
        return serverGroup == null || "all".equals(serverGroup);
    }

    /**
     * Ids of the groups the caller may view, built without server counts.
     */
    protected List<String> getAuthorizedServerGroups() {
        ArrayList<String> ids = new ArrayList<String>();
        for (ServerGroup g : getServerGroups(false)) {
            ids.add(g.getId());
        }
        return ids;
    }

    public Results<T> getServersForGroups(List<String> ids, int start, int count, String name)
            throws RegistryException, NotFoundException, AccessException {

        // ensure view permission on server groups
        if (ids != null && ids.size() != 0) {
            // An id of "all" passes without a check, and getServersResultsForGroup then falls back
            // to the caller's viewable groups.
            for (String id : ids) {
                assertServerGroupAccess("SERVER_VIEW", id);
            }
        } else {
            assertServerGroupAccess("SERVER_VIEW", null);
        }

        SearchResults result = getServersResultsForGroup(ids, start, count, name);

        // toServers drops items that fail conversion, so a page can hold fewer entries than the
        // search returned while the total still counts them.
        List<T> data = toServers(result);
        // Sorting applies to this page only; the search decides which servers fall on the page. A
        // null entry makes the comparator throw ClassCastException.
        Collections.sort(data, new Comparator<T>() {
            public int compare(T o1, T o2) {
                if (o1 != null && o2 != null) {
                    return o1.getName().compareTo(o2.getName());
                } else {
                    throw new ClassCastException("Server passed in as null");
                }
            }
        });

        return new Results<T>(data, result.getTotal());
    }

    protected List<T> toServers(SearchResults result) throws NotFoundException, RegistryException, AccessException {
        List<T> data = new ArrayList<T>();
        for (Item i : result.getResults()) {
            try {
                // Conversion failures are logged at warn level and the item is skipped, so one bad
                // server does not fail the whole listing.
                data.add(toServer(i, true));
            } catch (Exception e) {
                if (log.isWarnEnabled()) {
                    log.warn(String.format("Failed to retrieve details for Server <%s>", i.getName()), e);
                }
            }
        }
        return data;
    }

    protected abstract T toServer(Item item, boolean retrievePackages) throws NotFoundException, RegistryException;


    public void assertAccess(String permission, T server) throws AccessException {
        // The groups are read before the checks; global permission returns at once, and otherwise
        // permission on any one group grants access.
        List<ServerGroup> groups = server.getGroups();
        boolean canAccess = false;
        try{
            accessControlManager.assertAccess(permission);
            return;
        }catch (AccessException e){
            //do nothing as at least one group may have access
        }
        for (ServerGroup g : groups) {
            try {
                accessControlManager.assertAccess(permission, g);
                canAccess = true;
                break;
            } catch (AccessException ae) {
                //do nothing as at least one group may have access
            }
        }

        // A server with no groups is reachable only through the global permission; without it,
        // AccessException is thrown.
        if (!canAccess) {
            throw new AccessException();
        }



    }

    public void assertAccess(String permission, String serverId) throws AccessException, NotFoundException,
            RegistryException {
        // Loads the server through getServer(serverId) and then applies the group-based check
        // above.
        assertAccess(permission, getServer(serverId));
    }


    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public RestartStrategy getRestartStrategy() {
        return restartStrategy;
    }

    public void setRestartStrategy(RestartStrategy restartStrategy) {
        this.restartStrategy = restartStrategy;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setTreeItemDao(TreeItemDao treeItemDao) {
        this.treeItemDao = treeItemDao;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }
}
