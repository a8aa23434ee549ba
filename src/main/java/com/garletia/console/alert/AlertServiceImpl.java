/*
 * Exposes alert operations to the console client by passing each call to the injected AlertManager
 * and reshaping what it returns. Paged queries turn the manager's Results, a data list plus a long
 * total, into a BasePagingLoadResult that carries the caller's start offset and the total narrowed
 * to int. Checked exceptions from the manager become RPCException or ItemExistsException. Most
 * methods in the lower half send them through translateException, which logs before translating.
 * setAlertManager must run before any other call, since every method dereferences the manager.
 */
package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.common.util.Exceptions;
import com.garletia.console.client.alert.AlertService;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;

public class AlertServiceImpl implements AlertService {

    /**
     * Null until setAlertManager runs; no method checks for that.
     */
    private AlertManager alertManager;
    private final Log log = LogFactory.getLog(getClass());
    
    public PagingLoadResult<RaisedAlert> getRaisedAlerts(String serverId, 
                                                         int start, 
                                                         int count) 
        throws RPCException {
        // The offset in the returned page is the requested start, not one reported by the manager,
        // and the (int) cast truncates a total above Integer.MAX_VALUE. For example, start 20,
        // count 10 and a total of 57 give up to 10 items at offset 20 with total 57.
        Results<RaisedAlert> results = alertManager.getRaisedAlerts(serverId, start, count);
        
        return new BasePagingLoadResult<RaisedAlert>(results.getData(), start, (int) results.getTotal());
    }
    
    public PagingLoadResult<RaisedAlert> getRaisedAlertsForGroups(List<String> groupIds, 
                                                                  int start, 
                                                                  int count) throws RPCException {
        Results<RaisedAlert> results = alertManager.getRaisedAlertsForGroups(groupIds, start, count);
        
        return new BasePagingLoadResult<RaisedAlert>(results.getData(), start, (int) results.getTotal());
    }
    
    /**
     * The statistics and the page come from two separate manager calls over the same group ids,
     * combined into one object for a single round trip.
     */
    public AlertPortletInfo getAlertPortletInfo(List<String> serverGroupIds, 
                                                int start, 
                                                int count) throws RPCException {
        // get stats for box
        AlertStatistics stats = alertManager.getAlertStatistics(serverGroupIds);
        
        // get new alerts
        PagingLoadResult<RaisedAlert> alerts = getRaisedAlertsForGroups(serverGroupIds, start, count);
        
        return new AlertPortletInfo(stats, alerts);
    }
    
    public AlertSummary getRaisedAlertSummaryForUser(int start, int count) throws RPCException {
        // Only getTotal of this result is read; start and count are both 0 because the unread rows
        // themselves are never used.
        Results<RaisedAlert> unread = alertManager.getUnreadRaisedAlerts(0, 0);
        // The page is scoped to whoever SecurityUtils reports as the current user, while the
        // unread count above takes no user.
        Results<RaisedAlert> results = alertManager.getNewRaisedAlertsForUser(SecurityUtils.getCurrentUser(), 
                                                                              start, 
                                                                              count);
        
        // The unread total is passed as a long, while the page total is cast to int like the other
        // paged methods.
        return new AlertSummary(unread.getTotal(), new BasePagingLoadResult(results.getData(), 
                                                                            start, 
                                                                            (int) results.getTotal()));
    }

    public void deleteRaisedAlerts(String[] ids) throws RPCException {
        alertManager.deleteRaisedAlerts(ids);
    }

    public void markAllRaisedAlertsAsRead() throws RPCException {
        alertManager.markAllRaisedAlertsAsRead();
    }
    
    public void deleteAllRaisedAlerts() throws RPCException {
        alertManager.deleteAllRaisedAlerts();
    }
    
