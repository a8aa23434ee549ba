/*
 * Stand-in for the host platform's PropertyException.
 */
package org.mule.galaxy;

/**
 * A property of an item cannot be read or written.
 */
public class PropertyException extends GalaxyException {

    private static final long serialVersionUID = 1L;

    public PropertyException() {
        super();
    }

    public PropertyException(String message) {
        super(message);
    }
}
