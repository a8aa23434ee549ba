/*
 * Interface for saving, deleting and looking up chart definitions by id, and for listing those
 * attached to a server or a portlet.
 */
package com.garletia.common.charts;

import java.util.List;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.ee.common.dto.ChartDefinition;

public interface ChartService {
    
    List<ChartDefinition> getServerCharts(String serverId);

    List<ChartDefinition> getPortletCharts(String id);

    void delete(String chartId);

    void save(ChartDefinition chart) throws DuplicateItemException, NotFoundException;

    /**
     * The aggregate service calls this to resolve chart ids, and a NotFoundException from it
     * propagates to that service's caller.
     */
    ChartDefinition get(String id) throws NotFoundException;
    
}
