/*
 * Serializable holder passed through ServerService's getPermissions(groupId) and savePermissions:
 * one user group with its global grants and one grant collection per server group. It stores
 * whatever it is given and checks nothing.
 */
package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Collection;
import java.util.Map;

import org.mule.galaxy.web.rpc.WGroup;
import org.mule.galaxy.web.rpc.WPermissionGrant;

/**
 * The grants of one user group: its global grants and, for each server group, the grants that
 * apply within that server group.
 */
public class GroupConsolePermissions implements IsSerializable {

    private WGroup group;
    private Collection<WPermissionGrant> grants;
    /**
     * Keyed by ServerGroup, whose equals and hashCode use only the id, so a group fetched
     * separately with another name or count still finds its entry.
     */
    private Map<ServerGroup, Collection<WPermissionGrant>> serverGroupGrants;

    public GroupConsolePermissions() {
    }

    public WGroup getGroup() {
        return group;
    }

    public void setGroup(WGroup group) {
        this.group = group;
    }

    public Collection<WPermissionGrant> getGrants() {
        return grants;
    }

    public void setGrants(Collection<WPermissionGrant> grants) {
        this.grants = grants;
    }

    public Map<ServerGroup, Collection<WPermissionGrant>> getServerGroupGrants() {
        return serverGroupGrants;
    }

    public void setServerGroupGrants(Map<ServerGroup, Collection<WPermissionGrant>> serverGroupGrants) {
        this.serverGroupGrants = serverGroupGrants;
    }
}
