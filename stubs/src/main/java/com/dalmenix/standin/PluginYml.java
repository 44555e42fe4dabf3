// Part of the stand-in server (not Bukkit): what the server reads from a plug-in's plugin.yml.
package com.dalmenix.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

record PluginYml(String name, String version, String main, List<String> softDepend, List<String> depend,
                 List<String> libraries, Map<String, CommandSpec> commands, Map<String, PermissionSpec> permissions) {

    record CommandSpec(String name, String description, String usage, List<String> aliases, String permission,
                       String permissionMessage) {
    }

    /** A permission node: its default ("true", "false", "op" or "not op") and its children. */
    record PermissionSpec(String name, String defaultValue, Map<String, Boolean> children) {
        boolean defaultFor(boolean op) {
            return switch (defaultValue) {
                case "true" -> true;
                case "false" -> false;
                case "notop" -> !op;
                default -> op;
            };
        }
    }

    static PluginYml read(InputStream in) throws IOException {
        Object data;
        try (in) {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        if (!(data instanceof Map<?, ?> map)) {
            throw new IOException("plugin.yml is not a map");
        }
        String name = required(map, "name");
        // Spaces pass this check and stay in the name here, whereas Bukkit's description file
        // replaces each space in the name with an underscore after the same check.
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new IOException("plugin.yml name '" + name + "' contains invalid characters");
        }
        Map<String, CommandSpec> commands = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> commandMap) {
            commandMap.forEach((key, value) -> {
                Map<?, ?> spec = value instanceof Map<?, ?> m ? m : Map.of();
                String commandName = String.valueOf(key).toLowerCase(Locale.ENGLISH);
                commands.put(commandName, new CommandSpec(commandName, string(spec.get("description")),
                        string(spec.get("usage")), strings(spec.get("aliases")), string(spec.get("permission")),
                        string(spec.get("permission-message"))));
            });
        }
        String defaultPermission = normaliseDefault(map.get("default-permission"), "op");
        Map<String, PermissionSpec> permissions = new LinkedHashMap<>();
        if (map.get("permissions") instanceof Map<?, ?> permissionMap) {
            permissionMap.forEach((key, value) -> readPermission(String.valueOf(key), value, defaultPermission, permissions));
        }
        // A missing version gives null here, whereas Bukkit rejects a plugin.yml that has no
        // version.
        return new PluginYml(name, string(map.get("version")), required(map, "main"), strings(map.get("softdepend")),
                strings(map.get("depend")), strings(map.get("libraries")), commands, permissions);
    }

    private static void readPermission(String name, Object value, String inheritedDefault,
                                       Map<String, PermissionSpec> into) {
        Map<?, ?> spec = value instanceof Map<?, ?> m ? m : Map.of();
        String defaultValue = normaliseDefault(spec.get("default"), inheritedDefault);
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object childData = spec.get("children");
        if (childData instanceof Map<?, ?> childMap) {
            childMap.forEach((childKey, childValue) -> {
                String childName = String.valueOf(childKey).toLowerCase(Locale.ENGLISH);
                if (childValue instanceof Map<?, ?>) {
                    // A child declared in place: a permission of its own, granted with its parent.
                    readPermission(childName, childValue, defaultValue, into);
                    children.put(childName, true);
                } else {
                    children.put(childName, !"false".equalsIgnoreCase(String.valueOf(childValue)));
                }
            });
        } else if (childData instanceof List<?> childList) {
            childList.forEach(child -> children.put(String.valueOf(child).toLowerCase(Locale.ENGLISH), true));
        }
        String key = name.toLowerCase(Locale.ENGLISH);
        into.put(key, new PermissionSpec(key, defaultValue, children));
    }

    private static String normaliseDefault(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String text = String.valueOf(value).toLowerCase(Locale.ENGLISH).replace(" ", "").replace("_", "").replace("!", "not");
        // Bukkit also accepts the admin spellings ("admin", "isadmin", "notadmin") and rejects an
        // unknown default. Here an unknown value, the admin spellings included, falls back to the
        // inherited default.
        return switch (text) {
            case "true", "false", "op", "notop" -> text;
            case "isop", "operator" -> "op";
            case "isnotop", "notoperator", "nonop" -> "notop";
            default -> fallback;
        };
    }

    private static String required(Map<?, ?> map, String key) throws IOException {
        Object value = map.get(key);
        if (value == null) {
            throw new IOException("plugin.yml has no '" + key + "'");
        }
        return String.valueOf(value);
    }

    private static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(item -> out.add(String.valueOf(item)));
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return out;
    }
}
