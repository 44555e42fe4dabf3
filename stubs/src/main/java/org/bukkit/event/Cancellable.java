// Stand-in of the Bukkit API interface org.bukkit.event.Cancellable, written for the stand-in
// server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
