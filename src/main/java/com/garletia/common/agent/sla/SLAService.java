package com.garletia.common.agent.sla;

import com.garletia.common.agent.alert.WatchInfo;

/**
 * Agent service that runs watches. The server is the one set with RemoteContext.setServerId
 * before the call.
 */
public interface SLAService<T extends SLA> {

    /**
     * Installs the watch, replacing any watch with the same id.
     */
    void saveOrUpdateWatch(WatchInfo<T> watch);

    /**
     * Removes the watch with the given id, "watch(" + SLA id + ")".
     */
    void deleteWatch(String watchId);

}
