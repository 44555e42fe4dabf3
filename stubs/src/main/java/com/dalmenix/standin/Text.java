// Part of the stand-in server (not Bukkit): colour codes and components to plain text and back.
package com.dalmenix.standin;

import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;

/**
 * Converts Adventure and Bungee components to §-coded legacy strings and back. The plain forms are
 * the legacy text with each § code pair removed, so strip("§aHi§r") gives "Hi".
 */
public final class Text {
    /** Section-sign colours, hex written as Bungee/Spigot writes it (§x§r§r§g§g§b§b). */
    public static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('\u00a7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    private static final Pattern CODES = Pattern.compile("\u00a7[0-9A-FK-ORXa-fk-orx]");

    private Text() {
    }

    /** The text without § colour and format codes. */
    public static String strip(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }

    public static String legacy(Component component) {
        return component == null ? null : LEGACY.serialize(component);
    }

    public static Component component(String legacy) {
        return legacy == null ? null : LEGACY.deserialize(legacy);
    }

    public static String plain(Component component) {
        return component == null ? null : strip(legacy(component));
    }

    public static String legacy(BaseComponent... components) {
        StringBuilder out = new StringBuilder();
        for (BaseComponent component : components) {
            out.append(component.toLegacyText());
        }
        return out.toString();
    }

    public static String plain(BaseComponent... components) {
        StringBuilder out = new StringBuilder();
        for (BaseComponent component : components) {
            out.append(component.toPlainText());
        }
        return out.toString();
    }
}
