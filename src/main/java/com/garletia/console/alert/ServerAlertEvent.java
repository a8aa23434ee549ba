package com.garletia.console.alert;

/**
 * Fired when a server's agent has alerts queued. The alert manager then fetches them with the
 * agent's AlertService.getAndClear.
 */
public class ServerAlertEvent {

    private final String serverId;

    public ServerAlertEvent(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
