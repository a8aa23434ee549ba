/*
 * Restarts servers one after another with no pause by calling restartServerNow on the given
 * ServerManager for each id.
 */
package com.garletia.common.server.restart;

import com.garletia.common.server.ServerManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.security.AccessException;

public class RestartNowStrategy implements RestartStrategy {
    protected final Log log = LogFactory.getLog(getClass());

    public void restartServers(ServerManager serverManager, List<String> serverIds) {
        for (String id : serverIds) {
            // An AccessException for one id is logged as a warning and the loop moves on, so one
            // denied server does not stop the rest.
            try {
                serverManager.restartServerNow(id);
            } catch (AccessException e) {
                log.warn("Could not restart server. Access denied.", e);
            }
        }
        
    }
}
