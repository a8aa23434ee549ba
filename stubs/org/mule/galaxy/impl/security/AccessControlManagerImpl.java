/*
 * Stand-in for the host platform's access control manager: groups, permissions and grants held
 * in memory.
 */
package org.mule.galaxy.impl.security;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.PermissionGrant;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;

/**
 * Each group has a map of permission id to granted (true) or revoked (false) per scope: the global
 * scope and one scope per server group id. Only a grant gives access; a revocation just records
 * the choice. A grant on a server group adds to the global grants and never removes one. The
 * "Administrators" group exists from the start, holding the host permission MANAGE_GROUPS, which
 * saving a group and changing grants need. Groups are stored and handed out as copies.
 */
public class AccessControlManagerImpl implements AccessControlManager {

    public static final String ADMINISTRATORS = "Administrators";

    public static final String MANAGE_GROUPS = "MANAGE_GROUPS";

    /**
     * The scope key of the global grants; server group ids are never empty.
     */
    private static final String GLOBAL = "";

    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

    private final Map<String, Permission> permissions = new LinkedHashMap<String, Permission>();

    /**
     * group id -> scope -> permission id -> granted
     */
    private final Map<String, Map<String, Map<String, Boolean>>> grants =
        new HashMap<String, Map<String, Map<String, Boolean>>>();

    public AccessControlManagerImpl() {
        Group admins = new Group();
        admins.setId(UUID.randomUUID().toString());
        admins.setName(ADMINISTRATORS);
        admins.setDescription("Administrators of the console.");
        groups.put(admins.getId(), admins);
        save(new Permission(MANAGE_GROUPS, "Manage Groups", false));
        getGrants(admins, GLOBAL, true).put(MANAGE_GROUPS, Boolean.TRUE);
    }

    private static Group copy(Group group) {
        Group copy = new Group();
        copy.setId(group.getId());
        copy.setName(group.getName());
        copy.setDescription(group.getDescription());
        return copy;
    }

    public void assertAccess(String permission) throws AccessException {
        if (SecurityUtils.isPrivileged()) {
            return;
        }
        if (!isGranted(SecurityUtils.getCurrentUser(), permission, GLOBAL)) {
            throw new AccessException();
        }
    }

    public void assertAccess(String permission, Object serverGroup) throws AccessException {
        if (SecurityUtils.isPrivileged()) {
            return;
        }
        User user = SecurityUtils.getCurrentUser();
        if (isGranted(user, permission, GLOBAL)) {
            return;
        }
        String id = getServerGroupId(serverGroup);
        if (id == null || !isGranted(user, permission, id)) {
            throw new AccessException();
        }
    }

