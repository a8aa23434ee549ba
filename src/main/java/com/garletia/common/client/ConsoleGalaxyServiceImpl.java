/*
 * Extends the Galaxy application info with a map from each server group ID to the IDs of the
 * permissions the current user holds in that group, so the client can check rights per server
 * group.
 */
package com.garletia.common.client;

import com.garletia.common.server.ServerManager;
import com.garletia.console.ConsoleApplicationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ApplicationInfo;
import org.mule.galaxy.web.server.GalaxyServiceImpl;

public class ConsoleGalaxyServiceImpl extends GalaxyServiceImpl {

    private ServerManager<?> serverManager;

    public ApplicationInfo getApplicationInfo() throws RPCException {
        ConsoleApplicationInfo info = new ConsoleApplicationInfo();
        setBasicApplicationInfo(info);

        HashMap<String, List<String>> groupGrants = new HashMap<String, List<String>>();

        // One map entry per server group ID; with no server groups the map is empty.
        for (ServerGroup g : serverManager.getServerGroups(false)) {
            groupGrants.put(g.getId(), getGrants(g.getId()));
        }

        info.setGroupToPermissions(groupGrants);

        return info;
    }

    /**
     * Asks the inherited access control manager for the current user's permissions scoped to the
     * given server group and keeps only their IDs.
     */
    private List<String> getGrants(String serverGroup) {
        Set<Permission> perms = accessControlManager.getPermissions(SecurityUtils.getCurrentUser(), serverGroup);
        ArrayList<String> permIds = new ArrayList<String>();
        for (Permission p : perms) {
            permIds.add(p.getId());
        }
        return permIds;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public void setServerManager(ServerManager<?> serverManager) {
        this.serverManager = serverManager;
    }
}
