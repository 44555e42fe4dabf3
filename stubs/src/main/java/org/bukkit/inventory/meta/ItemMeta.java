// Stand-in of the Bukkit/Paper API interface org.bukkit.inventory.meta.ItemMeta, written for the
// stand-in server (implemented by com.dalmenix.standin.StandinItemMeta).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    /** Paper: the custom name, or null. */
    Component displayName();

    /** Paper: sets the custom name; null removes it. */
    void displayName(Component displayName);

    void setDisplayName(String name);

    /** Paper: the lore lines, or null. */
    List<Component> lore();

    /** Paper: sets the lore lines; null removes them. */
    void lore(List<? extends Component> lore);

    void setLore(List<String> lore);

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    Map<Enchantment, Integer> getEnchants();

    void addItemFlags(ItemFlag... flags);

    ItemMeta clone();
}
