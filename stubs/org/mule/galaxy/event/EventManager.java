/*
 * Stand-in for the host platform's event manager: delivers events to annotated listeners in this
 * JVM.
 */
package org.mule.galaxy.event;

import java.util.List;

/**
 * Delivers fired events to listeners. A listener's class carries {@code @BindToEvent} or
 * {@code @BindToEvents} naming the event classes, and its {@code @OnEvent} methods receive them.
 */
public interface EventManager {

    /**
     * Calls every bound {@code @OnEvent} method whose parameter accepts the event. A failing
     * listener is logged and does not stop the others or reach the caller.
     */
    void fireEvent(Object event);

    void addListener(Object listener);

    void removeListener(Object listener);

    /**
     * A snapshot, so the caller may remove listeners while iterating it.
     */
    List<Object> getListeners();
}
