// Stand-in of the Bukkit API type org.bukkit.configuration.file.YamlConfiguration, written for the
// stand-in server (not the real Bukkit API). Reads and writes YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * YAML text: nested maps become sections, lists stay lists, and maps carrying the "==" type key
 * become ConfigurationSerializable objects again (and are written that way).
 */
public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions();
        }
        return (YamlConfigurationOptions) options;
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setSplitLines(false);
        String body = new Yaml(dumper).dump(toYaml(this));
        if (body.equals("{}\n")) {
            body = "";
        }
        String header = options().header();
        if (header == null || header.isEmpty()) {
            return body;
        }
        StringBuilder out = new StringBuilder();
        for (String line : header.split("\r?\n", -1)) {
            out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        return out.append('\n').append(body).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loader = new LoaderOptions();
        loader.setCodePointLimit(Integer.MAX_VALUE);
        Object data;
        try {
            data = new Yaml(new SafeConstructor(loader)).load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("The top level of the YAML is not a map");
        }
        Object converted;
        try {
            converted = data == null ? Map.of() : fromYaml(data);
        } catch (RuntimeException exception) {
            throw new InvalidConfigurationException("Cannot read YAML: " + exception.getMessage(), exception);
        }
        if (!(converted instanceof Map<?, ?> values)) {
            // The top level itself carried "==".
            throw new InvalidConfigurationException("The top level of the YAML is not a plain map");
        }
        map.clear();
        fill(this, values);
    }

    /** A new configuration with the file's contents; a missing or broken file gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A file that does not exist yet reads as empty.
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, exception);
            return new YamlConfiguration();
        }
        return config;
    }

    /** A new configuration with the reader's contents; broken text gives an empty one. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", exception);
            return new YamlConfiguration();
        }
        return config;
    }

    /** Plain maps become sections; everything else (lists, scalars, objects) is set as is. */
    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    /** Loaded data to values, innermost first: maps with "==" are deserialized, keys become strings. */
    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> source) {
            Map<String, Object> out = new LinkedHashMap<>();
            source.forEach((key, child) -> out.put(String.valueOf(key), fromYaml(child)));
            return out.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)
                    ? ConfigurationSerialization.deserializeObject(out) : out;
        }
        if (value instanceof List<?> source) {
            List<Object> out = new ArrayList<>(source.size());
            source.forEach(child -> out.add(fromYaml(child)));
            return out;
        }
        return value;
    }

    /** Values to plain maps, lists and scalars that SnakeYAML writes without tags. */
    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            return toYaml(section.getValues(false));
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(serializable.getClass()));
            serializable.serialize().forEach((key, child) -> out.put(key, toYaml(child)));
            return out;
        }
        if (value instanceof Map<?, ?> source) {
            Map<String, Object> out = new LinkedHashMap<>();
            source.forEach((key, child) -> out.put(String.valueOf(key), toYaml(child)));
            return out;
        }
        if (value instanceof Collection<?> source) {
            List<Object> out = new ArrayList<>(source.size());
            source.forEach(child -> out.add(toYaml(child)));
            return out;
        }
        if (value instanceof Enum<?> constant) {
            return constant.name();
        }
        return value;
    }
}
