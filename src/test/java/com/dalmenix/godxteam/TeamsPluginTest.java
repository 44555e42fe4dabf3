package com.dalmenix.godxteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.standin.StandinPlayer;
import com.dalmenix.standin.StandinServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.junit.jupiter.api.Test;

/** Job 1 (enable and disable) and TeamsPlugin.color. */
class TeamsPluginTest extends ServerTest {

    @Test
    void enableWritesConfigsRegistersCommandsAndDisableFlushesTeams() {
        for (String file : List.of("config.yml", "messages.yml", "gui.yml", "teams-guide.yml")) {
            assertTrue(Files.isRegularFile(dir.resolve("plugins/Teams").resolve(file)), file);
        }
        List<String> log = server.log();
        assertTrue(log.contains("[Teams] Teams enabled."), log::toString);
        assertTrue(log.contains("[Teams] PlaceholderAPI hook enabled (%itzzteam_...%)."), log::toString);
        assertTrue(log.stream().anyMatch(line -> line.startsWith("[Teams] Floodgate detected.")), log::toString);

        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        ann.clearMessages();
        assertTrue(ann.command("team help"));
        assertTrue(ann.messages().contains("/team create <name> - create a team"), ann.messages()::toString);
        assertTrue(ann.command("allyteamhome"));
        assertEquals("Team » Usage: /allyteamhome <team>", ann.lastMessage());

        // Changed in memory only, with no save queued: only the flush on disable writes it.
        server.sync(() -> team("Red").setBankBalance(42));
        server.stop();
        server = StandinServer.start(dir, Path.of("target/classes"));
        plugin = (TeamsPlugin) server.plugin("Teams");
        assertEquals(StandinServer.offlineUuid("Ann"), team("Red").getOwner());
        assertTrue(team("Red").isMember(StandinServer.offlineUuid("Bob")));
        assertEquals(42, team("Red").getBankBalance());
    }

    @Test
    void colorRewritesThemeThenExpandsHexAndLegacyCodes() {
        String cyan = ChatColor.of("#00ffdd").toString();
        String red = ChatColor.of("#fc1d53").toString();
        // Any other hex becomes the theme cyan; the reds become the theme red, in any case.
        assertEquals(cyan + "a", plugin.color("&#123456a"));
        assertEquals(red + "b" + red + "c", plugin.color("&#FF5555b&#d9003fc"));
        assertEquals(red + "d", plugin.color("&#fc1d53d"));
        assertEquals("\u00a7l\u00a7cx » y", plugin.color("&l&cx >> y"));
        // A short or broken hex code is left for the legacy step, which ignores '#'.
        assertEquals("&#12345z", plugin.color("&#12345z"));
        assertEquals("", plugin.color(null));
        assertEquals("$1 \\", plugin.color("$1 \\"));
    }
}
