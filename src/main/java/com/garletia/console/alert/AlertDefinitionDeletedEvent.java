package com.garletia.console.alert;

/**
 * Fired when an alert definition is deleted, before it is removed from the store.
 */
public class AlertDefinitionDeletedEvent {

    private final String id;

    public AlertDefinitionDeletedEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
