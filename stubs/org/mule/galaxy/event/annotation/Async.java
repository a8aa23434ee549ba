/*
 * Stand-in for the host platform's event annotations: makes an event handler run off the firing
 * thread.
 */
package org.mule.galaxy.event.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Together with {@link OnEvent}, the handler runs on the event manager's thread pool, so
 * fireEvent returns without waiting for it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Async {
}
