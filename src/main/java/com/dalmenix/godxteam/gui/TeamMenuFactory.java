/*
 * Builds every chest-style menu of a team plugin as a Bukkit inventory, along with the display
 * items inside it. Each public create method makes an inventory owned by a TeamMenuHolder, which
 * records the team name, a menu key, a page and sometimes one extra string such as a member UUID,
 * ally name, backup index or sort mode. Nearly every menu first covers all slots with glass panes
 * and then overwrites fixed slots with icons. Paged menus sort their data, clamp the requested
 * page and copy one page-sized slice into a slot table. Text is colored through the plugin, parsed
 * with the legacy section serializer and stripped of italics before it is set on items.
 */
package com.dalmenix.godxteam.gui;

import com.dalmenix.godxteam.TeamsPlugin;
import com.dalmenix.godxteam.holder.TeamMenuHolder;
import com.dalmenix.godxteam.manager.TeamChestBackupManager;
import com.dalmenix.godxteam.model.BankTransaction;
import com.dalmenix.godxteam.model.PendingAllyRequest;
import com.dalmenix.godxteam.model.PlayerStats;
import com.dalmenix.godxteam.model.Team;
import com.dalmenix.godxteam.model.TeamPermission;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Holds no state besides the plugin reference, so one instance can serve any team or viewer. Each
 * create call builds and returns a new inventory; nothing is cached between calls.
 */
public final class TeamMenuFactory {

    /**
     * Parses the section-sign legacy format, so deserialize first runs every string through
     * plugin.color before parsing it.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacySection();

    /**
     * Page slots for member and stats lists: 36 slots covering rows 0 to 3 of a 45-slot menu, with
     * row 4 (slots 36 to 44) left for navigation. The array length is also the page size, so 40
     * members give ceil(40 / 36) = 2 pages.
     */
    private static final int[] MEMBER_SLOTS = {
        0, 1, 2, 3, 4, 5, 6, 7, 8,
        9, 10, 11, 12, 13, 14, 15, 16, 17,
        18, 19, 20, 21, 22, 23, 24, 25, 26,
        27, 28, 29, 30, 31, 32, 33, 34, 35
    };

    /**
     * Page slots for bank history and chest backups: 27 slots filling the top three rows of a
     * 36-slot menu, with the last row (27 to 35) used for controls.
     */
    private static final int[] HISTORY_SLOTS = {
        0, 1, 2, 3, 4, 5, 6, 7, 8,
        9, 10, 11, 12, 13, 14, 15, 16, 17,
        18, 19, 20, 21, 22, 23, 24, 25, 26
    };

    /**
     * Page slots for the bank leaderboard: rows 0 to 4 (45 slots) of a 54-slot menu, with the
     * bottom row 45 to 53 kept for controls. A page therefore holds 45 teams.
     */
    private static final int[] ADMIN_BANK_SLOTS = {
        0, 1, 2, 3, 4, 5, 6, 7, 8,
        9, 10, 11, 12, 13, 14, 15, 16, 17,
        18, 19, 20, 21, 22, 23, 24, 25, 26,
        27, 28, 29, 30, 31, 32, 33, 34, 35,
        36, 37, 38, 39, 40, 41, 42, 43, 44
    };

    /**
     * Same 45-slot layout as the bank leaderboard, used by the public team list.
     */
    private static final int[] TEAM_LIST_SLOTS = {
        0, 1, 2, 3, 4, 5, 6, 7, 8,
        9, 10, 11, 12, 13, 14, 15, 16, 17,
        18, 19, 20, 21, 22, 23, 24, 25, 26,
        27, 28, 29, 30, 31, 32, 33, 34, 35,
        36, 37, 38, 39, 40, 41, 42, 43, 44
    };

    /**
     * Supplies config text, the team manager, the economy hook and the chest backup manager to
     * every builder below.
     */
    private final TeamsPlugin plugin;

    public TeamMenuFactory(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Uses a 45-slot layout: a summary skull at the top centre, feature buttons across rows 2 and
     * 3, and the ally button at slot 40. Every slot that is not set here keeps the pane placed by
     * fillSimpleGrid.
     */
    public Inventory createMainMenu(Team team, boolean canManage) {
        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "main"),
            45,
            plugin.configText("gui", "titles.main-menu", "&#00ffdd&lTeam")
        );

        // Panes are laid first so that any later setItem replaces a pane and untouched slots never
        // stay empty.
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(4, teamSummarySkull(team, canManage));
        // Clearing slot 13 leaves a single empty gap below the summary skull inside the pane
        // border.
        inventory.setItem(13, null);

        inventory.setItem(20, teamBankItem(team));
        inventory.setItem(21, teamStorageItem());
        inventory.setItem(22, teamRosterItem(team));
        inventory.setItem(23, teamHomeItem());
        inventory.setItem(24, teamPvpItem(team));

        inventory.setItem(29, filler(Material.GRAY_STAINED_GLASS_PANE));
        inventory.setItem(30, teamStatsItem(team));
        inventory.setItem(31, teamPermissionsItem());
        inventory.setItem(32, teamChatItem());

        inventory.setItem(40, teamAllyItem(team));

