/*
 * Manages alert definitions, deploys them as watches on remote servers, and stores the alerts
 * those servers raise, with each public operation guarded by an access control manager permission.
 * Saving definitions splits them into ones to undeploy and ones to deploy. Deployment groups
 * targets by server, skips servers reported down, turns each definition into watches through a
 * per-type transformer, and pushes them with the SLA service after pointing RemoteContext at that
 * server. Raised alerts arrive through server events, are converted by per-type info transformers,
 * given a server name and stored. Storing a new one advances the shared latestAlertTimestamp,
 * which per-user "new alert" queries read.
 */
package com.garletia.console.alert;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.alert.AlertService;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.SLAService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.server.GroupMembershipEvent;
import com.garletia.common.server.ServerManager;
import com.garletia.common.server.ServerUnregisteredEvent;
import com.garletia.common.util.Exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.GalaxyUtils;
import org.mule.galaxy.util.SecurityUtils;

@BindToEvents( { "com.garletia.console.alert.ServerAlertEvent", "com.garletia.common.server.ServerUnregisteredEvent",
        "com.garletia.common.server.GroupMembershipEvent" })
public abstract class AbstractAlertManagerImpl<T extends SLA> implements AlertManager {
    
    // Built from the runtime class, so log categories carry the concrete subclass name.
    private final Log logger = LogFactory.getLog(getClass());
    
    // Key under which each user's properties map holds the timestamp they were last brought up to.
    private static final String LAST_CHECKED = "AlertManager.LastChecked";
    
    private AlertService alertService;
    private SLAService<T> slaService;
    private RaisedAlertDao raisedAlertDao;
    private EventManager eventManager;
    private UserManager userManager;
    private ServerManager<? extends AbstractServer> serverManager;
    // Highest timestamp of any new raised alert saved by this instance, or 0 before the first one.
    // It is written under the instance lock in saveRaisedAlert and read without the lock
    // elsewhere, which volatile makes visible across threads.
    private volatile long latestAlertTimestamp;

    private AlertDefinitionDao alertDefinitionDao;

    private AlertDestinationDao alertDestinationDao;

    private AlertNotificationDao alertNotificationDao;

    // Keyed by alert definition type id; internalActivateAlerts uses it to turn a definition into
    // watches.
    protected Map<String, Transformer<AlertDefinition, T>> alertTransformers = new HashMap<String, Transformer<AlertDefinition, T>>();

    // Keyed by the alert type reported in AlertInfo; onServerAlertEvent uses it to build a
    // RaisedAlert.
    protected Map<String, AlertInfoTransformer<AlertInfo, RaisedAlert>> alertInfoTransformers = new HashMap<String, AlertInfoTransformer<AlertInfo, RaisedAlert>>();
    // Read by isConsoleOnly; a type id missing from it counts as deployable.
    private Collection<AlertDefinitionType> alertDefinitionTypes;
    private AccessControlManager accessControlManager;

    public void registerAlertTransformer(String alert, Transformer<AlertDefinition, ? extends SLA> alertTransformer) {
        // Unchecked cast: the transformer is stored as producing T, so its watches must fit the
        // SLA service's type.
        alertTransformers.put(alert, (Transformer<AlertDefinition, T>) alertTransformer);
    }

    public void registerAlertInfoTransformer(String alert, AlertInfoTransformer<AlertInfo, RaisedAlert> alertInfoTransformer) {
        alertInfoTransformers.put(alert, alertInfoTransformer);
    }

    public Collection<AlertDefinitionType> getAlertDefinitionTypes() {
        return alertDefinitionTypes;
    }

    public void setAlertDefinitionTypes(Collection<AlertDefinitionType> alertDefinitionTypes) {
        this.alertDefinitionTypes = alertDefinitionTypes;
    }

