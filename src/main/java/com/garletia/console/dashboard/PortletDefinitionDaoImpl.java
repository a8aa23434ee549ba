package com.garletia.console.dashboard;

import com.garletia.console.portlet.PortletDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        return getServerPortlets(user, null);
    }

    public List<PortletDefinition> getServerPortlets(User user, String serverId) {
        Map<String, Object> criteria = new HashMap<String, Object>();
        criteria.put("userId", user.getId());
        // a null server id asks for the portlets that have none
        criteria.put("serverId", serverId);
        return find(criteria);
    }
}
