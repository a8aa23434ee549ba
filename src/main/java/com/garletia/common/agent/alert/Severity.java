package com.garletia.common.agent.alert;

/**
 * Severity of an SLA as the agent knows it. The console maps it to and from its own AlertSeverity
 * by constant name, so both enums hold the same names.
 */
public enum Severity {
    INFO,
    WARNING,
    CRITICAL,
    FATAL
}
