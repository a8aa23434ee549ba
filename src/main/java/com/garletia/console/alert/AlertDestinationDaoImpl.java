/*
 * Stores alert destinations in JCR and keeps the alert actions built from them in step.
 * Notifications that name a destination are reinstalled after it is saved and uninstalled before
 * it is deleted. Errors for single notifications are logged as warnings and never stop the save or
 * delete. The notification DAO is fetched from the Spring context on first use rather than
 * injected.
 */
package com.garletia.console.alert;

import java.util.List;

import org.apache.jackrabbit.util.ISO9075;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AlertDestinationDaoImpl extends AbstractReflectionDao<AlertDestination> implements AlertDestinationDao, ApplicationContextAware {

    private ApplicationContext applicationContext;

    private AlertNotificationDao alertNotificationDao;

    public AlertDestinationDaoImpl() throws Exception {
        super(AlertDestination.class, "alertDestinations", false);
    }

    @Override
    protected String generateNodeName(AlertDestination t) {
        return ISO9075.encode(t.getName());
    }

    @Override
    protected String getObjectNodeName(AlertDestination t) {
        return t.getName();
    }

    public void save(AlertDestination alertDestination) throws DuplicateItemException, NotFoundException {
        super.save(alertDestination);

        // reinstall any alert notifications related - let the AlertNotification installation do the hard work
        List<AlertNotification> referenceAlertNotifications = getAlertNotificationDao().getReferencingAlertNotifications(alertDestination);
        for (AlertNotification alertNotification : referenceAlertNotifications) {
            try {
                getAlertNotificationDao().install(alertNotification);
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(String.format("Failed to reinstall AlertNotification <%s>", alertNotification), e);
                }
            }
        }
    }

    public void delete(String id) {
        try {
            // uninstall any alert notifications related - let the AlertNotification installation do the hard work
            List<AlertNotification> referenceAlertNotifications = getAlertNotificationDao().getReferencingAlertNotifications(get(id));
            for (AlertNotification alertNotification : referenceAlertNotifications) {
                try {
                    getAlertNotificationDao().uninstall(alertNotification);
                } catch (Exception e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(String.format("Failed to uninstall AlertNotification <%s>", alertNotification), e);
                    }
                }
            }
        } catch (NotFoundException e) {
            // A missing destination is only logged, and the delete below still runs.
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Failed to access AlertDestination <%s>", id), e);
            }
        }
        super.delete(id);
    }

    public synchronized AlertNotificationDao getAlertNotificationDao() {
        // Synchronized so concurrent first calls perform a single context lookup and every caller
        // sees the same instance.
        if (alertNotificationDao == null) {
            alertNotificationDao = (AlertNotificationDao) applicationContext.getBean("alertNotificationDao");
        }
        return alertNotificationDao;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
