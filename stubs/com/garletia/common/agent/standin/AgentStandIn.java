package com.garletia.common.agent.standin;

import com.garletia.common.remoting.RemoteContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.remoting.RemoteConnectFailureException;

/**
 * Stand-in for the agent that runs inside every managed server. It serves every registered server
 * from this JVM; RemoteContext tells it which server a call is for. A server stopped by hand
 * answers no call until it is started again.
 */
public class AgentStandIn {

    private final Set<String> stopped = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Returns the server the current call is for, or fails as an unreachable agent would when that
     * server is stopped.
     */
    public String assertUp() {
        String serverId = RemoteContext.getServerId();
        if (stopped.contains(serverId)) {
            throw new RemoteConnectFailureException("Server " + serverId + " does not answer.", null);
        }
        return serverId;
    }

    public void stop(String serverId) {
        stopped.add(serverId);
    }

    public void start(String serverId) {
        stopped.remove(serverId);
    }
}
