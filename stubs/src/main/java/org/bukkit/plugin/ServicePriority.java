// Stand-in of the Bukkit API enum org.bukkit.plugin.ServicePriority, written for the stand-in
// server.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
