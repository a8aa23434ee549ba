/*
 * Stand-in for the host platform's NotFoundException.
 */
package org.mule.galaxy;

/**
 * A requested object (an item, a stored object, a tree item) does not exist. The message names
 * what was looked for.
 */
public class NotFoundException extends GalaxyException {

    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }
}
