package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

import org.mule.galaxy.web.rpc.WPermission;

/**
 * The server groups the user may view and every permission, fetched together for the permissions
 * screen.
 */
public class ServerGroupsAndPermissions implements IsSerializable {

    private List<ServerGroup> serverGroups;
    private List<WPermission> permissions;

    public ServerGroupsAndPermissions() {
    }

    public List<ServerGroup> getServerGroups() {
        return serverGroups;
    }

    public void setServerGroups(List<ServerGroup> serverGroups) {
        this.serverGroups = serverGroups;
    }

    public List<WPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<WPermission> permissions) {
        this.permissions = permissions;
    }
}
