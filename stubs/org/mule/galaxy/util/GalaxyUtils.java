/*
 * Stand-in for the host platform's general helpers.
 */
package org.mule.galaxy.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers shared by the host and its plugins.
 */
public final class GalaxyUtils {

    private GalaxyUtils() {
    }

    /**
     * A mutable map holding the one entry, e.g. a query criterion.
     */
    public static Map<String, Object> asMap(String key, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }
}
