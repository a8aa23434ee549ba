/*
 * Stand-in for the host platform's event annotations: marks a listener method that the event
 * manager calls with each matching event.
 */
package org.mule.galaxy.event.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method with a single parameter as an event handler. The event manager calls it for
 * every fired event that the listener is bound to and that the parameter type accepts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnEvent {
}