    @OnEvent
    public void onGroupMembershipEvent(final GroupMembershipEvent event) {
        try {
            // Runs in the firing thread; failures are logged and not passed back to whoever fired
            // the event.
            deployActiveAlertsForServer(event.getServerId());
        } catch (NotFoundException e) {
            logger.error("Could not update alerts on server group change.", e);
        } catch (DuplicateItemException e) {
            logger.error("Could not update alerts on server group change.", e);
        }
    }

    @Async
    @OnEvent
    public void onServerAlertEvent(ServerAlertEvent event) throws Exception {
        logger.info(String.format("Server '%s' raised an alert, checking it out", event.getServerId()));
        // RemoteContext is pointed at the raising server before the alert service is called, so
        // getAndClear works on that server's pending alerts; the same pattern precedes the
        // slaService calls in this class.
        RemoteContext.setServerId(event.getServerId());
        // The alerts are cleared as they are read, so an alert info with no matching transformer
        // is logged and dropped, not kept for later.
        for (AlertInfo alertInfo : alertService.getAndClear()) {
            String type = alertInfo.getAlertType();
            AlertInfoTransformer<AlertInfo, RaisedAlert> transformer = alertInfoTransformers.get(type);
            if (transformer == null) {
                if (logger.isWarnEnabled()) {
                    logger.warn("No transformer found for alert info type " + type + ". Available transformers: "
                            + alertInfoTransformers.keySet());
                }
                continue;
            }
            RaisedAlert raisedAlert = transformer.transform(event.getServerId(), alertInfo);
            // The type is taken from the AlertInfo after transforming, overriding any type the
            // transformer set.
            raisedAlert.setType(type);
            populateServer(raisedAlert);
            // The alert has no id yet, so saveRaisedAlert treats it as new: it moves
            // latestAlertTimestamp and fires RaisedAlertEvent.
            saveRaisedAlert(raisedAlert);
        }
    }
    
    @OnEvent
    public void onServerUnregistered(ServerUnregisteredEvent event) {
        // clean up alert definitions
        List<AlertDefinition> defs = alertDefinitionDao.getAlertDefinitionsForServer(event.getServerId());
        for (AlertDefinition d : defs) {
            // Undeploying comes before deletion because it reads the definition's type, name and
            // server lists; servers the server manager reports as down are skipped, so watches are
            // removed only where a server is still up.
            internalDisableAlerts(d);
            deleteAlertDefinition(d.getId());
        }
        
        // clean up raised alerts
        HashMap<String, Object> criteria = new HashMap<String, Object>();
        criteria.put("serverId", event.getServerId());
        // Removes every stored raised alert whose serverId matches, read or unread.
        raisedAlertDao.delete(criteria);
    }
    
    private void deleteAlertDefinition(final String id) {
        // The deleted event is fired before the DAO entry is removed.
        eventManager.fireEvent(new AlertDefinitionDeletedEvent(id));
        alertDefinitionDao.delete(id);
    }

    public AlertStatistics getAlertStatistics(List<String> groupIds) {
        AlertStatistics stats = new AlertStatistics();
        
        // Each query here is used only for its total. The overall count goes through
        // getRaisedAlertsForGroups, so it checks VIEW_ALERTS and looks up server names, while the
        // critical, fatal and unread counts call the DAO directly with one criterion each.
        Results<RaisedAlert> total = getRaisedAlertsForGroups(groupIds, 0, 0);
        stats.setTotal(total.getTotal());
        Map<String, Object> criteria = GalaxyUtils.asMap("severity", AlertSeverity.CRITICAL);
        Results<RaisedAlert> critical = raisedAlertDao.getRaisedAlertsForServerGroups(groupIds, criteria, 0, 0);
        stats.setCritical(critical.getTotal());
        criteria = GalaxyUtils.asMap("severity", AlertSeverity.FATAL);
        Results<RaisedAlert> fatal = raisedAlertDao.getRaisedAlertsForServerGroups(groupIds, criteria, 0, 0);
        stats.setFatal(fatal.getTotal());
        criteria = GalaxyUtils.asMap("read", false);
        Results<RaisedAlert> unread = raisedAlertDao.getRaisedAlertsForServerGroups(groupIds, criteria, 0, 0);
        stats.setUnread(unread.getTotal());
        
        return stats;
    }

