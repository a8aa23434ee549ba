/*
 * Stand-in for the host platform's permission grant as sent to the web client.
 */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A permission with its state for one group: 1 granted, -1 revoked, 0 neither.
 */
public class WPermissionGrant implements IsSerializable {

    public static final int GRANTED = 1;
    public static final int REVOKED = -1;
    public static final int NONE = 0;

    private WPermission permission;
    private int grant;

    /**
     * For GWT serialization.
     */
    public WPermissionGrant() {
    }

    public WPermissionGrant(WPermission permission, int grant) {
        this.permission = permission;
        this.grant = grant;
    }

    public WPermission getPermission() {
        return permission;
    }

    public int getGrant() {
        return grant;
    }
}
