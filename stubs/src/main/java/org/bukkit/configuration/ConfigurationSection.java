// Stand-in of the Bukkit API type org.bukkit.configuration.ConfigurationSection, written for the
// stand-in server (not the real Bukkit API). Only the members the plug-in, bStats and the stand-in
// server call are declared.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

/** A tree of values addressed by dotted paths ("a.b.c"), relative to this section. */
public interface ConfigurationSection {

    /** Keys in insertion order; with deep, child paths of nested sections too ("a", "a.b"). */
    Set<String> getKeys(boolean deep);

    /** The values of {@link #getKeys(boolean)}, keyed the same way. */
    Map<String, Object> getValues(boolean deep);

    /** True when the path has a value here or in the root's defaults. */
    boolean contains(String path);

    /** True when the path has a value here (defaults count only when copyDefaults is on). */
    boolean isSet(String path);

    boolean isConfigurationSection(String path);

    /** The value, else the root's default at this path, else null. The empty path is this section. */
    Object get(String path);

    /** The value, else def (the root's defaults are not consulted). */
    Object get(String path, Object def);

    /** Sets the value, creating parent sections; null removes the path. */
    void set(String path, Object value);

    /** Creates (or replaces) an empty section at the path. */
    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    /** Never null: a missing or non-list value gives an empty list. */
    List<String> getStringList(String path);

    /** Never null: a missing or non-list value gives an empty list. */
    List<Double> getDoubleList(String path);

    ItemStack getItemStack(String path);

    ItemStack getItemStack(String path, ItemStack def);
}
