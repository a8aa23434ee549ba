package com.garletia.console.alert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Who is told about which raised alerts and how. The lists narrow the alerts (server names,
 * AlertSeverity names, AlertDefinitionType names, alert names; empty means any), the destination
 * is an AlertDestination name, and the properties hold the message settings ("from", "to",
 * "subject", "body" for e-mail, "value" for SNMP).
 */
public class AlertNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * How the notification is sent.
     */
    public enum DestinationType {
        Email,
        SNMP
    }

    private String id;
    private String name;
    private List<String> servers = new ArrayList<String>();
    private List<String> severities = new ArrayList<String>();
    private List<String> alertTypes = new ArrayList<String>();
    private List<String> alertNames = new ArrayList<String>();
    private String destination;
    private DestinationType destinationType;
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

    public List<String> getServers() {
        return servers;
    }

    public void setServers(List<String> servers) {
        this.servers = servers;
    }

    public List<String> getSeverities() {
        return severities;
    }

    public void setSeverities(List<String> severities) {
        this.severities = severities;
    }

    public List<String> getAlertTypes() {
        return alertTypes;
    }

    public void setAlertTypes(List<String> alertTypes) {
        this.alertTypes = alertTypes;
    }

    public List<String> getAlertNames() {
        return alertNames;
    }

    public void setAlertNames(List<String> alertNames) {
        this.alertNames = alertNames;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public DestinationType getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(DestinationType destinationType) {
        this.destinationType = destinationType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return name;
    }
}
