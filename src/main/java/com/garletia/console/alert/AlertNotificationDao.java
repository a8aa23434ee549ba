package com.garletia.console.alert;

import java.util.List;

import org.mule.galaxy.Dao;

/**
 * Stores AlertNotification objects and keeps an alert action installed for each one.
 */
public interface AlertNotificationDao extends Dao<AlertNotification> {

    /**
     * Returns the notifications whose destination is the given destination's name.
     */
    List<AlertNotification> getReferencingAlertNotifications(AlertDestination alertDestination);

    void install(AlertNotification alertNotification) throws Exception;

    void uninstall(AlertNotification alertNotification) throws Exception;

}