    private synchronized boolean isGranted(User user, String permission, String scope) {
        if (user == null || user.getGroups() == null) {
            return false;
        }
        for (Group g : user.getGroups()) {
            Map<String, Boolean> scoped = getGrants(g, scope, false);
            if (scoped != null && Boolean.TRUE.equals(scoped.get(permission))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A server group id, or the result of the object's getId(); null for null.
     */
    private String getServerGroupId(Object serverGroup) {
        if (serverGroup == null || serverGroup instanceof String) {
            return (String) serverGroup;
        }
        try {
            Method getId = serverGroup.getClass().getMethod("getId");
            getId.setAccessible(true);
            Object id = getId.invoke(serverGroup);
            return id != null ? id.toString() : null;
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a server group: " + serverGroup, e);
        }
    }

    private Map<String, Boolean> getGrants(Group group, String scope, boolean create) {
        Map<String, Map<String, Boolean>> scopes = grants.get(group.getId());
        if (scopes == null) {
            if (!create) {
                return null;
            }
            scopes = new HashMap<String, Map<String, Boolean>>();
            grants.put(group.getId(), scopes);
        }
        Map<String, Boolean> scoped = scopes.get(scope);
        if (scoped == null && create) {
            scoped = new HashMap<String, Boolean>();
            scopes.put(scope, scoped);
        }
        return scoped;
    }

    public synchronized List<Permission> getPermissions() {
        return new ArrayList<Permission>(permissions.values());
    }

    public synchronized void save(Permission permission) {
        permissions.put(permission.getId(), permission);
    }

    public synchronized Set<Permission> getPermissions(User user, String serverGroupId) {
        Set<Permission> result = new LinkedHashSet<Permission>();
        for (Permission p : permissions.values()) {
            if (isGranted(user, p.getId(), GLOBAL)
                || (serverGroupId != null && isGranted(user, p.getId(), serverGroupId))) {
                result.add(p);
            }
        }
        return result;
    }

    public synchronized Group getGroup(String id) throws NotFoundException {
        Group group = groups.get(id);
        if (group == null) {
            throw new NotFoundException(id);
        }
        return copy(group);
    }

    public synchronized Group getGroupByName(String name) throws NotFoundException {
        for (Group g : groups.values()) {
            if (name.equals(g.getName())) {
                return copy(g);
            }
        }
        throw new NotFoundException(name);
    }

    public synchronized void save(Group group) throws DuplicateItemException, AccessException {
        assertAccess(MANAGE_GROUPS);
        for (Group g : groups.values()) {
            if (g.getName() != null && g.getName().equals(group.getName())
                && !g.getId().equals(group.getId())) {
                throw new DuplicateItemException(group.getName());
            }
        }
        if (group.getId() == null) {
            group.setId(UUID.randomUUID().toString());
        }
        groups.put(group.getId(), copy(group));
    }

    public synchronized Set<PermissionGrant> getPermissionGrants(Group group) {
        return toGrants(permissions.values(), getGrants(group, GLOBAL, false));
    }

    public synchronized Set<PermissionGrant> getPermissionGrants(Group group, Object serverGroup) {
        List<Permission> objectPermissions = new ArrayList<Permission>();
        for (Permission p : permissions.values()) {
            if (p.isObjectPermission()) {
                objectPermissions.add(p);
            }
        }
        return toGrants(objectPermissions, getGrants(group, getServerGroupId(serverGroup), false));
    }

    private Set<PermissionGrant> toGrants(Iterable<Permission> perms, Map<String, Boolean> scoped) {
        Set<PermissionGrant> result = new LinkedHashSet<PermissionGrant>();
        for (Permission p : perms) {
            Boolean granted = scoped != null ? scoped.get(p.getId()) : null;
            PermissionGrant.Grant grant;
            if (granted == null) {
                grant = PermissionGrant.Grant.NONE;
            } else if (granted) {
                grant = PermissionGrant.Grant.GRANTED;
            } else {
                grant = PermissionGrant.Grant.REVOKED;
            }
            result.add(new PermissionGrant(p, grant));
        }
        return result;
    }

    public synchronized void grant(Group group, String permissionId) throws AccessException {
        set(group, Collections.singletonList(permissionId), GLOBAL, Boolean.TRUE);
    }

    public synchronized void grant(Group group, List<String> permissionIds) throws AccessException {
        set(group, permissionIds, GLOBAL, Boolean.TRUE);
    }

    public synchronized void revoke(Group group, List<String> permissionIds) throws AccessException {
        set(group, permissionIds, GLOBAL, Boolean.FALSE);
    }

    public synchronized void grant(Group group, List<String> permissionIds, Object serverGroup)
        throws AccessException {
        set(group, permissionIds, getServerGroupId(serverGroup), Boolean.TRUE);
    }

    public synchronized void revoke(Group group, List<String> permissionIds, Object serverGroup)
        throws AccessException {
        set(group, permissionIds, getServerGroupId(serverGroup), Boolean.FALSE);
    }

    private void set(Group group, List<String> permissionIds, String scope, Boolean granted) {
        assertAccess(MANAGE_GROUPS);
        Map<String, Boolean> scoped = getGrants(group, scope, true);
        for (String id : permissionIds) {
            scoped.put(id, granted);
        }
    }

    public synchronized void clear(Group group, Object serverGroup) throws AccessException {
        assertAccess(MANAGE_GROUPS);
        Map<String, Map<String, Boolean>> scopes = grants.get(group.getId());
        if (scopes != null) {
            scopes.remove(getServerGroupId(serverGroup));
        }
    }
}
