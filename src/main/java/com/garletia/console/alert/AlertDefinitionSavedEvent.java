package com.garletia.console.alert;

/**
 * Fired after an alert definition is saved, active or not.
 */
public class AlertDefinitionSavedEvent {

    private final AlertDefinition definition;

    public AlertDefinitionSavedEvent(AlertDefinition definition) {
        this.definition = definition;
    }

    public AlertDefinition getDefinition() {
        return definition;
    }
}
