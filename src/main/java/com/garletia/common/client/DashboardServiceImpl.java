/*
 * Passes dashboard portlet and chart requests to a portlet DAO and a chart service. It stamps the
 * current user's ID on anything it saves and turns persistence exceptions into RPC exceptions.
 * Portlet lists are filtered by the current user, and server portlets also by server ID.
 */
package com.garletia.common.client;

import com.garletia.common.charts.ChartService;
import com.garletia.console.client.dashboard.DashboardService;
import com.garletia.console.dashboard.PortletDefinitionDao;
import com.garletia.console.portlet.PortletDefinition;

import java.util.List;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class DashboardServiceImpl implements DashboardService {
    private PortletDefinitionDao portletDefinitionDao;
    private ChartService chartService;

    public void delete(String portletDefinitionId) throws ItemNotFoundException {
        portletDefinitionDao.delete(portletDefinitionId);
    }

    public List<PortletDefinition> getGlobalPortlets() {
        return portletDefinitionDao.getGlobalPortlets(SecurityUtils.getCurrentUser());
    }

    public List<PortletDefinition> getServerPortlets(String serverId) {
        return portletDefinitionDao.getServerPortlets(SecurityUtils.getCurrentUser(), serverId);
    }

    /**
     * The user ID is set before saving so the stored definition belongs to the caller; the ID is
     * read after the save and returned.
     */
    public String save(PortletDefinition definition) throws ItemNotFoundException, ItemExistsException {
        try {
            definition.setUserId(SecurityUtils.getCurrentUser().getId());
            portletDefinitionDao.save(definition);
        } catch (DuplicateItemException e) {
            throw new ItemExistsException();
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
        return definition.getId();
    }

    public List<ChartDefinition> getServerCharts(String serverId) throws RPCException, ItemNotFoundException {
        return chartService.getServerCharts(serverId);

    }

    public List<ChartDefinition> getPortletCharts(String portletId) throws RPCException, ItemNotFoundException {
        return chartService.getPortletCharts(portletId);
    }

    /**
     * Deletes every listed chart before saving any, and a null removal list skips deletion. Each
     * saved chart gets the current user's ID. A failure stops the loop, and nothing here undoes
     * the deletions and saves made before it.
     */
    public void saveCharts(List<ChartDefinition> charts, List<String> removeChartIds) throws RPCException, ItemNotFoundException {
        try {
            if (removeChartIds != null) {
                for (String id : removeChartIds) {
                    chartService.delete(id);
                }
            }

            for (ChartDefinition d : charts) {
                d.setUserId(SecurityUtils.getCurrentUser().getId());
                chartService.save(d);
            }
        } catch (DuplicateItemException e) {
            // A duplicate chart becomes a generic RPCException rather than ItemExistsException.
            throw new RPCException("Could not save charts.");
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
    }

    /**
     * Saves the charts without removing any.
     */
    public void saveCharts(List<ChartDefinition> charts) throws RPCException, ItemNotFoundException {
        saveCharts(charts, null);
    }

    public void setPortletDefinitionDao(PortletDefinitionDao portletDefinitionDao) {
        this.portletDefinitionDao = portletDefinitionDao;
    }


    public void setChartService(ChartService chartService) {
        this.chartService = chartService;
    }
}
