/*
 * Stand-in for the host platform's QueryException.
 */
package org.mule.galaxy.query;

import org.mule.galaxy.RegistryException;

/**
 * The repository refused a registry query. It is a RegistryException, so callers that handle
 * registry failures handle it too.
 */
public class QueryException extends RegistryException {

    private static final long serialVersionUID = 1L;

    public QueryException(Throwable cause) {
        super(cause);
    }
}
