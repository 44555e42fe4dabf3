// Stand-in of the Bukkit API enum org.bukkit.Sound, written for the stand-in server: the sounds
// the plug-in names (config files name sounds by these constants too).
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, ENTITY_ENDERMAN_TELEPORT, ENTITY_WITHER_DEATH, UI_BUTTON_CLICK,
    UI_TOAST_CHALLENGE_COMPLETE
}
