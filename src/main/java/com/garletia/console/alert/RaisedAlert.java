package com.garletia.console.alert;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An alert that went off on a server (or for a console-only check). Stored as a galaxy:alert node
 * under "raisedAlerts" and sent to the client. Its public getters also serve as the ${...}
 * placeholders of notification texts.
 */
public class RaisedAlert implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    private String description;
    private AlertSeverity severity;
    private String source;
    private String serverId;
    private String serverName;
    private long timestamp;
    private boolean read;
    private Map<String, String> properties = new HashMap<String, String>();

    /**
     * Null until the alert is first saved.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The AlertDefinitionType id, or the agent's alert type for alerts an agent raised.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AlertSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(AlertSeverity severity) {
        this.severity = severity;
    }

    /**
     * What raised the alert, e.g. a server name, a URL or the agent's source.
     */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * One line for mail subjects and bodies, e.g. "Critical alert 'Heap' on server1: Heap is low".
     * The server name is used when known, otherwise the source.
     */
    public String getSummary() {
        String severityName = severity != null ? severity.getName() : "Unknown";
        String origin = serverName != null ? serverName : source;
        return severityName + " alert '" + name + "' on " + origin + ": " + description;
    }
}
