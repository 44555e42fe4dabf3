/*
 * Checks a Modrinth project for a newer release. checkForUpdates reads its settings on the calling
 * thread and runs the HTTP request on an async task. It takes the first version_number and id
 * found in the JSON text with regular expressions and stores the results in volatile fields for
 * the getters. If the versions differ, the notice lines are printed to the console from a sync
 * task. Until a check succeeds, the getters return false or null. A failed check only logs a
 * warning and leaves the earlier values in place.
 */
package com.dalmenix.godxteam.hook;

import com.dalmenix.godxteam.TeamsPlugin;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModrinthUpdateChecker {

    /**
     * Text matching stands in for a JSON parser, and only the first match in the body is used, so
     * the result follows the order of the response.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern VERSION_ID_PATTERN = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");

    private final TeamsPlugin plugin;
    /**
     * These fields are volatile because the async task writes them and other threads read them
     * through the getters.
     */
    private volatile boolean updateAvailable;
    private volatile String latestVersion;
    private volatile String latestVersionUrl;

    public ModrinthUpdateChecker(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    public void checkForUpdates() {
        // When the checker is turned off, no request is made and the fields keep their defaults.
        if (!plugin.getConfig().getBoolean("update-checker.enabled", true)) {
            return;
        }

        // A blank or all-whitespace setting falls back to "hm-team", just as a missing key does.
        String projectId = plugin.getConfig().getString("update-checker.modrinth-project-id", "hm-team").trim();
        if (projectId.isEmpty()) {
            projectId = "hm-team";
        }
        // projectId is reassigned above, so the lambdas below need this separate variable to
        // capture a final value.
        String resolvedProjectId = projectId;
        // The API's base address is a setting, so a test or a mirror can answer the same request.
        String apiUrl = plugin.getConfig().getString("update-checker.api-url", "https://api.modrinth.com/v2");

        // The network wait happens off the main thread, so a slow or unreachable API does not
        // stall the server.
        plugin.getSchedulerAdapter().runAsync(() -> {
            try {
                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .build();
                // With the default settings, the path becomes the API base followed by
                // /project/hm-team/version.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(apiUrl + "/project/" + resolvedProjectId + "/version"))
                        .timeout(Duration.ofSeconds(10))
                        .header("User-Agent", "Teams/" + plugin.getDescription().getVersion())
                        .GET()
                        .build();
                // send blocks this async thread, for at most the connect timeout plus the request
                // timeout.
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                // A 404 gets its own message naming the project, since it usually means a wrong
                // project id.
                if (response.statusCode() == 404) {
                    plugin.getLogger().warning("Update checker failed: Modrinth project '" + resolvedProjectId
                            + "' was not found (HTTP 404).");
                    return;
                }
                // Integer division keeps the hundreds digit. For example, 301 gives 3 and is
                // rejected, while 204 gives 2 and passes, then fails the regex on its empty body.
                if (response.statusCode() / 100 != 2) {
                    plugin.getLogger().warning("Update checker failed with HTTP status " + response.statusCode() + ".");
                    return;
                }

                Matcher matcher = VERSION_PATTERN.matcher(response.body());
                if (!matcher.find()) {
                    plugin.getLogger().warning("Update checker could not read the latest Modrinth version.");
                    return;
                }

                // latestVersion is set before the flag, so a reader that sees the flag as true
                // also sees a version.
                latestVersion = matcher.group(1);
                Matcher versionIdMatcher = VERSION_ID_PATTERN.matcher(response.body());
                if (versionIdMatcher.find()) {
                    // For example, project "hm-team" with id "abc" gives the plugin page path
                    // /plugin/hm-team/version/abc. Without an id, the link points to the project
                    // page.
                    latestVersionUrl = "https://modrinth.com/plugin/" + resolvedProjectId + "/version/" + versionIdMatcher.group(1);
                } else {
                    latestVersionUrl = "https://modrinth.com/project/" + resolvedProjectId;
                }
                // This is a case-insensitive equality test, not an ordering. For example, "1.2.0"
                // against "1.2.1" sets the flag, but "1.2.0-BETA" against "1.2.0-beta" does not.
                updateAvailable = !plugin.getDescription().getVersion().equalsIgnoreCase(latestVersion);

                if (updateAvailable) {
                    // Console output is sent through runSync, so it leaves the async thread.
                    plugin.getSchedulerAdapter().runSync(() -> {
                        // Passes a fallback list of lines, then token and value pairs for the
                        // current version, the latest version and the download link.
                        List<String> lines = plugin.configTextList(
                                "messages",
                                "messages.update-available-lines",
                                List.of(
                                        "&8&m------------------------------------------------",
                                        "&#00ffdd&lTeams Update Available",
                                        "&7Current version: &#00ffdd%current_version%",
                                        "&7Latest version: &#00ffdd%latest_version%",
                                        "&7Download: &#00ffdd%download_url%",
                                        "&8&m------------------------------------------------"
                                ),
                                "%current_version%", plugin.getDescription().getVersion(),
                                "%latest_version%", latestVersion,
                                "%download_url%", latestVersionUrl == null
                                        ? "https://modrinth.com/project/" + resolvedProjectId
                                        : latestVersionUrl
                        );
                        for (String line : lines) {
                            plugin.getServer().getConsoleSender().sendMessage(line);
                        }
                    });
                }
            } catch (InterruptedException exception) {
                plugin.getLogger().warning("Update checker failed: " + exception.getMessage());
                Thread.currentThread().interrupt();
            } catch (IOException exception) {
                plugin.getLogger().warning("Update checker failed: " + exception.getMessage());
            } catch (Exception exception) {
                plugin.getLogger().warning("Update checker failed: " + exception.getMessage());
            }
        });
    }

    /**
     * Returns false until a check finishes with a differing version.
     */
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getLatestVersionUrl() {
        return latestVersionUrl;
    }
}
