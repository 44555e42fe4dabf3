// Stand-in of the Bukkit API interface org.bukkit.event.Listener, written for the stand-in server.
package org.bukkit.event;

public interface Listener {
}
