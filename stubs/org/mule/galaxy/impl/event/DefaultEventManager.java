/*
 * Stand-in for the host platform's event manager: dispatches events by reflection to the
 * annotated listeners of this JVM and registers the annotated beans of the Spring contexts.
 */
package org.mule.galaxy.impl.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * A listener is bound to the events its class (or a superclass) names with {@code @BindToEvent}
 * or {@code @BindToEvents}; an event reaches it when its class or a superclass is named there,
 * and then goes to each public {@code @OnEvent} method whose single parameter accepts it.
 * {@code @Async} handlers run on a pool, with the firing thread's user and privileged mode.
 * <p>
 * Annotated beans register themselves in two ways. As a bean post processor, this manager
 * registers the annotated beans of its own context while they are created. As a listener for
 * ContextRefreshedEvent, which Spring also publishes to the parent contexts, it registers the
 * annotated singletons of any context that finishes a refresh, so a child context's beans are
 * registered once that child is refreshed. A listener is registered only once however often it is
 * found.
 */
public class DefaultEventManager implements EventManager, BeanPostProcessor,
    ApplicationListener<ContextRefreshedEvent> {

    private final Log log = LogFactory.getLog(getClass());

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "event-" + count.incrementAndGet());
            // Pool threads must not keep the JVM alive, and must not inherit the user of whichever
            // thread happened to start them.
            t.setDaemon(true);
            return t;
        }
    });

    public void fireEvent(Object event) {
        Set<String> eventNames = new LinkedHashSet<String>();
        for (Class<?> c = event.getClass(); c != null; c = c.getSuperclass()) {
            eventNames.add(c.getName());
        }

        for (Listener listener : listeners) {
            if (Collections.disjoint(listener.eventNames, eventNames)) {
                continue;
            }
            for (Method method : listener.handlers) {
                if (!method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                if (method.isAnnotationPresent(Async.class)) {
                    invokeAsync(listener.target, method, event);
                } else {
                    invoke(listener.target, method, event);
                }
            }
        }
    }

    private void invokeAsync(final Object target, final Method method, final Object event) {
        final User user = SecurityUtils.getCurrentUser();
        final boolean privileged = SecurityUtils.isPrivileged();

        executor.execute(new Runnable() {
            public void run() {
                SecurityUtils.setCurrentUser(user);
                if (privileged) {
                    SecurityUtils.startDoPrivileged();
                }
                try {
                    invoke(target, method, event);
                } finally {
                    if (privileged) {
                        SecurityUtils.endDoPrivileged();
                    }
                    SecurityUtils.setCurrentUser(null);
                }
            }
        });
    }

    private void invoke(Object target, Method method, Object event) {
        try {
            method.invoke(target, event);
        } catch (InvocationTargetException e) {
            log.error("Event listener " + target.getClass().getName() + "." + method.getName()
                + " failed on " + event.getClass().getName() + ".", e.getCause());
        } catch (Exception e) {
            log.error("Could not call event listener " + target.getClass().getName() + "."
                + method.getName() + ".", e);
        }
    }

    /**
     * Adding a listener that is already registered does nothing.
     *
     * @throws IllegalArgumentException if the listener's class names no event
     */
    public void addListener(Object listener) {
        Set<String> eventNames = getBoundEventNames(listener.getClass());
        if (eventNames.isEmpty()) {
            throw new IllegalArgumentException("Listener " + listener.getClass().getName()
                + " carries neither @BindToEvent nor @BindToEvents.");
        }
        synchronized (listeners) {
            if (indexOf(listener) == -1) {
                listeners.add(new Listener(listener, eventNames, getHandlers(listener.getClass())));
            }
        }
    }

    public void removeListener(Object listener) {
        synchronized (listeners) {
            int i = indexOf(listener);
            if (i != -1) {
                listeners.remove(i);
            }
        }
    }

    public List<Object> getListeners() {
        List<Object> targets = new ArrayList<Object>();
        for (Listener l : listeners) {
            targets.add(l.target);
        }
        return targets;
    }

    private int indexOf(Object target) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).target == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The event class names of the class and its superclasses together, so a binding on a
     * concrete class adds to one on its abstract base.
     */
    private Set<String> getBoundEventNames(Class<?> type) {
        Set<String> names = new LinkedHashSet<String>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            BindToEvent one = c.getAnnotation(BindToEvent.class);
            if (one != null) {
                names.add(one.value());
            }
            BindToEvents many = c.getAnnotation(BindToEvents.class);
            if (many != null) {
                Collections.addAll(names, many.value());
            }
        }
        return names;
    }

    private List<Method> getHandlers(Class<?> type) {
        List<Method> handlers = new ArrayList<Method>();
        for (Method m : type.getMethods()) {
            if (m.isAnnotationPresent(OnEvent.class) && m.getParameterTypes().length == 1) {
                // Public methods of a non-public class are not callable by reflection otherwise.
                m.setAccessible(true);
                handlers.add(m);
            }
        }
        return handlers;
    }

    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (!getBoundEventNames(bean.getClass()).isEmpty()) {
            addListener(bean);
        }
        return bean;
    }

    public void onApplicationEvent(ContextRefreshedEvent event) {
        ApplicationContext context = event.getApplicationContext();
        for (String name : context.getBeanNamesForType(Object.class, false, false)) {
            Class<?> type = context.getType(name);
            if (type != null && !getBoundEventNames(type).isEmpty()) {
                addListener(context.getBean(name));
            }
        }
    }

    private static class Listener {
        private final Object target;
        private final Set<String> eventNames;
        private final List<Method> handlers;

        Listener(Object target, Set<String> eventNames, List<Method> handlers) {
            this.target = target;
            this.eventNames = eventNames;
            this.handlers = handlers;
        }
    }
}
