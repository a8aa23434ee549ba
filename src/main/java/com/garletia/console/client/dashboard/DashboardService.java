package com.garletia.console.client.dashboard;

import com.garletia.console.portlet.PortletDefinition;
import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;

import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * The user's dashboard: its portlets and the charts on them and on server pages.
 */
public interface DashboardService extends RemoteService {

    void delete(String portletDefinitionId) throws ItemNotFoundException;

    List<PortletDefinition> getGlobalPortlets();

    List<PortletDefinition> getServerPortlets(String serverId);

    /**
     * Saves the portlet for the current user and returns its id.
     */
    String save(PortletDefinition definition) throws ItemNotFoundException, ItemExistsException;

    List<ChartDefinition> getServerCharts(String serverId) throws RPCException, ItemNotFoundException;

    List<ChartDefinition> getPortletCharts(String portletId) throws RPCException, ItemNotFoundException;

    /**
     * Deletes the charts with the given ids, if any, then saves the given charts for the current
     * user.
     */
    void saveCharts(List<ChartDefinition> charts, List<String> removeChartIds)
        throws RPCException, ItemNotFoundException;

    void saveCharts(List<ChartDefinition> charts) throws RPCException, ItemNotFoundException;
}
