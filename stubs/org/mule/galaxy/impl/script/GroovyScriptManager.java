/*
 * Stand-in for the host platform's script manager: runs Groovy with the Spring beans bound by
 * name.
 */
package org.mule.galaxy.impl.script;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.script.ScriptManager;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Each run gets a fresh shell in which every bean is a variable named after the bean. The beans
 * come from this manager's own context and its parents. Once a descendant of that context finishes
 * a refresh (Spring passes the event up to the parents), its beans are bound too; the most recently
 * refreshed context wins a name, and a child's bean hides a parent's of the same name.
 */
public class GroovyScriptManager implements ScriptManager, ApplicationContextAware,
    ApplicationListener<ContextRefreshedEvent> {

    private final Log log = LogFactory.getLog(getClass());

    /**
     * The own context first, then the descendants in the order they were refreshed.
     */
    private final List<ApplicationContext> contexts = new CopyOnWriteArrayList<ApplicationContext>();

    public String execute(String script) {
        Binding binding = new Binding();
        for (int i = contexts.size() - 1; i >= 0; i--) {
            for (ApplicationContext c = contexts.get(i); c != null; c = c.getParent()) {
                for (String name : c.getBeanNamesForType(Object.class)) {
                    if (!binding.hasVariable(name)) {
                        binding.setVariable(name, c.getBean(name));
                    }
                }
            }
        }

        Object result = new GroovyShell(getClass().getClassLoader(), binding).evaluate(script);
        return String.valueOf(result);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        contexts.add(applicationContext);
    }

    /**
     * Adds the refreshed context when it descends from this manager's own one.
     */
    public void onApplicationEvent(ContextRefreshedEvent event) {
        ApplicationContext refreshed = event.getApplicationContext();
        if (contexts.contains(refreshed)) {
            return;
        }
        for (ApplicationContext c = refreshed.getParent(); c != null; c = c.getParent()) {
            if (c == contexts.get(0)) {
                log.debug("Scripts also see the beans of " + refreshed.getDisplayName() + ".");
                contexts.add(refreshed);
                return;
            }
        }
    }
}
