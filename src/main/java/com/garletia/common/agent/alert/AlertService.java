package com.garletia.common.agent.alert;

import java.util.List;

/**
 * Agent service that hands over the alerts raised since the last call. The server is the one set
 * with RemoteContext.setServerId before the call.
 */
public interface AlertService {

    /**
     * Returns the queued alerts and empties the queue, so each alert is handed over once.
     */
    List<AlertInfo> getAndClear();

}
