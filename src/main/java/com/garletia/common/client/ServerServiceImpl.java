package com.garletia.common.client;

import com.garletia.common.server.ServerManager;

import java.util.List;

import org.mule.galaxy.ee.common.dto.Server;
import org.mule.galaxy.ee.common.dto.ServerGroup;

/**
 * The server pages' service for the console's servers; server groups come from the server
 * manager.
 */
public class ServerServiceImpl extends AbstractServerService<Server> {

    private ServerManager<Server> serverManager;

    public List<ServerGroup> getServerGroups(boolean calculateCounts) {
        return serverManager.getServerGroups(calculateCounts);
    }

    public void setServerManager(ServerManager<Server> serverManager) {
        this.serverManager = serverManager;
    }
}
