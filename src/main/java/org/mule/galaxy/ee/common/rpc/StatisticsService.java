package org.mule.galaxy.ee.common.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

/**
 * Tells the client which statistics a server collects.
 */
public interface StatisticsService extends RemoteService {

    Set<String> list(String serverId) throws RPCException;
}
