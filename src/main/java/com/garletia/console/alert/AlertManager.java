package com.garletia.console.alert;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;

/**
 * Manages alert definitions (and their watches on the agents), raised alerts, destinations and
 * notifications. Paged methods take the offset of the first result and the page size.
 */
public interface AlertManager {

    Collection<AlertDefinitionType> getAlertDefinitionTypes();

    Results<RaisedAlert> getRaisedAlerts(String serverId, int start, int count);

    Results<RaisedAlert> getRaisedAlertsForGroups(List<String> groups, int start, int count);

    AlertStatistics getAlertStatistics(List<String> groupIds);

    Results<RaisedAlert> getUnreadRaisedAlerts(int start, int count);

    /**
     * Returns the unread alerts raised since the user last asked, and remembers this call in the
     * user's properties.
     */
    Results<RaisedAlert> getNewRaisedAlertsForUser(User user, int start, int count);

    void deleteRaisedAlerts(String... ids);

    void markAllRaisedAlertsAsRead();

    void deleteAllRaisedAlerts();

    void markRaisedAlertsAsRead(String... ids);

    void saveRaisedAlert(RaisedAlert raised) throws DuplicateItemException, NotFoundException;

    /**
     * Saves the definitions and deploys or removes their watches. The result maps a server id to
     * the failures there, by watch id; a definition whose watch failed is not saved.
     */
    Map<String, Map<String, Exception>> saveAlertDefinitions(AlertDefinition... alerts)
        throws DuplicateItemException, NotFoundException;

    void activateAlerts(String... ids) throws NotFoundException, DuplicateItemException;

    void disableAlerts(String... alertIds) throws NotFoundException, DuplicateItemException;

    List<AlertDefinition> getAlertDefinitions() throws AccessException, RegistryException, NotFoundException;

    AlertDefinition getAlertDefinition(String alertId) throws NotFoundException;

    void deleteAlertDefinitions(String... alertIds) throws NotFoundException;

    List<AlertDestination> getAlertDestinations();

    AlertDestination getAlertDestination(String alertId) throws NotFoundException;

    void saveAlertDestination(AlertDestination alertDestination) throws DuplicateItemException, NotFoundException;

    void deleteAlertDestination(String id);

    List<AlertNotification> getAlertNotifications();

    AlertNotification getAlertNotification(String alertId) throws NotFoundException;

    void saveAlertNotification(AlertNotification alertNotification) throws DuplicateItemException, NotFoundException;

    void deleteAlertNotification(String id);

}
