/*
 * Turns clicks in the plugin's team inventory menus into team actions and menu changes. onClick
 * keeps only player clicks on a top inventory whose holder is a TeamMenuHolder, cancels them and
 * applies the plugin-wide action cooldown. It then picks a per-menu handler from the holder's type
 * string, passing the slot number and whatever page, team name or context string the holder
 * carries. The three admin-bank and team-list types need no team; every other type first looks the
 * team up again by name and closes the menu if it is gone. Handlers either call TeamManager
 * actions or rebuild menus through the shared TeamMenuFactory, usually fetching the team by name
 * again after a change so the redrawn menu shows it. Bank buttons add a second, per-player
 * cooldown kept in this listener.
 */
package com.dalmenix.godxteam.gui;

import com.dalmenix.godxteam.TeamsPlugin;
import com.dalmenix.godxteam.holder.TeamMenuHolder;
import com.dalmenix.godxteam.model.PendingAllyRequest;
import com.dalmenix.godxteam.model.Team;
import com.dalmenix.godxteam.model.TeamPermission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class TeamMenuListener implements Listener {

    private final TeamsPlugin plugin;
    /**
     * Builds the menus that handlers reopen directly; TeamManager's open* methods are used where
     * the manager builds or guards the menu itself.
     */
    private final TeamMenuFactory factory;
    /**
     * Player UUID mapped to the System.currentTimeMillis() time of that player's last accepted
     * bank button click; read and written only by consumeBankCooldown.
     */
    private final Map<UUID, Long> bankCooldowns = new HashMap<>();

    public TeamMenuListener(TeamsPlugin plugin) {
        this.plugin = plugin;
        this.factory = new TeamMenuFactory(plugin);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only players can act on a menu, so clicks by other HumanEntity types are left as they
        // are.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Menus are recognised by their holder type, not by their title, so any inventory built
        // with a TeamMenuHolder is handled here whatever it shows.
        if (!(event.getInventory().getHolder() instanceof TeamMenuHolder holder)) {
            return;
        }
        // Cancelled before anything else, including the cooldown check, so even an ignored click
        // cannot move items into or out of a menu. Clicks in the player's own inventory below the
        // menu are cancelled too, because getInventory() returns the top inventory, and press nothing.
        event.setCancelled(true);
        // A raw slot at or past the top inventory's size lies in the player's own inventory; from
        // here on event.getSlot() is therefore a top-menu slot, and every handler's slot numbers
        // refer to the menu layout.
        if (event.getRawSlot() >= event.getInventory().getSize()) {
            return;
        }

        // The shared plugin cooldown runs after the cancel, so a click rejected here is still
        // blocked from moving items but triggers no action and no sound.
        if (!plugin.consumeActionCooldown(player)) {
            return;
        }

        // Admin access is computed once per click and passed down, so every permission check in
        // one click uses the same answer.
        boolean admin = plugin.hasAdminAccess(player);
        try {
            // These three menu types are not bound to one team, so they are dispatched before the
            // team lookup that would otherwise close them.
            switch (holder.getType().toLowerCase()) {
                case "admin-bank-list" -> handleAdminBankListClick(player, holder.getPage(), holder.getContext(), event.getSlot(), admin);
                case "admin-bank-detail" -> handleAdminBankDetailClick(player, holder.getTeamName(), holder.getPage(), holder.getContext(), event.getSlot(), admin);
                case "team-list" -> handleTeamListClick(player, holder.getPage(), holder.getContext(), event.getSlot());
                default -> {
                    // The team is fetched again by the name stored in the holder, so a team
                    // disbanded or renamed while its menu was open closes the menu instead of
                    // acting on stale data.
                    Team team = plugin.getTeamManager().getTeamByName(holder.getTeamName());
                    if (team == null) {
                        player.closeInventory();
                        player.sendMessage(plugin.message("messages.team-missing"));
                        return;
                    }
                    switch (holder.getType().toLowerCase()) {
                        case "main" -> handleMainClick(player, team, event.getSlot(), event.getClick(), admin);
                        case "members" -> handleMembersClick(player, team, holder.getPage(), event.getSlot(), admin);
                        case "stats" -> handleStatsClick(player, team, holder.getPage(), event.getSlot(), admin);
                        case "member-stats" -> handleMemberStatsClick(player, team, holder.getContext(), event.getSlot(), admin);
                        case "member-manage" -> handleMemberManageClick(player, team, holder.getPage(), holder.getContext(), event.getSlot(), admin);
                        case "allies" -> handleAlliesClick(player, team, holder.getPage(), event.getSlot(), event.getClick(), admin);
                        case "ally-team" -> handleAllyTeamClick(player, team, holder.getContext(), event.getSlot(), admin);
                        case "ally-slot-confirm" -> handleAllySlotConfirmClick(player, team, event.getSlot(), admin);
                        case "ally-neutral-confirm" -> handleAllyNeutralConfirmClick(player, team, holder.getContext(), event.getSlot(), admin);
                        case "home-menu" -> handleHomeMenuClick(player, team, event.getSlot(), admin);
                        case "bank" -> handleBankClick(player, team, event.getSlot(), admin, event.getClick());
                        case "bank-history" -> handleBankHistoryClick(player, team, holder.getPage(), event.getSlot(), admin);
                        case "chest-backups" -> handleChestBackupClick(player, team, holder.getPage(), event.getSlot(), event.getClick(), admin);
                        case "chest-backup-preview" -> handleChestBackupPreviewClick(player, team, holder.getPage(), holder.getContext(), event.getSlot(), admin);
                        case "chest-backup-confirm" -> handleChestBackupConfirmClick(player, team, holder.getPage(), holder.getContext(), event.getSlot(), admin);
                        case "permissions" -> handlePermissionsClick(player, team, event.getSlot(), admin);
                        case "disband-confirm" -> handleDisbandConfirmClick(player, team, event.getSlot(), admin);
                        case "leave-confirm" -> handleLeaveConfirmClick(player, team, event.getSlot(), admin);
                        default -> {
                        }
                    }
                }
            }
        } catch (IOException exception) {
            player.sendMessage(plugin.message("messages.storage-error"));
            plugin.getLogger().severe("Failed to save gui action: " + exception.getMessage());
        }
    }

    /**
     * Each slot number is a fixed button in the main menu layout; a slot not listed does nothing.
     */
    private void handleMainClick(Player player, Team team, int slot, ClickType clickType, boolean admin) throws IOException {
        switch (slot) {
            case 20 -> {
                playGuiSound(player, "sounds.bank", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openBankMenu(player, team, admin);
            }
            case 21 -> {
                playGuiSound(player, "sounds.action", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openTeamEnderChest(player, team, admin);
            }
            case 31 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openPermissionsMenu(player, team, admin);
            }
            case 23 -> {
                playGuiSound(player, "sounds.home", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openHomeMenu(player, team, admin);
            }
            case 24 -> {
                playGuiSound(player, "sounds.toggle", Sound.UI_BUTTON_CLICK);
                // Friendly fire is toggled by name, then the team is fetched again and the main
                // menu rebuilt from that object so the button shows the new state; if the team is
                // gone the old menu simply stays open.
                plugin.getTeamManager().toggleFriendlyFire(player, team.getName(), admin);
                Team refreshed = plugin.getTeamManager().getTeamByName(team.getName());
                if (refreshed != null) {
                    player.openInventory(factory.createMainMenu(refreshed, admin));
                }
            }
            case 30 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                // The stats menu always opens at its first page from here.
                player.openInventory(factory.createTeamStatsMenu(team, 0));
            }
            case 40 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openAllyMenu(player, team, admin);
            }
            case 32 -> {
                // Team chat is toggled through the plugin, not the team manager, so this listener
                // checks access and the TEAM_CHAT permission itself, in that order, and plays the
                // sound only once both pass.
                if (!plugin.getTeamManager().canAccessTeam(player, team, admin)) {
                    player.sendMessage(plugin.message("messages.no-team-access"));
                    return;
                }
                if (!plugin.getTeamManager().hasTeamPermission(player, team, TeamPermission.TEAM_CHAT, admin)) {
                    player.sendMessage(plugin.message("messages.no-member-permission"));
                    return;
                }
                playGuiSound(player, "sounds.chat", Sound.UI_BUTTON_CLICK);
                plugin.toggleTeamChat(player);
            }
            case 22 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createMembersMenu(team, player.getUniqueId(), admin, 0));
            }
            default -> {
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // A drag can spread items over several slots in one gesture and does not fire
        // InventoryClickEvent, so it needs its own cancel to keep menu contents fixed.
        if (event.getInventory().getHolder() instanceof TeamMenuHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Slots 0 to 35 are the member grid, 36 per page; the bottom row holds the navigation buttons.
     */
    private void handleMembersClick(Player player, Team team, int page, int slot, boolean admin) {
        if (slot >= 0 && slot <= 35) {
            // The grid slot is added to the page's first index, so page 2, slot 5 picks member 72
            // + 5 = 77 of the sorted list.
            int index = page * 36;
            List<UUID> members = new ArrayList<>(team.getMembers());
            // Sorting on !isOwner puts the owner first, because false orders before true, then
            // members by name ignoring case; a slot picks the member the menu showed only while
            // the menu is drawn in this same order.
            members.sort(Comparator.comparing((UUID id) -> !team.isOwner(id))
                    .thenComparing(plugin.getTeamManager()::getName, String.CASE_INSENSITIVE_ORDER));
            // Clicks on empty grid slots past the last member do nothing.
            if (index + slot < members.size()) {
                UUID targetId = members.get(index + slot);
                // A member the clicker may not manage gives no message and no menu, so the click
                // is silently ignored.
                if (!plugin.getTeamManager().canManageMember(player, team, targetId, admin)) {
                    return;
                }
                player.openInventory(factory.createMemberManageMenu(team, targetId, page, admin));
            }
            return;
        }
        switch (slot) {
            case 40 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                // Slot 40 redraws the same page, picking up membership changes made since it
                // opened.
                player.openInventory(factory.createMembersMenu(team, player.getUniqueId(), admin, page));
            }
            case 36 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createMainMenu(team, admin));
            }
            case 44 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.closeInventory();
            }
            case 37 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createMembersMenu(team, player.getUniqueId(), admin, page - 1));
            }
            case 43 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createMembersMenu(team, player.getUniqueId(), admin, page + 1));
            }
            default -> {
            }
        }
    }

    private void handleStatsClick(Player player, Team team, int page, int slot, boolean admin) {
        // Uses the same 36-per-page grid and owner-first, name-ordered sort as the members menu,
        // but any member opens their stats with no management check.
        if (slot >= 0 && slot <= 35) {
            int index = page * 36;
            List<UUID> members = new ArrayList<>(team.getMembers());
            members.sort(Comparator.comparing((UUID id) -> !team.isOwner(id))
                    .thenComparing(plugin.getTeamManager()::getName, String.CASE_INSENSITIVE_ORDER));
            if (index + slot < members.size()) {
                player.openInventory(factory.createMemberStatsMenu(team, members.get(index + slot)));
            }
            return;
        }
        switch (slot) {
            case 36 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createMainMenu(team, admin));
            }
            case 44 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.closeInventory();
            }
            case 37 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createTeamStatsMenu(team, page - 1));
            }
            case 43 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createTeamStatsMenu(team, page + 1));
            }
            default -> {
            }
        }
    }

    private void handleMemberStatsClick(Player player, Team team, String contextId, int slot, boolean admin) {
        try {
            // The context string is the member's UUID; it is parsed only to check it is valid, and
            // a malformed value closes the menu since none of its buttons can be trusted to match
            // it.
            UUID.fromString(contextId);
        } catch (IllegalArgumentException ignored) {
            player.closeInventory();
            return;
        }

        switch (slot) {
            case 27 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createTeamStatsMenu(team, 0));
            }
            case 35 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.closeInventory();
            }
            default -> {
            }
        }
    }

    /**
     * Slots 11, 13 and 15 fall through to the redraw at the end of the method; the navigation
     * slots return early so they are not overridden by that redraw.
     */
    private void handleHomeMenuClick(Player player, Team team, int slot, boolean admin) {
        switch (slot) {
            case 11 -> {
                playGuiSound(player, "sounds.home", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().setHome(player, team.getName(), admin);
            }
            case 13 -> {
                playGuiSound(player, "sounds.home", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().teleportHome(player, team.getName(), admin);
            }
            case 15 -> {
                // Deleting the home needs team access and the SET_HOME permission; each failed
                // check returns before the redraw, so the menu stays as it was.
                if (!plugin.getTeamManager().canAccessTeam(player, team, admin)) {
                    player.sendMessage(plugin.message("messages.no-team-access"));
                    return;
                }
                if (!plugin.getTeamManager().hasTeamPermission(player, team, TeamPermission.SET_HOME, admin)) {
                    player.sendMessage(plugin.message("messages.no-member-permission"));
                    return;
                }
                playGuiSound(player, "sounds.home", Sound.UI_BUTTON_CLICK);
                // Clearing the home is done on the team object directly and then saved
                // asynchronously, so the message is sent before the save completes.
                team.setHome(null);
                plugin.getTeamManager().saveTeamsAsync();
                player.sendMessage(plugin.message("messages.home-deleted"));
            }
            case 22 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.closeInventory();
                return;
            }
            case 18 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createMainMenu(team, admin));
                return;
            }
            // A click on any unlisted slot also reaches the redraw below, so the home menu is
            // rebuilt on every such click.
            default -> {
            }
        }
        // The team is fetched again by name before redrawing so the menu shows the home as just
        // set or cleared.
        Team refreshed = plugin.getTeamManager().getTeamByName(team.getName());
        if (refreshed != null) {
            plugin.getTeamManager().openHomeMenu(player, refreshed, admin);
        }
    }

    private void handleBankClick(Player player, Team team, int slot, boolean admin, ClickType clickType) throws IOException {
        // Only money buttons (10 to 16) and the history button (22) are rate-limited; back and
        // close (18, 26) always work.
        if ((slot >= 10 && slot <= 16 || slot == 22) && !consumeBankCooldown(player)) {
            return;
        }
        switch (slot) {
            case 10 -> {
                playGuiSound(player, "sounds.bank", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().depositToBank(player, team, 100, admin);
            }
            case 11 -> {
                playGuiSound(player, "sounds.bank", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().depositToBank(player, team, 1000, admin);
            }
            case 12 -> {
                playGuiSound(player, "sounds.bank", Sound.UI_BUTTON_CLICK);
                // Deposits the clicker's whole economy balance as read at click time.
                plugin.getTeamManager().depositToBank(player, team, plugin.getEconomyHook().getBalance(player), admin);
            }
            case 13 -> {
                playGuiSound(player, "sounds.bank", Sound.UI_BUTTON_CLICK);
                // The amount prompt gets whether the click was a right-click, which selects
                // between the two directions of the typed-amount action.
                plugin.getTeamManager().promptBankAmount(player, team, clickType.isRightClick(), admin);
            }
            case 14 -> {
                playGuiSound(player, "sounds.bank", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().withdrawFromBank(player, team, 100, admin);
            }
            case 15 -> {
                playGuiSound(player, "sounds.bank", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().withdrawFromBank(player, team, 1000, admin);
            }
            case 16 -> {
                playGuiSound(player, "sounds.bank", Sound.UI_BUTTON_CLICK);
                // Withdraws the full bank balance as held by the team object at click time.
                plugin.getTeamManager().withdrawFromBank(player, team, team.getBankBalance(), admin);
            }
            case 22 -> {
                playGuiSound(player, "sounds.bank", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openBankHistoryMenu(player, team, 0, admin);
            }
            case 18 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createMainMenu(team, admin));
            }
            case 26 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.closeInventory();
            }
            default -> {
            }
        }
        // Only the six fixed-amount buttons redraw the bank menu with the team fetched again; slot
        // 13 hands off to a prompt and slot 22 already opened the history, so redrawing would
        // replace those.
        if (slot == 10 || slot == 11 || slot == 12 || slot == 14 || slot == 15 || slot == 16) {
            Team refreshed = plugin.getTeamManager().getTeamByName(team.getName());
            if (refreshed != null) {
                player.openInventory(factory.createBankMenu(refreshed, player, admin));
            }
        }
    }

    private void handleBankHistoryClick(Player player, Team team, int page, int slot, boolean admin) {
        switch (slot) {
            case 27 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openBankMenu(player, team, admin);
            }
            case 28 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                // Previous and next pass page - 1 and page + 1 to the manager, which opens the
                // history page.
                plugin.getTeamManager().openBankHistoryMenu(player, team, page - 1, admin);
            }
            case 34 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openBankHistoryMenu(player, team, page + 1, admin);
            }
            default -> {
            }
        }
    }

    private void handleChestBackupClick(Player player, Team team, int page, int slot, ClickType clickType, boolean admin) {
        // Slots 0 to 26 are the backup grid, 27 per page, and backup indexes start at 1, so page
        // 1, slot 0 gives 1 * 27 + 0 + 1 = 28.
        if (slot >= 0 && slot <= 26) {
            int backupIndex = page * 27 + slot + 1;
            // Right-click goes to the restore confirmation, any other click to the read-only
            // preview; neither plays a sound here.
            if (clickType.isRightClick()) {
                plugin.getTeamManager().openChestBackupRestoreConfirm(player, team, page, backupIndex);
            } else {
                plugin.getTeamManager().openChestBackupPreview(player, team, page, backupIndex);
            }
            return;
        }
        switch (slot) {
            case 27 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openTeamEnderChest(player, team, admin);
            }
            case 28 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openChestBackupMenu(player, team, page - 1);
            }
            case 31 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                // Slot 31 reopens the same page, redrawing the list.
                plugin.getTeamManager().openChestBackupMenu(player, team, page);
            }
            case 34 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openChestBackupMenu(player, team, page + 1);
            }
            case 35 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.closeInventory();
            }
            default -> {
            }
        }
    }

    private void handleChestBackupPreviewClick(Player player, Team team, int page, String contextId, int slot, boolean admin) {
        // The holder's context is the backup index as text; anything that is not a number parses
        // to -1, and any value below 1 closes the menu.
        int backupIndex = parseBackupIndex(contextId);
        if (backupIndex < 1) {
            player.closeInventory();
            return;
        }
        switch (slot) {
            case 31 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                // Slot 31 reopens the same preview, redrawing it.
                plugin.getTeamManager().openChestBackupPreview(player, team, page, backupIndex);
            }
            case 30 -> {
                playGuiSound(player, "sounds.action", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().exportChestBackupToShulker(player, team, backupIndex);
            }
            case 35 -> {
                playGuiSound(player, "sounds.action", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openChestBackupRestoreConfirm(player, team, page, backupIndex);
            }
            case 27 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                // Going back returns to the list page the preview was opened from, carried in the
                // holder's page.
                plugin.getTeamManager().openChestBackupMenu(player, team, page);
            }
            default -> {
            }
        }
    }

    private void handleChestBackupConfirmClick(Player player, Team team, int page, String contextId, int slot, boolean admin) {
        // Uses the same index check as the preview, so a bad context closes the menu before
        // anything can be restored.
        int backupIndex = parseBackupIndex(contextId);
        if (backupIndex < 1) {
            player.closeInventory();
            return;
        }
        switch (slot) {
            case 11 -> {
                playGuiSound(player, "sounds.action", Sound.UI_BUTTON_CLICK);
                // On success the list is shown again; when no backup has that index the player
                // gets a message and is sent back to the preview instead.
                if (plugin.getTeamManager().restoreChestBackup(player, team, backupIndex)) {
                    player.sendMessage(plugin.color("&#00ffddRestored chest backup &f#" + backupIndex + " &7for team &f" + team.getName()));
                    plugin.getTeamManager().openChestBackupMenu(player, team, page);
                } else {
                    player.sendMessage(plugin.color("&7No chest backup exists with that index."));
                    plugin.getTeamManager().openChestBackupPreview(player, team, page, backupIndex);
                }
            }
            case 15 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openChestBackupPreview(player, team, page, backupIndex);
            }
            default -> {
            }
        }
    }

    private void handlePermissionsClick(Player player, Team team, int slot, boolean admin) {
        // Maps each button slot to the permission it toggles; null marks a slot that is not a
        // permission button and falls through to the navigation checks.
        TeamPermission permission = switch (slot) {
            case 10 -> TeamPermission.BANK_DEPOSIT;
            case 11 -> TeamPermission.BANK_WITHDRAW;
            case 12 -> TeamPermission.ENDER_CHEST;
            case 13 -> TeamPermission.USE_HOME;
            case 14 -> TeamPermission.SET_HOME;
            case 15 -> TeamPermission.INVITE;
            case 16 -> TeamPermission.MANAGE_FRIENDLY_FIRE;
            case 21 -> TeamPermission.MANAGE_ALLIES;
            case 22 -> TeamPermission.BUY_ALLY_SLOT;
            case 23 -> TeamPermission.MANAGE_PERMISSIONS;
            case 31 -> TeamPermission.TEAM_CHAT;
            default -> null;
        };
        if (permission != null) {
            playGuiSound(player, "sounds.toggle", Sound.UI_BUTTON_CLICK);
            // Toggles the team-wide member setting for that permission, then redraws from the team
            // fetched again by name so the button shows the new value.
            plugin.getTeamManager().toggleMemberPermission(player, team, permission, admin);
            Team refreshed = plugin.getTeamManager().getTeamByName(team.getName());
            if (refreshed != null) {
                player.openInventory(factory.createPermissionsMenu(refreshed, admin));
            }
            return;
        }
        if (slot == 36) {
            playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
            player.openInventory(factory.createMainMenu(team, admin));
        } else if (slot == 40) {
            playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
            player.closeInventory();
        }
    }

    /**
     * returnPage is the members page this menu was opened from, used by the back button and kept
     * through every permission redraw.
     */
    private void handleMemberManageClick(Player player, Team team, int returnPage, String contextId, int slot, boolean admin) {
        UUID memberId;
        try {
            memberId = UUID.fromString(contextId);
        } catch (IllegalArgumentException exception) {
            player.closeInventory();
            return;
        }
        // A player who left or was removed since the menu opened closes it, so no permission is
        // changed for a non-member.
        if (!team.isMember(memberId)) {
            player.closeInventory();
            return;
        }

        switch (slot) {
            // These slots carry the same permissions as the team permissions menu but in a
            // different layout, so slot numbers cannot be copied between the two handlers.
            case 10 -> cyclePlayerPermission(player, team, memberId, returnPage, TeamPermission.INVITE, admin);
            case 11 -> cyclePlayerPermission(player, team, memberId, returnPage, TeamPermission.ENDER_CHEST, admin);
            case 12 -> cyclePlayerPermission(player, team, memberId, returnPage, TeamPermission.BANK_DEPOSIT, admin);
            case 13 -> cyclePlayerPermission(player, team, memberId, returnPage, TeamPermission.BANK_WITHDRAW, admin);
            case 14 -> cyclePlayerPermission(player, team, memberId, returnPage, TeamPermission.USE_HOME, admin);
            case 15 -> cyclePlayerPermission(player, team, memberId, returnPage, TeamPermission.SET_HOME, admin);
            case 16 -> cyclePlayerPermission(player, team, memberId, returnPage, TeamPermission.MANAGE_FRIENDLY_FIRE, admin);
            case 21 -> cyclePlayerPermission(player, team, memberId, returnPage, TeamPermission.MANAGE_ALLIES, admin);
            case 22 -> cyclePlayerPermission(player, team, memberId, returnPage, TeamPermission.BUY_ALLY_SLOT, admin);
            case 23 -> cyclePlayerPermission(player, team, memberId, returnPage, TeamPermission.MANAGE_PERMISSIONS, admin);
            case 31 -> cyclePlayerPermission(player, team, memberId, returnPage, TeamPermission.TEAM_CHAT, admin);
            case 27 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createMembersMenu(team, player.getUniqueId(), admin, returnPage));
            }
            case 35 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.closeInventory();
            }
            default -> {
            }
        }
    }

    /**
     * Cycles the member's setting through allowed, denied and inherited, then reopens this
     * member's menu with the team looked up again by name.
     */
    private void cyclePlayerPermission(Player player, Team team, UUID memberId, int returnPage, TeamPermission permission, boolean admin) {
        playGuiSound(player, "sounds.toggle", Sound.UI_BUTTON_CLICK);
        plugin.getTeamManager().cyclePlayerPermission(player, team, memberId, permission, admin);
        Team refreshed = plugin.getTeamManager().getTeamByName(team.getName());
        if (refreshed != null) {
            player.openInventory(factory.createMemberManageMenu(refreshed, memberId, returnPage, admin));
        }
    }

    private void handleAlliesClick(Player player, Team team, int page, int slot, ClickType clickType, boolean admin) {
        // Slots 9 to 16 list incoming requests; the index is slot - 9 with no page offset, so only
        // the first eight requests can be reached whatever the page.
        if (slot >= 9 && slot <= 16) {
            List<PendingAllyRequest> incomingRequests = plugin.getTeamManager().getIncomingAllyRequests(team);
            int requestIndex = slot - 9;
            if (requestIndex < incomingRequests.size()) {
                PendingAllyRequest request = incomingRequests.get(requestIndex);
                // Right-click denies and any other click accepts, both by the requesting team's
                // name.
                if (clickType.isRightClick()) {
                    plugin.getTeamManager().denyAllyRequest(player, request.getFromTeamName());
                } else {
                    plugin.getTeamManager().acceptAllyRequest(player, request.getFromTeamName());
                }
                Team refreshed = plugin.getTeamManager().getTeamByName(team.getName());
                if (refreshed != null) {
                    plugin.getTeamManager().openAllyMenu(player, refreshed, admin, page);
                }
            }
        } else if (slot >= 18 && slot <= 26) {
            // Slots 18 to 26 list allies, 9 per page, sorted by name ignoring case; page 1, slot
            // 20 gives 9 + 2 = 11.
            int allyIndex = page * 9 + (slot - 18);
            List<String> allies = new ArrayList<>(team.getAllies());
            allies.sort(String.CASE_INSENSITIVE_ORDER);
            if (allyIndex < allies.size()) {
                // Right-click asks to end the alliance; any other click opens that ally's detail
                // menu.
                if (clickType.isRightClick()) {
                    plugin.getTeamManager().openNeutralConfirmMenu(player, team, allies.get(allyIndex), admin);
                } else {
                    plugin.getTeamManager().openAllyTeamMenu(player, team, allies.get(allyIndex), admin);
                }
            }
        } else if (slot >= 27 && slot <= 34) {
            List<PendingAllyRequest> outgoingRequests = plugin.getTeamManager().getOutgoingAllyRequests(team);
            int requestIndex = slot - 27;
            // Outgoing requests, slots 27 to 34, with no page offset; only a right-click acts and
            // cancels the request, while a left-click does nothing.
            if (requestIndex < outgoingRequests.size() && clickType.isRightClick()) {
                plugin.getTeamManager().cancelOutgoingAllyRequest(player, outgoingRequests.get(requestIndex).getToTeamName());
                Team refreshed = plugin.getTeamManager().getTeamByName(team.getName());
                if (refreshed != null) {
                    plugin.getTeamManager().openAllyMenu(player, refreshed, admin, page);
                }
            }
        } else {
            switch (slot) {
                case 39 -> {
                    playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                    // Slot 39 opens the purchase confirmation rather than buying at once.
                    plugin.getTeamManager().openAllySlotConfirmMenu(player, team, admin);
                }
                case 40 -> {
                    playGuiSound(player, "sounds.toggle", Sound.UI_BUTTON_CLICK);
                    plugin.getTeamManager().toggleAllyPvp(player, team, admin);
                    plugin.getTeamManager().openAllyMenu(player, team, admin, page);
                }
                case 41 -> {
                    playGuiSound(player, "sounds.toggle", Sound.UI_BUTTON_CLICK);
                    plugin.getTeamManager().toggleAllyHomeAccess(player, team, admin);
                    plugin.getTeamManager().openAllyMenu(player, team, admin, page);
                }
                case 36 -> {
                    playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                    player.openInventory(factory.createMainMenu(team, admin));
                }
                case 44 -> {
                    playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                    player.closeInventory();
                }
                case 37 -> {
                    playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                    plugin.getTeamManager().openAllyMenu(player, team, admin, page - 1);
                }
                case 43 -> {
                    playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                    plugin.getTeamManager().openAllyMenu(player, team, admin, page + 1);
                }
                default -> {
                }
            }
        }
    }

    /**
     * allyName is the holder's context, the name of the ally this menu was opened for; it is used
     * as given without checking that team still exists.
     */
    private void handleAllyTeamClick(Player player, Team ownerTeam, String allyName, int slot, boolean admin) {
        switch (slot) {
            case 38 -> {
                playGuiSound(player, "sounds.home", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().teleportAllyHome(player, allyName, admin);
            }
            case 39 -> {
                playGuiSound(player, "sounds.toggle", Sound.UI_BUTTON_CLICK);
                // The toggle is passed only the owner team and not allyName, then this same ally's
                // menu is reopened.
                plugin.getTeamManager().toggleAllyHomeAccess(player, ownerTeam, admin);
                plugin.getTeamManager().openAllyTeamMenu(player, ownerTeam, allyName, admin);
            }
            case 41 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openNeutralConfirmMenu(player, ownerTeam, allyName, admin);
            }
            // Ending the alliance goes through the confirmation menu first.
            case 42 -> {
                playGuiSound(player, "sounds.toggle", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().toggleAllyPvp(player, ownerTeam, admin);
                plugin.getTeamManager().openAllyTeamMenu(player, ownerTeam, allyName, admin);
            }
            case 36 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openAllyMenu(player, ownerTeam, admin);
            }
            case 44 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.closeInventory();
            }
            default -> {
            }
        }
    }

    private void handleAllySlotConfirmClick(Player player, Team team, int slot, boolean admin) {
        switch (slot) {
            case 11 -> {
                playGuiSound(player, "sounds.action", Sound.UI_BUTTON_CLICK);
                // The storage error is caught here rather than left to onClick, so the ally menu
                // still reopens after a failed purchase.
                try {
                    plugin.getTeamManager().purchaseAllySlot(player, team, admin);
                } catch (IOException exception) {
                    player.sendMessage(plugin.message("messages.storage-error"));
                    plugin.getLogger().severe("Failed to buy ally slot: " + exception.getMessage());
                }
                // The team is fetched again by name so the reopened ally menu shows any slot that
                // was bought.
                Team refreshed = plugin.getTeamManager().getTeamByName(team.getName());
                if (refreshed != null) {
                    plugin.getTeamManager().openAllyMenu(player, refreshed, admin);
                }
            }
            case 15 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openAllyMenu(player, team, admin);
            }
            default -> {
            }
        }
    }

    private void handleAllyNeutralConfirmClick(Player player, Team ownerTeam, String allyName, int slot, boolean admin) {
        switch (slot) {
            case 11 -> {
                playGuiSound(player, "sounds.action", Sound.UI_BUTTON_CLICK);
                // clearAlliance checks no permission, so the command's check is made here.
                if (!plugin.getTeamManager().canManageAllies(player, ownerTeam, admin)) {
                    player.sendMessage(plugin.message("messages.no-member-permission"));
                    return;
                }
                // If the ally team no longer exists nothing is cleared and the confirmation stays
                // open.
                Team allyTeam = plugin.getTeamManager().getTeamByName(allyName);
                if (allyTeam != null) {
                    plugin.getTeamManager().clearAlliance(player, ownerTeam, allyTeam);
                    // The owner team is fetched again after clearing so the ally list is redrawn
                    // without the removed ally.
                    Team refreshed = plugin.getTeamManager().getTeamByName(ownerTeam.getName());
                    if (refreshed != null) {
                        plugin.getTeamManager().openAllyMenu(player, refreshed, admin);
                    }
                }
            }
            case 15 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openAllyTeamMenu(player, ownerTeam, allyName, admin);
            }
            default -> {
            }
        }
    }

    private void handleAdminBankListClick(Player player, int page, String sort, int slot, boolean admin) {
        // Admin access is checked on every click, so an admin menu left open after access was lost
        // closes with a message and acts on nothing.
        if (!admin) {
            player.closeInventory();
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        // Slots 0 to 44 are the team grid, 45 per page, sorted by the same comparator as the given
        // sort mode; page 2, slot 10 gives 2 * 45 + 10 = 100.
        if (slot >= 0 && slot <= 44) {
            List<Team> teams = new ArrayList<>(plugin.getTeamManager().getTeams());
            teams.sort(adminBankComparator(sort));
            int index = page * 45 + slot;
            if (index < teams.size()) {
                // The detail menu receives the page and sort so its back button can return to this
                // exact view.
                plugin.getTeamManager().openAdminBankDetail(player, teams.get(index).getName(), page, sort);
            }
            return;
        }
        switch (slot) {
            case 45 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openAdminBankLeaderboard(player, page - 1, sort);
            }
            case 48 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                // Changing the sort always restarts at page 0, since the old page number does not
                // point at the same teams in the new order.
                plugin.getTeamManager().openAdminBankLeaderboard(player, 0, nextAdminBankSort(sort));
            }
            case 49 -> {
                // Slot 49 jumps to the clicking admin's own team, if they have one, with no sound.
                Team ownTeam = plugin.getTeamManager().getTeam(player.getUniqueId());
                if (ownTeam != null) {
                    plugin.getTeamManager().openAdminBankDetail(player, ownTeam.getName(), page, sort);
                }
            }
            case 50 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                // Slot 50 reopens the same page and sort, redrawing the balances.
                plugin.getTeamManager().openAdminBankLeaderboard(player, page, sort);
            }
            case 53 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openAdminBankLeaderboard(player, page + 1, sort);
            }
            default -> {
            }
        }
    }

    private void handleAdminBankDetailClick(Player player, String teamName, int returnPage, String sort, int slot, boolean admin) {
        if (!admin) {
            player.closeInventory();
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        // The team is looked up by the name held in the menu; if it was disbanded meanwhile the
        // menu closes.
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null) {
            player.closeInventory();
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        switch (slot) {
            case 24 -> {
                playGuiSound(player, "sounds.bank", Sound.UI_BUTTON_CLICK);
                // The bank menu is opened with admin forced to true, whatever was passed in.
                plugin.getTeamManager().openBankMenu(player, team, true);
            }
            case 36 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openAdminBankLeaderboard(player, returnPage, sort);
            }
            case 44 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.closeInventory();
            }
            default -> {
            }
        }
    }

    /**
     * Null and any unrecognised mode behave like "desc"; reversed() applies only to the balance
     * comparator before thenComparing, so teams with equal balances stay in ascending name order
     * in every mode.
     */
    private Comparator<Team> adminBankComparator(String sort) {
        return switch (sort == null ? "bank" : sort.toLowerCase(Locale.ENGLISH)) {
            case "asc" -> Comparator.comparingDouble(Team::getBankBalance)
                    .thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
            case "desc" -> Comparator.comparingDouble(Team::getBankBalance).reversed()
                    .thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
            default -> Comparator.comparingDouble(Team::getBankBalance).reversed()
                    .thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
        };
    }

    private String nextAdminBankSort(String sort) {
        // Toggles between the two explicit orders: "asc" becomes "desc", and anything else,
        // including null, becomes "asc".
        String normalized = sort == null ? "desc" : sort.toLowerCase(Locale.ENGLISH);
        return "asc".equals(normalized) ? "desc" : "asc";
    }

    /**
     * Only navigation is handled; clicks on the team entries themselves do nothing.
     */
    private void handleTeamListClick(Player player, int page, String sort, int slot) {
        switch (slot) {
            case 45 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openTeamListMenu(player, page - 1, sort);
            }
            case 48 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                // The next sort mode restarts at page 0, as in the admin list.
                plugin.getTeamManager().openTeamListMenu(player, 0, nextTeamListSort(sort));
            }
            case 50 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openTeamListMenu(player, page, sort);
            }
            case 53 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                plugin.getTeamManager().openTeamListMenu(player, page + 1, sort);
            }
            default -> {
            }
        }
    }

    private String nextTeamListSort(String sort) {
        // Advances bank, members, kills, deaths, allies and back to bank; "allies", null and
        // unknown modes all fall to the default, so null gives "members" and an unknown value
        // gives "bank".
        return switch (sort == null ? "bank" : sort.toLowerCase(Locale.ENGLISH)) {
            case "bank" -> "members";
            case "members" -> "kills";
            case "kills" -> "deaths";
            case "deaths" -> "allies";
            default -> "bank";
        };
    }

    private void handleLeaveConfirmClick(Player player, Team team, int slot, boolean admin) {
        switch (slot) {
            case 11 -> {
                playGuiSound(player, "sounds.action", Sound.UI_BUTTON_CLICK);
                // Only the leaving call is made here; the menu is not closed or reopened by this
                // handler.
                plugin.getTeamManager().leaveTeam(player);
            }
            case 15 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                player.openInventory(factory.createMainMenu(team, admin));
            }
            default -> {
            }
        }
    }

    private void handleDisbandConfirmClick(Player player, Team team, int slot, boolean admin) {
        switch (slot) {
            case 11 -> {
                // The disband sound falls back to the wither death sound when the configured name
                // is invalid.
                playGuiSound(player, "sounds.disband", Sound.ENTITY_WITHER_DEATH);
                plugin.getTeamManager().disbandTeam(player, team, admin);
                // The menu is closed after disbanding, since it belongs to the team just removed.
                player.closeInventory();
            }
            case 15 -> {
                playGuiSound(player, "sounds.navigation", Sound.UI_BUTTON_CLICK);
                // Cancelling the leave or disband returns to the main menu of the same team.
                player.openInventory(factory.createMainMenu(team, admin));
            }
            default -> {
            }
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both become -1, which callers treat as invalid.
     */
    private int parseBackupIndex(String contextId) {
        try {
            return Integer.parseInt(contextId);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private boolean consumeBankCooldown(Player player) {
        // A negative configured value is clamped to zero, and zero switches the bank cooldown off
        // entirely.
        long configuredCooldown = plugin.getGuiConfig().getLong("interactions.bank-click-cooldown-millis", 300L);
        long cooldown = Math.max(0L, configuredCooldown);
        if (cooldown <= 0L) {
            return true;
        }

        long now = System.currentTimeMillis();
        // A player with no entry gets 0, so now - 0 exceeds any sane cooldown and their first bank
        // click is always accepted.
        long last = bankCooldowns.getOrDefault(player.getUniqueId(), 0L);
        // With a 300 ms cooldown and a last accepted click at 1000, a click at 1200 gives 200 <
        // 300 and is rejected; rejected clicks do not move the timestamp, so the window counts
        // from the last accepted click.
        if (now - last < cooldown) {
            return false;
        }
        bankCooldowns.put(player.getUniqueId(), now);
        return true;
    }

    private void playGuiSound(Player player, String path, Sound fallback) {
        // The configured sound name is upper-cased before lookup, so lower-case names in the
        // config work; volume and pitch default to 1.0 and are shared by every menu sound.
        String soundName = plugin.getGuiConfig().getString(path, fallback.name());
        float volume = (float) plugin.getGuiConfig().getDouble("sounds.volume", 1.0D);
        float pitch = (float) plugin.getGuiConfig().getDouble("sounds.pitch", 1.0D);
        try {
            player.playSound(player.getLocation(), Sound.valueOf(soundName.toUpperCase(Locale.ENGLISH)), volume, pitch);
        } catch (IllegalArgumentException exception) {
            player.playSound(player.getLocation(), fallback, volume, pitch);
        }
    }
}
