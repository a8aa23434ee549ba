/*
 * Stand-in for the host platform's main RPC service: tells the web client about the application
 * and the signed-in user.
 */
package org.mule.galaxy.web.server;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ApplicationInfo;

/**
 * Plugins extend it to add their own information to what getApplicationInfo returns.
 */
public class GalaxyServiceImpl {

    protected AccessControlManager accessControlManager;

    public ApplicationInfo getApplicationInfo() throws RPCException {
        ApplicationInfo info = new ApplicationInfo();
        setBasicApplicationInfo(info);
        return info;
    }

    /**
     * Fills in the current user's name and global permission ids; both stay empty when nobody is
     * signed in.
     */
    protected void setBasicApplicationInfo(ApplicationInfo info) {
        User user = SecurityUtils.getCurrentUser();
        if (user == null) {
            return;
        }
        info.setUserName(user.getUsername());

        List<String> permissionIds = new ArrayList<String>();
        for (Permission p : accessControlManager.getPermissions(user, null)) {
            permissionIds.add(p.getId());
        }
        info.setPermissions(permissionIds);
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }
}
