// Stand-in of the Bukkit API interface org.bukkit.plugin.PluginManager, written for the stand-in
// server (implemented by com.dalmenix.standin.StandinPluginManager).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener for the plug-in. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the event's handlers in EventPriority order. */
    void callEvent(Event event);

    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);
}
