package com.garletia.common.agent.sla;

import com.garletia.common.agent.alert.Severity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A service level the agent watches. The id names the watch; properties carry the settings of the
 * watch type (e.g. "regex", "memory.pool", "statName").
 */
public class SLA implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String description;
    private Severity severity;
    private Map<String, String> properties = new HashMap<String, String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    /**
     * The live map: changes to it change the SLA.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
