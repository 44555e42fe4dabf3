package com.dalmenix.godxteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Every messages.* key that the code reads without a fallback (message, format, rawMessage and the
 * /team command's usage lines) must be in messages.yml, or a player sees the bare key.
 */
class MessageKeysTest {

    private static final Pattern KEY = Pattern.compile("(?:message|format|rawMessage|expect)\\((?:[a-z]+, [^\"]*)?\"(messages\\.[a-z0-9.-]+|[a-z-]+)\"[,)]");

    @Test
    void everyKeyReadWithoutFallbackIsInMessagesYml() throws IOException {
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(Path.of("src/main/resources/messages.yml").toFile());
        Set<String> missing = new TreeSet<>();
        int keys = 0;
        try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
            for (Path source : sources.filter(path -> path.toString().endsWith(".java")).toList()) {
                Matcher matcher = KEY.matcher(Files.readString(source));
                while (matcher.find()) {
                    // expect(player, ok, "name") sends messages.usage.name.
                    String key = matcher.group(1).startsWith("messages.") ? matcher.group(1) : "messages.usage." + matcher.group(1);
                    keys++;
                    if (!messages.isSet(key)) {
                        missing.add(key);
                    }
                }
            }
        }
        assertTrue(keys > 100, "the scan found the keys");
        assertEquals(Set.of(), missing);
        // The usage lines that TeamCommand names through a variable.
        for (String usage : List.of("create", "rename", "invite", "kick", "promote", "ally", "neutral", "admin-menu",
                "admin-add", "admin-forcejoin", "admin-remove", "admin-setowner", "admin-disband")) {
            assertTrue(messages.isSet("messages.usage." + usage), usage);
        }
    }
}
