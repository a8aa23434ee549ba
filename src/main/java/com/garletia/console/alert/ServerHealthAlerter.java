/*
 * Listens for server health events and, for each active alert definition matching the server and
 * an up or down type, saves a new raised alert describing the change. The handler is marked
 * @Async. The DAO, alert manager and server manager are injected through setters and are all used
 * on each event.
 */
package com.garletia.console.alert;

import com.garletia.common.server.ServerHealthEvent;
import com.garletia.common.server.ServerManager;

import java.util.List;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.OnEvent;

@BindToEvent("com.garletia.common.server.ServerHealthEvent")
public class ServerHealthAlerter {

    private AlertDefinitionDao alertDefinitionDao;
    private AlertManager alertManager;
    private ServerManager serverManager;
    
    @Async
    @OnEvent
    public void onServerHealthEvent(final ServerHealthEvent event) throws Exception{
        // The server is looked up once and its name is reused for the source and the description.
        final AbstractServer server = serverManager.getServer(event.getServerId());
        
        final String type;
        if (event.isUp()) {
            type = "SERVER_UP";
        }
        else {
            type = "SERVER_DOWN";
        }
        
        // Definitions are matched by server and the type string above. An empty list raises
        // nothing, and neither does an inactive definition.
        final List<AlertDefinition> defs = alertDefinitionDao.getDefinitionsForServer(server, type);
        for (AlertDefinition d : defs) {
            if (!d.isActive()) {
                continue;
            }
            RaisedAlert raisedAlert = new RaisedAlert();
            raisedAlert.setSeverity(d.getSeverity());
            raisedAlert.setName(d.getName());
            // The time is taken when the handler runs, not from the event.
            raisedAlert.setTimestamp(System.currentTimeMillis());
            raisedAlert.setSource(server.getName());
            // The raw event id is stored; the DAO strips any prefix up to '$' when it writes the
            // reference.
            raisedAlert.setServerId(event.getServerId());
            // Taken from the definition, not from the local type string used to find it.
            raisedAlert.setType(d.getType());
            
            if (event.isUp()) {
                raisedAlert.setDescription("Server " + server.getName() + " came online.");
            }
            else {
                raisedAlert.setDescription("Server " + server.getName() + " went offline.");
            }
            
            // One alert is saved per active definition, so two matching definitions raise two
            // alerts for the same event.
            alertManager.saveRaisedAlert(raisedAlert);
        }
    }

    public void setAlertDefinitionDao(AlertDefinitionDao alertDefinitionDao) {
        this.alertDefinitionDao = alertDefinitionDao;
    }

    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }
    
    
}
