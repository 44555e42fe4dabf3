// Stand-in of the Bukkit API type org.bukkit.configuration.file.YamlConfigurationOptions, written
// for the stand-in server (not the real Bukkit API).
package org.bukkit.configuration.file;

/** Options of a YamlConfiguration; only narrows the return types so calls chain. */
public class YamlConfigurationOptions extends FileConfigurationOptions {

    protected YamlConfigurationOptions() {
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions header(String value) {
        super.header(value);
        return this;
    }
}
