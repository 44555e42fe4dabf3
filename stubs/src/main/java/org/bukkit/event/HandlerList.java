// Stand-in of the Bukkit API class org.bukkit.event.HandlerList, written for the stand-in server:
// the registered handlers of one event class, ordered by EventPriority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> byPriority = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            byPriority.put(priority, new ArrayList<>());
        }
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    /**
     * Registering the same listener twice at one priority adds it twice here and it runs twice;
     * Bukkit throws IllegalStateException instead.
     */
    public synchronized void register(RegisteredListener listener) {
        byPriority.get(listener.getPriority()).add(listener);
        bake();
    }

    public synchronized void unregister(Plugin plugin) {
        byPriority.values().forEach(list -> list.removeIf(listener -> listener.getPlugin().equals(plugin)));
        bake();
    }

    public synchronized void unregister(Listener listener) {
        byPriority.values().forEach(list -> list.removeIf(registered -> registered.getListener() == listener));
        bake();
    }

    /** The handlers in calling order: LOWEST first, MONITOR last, registration order within one. */
    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    public static void unregisterAll() {
        synchronized (ALL_LISTS) {
            for (HandlerList list : ALL_LISTS) {
                synchronized (list) {
                    list.byPriority.values().forEach(List::clear);
                    list.bake();
                }
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL_LISTS) {
            for (HandlerList list : ALL_LISTS) {
                list.unregister(plugin);
            }
        }
    }

    private void bake() {
        List<RegisteredListener> all = new ArrayList<>();
        byPriority.values().forEach(all::addAll);
        baked = all.toArray(new RegisteredListener[0]);
    }
}
