// Stand-in of the Bukkit API interface org.bukkit.scheduler.BukkitTask, written for the stand-in
// server.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
