/*
 * Stand-in for the host platform's event annotations: binds a listener class to several events.
 */
package org.mule.galaxy.event.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the fully qualified classes of the events a listener receives, like {@link BindToEvent}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BindToEvents {

    String[] value();
}
