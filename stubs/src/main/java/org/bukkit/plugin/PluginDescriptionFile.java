// Stand-in of the Bukkit API class org.bukkit.plugin.PluginDescriptionFile, written for the
// stand-in server (which reads the rest of plugin.yml itself, in com.dalmenix.standin.PluginYml).
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