        return inventory;
    }

    /**
     * The member list is sorted with the owner first, then by display name ignoring case. The
     * comparator keys on !isOwner, and false sorts before true, so the owner comes to the top.
     */
    public Inventory createMembersMenu(Team team, UUID viewerId, boolean canManageAll, int requestedPage) {
        List<UUID> members = new ArrayList<>(team.getMembers());
        members.sort(Comparator.comparing((UUID uuid) -> !team.isOwner(uuid))
            .thenComparing(plugin.getTeamManager()::getName, String.CASE_INSENSITIVE_ORDER));

        // Math.max keeps at least one page, so an empty team still opens page 0. For example, 37
        // members give ceil(37 / 36) = 2 pages.
        int totalPages = Math.max(1, (int) Math.ceil((double) members.size() / MEMBER_SLOTS.length));
        // Clamps out-of-range requests: asking for page 5 when there are 2 pages opens page 1, and
        // a negative request opens page 0.
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "members", page),
            45,
            plugin.configText("gui", "titles.members-menu", "&#35d7ff&lTEAM MEMBERS")
        );

        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        // Finds the first list index on this page. Page 1 starts at member 36.
        int start = page * MEMBER_SLOTS.length;
        for (int slotIndex = 0; slotIndex < MEMBER_SLOTS.length; slotIndex++) {
            int memberIndex = start + slotIndex;
            // Stops once the list runs out, so the rest of the page keeps its panes.
            if (memberIndex >= members.size()) {
                break;
            }

            UUID memberId = members.get(memberIndex);
            // A null viewerId, or a viewer who is offline, leaves viewer null. In that case only
            // canManageAll can turn on the manage prompt.
            Player viewer = viewerId == null ? null : Bukkit.getPlayer(viewerId);
            boolean canManage = canManageAll || (viewer != null && plugin.getTeamManager().canManageMember(viewer, team, memberId, false));
            inventory.setItem(MEMBER_SLOTS[slotIndex], memberHead(team, memberId, canManage));
        }

        inventory.setItem(36, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lCLICK TO RETURN",
            "&7Go back to the team menu."));

        // The zero-based current page number is also the one-based number of the previous page. On
        // the third page (page 2), the label reads "Go to page 2".
        inventory.setItem(37, iconNoBoldLore(Material.ARROW,
            "&#e8e8e8&lPREVIOUS PAGE",
            page <= 0 ? "&7No previous page." : "&7Go to page &f" + page));

        inventory.setItem(40, icon(Material.PLAYER_HEAD,
            "&#35d7ff&lTEAM MEMBERS",
            informationLabel(),
            "&7A team can have up to &e" + plugin.getTeamManager().getMaxMembers() + " &7members.",
            "&7Here you can see them all.",
            "",
            actionLine("Click to refresh players")));

        // page + 2 is the one-based number of the next page, capped at totalPages. With 2 pages,
        // page 1 gives min(2, 3) = 2, so the label repeats the last page number.
        inventory.setItem(43, iconNoBoldLore(Material.ARROW,
            "&#e8e8e8&lNEXT PAGE",
            "&7Go to page &f" + Math.min(totalPages, page + 2)));

        inventory.setItem(44, iconNoBoldLore(Material.BARRIER,
            "&#ff3d3d&lCLOSE",
            "&7Close this menu."));

        return inventory;
    }

    public Inventory createAllyMenu(Team team, List<PendingAllyRequest> incomingRequests, List<PendingAllyRequest> outgoingRequests, boolean canManage, int requestedPage) {
        // Allies are paged nine at a time; the page is clamped like the member pages.
        int totalPages = Math.max(1, (int) Math.ceil(team.getAllies().size() / 9.0));
        // Clamps the page, which also keeps page * 9 within the ally count for the subList below.
        // With 10 allies there are 2 pages, and page 1 slices from index 9 to 10.
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));
        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "allies", page),
            45,
            plugin.configText("gui", "titles.ally-menu", "&#44ffcc&lALLY SYSTEM")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(4, iconNoBoldLore(Material.CLOCK,
            "&#44ffcc&lALLY OVERVIEW",
            "&7Current Allies: &f" + team.getAllies().size() + "&7/&f" + plugin.getTeamManager().getMaxAllies(team),
            "&7Incoming Requests: &f" + incomingRequests.size(),
            "&7Outgoing Requests: &f" + outgoingRequests.size(),
            "&7Ally PVP: " + allyPvpState(team.isAllyPvpEnabled()),
            "&7Ally Home Access: " + toggleState(team.isAllyHomeAccessEnabled())));

        // Allies of this page fill row 2 (slots 18 to 26) in name order. The check runs after the
        // increment, so at most 9 allies are shown. An ally name with no matching team is still
        // listed, shown as Missing with zero counts.
        int slot = 18;
        List<String> allyNames = new ArrayList<>(team.getAllies());
        allyNames.sort(String.CASE_INSENSITIVE_ORDER);
        for (String allyName : allyNames.subList(page * 9, allyNames.size())) {
            // A null team for this name selects the Missing branch in every lore line below.
            Team allyTeam = plugin.getTeamManager().getTeamByName(allyName);
            inventory.setItem(slot++, iconNoBoldLore(Material.LIME_DYE,
                "&#44ffcc&l" + allyName,
                "&7Status: " + (allyTeam == null ? "&cMissing" : "&aActive"),
                "&7Online: &f" + (allyTeam == null ? 0 : plugin.getTeamManager().getOnlineMembers(allyTeam)) + "&7/&f" + (allyTeam == null ? 0 : allyTeam.size()),
                "&7Members: &f" + (allyTeam == null ? "?" : allyTeam.size()),
                "",
                "&7Left click to open ally team details.",
                "&7Right click to open removal confirm."));
            if (slot > 26) {
                break;
            }
        }

        // Incoming requests go into row 1, slots 9 to 16. After writing slot 16 the counter
        // reaches 17 and the loop stops, so at most 8 are shown and the rest are not paged.
        slot = 9;
        for (PendingAllyRequest request : incomingRequests) {
            inventory.setItem(slot++, iconNoBoldLore(Material.CLOCK,
                "&#35d7ff&l" + request.getFromTeamName(),
                "&7Requested by: &f" + request.getRequesterName(),
                "&7Left click to accept.",
                "&7Right click to deny."));
            if (slot > 16) {
                break;
            }
        }

        // Outgoing requests use slots 27 to 34 with the same stop rule, so at most 8 are shown.
        slot = 27;
        for (PendingAllyRequest request : outgoingRequests) {
            inventory.setItem(slot++, iconNoBoldLore(Material.PAPER,
                "&#ffd95e&l" + request.getToTeamName(),
                "&7Sent by: &f" + request.getRequesterName(),
                "&7Pending response.",
                "&7Right click to cancel."));
            if (slot > 34) {
                break;
            }
        }

        inventory.setItem(36, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to the main menu."));

        inventory.setItem(37, iconNoBoldLore(Material.ARROW,
            "&#e8e8e8&lPREVIOUS PAGE",
            page <= 0 ? "&7No previous page." : "&7Go to page &f" + page));

        inventory.setItem(43, iconNoBoldLore(Material.ARROW,
            "&#e8e8e8&lNEXT PAGE",
            "&7Go to page &f" + Math.min(totalPages, page + 2)));

        // Shows the current limit, the slots bought so far and the formatted next price. The price
        // reads MAXED when no more slots can be bought.
        inventory.setItem(39, iconNoBoldLore(Material.GREEN_STAINED_GLASS_PANE,
            "&#4cff4c&lBUY ALLY SLOT",
            "&7Current Limit: &f" + plugin.getTeamManager().getMaxAllies(team),
            "&7Purchased Slots: &f" + team.getPurchasedAllySlots(),
            "&7Next Price: &f" + formatAllySlotPrice(team),
            "",
            "&7Click to open the confirm menu.",
            "&7Uses only team bank money."));

        inventory.setItem(40, allyPvpItem(team));
        inventory.setItem(41, allyHomeAccessItem(team));

        inventory.setItem(44, iconNoBoldLore(Material.BARRIER,
            "&#ff3d3d&lCLOSE",
            "&7Close this menu."));
        return inventory;
    }

    /**
     * The holder stores the ally team's name as its extra value, with page 0. The menu shows the
     * ally's summary and up to 27 of its members, but the home-access and PvP toggles here belong
     * to the viewer's own team.
     */
    public Inventory createAllyTeamMenu(Team team, Team allyTeam, boolean canManage) {
        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "ally-team", 0, allyTeam.getName()),
            45,
            plugin.colorText("&#44ffcc&lALLY TEAM")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(4, iconNoBoldLore(Material.BOOK,
            "&#44ffcc&l" + allyTeam.getName(),
            "&7Status: &aActive",
            "&7Online: &f" + plugin.getTeamManager().getOnlineMembers(allyTeam) + "&7/&f" + allyTeam.size(),
            "&7Members: &f" + allyTeam.size(),
            "&7Ally PVP: " + allyPvpState(allyTeam.isAllyPvpEnabled()),
            "&7Ally Home Access: " + toggleState(allyTeam.isAllyHomeAccessEnabled())));

        List<UUID> members = new ArrayList<>(allyTeam.getMembers());
        members.sort(Comparator.comparing((UUID uuid) -> !allyTeam.isOwner(uuid))
            .thenComparing(plugin.getTeamManager()::getName, String.CASE_INSENSITIVE_ORDER));
        // Member heads fill slots 9 to 35 with no paging, so members past the 27th are not shown.
        // The false flag keeps the manage prompt off ally heads.
        for (int i = 0; i < Math.min(27, members.size()); i++) {
            inventory.setItem(9 + i, memberHead(allyTeam, members.get(i), false));
        }

        inventory.setItem(36, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to ally overview."));

        inventory.setItem(38, iconNoBoldLore(Material.WHITE_BED,
            "&#55f2ff&lALLY TEAM HOME",
            "&7Left click to teleport to ally team home.",
            "&7Access: " + (allyTeam.isAllyHomeAccessEnabled() ? "&#32ff7eENABLED" : "&#ff3d3dDISABLED"),
            "&7Uses the same team-home timer and bypass permission."));
        // These two toggle the viewer's own team, as in the ally overview.
        inventory.setItem(39, allyHomeAccessItem(team));
        inventory.setItem(42, allyPvpItem(team));

        inventory.setItem(41, iconNoBoldLore(Material.RED_BANNER,
            "&#ff4d6d&lREMOVE ALLY",
            "&7Open confirm menu to remove",
            "&7the alliance with this team."));

        inventory.setItem(44, iconNoBoldLore(Material.BARRIER,
            "&#ff3d3d&lCLOSE",
            "&7Close this menu."));
        return inventory;
    }

    /**
     * Builds a 27-slot confirm menu with confirm at 11, info at 13 and cancel at 15.
     */
    public Inventory createAllySlotConfirmMenu(Team team, boolean canManage) {
        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "ally-slot-confirm"),
            27,
            plugin.colorText("&#4cff4c&lBUY ALLY SLOT")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(11, iconNoBoldLore(Material.GREEN_STAINED_GLASS_PANE,
            "&#4cff4c&lCONFIRM PURCHASE",
            "&7Current Limit: &f" + plugin.getTeamManager().getMaxAllies(team),
            "&7Next Price: &f" + formatAllySlotPrice(team),
            "",
            "&7Money will be taken from",
            "&7the team bank only."));
        // The no-argument getMaxAllies is shown as the base value. The new maximum shown is the
        // team's current limit plus one.
        inventory.setItem(13, iconNoBoldLore(Material.BOOK,
            "&#35d7ff&lALLY SLOT INFO",
            "&7Purchased Slots: &f" + team.getPurchasedAllySlots(),
            "&7Base Max Allies: &f" + plugin.getTeamManager().getMaxAllies(),
            "&7New max after purchase: &f" + (plugin.getTeamManager().getMaxAllies(team) + 1)));
        inventory.setItem(15, iconNoBoldLore(Material.RED_STAINED_GLASS_PANE,
            "&#ff5555&lCANCEL",
            "&7Return to the ally menu."));
        return inventory;
    }

    /**
     * The holder stores the ally name as its extra value, so the name travels with the confirm
     * inventory.
     */
    public Inventory createNeutralConfirmMenu(Team team, String allyName, boolean canManage) {
        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "ally-neutral-confirm", 0, allyName),
            27,
            plugin.colorText("&#ff4d6d&lREMOVE ALLY")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(11, iconNoBoldLore(Material.RED_STAINED_GLASS_PANE,
            "&#ff4d6d&lCONFIRM REMOVE",
            "&7Remove ally relation with &f" + allyName,
            "&7for both teams."));
        inventory.setItem(15, iconNoBoldLore(Material.LIME_STAINED_GLASS_PANE,
            "&#32ff7e&lKEEP ALLY",
            "&7Cancel and return to ally details."));
        return inventory;
    }

    /**
     * Uses the same 27-slot confirm layout as the other confirm menus, with confirm at 11 and
     * cancel at 15.
     */
    public Inventory createLeaveConfirmMenu(Team team) {
        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "leave-confirm"),
            27,
            plugin.colorText("&#ff4d6d&lLEAVE TEAM")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(11, iconNoBoldLore(Material.RED_STAINED_GLASS_PANE,
            "&#ff4d6d&lCONFIRM LEAVE",
            "&7Leave the team &f" + team.getName() + "&7."));
        inventory.setItem(15, iconNoBoldLore(Material.LIME_STAINED_GLASS_PANE,
            "&#32ff7e&lSTAY",
            "&7Cancel and return to the team menu."));
        return inventory;
    }

    /**
     * Same two-button layout, with the team name written into the warning text.
     */
    public Inventory createDisbandConfirmMenu(Team team) {
        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "disband-confirm"),
            27,
            plugin.colorText("&#ff4d6d&lDISBAND TEAM")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(11, iconNoBoldLore(Material.RED_STAINED_GLASS_PANE,
            "&#ff4d6d&lCONFIRM DISBAND",
            "&7Disband &f" + team.getName() + " &7for every member.",
            "&7This cannot be undone."));
        inventory.setItem(15, iconNoBoldLore(Material.LIME_STAINED_GLASS_PANE,
            "&#32ff7e&lKEEP TEAM",
            "&7Cancel and return to the team menu."));
        return inventory;
    }

    /**
     * Reads the team's ally PvP flag each time it is built. It is used by both the ally overview
     * and the ally team menu.
     */
    private ItemStack allyPvpItem(Team team) {
        return iconNoBoldLore(Material.REDSTONE,
            "&#ff4d6d&lALLY PVP",
            "&7&lState: " + (team.isAllyPvpEnabled() ? "&#32ff7e&lON" : "&#ff5555&lOFF"),
            "&7Toggle whether allied teams",
            "&7can damage each other.",
            "",
            "&7Toggle relation-based ally pvp.");
    }

    /**
     * Reads the team's ally home access flag each time it is built, so the ON/OFF state is current
     * whenever a menu opens.
     */
    private ItemStack allyHomeAccessItem(Team team) {
        return iconNoBoldLore(Material.WHITE_BED,
            "&#55f2ff&lALLY HOME ACCESS",
            "&7&lState: " + (team.isAllyHomeAccessEnabled() ? "&#32ff7e&lON" : "&#ff5555&lOFF"),
            "&7Allow allied teams to use",
            "&7your team home when they",
            "&7have a mutual alliance.");
    }

    /**
     * Uses the same owner-first sort, 36-slot pages and page clamping as the member menu. Each
     * slot shows a stats head instead of a manage head.
     */
    public Inventory createTeamStatsMenu(Team team, int requestedPage) {
        List<UUID> members = new ArrayList<>(team.getMembers());
        members.sort(Comparator.comparing((UUID uuid) -> !team.isOwner(uuid))
            .thenComparing(plugin.getTeamManager()::getName, String.CASE_INSENSITIVE_ORDER));

        int totalPages = Math.max(1, (int) Math.ceil((double) members.size() / MEMBER_SLOTS.length));
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "stats", page),
            45,
            plugin.configText("gui", "titles.team-stats", "&#44d7ff&lTEAM STATS")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        int start = page * MEMBER_SLOTS.length;
        for (int slotIndex = 0; slotIndex < MEMBER_SLOTS.length; slotIndex++) {
            int memberIndex = start + slotIndex;
            if (memberIndex >= members.size()) {
                break;
            }
            inventory.setItem(MEMBER_SLOTS[slotIndex], memberStatsHead(team, members.get(memberIndex)));
        }

        inventory.setItem(36, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to the main menu."));

        inventory.setItem(37, iconNoBoldLore(Material.ARROW,
            "&#e8e8e8&lPREVIOUS PAGE",
            page <= 0 ? "&7No previous page." : "&7Go to page &f" + page));

        // Shows team-wide totals in the centre of the navigation row, separate from the per-member
        // heads above.
        inventory.setItem(40, iconNoBoldLore(Material.BOOK,
            "&#44d7ff&lTEAM STATS",
            "&7Team: &f" + team.getName(),
            "&7Total Kills: &f" + team.getTotalKills(),
            "&7Total Deaths: &f" + team.getTotalDeaths(),
            "&7Members: &f" + team.size()));

        inventory.setItem(43, iconNoBoldLore(Material.ARROW,
            "&#e8e8e8&lNEXT PAGE",
            "&7Go to page &f" + Math.min(totalPages, page + 2)));

        inventory.setItem(44, iconNoBoldLore(Material.BARRIER,
            "&#ff3d3d&lCLOSE",
            "&7Close this menu."));

        return inventory;
    }

    /**
     * Builds a 27-slot menu. The %team% placeholder in the title is replaced with the team name,
     * and the viewer's own balance is read through the economy hook.
     */
    public Inventory createBankMenu(Team team, Player viewer, boolean canManage) {
        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "bank"),
            27,
            plugin.colorText("&#00ffdd&lTeam Bank &7: &f%team%", "%team%", team.getName())
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        // Both labels take their color from gui.colors.information, which defaults to the same
        // cyan as the fallback.
        String balanceLabel = plugin.getConfig().getString("gui.colors.information", "&#55f2ff") + "&lBalance:";
        String yourBalanceLabel = plugin.getConfig().getString("gui.colors.information", "&#55f2ff") + "&lYour Balance:";

        inventory.setItem(4, iconNoBoldLore(Material.EMERALD,
            "&#4cff4c&lTEAM BANK",
            informationLabel(),
            "&7You can add or take money from the &ateam bank&7.",
            "&7Not everyone from the team can access that.",
            "",
            balanceLabel,
            "&f" + plugin.getEconomyHook().format(team.getBankBalance()),
            yourBalanceLabel,
            "&f" + plugin.getEconomyHook().format(plugin.getEconomyHook().getBalance(viewer))));

        // The amounts exist only as display text on these panes; no other value is stored on the
        // items.
        inventory.setItem(10, coloredPane(Material.LIME_STAINED_GLASS_PANE, "&#4cff4c&lDeposit 100"));
        inventory.setItem(11, coloredPane(Material.LIME_STAINED_GLASS_PANE, "&#4cff4c&lDeposit 1,000"));
        inventory.setItem(12, coloredPane(Material.LIME_STAINED_GLASS_PANE, "&#4cff4c&lDeposit All"));
        inventory.setItem(13, iconNoBoldLore(Material.NETHER_STAR,
            "&#d8d8ff&lCUSTOM",
            "&7Left click to custom deposit.",
            "&7Right click to custom withdraw."));

        inventory.setItem(14, coloredPane(Material.RED_STAINED_GLASS_PANE, "&#ff5555&lWithdraw 100"));
        inventory.setItem(15, coloredPane(Material.RED_STAINED_GLASS_PANE, "&#ff5555&lWithdraw 1,000"));
        inventory.setItem(16, coloredPane(Material.RED_STAINED_GLASS_PANE, "&#ff5555&lWithdraw All"));

        inventory.setItem(18, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to the main menu."));

        inventory.setItem(22, iconNoBoldLore(Material.BOOK,
            "&#35d7ff&lHISTORY",
            "&7Open transaction history."));

        inventory.setItem(26, iconNoBoldLore(Material.BARRIER,
            "&#ff3d3d&lCLOSE",
            "&7Close this menu."));

        return inventory;
    }

    /**
     * Lists transactions in the order the team returns them, 27 per page, with the page clamped as
     * in the other lists.
     */
    public Inventory createBankHistoryMenu(Team team, int requestedPage) {
        List<BankTransaction> entries = team.getBankTransactions();
        int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / HISTORY_SLOTS.length));
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "bank-history", page),
            36,
            plugin.colorText("&#00ffdd&lTeam Bank History")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        int start = page * HISTORY_SLOTS.length;
        for (int slotIndex = 0; slotIndex < HISTORY_SLOTS.length; slotIndex++) {
            int entryIndex = start + slotIndex;
            if (entryIndex >= entries.size()) {
                break;
            }
            inventory.setItem(HISTORY_SLOTS[slotIndex], transactionItem(entries.get(entryIndex)));
        }

        inventory.setItem(27, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to bank menu."));

        inventory.setItem(28, iconNoBoldLore(Material.ARROW,
            "&#ffffff&lPREVIOUS",
            page <= 0 ? "&7No previous page." : "&7Go to page &f" + page));

        inventory.setItem(31, iconNoBoldLore(Material.PAPER,
            "&#35d7ff&lENTRIES",
            "&7Saved entries: &f" + entries.size()));

        // This label is the same on every page, unlike the chest backup menu, which changes it on
        // the last page.
        inventory.setItem(34, iconNoBoldLore(Material.ARROW,
            "&#ffffff&lNEXT",
            "&7Next history page."));

        inventory.setItem(35, iconNoBoldLore(Material.CHEST,
            "&#4cff4c&lCURRENT BALANCE",
            "&f" + plugin.getEconomyHook().format(team.getBankBalance())));
        return inventory;
    }

    /**
     * Lists backups from the backup manager for this team name, 27 per page, and labels each one
     * with its index and creation date.
     */
    public Inventory createChestBackupMenu(Team team, int requestedPage) {
        List<TeamChestBackupManager.ChestBackupView> backups = plugin.getChestBackupManager().getBackups(team.getName());
        int totalPages = Math.max(1, (int) Math.ceil((double) backups.size() / HISTORY_SLOTS.length));
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "chest-backups", page),
            36,
            plugin.colorText("&#00ffdd&lChest Backups")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        int start = page * HISTORY_SLOTS.length;
        // One formatter is built per call and shared by every backup on the page.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        for (int slotIndex = 0; slotIndex < HISTORY_SLOTS.length; slotIndex++) {
            int backupIndex = start + slotIndex;
            if (backupIndex >= backups.size()) {
                break;
            }

            TeamChestBackupManager.ChestBackupView backup = backups.get(backupIndex);
            inventory.setItem(HISTORY_SLOTS[slotIndex], iconNoBoldLore(Material.CHEST,
                "&#00ffdd&lBACKUP #" + backup.index(),
                "&7Date: &f" + dateFormat.format(backup.createdAt()),
                "",
                "&#00ffdd> Left click to preview",
                "&#00ffdd> Right click to restore"));
        }

        inventory.setItem(27, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to the team chest."));

        inventory.setItem(28, iconNoBoldLore(Material.ARROW,
            "&#ffffff&lPREVIOUS",
            page <= 0 ? "&7No previous page." : "&7Go to page &f" + page));

        inventory.setItem(31, iconNoBoldLore(Material.BOOK,
            "&#35d7ff&lBACKUP INFO",
            "&7Team: &f" + team.getName(),
            "&7Backups: &f" + backups.size(),
            "&7Left click previews items first.",
            "&7Right click opens restore confirmation."));

        // On the last page, page + 1 >= totalPages and the label says there is no next page. With
        // 2 pages, page 1 gives 2 >= 2.
        inventory.setItem(34, iconNoBoldLore(Material.ARROW,
            "&#ffffff&lNEXT",
            page + 1 >= totalPages ? "&7No next page." : "&7Go to page &f" + (page + 2)));

        inventory.setItem(35, iconNoBoldLore(Material.BARRIER,
            "&#ff3d3d&lCLOSE",
            "&7Close this menu."));
        return inventory;
    }

    /**
     * The holder's page is the list page to go back to, and its extra value is the backup index as
     * a string. Slots 0 to 26 show the saved items themselves.
     */
    public Inventory createChestBackupPreviewMenu(Team team, int page, TeamChestBackupManager.ChestBackupDetails backup) {
        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "chest-backup-preview", page, String.valueOf(backup.index())),
            36,
            plugin.colorText("&#00ffdd&lBackup Preview")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        // Copies saved stacks into slots 0 to 26. A null contents array, or a shorter one, sets
        // null, which clears the pane and leaves the slot empty. Entries past index 26 are not
        // shown.
        for (int slot = 0; slot < 27; slot++) {
            ItemStack stack = backup.contents() == null || slot >= backup.contents().length ? null : backup.contents()[slot];
            inventory.setItem(slot, stack);
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        inventory.setItem(27, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to the backup list."));
        inventory.setItem(30, iconNoBoldLore(Material.PURPLE_SHULKER_BOX,
            "&#00ffdd&lEXPORT IN SHULKER",
            "&7Empty slots needed: &f1",
            "&7Create a shulker with this backup's",
            "&7saved contents inside it.",
            "",
            "&#00ffdd> Click to export items"));
        // countItems counts occupied slots, not item amounts, so 3 stacks of 64 give 3.
        inventory.setItem(31, iconNoBoldLore(Material.BOOK,
            "&#35d7ff&lBACKUP #" + backup.index(),
            "&7Team: &f" + team.getName(),
            "&7Date: &f" + dateFormat.format(backup.createdAt()),
            "&7Contains: &f" + countItems(backup.contents()) + " &7stacks"));
        inventory.setItem(35, iconNoBoldLore(Material.LIME_STAINED_GLASS_PANE,
            "&#00ffdd&lRESTORE THIS BACKUP",
            "&7Open a confirmation page before",
            "&7replacing the current team chest."));
        return inventory;
    }

    /**
     * Holds the same page and backup index as the preview, so both menus describe the same backup.
     */
    public Inventory createChestBackupConfirmMenu(Team team, int page, TeamChestBackupManager.ChestBackupDetails backup) {
        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "chest-backup-confirm", page, String.valueOf(backup.index())),
            27,
            plugin.colorText("&#00ffdd&lConfirm Restore")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        inventory.setItem(11, iconNoBoldLore(Material.LIME_CONCRETE,
            "&#00ffdd&lCONFIRM RESTORE",
            "&7Restore backup &f#" + backup.index(),
            "&7This will overwrite the current",
            "&7team chest contents."));
        inventory.setItem(13, iconNoBoldLore(Material.BOOK,
            "&#35d7ff&lBACKUP DETAILS",
            "&7Team: &f" + team.getName(),
            "&7Date: &f" + dateFormat.format(backup.createdAt()),
            "&7Items: &f" + countItems(backup.contents())));
        inventory.setItem(15, iconNoBoldLore(Material.RED_CONCRETE,
            "&#ff5555&lCANCEL",
            "&7Return to the preview page."));

        return inventory;
    }

    /**
     * Shows the team-wide default for each permission through hasMemberPermission, in rows 1, 2
     * and 3 of a 45-slot menu.
     */
    public Inventory createPermissionsMenu(Team team, boolean canManage) {
        Inventory inventory = Bukkit.createInventory(new TeamMenuHolder(team.getName(), "permissions"), 45,
            plugin.configText("gui", "titles.permissions-menu", "&#00ffdd&lTeam Permissions"));
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(10, permissionItem(team, TeamPermission.BANK_DEPOSIT, Material.EMERALD));
        inventory.setItem(11, permissionItem(team, TeamPermission.BANK_WITHDRAW, Material.GOLD_INGOT));
        inventory.setItem(12, permissionItem(team, TeamPermission.ENDER_CHEST, Material.ENDER_CHEST));
        inventory.setItem(13, permissionItem(team, TeamPermission.USE_HOME, Material.WHITE_BED));
        inventory.setItem(14, permissionItem(team, TeamPermission.SET_HOME, Material.OAK_DOOR));
        inventory.setItem(15, permissionItem(team, TeamPermission.INVITE, Material.NAME_TAG));
        inventory.setItem(16, permissionItem(team, TeamPermission.MANAGE_FRIENDLY_FIRE, Material.REDSTONE));
        inventory.setItem(21, permissionItem(team, TeamPermission.MANAGE_ALLIES, Material.CLOCK));
        inventory.setItem(22, permissionItem(team, TeamPermission.BUY_ALLY_SLOT, Material.EMERALD));
        inventory.setItem(23, permissionItem(team, TeamPermission.MANAGE_PERMISSIONS, Material.COMPARATOR));
        inventory.setItem(31, permissionItem(team, TeamPermission.TEAM_CHAT, Material.WRITABLE_BOOK));

        inventory.setItem(36, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to the main menu."));

        inventory.setItem(40, iconNoBoldLore(Material.BARRIER,
            "&#ff3d3d&lCLOSE",
            "&7Close this menu."));

        inventory.setItem(44, iconNoBoldLore(Material.PAPER,
            "&#35d7ff&lTOGGLE INFO",
            "&7Click any permission to",
            "&7enable or disable it."));

        return inventory;
    }

    /**
     * The holder's page is the roster page to return to, and its extra value is the member UUID.
     * The %player% placeholder in the title becomes the member's name from the team manager.
     */
    public Inventory createMemberManageMenu(Team team, UUID memberId, int returnPage, boolean canManage) {
        Inventory inventory = Bukkit.createInventory(new TeamMenuHolder(team.getName(), "member-manage", returnPage, memberId.toString()), 36,
            plugin.configText("gui", "member-manage.title", "&#ffb347&l%player%", "%player%", plugin.getTeamManager().getName(memberId)));
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        // False hides the manage prompt on this display head.
        inventory.setItem(4, memberHead(team, memberId, false));
        // Unlike the team-wide menu, these items show this member's own override for each
        // permission, which may be allow, deny or inherit.
        inventory.setItem(10, playerPermissionItem(team, memberId, TeamPermission.INVITE, Material.NAME_TAG, canManage));
        inventory.setItem(11, playerPermissionItem(team, memberId, TeamPermission.ENDER_CHEST, Material.ENDER_CHEST, canManage));
        inventory.setItem(12, playerPermissionItem(team, memberId, TeamPermission.BANK_DEPOSIT, Material.GOLD_INGOT, canManage));
        inventory.setItem(13, playerPermissionItem(team, memberId, TeamPermission.BANK_WITHDRAW, Material.EMERALD, canManage));
        inventory.setItem(14, playerPermissionItem(team, memberId, TeamPermission.USE_HOME, Material.WHITE_BED, canManage));
        inventory.setItem(15, playerPermissionItem(team, memberId, TeamPermission.SET_HOME, Material.OAK_DOOR, canManage));
        inventory.setItem(16, playerPermissionItem(team, memberId, TeamPermission.MANAGE_FRIENDLY_FIRE, Material.DIAMOND_SWORD, canManage));
        inventory.setItem(21, playerPermissionItem(team, memberId, TeamPermission.MANAGE_ALLIES, Material.BOOK, canManage));
        inventory.setItem(22, playerPermissionItem(team, memberId, TeamPermission.BUY_ALLY_SLOT, Material.IRON_INGOT, canManage));
        inventory.setItem(23, playerPermissionItem(team, memberId, TeamPermission.MANAGE_PERMISSIONS, Material.COMPARATOR, canManage));
        inventory.setItem(31, playerPermissionItem(team, memberId, TeamPermission.TEAM_CHAT, Material.WRITABLE_BOOK, canManage));

        inventory.setItem(27, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to the team roster."));

        inventory.setItem(35, iconNoBoldLore(Material.BARRIER,
            "&#ff3d3d&lCLOSE",
            "&7Close this menu."));
        return inventory;
    }

    /**
     * Shows one member's counters from team.getStats, one per slot, plus playtime below them.
     */
    public Inventory createMemberStatsMenu(Team team, UUID memberId) {
        Inventory inventory = Bukkit.createInventory(new TeamMenuHolder(team.getName(), "member-stats", 0, memberId.toString()), 36,
            plugin.configText("gui", "titles.member-stats", "&#44d7ff&lPLAYER STATS"));
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(4, memberStatsHead(team, memberId));
        PlayerStats stats = team.getStats(memberId);

        inventory.setItem(11, iconNoBoldLore(Material.IRON_SWORD,
            "&#ff3d3d&lKILLS",
            "&7Kills: &f" + stats.getKills()));

        inventory.setItem(12, iconNoBoldLore(Material.SKELETON_SKULL,
            "&#d8d8d8&lDEATHS",
            "&7Deaths: &f" + stats.getDeaths()));

        inventory.setItem(13, iconNoBoldLore(Material.ROTTEN_FLESH,
            "&#32ff7e&lMOB KILLS",
            "&7Mob Kills: &f" + stats.getMobKills()));

        inventory.setItem(14, iconNoBoldLore(Material.GRASS_BLOCK,
            "&#32ff7e&lBLOCKS PLACED",
            "&7Blocks Placed: &f" + stats.getBlocksPlaced()));

        inventory.setItem(15, iconNoBoldLore(Material.STONE,
            "&#32ff7e&lBLOCKS BROKEN",
            "&7Blocks Broken: &f" + stats.getBlocksBroken()));

        inventory.setItem(22, iconNoBoldLore(Material.CLOCK,
            "&#ffd400&lPLAYTIME",
            "&7Playtime: &f" + formatPlaytime(stats.getPlaytimeSeconds())));

        inventory.setItem(27, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to team stats."));

        inventory.setItem(35, iconNoBoldLore(Material.BARRIER,
            "&#ff3d3d&lCLOSE",
            "&7Close the menu."));

        return inventory;
    }

    /**
     * hasHome only changes the wording of two lore lines. All three home buttons are placed
     * whether or not a home is set.
     */
    public Inventory createHomeMenu(Team team, boolean canManage) {
        Inventory inventory = Bukkit.createInventory(new TeamMenuHolder(team.getName(), "home-menu"), 27,
            plugin.configText("gui", "titles.home-menu", "&8Teams | Homes"));
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        boolean hasHome = team.getHome() != null;

        inventory.setItem(11, iconNoBoldLore(Material.LIME_BED,
            "&#32ff7e&lSET HOME",
            "&7Set your team home here.",
            "",
            "&#ffd400> CLICK to Set"));

        inventory.setItem(13, iconNoBoldLore(Material.YELLOW_BED,
            "&#ffd95e&lTEAM HOME",
            hasHome ? "&7Teleport to your team home." : "&7Your team home is not set.",
            "",
            "&#ffd400> CLICK to Teleport"));

        inventory.setItem(15, iconNoBoldLore(Material.RED_BED,
            "&#ff3d3d&lDELETE HOME",
            hasHome ? "&7Delete your team home." : "&7There is no home to delete.",
            "",
            "&#ffd400> CLICK to Delete"));

        inventory.setItem(18, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to the main menu."));

        inventory.setItem(22, iconNoBoldLore(Material.BARRIER,
            "&#ff3d3d&lCLOSE",
            "&7Close this menu."));

        return inventory;
    }

    /**
     * The holder uses "__admin_bank__" as its team name and stores the normalized sort mode. Ranks
     * are absolute: teamIndex + 1 gives 46 to the first team on page 1.
     */
    public Inventory createAdminBankLeaderboard(Collection<Team> teams, Team viewerTeam, int requestedPage, String sortMode) {
        List<Team> sorted = new ArrayList<>(teams);
        String normalizedSort = normalizeAdminBankSort(sortMode);
        sorted.sort(adminBankComparator(normalizedSort));

        int totalPages = Math.max(1, (int) Math.ceil((double) sorted.size() / ADMIN_BANK_SLOTS.length));
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder("__admin_bank__", "admin-bank-list", page, normalizedSort),
            54,
            plugin.colorText("&#3df5ff&lMOST MONEY")
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        int start = page * ADMIN_BANK_SLOTS.length;
        for (int slotIndex = 0; slotIndex < ADMIN_BANK_SLOTS.length; slotIndex++) {
            int teamIndex = start + slotIndex;
            if (teamIndex >= sorted.size()) {
                break;
            }
            inventory.setItem(ADMIN_BANK_SLOTS[slotIndex], adminBankTeamItem(sorted.get(teamIndex), teamIndex + 1, viewerTeam));
        }

        inventory.setItem(45, iconNoBoldLore(Material.ARROW,
            "&#3df5ff&lPREVIOUS PAGE",
            "&7Navigation",
            "",
            page <= 0 ? "&7No previous page." : "&7Go back to the previous page."));
        // With no viewer team this slot shows a plain info book. Otherwise it shows the viewer
        // team's rank in the same sorted list.
        inventory.setItem(49, viewerTeam == null
            ? iconNoBoldLore(Material.BOOK, "&#44d7ff&lSERVER BANK", "&7You are not in a team.", "&7Browse bank rankings only.")
            : adminBankViewerPositionItem(sorted, viewerTeam));
        inventory.setItem(48, iconNoBoldLore(Material.HOPPER,
            "&#35d7ff&lSORT OPTIONS",
            "&7- Toggle bank sorting",
            "",
            "&7Click to switch between",
            "&7highest-to-lowest and",
            "&7lowest-to-highest.",
            "",
            "&7Current: &f" + adminBankSortLabel(normalizedSort)));
        // Adds an enchantment glint without showing the enchantment line.
        inventory.setItem(50, glowingIconNoBoldLore(Material.ANVIL,
            "&#9aa4b2&lREFRESH",
            "&7Refresh this leaderboard.",
            "",
            actionLine("Click to refresh")));
        // This label is the same on every page.
        inventory.setItem(53, iconNoBoldLore(Material.ARROW,
            "&#3df5ff&lNEXT PAGE",
            "&7Navigation",
            "",
            "&7Go forward to the next page."));
        return inventory;
    }

    /**
     * The holder uses "__team_list__" as its team name and stores the normalized sort mode. Unlike
     * the other menus, this grid is not filled with panes first, so slots without a team or
     * control stay empty.
     */
    public Inventory createTeamListMenu(Collection<Team> teams, int requestedPage, String sortMode) {
        List<Team> sorted = new ArrayList<>(teams);
        String normalizedSort = normalizeTeamListSort(sortMode);
        sorted.sort(teamListComparator(normalizedSort));

        int totalPages = Math.max(1, (int) Math.ceil((double) sorted.size() / TEAM_LIST_SLOTS.length));
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder("__team_list__", "team-list", page, normalizedSort),
            54,
            plugin.configText("gui", "titles.team-list", "&#00ffdd&lTeams")
        );

        int start = page * TEAM_LIST_SLOTS.length;
        for (int slotIndex = 0; slotIndex < TEAM_LIST_SLOTS.length; slotIndex++) {
            int teamIndex = start + slotIndex;
            if (teamIndex >= sorted.size()) {
                break;
            }
            inventory.setItem(TEAM_LIST_SLOTS[slotIndex], teamListItem(sorted.get(teamIndex), teamIndex + 1));
        }

        inventory.setItem(45, iconNoBoldLore(Material.ARROW,
            "&#3df5ff&lPREVIOUS PAGE",
            page <= 0 ? "&7No previous page." : "&7Go to page &f" + page));

        inventory.setItem(48, iconNoBoldLore(Material.HOPPER,
            "&#35d7ff&lSORT OPTIONS",
            "&7- Click to change the team sorting.",
            "",
            "&7Available:",
            "&fBank Balance&7, &fMembers&7, &fKills",
            "&fDeaths &7and &fAllies",
            "",
            "&7Current: &f" + teamListSortLabel(normalizedSort)));
        // The count is the size of the whole collection passed in, not of the current page.
        inventory.setItem(49, iconNoBoldLore(Material.BOOK,
            "&#35d7ff&lLEADERBOARD",
            "&7- Total Teams: &f" + sorted.size(),
            "&7- Max Members: &f" + plugin.getTeamManager().getMaxMembers()));
        inventory.setItem(50, glowingIconNoBoldLore(Material.ANVIL,
            "&#9aa4b2&lREFRESH",
            "&7Refresh this team list.",
            "",
            actionLine("Click to refresh")));
        // Shows "No next page" once page + 1 reaches totalPages.
        inventory.setItem(53, iconNoBoldLore(Material.ARROW,
            "&#3df5ff&lNEXT PAGE",
            page + 1 >= totalPages ? "&7No next page." : "&7Go to page &f" + (page + 2)));
        return inventory;
    }

    /**
     * The holder records the leaderboard page and the normalized sort mode together with the team
     * name.
     */
    public Inventory createAdminBankDetail(Team team, int rank, int returnPage, String sortMode) {
        Inventory inventory = Bukkit.createInventory(
            new TeamMenuHolder(team.getName(), "admin-bank-detail", returnPage, normalizeAdminBankSort(sortMode)),
            45,
            plugin.colorText("&#00ffdd&lTeam Bank &7: &f%team%", "%team%", team.getName())
        );
        fillSimpleGrid(inventory, Material.GRAY_STAINED_GLASS_PANE);

        // Passing null for the viewer team keeps the default color and leaves out the "Your
        // current team" line.
        inventory.setItem(13, adminBankTeamItem(team, rank, null));

        inventory.setItem(20, iconNoBoldLore(Material.DIAMOND_SWORD,
            "&#3df5ff&lTEAM DETAILS",
            "&7Balance: &f" + plugin.getEconomyHook().format(team.getBankBalance()),
            "&7Rank: &f#" + rank,
            "&7Owner: &f" + plugin.getTeamManager().getName(team.getOwner()),
            "&7Members: &f" + team.size(),
            "&7Kills: &f" + team.getTotalKills(),
            "&7Deaths: &f" + team.getTotalDeaths()));

        // Shows the admin commands for this team as plain text; the item does nothing else.
        inventory.setItem(22, iconNoBoldLore(Material.BOOK,
            "&#55f2ff&lADMIN ACTIONS",
            "&7- /team admin menu " + team.getName(),
            "&7- /team admin bank " + team.getName() + " set <amount>",
            "&7- /team admin echest " + team.getName(),
            "&7- /team admin setowner " + team.getName() + " <player>",
            "&7- /team admin disband " + team.getName()));

        inventory.setItem(24, iconNoBoldLore(Material.CHEST,
            "&#4cff4c&lOPEN TEAM BANK",
            "&7Open this team's bank menu.",
            "",
            actionLine("Click to open")));

        inventory.setItem(36, iconNoBoldLore(Material.OAK_SIGN,
            "&#ffd400&lBACK",
            "&7Return to the bank leaderboard."));

        inventory.setItem(44, iconNoBoldLore(Material.BARRIER,
            "&#ff3d3d&lCLOSE",
            "&7Close this menu."));

        return inventory;
    }

    /**
     * Builds its name and lore as colored strings through the legacy setters, not through the
     * component helpers. If the meta is null, it returns a bare head.
     */
    private ItemStack memberHead(Team team, UUID memberId, boolean canManage) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(memberId);
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        meta.setOwningPlayer(player);
        boolean online = player.isOnline();
        // The [+] or [-] prefix and its color follow OfflinePlayer.isOnline at the moment the menu
        // is built.
        meta.setDisplayName(plugin.color((online ? "&#32ff7e[+] " : "&#ff5555[-] ") + "&f&l" + plugin.getTeamManager().getName(memberId)));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.color(team.isOwner(memberId) ? "&#ffd95eTeam Owner *" : "&#8cff73Team Member"));
        lore.add(plugin.color(online ? "&#32ff7eOnline" : "&#ff5555Offline"));
        // The owner never gets the prompt, even when canManage is true.
        if (!team.isOwner(memberId) && canManage) {
            lore.add(plugin.color("&eClick to manage"));
        }
        meta.setLore(lore);
        // Hides every tooltip flag, such as attributes and enchantments.
        meta.addItemFlags(ItemFlag.values());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Shares the head, name and online lines with memberHead, then adds the full stats block and a
     * prompt to open the player stats.
     */
    private ItemStack memberStatsHead(Team team, UUID memberId) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(memberId);
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        meta.setOwningPlayer(player);
        boolean online = player.isOnline();
        meta.setDisplayName(plugin.color((online ? "&#32ff7e[+] " : "&#ff5555[-] ") + "&f&l" + plugin.getTeamManager().getName(memberId)));

        PlayerStats stats = team.getStats(memberId);
        List<String> lore = new ArrayList<>();
        lore.add(plugin.color(team.isOwner(memberId) ? "&#ffd95eTeam Owner *" : "&#8cff73Team Member"));
        lore.add(plugin.color(online ? "&#32ff7eOnline" : "&#ff5555Offline"));
        lore.add(plugin.color("&7Kills: &f" + stats.getKills()));
        lore.add(plugin.color("&7Deaths: &f" + stats.getDeaths()));
        lore.add(plugin.color("&7Mob Kills: &f" + stats.getMobKills()));
        lore.add(plugin.color("&7Blocks Placed: &f" + stats.getBlocksPlaced()));
        lore.add(plugin.color("&7Blocks Broken: &f" + stats.getBlocksBroken()));
        lore.add(plugin.color("&7Playtime: &f" + formatPlaytime(stats.getPlaytimeSeconds())));
        // With zero deaths the ratio is the kill count itself, so 7 kills give 7.00. Otherwise it
        // is kills divided by deaths, so 9 kills and 4 deaths give 2.25.
        double kdRatio = stats.getDeaths() <= 0 ? stats.getKills() : ((double) stats.getKills() / stats.getDeaths());
        lore.add(plugin.color("&7K/D: &f" + String.format(Locale.ENGLISH, "%.2f", kdRatio)));
        lore.add(plugin.color("&eClick to view full player stats"));
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.values());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Starts from the owner's head. The viewer's own team is matched by name ignoring case and is
     * shown in a different color with an extra line.
     */
    private ItemStack adminBankTeamItem(Team team, int rank, Team viewerTeam) {
        ItemStack stack = ownerHead(team.getOwner());
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        String color = viewerTeam != null && viewerTeam.getName().equalsIgnoreCase(team.getName())
            ? "&#44ffcc"
            : "&#3df5ff";
        meta.displayName(deserialize(color + "&l" + team.getName()));

        List<Component> lore = new ArrayList<>();
        lore.add(deserialize("&7Balance: &f" + plugin.getEconomyHook().format(team.getBankBalance())));
        lore.add(deserialize("&7Rank: &f#" + rank));
        // A single space with italics off acts as a blank spacer line.
        lore.add(Component.text(" ").decoration(TextDecoration.ITALIC, false));
        lore.add(deserialize("&#37ffd7Team Statistics"));
        if (viewerTeam != null && viewerTeam.getName().equalsIgnoreCase(team.getName())) {
            lore.add(deserialize("&#8b8bffYour current team"));
        }

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.values());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Ranks by a linear scan of the list already sorted for the board, matching names ignoring
     * case. If no name matches, the scan finishes and the item says the team is not ranked.
     */
    private ItemStack adminBankViewerPositionItem(List<Team> sorted, Team viewerTeam) {
        int rank = 1;
        for (Team team : sorted) {
            if (team.getName().equalsIgnoreCase(viewerTeam.getName())) {
                return iconNoBoldLore(Material.BOOK,
                    "&#44d7ff&l" + viewerTeam.getName() + " &7(You)",
                    "&7Balance: &f" + plugin.getEconomyHook().format(viewerTeam.getBankBalance()),
                    "&7Rank: &f#" + rank,
                    "",
                    "&#37ffd7Your current position",
                    "&#37ffd7Keep earning to climb!");
            }
            rank++;
        }

        return iconNoBoldLore(Material.BOOK,
            "&#44d7ff&l" + viewerTeam.getName(),
            "&7Your team is not ranked yet.");
    }

    /**
     * Sets only the skull owner; the callers add the name, lore and flags.
     */
    private ItemStack ownerHead(UUID ownerId) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(ownerId);
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) stack.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(player);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Like every icon-built item, the first lore line is shown in bold.
     */
    private ItemStack teamStorageItem() {
        return icon(Material.ENDER_CHEST,
            "&#b16cff&lTEAM ENDERCHEST",
            informationLabel("&#b16cff"),
            "&7Every team has a shared team ender chest.",
            "&7Only one player can open it at a time.",
            "",
            usageLabel("&#b16cff"),
            "&7Click here to open the team ender chest.",
            "",
            actionLine("Click to open"));
    }

    private ItemStack teamBankItem(Team team) {
        return icon(Material.GOLD_INGOT,
            "&#ff3d3d&lTEAM BANK",
            informationLabel("&#ff3d3d"),
            "&7You can add or take money from the team bank.",
            "&7Not everyone from the team can access that.",
            "",
            usageLabel("&#ff3d3d"),
            "&7Click here to open the team bank.",
            "",
            actionLine("Click to open"));
    }

    private ItemStack teamPermissionsItem() {
        return icon(Material.COMPARATOR,
            "&#32ff7e&lTEAM ACCESS",
            informationLabel("&#32ff7e"),
            "&7Control who can use bank, ender chest,",
            "&7team home, invites, and PvP settings.",
            "",
            usageLabel("&#32ff7e"),
            "&7Click here to open the team",
            "&7permission editor.",
            "",
            actionLine("Click to manage"));
    }

    private ItemStack teamChatItem() {
        return icon(Material.NAME_TAG,
            "&#35d7ff&lTEAM CHAT",
            informationLabel("&#35d7ff"),
            "&7Switch between public chat",
            "&7and private team chat mode.",
            "",
            usageLabel("&#35d7ff"),
            "&7Click here to toggle team chat.",
            "",
            actionLine("Click to toggle"));
    }

    /**
     * The counts and toggle states are read each time the main menu is built.
     */
    private ItemStack teamAllyItem(Team team) {
        return icon(Material.CLOCK,
            "&#32ff7e&lALLY SYSTEM",
            informationLabel("&#32ff7e"),
            "&7Current Allies: &f" + team.getAllies().size() + "&7/&f" + plugin.getTeamManager().getMaxAllies(team),
            "&7Ally PVP: " + allyPvpState(team.isAllyPvpEnabled()),
            "&7Ally Home Access: " + toggleState(team.isAllyHomeAccessEnabled()),
            "",
            usageLabel("&#32ff7e"),
            "&7Click here to manage current allies,",
            "&7incoming requests, and outgoing requests.",
            "",
            actionLine("Click to open"));
    }

    /**
     * Unlike the other main-menu buttons, this one has no action line.
     */
    private ItemStack teamRosterItem(Team team) {
        return icon(Material.PLAYER_HEAD,
            "&#35d7ff&lTEAM MEMBERS",
            informationLabel("&#35d7ff"),
            "&7A team can have up to &f" + plugin.getTeamManager().getMaxMembers() + " &7members.",
            "&7Here you can see them all.");
    }

    private ItemStack teamHomeItem() {
        return icon(Material.WHITE_BED,
            "&#ffd95e&lTEAM HOME",
            informationLabel("&#ffd95e"),
            "&7Every team can have 1 extra team home.",
            "&7Not everyone from the team can access that.",
            "",
            usageLabel("&#ffd95e"),
            "&7Click to open the team home menu.");
    }

    /**
     * Team PvP is the team's friendly fire flag, shown as ON or OFF.
     */
    private ItemStack teamPvpItem(Team team) {
        String state = team.isFriendlyFire() ? "&#32ff7e&lON" : "&#ff5555&lOFF";
        return icon(Material.REDSTONE,
            "&#ff5555&lTEAM PVP",
            informationLabel("&#ff5555"),
            "&7Status: " + state,
            "",
            "&7Toggle whether teammates",
            "&7can damage each other.",
            "",
            usageLabel("&#ff5555"),
            "&7Click here to toggle teammate damage.",
            "",
            actionLine("Click to toggle"));
    }

    /**
     * The title is upper-cased with the English locale, and both the title and the state line turn
     * green or red with the team default.
     */
    private ItemStack permissionItem(Team team, TeamPermission permission, Material material) {
        boolean enabled = team.hasMemberPermission(permission);
        return icon(material,
            (enabled ? "&#32ff7e&l" : "&#ff3d3d&l") + permission.getTitle().toUpperCase(Locale.ENGLISH),
            "&7State: " + (enabled ? "&#32ff7eON" : "&#ff3d3dOFF"),
            "&7" + permission.getDescription(),
            "",
            actionLine("Click to toggle"));
    }

    private String permissionStateLine(Team team, TeamPermission permission) {
        return "&7" + permission.getTitle() + ": " + (team.hasMemberPermission(permission) ? "&#32ff7eON" : "&#ff3d3dOFF");
    }

    /**
     * A null override means inherit, so the item shows three states: null gives INHERIT, true
     * gives ALLOWED and false gives DENIED.
     */
    private ItemStack playerPermissionItem(Team team, UUID memberId, TeamPermission permission, Material material, boolean canManage) {
        Boolean value = team.getPlayerPermissionOverride(memberId, permission);
        String state = value == null ? "&#ffd95e&lINHERIT" : (value ? "&#32ff7e&lALLOWED" : "&#ff5555&lDENIED");
        String note = value == null ? "&7Using role/team defaults." : "&7This member has a direct override.";
        return icon(material,
            "&#35d7ff&l" + permission.getTitle(),
            "&#35d7ffCurrent:",
            state,
            note,
            "&7Click to cycle Allow / Deny / Inherit.",
            "",
            actionLine("Click to change"));
    }

    private ItemStack transactionItem(BankTransaction transaction) {
        // The type is matched ignoring case. Types other than the three listed get a paper icon.
        Material material = switch (transaction.getType().toUpperCase(Locale.ENGLISH)) {
            case "DEPOSIT" -> Material.LIME_DYE;
            case "WITHDRAW" -> Material.RED_DYE;
            case "ADMIN_SET" -> Material.NETHER_STAR;
            default -> Material.PAPER;
        };

        // Underscores in the type become spaces in the title, so ADMIN_SET shows as "ADMIN SET".
        // The timestamp is read as epoch milliseconds by the Date constructor.
        return iconNoBoldLore(material,
            "&#00ffdd&l" + transaction.getType().replace('_', ' '),
            "&7Actor: &f" + transaction.getActor(),
            "&7Amount: &f" + plugin.getEconomyHook().format(transaction.getAmount()),
            "&7Balance After: &f" + plugin.getEconomyHook().format(transaction.getBalanceAfter()),
            "&7Date: &f" + new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(transaction.getTimestamp())));
    }

    private String formatBackupReason(String rawReason) {
        if (rawReason == null || rawReason.isBlank()) {
            return "unknown";
        }

        return switch (rawReason.toLowerCase(Locale.ENGLISH)) {
            case "open" -> "Chest opened";
            case "before-close-save" -> "Before chest save";
            case "after-close-save" -> "After chest save";
            case "before-restore" -> "Before restore";
            default -> {
                String normalized = rawReason.replace('-', ' ').replace('_', ' ').toLowerCase(Locale.ENGLISH);
                yield Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
            }
        };
    }

    /**
     * Counts non-null, non-air slots and returns 0 when contents is null.
     */
    private int countItems(ItemStack[] contents) {
        if (contents == null) {
            return 0;
        }

        int total = 0;
        for (ItemStack stack : contents) {
            if (stack != null && stack.getType() != Material.AIR) {
                total++;
            }
        }
        return total;
    }

    /**
     * The title color comes from gui.colors.title-accent, and the team name is shown upper-cased.
     */
    private ItemStack teamSummarySkull(Team team, boolean canManage) {
        return iconNoBoldLore(Material.SKELETON_SKULL,
            plugin.getConfig().getString("gui.colors.title-accent", "&#ff3d3d") + "&l" + team.getName().toUpperCase(Locale.ENGLISH),
            "&7Leader: &f" + plugin.getTeamManager().getName(team.getOwner()),
            "&7Members: &f" + team.size() + "&7/&f" + plugin.getTeamManager().getMaxMembers(),
            "&7Bank: &f" + plugin.getEconomyHook().format(team.getBankBalance()),
            "&7Allies: &f" + team.getAllies().size());
    }

    /**
     * Title and lore come from the gui config with built-in fallbacks. Each %key% is replaced by
     * the value that follows it in the argument list, and each resulting line is deserialized on
     * its own.
     */
    private ItemStack teamListItem(Team team, int rank) {
        OfflinePlayer owner = Bukkit.getOfflinePlayer(team.getOwner());
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        meta.setOwningPlayer(owner);
        meta.displayName(deserialize(plugin.configText("gui", "team-list.item-title", "&#ffb347&l%team%",
            "%team%", team.getName().toUpperCase(Locale.ENGLISH))));

        List<Component> lore = new ArrayList<>();
        for (String line : plugin.configTextList("gui", "team-list.item-lore", List.of(
            "&7- Rank: &f#%rank%",
            "&7- Owner: &f%owner%",
            "&7- Members: &f%members%&7/&f%max_members%",
            "&7- Bank: &f%balance%",
            "&7- Allies: &f%allies%"
        ),
            "%rank%", String.valueOf(rank),
            "%owner%", plugin.getTeamManager().getName(team.getOwner()),
            "%members%", String.valueOf(team.size()),
            "%max_members%", String.valueOf(plugin.getTeamManager().getMaxMembers()),
            "%balance%", plugin.getEconomyHook().format(team.getBankBalance()),
            "%allies%", String.valueOf(team.getAllies().size())
        )) {
            lore.add(deserialize(line));
        }

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.values());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Shows only team-wide kill and death totals.
     */
    private ItemStack teamStatsItem(Team team) {
        return iconNoBoldLore(Material.BOOK,
            "&#44d7ff&lTEAM STATS",
            "&7Kills: &f" + team.getTotalKills(),
            "&7Deaths: &f" + team.getTotalDeaths());
    }

    /**
     * Whole hours and leftover minutes, with seconds dropped and hours allowed past 24. For
     * example, 3725 seconds give "1h 2m" and 90000 give "25h 0m".
     */
    private String formatPlaytime(long playtimeSeconds) {
        long hours = playtimeSeconds / 3600L;
        long minutes = (playtimeSeconds % 3600L) / 60L;
        return hours + "h " + minutes + "m";
    }

    /**
     * Places a new filler stack in every slot, covering whatever size the inventory has.
     */
    private void fillSimpleGrid(Inventory inventory, Material material) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler(material));
        }
    }

    private void fillRow(Inventory inventory, int row, Material material) {
        int start = row * 9;
        for (int slot = start; slot < start + 9 && slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler(material));
        }
    }

    /**
     * The display name is a single non-italic space, which hides the material's default name on
     * hover.
     */
    private ItemStack filler(Material material) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(" ").decoration(TextDecoration.ITALIC, false));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Every pane made here has the same single-line hint.
     */
    private ItemStack coloredPane(Material material, String title) {
        return iconNoBoldLore(material, title, "&7Click to use this action.");
    }

    /**
     * Durability 1 is added with the level restriction ignored. HIDE_ENCHANTS then removes the
     * enchantment line but keeps the glint.
     */
    private ItemStack glowingIconNoBoldLore(Material material, String title, String... lore) {
        ItemStack stack = iconNoBoldLore(material, title, lore);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        meta.addEnchant(Enchantment.DURABILITY, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Deserializes the title and each lore line as given, without adding bold; a blank string
     * becomes an empty line.
     */
    private ItemStack iconNoBoldLore(Material material, String title, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        meta.displayName(deserialize(title));
        List<Component> components = new ArrayList<>();
        for (String line : lore) {
            components.add(deserialize(line));
        }
        meta.lore(components);
        meta.addItemFlags(ItemFlag.values());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Bolds only the first lore line, and only when it is not blank, so the label that opens each
     * main-menu description is bold.
     */
    private ItemStack icon(Material material, String title, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        meta.displayName(deserialize(title));

        List<Component> components = new ArrayList<>();
        for (int index = 0; index < lore.length; index++) {
            Component component = deserialize(lore[index]);
            if (index == 0 && !lore[index].isBlank()) {
                component = component.decoration(TextDecoration.BOLD, true);
            }
            components.add(component);
        }

        meta.lore(components);
        meta.addItemFlags(ItemFlag.values());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Combines the configured color with the bold label text.
     */
    private String informationLabel() {
        return guiLabel("information", "Info:", "&#35d7ff");
    }

    /**
     * Adds no bold code itself; icon bolds the line when it is the first one in the lore.
     */
    private String informationLabel(String color) {
        return color + plugin.getConfig().getString("gui.labels.information", "Info:");
    }

    private String usageLabel() {
        return guiLabel("usage", "Action:", "&#ffd95e");
    }

    /**
     * Uses the color passed in, so each main-menu button can match its own title color.
     */
    private String usageLabel(String color) {
        return color + plugin.getConfig().getString("gui.labels.usage", "Action:");
    }

    /**
     * Adds the configured color, bold and a prefix that defaults to "» " in front of the message.
     */
    private String actionLine(String message) {
        String color = plugin.getConfig().getString("gui.colors.action", "&#ffd400");
        return color + "&l" + plugin.getConfig().getString("gui.labels.action-prefix", "» ") + message;
    }

    /**
     * Returns "desc" for null and for every value other than "asc", ignoring case.
     */
    private String normalizeAdminBankSort(String sortMode) {
        if (sortMode == null) {
            return "desc";
        }
        return switch (sortMode.toLowerCase(Locale.ENGLISH)) {
            case "asc" -> "asc";
            default -> "desc";
        };
    }

    /**
     * reversed() applies only to the balance key, so name tie-breaks stay A to Z in both modes.
     * Two teams with 500 each appear as Alpha, then Beta.
     */
    private Comparator<Team> adminBankComparator(String sortMode) {
        return switch (normalizeAdminBankSort(sortMode)) {
            case "asc" -> Comparator.comparingDouble(Team::getBankBalance)
                .thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
            default -> Comparator.comparingDouble(Team::getBankBalance)
                .reversed()
                .thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
        };
    }

    /**
     * Turns the sort mode into the label shown on the sort hopper.
     */
    private String adminBankSortLabel(String sortMode) {
        return switch (normalizeAdminBankSort(sortMode)) {
            case "asc" -> "Bank Balance Up";
            default -> "Bank Balance Down";
        };
    }

    /**
     * Keeps the four known modes in lower case and maps null or anything else to "bank".
     */
    private String normalizeTeamListSort(String sortMode) {
        if (sortMode == null) {
            return "bank";
        }
        return switch (sortMode.toLowerCase(Locale.ENGLISH)) {
            case "members", "kills", "deaths", "allies" -> sortMode.toLowerCase(Locale.ENGLISH);
            default -> "bank";
        };
    }

    /**
     * Every mode sorts its key from highest to lowest and breaks ties by name, A to Z, ignoring
     * case.
     */
    private Comparator<Team> teamListComparator(String sortMode) {
        return switch (normalizeTeamListSort(sortMode)) {
            case "members" -> Comparator.comparingInt(Team::size)
                .reversed()
                .thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
            case "kills" -> Comparator.comparingInt(Team::getTotalKills)
                .reversed()
                .thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
            case "deaths" -> Comparator.comparingInt(Team::getTotalDeaths)
                .reversed()
                .thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
            case "allies" -> Comparator.comparingInt((Team team) -> team.getAllies().size())
                .reversed()
                .thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
            default -> Comparator.comparingDouble(Team::getBankBalance)
                .reversed()
                .thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
        };
    }

    /**
     * Turns the sort mode into the label shown on the sort hopper.
     */
    private String teamListSortLabel(String sortMode) {
        return switch (normalizeTeamListSort(sortMode)) {
            case "members" -> "Member Count";
            case "kills" -> "Highest Kills";
            case "deaths" -> "Highest Deaths";
            case "allies" -> "Highest Allies";
            default -> "Bank Balance";
        };
    }

    private String teamPvpState(boolean enabled) {
        String color = plugin.getConfig().getString(enabled ? "gui.colors.team-pvp-enabled" : "gui.colors.team-pvp-disabled", enabled ? "&#32ff7e" : "&#ff3d3d");
        return color + (enabled ? "ON" : "OFF");
    }

    /**
     * Uses the team-pvp color keys, the same ones toggleState reads, so all ON/OFF states share
     * one color pair.
     */
    private String allyPvpState(boolean enabled) {
        String color = plugin.getConfig().getString(enabled ? "gui.colors.team-pvp-enabled" : "gui.colors.team-pvp-disabled",
            enabled ? "&#32ff7e" : "&#ff3d3d");
        return color + (enabled ? "ON" : "OFF");
    }

    /**
     * Uses the team-pvp color keys, the same ones allyPvpState reads.
     */
    private String toggleState(boolean enabled) {
        String color = plugin.getConfig().getString(enabled ? "gui.colors.team-pvp-enabled" : "gui.colors.team-pvp-disabled",
            enabled ? "&#32ff7e" : "&#ff3d3d");
        return color + (enabled ? "ON" : "OFF");
    }

    private String formatAllySlotPrice(Team team) {
        double price = plugin.getTeamManager().getNextAllySlotPrice(team);
        // A negative price means no further slots can be bought
        return price < 0 ? "MAXED" : plugin.getEconomyHook().format(price);
    }

    /**
     * With key "information", the color is read from gui.colors.information and the text from
     * gui.labels.information, joined with bold.
     */
    private String guiLabel(String key, String fallbackLabel, String fallbackColor) {
        String color = plugin.getConfig().getString("gui.colors." + key, fallbackColor);
        return color + "&l" + plugin.getConfig().getString("gui.labels." + key, fallbackLabel);
    }

    /**
     * Minecraft shows item names and lore in italics by default, so italics are turned off on
     * every parsed component.
     */
    private Component deserialize(String input) {
        return LEGACY_SERIALIZER.deserialize(plugin.color(input)).decoration(TextDecoration.ITALIC, false);
    }
}
