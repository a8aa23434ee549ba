/*
 * Contract for restarting a list of server ids through a given ServerManager.
 */
package com.garletia.common.server.restart;

import com.garletia.common.server.ServerManager;

import java.util.List;

public interface RestartStrategy {
    void restartServers(ServerManager serverManager, List<String> serverIds);
}
