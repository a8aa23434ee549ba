package com.garletia.console.alert;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Where notifications are sent: an SMTP server ("server", "port", "useSSL", "secured", "username",
 * "password") or an SNMP manager ("oid", "localAddress", "targetAddress", "version", "userName",
 * "authenticationPassword", "privacyPassphrase"). Notifications refer to it by name.
 */
public class AlertDestination implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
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

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