    /**
     * A DuplicateItemException becomes ItemExistsException, so the client can tell a duplicate
     * apart from other failures. The map returned by the manager is passed back as is.
     */
    public Map<String,Map<String,Exception>> saveAlertDefinition(AlertDefinition alert) throws RPCException, ItemExistsException {
        try {
            return alertManager.saveAlertDefinitions(alert);
        } catch (DuplicateItemException e) {
            throw new ItemExistsException();
        } catch (NotFoundException e) {
            throw new RPCException("Could not find alert definition. Perhaps it has been deleted?");
        }
    }
    
    /**
     * The list is copied into an array of exactly its size; a null list throws
     * NullPointerException before the manager is reached.
     */
    public void activateAlerts(List<String> alertIds) throws RPCException {
        try {
            alertManager.activateAlerts(alertIds.toArray(new String[alertIds.size()]));
        } catch (NotFoundException e) {
            throw new RPCException("Could not find alert definition. Perhaps it has been deleted?");
        } catch (DuplicateItemException e) {
            // The duplicate's own message is forwarded, unlike the fixed text used for
            // NotFoundException.
            throw new RPCException(e.getMessage());
        }
    }
    
    /**
     * Same conversion and exception mapping as activateAlerts.
     */
    public void disableAlerts(List<String> alertIds) throws RPCException {
        try {
            alertManager.disableAlerts(alertIds.toArray(new String[alertIds.size()]));
        } catch (NotFoundException e) {
            throw new RPCException("Could not find alert definition. Perhaps it has been deleted?");
        } catch (DuplicateItemException e) {
            throw new RPCException(e.getMessage());
        }
    }
    
    public List<AlertDefinition> getAlertDefinitions() throws RPCException {
        try {
            return alertManager.getAlertDefinitions();
        } catch (AccessException e) {
            // AccessException and RegistryException are wrapped with only their message and are
            // not logged; only NotFoundException goes through translateException.
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw translateException(e);
        }
    }
    
    public AlertDefinition getAlertDefinition(String alertId) throws RPCException {
        try {
            return alertManager.getAlertDefinition(alertId);
        } catch (NotFoundException e) {
            throw translateException(e);
        }
    }

    public void deleteAlertDefinitions(List<String> ids) throws RPCException {
        try {
            alertManager.deleteAlertDefinitions(ids.toArray(new String[ids.size()]));
        } catch (NotFoundException e) {
            throw translateException(e);
        }
    }
 
    public void markRaisedAlertsAsRead(String[] ids) throws RPCException {
        alertManager.markRaisedAlertsAsRead(ids);
    }

    /**
     * Catching Exception also takes in runtime exceptions, so every failure here is logged and
     * translated. The seven methods from here down to deleteAlertNotification follow this pattern.
     */
    public List<AlertDestination> getAlertDestinations() throws RPCException {
        try {
            return alertManager.getAlertDestinations();
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public AlertDestination getAlertDestination(String alertId) throws RPCException {
        try {
            return alertManager.getAlertDestination(alertId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void saveAlertDestination(AlertDestination alertDestination) throws RPCException {
        try {
            alertManager.saveAlertDestination(alertDestination);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void deleteAlertDestination(String id) throws RPCException {
        try {
            alertManager.deleteAlertDestination(id);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public List<AlertNotification> getAlertNotifications() throws RPCException {
        try {
            return alertManager.getAlertNotifications();
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public AlertNotification getAlertNotification(String alertId) throws RPCException {
        try {
            return alertManager.getAlertNotification(alertId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void saveAlertNotification(AlertNotification alertNotification) throws RPCException {
        try {
            alertManager.saveAlertNotification(alertNotification);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void deleteAlertNotification(String id) throws RPCException {
        try {
            alertManager.deleteAlertNotification(id);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Returning the exception instead of throwing it lets callers write "throw
     * translateException(e)", so the compiler sees that the catch branch ends. The full stack
     * trace is logged before Exceptions.translate builds the RPCException.
     */
    protected RPCException translateException(final Exception exception) {
        log.error(exception.getMessage(), exception);
        return Exceptions.translate(exception);
    }
    
    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }

}
