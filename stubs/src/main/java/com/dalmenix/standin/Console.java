// Part of the stand-in server (not Bukkit): the console program. Runs the stand-in server in the
// current folder with one plug-in and reads lines from standard input.
package com.dalmenix.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.Cancellable;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The stand-in server's console: {@code java -jar teams-standin-server-1.0.0-console.jar <plug-in
 * jar or classes folder>} runs the server in the current folder (plug-ins' data under
 * plugins/&lt;name&gt;/) and reads one line at a time from standard input. Each line read is shown
 * as {@code > line}; each message a player receives is printed as {@code [Name] text} (colours
 * stripped), what the console is sent as {@code [Console] text}, plug-in log lines as
 * {@code [Teams] text}, the server's own lines as {@code [Server] text} and the console's answers
 * as {@code * text}; a message with clickable parts ends with {@code {click: /team accept | ...}}.
 * Join and quit messages and death messages are server lines, not sent to
 * players. After each action the console waits one tick (1/20 s) so that what the plug-in
 * scheduled for the next tick shows before the next line.
 *
 * <pre>
 * join &lt;name&gt; [bedrock]              a player joins (bedrock: as a Bedrock player via Floodgate)
 * quit &lt;name&gt;                        the player leaves (open inventory closed first)
 * cmd &lt;name&gt; &lt;command line&gt;         the player runs a command, without the slash
 * console &lt;command line&gt;            the console runs a command
 * chat &lt;name&gt; &lt;text&gt;                 the player chats (AsyncPlayerChatEvent)
 * click &lt;name&gt; &lt;slot&gt; [left|right|shift|shift_right|middle|double|number|drop]
 *                                    clicks a raw slot of the open inventory (default left);
 *                                    raw slots count the top inventory first, then the
 *                                    player's storage rows (9-35) and hotbar (0-8)
 * drag &lt;name&gt; &lt;slot&gt; [slot...]        spreads the cursor's stack over raw slots
 * inv &lt;name&gt;                         prints the open inventory slot by slot: slot, material,
 *                                    amount, "name" and [lore | lines] (equal slots grouped)
 * myinv &lt;name&gt;                       prints the player's own inventory (with each slot's raw
 *                                    slot when an inventory is open) and the cursor
 * close &lt;name&gt;                       closes the open inventory (InventoryCloseEvent)
 * item &lt;name&gt; &lt;material&gt; [amount]    puts items into the player's own inventory
 * move &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [world]    walks there (PlayerMoveEvent; cancelled keeps the player)
 * tp &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [world]      puts the player there at once
 * where &lt;name&gt;                       prints the player's world and position
 * hit &lt;attacker&gt; &lt;victim&gt; [hand|arrow|firework|tnt]
 *                                    EntityDamageByEntityEvent; 2 damage when not cancelled
 * die &lt;name&gt; [killer]                the player dies (PlayerDeathEvent), killed by killer
 * killmob &lt;name&gt; [type]              the player kills a mob (EntityDeathEvent; default zombie)
 * place &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [material] BlockPlaceEvent (default stone)
 * break &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt;          BlockBreakEvent
 * op &lt;name&gt; | deop &lt;name&gt;            makes the player an operator or not
 * perm &lt;name&gt; &lt;node&gt; [true|false]     grants (default) or denies a permission node
 * give &lt;name&gt; &lt;amount&gt;               adds money to the player's Vault balance
 * take &lt;name&gt; &lt;amount&gt;               withdraws money from it
 * balance &lt;name&gt;                     prints the player's Vault balance
 * papi &lt;name&gt; &lt;text&gt;                 prints the text with PlaceholderAPI placeholders replaced
 * tab &lt;name&gt; &lt;partial command line&gt;  prints what tab completion offers (end with a space for
 *                                    the next word)
 * world &lt;name&gt;                       adds a world
 * players                            lists the online players
 * wait &lt;seconds&gt;                     lets the server run (decimals allowed)
 * stop                               stops the server (also at the end of the input)
 * help                               lists these words
 * # ...                              a comment, ignored
 * </pre>
 */
public final class Console {
    private final StandinServer server;

