/*
 * Stand-in for the host platform's permission grant.
 */
package org.mule.galaxy.security;

/**
 * The state of one permission for one group, globally or on one server group.
 */
public class PermissionGrant {

    /**
     * NONE means neither granted nor revoked.
     */
    public enum Grant {
        GRANTED, REVOKED, NONE
    }

    private final Permission permission;
    private final Grant grant;

    public PermissionGrant(Permission permission, Grant grant) {
        this.permission = permission;
        this.grant = grant;
    }

    public Permission getPermission() {
        return permission;
    }

    public Grant getGrant() {
        return grant;
    }
}
