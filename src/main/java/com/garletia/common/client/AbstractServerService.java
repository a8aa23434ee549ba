/*
 * Serves a console's per-server memory, JMX and permission requests by calling agent-side memory
 * and JMX services and an access control manager, then turning their results into DTOs for the RPC
 * layer. Each server-scoped method stores the target server ID in RemoteContext before it calls
 * the agent service. Permission reads strip a fixed set of hidden permission IDs from the grants
 * they return. Permission writes save the group first, then apply its global grants, then the
 * grants for each server group. Failures become RPCException or ItemNotFoundException, and the
 * three collaborators must be set through their setters before use.
 */
package com.garletia.common.client;

import com.garletia.common.agent.jmx.JmxService;
import com.garletia.common.agent.memory.MemoryService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.util.Exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.GroupConsolePermissions;
import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerGroupsAndPermissions;
import org.mule.galaxy.ee.common.rpc.ServerService;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.PermissionGrant;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;
import org.mule.galaxy.web.rpc.WPermission;
import org.mule.galaxy.web.rpc.WPermissionGrant;
import org.mule.galaxy.web.server.SecurityServiceImpl;

public abstract class AbstractServerService<T extends AbstractServer> implements ServerService<T> {

    private final Log log = LogFactory.getLog(getClass());
    protected AccessControlManager accessControlManager;
    /**
     * Permission IDs removed from every grant set returned by getPermissions(String); the
     * constructor fills it.
     */
    private List<String> hiddenPermissions = new ArrayList<String>();
    private JmxService jmxService;
    private MemoryService memoryService;

    public AbstractServerService() {
        hiddenPermissions.add("MANAGE_INDEXES");
        hiddenPermissions.add("MANAGE_LIFECYCLES");
        hiddenPermissions.add("MANAGE_POLICIES");
        hiddenPermissions.add("MANAGE_PROPERTIES");
    }

    /**
     * No access check is made here. Each agent pool is copied field by field into a new DTO, so
     * the result has one entry per pool in the agent's order, and an empty agent list gives an
     * empty result.
     */
    public List<MemoryPool> getMemoryPools(String serverId) throws RPCException {
        // Set before the agent call so the call is aimed at the requested server.
        RemoteContext.setServerId(serverId);

        try {
            ArrayList<MemoryPool> dtos = new ArrayList<MemoryPool>();
            List<com.garletia.common.agent.memory.MemoryPool> pools = memoryService.getMemoryPools();
            for (com.garletia.common.agent.memory.MemoryPool pool : pools) {
                MemoryPool dto = new MemoryPool();
                dto.setCommitted(pool.getCommitted());
                dto.setInit(pool.getInit());
                dto.setMax(pool.getMax());
                dto.setName(pool.getName());
                dto.setType(pool.getType());
                dto.setUsed(pool.getUsed());
                dtos.add(dto);
            }

            return dtos;
        } catch (Exception e) {
            // translateException only builds the exception, so the throw happens here.
            throw translateException(e);
        }
    }

    public void adviseGarbageCollection(String serverId) throws RPCException {
        // The check sits outside the try, so an access failure propagates as thrown rather than
        // being wrapped in an RPCException.
        accessControlManager.assertAccess("SERVER_MODIFY");

        try {
            RemoteContext.setServerId(serverId);
            memoryService.adviseGarbageCollection();
        } catch (Exception e) {
            // Only the message is kept; the cause is neither logged nor attached.
            throw new RPCException(e.getMessage());
        }
    }

    public void adviseFinalization(String serverId) throws RPCException {
        accessControlManager.assertAccess("SERVER_MODIFY");

        try {
            RemoteContext.setServerId(serverId);
            memoryService.adviseFinalization();
        } catch (Exception e) {
            throw new RPCException(e.getMessage());
        }
    }

    /**
     * Returns the server groups and the full permission list in one response.
     */
    public ServerGroupsAndPermissions getServerGroupsAndPermissions() throws RPCException {
        ServerGroupsAndPermissions perms = new ServerGroupsAndPermissions();
        perms.setServerGroups(getServerGroups(false));

        perms.setPermissions(getPermissions());
        return perms;
    }

    public List<WPermission> getPermissions() {
        List<Permission> permissions = accessControlManager.getPermissions();
        List<WPermission> wperms = new ArrayList<WPermission>();
        for (Permission p : permissions) {
            wperms.add(new WPermission(p.getId(), p.getName()));
        }
        return wperms;
    }

