// Stand-in of the Bukkit API class org.bukkit.inventory.ItemStack, written for the stand-in server.
// Metas come from com.dalmenix.standin.StandinItemMeta (Bukkit asks its ItemFactory instead).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import com.dalmenix.standin.StandinItemMeta;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return StandinItemMeta.maxStackSize(type);
    }

    /** A copy of the meta (a new empty one if none was set); null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta == null ? StandinItemMeta.forType(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !StandinItemMeta.isEmpty(meta);
    }

    /**
     * Always stores a copy and returns true; Bukkit returns false and keeps the old meta when the
     * meta does not suit the type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && StandinItemMeta.toMap(effectiveMeta()).equals(StandinItemMeta.toMap(other.effectiveMeta()));
    }

    private ItemMeta effectiveMeta() {
        return meta == null || type == Material.AIR ? null : meta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return (type.hashCode() * 31 + amount) * 31 + StandinItemMeta.toMap(effectiveMeta()).hashCode();
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** type, amount (when not 1) and meta (when set) as plain values. */
    @Override
    public Map<String, Object> serialize() {
        // Unlike Bukkit, no data version entry "v" is written.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) {
            map.put("amount", amount);
        }
        Map<String, Object> metaMap = StandinItemMeta.toMap(effectiveMeta());
        if (!metaMap.isEmpty()) {
            map.put("meta", metaMap);
        }
        return map;
    }

    /** The reverse of serialize. */
    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.valueOf(String.valueOf(args.get("type")));
        int amount = args.get("amount") instanceof Number number ? number.intValue() : 1;
        ItemStack stack = new ItemStack(type, amount);
        if (args.get("meta") instanceof Map<?, ?> metaMap && type != Material.AIR) {
            stack.meta = StandinItemMeta.fromMap(type, metaMap);
        }
        return stack;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + StandinItemMeta.toMap(meta) : "") + "}";
    }
}
