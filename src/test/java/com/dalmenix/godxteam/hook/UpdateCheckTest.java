package com.dalmenix.godxteam.hook;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.standin.StandinPlayer;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** Job 15: the Modrinth update check, on the console and for admins who join. */
class UpdateCheckTest extends ServerTest {

    /** The check runs async: up to five seconds for the condition. */
    private boolean within(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            server.waitTicks(2);
        }
        return condition.getAsBoolean();
    }

    private boolean consoleSays(String text) {
        return server.consoleMessages().stream().anyMatch(line -> line.contains(text));
    }

    /** An op who joins again, so the join event sees an op. */
    private StandinPlayer opRejoins() {
        server.join("Admin").setOp(true);
        server.quit("Admin");
        return server.join("Admin");
    }

    @Test
    void newerVersionIsAnnouncedToConsoleAndJoiningAdmins() {
        modrinth.setVersions("hm-team", List.of("9.9.9", "1.0.0"));
        server.console("team admin reload");
        assertTrue(within(() -> consoleSays("Latest version: 9.9.9")), server.consoleMessages().toString());
        assertTrue(consoleSays("Teams Update Available") && consoleSays("Current version: 1.0.0")
                && consoleSays("Download: https://modrinth.com/plugin/hm-team/version/hm-team-9.9.9"));

        StandinPlayer admin = opRejoins();
        assertTrue(admin.messages().contains("Latest version: 9.9.9"), admin.messages().toString());
        StandinPlayer player = server.join("Player");
        assertFalse(said(player, "Update Available"));
    }

    @Test
    void sameVersionIsSilentAndUnknownProjectLogsNotFound() throws IOException {
        // Waits until the start-up check has read the list, then a few ticks for any console lines.
        assertTrue(within(() -> "1.0.0".equals(plugin.getUpdateChecker().getLatestVersion())));
        server.waitTicks(4);
        StandinPlayer admin = opRejoins();
        assertFalse(consoleSays("Update Available"), server.consoleMessages().toString());
        assertFalse(said(admin, "Update Available"));

        Files.writeString(dir.resolve("plugins/Teams/config.yml"),
                "update-checker:\n  api-url: " + modrinth.url() + "\n  modrinth-project-id: ghost\n");
        admin.command("team admin reload");
        assertTrue(within(() -> server.log().stream().anyMatch(line ->
                line.contains("WARNING") && line.contains("Modrinth project 'ghost' was not found (HTTP 404)"))),
                server.log().toString());
        assertFalse(consoleSays("Update Available"));
    }
}
