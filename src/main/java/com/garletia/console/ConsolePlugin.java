/*
 * Installs the console's permissions, grants each one to the Administrators group and removes an
 * empty default workspace. A fresh install does both; an upgrade from a version below 1 repeats
 * only the workspace cleanup, and getVersion reports 1.
 */
package com.garletia.console;

import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.impl.plugin.AbstractPlugin;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;

public class ConsolePlugin extends AbstractPlugin {

    private AccessControlManager accessControlManager;

    protected void doInstall() throws Exception {
        // Looked up once; every permission below is granted to this group.
        Group admins = accessControlManager.getGroupByName("Administrators");
        // The third argument is the object-permission flag: server, file and thread permissions
        // set it except register and unregister, while group and alert permissions do not.
        addPermission("SERVER_VIEW", "Servers - View", true, admins);
        addPermission("SERVER_MODIFY", "Servers - Modify", true, admins);
        addPermission("SERVER_REGISTER", "Servers - Register", false, admins);
        addPermission("SERVER_UNREGISTER", "Servers - Unregister", false, admins);
        addPermission("SERVER_RESTART", "Servers - Restart", true, admins);
        addPermission("SERVER_FILES_CREATE", "Files - Create", true, admins);
        addPermission("SERVER_FILES_DELETE", "Files - Delete", true, admins);
        addPermission("SERVER_FILES_MODIFY", "Files - Modify", true, admins);
        addPermission("SERVER_FILES_VIEW", "Files - View", true, admins);
        addPermission("SERVER_THREADS_KILL", "Threads - Kill", true, admins);
        addPermission("SERVER_THREADS_VIEW", "Threads - View", true, admins);

        addPermission("MANAGE_SERVER_GROUPS", "Manage Server Groups", false, admins);
        addPermission("VIEW_ALERTS", "View Alerts", false, admins);
        addPermission("MANAGE_ALERT_DEFINITIONS", "Manage Alert Definitions", false, admins);
        addPermission("MANAGE_ALERT_DESTINATIONS", "Manage Alert Destinations", false, admins);
        addPermission("MANAGE_ALERT_NOTIFICATIONS", "Manage Alert Notifications", false, admins);

        // Run on install too, so a new installation ends like one upgraded from below version 1.
        updateFor1();
    }

    public boolean isUpgradeSupported() {
        return true;
    }

    @Override
    protected void doUpgrade(int previousVersion) throws Exception {
        super.doUpgrade(previousVersion);

        if (previousVersion < 1) {
            updateFor1();
        }
    }

    protected final void updateFor1() throws RegistryException, PolicyException {
        try {
            Item defaultWorkspace = registry.getItemByPath("/Default Workspace");
            // Deleted only when it holds no items; a missing workspace is caught and ignored, so
            // running the step again does nothing.
            if (defaultWorkspace.getItems().size() == 0) {
                defaultWorkspace.delete();
            }
        } catch (NotFoundException ignore) {
        }
    }

    private void addPermission(String id, String name, boolean objectPermission, Group admins) throws GalaxyException {
        // Saved before the grant, which refers to the permission by its id.
        accessControlManager.save(new Permission(id, name, objectPermission));
        accessControlManager.grant(admins, id);
    }

    public int getVersion() {
        return 1;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }
}
