/*
 * Checks the rules Exceptions.translate uses to turn server-side failures into an RPCException for
 * the client. A connect failure keeps only the root cause's message, an exception the client can
 * receive becomes the cause, duplicate and not-found errors map to their client counterparts, and
 * access denial and other errors carry only a message.
 */
package com.garletia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;

import org.junit.Test;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;
import org.springframework.remoting.RemoteConnectFailureException;

public class ExceptionsTest {

    @Test
    public void translateFollowsItsRules() {
        // The outer text "Could not connect" is dropped: the test expects the message of the
        // nested ConnectException and no cause.
        RPCException unreachable = Exceptions.translate(
            new RemoteConnectFailureException("Could not connect", new ConnectException("Connection refused")));
        assertEquals("Connection refused", unreachable.getMessage());
        assertNull(unreachable.getCause());

        // an exception the client can receive is passed on as the cause
        ItemNotFoundException serializable = new ItemNotFoundException();
        assertSame(serializable, Exceptions.translate(serializable).getCause());

        // The server's DuplicateItemException is not passed on; its message is copied and an
        // ItemExistsException becomes the cause.
        RPCException duplicate = Exceptions.translate(new DuplicateItemException("server s1"));
        assertEquals("server s1", duplicate.getMessage());
        assertTrue(duplicate.getCause() instanceof ItemExistsException);

        RPCException missing = Exceptions.translate(new NotFoundException("server s2"));
        assertEquals("server s2", missing.getMessage());
        assertTrue(missing.getCause() instanceof ItemNotFoundException);

        // Access denial is reworded to a fixed sentence and carries no cause.
        RPCException denied = Exceptions.translate(new AccessException());
        assertEquals("That action is not allowed.", denied.getMessage());
        assertNull(denied.getCause());

        // Any other exception keeps only its message text.
        RPCException other = Exceptions.translate(new IllegalStateException("disk full"));
        assertEquals("disk full", other.getMessage());
        assertNull(other.getCause());
    }
}
