/*
 * Keeps a cache of discovered servers, filled from listener events. Subclasses call
 * fireServerAdded and fireServerRemoved, and every registered listener receives each event. The
 * internal listener added in afterPropertiesSet caches unpaired servers and drops departed ones.
 * Readers get a copy of the cache or look a server up by id.
 */
package com.garletia.common.discovery;

import com.garletia.common.agent.discovery.DiscoveryEngine;
import com.garletia.common.agent.discovery.ServerIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractListenerBasedDiscoveryEngine implements DiscoveryEngine, InitializingBean {
    /**
     * logger used by this class
     */
    protected final Log log = LogFactory.getLog("com.garletia.common.agent.discovery");

    private final String id;

    /**
     * Copy-on-write, so firing iterates a snapshot even if listeners are added or removed during
     * an event.
     */
    private List<DiscoveryListener> listeners = new CopyOnWriteArrayList<DiscoveryListener>();

    private final List<ServerIdentifier> discovered = Collections.synchronizedList(new LinkedList<ServerIdentifier>());
    
    public AbstractListenerBasedDiscoveryEngine(String id) {
        this.id = id;
    }

    /**
     * Spring runs this after properties are set, so a list given to setListeners gets the internal
     * listener appended; an override that skips super leaves the cache unfilled.
     */
    public void afterPropertiesSet() throws Exception {
        addDiscoveryListener(internalDiscoveryListener);
    }

    public final String getId() {
        return id;
    }
    
    private final DiscoveryListener internalDiscoveryListener = new DiscoveryListener() {

        @Override
        public void serverAdded(DiscoveryEvent event) {
            ServerIdentifier identifier = event.getServerIdentifier();
            // Paired servers stay out of the cache but still reach every other listener.
            if (identifier.isPaired())
                return;

            discovered.add(identifier);
        }

        @Override
        public void serverRemoved(DiscoveryEvent event) {
            // Removal matches by equals; a server that is not cached is ignored.
            discovered.remove(event.getServerIdentifier());
        }
    };    

    /**
     * Uses contains, so registration is decided by equals, not identity.
     */
    private boolean isListenerRegistered(AbstractListenerBasedDiscoveryEngine.DiscoveryListener listener) {
        return listeners.contains(listener);
    }

    /**
     * Throws IllegalArgumentException on a duplicate, so each listener is called at most once per
     * event.
     */
    public final void addDiscoveryListener(AbstractListenerBasedDiscoveryEngine.DiscoveryListener listener) {
        if (isListenerRegistered(listener))
            throw new IllegalArgumentException("listener already part of registered listeners");

        listeners.add(listener);
    }

    public final void removeDiscoveryListener(AbstractListenerBasedDiscoveryEngine.DiscoveryListener listener) {
        if (!isListenerRegistered(listener))
            throw new IllegalArgumentException("listener not part of registered listeners");

        listeners.remove(listener);
    }

    /**
     * Listeners run in registration order on the caller's thread; each one's exception is logged
     * at error level, so later listeners still get the event.
     */
    protected final void fireServerAdded(DiscoveryEvent event) {
        for (DiscoveryListener listener : listeners) {
            try {
                listener.serverAdded(event);
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(String.format("Exception while executing <%s> for <%s>", listener, event), e);
                }
            }
        }
    }

    protected final void fireServerRemoved(DiscoveryEvent event) {
        for (DiscoveryListener listener : listeners) {
            try {
                listener.serverRemoved(event);
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(String.format("Exception while executing <%s> for <%s>", listener, event), e);
                }
            }
        }
    }
    
    @Override
    public final List<ServerIdentifier> getDiscovered() {
        // The copy is taken through the synchronized list's toArray, so callers may iterate or
        // change it freely.
        return new ArrayList<ServerIdentifier>(discovered);
    }

    @Override
    public ServerIdentifier getDiscovered(String id) {
        // The cache's lock is held while it is iterated, as the discovery thread changes it.
        synchronized (discovered) {
            for (ServerIdentifier serverIdentifier : discovered) {
                // The first match wins and no match returns null; a null id throws
                // NullPointerException once the cache is non-empty.
                if (id.equals(serverIdentifier.getId()))
                    return serverIdentifier;
            }
        }
        
        return null;
    }
    
    @Override
    public void clearCache() {
        // Empties the cache only; listeners are not notified.
        discovered.clear();
    }
    
    public List<DiscoveryListener> getListeners() {
        return listeners;
    }

    public void setListeners(List<DiscoveryListener> listeners) {
        this.listeners = listeners;
    }

}
