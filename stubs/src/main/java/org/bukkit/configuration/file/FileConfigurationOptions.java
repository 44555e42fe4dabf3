// Stand-in of the Bukkit API type org.bukkit.configuration.file.FileConfigurationOptions, written
// for the stand-in server (not the real Bukkit API).
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

/** Adds a header, written as comment lines at the top of the saved file. */
public class FileConfigurationOptions extends ConfigurationOptions {

    private String header;

    protected FileConfigurationOptions() {
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    public String header() {
        return header;
    }

    public FileConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
