package com.garletia.common.server;

/**
 * Fired when a server has been unregistered from the console.
 */
public class ServerUnregisteredEvent {

    private final String serverId;

    public ServerUnregisteredEvent(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
