// Stand-in of the Bukkit API interface org.bukkit.scheduler.BukkitScheduler, written for the
// stand-in server (implemented by com.dalmenix.standin.StandinScheduler). Delays and periods are in
// ticks, 20 a second; a delay below 1 means the next tick.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
