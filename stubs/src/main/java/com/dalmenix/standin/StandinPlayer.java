// Part of the stand-in server (not Bukkit): an online player. Implements the Player API the
// plug-in calls, and the actions a test or the console drives (command, chat, click, move, fight,
// build). An action called off the main thread runs on it, then waits one tick so that tasks the
// plug-in scheduled for the next tick have run when the call returns.
package com.dalmenix.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandinPlayer implements Player {
    /** A message as received: legacy-coloured text, plain text, and the Spigot components if sent so. */
    public record Received(String raw, String plain, BaseComponent[] components) {
    }

    private final StandinServer server;
    private final String name;
    private final UUID id;
    private final boolean bedrock;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final List<Sound> sounds = new CopyOnWriteArrayList<>();
    private volatile boolean online = true;
    private volatile Location location;
    private volatile double health = 20;
    private volatile Player killer;
    volatile StandinView view;
    volatile ItemStack cursor;

    StandinPlayer(StandinServer server, String name, UUID id, boolean bedrock, Location spawn) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.bedrock = bedrock;
        this.location = spawn.clone();
    }

    // ---- Player API -----------------------------------------------------------------------

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            receive(message, Text.strip(message), null);
        }
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                sendMessage(new BaseComponent[]{component});
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                receive(Text.legacy(components), Text.plain(components), components.clone());
            }
        };
    }

    private void receive(String raw, String plain, BaseComponent[] components) {
        received.add(new Received(raw, plain, components));
        List<String> clicks = new ArrayList<>();
        if (components != null) {
            clickActions(List.of(components), clicks);
        }
        server.echo("[" + name + "] " + plain + (clicks.isEmpty() ? "" : "   {click: " + String.join(" | ", clicks) + "}"));
    }

    /** The click actions of the components (and their extras), e.g. "/team accept". */
    private static void clickActions(List<BaseComponent> components, List<String> into) {
        for (BaseComponent component : components) {
            if (component.getClickEvent() != null && !into.contains(component.getClickEvent().getValue())) {
                into.add(component.getClickEvent().getValue());
            }
            if (component.getExtra() != null) {
                clickActions(component.getExtra(), into);
            }
        }
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    public boolean isOp() {
        return server.isOp(id);
    }

    public void setOp(boolean value) {
        server.setOp(id, value);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (!online) {
            return null;
        }
        if (view != null) {
            closeInventory();
        }
        StandinView opened = new StandinView(this, top);
        view = opened;
        if (top instanceof StandinInventory standin) {
            standin.viewers.add(this);
        }
        return opened;
    }

    @Override
    public InventoryView getOpenInventory() {
        StandinView current = view;
        return current != null ? current : new StandinView(this, inventory);
    }

    @Override
    public void closeInventory() {
        StandinView closing = view;
        if (closing == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (closing.getTopInventory() instanceof StandinInventory standin) {
            standin.viewers.remove(this);
        }
        if (view == closing) {
            view = null;
        }
        if (cursor != null) {
            // Whatever addItem cannot fit is left in the returned map and not kept anywhere,
            // whereas the game drops a carried stack that does not fit into the world.
            inventory.addItem(cursor);
            cursor = null;
        }
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        Location target = destination.clone();
        // No PlayerTeleportEvent is fired, so no listener can cancel or redirect the move, unlike
        // Paper, where the teleport goes through that event and completes with false when it is
        // cancelled. The future completes only once the scheduler runs the posted task.
        server.getScheduler().post(() -> {
            if (!online || target.getWorld() == null) {
                future.complete(false);
                return;
            }
            location = target;
            future.complete(true);
        });
        return future;
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // Only the sound is recorded. The location, volume and pitch are ignored.
        sounds.add(sound);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Player other && id.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "StandinPlayer{" + name + "}";
    }

    // ---- what tests and the console read --------------------------------------------------

    public boolean isBedrock() {
        return bedrock;
    }

    /** The messages received, colours stripped. */
    public List<String> messages() {
        return received.stream().map(Received::plain).toList();
    }

    /** The messages received with their § colour codes. */
    public List<String> rawMessages() {
        return received.stream().map(Received::raw).toList();
    }

    public List<Received> received() {
        return List.copyOf(received);
    }

    public void clearMessages() {
        received.clear();
    }

    /** The last message received (plain), or null. */
    public String lastMessage() {
        return received.isEmpty() ? null : received.get(received.size() - 1).plain();
    }

    public List<Sound> sounds() {
        return List.copyOf(sounds);
    }

    public double health() {
        return health;
    }

    /** The inventory open above the player's own, or null. */
    public Inventory openTop() {
        StandinView current = view;
        return current == null ? null : current.getTopInventory();
    }

    public InventoryView openView() {
        return view;
    }

    public ItemStack cursor() {
        return cursor;
    }

    public void setCursor(ItemStack item) {
        act(() -> {
            cursor = StandinInventory.empty(item) ? null : item.clone();
            return null;
        });
    }

    // ---- actions ----------------------------------------------------------------------------

    /** Runs a command line (no slash needed); false for an unknown command. */
    public boolean command(String line) {
        String commandLine = line.startsWith("/") ? line.substring(1) : line;
        server.echo("* " + name + " runs /" + commandLine);
        return act(() -> server.getPluginManager().dispatch(this, commandLine));
    }

    /**
     * Chats: fires AsyncPlayerChatEvent on a pool thread and, unless cancelled, sends the formatted
     * line to its recipients; returns once that is done (and one tick has passed). A line starting
     * with "/" is a command.
     */
    public void chat(String text) {
        if (text.startsWith("/")) {
            command(text.substring(1));
            return;
        }
        server.echo("* " + name + " says: " + text);
        FutureTask<Void> delivery = new FutureTask<>(() -> {
            Set<Player> recipients = new LinkedHashSet<>(server.getOnlinePlayers());
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, this, text, recipients);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                String line = String.format(event.getFormat(), name, event.getMessage());
                for (Player recipient : event.getRecipients()) {
                    recipient.sendMessage(line);
                }
            }
            return null;
        });
        server.getScheduler().execute(delivery);
        if (server.isPrimaryThread()) {
            return;
        }
        try {
            delivery.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            throw new IllegalStateException("Chat failed", failure.getCause());
        } catch (InterruptedException | TimeoutException failure) {
            throw new IllegalStateException("Chat was not delivered", failure);
        }
        server.waitTicks(1);
    }

    /** What pressing tab after the partial command line (no slash) offers. */
    public List<String> tabComplete(String line) {
        String partial = line.startsWith("/") ? line.substring(1) : line;
        return server.sync(() -> server.getPluginManager().tabComplete(this, partial));
    }

    /**
     * Clicks a raw slot of the open view (top inventory first, then the player's own). When the
     * event is not cancelled the click is applied: left picks up, puts down, merges or swaps with
     * the cursor; right picks up half or puts down one; shift moves the stack to the other inventory.
     */
    public InventoryClickEvent click(int rawSlot, ClickType type) {
        return act(() -> {
            StandinView current = view;
            if (current == null) {
                throw new IllegalStateException(name + " has no inventory open");
            }
            if (rawSlot < 0 || rawSlot >= current.countSlots()) {
                throw new IllegalArgumentException("Slot " + rawSlot + " is outside 0-" + (current.countSlots() - 1));
            }
            InventoryClickEvent event = new InventoryClickEvent(current, rawSlot, type);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                applyClick(current, rawSlot, type);
            }
            return event;
        });
    }

    private void applyClick(StandinView on, int rawSlot, ClickType type) {
        Inventory clicked = on.getInventory(rawSlot);
        int slot = on.convertSlot(rawSlot);
        ItemStack current = clicked.getItem(slot);
        ItemStack held = cursor;
        switch (type) {
            case LEFT -> {
                if (held == null) {
                    cursor = current == null ? null : current.clone();
                    clicked.setItem(slot, null);
                } else if (current == null) {
                    clicked.setItem(slot, held);
                    cursor = null;
                } else if (current.isSimilar(held)) {
                    int moved = Math.min(held.getAmount(), current.getMaxStackSize() - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    held.setAmount(held.getAmount() - moved);
                    cursor = held.getAmount() > 0 ? held : null;
                } else {
                    clicked.setItem(slot, held);
                    cursor = current.clone();
                }
            }
            case RIGHT -> {
                if (held == null && current != null) {
                    int taken = (current.getAmount() + 1) / 2;
                    ItemStack half = current.clone();
                    half.setAmount(taken);
                    cursor = half;
                    current.setAmount(current.getAmount() - taken);
                    clicked.setItem(slot, current.getAmount() > 0 ? current : null);
                } else if (held != null && (current == null
                        || (current.isSimilar(held) && current.getAmount() < current.getMaxStackSize()))) {
                    ItemStack one = held.clone();
                    one.setAmount(current == null ? 1 : current.getAmount() + 1);
                    clicked.setItem(slot, one);
                    held.setAmount(held.getAmount() - 1);
                    cursor = held.getAmount() > 0 ? held : null;
                } else if (held != null) {
                    clicked.setItem(slot, held);
                    cursor = current.clone();
                }
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                if (current != null) {
                    Inventory target = clicked == on.getTopInventory() ? on.getBottomInventory() : on.getTopInventory();
                    Map<Integer, ItemStack> rest = target.addItem(current.clone());
                    clicked.setItem(slot, rest.isEmpty() ? null : rest.get(0));
                }
            }
            default -> {
                // Other click types change nothing here.
            }
        }
    }

    /**
     * Drags the cursor's stack over raw slots, spreading it evenly (one each when right is true).
     * Applied when the InventoryDragEvent is not cancelled.
     */
    public InventoryDragEvent drag(boolean right, int... rawSlots) {
        return act(() -> {
            StandinView current = view;
            if (current == null || cursor == null) {
                throw new IllegalStateException(name + " needs an open inventory and an item on the cursor to drag");
            }
            ItemStack old = cursor;
            int each = right ? 1 : Math.max(1, old.getAmount() / rawSlots.length);
            Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
            int left = old.getAmount();
            for (int raw : rawSlots) {
                ItemStack present = current.getItem(raw);
                if (left <= 0 || (present != null && !present.isSimilar(old))) {
                    continue;
                }
                int base = present == null ? 0 : present.getAmount();
                int add = Math.min(Math.min(each, left), old.getMaxStackSize() - base);
                if (add <= 0) {
                    continue;
                }
                ItemStack placed = old.clone();
                placed.setAmount(base + add);
                newItems.put(raw, placed);
                left -= add;
            }
            ItemStack newCursor = null;
            if (left > 0) {
                newCursor = old.clone();
                newCursor.setAmount(left);
            }
            InventoryDragEvent event = new InventoryDragEvent(current, newCursor, old, right, newItems);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                event.getNewItems().forEach(current::setItem);
                cursor = event.getCursor();
            }
            return event;
        });
    }

    /** Closes the open inventory (firing InventoryCloseEvent). */
    public void closeInv() {
        act(() -> {
            closeInventory();
            return null;
        });
    }

    /** Puts items into the player's own inventory; returns what did not fit. */
    public Map<Integer, ItemStack> giveItem(ItemStack... items) {
        return act(() -> inventory.addItem(items));
    }

    /** Walks to a position in the current world; false when the PlayerMoveEvent was cancelled. */
    public boolean moveTo(double x, double y, double z) {
        return moveTo(x, y, z, null);
    }

    public boolean moveTo(double x, double y, double z, String worldName) {
        return act(() -> {
            Location from = location.clone();
            Location to = new Location(world(worldName), x, y, z, from.getYaw(), from.getPitch());
            PlayerMoveEvent event = new PlayerMoveEvent(this, from, to);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled() || event.getTo() == null) {
                return false;
            }
            location = event.getTo().clone();
            return true;
        });
    }

    /** Puts the player at a position at once (no event), as a server admin's teleport would. */
    public void teleportTo(double x, double y, double z, String worldName) {
        act(() -> {
            location = new Location(world(worldName), x, y, z, location.getYaw(), location.getPitch());
            return null;
        });
    }

    private World world(String worldName) {
        if (worldName == null) {
            return location.getWorld();
        }
        World world = server.getWorld(worldName);
        return world != null ? world : server.addWorld(worldName);
    }

    /**
     * Hits the victim by hand, or with an arrow, firework or TNT of this player's: fires
     * EntityDamageByEntityEvent and, unless cancelled, takes 2 health (a victim at 0 dies, killed
     * by this player).
     */
    public EntityDamageByEntityEvent hit(StandinPlayer victim, String how) {
        String weapon = how == null ? "hand" : how.toLowerCase(Locale.ENGLISH);
        return act(() -> {
            Entity damager;
            DamageCause cause;
            switch (weapon) {
                case "hand" -> {
                    damager = this;
                    cause = DamageCause.ENTITY_ATTACK;
                }
                case "arrow" -> {
                    damager = new StandinEntities.StandinArrow(this, location);
                    cause = DamageCause.PROJECTILE;
                }
                case "firework" -> {
                    damager = new StandinEntities.StandinFirework(this, location);
                    cause = DamageCause.ENTITY_EXPLOSION;
                }
                case "tnt" -> {
                    damager = new StandinEntities.StandinTnt(this, location);
                    cause = DamageCause.ENTITY_EXPLOSION;
                }
                default -> throw new IllegalArgumentException("Hit with hand, arrow, firework or tnt, not " + how);
            }
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim, cause, 2.0);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                victim.health -= event.getDamage();
                if (victim.health <= 0) {
                    victim.dieNow(this);
                }
            }
            return event;
        });
    }

    /** Dies, killed by the given player or by nothing (null); fires PlayerDeathEvent and respawns. */
    public PlayerDeathEvent die(StandinPlayer by) {
        return act(() -> dieNow(by));
    }

    private PlayerDeathEvent dieNow(Player by) {
        killer = by;
        String message = by == null ? name + " died" : name + " was slain by " + by.getName();
        // The drops list starts empty and the player's inventory is left as it is, whereas the
        // server fills the drops with the player's items unless they keep their inventory.
        PlayerDeathEvent event = new PlayerDeathEvent(this, new ArrayList<>(), message);
        server.getPluginManager().callEvent(event);
        if (event.getDeathMessage() != null) {
            server.serverLog(event.getDeathMessage());
        }
        // Health is restored at once and the player stays where they are. No respawn step or
        // PlayerRespawnEvent follows, unlike the server, where the player remains dead until they
        // respawn.
        health = 20;
        // Clearing the killer here means getKiller is only non-null while the death event runs,
        // whereas the server keeps the last attacking player for a while after the hit.
        killer = null;
        return event;
    }

    /** Kills a mob of the given type (ZOMBIE when null): fires EntityDeathEvent with this killer. */
    public EntityDeathEvent killMob(String type) {
        EntityType mobType = type == null ? EntityType.ZOMBIE : EntityType.valueOf(type.toUpperCase(Locale.ENGLISH));
        return act(() -> {
            // The mob death event carries no drops, unlike a real death, where the server fills
            // the drops from the mob's loot.
            EntityDeathEvent event = new EntityDeathEvent(new StandinEntities.Mob(mobType, location, this), new ArrayList<>());
            server.getPluginManager().callEvent(event);
            return event;
        });
    }

    /** Places a block (STONE unless given) in the current world; BlockPlaceEvent decides. */
    public BlockPlaceEvent placeBlock(int x, int y, int z) {
        return placeBlock(x, y, z, Material.STONE);
    }

    public BlockPlaceEvent placeBlock(int x, int y, int z, Material type) {
        return act(() -> {
            StandinWorld world = (StandinWorld) location.getWorld();
            BlockPlaceEvent event = new BlockPlaceEvent(new StandinWorld.StandinBlock(world, x, y, z, type), this);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                // The world changes only after the event, so a listener that reads the block at
                // that position from the world still sees the old type. In CraftBukkit the block
                // is already placed when the event fires and is reverted if it is cancelled.
                world.setType(x, y, z, type);
            }
            return event;
        });
    }

    /** Breaks the block at a position of the current world; BlockBreakEvent decides. */
    public BlockBreakEvent breakBlock(int x, int y, int z) {
        return act(() -> {
            StandinWorld world = (StandinWorld) location.getWorld();
            Block block = world.blockAt(x, y, z);
            BlockBreakEvent event = new BlockBreakEvent(block, this);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                world.setType(x, y, z, Material.AIR);
            }
            return event;
        });
    }

    /** Grants (true) or denies (false) a permission node explicitly. */
    public void givePermission(String node, boolean value) {
        server.setPermission(id, node, value);
    }

    void markOffline() {
        online = false;
    }

    private <T> T act(Callable<T> work) {
        T result = server.sync(work);
        if (!server.isPrimaryThread()) {
            server.waitTicks(1);
        }
        return result;
    }
}
