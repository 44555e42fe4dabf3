// Stand-in of the Bukkit API interface org.bukkit.plugin.ServicesManager, written for the stand-in
// server (implemented by com.dalmenix.standin.StandinServicesManager).
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest-priority provider of the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
