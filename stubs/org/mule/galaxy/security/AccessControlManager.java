/*
 * Stand-in for the host platform's access control: groups, permissions and their grants, kept in
 * memory.
 */
package org.mule.galaxy.security;

import java.util.List;
import java.util.Set;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;

/**
 * Permissions are granted to groups, globally or on one server group. A server group is given
 * either as its id or as any object with a {@code getId()} method (a tree item, a server group
 * DTO). The access checks look at the groups of the current user (see SecurityUtils) and pass in
 * privileged mode. Saving a group and changing its grants needs the host permission MANAGE_GROUPS
 * in the same way; without it these calls throw AccessException and change nothing.
 */
public interface AccessControlManager {

    /**
     * Passes when one of the current user's groups holds the permission globally.
     *
     * @throws AccessException otherwise, also when nobody is signed in
     */
    void assertAccess(String permission) throws AccessException;

    /**
     * Passes when one of the current user's groups holds the permission globally or on the given
     * server group.
     */
    void assertAccess(String permission, Object serverGroup) throws AccessException;

    List<Permission> getPermissions();

    /**
     * Stores the permission; a permission with the same id is replaced.
     */
    void save(Permission permission);

    /**
     * The permissions the user's groups hold globally or on the server group. A null server group
     * id gives the global ones only.
     */
    Set<Permission> getPermissions(User user, String serverGroupId);

    Group getGroup(String id) throws NotFoundException;

    Group getGroupByName(String name) throws NotFoundException;

    /**
     * Gives a new group its id. The stored group is a copy: a group handed out earlier, or the
     * given one changed later, is not the stored one.
     *
     * @throws DuplicateItemException if another group has the same name
     */
    void save(Group group) throws DuplicateItemException, AccessException;

    /**
     * One grant per permission, in the order the permissions were saved. The set is the caller's
     * own and may be changed.
     */
    Set<PermissionGrant> getPermissionGrants(Group group);

    /**
     * One grant per object permission on the server group; the set is the caller's own.
     */
    Set<PermissionGrant> getPermissionGrants(Group group, Object serverGroup);

    void grant(Group group, String permissionId) throws AccessException;

    void grant(Group group, List<String> permissionIds) throws AccessException;

    void revoke(Group group, List<String> permissionIds) throws AccessException;

    void grant(Group group, List<String> permissionIds, Object serverGroup) throws AccessException;

    void revoke(Group group, List<String> permissionIds, Object serverGroup) throws AccessException;

    /**
     * Forgets every grant and revocation of the group on the server group.
     */
    void clear(Group group, Object serverGroup) throws AccessException;
}
