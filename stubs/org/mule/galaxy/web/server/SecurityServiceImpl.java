/*
 * Stand-in for the host platform's security RPC service: only its conversions to the web client's
 * types, which plugins reuse.
 */
package org.mule.galaxy.web.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.PermissionGrant;
import org.mule.galaxy.web.rpc.WGroup;
import org.mule.galaxy.web.rpc.WPermission;
import org.mule.galaxy.web.rpc.WPermissionGrant;

/**
 * Converts groups and grants for the web client.
 */
public class SecurityServiceImpl {

    public static WGroup toWeb(Group group) {
        return new WGroup(group.getId(), group.getName(), group.getDescription());
    }

    /**
     * Keeps the set's order.
     */
    public static Collection<WPermissionGrant> toWeb(Set<PermissionGrant> grants) {
        List<WPermissionGrant> result = new ArrayList<WPermissionGrant>();
        for (PermissionGrant grant : grants) {
            Permission p = grant.getPermission();
            result.add(new WPermissionGrant(new WPermission(p.getId(), p.getName()), toWeb(grant.getGrant())));
        }
        return result;
    }

    private static int toWeb(PermissionGrant.Grant grant) {
        switch (grant) {
            case GRANTED:
                return WPermissionGrant.GRANTED;
            case REVOKED:
                return WPermissionGrant.REVOKED;
            default:
                return WPermissionGrant.NONE;
        }
    }
}
