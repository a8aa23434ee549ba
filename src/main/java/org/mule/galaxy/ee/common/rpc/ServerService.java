package org.mule.galaxy.ee.common.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.GroupConsolePermissions;
import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerGroupsAndPermissions;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;
import org.mule.galaxy.web.rpc.WPermission;

/**
 * Server pages of the client: server groups, the permissions of user groups, and a server's
 * memory pools and JMX beans.
 *
 * @param <T> the server DTO
 */
public interface ServerService<T extends AbstractServer> extends RemoteService {

    /**
     * Returns the server groups the user may view; counts their servers when calculateCounts is
     * set.
     */
    List<ServerGroup> getServerGroups(boolean calculateCounts);

    List<MemoryPool> getMemoryPools(String serverId) throws RPCException;

    void adviseGarbageCollection(String serverId) throws RPCException;

    void adviseFinalization(String serverId) throws RPCException;

    ServerGroupsAndPermissions getServerGroupsAndPermissions() throws RPCException;

    List<WPermission> getPermissions();

    GroupConsolePermissions getPermissions(String groupId) throws RPCException, ItemNotFoundException;

    void savePermissions(GroupConsolePermissions permissions) throws RPCException, ItemNotFoundException;

    List<String> getJmxDomains(String serverId) throws RPCException;

    Set<String> getMBeansForDomain(String serverId, String domain) throws RPCException;

    Map<String, String> getJmxAttributes(String serverId, String objectName) throws RPCException;
}
