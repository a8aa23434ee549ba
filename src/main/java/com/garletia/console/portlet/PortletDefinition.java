package com.garletia.console.portlet;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;
import java.util.Map;

/**
 * A portlet on a user's dashboard, or on a server's page when it has a serverId. type tells which
 * kind of portlet it is; its configuration holds that kind's settings. Charts point at it through
 * their portletId.
 */
public class PortletDefinition implements IsSerializable {

    private String id;
    private String userId;
    private String serverId;
    private String name;
    private String type;
    private Map<String, String> configuration = new HashMap<String, String>();

    public PortletDefinition() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }
}
