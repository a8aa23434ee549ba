package com.garletia.console.dashboard;

import com.garletia.console.portlet.PortletDefinition;

import java.util.List;

import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.mule.galaxy.security.User;

/**
 * Stores the portlets of the users' dashboards in the repository, one node per portlet below
 * "portletDefinitions".
 */
public class PortletDefinitionDaoImpl extends AbstractReflectionDao<PortletDefinition> implements PortletDefinitionDao {

    public PortletDefinitionDaoImpl() throws Exception {
        super(PortletDefinition.class, "portletDefinitions", true);
    }

    public List<PortletDefinition> getGlobalPortlets(User user) {
        return find("userId", user.getId());
    }
}
