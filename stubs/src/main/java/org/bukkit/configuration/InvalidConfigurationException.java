// Stand-in of the Bukkit API type org.bukkit.configuration.InvalidConfigurationException, written
// for the stand-in server (not the real Bukkit API).
package org.bukkit.configuration;

/** Thrown when configuration text cannot be parsed. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
