/*
 * Configures an alert rule through chained setters and registers it with the event manager as an
 * AlertListener. install resolves beans from the Spring context, turns server names into ids,
 * replaces any listener already registered under the same name, initializes the action and then
 * adds the new listener; uninstall removes by name only. The listener keeps a reference to this
 * builder and reads its fields at event time, so setters called after install change a live rule.
 */
package com.garletia.console.alert.builder;

import com.garletia.common.server.ServerManager;
import com.garletia.console.alert.AlertSeverity;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.event.EventManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AlertActionBuilder {

    protected String name;
    protected String[] servers;
    protected AlertFilter filter;
    protected AlertAction action;
    protected AlertSeverity[] severities;
    
    public AlertActionBuilder name(String name) {
        this.name = name;
        return this;
    }

    public AlertActionBuilder servers(String... servers) {
        this.servers = servers;
        return this;
    }

    public AlertActionBuilder filter(AlertFilter filter) {
        this.filter = filter;
        return this;
    }
    
    public AlertActionBuilder severity(AlertSeverity... severities) {
        this.severities = severities;
        return this;
    }
    
    public AlertActionBuilder doAction(AlertAction action) {
        this.action = action;
        return this;
    }
    
    /**
     * Order matters: the old listener is removed and its action destroyed before this action is
     * initialized, because reinstalling the same builder makes the old listener's action this very
     * object.
     */
    public AlertListener install(ApplicationContext context) throws Exception {
        if (action instanceof ApplicationContextAware) {
            ((ApplicationContextAware) this.action).setApplicationContext(context);
        }
                
        EventManager eventManager = (EventManager) context.getBean("eventManager");
        ServerManager serverManager = (ServerManager) context.getBean("serverManager");
        
        List<String> serverIds = new ArrayList<String>();

        // No servers leaves an empty id list, which the listener treats as matching every server.
        if (servers != null) {
            for (String serverName : servers) {
                serverIds.add(serverManager.getServerByName(serverName, false).getId());
            }
        }
        
        AlertListener listener = new AlertListener(this, serverIds);
        
        removeListener(eventManager, name);
        action.initialize();
        eventManager.addListener(listener);
        return listener;
    }
    
    public void uninstall(ApplicationContext context) throws Exception {
        EventManager eventManager = (EventManager) context.getBean("eventManager");
        removeListener(eventManager, name);
    }

    protected void removeListener(EventManager eventManager, String name) throws Exception {
        for (Object listener : eventManager.getListeners()) {
            if (listener instanceof AlertListener) {
                AlertListener alertListener = (AlertListener) listener;
                // name must be set before install or uninstall; a null name throws here once any
                // AlertListener is registered.
                if (name.equals(alertListener.getName())) {
                    eventManager.removeListener(listener);
                    // cleanup by destroying the action (reclaiming allocated resources, closing connections, etc...)
                    alertListener.destroy();
                }
            }
        }
    }
}
