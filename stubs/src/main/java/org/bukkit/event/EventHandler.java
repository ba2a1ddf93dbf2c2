/* Stand-in for Bukkit's org.bukkit.event.EventHandler. */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method that takes one event parameter. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    /** When the handler runs relative to the others. */
    EventPriority priority() default EventPriority.NORMAL;
}
