// Stand-in of the Bukkit API annotation org.bukkit.event.EventHandler, written for the stand-in
// server.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** True skips the handler for an event that is already cancelled. */
    boolean ignoreCancelled() default false;
}
