package com.garletia.console.dashboard;

import com.garletia.console.portlet.PortletDefinition;

import java.util.List;

import org.mule.galaxy.Dao;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.security.User;

/**
 * Stores the portlets of the users' dashboards.
 */
public interface PortletDefinitionDao extends Dao<PortletDefinition> {

    void delete(String id);

    void save(PortletDefinition definition) throws DuplicateItemException, NotFoundException;

    /**
     * Returns the portlets of the given user's dashboard, those of no server.
     */
    List<PortletDefinition> getGlobalPortlets(User user);

    /**
     * Returns the given user's portlets of that server.
     */
    List<PortletDefinition> getServerPortlets(User user, String serverId);
}
