package com.garletia.console.alert;

/**
 * Severity of an alert definition and of a raised alert. The constant names equal those of the
 * agent's Severity, which is mapped by name; getName() is the label notifications filter by.
 */
public enum AlertSeverity {
    INFO("Info"),
    WARNING("Warning"),
    CRITICAL("Critical"),
    FATAL("Fatal");

    private final String name;

    private AlertSeverity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
