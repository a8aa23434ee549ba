/*
 * Forwards statistics listing requests to the agent statistics service for a chosen server.
 */
package com.garletia.common.client;

import com.garletia.common.remoting.RemoteContext;

import java.util.Set;

import org.mule.galaxy.ee.common.rpc.StatisticsService;
import org.mule.galaxy.web.client.RPCException;

public class StatisticsServiceImpl implements StatisticsService {

    private final com.garletia.common.agent.stats.StatisticsService statisticsService;

    public StatisticsServiceImpl(final com.garletia.common.agent.stats.StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    @Override
    public Set<String> list(final String serverId) throws RPCException {
        // The server id goes into RemoteContext first so that the agent call is made for that
        // server.
        RemoteContext.setServerId(serverId);
        return statisticsService.list();
    }
}
