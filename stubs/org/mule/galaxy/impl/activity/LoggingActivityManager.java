/*
 * Stand-in for the host platform's activity log: writes each activity to the log instead of the
 * repository.
 */
package org.mule.galaxy.impl.activity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.security.User;

/**
 * Logs each activity at info level, with the user's name and the item when given.
 */
public class LoggingActivityManager implements ActivityManager {

    private final Log log = LogFactory.getLog(getClass());

    public void logActivity(String activity, EventType eventType, User user, Object item) {
        StringBuilder entry = new StringBuilder();
        entry.append(eventType).append(": ").append(activity);
        if (user != null) {
            entry.append(" [user ").append(user.getUsername()).append("]");
        }
        if (item != null) {
            entry.append(" [item ").append(item).append("]");
        }
        log.info(entry);
    }
}
