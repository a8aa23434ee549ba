package com.garletia.common.agent.standin;

import com.garletia.common.agent.AgentService;
import com.garletia.common.remoting.RemoteContext;

import java.net.ConnectException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.remoting.RemoteConnectFailureException;

/**
 * Stand-in for the agent that runs inside every managed server. It serves every registered server
 * from this JVM; RemoteContext tells it which server a call is for. A server stopped by hand
 * answers no call until it is started again; a restarted one is stopped for restartTime
 * milliseconds. An agent whose address (host:port) is refused by hand refuses to pair.
 */
public class AgentStandIn implements AgentService {

    private final Log log = LogFactory.getLog(getClass());

    private final Set<String> stopped = Collections.synchronizedSet(new HashSet<String>());

    private final Set<String> refused = Collections.synchronizedSet(new HashSet<String>());

    /**
     * server id -> the time it was last started
     */
    private final Map<String, Long> startTimes = Collections.synchronizedMap(new HashMap<String, Long>());

    private final ScheduledExecutorService restarter = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "agent-restart");
            t.setDaemon(true);
            return t;
        }
    });

    private long restartTime = 2500;

    /**
     * Returns the server the current call is for, or fails as an unreachable agent would when that
     * server is stopped.
     */
    public String assertUp() {
        String serverId = RemoteContext.getServerId();
        if (stopped.contains(serverId)) {
            String message = "Server " + serverId + " does not answer.";
            throw new RemoteConnectFailureException(message, new ConnectException(message));
        }
        return serverId;
    }

    public void stop(String serverId) {
        stopped.add(serverId);
    }

    public void start(String serverId) {
        startTimes.put(serverId, System.currentTimeMillis());
        stopped.remove(serverId);
    }

    /**
     * Returns the ids of the paired servers that are not stopped.
     */
    public Set<String> getServersUp() {
        Set<String> up;
        synchronized (startTimes) {
            up = new HashSet<String>(startTimes.keySet());
        }
        synchronized (stopped) {
            up.removeAll(stopped);
        }
        return up;
    }

    /**
     * Makes the agent at that address (host:port, as given to the server manager) refuse to pair.
     */
    public void refusePairing(String address) {
        refused.add(address);
    }

    public boolean pair(String url) {
        String serverId = assertUp();
        if (refused.contains(URI.create(url).getAuthority())) {
            return false;
        }
        startTimes.put(serverId, System.currentTimeMillis());
        log.info("Server " + serverId + " at " + url + " paired.");
        return true;
    }

    public void unpair() {
        String serverId = assertUp();
        startTimes.remove(serverId);
        log.info("Server " + serverId + " unpaired.");
    }

    public Map<String, String> getMetadata() {
        String serverId = assertUp();
        Map<String, String> metadata = new LinkedHashMap<String, String>();
        for (String key : new String[] {"java.version", "java.vendor", "os.name", "os.arch"}) {
            metadata.put(key, System.getProperty(key));
        }
        metadata.put("startTime", String.valueOf(startTimes.get(serverId)));
        return metadata;
    }

    public void restart() {
        final String serverId = assertUp();
        stop(serverId);
        restarter.schedule(new Runnable() {
            public void run() {
                start(serverId);
            }
        }, restartTime, TimeUnit.MILLISECONDS);
    }

    public void ping() {
        assertUp();
    }

    public void setRestartTime(long restartTime) {
        this.restartTime = restartTime;
    }
}
