package com.garletia.common.server;

/**
 * Fired when a restart of a server has been requested.
 */
public class ServerRestartEvent {

    private final String serverId;

    public ServerRestartEvent(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
