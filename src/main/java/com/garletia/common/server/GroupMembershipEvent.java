package com.garletia.common.server;

/**
 * Fired when a server is added to or removed from a server group.
 */
public class GroupMembershipEvent {

    private final String serverId;
    private final String groupId;
    private final boolean added;

    public GroupMembershipEvent(String serverId, String groupId, boolean added) {
        this.serverId = serverId;
        this.groupId = groupId;
        this.added = added;
    }

    public String getServerId() {
        return serverId;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * True when the server joined the group, false when it left it.
     */
    public boolean isAdded() {
        return added;
    }
}
