// Stand-in of the Bukkit API type org.bukkit.configuration.serialization.ConfigurationSerializable,
// written for the stand-in server (not the real Bukkit API).
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object a configuration can store. Implementations also provide
 * {@code public static T deserialize(Map<String, Object>)}, which gets the map back (without "==").
 */
public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
