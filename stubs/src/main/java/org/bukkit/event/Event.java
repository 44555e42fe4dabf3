// Stand-in of the Bukkit API class org.bukkit.event.Event, written for the stand-in server.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    /** A synchronous event: the server lets it be fired only on the main thread. */
    public Event() {
        this(false);
    }

    /** With isAsync true the server lets it be fired only off the main thread. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** The handlers of this event's class (each event class keeps a static HandlerList). */
    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }
}
