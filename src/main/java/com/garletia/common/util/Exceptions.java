/*
 * Turns a server-side exception into an RPCException for the GWT client. The original is kept as
 * the cause only when GWT can serialize it; duplicate and not-found errors get serializable
 * markers in its place.
 */
package com.garletia.common.util;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;
import org.springframework.remoting.RemoteConnectFailureException;

public final class Exceptions {
    private Exceptions() {
    }

    public static RPCException translate(Exception exception) {
        String message;
        // A connect failure carries its useful text on the cause, so that message replaces the
        // wrapper's.
        if (exception instanceof RemoteConnectFailureException) {
            message = exception.getCause().getMessage();
        } else {
            message = exception.getMessage();
        }

        if (exception instanceof IsSerializable) {
            return new RPCException(message, exception);
        } else if (exception instanceof DuplicateItemException) {
            return new RPCException(message, new ItemExistsException());
        } else if (exception instanceof NotFoundException) {
            return new RPCException(message, new ItemNotFoundException());
        } else if (exception instanceof AccessException) {
            // Access errors get a fixed message and no cause, so the original text never reaches
            // the client.
            return new RPCException("That action is not allowed.");
        }
        return new RPCException(message);
    }
}
