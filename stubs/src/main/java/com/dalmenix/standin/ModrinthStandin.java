/*
 * Stand-in for the one call of Modrinth's web API that the plug-in's update checker makes:
 * GET <base>/project/<id>/version, answered on a loopback port from the versions it is given.
 * Not Modrinth: point the plug-in's update-checker.api-url at url().
 */
package com.dalmenix.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class ModrinthStandin {

    private final HttpServer server;
    private final Map<String, List<String>> versions = new ConcurrentHashMap<>();
    private final Path versionsFile;

    private ModrinthStandin(int port, Path versionsFile) throws IOException {
        this.versionsFile = versionsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/project/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            // /v2/project/<id>/version splits into "", "v2", "project", id, "version".
            List<String> known = parts.length == 5 && "version".equals(parts[4]) ? versionsOf(parts[3]) : null;
            byte[] body;
            int status;
            if (known == null) {
                status = 404;
                body = "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                status = 200;
                body = known.stream()
                        .map(version -> "{\"id\":\"" + parts[3] + "-" + version + "\",\"version_number\":\"" + version + "\"}")
                        .collect(Collectors.joining(",", "[", "]")).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts on the given loopback port (0 picks a free one); versions come from setVersions. */
    public static ModrinthStandin start(int port) throws IOException {
        return new ModrinthStandin(port, null);
    }

    /** Newest first, as the real list is ordered. */
    public void setVersions(String projectId, List<String> newestFirst) {
        versions.put(projectId, List.copyOf(newestFirst));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2";
    }

    public void stop() {
        server.stop(0);
    }

    /** With a file, every request reads it again: one line per project, "id version1 version2 ...". */
    private List<String> versionsOf(String projectId) throws IOException {
        if (versionsFile == null) {
            return versions.get(projectId);
        }
        for (String line : Files.readAllLines(versionsFile)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals(projectId)) {
                return List.of(words).subList(1, words.length);
            }
        }
        return null;
    }

    /** java -cp <console jar> com.dalmenix.standin.ModrinthStandin <port> <versions file> */
    public static void main(String[] args) throws IOException {
        ModrinthStandin standin = new ModrinthStandin(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Modrinth stand-in answering at " + standin.url() + " from " + args[1]);
    }
}
