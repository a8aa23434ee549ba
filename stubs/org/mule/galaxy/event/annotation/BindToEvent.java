/*
 * Stand-in for the host platform's event annotations: binds a listener class to one event.
 */
package org.mule.galaxy.event.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the fully qualified class of the event a listener receives. Beans of the application
 * context that carry it are registered with the event manager.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BindToEvent {

    String value();
}
