package com.dalmenix.godxteam.storage;

import com.dalmenix.godxteam.TeamsPlugin;

import java.io.IOException;
import java.util.Locale;

/**
 * Loads the JDBC driver of a storage backend through the plug-in's class loader. The server
 * supplies the driver jars from plugin.yml's libraries; the yaml backend needs none.
 */
public final class RuntimeDriverManager {

    private final TeamsPlugin plugin;

    public RuntimeDriverManager(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    public void ensureDriverLoaded(String backend) throws IOException {
        String driver = switch (backend.toLowerCase(Locale.ENGLISH)) {
            case "sqlite" -> "org.sqlite.JDBC";
            case "h2" -> "org.h2.Driver";
            case "mysql" -> "com.mysql.cj.jdbc.Driver";
            case "mariadb" -> "org.mariadb.jdbc.Driver";
            case "postgresql" -> "org.postgresql.Driver";
            default -> null;
        };
        if (driver == null) {
            return;
        }
        try {
            Class.forName(driver, true, plugin.getClass().getClassLoader());
        } catch (ClassNotFoundException | LinkageError exception) {
            throw new IOException("No JDBC driver for " + backend + " (" + driver + ") could be loaded: "
                    + exception.getMessage(), exception);
        }
    }
}