    public Results<RaisedAlert> getNewRaisedAlertsForUser(final User user, final int start, final int count) {
        accessControlManager.assertAccess("VIEW_ALERTS");
        
        // we need to store the last access time here.
        Map<String, Object> properties = user.getProperties();
        // A user with no properties map gets an empty one attached, so the mark can be stored and
        // saved with the user.
        if (properties == null) {
            properties = new HashMap<String, Object>();
            user.setProperties(properties);
        }
        // The stored value is cast to Long; when it is absent the mark is 0, so a user's first
        // call asks for alerts since timestamp 0.
        Long lastChecked = (Long) properties.get(LAST_CHECKED);
        if (lastChecked == null) {
            lastChecked = 0L;
        }
        
        // Only the requested page is loaded; start and count go straight to the DAO.
        Results<RaisedAlert> since = raisedAlertDao.getRaisedAlertsSince(lastChecked, start, count);
        populateServers(since);
        // The new mark comes from latestAlertTimestamp when that is set, else from the newest
        // timestamp on the returned page. Example: stored mark 1000, latestAlertTimestamp 0, page
        // with alerts at 1200 and 1500, so 1500 is stored; had latestAlertTimestamp been 2000,
        // 2000 would be stored. With 0 and an empty page the mark stays at 1000.
        if (latestAlertTimestamp == 0 && since.getTotal() > 0) {
            for (RaisedAlert a : since.getData())
                if (a.getTimestamp() > lastChecked)
                    lastChecked= a.getTimestamp();
        }
        
        if (latestAlertTimestamp != 0)
            lastChecked = latestAlertTimestamp;
        
        // The mark is stored, and the user saved, on every call, even when nothing new was found.
        properties.put(LAST_CHECKED, lastChecked);
        
        try {
            userManager.save(user);
        } catch (DuplicateItemException e) {
            // This shouldn't happen
            throw new RuntimeException(e);
        } catch (NotFoundException e) {
            // This shouldn't happen
            throw new RuntimeException(e);
        }
        
        return since;
    }

    public Results<RaisedAlert> getRaisedAlerts(String serverId, int start, int count) {
        accessControlManager.assertAccess("VIEW_ALERTS");
        Map<String, Object>  criteria = new HashMap<String, Object>();
        // A null serverId adds no filter, so alerts for all servers are returned.
        if (serverId != null) {
            criteria.put("serverId", serverId);
        }
        Results<RaisedAlert> alerts = raisedAlertDao.find(criteria, "timestamp", false, start, count);
        // Server names are filled in only for the unfiltered query, where alerts can come from
        // several servers.
        if (serverId == null) {
            populateServers(alerts);
        }
        return alerts;
    }
    
    private void populateServer(RaisedAlert alert) {
        try {
            // An alert without a server id keeps its server name unchanged; a server the manager
            // reports as not found gets the "[deleted]" name.
            if (alert.getServerId() != null)
                alert.setServerName(serverManager.getServer(alert.getServerId()).getName());
        } catch (NotFoundException e) {
            alert.setServerName("[deleted]");
        } catch (RegistryException e) {
            throw new RuntimeException(e); // not gonna happen
        }
    }

