package com.garletia.common.remoting;

/**
 * Names the server that the next agent calls of the current thread are for.
 */
public final class RemoteContext {

    private static final ThreadLocal<String> SERVER_ID = new ThreadLocal<String>();

    private RemoteContext() {
    }

    public static void setServerId(String serverId) {
        SERVER_ID.set(serverId);
    }

    /**
     * Returns the id last set on this thread, or null.
     */
    public static String getServerId() {
        return SERVER_ID.get();
    }
}