    /**
     * Builds the editing view of a group: its global grants and, for each server group, its grants
     * scoped to that server group, with hidden permissions removed from both. An unknown group ID
     * becomes ItemNotFoundException.
     */
    public GroupConsolePermissions getPermissions(String groupId) throws RPCException, ItemNotFoundException {

        try {
            Group group = accessControlManager.getGroup(groupId);
            Set<PermissionGrant> grants = accessControlManager.getPermissionGrants(group);
            GroupConsolePermissions permissions = new GroupConsolePermissions();
            permissions.setGroup(SecurityServiceImpl.toWeb(group));

            permissions.setGrants(getGrantDtos(grants));

            // Keyed by the ServerGroup object, with one entry per server group returned by
            // getServerGroups(false).
            HashMap<ServerGroup, Collection<WPermissionGrant>> groupGrants = new HashMap<ServerGroup, Collection<WPermissionGrant>>();

            for (ServerGroup g : getServerGroups(false)) {
                groupGrants.put(g, getGrantDtos(accessControlManager.getPermissionGrants(group, g)));
            }

            permissions.setServerGroupGrants(groupGrants);

            return permissions;
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
    }

    /**
     * Removes entries whose permission ID is in hiddenPermissions from the passed set itself,
     * through the iterator, before converting. For example, a grant for MANAGE_POLICIES is dropped
     * while every other grant is converted.
     */
    private Collection<WPermissionGrant> getGrantDtos(Set<PermissionGrant> grants) {
        Iterator<PermissionGrant> itr = grants.iterator();
        while (itr.hasNext()) {
            PermissionGrant grant = itr.next();
            if (hiddenPermissions.contains(grant.getPermission().getId())) {
                itr.remove();
            }
        }

        return SecurityServiceImpl.toWeb(grants);
    }

    /**
     * A null group ID creates a new group; otherwise the existing group is loaded and its name and
     * description are replaced. The group is saved before any grants, so a new group is stored
     * before permissions are applied to it.
     */
    public void savePermissions(GroupConsolePermissions permissions)
            throws RPCException, ItemNotFoundException {
        try {
            Group group;
            if (permissions.getGroup().getId() != null) {
                group = accessControlManager.getGroup(permissions.getGroup().getId());
            } else {
                group = new Group();
            }

            group.setName(permissions.getGroup().getName());
            group.setDescription(permissions.getGroup().getDescription());

            accessControlManager.save(group);

            // Global grants are applied first, then each server group's grants from the submitted
            // map.
            grant(group, permissions.getGrants());

            for (Map.Entry<ServerGroup, Collection<WPermissionGrant>> e : permissions.getServerGroupGrants().entrySet()) {
                grant(group, e.getKey(), e.getValue());
            }

        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch (AccessException e) {
            throw new RPCException("You are not authorized to perform that action.");
        } catch (DuplicateItemException e) {
            throw new RPCException("Item already exists.");
        }
    }

    /**
     * Splits the submitted grants by permission name into granted and revoked lists. An entry with
     * any other grant value lands in neither list, so after the clear it gets no explicit grant or
     * revocation for this server group.
     */
    private void grant(Group group, ServerGroup serverGroup, Collection<WPermissionGrant> permGrants)
            throws AccessException {

        List<String> grants = new ArrayList<String>();
        List<String> revocations = new ArrayList<String>();
        Iterator<WPermissionGrant> pgItr = permGrants.iterator();
        while (pgItr.hasNext()) {
            WPermissionGrant permGrant = pgItr.next();
            String p = permGrant.getPermission().getName();

            if (permGrant.getGrant() == WPermissionGrant.GRANTED) {
                grants.add(p);
            } else if (permGrant.getGrant() == WPermissionGrant.REVOKED) {
                revocations.add(p);
            }
        }

        accessControlManager.clear(group, serverGroup);
        accessControlManager.revoke(group, revocations, serverGroup);
        accessControlManager.grant(group, grants, serverGroup);

    }

    /**
     * Unlike the scoped version, every entry that is not GRANTED counts as a revocation, and
     * nothing is cleared first; grants are applied before revocations.
     */
    private void grant(Group group, Collection<WPermissionGrant> permGrants)
            throws AccessException {

        List<String> grants = new ArrayList<String>();
        List<String> revocations = new ArrayList<String>();
        Iterator<WPermissionGrant> pgItr = permGrants.iterator();
        while (pgItr.hasNext()) {
            WPermissionGrant permGrant = pgItr.next();
            WPermission p = permGrant.getPermission();

            if (permGrant.getGrant() == WPermissionGrant.GRANTED) {
                grants.add(p.getName());
            } else {
                revocations.add(p.getName());
            }
        }

        accessControlManager.grant(group, grants);
        accessControlManager.revoke(group, revocations);
    }

    /*****************************************************/
    /*                    JMX Browsing                     */
    /*****************************************************/

    public List<String> getJmxDomains(String serverId) throws RPCException {
        RemoteContext.setServerId(serverId);

        try {
            return jmxService.getDomains();
        } catch (Exception e) {
            log.error(e);
            throw new RPCException("Could not retrieve JMX domains.");
        }
    }

    public Set<String> getMBeansForDomain(String serverId, String domain) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            // The agent's ObjectNames are converted to strings before they are returned.
            return toDto(jmxService.getMBeansForDomain(domain));
        } catch (Exception e) {
            log.error(e);
            throw new RPCException("Could not retrieve JMX domains.");
        }
    }

    /**
     * Uses each ObjectName's toString form; the HashSet drops duplicates and keeps no order.
     */
    private Set<String> toDto(Set<ObjectName> objectNames) {
        HashSet<String> names = new HashSet<String>();
        for (ObjectName n : objectNames) {
            names.add(n.toString());
        }
        return names;
    }

    /**
     * Returns the agent's attribute map for the named MBean unchanged; any failure is logged and
     * replaced with a generic message.
     */
    public Map<String, String> getJmxAttributes(String serverId, String objectName) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            return jmxService.getAttributes(objectName);
        } catch (Exception e) {
            log.error(e);
            throw new RPCException("Could not retrieve JMX attributes.");
        }
    }

    /**
     * Logs the message with its stack trace and returns the translated exception without throwing
     * it, so callers write throw translateException(e).
     */
    protected RPCException translateException(Exception exception) {
        log.error(exception.getMessage(), exception);
        return Exceptions.translate(exception);
    }

    public void setMemoryService(MemoryService memoryService) {
        this.memoryService = memoryService;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

    public void setJmxService(JmxService jmxService) {
        this.jmxService = jmxService;
    }
}