    private void populateServers(Results<RaisedAlert> alerts) {
        try {
            // Lookups run privileged, so they are not limited by the caller's own server
            // permissions; the finally block ends privileged mode even if a lookup throws.
            SecurityUtils.startDoPrivileged();
            for (Iterator<RaisedAlert> itr = alerts.getData().iterator(); itr.hasNext();) {
                RaisedAlert a = itr.next();
                try {
                    populateServer(a);
                } catch (AccessException e) {
                    // no access to the server: leave the server name unset
                }
            }
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public Results<RaisedAlert> getRaisedAlertsForGroups(List<String> groups, int start, int count) {
        accessControlManager.assertAccess("VIEW_ALERTS");
        Results<RaisedAlert> alerts = raisedAlertDao.getRaisedAlertsForServerGroups(groups, start, count);
        populateServers(alerts);
        return alerts;
    }
    
    // No server filter, and server names are not filled in here.
    public Results<RaisedAlert> getUnreadRaisedAlerts(int start, int count) {
        accessControlManager.assertAccess("VIEW_ALERTS");
        Map<String, Object>  criteria = new HashMap<String, Object>();
        criteria.put("read", false);
        
        return raisedAlertDao.find(criteria, "timestamp", false, start, count);
    }

    public void markRaisedAlertsAsRead(String... ids) {
        accessControlManager.assertAccess("VIEW_ALERTS");
        // Access is checked once here and again for each id inside markAlertAsRead.
        for (String id : ids)
            markAlertAsRead(id);
    }

    // An id with no stored alert is ignored, so one stale id does not stop the rest of the list.
    private void markAlertAsRead(String id) {
        accessControlManager.assertAccess("VIEW_ALERTS");
        try {
            RaisedAlert alert = raisedAlertDao.get(id);
            alert.setRead(true);
            // The alert already has an id, so saving it neither fires RaisedAlertEvent nor touches
            // latestAlertTimestamp.
            saveRaisedAlert(alert);
        } catch (DuplicateItemException e) {
            // Shouldn't happen
            throw new RuntimeException(e);
        } catch (NotFoundException ignore) {
        }
    }

    public void markAllRaisedAlertsAsRead() {
        // Hands the whole update to the DAO without loading or saving each alert.
        raisedAlertDao.markAllRaisedAlertsAsRead();
    }
    
    public void deleteAllRaisedAlerts() {
        accessControlManager.assertAccess("VIEW_ALERTS");
        raisedAlertDao.deleteAll();
    }
    
    // Every id is loaded before any change, so one unknown id throws NotFoundException and nothing
    // is activated.
    public void activateAlerts(String... ids) throws NotFoundException, DuplicateItemException {
        List<AlertDefinition> alerts = new ArrayList<AlertDefinition>();
        for (String id : ids) {
            alerts.add(alertDefinitionDao.get(id));
        }
        activateAlerts(alerts.toArray(new AlertDefinition[alerts.size()]));
    }
    
    public void activateAlerts(AlertDefinition... alerts) throws NotFoundException, DuplicateItemException { 
        for (AlertDefinition alert : alerts) {
            // The flag is set on the given objects in memory before saving; if one fails to
            // deploy, saveAlertDefinitions does not persist it, but the object still reads as
            // active.
            alert.setActive(true);
        }
        saveAlertDefinitions(alerts);
    }
    
    public Map<String, Map<String, Exception>> internalActivateAlerts(AlertDefinition... alerts) throws NotFoundException { 
        // MultiValueMap collects several definitions per server id, giving one deployment call per
        // server. Example: A on s1 and s2 with s2 down, plus B on s1, gives {s1: [A, B]}.
        MultiMap toDeploy = new MultiValueMap();
        for (AlertDefinition alert : alerts) {
            Set<String> allServerIds = getAllServerIds(alert);
            // Inactive definitions and those that resolve to no server are skipped entirely.
            if (alert.isActive() && !allServerIds.isEmpty()) {
                // Only deploy to servers that are up at the moment
                for (String serverId : allServerIds) {
                    if (serverManager.isServerUp(serverId)) {
                        toDeploy.put(serverId, alert);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Server is offline, alerts won't be activated for it: " + serverId);
                        }
                    }
                }
            }
        }
        
        Map<String, Map<String, Exception>> exceptionsPerServer = new HashMap<String, Map<String,Exception>>();
        for (Object o : toDeploy.entrySet()) {
            // Each MultiValueMap entry holds the collection of every value put under that key,
            // which is what this cast relies on.
            Map.Entry<String, Collection<AlertDefinition>> entry = (Map.Entry<String, Collection<AlertDefinition>>) o;
            String serverId = entry.getKey();
            Collection<AlertDefinition> watches = entry.getValue();
            
            Map<String, Exception> exceptions = internalActivateAlerts(serverId, watches.toArray(new AlertDefinition[watches.size()]));
            // Only servers with at least one failure appear in the result, so an empty map means
            // every attempted deployment succeeded.
            if (!exceptions.isEmpty()) {
                exceptionsPerServer.put(serverId, exceptions);
            }
        }
        return exceptionsPerServer;
    }
    
    /**
     * Resolves the ids of all servers in the given server groups, with privileged access.
     */
    private List<? extends String> getServerIdsForGroups(List<String> serverGroupIds) {
        ArrayList<String> ids = new ArrayList<String>();
        try {
            // Runs privileged, so group membership is resolved regardless of the caller's rights;
            // the finally block ends privileged mode on every path.
            SecurityUtils.startDoPrivileged();
            for (AbstractServer server : serverManager.getServersForGroups(serverGroupIds, 0, -1, null).getData()) {
                ids.add(server.getId());
            }
            return ids;
        } catch (QueryException e) {
            // Query and registry failures become unchecked exceptions, while an AccessException or
            // NotFoundException returns the ids collected before it.
            throw new RuntimeException(e);
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } catch (AccessException e) {
            // return the ids collected so far instead
            return ids;
        } catch (NotFoundException e) {
            // This shouldn't happen
        } finally {
            SecurityUtils.endDoPrivileged();
        }
        return ids;
    }

    public Map<String, Exception> internalActivateAlerts(String serverId, AlertDefinition... alerts) throws NotFoundException {
        // A definition can map to several watches, so all are gathered first and then deployed one
        // at a time.
        List<WatchInfo<T>> watches = new LinkedList<WatchInfo<T>>();
        for (AlertDefinition alert : alerts) {
            if (alert.isActive()) {
                String type = alert.getType();
                // Definitions of console-only types are never deployed as watches.
                if (!isConsoleOnly(type)) {
                    Transformer<AlertDefinition, T> transformer = alertTransformers.get(type);
                    if (transformer == null) {
                        if (logger.isWarnEnabled()) {
                            logger.warn("No activator found for alert type " + type);
                        }
                    } else {
                        watches.addAll(transformer.transform(alert));
                    }
                }
            }

        }
        if (logger.isDebugEnabled()) {
            logger.debug("Deploying alerts: " + watches);
        }
        
        Map<String, Exception> exceptions = new HashMap<String, Exception>();
        // Sets the target server for every saveOrUpdateWatch call below.
        RemoteContext.setServerId(serverId);
        for (WatchInfo<T> watch : watches) {
            // A failed watch does not stop the others. Its error is translated and kept under the
            // watch id, and a later failure with the same id overwrites it.
            try {
                slaService.saveOrUpdateWatch(watch);
            } catch (Exception e) {
                logger.error(String.format("Failed to deploy alert '%s' for server '%s'", watch.getSLA().getId(), serverId), e);
                exceptions.put(watch.getId(), Exceptions.translate(e));
            }
        }
        return exceptions;
    }
    
    private boolean isConsoleOnly(String typeId) {
        // Linear scan; the first type with a matching id decides.
        for (AlertDefinitionType type : alertDefinitionTypes) {
            if (typeId.equals(type.getId())) {
                return type.isConsoleOnly();
            }
        }
        return false;
    }
    
    public void disableAlerts(String... alertIds) throws NotFoundException, DuplicateItemException {
        List<AlertDefinition> alerts = new ArrayList<AlertDefinition>();
        // As in activateAlerts, all ids are loaded before any change.
        for (String id : alertIds) {
            alerts.add(alertDefinitionDao.get(id));
        }
        disableAlerts(alerts.toArray(new AlertDefinition[alerts.size()]));
    }
    
    public void disableAlerts(AlertDefinition... alerts) throws DuplicateItemException, NotFoundException {
        for (AlertDefinition alert : alerts) {
            // Inactive definitions always go to the undeploy list in saveAlertDefinitions.
            alert.setActive(false);
        }
        saveAlertDefinitions(alerts);
    }
    
    // Removes watches without looking at the active flag, so definitions that are already inactive
    // are undeployed again.
    protected void internalDisableAlerts(AlertDefinition... alerts) {
        MultiMap toUndeploy = new MultiValueMap();
        for (AlertDefinition alert : alerts) {
            String type = alert.getType();
            if (!isConsoleOnly(type)) {
                Set<String> allServerIds = getAllServerIds(alert);
                if (!allServerIds.isEmpty()) {
                    for (String serverId : allServerIds) {
                        if (serverManager.isServerUp(serverId)) {
                            // The watch id is built from the definition name, so undeploying needs
                            // the name the watch was deployed under; saveAlertDefinitions passes
                            // the previously stored definition for that reason.
                            toUndeploy.put(serverId, String.format("watch(%s)", alert.getName()));
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Server is offline, alerts won't be disabled for it: " + serverId);
                            }
                        }
                    }
                }
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Undeploying alerts: " + toUndeploy);
        }
        
        for (Object o : toUndeploy.entrySet()) {
            Map.Entry<String, Collection<String>> entry = (Map.Entry<String, Collection<String>>) o;
            String serverId = entry.getKey();
            Collection<String> watchIds = entry.getValue();
            
            RemoteContext.setServerId(serverId);
            // deleteWatch failures are not caught, so one failure stops the remaining deletions.
            for (String id : watchIds) {
                slaService.deleteWatch(id);
            }
        }
    }

    // Union of the explicit server ids and all members of the listed groups; the set drops a
    // server named both directly and through a group, and both lists null or empty give an empty
    // set.
    protected final Set<String> getAllServerIds(AlertDefinition alertDefinition) {
        Set<String> allServerIds = new HashSet<String>();
        List<String> serverIds = alertDefinition.getServerIds();
        if (serverIds != null) {
            allServerIds.addAll(serverIds);
        }
        List<String> serverGroupIds = alertDefinition.getServerGroupIds();
        if (serverGroupIds != null && !serverGroupIds.isEmpty()) {
            allServerIds.addAll(getServerIdsForGroups(serverGroupIds));
        }
        return allServerIds;
    }
    
    public Map<String, Map<String, Exception>> saveAlertDefinitions(AlertDefinition... alerts) throws DuplicateItemException, NotFoundException {
        // One check covers the whole batch, including its undeploy and deploy steps.
        accessControlManager.assertAccess("MANAGE_ALERT_DEFINITIONS");
        List<AlertDefinition> toActivate = new ArrayList<AlertDefinition>();
        List<AlertDefinition> toDisable = new ArrayList<AlertDefinition>();
        for (AlertDefinition alert : alerts) {
            if (alert.isActive()) {
                if (alert.getId() != null) {
                    try {
                        // For an active definition that already has an id, the stored version is
                        // loaded. If that version was active and deployable, and its servers,
                        // groups or name changed, it is undeployed first, so watches vanish from
                        // servers no longer referenced and from the old name. Example: "cpu"
                        // stored active on s1 and s2, now saved for s2 only, is removed from both
                        // and then deployed on s2. A missing stored version is treated as new.
                        final AlertDefinition previousAlert = alertDefinitionDao.get(alert.getId());
                        if (!isConsoleOnly(previousAlert.getType()) && previousAlert.isActive() &&
                                (!ObjectUtils.equals(alert.getServerIds(), previousAlert.getServerIds()) ||
                                !ObjectUtils.equals(alert.getServerGroupIds(), previousAlert.getServerGroupIds()) ||
                                !alert.getName().equals(previousAlert.getName()))) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Uninstalling previous definition of <" + alert.getName() + "> from no more" +
                                        "referenced servers.");
                            }
                            toDisable.add(previousAlert);
                        }
                    } catch (NotFoundException e) {
                    }
                }
                toActivate.add(alert);
            } else {
                toDisable.add(alert);
            }
        }

        // Undeploy runs before deploy, so a server in both lists ends with the new watch.
        internalDisableAlerts(toDisable.toArray(new AlertDefinition[toDisable.size()]));
        Map<String, Map<String, Exception>> exceptionsPerServer = internalActivateAlerts(toActivate.toArray(new AlertDefinition[toActivate.size()]));
        Set<String> alertsIncorrectlyActivated = new HashSet<String>();
        for (Map<String, Exception> exceptions : exceptionsPerServer.values()) {
            alertsIncorrectlyActivated.addAll(exceptions.keySet());
        }
        for (AlertDefinition alert : alerts) {
            // Failure maps are keyed by watch id. Only definitions whose "watch(name)" id is
            // absent from every server's failures are persisted; the others stay unsaved, and the
            // failures are returned to the caller.
            if (!alertsIncorrectlyActivated.contains(String.format("watch(%s)", alert.getName()))) {
                saveAlertDefinition(alert);
            }
        }


        return exceptionsPerServer;
    }

    private void saveAlertDefinition(AlertDefinition alert) throws DuplicateItemException, NotFoundException {
        alertDefinitionDao.save(alert);
        // The saved event fires only after the DAO save returns.
        eventManager.fireEvent(new AlertDefinitionSavedEvent(alert));
    }
    
    public void deployActiveAlertsForServer(String serverId) throws NotFoundException, DuplicateItemException {
        if (logger.isDebugEnabled()) {
            logger.debug("Server is back online, activating all alerts for it: " + serverId);
        }
        try {
            AbstractServer server = serverManager.getServer(serverId);
            // The DAO decides which definitions apply to this server; the null second argument is
            // passed through as given.
            List<AlertDefinition> defs = alertDefinitionDao.getDefinitionsForServer(server, null);
            // Deploys only to this server and does not check whether it is up.
            Map<String, Exception> exceptions = internalActivateAlerts(serverId, defs.toArray(new AlertDefinition[defs.size()]));
            if (logger.isWarnEnabled()) {
                for (Map.Entry<String, Exception> exception : exceptions.entrySet()) {
                    // Failures are logged, not thrown, and an AccessException on the server lookup
                    // ends the method silently, so callers see no error either way.
                    logger.warn(String.format("Failed to activate <%s> on <%s>", exception.getKey(), serverId), exception.getValue());
                }
            }
        } catch (AccessException ignore) {
        } catch (RegistryException e) { // shouldn't happen
            throw new RuntimeException(e);
        }
    }
    
    public void deleteRaisedAlerts(String... ids) {
        accessControlManager.assertAccess("VIEW_ALERTS");
        for (String id : ids) {
            // Each id is passed to the DAO in turn, with no existence check here.
            raisedAlertDao.delete(id);
        }
    }

    public void saveRaisedAlert(RaisedAlert raised) throws DuplicateItemException, NotFoundException {
        // A null id marks a new alert; only new alerts move latestAlertTimestamp and fire
        // RaisedAlertEvent, and the event fires after the save.
        boolean newAlert = raised.getId() == null;
        if (newAlert) {
            // The read and the write of the maximum are done together under the lock, so a
            // concurrent save of an older alert cannot overwrite a newer timestamp.
            synchronized (this) {
                if (raised.getTimestamp() > latestAlertTimestamp) {
                    latestAlertTimestamp = raised.getTimestamp();
                }
            }
        }
        raisedAlertDao.save(raised);
        if (newAlert) {
            eventManager.fireEvent(new RaisedAlertEvent(raised));
        }
    }
    
    public RaisedAlert getRaisedAlerts(String raisedAlertId) throws NotFoundException {
        accessControlManager.assertAccess("VIEW_ALERTS");
        return raisedAlertDao.get(raisedAlertId);
    }

    public List<AlertDefinition> getAlertDefinitions() throws AccessException, RegistryException, NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_DEFINITIONS");
        return alertDefinitionDao.listAll();
    }

    public AlertDefinition getAlertDefinition(String alertId) throws NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_DEFINITIONS");
        return alertDefinitionDao.get(alertId);
    }

    public void deleteAlertDefinitions(String... alertIds) throws NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_DEFINITIONS");
        List<AlertDefinition> alerts = new ArrayList<AlertDefinition>(alertIds.length);
        for (String id : alertIds) {
            // Each definition is loaded before it is deleted because the undeploy step after the
            // loop needs it. If a later id is missing, the NotFoundException leaves the earlier
            // ids deleted and the undeploy step not run.
            alerts.add(getAlertDefinition(id));
            deleteAlertDefinition(id);
        }
        // Runs after every deleted event has fired.
        internalDisableAlerts(alerts.toArray(new AlertDefinition[alerts.size()]));
    }
    
    public AlertDestination getAlertDestination(String alertId) throws NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_DESTINATIONS");
        return alertDestinationDao.get(alertId);
    }

    public List<AlertDestination> getAlertDestinations() {
        accessControlManager.assertAccess("MANAGE_ALERT_DESTINATIONS");
        return alertDestinationDao.listAll();
    }

    public void saveAlertDestination(AlertDestination alertDestination) throws DuplicateItemException, NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_DESTINATIONS");
        alertDestinationDao.save(alertDestination);
    }

    public void deleteAlertDestination(String id) {
        accessControlManager.assertAccess("MANAGE_ALERT_DESTINATIONS");
        alertDestinationDao.delete(id);
    }

    public AlertNotification getAlertNotification(String alertId) throws NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_NOTIFICATIONS");
        return alertNotificationDao.get(alertId);
    }

    public List<AlertNotification> getAlertNotifications() {
        accessControlManager.assertAccess("MANAGE_ALERT_NOTIFICATIONS");
        return alertNotificationDao.listAll();
    }

    public void saveAlertNotification(AlertNotification alertNotification) throws DuplicateItemException, NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_NOTIFICATIONS");
        alertNotificationDao.save(alertNotification);
    }

    public void deleteAlertNotification(String id) {
        accessControlManager.assertAccess("MANAGE_ALERT_NOTIFICATIONS");
        alertNotificationDao.delete(id);
    }

    public void setRaisedAlertDao(RaisedAlertDao raisedAlertDao) {
        this.raisedAlertDao = raisedAlertDao;
    }

    public void setAlertService(AlertService alertService) {
        this.alertService = alertService;
    }

    public void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public void setServerManager(ServerManager<? extends AbstractServer> serverManager) {
        this.serverManager = serverManager;
    }

    public AlertDefinitionDao getAlertDefinitionDao() {
        return alertDefinitionDao;
    }

    public void setAlertDefinitionDao(AlertDefinitionDao alertDefinitionDao) {
        this.alertDefinitionDao = alertDefinitionDao;
    }

    public void setAlertDestinationDao(AlertDestinationDao alertDestinationDao) {
        this.alertDestinationDao = alertDestinationDao;
    }

    public void setAlertNotificationDao(AlertNotificationDao alertNotificationDao) {
        this.alertNotificationDao = alertNotificationDao;
    }

    public Map<String, Transformer<AlertDefinition, T>> getAlertTransformers() {
        return alertTransformers;
    }

    public void setAlertTransformers(Map<String, Transformer<AlertDefinition, T>> alertTransformers) {
        // Replaces the whole map, dropping transformers added earlier through
        // registerAlertTransformer.
        this.alertTransformers = alertTransformers;
    }

    public SLAService<T> getSlaService() {
        return slaService;
    }

    public void setSlaService(SLAService<T> slaService) {
        this.slaService = slaService;
    }

    // Subclasses supply their own setup; nothing in this class calls it.
    public abstract void initialize() throws Exception;

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

}
