/*
 * Stand-in for the host platform's base exception: the checked exception every host failure
 * extends.
 */
package org.mule.galaxy;

/**
 * Base of the host's checked exceptions.
 */
public class GalaxyException extends Exception {

    private static final long serialVersionUID = 1L;

    public GalaxyException() {
        super();
    }

    public GalaxyException(String message) {
        super(message);
    }

    public GalaxyException(Throwable cause) {
        super(cause);
    }

    public GalaxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
