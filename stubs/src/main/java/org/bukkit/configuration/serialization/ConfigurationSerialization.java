// Stand-in of the Bukkit API type org.bukkit.configuration.serialization.ConfigurationSerialization,
// written for the stand-in server (not the real Bukkit API).
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The alias registry of serializable classes. A class not registered is found by its alias as a
 * class name (so org.bukkit.inventory.ItemStack resolves on first use) and then remembered.
 */
public final class ConfigurationSerialization {

    /** The map key that holds the alias of a serialized object. */
    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Logger LOGGER = Logger.getLogger(ConfigurationSerialization.class.getName());
    private static final Map<String, Class<? extends ConfigurationSerializable>> CLASSES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, String> ALIASES = new ConcurrentHashMap<>();

    private ConfigurationSerialization() {
    }

    /** Registers the class under its full class name. */
    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        registerClass(clazz, clazz.getName());
    }

    /** Registers the class under an alias; the last alias registered is the one written. */
    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        CLASSES.put(alias, clazz);
        ALIASES.put(clazz, alias);
    }

    /** The alias written for the class: its registered alias, else its class name. */
    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        return ALIASES.getOrDefault(clazz, clazz.getName());
    }

    /** The registered class, else the serializable class with that name, else null. */
    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        Class<? extends ConfigurationSerializable> known = CLASSES.get(alias);
        if (known != null) {
            return known;
        }
        Class<?> found = findClass(alias, ConfigurationSerialization.class.getClassLoader());
        if (found == null) {
            found = findClass(alias, Thread.currentThread().getContextClassLoader());
        }
        if (found == null || !ConfigurationSerializable.class.isAssignableFrom(found)) {
            return null;
        }
        Class<? extends ConfigurationSerializable> clazz = found.asSubclass(ConfigurationSerializable.class);
        CLASSES.putIfAbsent(alias, clazz);
        return clazz;
    }

    private static Class<?> findClass(String name, ClassLoader loader) {
        try {
            return loader == null ? null : Class.forName(name, true, loader);
        } catch (ClassNotFoundException | LinkageError exception) {
            return null;
        }
    }

    /**
     * Turns a map with the "==" key back into its object via the class's public static
     * deserialize(Map). An unknown alias or a class without that method throws
     * IllegalArgumentException; a deserialize method that fails is logged and gives null.
     */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (!(alias instanceof String name)) {
            throw new IllegalArgumentException("No '" + SERIALIZED_TYPE_KEY + "' type key in " + args);
        }
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(name);
        if (clazz == null) {
            throw new IllegalArgumentException("Unknown serializable type '" + name + "'");
        }
        Method method;
        try {
            method = clazz.getMethod("deserialize", Map.class);
        } catch (NoSuchMethodException exception) {
            throw new IllegalArgumentException(name + " has no public static deserialize(Map)", exception);
        }
        if (!Modifier.isStatic(method.getModifiers())
                || !ConfigurationSerializable.class.isAssignableFrom(method.getReturnType())) {
            throw new IllegalArgumentException(name + ".deserialize(Map) is not static or returns no serializable");
        }
        Map<String, Object> values = new LinkedHashMap<>(args);
        values.remove(SERIALIZED_TYPE_KEY);
        try {
            return (ConfigurationSerializable) method.invoke(null, values);
        } catch (InvocationTargetException exception) {
            LOGGER.log(Level.SEVERE, "Could not deserialize " + name, exception.getCause());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.log(Level.SEVERE, "Could not deserialize " + name, exception);
        }
        return null;
    }
}