    private Console(StandinServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar teams-standin-server-1.0.0-console.jar <plug-in jar or classes folder>");
            System.exit(2);
        }
        Path plugin = Path.of(args[0]).toAbsolutePath();
        if (!Files.exists(plugin)) {
            System.err.println("No such plug-in: " + plugin);
            System.exit(2);
        }
        StandinServer server;
        try {
            server = StandinServer.start(Path.of("").toAbsolutePath(), plugin);
        } catch (RuntimeException failure) {
            System.err.println("The server could not start: " + failure.getMessage());
            failure.printStackTrace();
            System.exit(1);
            return;
        }
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // Trailing spaces stay: "tab Alice team " asks for the next word.
            line = line.stripLeading().replace("\r", "");
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            server.echo("> " + line);
            try {
                if (!console.run(line)) {
                    break;
                }
            } catch (RuntimeException failure) {
                server.echo("* error: " + (failure.getMessage() == null ? failure.toString() : failure.getMessage()));
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; false after stop. */
    boolean run(String line) {
        String[] words = line.strip().split("\\s+");
        String word = words[0].toLowerCase(Locale.ENGLISH);
        switch (word) {
            case "join" -> {
                need(words, 2, "join <name> [bedrock]");
                server.join(words[1], words.length > 2 && words[2].equalsIgnoreCase("bedrock"));
            }
            case "quit" -> {
                need(words, 2, "quit <name>");
                online(words[1]);
                server.quit(words[1]);
            }
            case "cmd" -> {
                need(words, 3, "cmd <name> <command line>");
                online(words[1]).command(rest(line, 2));
            }
            case "console" -> {
                need(words, 2, "console <command line>");
                server.console(rest(line, 1));
            }
            case "chat" -> {
                need(words, 3, "chat <name> <text>");
                online(words[1]).chat(rest(line, 2));
            }
            case "click" -> {
                need(words, 3, "click <name> <slot> [left|right|shift|shift_right|middle|double|number|drop]");
                ClickType type = clickType(words.length > 3 ? words[3] : "left");
                Cancellable event = online(words[1]).click(Integer.parseInt(words[2]), type);
                say(words[1] + " clicked slot " + words[2] + " (" + type + "): " + (event.isCancelled() ? "cancelled" : "done"));
            }
            case "drag" -> {
                need(words, 3, "drag <name> <slot> [slot...]");
                int[] slots = Arrays.stream(words, 2, words.length).mapToInt(Integer::parseInt).toArray();
                Cancellable event = online(words[1]).drag(false, slots);
                say(words[1] + " dragged over " + Arrays.toString(slots) + ": " + (event.isCancelled() ? "cancelled" : "done"));
            }
            case "inv" -> {
                need(words, 2, "inv <name>");
                StandinPlayer player = online(words[1]);
                Inventory top = player.openTop();
                if (top == null) {
                    say(player.getName() + " has no inventory open");
                } else {
                    String title = top instanceof StandinInventory standin ? standin.plainTitle() : "";
                    String holder = top.getHolder() == null ? "no holder" : top.getHolder().getClass().getSimpleName();
                    say(player.getName() + "'s open inventory \"" + title + "\" (" + top.getSize() + " slots, " + holder + "):");
                    printSlots(top.getContents());
                }
            }
            case "myinv" -> {
                need(words, 2, "myinv <name>");
                StandinPlayer player = online(words[1]);
                Inventory top = player.openTop();
                say(player.getName() + "'s own inventory" + (top == null ? ":" : " (raw slots for clicks in the open view):"));
                ItemStack[] own = player.getInventory().getContents();
                for (int slot = 0; slot < own.length; slot++) {
                    if (own[slot] != null) {
                        String raw = top == null ? "" : " (raw " + (top.getSize() + (slot < 9 ? 27 + slot : slot - 9)) + ")";
                        server.echo("  " + slot + raw + ": " + describe(own[slot]));
                    }
                }
                if (player.cursor() != null) {
                    say("cursor: " + describe(player.cursor()));
                }
            }
            case "close" -> {
                need(words, 2, "close <name>");
                online(words[1]).closeInv();
            }
            case "item" -> {
                need(words, 3, "item <name> <material> [amount]");
                Material material = Material.valueOf(words[2].toUpperCase(Locale.ENGLISH));
                int amount = words.length > 3 ? Integer.parseInt(words[3]) : 1;
                Map<Integer, ItemStack> rest = online(words[1]).giveItem(new ItemStack(material, amount));
                say(words[1] + " got " + amount + " " + material + (rest.isEmpty() ? "" : " (" + rest.get(0).getAmount() + " did not fit)"));
            }
            case "move", "tp" -> {
                need(words, 5, word + " <name> <x> <y> <z> [world]");
                StandinPlayer player = online(words[1]);
                double x = Double.parseDouble(words[2]);
                double y = Double.parseDouble(words[3]);
                double z = Double.parseDouble(words[4]);
                String world = words.length > 5 ? words[5] : null;
                if (word.equals("move")) {
                    boolean moved = player.moveTo(x, y, z, world);
                    say(player.getName() + (moved ? " moved" : " could not move (PlayerMoveEvent cancelled)"));
                } else {
                    player.teleportTo(x, y, z, world);
                }
                where(player);
            }
            case "where" -> {
                need(words, 2, "where <name>");
                where(online(words[1]));
            }
            case "hit" -> {
                need(words, 3, "hit <attacker> <victim> [hand|arrow|firework|tnt]");
                String how = words.length > 3 ? words[3] : "hand";
                StandinPlayer victim = online(words[2]);
                Cancellable event = online(words[1]).hit(victim, how);
                say(words[1] + " hit " + victim.getName() + " (" + how + "): "
                        + (event.isCancelled() ? "blocked" : "damage dealt, health " + victim.health()));
            }
            case "die" -> {
                need(words, 2, "die <name> [killer]");
                online(words[1]).die(words.length > 2 ? online(words[2]) : null);
            }
            case "killmob" -> {
                need(words, 2, "killmob <name> [type]");
                String type = words.length > 2 ? words[2] : "zombie";
                online(words[1]).killMob(type);
                say(words[1] + " killed a " + type.toLowerCase(Locale.ENGLISH));
            }
            case "place" -> {
                need(words, 5, "place <name> <x> <y> <z> [material]");
                Material material = words.length > 5 ? Material.valueOf(words[5].toUpperCase(Locale.ENGLISH)) : Material.STONE;
                Cancellable event = online(words[1]).placeBlock(Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                        Integer.parseInt(words[4]), material);
                say(words[1] + " placed " + material + ": " + (event.isCancelled() ? "cancelled" : "done"));
            }
            case "break" -> {
                need(words, 5, "break <name> <x> <y> <z>");
                Cancellable event = online(words[1]).breakBlock(Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                        Integer.parseInt(words[4]));
                say(words[1] + " broke a block: " + (event.isCancelled() ? "cancelled" : "done"));
            }
            case "op", "deop" -> {
                need(words, 2, word + " <name>");
                OfflinePlayer player = server.getOfflinePlayer(words[1]);
                server.setOp(player.getUniqueId(), word.equals("op"));
                say(player.getName() + (word.equals("op") ? " is now an operator" : " is no longer an operator"));
            }
            case "perm" -> {
                need(words, 3, "perm <name> <node> [true|false]");
                boolean value = words.length < 4 || Boolean.parseBoolean(words[3]);
                OfflinePlayer player = server.getOfflinePlayer(words[1]);
                server.setPermission(player.getUniqueId(), words[2], value);
                say(player.getName() + " " + (value ? "has " : "is denied ") + words[2]);
            }
            case "give", "take" -> {
                need(words, 3, word + " <name> <amount>");
                OfflinePlayer player = server.getOfflinePlayer(words[1]);
                double amount = Double.parseDouble(words[2]);
                var response = server.sync(() -> word.equals("give")
                        ? server.economy().depositPlayer(player, amount) : server.economy().withdrawPlayer(player, amount));
                say(response.transactionSuccess()
                        ? player.getName() + "'s balance is " + response.balance
                        : word + " refused: " + response.errorMessage);
            }
            case "balance" -> {
                need(words, 2, "balance <name>");
                OfflinePlayer player = server.getOfflinePlayer(words[1]);
                say(player.getName() + "'s balance is " + server.economy().getBalance(player));
            }
            case "papi" -> {
                need(words, 3, "papi <name> <text>");
                say(server.placeholders(server.getOfflinePlayer(words[1]), rest(line, 2)));
            }
            case "tab" -> {
                need(words, 3, "tab <name> <partial command line>");
                String partial = line.replaceFirst("^\\S+\\s+\\S+\\s", "");
                say("tab \"" + partial + "\": " + online(words[1]).tabComplete(partial));
            }
            case "world" -> {
                need(words, 2, "world <name>");
                say("world " + server.addWorld(words[1]).getName() + " is there");
            }
            case "players" -> say("online: " + server.getOnlinePlayers().stream()
                    .map(player -> player.getName() + (((StandinPlayer) player).isBedrock() ? " (Bedrock)" : "")).toList());
            case "wait" -> {
                need(words, 2, "wait <seconds>");
                server.waitTicks((int) Math.round(Double.parseDouble(words[1]) * 20));
            }
            case "stop" -> {
                return false;
            }
            case "help" -> help();
            default -> say("unknown word '" + words[0] + "'; type help");
        }
        return true;
    }

    private void help() {
        for (String usage : List.of("join <name> [bedrock]", "quit <name>", "cmd <name> <command line>", "console <command line>",
                "chat <name> <text>", "click <name> <slot> [left|right|shift|shift_right|middle|double|number|drop]",
                "drag <name> <slot> [slot...]", "inv <name>", "myinv <name>", "close <name>", "item <name> <material> [amount]",
                "move <name> <x> <y> <z> [world]", "tp <name> <x> <y> <z> [world]", "where <name>",
                "hit <attacker> <victim> [hand|arrow|firework|tnt]", "die <name> [killer]", "killmob <name> [type]",
                "place <name> <x> <y> <z> [material]", "break <name> <x> <y> <z>", "op <name>", "deop <name>",
                "perm <name> <node> [true|false]", "give <name> <amount>", "take <name> <amount>", "balance <name>",
                "papi <name> <text>", "tab <name> <partial command line>", "world <name>", "players", "wait <seconds>",
                "stop", "help")) {
            say(usage);
        }
    }

    private void printSlots(ItemStack[] contents) {
        List<String> lines = new ArrayList<>();
        int start = -1;
        String previous = null;
        for (int slot = 0; slot <= contents.length; slot++) {
            String current = slot < contents.length && contents[slot] != null ? describe(contents[slot]) : null;
            if (previous != null && !previous.equals(current)) {
                lines.add("  " + (start == slot - 1 ? String.valueOf(start) : start + "-" + (slot - 1)) + ": " + previous);
            }
            if (current != null && !current.equals(previous)) {
                start = slot;
            }
            previous = current;
        }
        if (lines.isEmpty()) {
            say("  (empty)");
        }
        lines.forEach(server::echo);
    }

    /** MATERIAL xN "name" [lore | lines] (glint) */
    static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null) {
            if (meta.displayName() != null) {
                out.append(" \"").append(Text.plain(meta.displayName())).append('"');
            }
            if (meta.lore() != null && !meta.lore().isEmpty()) {
                out.append(" [").append(String.join(" | ", meta.lore().stream().map(Text::plain).toList())).append(']');
            }
            if (meta.getEnchants().containsKey(Enchantment.DURABILITY)) {
                out.append(" (glint)");
            }
            if (meta instanceof StandinItemMeta.BoxItem box) {
                long stacks = Arrays.stream(((org.bukkit.block.ShulkerBox) box.getBlockState()).getInventory().getContents())
                        .filter(stack -> stack != null).count();
                out.append(" (holds ").append(stacks).append(" stacks)");
            }
        }
        return out.toString();
    }

    private void where(StandinPlayer player) {
        Location at = player.getLocation();
        say(player.getName() + " is in " + at.getWorld().getName() + " at " + at.getX() + " " + at.getY() + " " + at.getZ());
    }

    private StandinPlayer online(String name) {
        StandinPlayer player = server.player(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static ClickType clickType(String word) {
        return switch (word.toLowerCase(Locale.ENGLISH)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift", "shift_left" -> ClickType.SHIFT_LEFT;
            case "shift_right" -> ClickType.SHIFT_RIGHT;
            case "middle" -> ClickType.MIDDLE;
            case "double" -> ClickType.DOUBLE_CLICK;
            case "number" -> ClickType.NUMBER_KEY;
            case "drop" -> ClickType.DROP;
            default -> throw new IllegalArgumentException("Click left, right, shift, shift_right, middle, double, number or drop");
        };
    }

    private static void need(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    /** The line after its first n words. */
    private static String rest(String line, int words) {
        String rest = line.strip();
        for (int i = 0; i < words; i++) {
            rest = rest.substring(rest.indexOf(' ') + 1).stripLeading();
        }
        return rest;
    }

    private void say(String text) {
        server.echo("* " + text);
    }
}
