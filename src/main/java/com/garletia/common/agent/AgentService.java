package com.garletia.common.agent;

import java.util.Map;

/**
 * The agent's own life on the server chosen by RemoteContext: pairing with the console, its
 * metadata, restart and ping. A call to an agent that does not answer throws
 * org.springframework.remoting.RemoteAccessException.
 */
public interface AgentService {

    /**
     * Pairs the agent reached at the url with this console.
     *
     * @return false when the agent refuses to pair
     */
    boolean pair(String url);

    void unpair();

    /**
     * Facts about the server, such as its JVM and when it was started.
     */
    Map<String, String> getMetadata();

    /**
     * Restarts the server; it answers no call for a moment.
     */
    void restart();

    /**
     * Returns normally when the agent answers.
     */
    void ping();
}
