// Part of the stand-in server (not Bukkit): the ItemMeta behind every ItemStack. PLAYER_HEAD gets a
// SkullMeta, shulker boxes a BlockStateMeta holding a 27-slot ShulkerBox. A meta is kept and
// compared as a map of plain values (see toMap), which is also how ItemStack.serialize writes it.
package com.dalmenix.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StandinItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    /** A new empty meta of the right kind for the material. */
    public static ItemMeta forType(Material type) {
        // Only heads and shulker boxes get their own meta kind here. Every other material, air
        // included, gets the plain meta, whereas Bukkit gives null for air and specific kinds such
        // as potion, book or leather armour meta for those materials.
        if (type == Material.PLAYER_HEAD) {
            return new Skull();
        }
        if (type.name().endsWith("SHULKER_BOX")) {
            return new BoxItem(type);
        }
        return new StandinItemMeta();
    }

    public static int maxStackSize(Material type) {
        String name = type.name();
        // The stack size is guessed from the name. Every material but swords, beds, shulker boxes,
        // signs and banners gives 64, whereas in Bukkit tools, armour and potions stack to 1 and
        // ender pearls, snowballs and eggs to 16.
        if (name.endsWith("_SWORD") || name.endsWith("_BED") || name.endsWith("SHULKER_BOX")) {
            return 1;
        }
        if (name.endsWith("_SIGN") || name.endsWith("_BANNER")) {
            return 16;
        }
        return 64;
    }

    public static boolean isEmpty(ItemMeta meta) {
        return toMap(meta).isEmpty();
    }

    /** The meta as plain values: display-name, lore (legacy text), enchants, flags, skull-owner, items. */
    public static Map<String, Object> toMap(ItemMeta meta) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (meta instanceof StandinItemMeta standin) {
            standin.write(map);
        }
        return map;
    }

    public static ItemMeta fromMap(Material type, Map<?, ?> map) {
        ItemMeta meta = forType(type);
        ((StandinItemMeta) meta).read(map);
        return meta;
    }

    void write(Map<String, Object> map) {
        if (displayName != null) {
            map.put("display-name", Text.legacy(displayName));
        }
        if (lore != null) {
            map.put("lore", lore.stream().map(Text::legacy).toList());
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> levels = new LinkedHashMap<>();
            enchants.forEach((enchantment, level) -> levels.put(enchantment.getName(), level));
            map.put("enchants", levels);
        }
        if (!flags.isEmpty()) {
            map.put("flags", flags.stream().map(Enum::name).toList());
        }
    }

    void read(Map<?, ?> map) {
        if (map.get("display-name") != null) {
            displayName = Text.component(String.valueOf(map.get("display-name")));
        }
        if (map.get("lore") instanceof List<?> lines) {
            lore = new ArrayList<>();
            lines.forEach(line -> lore.add(Text.component(String.valueOf(line))));
        }
        if (map.get("enchants") instanceof Map<?, ?> levels) {
            levels.forEach((name, level) -> {
                Enchantment enchantment = Enchantment.getByName(String.valueOf(name));
                if (enchantment != null) {
                    enchants.put(enchantment, ((Number) level).intValue());
                }
            });
        }
        if (map.get("flags") instanceof List<?> names) {
            names.forEach(name -> flags.add(ItemFlag.valueOf(String.valueOf(name))));
        }
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    /** The custom name as legacy section-coloured text ("" when there is none). */
    public String getDisplayName() {
        return displayName == null ? "" : Text.legacy(displayName);
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : Text.component(name);
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lines) {
        this.lore = lines == null ? null : new ArrayList<>(lines);
    }

    /** The lore as legacy section-coloured lines, or null. */
    public List<String> getLore() {
        return lore == null ? null : lore.stream().map(Text::legacy).toList();
    }

    @Override
    public void setLore(List<String> lines) {
        this.lore = lines == null ? null : new ArrayList<>(lines.stream().map(Text::component).toList());
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags));
    }

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta copy = (StandinItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinItemMeta other && toMap(this).equals(toMap(other));
    }

    @Override
    public int hashCode() {
        return toMap(this).hashCode();
    }

    @Override
    public String toString() {
        return "ItemMeta" + toMap(this);
    }

    /** The meta of a PLAYER_HEAD. */
    static final class Skull extends StandinItemMeta implements SkullMeta {
        private UUID ownerId;
        private String ownerName;

        /** The head's owner, or null. */
        public OfflinePlayer getOwningPlayer() {
            if (ownerId == null) {
                return null;
            }
            if (Bukkit.getServer() != null) {
                return Bukkit.getOfflinePlayer(ownerId);
            }
            UUID id = ownerId;
            String name = ownerName;
            return new OfflinePlayer() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public UUID getUniqueId() {
                    return id;
                }

                @Override
                public boolean isOnline() {
                    return false;
                }

                @Override
                public Player getPlayer() {
                    return null;
                }
            };
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            ownerId = owner == null ? null : owner.getUniqueId();
            ownerName = owner == null ? null : owner.getName();
            return true;
        }

        @Override
        void write(Map<String, Object> map) {
            super.write(map);
            if (ownerId != null) {
                map.put("skull-owner", ownerId.toString());
                if (ownerName != null) {
                    map.put("skull-owner-name", ownerName);
                }
            }
        }

        @Override
        void read(Map<?, ?> map) {
            super.read(map);
            if (map.get("skull-owner") != null) {
                ownerId = UUID.fromString(String.valueOf(map.get("skull-owner")));
                ownerName = map.get("skull-owner-name") == null ? null : String.valueOf(map.get("skull-owner-name"));
            }
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }
    }

    /** The meta of a shulker box item: the box's contents, once a block state was set. */
    static final class BoxItem extends StandinItemMeta implements BlockStateMeta {
        private final Material type;
        private ItemStack[] contents;

        BoxItem(Material type) {
            this.type = type;
        }

        @Override
        public BlockState getBlockState() {
            StandinShulkerBox box = new StandinShulkerBox(type);
            if (contents != null) {
                box.getInventory().setContents(contents);
            }
            return box;
        }

        @Override
        public void setBlockState(BlockState blockState) {
            if (!(blockState instanceof ShulkerBox box)) {
                throw new IllegalArgumentException("Invalid blockState for " + type);
            }
            contents = copy(box.getInventory().getContents());
        }

        @Override
        void write(Map<String, Object> map) {
            super.write(map);
            if (contents != null) {
                Map<String, Object> items = new LinkedHashMap<>();
                for (int slot = 0; slot < contents.length; slot++) {
                    if (contents[slot] != null) {
                        items.put(String.valueOf(slot), contents[slot].serialize());
                    }
                }
                map.put("items", items);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        void read(Map<?, ?> map) {
            super.read(map);
            if (map.get("items") instanceof Map<?, ?> items) {
                contents = new ItemStack[27];
                items.forEach((slot, item) -> contents[Integer.parseInt(String.valueOf(slot))] =
                        item instanceof ItemStack stack ? stack : ItemStack.deserialize((Map<String, Object>) item));
            }
        }

        @Override
        public BoxItem clone() {
            BoxItem copy = (BoxItem) super.clone();
            copy.contents = contents == null ? null : copy(contents);
            return copy;
        }

        private static ItemStack[] copy(ItemStack[] items) {
            ItemStack[] out = new ItemStack[items.length];
            for (int i = 0; i < items.length; i++) {
                out[i] = items[i] == null ? null : items[i].clone();
            }
            return out;
        }
    }
}
