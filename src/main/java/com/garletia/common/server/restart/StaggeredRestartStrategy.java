/*
 * Restarts servers one at a time through restartServerNow and sleeps a fixed delay after each,
 * spreading the restarts out over time.
 */
package com.garletia.common.server.restart;

import com.garletia.common.server.ServerManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.security.AccessException;

public class StaggeredRestartStrategy implements RestartStrategy {
    /**
     * Pause in milliseconds after each restart; the second constructor replaces it. With three ids
     * and the default of 30000, the call takes about 90 seconds, because it also sleeps after the
     * last id.
     */
    private long delay = 30 * 1000; // 30 seconds
    protected final Log log = LogFactory.getLog(getClass());

    public StaggeredRestartStrategy() {
        super();
    }

    public StaggeredRestartStrategy(long delay) {
        super();
        this.delay = delay;
    }

    public void restartServers(ServerManager serverManager, List<String> serverIds) {
        for (String id : serverIds) {
            try {
                serverManager.restartServerNow(id);
            } catch (AccessException e) {
                log.warn("Could not restart server. Access denied.", e);
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // an interrupt stops the restarts that are left
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
