/*
 * Declares the synchronous GWT RPC contract; by GWT convention the client calls it through a
 * matching asynchronous interface. List methods page with a start offset and a count, each
 * single-item lookup takes a String id, and failures reach the client as RPCException.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDestination;
import com.garletia.console.alert.AlertNotification;
import com.garletia.console.alert.AlertPortletInfo;
import com.garletia.console.alert.AlertSummary;
import com.garletia.console.alert.RaisedAlert;
import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;

/**
 * RPC service behind the console's alert screens: raised alerts, alert definitions, destinations
 * and notifications.
 */
public interface AlertService extends RemoteService {

    PagingLoadResult<RaisedAlert> getRaisedAlerts(String serverId, int start, int count) throws RPCException;

    PagingLoadResult<RaisedAlert> getRaisedAlertsForGroups(List<String> groupIds, int start, int count) throws RPCException;

    /**
     * Returns the statistics and a page of alerts in one AlertPortletInfo, so the portlet needs
     * one round trip instead of two.
     */
    AlertPortletInfo getAlertPortletInfo(List<String> serverGroupIds, int start, int count) throws RPCException;

    /**
     * Takes no user argument, so the summary is built for whoever makes the call.
     */
    AlertSummary getRaisedAlertSummaryForUser(int start, int count) throws RPCException;

    void deleteRaisedAlerts(String[] ids) throws RPCException;

    void markAllRaisedAlertsAsRead() throws RPCException;

    void deleteAllRaisedAlerts() throws RPCException;

    void markRaisedAlertsAsRead(String[] ids) throws RPCException;

    /**
     * Besides the declared exceptions, the result nests Exception objects under two levels of
     * String keys, so a normal return still has to be checked.
     */
    Map<String, Map<String, Exception>> saveAlertDefinition(AlertDefinition alert) throws RPCException, ItemExistsException;

    void activateAlerts(List<String> alertIds) throws RPCException;

    void disableAlerts(List<String> alertIds) throws RPCException;

    List<AlertDefinition> getAlertDefinitions() throws RPCException;

    AlertDefinition getAlertDefinition(String alertId) throws RPCException;

    void deleteAlertDefinitions(List<String> ids) throws RPCException;

    List<AlertDestination> getAlertDestinations() throws RPCException;

    AlertDestination getAlertDestination(String alertId) throws RPCException;

    void saveAlertDestination(AlertDestination alertDestination) throws RPCException;

    void deleteAlertDestination(String id) throws RPCException;

    List<AlertNotification> getAlertNotifications() throws RPCException;

    AlertNotification getAlertNotification(String alertId) throws RPCException;

    /**
     * Declares only RPCException, unlike saveAlertDefinition, which may also throw
     * ItemExistsException.
     */
    void saveAlertNotification(AlertNotification alertNotification) throws RPCException;

    void deleteAlertNotification(String id) throws RPCException;

}
