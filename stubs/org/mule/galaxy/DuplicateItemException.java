/*
 * Stand-in for the host platform's DuplicateItemException.
 */
package org.mule.galaxy;

/**
 * An object with the same name already exists where a new one was to be stored. The message names
 * the duplicate.
 */
public class DuplicateItemException extends GalaxyException {

    private static final long serialVersionUID = 1L;

    public DuplicateItemException() {
        super();
    }

    public DuplicateItemException(String message) {
        super(message);
    }
}
