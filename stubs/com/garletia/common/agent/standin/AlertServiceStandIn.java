/*
 * Stand-in for the agent's alert service: it keeps the alerts of each server's tripped watches
 * until the console collects them, and tells the console through the event manager that a
 * server has alerts waiting, as the agent's own notice would.
 */
package com.garletia.common.agent.standin;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.alert.AlertService;
import com.garletia.console.alert.ServerAlertEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.event.EventManager;

/**
 * Queues AlertInfo objects per server; getAndClear hands over the queue of the server of the call.
 */
public class AlertServiceStandIn implements AlertService {

    private final Map<String, List<AlertInfo>> queues = new HashMap<String, List<AlertInfo>>();
    private AgentStandIn agent;
    private EventManager eventManager;

    public List<AlertInfo> getAndClear() {
        String serverId = agent.assertUp();
        synchronized (queues) {
            List<AlertInfo> queue = queues.remove(serverId);
            return queue != null ? queue : new ArrayList<AlertInfo>();
        }
    }

    /**
     * Queues the alert for the server and fires a ServerAlertEvent for it.
     */
    public void raise(String serverId, AlertInfo alertInfo) {
        synchronized (queues) {
            List<AlertInfo> queue = queues.get(serverId);
            if (queue == null) {
                queue = new ArrayList<AlertInfo>();
                queues.put(serverId, queue);
            }
            queue.add(alertInfo);
        }
        eventManager.fireEvent(new ServerAlertEvent(serverId));
    }

    public void setAgent(AgentStandIn agent) {
        this.agent = agent;
    }

    public void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }
}
