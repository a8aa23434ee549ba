/*
 * Stand-in for the host platform's query restriction.
 */
package org.mule.galaxy.query;

import java.util.List;

/**
 * A condition on one property of an item. A property name ending in ".id" (e.g.
 * "server.groups.id") compares the ids kept in the property before it.
 */
public class OpRestriction {

    public enum Operator {
        /** The property holds one of the given values. */
        IN,
        /** The property contains the given text. */
        LIKE
    }

    private final Operator operator;
    private final String property;
    private final Object value;

    private OpRestriction(Operator operator, String property, Object value) {
        this.operator = operator;
        this.property = property;
        this.value = value;
    }

    public static OpRestriction in(String property, List<String> values) {
        return new OpRestriction(Operator.IN, property, values);
    }

    public static OpRestriction like(String property, String text) {
        return new OpRestriction(Operator.LIKE, property, text);
    }

    public Operator getOperator() {
        return operator;
    }

    public String getProperty() {
        return property;
    }

    /**
     * A List of Strings for IN, a String for LIKE.
     */
    public Object getValue() {
        return value;
    }
}
