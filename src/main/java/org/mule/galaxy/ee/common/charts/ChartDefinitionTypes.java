package org.mule.galaxy.ee.common.charts;

/**
 * The kinds of chart a ChartDefinition can be. getId() is the value stored in the definition's
 * type, and it is the constant's name, so queries can compare it as a literal.
 */
public enum ChartDefinitionTypes {

    JMX_ATTRIBUTE_CHART("JMX Attribute"),
    JVM_MEMORY_USAGE_CHART("JVM Memory Usage");

    private final String name;

    private ChartDefinitionTypes(String name) {
        this.name = name;
    }

    public String getId() {
        return name();
    }

    public String getName() {
        return name;
    }
}
