/*
 * Stand-in for the host platform's activity log.
 */
package org.mule.galaxy.activity;

import org.mule.galaxy.security.User;

/**
 * Records what users do.
 */
public interface ActivityManager {

    enum EventType {
        INFO
    }

    /**
     * @param item the item the activity concerns, or null
     */
    void logActivity(String activity, EventType eventType, User user, Object item);
}
