package com.garletia.console.client.alert.renderer;

/**
 * The alert definition types known to the console. The id is what AlertDefinition.getType()
 * holds.
 */
public enum AlertDefinitionTypes {
    LOG("LOG"),
    STATS("STATS"),
    JMX_ATTRIBUTE("JMX_ATTRIBUTE"),
    LOW_MEMORY("LOW_MEMORY"),
    URL_HEALTH("URL_HEALTH"),
    SERVER_UP("SERVER_UP"),
    SERVER_DOWN("SERVER_DOWN");

    private final String id;

    private AlertDefinitionTypes(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
