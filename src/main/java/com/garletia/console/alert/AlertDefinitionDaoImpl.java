/*
 * Stores alert definitions under the alertDefinitions JCR node and finds them with XPath queries
 * on the id attribute of a definition's child nodes. One query matches a single server id; the
 * other also matches the server's group ids and can filter by type.
 */
package com.garletia.console.alert;

import java.util.List;

import org.apache.jackrabbit.util.ISO9075;
import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;

public class AlertDefinitionDaoImpl extends AbstractReflectionDao<AlertDefinition> implements AlertDefinitionDao {

    public AlertDefinitionDaoImpl() throws Exception {
        super(AlertDefinition.class, "alertDefinitions", false);
    }

    @Override
    protected String generateNodeName(AlertDefinition t) {
        // Encoded so names with characters not allowed in JCR names still make a valid node name.
        return ISO9075.encode(t.getName());
    }

    @Override
    protected String getObjectNodeName(AlertDefinition t) {
        return t.getName();
    }

    public List<AlertDefinition> getAlertDefinitionsForServer(String id) {
        return doQuery("/jcr:root/" + "alertDefinitions" + "/*[*/@id = '" + escape(id) + "']");
    }

    @SuppressWarnings({"unchecked"})
    public List<AlertDefinition> getDefinitionsForServer(AbstractServer server, String type) {

        List<ServerGroup> groups = server.getGroups();

        StringBuilder groupIdQuery = new StringBuilder();
        for (ServerGroup g : groups) {
            if (groupIdQuery.length() > 0) {
                groupIdQuery.append(" or ");
            }

            groupIdQuery.append("*/@id = '").append(escape(g.getId())).append("'");
        }

        StringBuilder query = new StringBuilder();
        query.append("/jcr:root/alertDefinitions/*[(*/@id = '").append(escape(server.getId())).append("'");

        if (groupIdQuery.length() > 0) {
            query.append(" or (").append(groupIdQuery).append(")");
        }
        query.append(")");

        if (type != null) {
            query.append(" and type = '").append(escape(type)).append("'");
        }

        query.append("]");
        return doQuery(query.toString());
    }

    // quotes are doubled so a value cannot break out of its XPath string literal
    private static String escape(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
