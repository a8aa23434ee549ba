/*
 * Declares the operations for a registry of servers of type T: looking them up by id or name,
 * saving, registering and unregistering them, sorting them into ServerGroup records, querying them
 * per group with start and count paging, checking permissions, and restarting them. Restarts go
 * through a RestartStrategy passed to setRestartStrategy, and the strategies shown here call back
 * into restartServerNow once per id. The batch forms, register with a map of hostnames and
 * unregisterServers, return a map from String keys to Exception values instead of a single result.
 */
package com.garletia.common.server;

import com.garletia.common.server.restart.RestartStrategy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;
import org.mule.galaxy.security.AccessException;

public interface ServerManager<T extends AbstractServer> {
    
    boolean isServerUp(String serverId);

    /**
     * Takes a whole list of ids, whereas restartServerNow takes one id and is the call that can
     * throw AccessException, which the shown strategies catch for each id.
     */
    void restartServers(List<String> serverIds);

    void restartServerNow(String serverId) throws AccessException;

    /**
     * Accepts a strategy; the shown ones take this manager and a list of ids and either restart
     * each at once or pause between them.
     */
    void setRestartStrategy(RestartStrategy strategy);

    T getServer(String serverId) throws NotFoundException, RegistryException,
                               AccessException;
    
    /**
     * Takes a boolean flag besides the name, and unlike getServer this lookup can also throw
     * IOException.
     */
    T getServerByName(String name, boolean onlyIfRegisteredForQos) throws NotFoundException,
                                         RegistryException, AccessException,
                                         IOException;

    T saveServer(T server) throws MalformedURLException,
                                           NotFoundException, RegistryException,
                                           AccessException, PropertyException, PolicyException;
    
    /**
     * Batch form of the single-host register below, which returns T or throws; this one declares
     * fewer checked exceptions and returns a map of String to Exception.
     */
    Map<String,Exception> register(Map<String,String> hostnames, List<String> groupIds) 
        throws RegistryException, NotFoundException, AccessException;
    
    T register(String hostname, String contextPath, List<String> groupIds) 
        throws DuplicateItemException, RegistryException, PolicyException, 
               PairingException, MalformedURLException, AccessException, IOException;
    
    void unregister(String id) throws RegistryException, AccessException, IOException, NotFoundException ;

    Map<String,Exception> unregisterServers(Collection<String> ids) throws NotFoundException, RegistryException, AccessException;

    long getServerCount(String query);

    void addServersToGroup(Collection<String> serverIds, String groupId) throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException;

    void removeServersFromGroup(Collection<String> serverIds, String groupId) throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException;

    List<ServerGroup> getServerGroups(boolean calculateCounts);
    
    List<ServerGroup> getServerGroups(String name, boolean calculateCounts);

    String saveServerGroup(ServerGroup group) throws DuplicateItemException, NotFoundException, AccessException;

    ServerGroup getServerGroup(String id) throws NotFoundException, AccessException;

    ServerGroup getServerGroupByName(String name) throws NotFoundException, AccessException;

    void deleteServerGroup(String groupId) throws AccessException;

    /**
     * Paged by start and count and filtered by a name string; getServersForGroups takes a list of
     * group ids, and getServersResultsForGroup returns SearchResults instead of Results<T>.
     */
    Results<T> getServersForGroup(String groupId, int start, int count, String name)
        throws RegistryException, QueryException, NotFoundException, AccessException;

    Results<T> getServersForGroups(List<String> groupIds, int start, int count, String name)
        throws RegistryException, QueryException, NotFoundException, AccessException;

    SearchResults getServersResultsForGroup(List<String> groupIds, final int start, final int count, String name)
        throws RegistryException, QueryException;

    /**
     * The two overloads check a permission against a server object or against an id, and only the
     * id form can also throw NotFoundException and RegistryException.
     */
    void assertAccess(String permission, T server) throws AccessException;
    void assertAccess(String permission, String serverId) throws AccessException, NotFoundException, RegistryException;
}
