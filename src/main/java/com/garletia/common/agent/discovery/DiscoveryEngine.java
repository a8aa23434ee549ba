package com.garletia.common.agent.discovery;

import java.util.EventObject;
import java.util.List;

/**
 * Finds servers on the network and tells its listeners when one appears or disappears.
 */
public interface DiscoveryEngine {

    /**
     * Returns the discovered servers that are not paired yet.
     */
    List<ServerIdentifier> getDiscovered();

    /**
     * Returns the discovered, unpaired server with the given id, or null.
     */
    ServerIdentifier getDiscovered(String id);

    void clearCache();

    /**
     * Told about each server that appears or disappears.
     */
    interface DiscoveryListener {

        void serverAdded(DiscoveryEvent event);

        void serverRemoved(DiscoveryEvent event);
    }

    /**
     * A server that appeared or disappeared.
     */
    class DiscoveryEvent extends EventObject {

        private static final long serialVersionUID = 1L;

        private final ServerIdentifier serverIdentifier;

        public DiscoveryEvent(Object source, ServerIdentifier serverIdentifier) {
            super(source);
            this.serverIdentifier = serverIdentifier;
        }

        public ServerIdentifier getServerIdentifier() {
            return serverIdentifier;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + serverIdentifier + "]";
        }
    }
}
