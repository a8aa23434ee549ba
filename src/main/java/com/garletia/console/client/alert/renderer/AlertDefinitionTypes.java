package com.garletia.console.client.alert.renderer;

/**
 * The alert definition types known to the console. The id is what AlertDefinition.getType()
 * holds; for log, statistic and low memory it is also the watch type the agent reports back as
 * the raised alert's type.
 */
public enum AlertDefinitionTypes {
    LOG("canned.alert.type.log"),
    STATS("canned.alert.type.stats"),
    JMX_ATTRIBUTE("JMX_ATTRIBUTE"),
    LOW_MEMORY("canned.alert.type.lowMemory"),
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
