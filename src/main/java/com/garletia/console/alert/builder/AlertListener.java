/*
 * Receives each RaisedAlertEvent asynchronously and hands its alert to the builder's action only
 * when the filter, severity and server checks all pass. The checks read the builder's fields on
 * every event, and an unset filter, severity list or server list lets every alert through.
 */
package com.garletia.console.alert.builder;

import com.garletia.console.alert.AlertSeverity;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.console.alert.RaisedAlertEvent;

import java.util.List;

import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.OnEvent;

@BindToEvent("com.garletia.console.alert.RaisedAlertEvent")
public class AlertListener {

    private final AlertActionBuilder builder;
    private final List<String> serverIds;

    public AlertListener(AlertActionBuilder builder, List<String> serverIds) {
        this.builder = builder;
        this.serverIds = serverIds;
    }
    
    @OnEvent
    @Async
    public void onRaisedAlert(RaisedAlertEvent event) throws Exception {
        
        // Checks run filter first, then severity, then server id; any false result drops the alert
        // silently.
        if (builder.filter == null || builder.filter.processAlert(event.getRaisedAlert())) {
            if (isApplicableSeverity(event.getRaisedAlert().getSeverity()))
                if (isInServerList(event.getServerId())) {
                    process(event.getRaisedAlert());
                }
        }
    }
    
    private boolean isApplicableSeverity(AlertSeverity eventSeverity) {
        // Example: with severities set to a single value, an event of any other severity returns
        // false; with none set, every severity passes.
        if (builder.severities == null || builder.severities.length == 0) {
            return true;
        }
        for (AlertSeverity severity : builder.severities) {
            if (severity.equals(eventSeverity)) {
                return true;
            }
        }
        return false;
    }

    private boolean isInServerList(String serverId) {
        if (serverIds != null && !serverIds.isEmpty())
            return serverIds.contains(serverId);
        return true;
    }

    protected void process(RaisedAlert raisedAlert) throws Exception {
        builder.action.doAction(raisedAlert);
    }

    public String getName() {
        return builder.name;
    }

    /**
     * The action is shared with the builder, so this tears down the same object a reinstall of
     * that builder will initialize.
     */
    public void destroy() throws Exception {
        builder.action.destroy();
    }
    
}
