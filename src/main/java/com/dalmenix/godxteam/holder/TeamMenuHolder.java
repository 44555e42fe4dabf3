/*
 * Tags a menu inventory with its team, its menu type, a page number and a free-form context
 * string. getInventory returns null, so the holder is only a label that code can read back from an
 * open inventory.
 */
package com.dalmenix.godxteam.holder;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class TeamMenuHolder implements InventoryHolder {

    private final String teamName;
    private final String type;
    private final int page;
    private final String context;

    /**
     * Defaults to page 0 and an empty context.
     */
    public TeamMenuHolder(String teamName, String type) {
        this(teamName, type, 0, "");
    }

    /**
     * Keeps the given page and uses an empty context.
     */
    public TeamMenuHolder(String teamName, String type, int page) {
        this(teamName, type, page, "");
    }

    public TeamMenuHolder(String teamName, String type, int page, String context) {
        this.teamName = teamName;
        this.type = type;
        this.page = page;
        this.context = context;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getType() {
        return type;
    }

    public int getPage() {
        return page;
    }

    public String getContext() {
        return context;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
