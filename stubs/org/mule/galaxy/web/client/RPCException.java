/*
 * Stand-in for the host platform's RPC exception, the one exception the web client is sent.
 */
package org.mule.galaxy.web.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A failure reported to the GWT client, with a message fit to show.
 */
public class RPCException extends Exception implements IsSerializable {

    /**
     * For GWT serialization.
     */
    public RPCException() {
    }

    public RPCException(String message) {
        super(message);
    }

    public RPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
