package org.mule.galaxy.ee.common.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.Map;

/**
 * Reads and writes the console's settings, grouped by category.
 */
public interface SettingsService extends RemoteService {

    /**
     * The groups settings are kept in.
     */
    enum Category {
        GENERAL,
        EMAIL
    }

    Map<String, String> getProperties(Category category);

    String getProperty(Category category, String property);

    void setProperty(Category category, String property, String value);
}
