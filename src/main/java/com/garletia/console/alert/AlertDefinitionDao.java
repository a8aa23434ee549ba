package com.garletia.console.alert;

import java.util.List;

import org.mule.galaxy.Dao;
import org.mule.galaxy.ee.common.dto.AbstractServer;

/**
 * Stores AlertDefinition objects. getAlertDefinitionsForServer matches only the server's own id.
 * getDefinitionsForServer also matches the ids of the server's groups and can filter by type.
 */
public interface AlertDefinitionDao extends Dao<AlertDefinition> {

    /**
     * Returns a list of alert definitions where the <tt>id</tt> matches the
     * supplied <tt>id</tt>. This would be the <tt>id</tt> of {@link org.mule.galaxy.ee.common.dto.AbstractServer#getId()}.
     * @param id the server id
     * @return list of alert definitions
     */
    List<AlertDefinition> getAlertDefinitionsForServer(String id);

    /**
     * Returns a list of alert definitions based on the supplied {@link org.mule.galaxy.ee.common.dto.AbstractServer},
     * which includes any {@link org.mule.galaxy.ee.common.dto.ServerGroup} that has been assigned to the particular supplied {@link org.mule.galaxy.ee.common.dto.AbstractServer}.
     * Additional filtering can be defined by providing a supplied <tt>type</tt> parameter.
     *
     * @param server the server whose definitions (and those of its groups) are wanted
     * @param type the definition type to filter on, or <tt>null</tt> for any type
     * @return list of alert definitions
     */
    List<AlertDefinition> getDefinitionsForServer(AbstractServer server, String type);

}
