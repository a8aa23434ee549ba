/*
 * Stand-in for the host platform's PolicyException.
 */
package org.mule.galaxy.policy;

import org.mule.galaxy.GalaxyException;

/**
 * The host's policies refuse a change to an item. The stand-in has no policies, so nothing throws
 * it; it is declared where the host declares it.
 */
public class PolicyException extends GalaxyException {

    private static final long serialVersionUID = 1L;

    public PolicyException() {
        super();
    }

    public PolicyException(String message) {
        super(message);
    }
}
