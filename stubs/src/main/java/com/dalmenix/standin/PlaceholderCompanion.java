// Part of the stand-in server (not PlaceholderAPI): the "PlaceholderAPI" companion plug-in. It keeps
// the registered expansions by identifier and replaces %identifier_params% in a text by asking the
// expansion (onRequest); an unknown identifier or a null answer leaves the placeholder as it was.
package com.dalmenix.standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class PlaceholderCompanion extends CompanionPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    PlaceholderCompanion(StandinServer server) {
        super(server, "PlaceholderAPI", "2.11.6", () -> {
        }, () -> {
        });
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }

    private static PlaceholderCompanion running() {
        if (Bukkit.getServer() == null) {
            return null;
        }
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderCompanion companion
                && companion.isEnabled() ? companion : null;
    }

    /** Registers (replacing one of the same identifier); false when PlaceholderAPI is not enabled. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        PlaceholderCompanion companion = running();
        if (companion == null) {
            return false;
        }
        PlaceholderExpansion old = companion.expansions.put(expansion.getIdentifier().toLowerCase(Locale.ENGLISH), expansion);
        companion.getLogger().info((old == null ? "Registered" : "Replaced") + " expansion: "
                + expansion.getIdentifier() + " [" + expansion.getVersion() + "]");
        return true;
    }

    public static boolean isRegistered(PlaceholderExpansion expansion) {
        PlaceholderCompanion companion = running();
        return companion != null && companion.expansions.get(expansion.getIdentifier().toLowerCase(Locale.ENGLISH)) == expansion;
    }

    public static String apply(OfflinePlayer player, String text) {
        PlaceholderCompanion companion = running();
        if (companion == null || text == null) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = companion.expansions.get(matcher.group(1).toLowerCase(Locale.ENGLISH));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
