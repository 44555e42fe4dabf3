// Stand-in of the Bukkit API type org.bukkit.configuration.ConfigurationOptions, written for the
// stand-in server (not the real Bukkit API).
package org.bukkit.configuration;

/** Options of a configuration: copyDefaults makes the defaults count as set (and be saved). */
public class ConfigurationOptions {

    private boolean copyDefaults;

    protected ConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
