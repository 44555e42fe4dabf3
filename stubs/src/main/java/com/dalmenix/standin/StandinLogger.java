// Part of the stand-in server (not Bukkit): a plug-in's logger. Prints "[Name] message" (with the
// level for warnings and errors) to the server's output and keeps the lines for tests.
package com.dalmenix.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Prints records of INFO and above as "[Name] message" to the given sink instead of handing them
 * to a parent logger, and drops any lower level despite Level.ALL.
 */
final class StandinLogger extends Logger {
    StandinLogger(String pluginName, Consumer<String> sink) {
        super("standin." + pluginName, null);
        setUseParentHandlers(false);
        setLevel(Level.ALL);
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) {
                    return;
                }
                String message = record.getMessage();
                if (record.getParameters() != null && record.getParameters().length > 0) {
                    message = java.text.MessageFormat.format(message, record.getParameters());
                }
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                sink.accept("[" + pluginName + "] " + level + message);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    sink.accept(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
