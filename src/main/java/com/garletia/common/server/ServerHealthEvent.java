package com.garletia.common.server;

/**
 * Fired when a registered server's agent starts or stops answering.
 */
public class ServerHealthEvent {

    private final String serverId;
    private final boolean up;

    public ServerHealthEvent(String serverId, boolean up) {
        this.serverId = serverId;
        this.up = up;
    }

    public String getServerId() {
        return serverId;
    }

    public boolean isUp() {
        return up;
    }
}
