package com.garletia.console.alert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What to watch and where: a named definition of one type, applied to servers and to the servers of
 * server groups. Properties hold the settings of the type (e.g. "url", "period.ms", "regex").
 * Stored under "alertDefinitions" and sent to the client.
 */
public class AlertDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;
    private String type;
    private AlertSeverity severity;
    private boolean active;
    private List<String> serverIds = new ArrayList<String>();
    private List<String> serverGroupIds = new ArrayList<String>();
    private Map<String, String> properties = new HashMap<String, String>();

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The id of an AlertDefinitionType.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AlertSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(AlertSeverity severity) {
        this.severity = severity;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<String> getServerIds() {
        return serverIds;
    }

    public void setServerIds(List<String> serverIds) {
        this.serverIds = serverIds;
    }

    public List<String> getServerGroupIds() {
        return serverGroupIds;
    }

    public void setServerGroupIds(List<String> serverGroupIds) {
        this.serverGroupIds = serverGroupIds;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
