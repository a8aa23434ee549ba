/*
 * Stand-in for the host platform's RegistryException.
 */
package org.mule.galaxy;

/**
 * The repository behind the registry failed; the cause is the repository's exception.
 */
public class RegistryException extends GalaxyException {

    private static final long serialVersionUID = 1L;

    public RegistryException(Throwable cause) {
        super(cause);
    }
}
