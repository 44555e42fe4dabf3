// Stand-in of the Bukkit API type org.bukkit.configuration.Configuration, written for the
// stand-in server (not the real Bukkit API).
package org.bukkit.configuration;

/** A root section that can have a second configuration of default values behind it. */
public interface Configuration extends ConfigurationSection {

    /** Sets a default value, creating the defaults configuration when there is none. */
    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
