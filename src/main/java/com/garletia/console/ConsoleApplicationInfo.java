package com.garletia.console;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.rpc.ApplicationInfo;

/**
 * Application info for the console client: adds, for each server group id, the ids of the
 * permissions the current user holds in that group.
 */
public class ConsoleApplicationInfo extends ApplicationInfo {

    private Map<String, List<String>> groupToPermissions;

    public ConsoleApplicationInfo() {
    }

    public Map<String, List<String>> getGroupToPermissions() {
        return groupToPermissions;
    }

    public void setGroupToPermissions(Map<String, List<String>> groupToPermissions) {
        this.groupToPermissions = groupToPermissions;
    }
}
