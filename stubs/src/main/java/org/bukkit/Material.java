// Stand-in of the Bukkit API enum org.bukkit.Material, written for the stand-in server: the
// constants the plug-in names, and a few more items for driving it by hand.
package org.bukkit;

public enum Material {
    AIR, ANVIL, ARROW, BARRIER, BOOK, CHEST, CLOCK, COMPARATOR, DIAMOND_SWORD, EMERALD, ENDER_CHEST,
    GOLD_INGOT, GRASS_BLOCK, GRAY_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, HOPPER, IRON_INGOT,
    IRON_SWORD, LIME_BED, LIME_CONCRETE, LIME_DYE, LIME_STAINED_GLASS_PANE, NAME_TAG, NETHER_STAR,
    OAK_DOOR, OAK_SIGN, PAPER, PLAYER_HEAD, PURPLE_SHULKER_BOX, RED_BANNER, RED_BED, RED_CONCRETE,
    RED_DYE, RED_STAINED_GLASS_PANE, REDSTONE, ROTTEN_FLESH, SKELETON_SKULL, STONE, WHITE_BED,
    WRITABLE_BOOK, YELLOW_BED,
    // Not named by the plug-in; here so a player can carry, place or store something ordinary.
    COBBLESTONE, DIAMOND, DIRT, OAK_LOG, OAK_PLANKS, SHULKER_BOX, TORCH
}
