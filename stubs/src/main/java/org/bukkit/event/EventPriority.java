// Stand-in of the Bukkit API enum org.bukkit.event.EventPriority, written for the stand-in server:
// handlers run from LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
