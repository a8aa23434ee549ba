package org.mule.galaxy.ee.common.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

/**
 * Starts and stops the pushing of a server's log records to the client as LogEvents.
 */
public interface LogService extends RemoteService {

    void listen(String serverId);

    void unlisten(String serverId);
}
