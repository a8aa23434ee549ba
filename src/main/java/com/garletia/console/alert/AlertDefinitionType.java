package com.garletia.console.alert;

/**
 * A kind of alert definition the console offers. Console-only types are checked by the console
 * itself (e.g. URL health, server up/down) and are never sent to an agent as watches.
 */
public class AlertDefinitionType {

    private String id;
    private String name;
    private boolean consoleOnly;

    public AlertDefinitionType() {
    }

    public AlertDefinitionType(String id, String name, boolean consoleOnly) {
        this.id = id;
        this.name = name;
        this.consoleOnly = consoleOnly;
    }

    /**
     * The id stored as AlertDefinition.type and RaisedAlert.type.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The name notifications refer to the type by.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isConsoleOnly() {
        return consoleOnly;
    }

    public void setConsoleOnly(boolean consoleOnly) {
        this.consoleOnly = consoleOnly;
    }
}
