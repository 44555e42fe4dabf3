/*
 * Keeps every team in memory and carries out the player and admin actions on them: creating,
 * renaming and disbanding teams, invites, membership and ownership, alliances, homes with a
 * delayed teleport, the shared team bank and the shared 27-slot team chest. Teams are indexed
 * twice, by lowercased name and by member UUID, and membership changes update both indexes, queue
 * an async save and message the online members, usually after a cancellable plugin event has had a
 * chance to veto. Short-lived state such as invites, ally requests, neutral confirmations, bank
 * chat prompts, pending teleports and chest locks lives in maps keyed by player UUID or normalized
 * team name. Saves go through queueSave, which writes a snapshot on an async task and folds
 * repeated requests into one follow-up write, while flushNow writes on the calling thread and
 * makes any older async write skip itself.
 */
package com.dalmenix.godxteam.manager;

import com.dalmenix.godxteam.TeamsPlugin;
import com.dalmenix.godxteam.api.event.TeamBankDepositEvent;
import com.dalmenix.godxteam.api.event.TeamBankWithdrawEvent;
import com.dalmenix.godxteam.api.event.TeamCreateEvent;
import com.dalmenix.godxteam.api.event.TeamDisbandEvent;
import com.dalmenix.godxteam.api.event.TeamHomeSetEvent;
import com.dalmenix.godxteam.api.event.TeamMemberJoinEvent;
import com.dalmenix.godxteam.api.event.TeamMemberLeaveEvent;
import com.dalmenix.godxteam.api.event.TeamPreCreateEvent;
import com.dalmenix.godxteam.api.event.TeamTeleportEvent;
import com.dalmenix.godxteam.gui.TeamMenuFactory;
import com.dalmenix.godxteam.holder.TeamChestHolder;
import com.dalmenix.godxteam.hook.EconomyHook;
import com.dalmenix.godxteam.model.BankPrompt;
import com.dalmenix.godxteam.model.BankTransaction;
import com.dalmenix.godxteam.model.PendingAllyRequest;
import com.dalmenix.godxteam.model.PendingInvite;
import com.dalmenix.godxteam.model.Team;
import com.dalmenix.godxteam.model.TeamPermission;
import com.dalmenix.godxteam.storage.TeamStorage;
import com.dalmenix.godxteam.util.AmountParser;
import com.dalmenix.godxteam.util.SchedulerAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The async save task touches only the save machinery (the two locks, the volatile flags, the
 * service fields) and a snapshot list; the team maps and pending-state maps are plain HashMaps and
 * are read for saving only through snapshotTeams, which runs under saveLock on the thread that
 * asks for the save.
 */
public final class TeamManager {

    private final TeamsPlugin plugin;
    /**
     * Volatile because the async save task reads this field when it runs, which may be after
     * replaceServices has swapped in a new storage.
     */
    private volatile TeamStorage storage;
    /**
     * Replaced together with storage in replaceServices; every bank action checks isEnabled on
     * whichever hook is current at that moment.
     */
    private volatile EconomyHook economyHook;
    /**
     * Rebuilt by replaceServices, so menus opened after a service swap come from a fresh factory.
     */
    private volatile TeamMenuFactory menuFactory;
    /**
     * Keyed by the team name lowercased with Locale.ENGLISH (normalize), so lookups ignore case;
     * for example "Reds" and "reds" map to the same key, and createTeam refuses the second one.
     */
    private final Map<String, Team> teamsByName = new HashMap<>();
    /**
     * Reverse index from each member UUID to their team. Every join, leave, kick, force-join and
     * disband path updates it together with the Team's own member set, and loadTeams rebuilds it
     * from scratch.
     */
    private final Map<UUID, Team> teamsByMember = new HashMap<>();
    /**
     * One invite per invited player: a later invite replaces the earlier one. Entries hold the
     * team name rather than the Team, so a team renamed or disbanded afterwards is not found when
     * the invite is accepted.
     */
    private final Map<UUID, PendingInvite> pendingInvites = new HashMap<>();
    /**
     * Keyed by allyRequestKey(from, to), for example "reds->blues". A request from blues to reds
     * has the different key "blues->reds", which is how requestAlly spots a reverse request.
     */
    private final Map<String, PendingAllyRequest> pendingAllyRequests = new HashMap<>();
    /**
     * Same key as the outgoing request, holding when that pair last sent one; compared with
     * security.ally-request-cooldown-seconds in requestAlly and left in place when a request is
     * cancelled.
     */
    private final Map<String, Long> allyRequestCooldowns = new HashMap<>();
    /**
     * Keyed by player UUID plus target team (neutralConfirmationKey) and holding the time the
     * removal was asked for, so a confirmation belongs to the player who asked, not to the whole
     * team.
     */
    private final Map<String, Long> pendingNeutralConfirmations = new HashMap<>();
    /**
     * Players whose next chat line is read as a bank amount by handleBankPrompt; each entry
     * remembers the team name and whether it is a withdrawal.
     */
    private final Map<UUID, BankPrompt> pendingBankPrompts = new HashMap<>();
    /**
     * The repeating countdown task per player for a delayed home teleport; hasPendingHomeTeleport
     * reports whether an entry exists.
     */
    private final Map<UUID, SchedulerAdapter.TaskHandle> pendingHomeTeleports = new HashMap<>();
    /**
     * Where the player stood when the countdown started; put in startHomeTeleport and removed
     * alongside the task in cancelPendingHomeTeleport.
     */
    private final Map<UUID, Location> pendingHomeTeleportOrigins = new HashMap<>();
    /**
     * Normalized names of teams whose chest is currently open. It works as a lock so only one
     * player edits a team chest at a time, and is released in saveChestContents and
     * restoreChestBackup.
     */
    private final Set<String> openTeamChests = new HashSet<>();
    /** The contents each open chest had when it was opened, by normalized name. */
    private final Map<String, ItemStack[]> chestContentsAtOpen = new HashMap<>();
    /**
     * Filled by getName from online players and offline lookups; a cached blank name is not
     * trusted and is resolved again.
     */
    private final Map<UUID, String> playerNameCache = new ConcurrentHashMap<>();
    /**
     * Guards dirty, saveQueued, saveRequested, saveGeneration and the taking of snapshots.
     * replaceServices also swaps services under it, so a flushNow in progress finishes its write
     * with the services it started with.
     */
    private final Object saveLock = new Object();
    /**
     * Held around every storage write, so an async write never overlaps a blocking one.
     */
    private final Object writeLock = new Object();
    /**
     * Counts the blocking writes that succeeded, changed under saveLock and writeLock. An async
     * write whose snapshot was taken before one of them holds older data and is skipped.
     */
    private int saveGeneration;
    /**
     * True while a change has been queued for saving and not yet written. Cleared by an async
     * write that finds no further request pending, by flushNow and by loadTeams; a failed write
     * leaves it set.
     */
    private volatile boolean dirty;
    /**
     * True from the moment an async write is scheduled until that write finishes or fails, which
     * keeps at most one queued write in flight.
     */
    private volatile boolean saveQueued;
    /**
     * Set when a save is asked for while a write is in flight; the finishing task then keeps dirty
     * set and queues one more write instead of clearing it.
     */
    private volatile boolean saveRequested;

    public TeamManager(TeamsPlugin plugin, TeamStorage storage, EconomyHook economyHook) {
        this.plugin = plugin;
        this.storage = storage;
        this.economyHook = economyHook;
        this.menuFactory = new TeamMenuFactory(plugin);
    }

    /**
     * Throws before changing anything when either service is null. Because the swap happens under
     * saveLock, a flushNow already holding that lock completes against the old storage first,
     * while an async write that is queued but not yet running picks up the new storage when it
     * runs.
     */
    public void replaceServices(TeamStorage storage, EconomyHook economyHook) {
        if (storage == null || economyHook == null) {
            throw new IllegalArgumentException("Storage and economy services are required");
        }
        synchronized (saveLock) {
            this.storage = storage;
            this.economyHook = economyHook;
            this.menuFactory = new TeamMenuFactory(plugin);
        }
    }

    /**
     * Replaces all in-memory team data with what storage returns. The success check comes before
     * any clearing, so a failed load leaves the current teams in place instead of wiping them.
     * Ally requests, cooldowns and neutral confirmations are cleared with the indexes, and the
     * save flags are reset because memory now matches storage. If two loaded teams list the same
     * member UUID, the later team in the list wins in teamsByMember.
     */
    public void loadTeams() {
        List<Team> loadedTeams = storage.loadTeams();
        if (!storage.wasLastLoadSuccessful()) {
            throw new IllegalStateException("Teams storage could not be loaded; refusing to replace live data with an empty snapshot");
        }
        teamsByName.clear();
        teamsByMember.clear();
        pendingAllyRequests.clear();
        allyRequestCooldowns.clear();
        pendingNeutralConfirmations.clear();
        for (Team team : loadedTeams) {
            teamsByName.put(normalize(team.getName()), team);
            for (UUID memberId : team.getMembers()) {
                teamsByMember.put(memberId, team);
            }
        }
        dirty = false;
        saveQueued = false;
        saveRequested = false;
    }

    /**
     * The same blocking write as flushNow: a queueSave call on another thread waits until it
     * finishes, and it waits for an async write in progress.
     */
    public void saveTeams() throws IOException {
        flushNow();
    }

    /**
     * The call every mutating method uses: marks the data dirty and schedules a write, or, when a
     * write is already in flight, asks for one more after it.
     */
    public void saveTeamsAsync() {
        queueSave(true);
    }

    /**
     * Marks nothing itself, so it returns at once when no change is waiting to be written.
     */
    public void saveDirtyTeamsAsync() {
        queueSave(false);
    }

    /**
     * Takes the snapshot under saveLock on the calling thread and writes it on an async task.
     * Worked case: three changes arrive quickly. The first sets saveQueued and schedules task G;
     * the second and third only set saveRequested. When G finishes it sees saveRequested, clears
     * both flags but leaves dirty set, and schedules queueSave(false) through runSync, which
     * snapshots all three changes for a second write. Any number of requests during one write
     * therefore cost exactly one extra write.
     */
    private void queueSave(boolean markDirty) {
        List<Team> snapshot;
        int generation;
        synchronized (saveLock) {
            if (markDirty) {
                dirty = true;
            }
            // With markDirty false and nothing dirty there is nothing to write.
            if (!dirty) {
                return;
            }
            // A save is already running; remember to run another one once it finishes.
            if (saveQueued) {
                saveRequested = true;
                return;
            }
            // Cleared here because the snapshot taken next already includes whatever change an
            // earlier pending request was for.
            saveQueued = true;
            saveRequested = false;
            // Snapshot and generation are read in the same locked block so the generation check in
            // the task describes exactly this snapshot.
            snapshot = snapshotTeams();
            generation = saveGeneration;
        }
        plugin.getSchedulerAdapter().runAsync(() -> {
                try {
                    // The task reads the storage field when it runs, so a replaceServices call
                    // between queuing and running sends this snapshot to the new storage. A
                    // blocking write since the snapshot has stored newer data and reset the flags.
                    synchronized (writeLock) {
                        if (generation != saveGeneration) {
                            return;
                        }
                        storage.saveTeams(snapshot);
                    }
                    boolean requested;
                    synchronized (saveLock) {
                        // Checked a second time because a flushNow may have run between the write
                        // and this point; a newer queueSave may then have set saveQueued for its
                        // own task, which this older task must not clear.
                        if (generation != saveGeneration) {
                            return;
                        }
                        // With a request pending, dirty stays true so the follow-up
                        // queueSave(false) does not return early.
                        requested = saveRequested;
                        if (requested) {
                            saveRequested = false;
                            saveQueued = false;
                        } else {
                            dirty = false;
                            saveQueued = false;
                        }
                    }
                    if (requested) {
                        // Scheduled with runSync so the follow-up snapshot is taken on the
                        // synchronous scheduler rather than on this async task.
                        plugin.getSchedulerAdapter().runSync(() -> queueSave(false));
                    }
                } catch (IOException e) {
                    // After a failure dirty stays true, so the next save request retries the
                    // write; the error is only logged, not rethrown.
                    synchronized (saveLock) {
                        if (generation == saveGeneration) {
                            saveQueued = false;
                        }
                    }
                    plugin.getLogger().severe("Could not save teams data: " + e.getMessage());
                }
            });
    }

    /**
     * Writes on the calling thread while holding both locks, taken in the order saveLock then
     * writeLock. The async task holds writeLock and saveLock only one at a time, so the two paths
     * cannot deadlock. An IOException propagates before the generation and flags change, leaving
     * the data marked dirty for a later save.
     */
    public void flushNow() throws IOException {
        synchronized (saveLock) {
            synchronized (writeLock) {
                storage.saveTeams(snapshotTeams());
                // Bumping the generation makes every async task whose snapshot predates this write
                // skip both its write and its flag update.
                saveGeneration++;
            }
            dirty = false;
            saveQueued = false;
            saveRequested = false;
        }
    }

    /**
     * A live view of the name index rather than a copy; iterating it while a team is created,
     * renamed or disbanded throws ConcurrentModificationException, as HashMap views do.
     */
    public Collection<Team> getTeams() {
        return teamsByName.values();
    }

    public Team getTeam(UUID playerId) {
        return teamsByMember.get(playerId);
    }

    public Team getTeamByName(String name) {
        // A null name yields null here instead of failing inside normalize.
        return name == null ? null : teamsByName.get(normalize(name));
    }

    public int getMaxMembers() {
        // Falls back to 50 members when the setting is missing.
        return plugin.getConfig().getInt("settings.max-members", 50);
    }

    /**
     * False whenever the first player has no team, so two teamless players are never teammates.
     */
    public boolean areTeammates(UUID playerId, UUID otherId) {
        Team team = getTeam(playerId);
        return team != null && team.equals(getTeam(otherId));
    }

    /**
     * Decides in this order: either player teamless allows damage; same team follows that team's
     * friendly-fire flag; different teams that the attacker's team does not list as allies allow
     * damage; allies may hurt each other only when both teams have ally PvP on. Example: Reds and
     * Blues are allied, Reds has ally PvP on and Blues off, so neither can damage the other.
     */
    public boolean canDamage(UUID attackerId, UUID victimId) {
        Team attackerTeam = getTeam(attackerId);
        Team victimTeam = getTeam(victimId);
        if (attackerTeam == null || victimTeam == null) {
            return true;
        }
        if (attackerTeam.equals(victimTeam)) {
            return attackerTeam.isFriendlyFire();
        }
        if (!attackerTeam.alliesView().contains(victimTeam.getName())) {
            return true;
        }
        return attackerTeam.isAllyPvpEnabled() && victimTeam.isAllyPvpEnabled();
    }

    public boolean canAccessTeam(Player player, Team team, boolean adminOverride) {
        // Admin override alone grants access, even when team is null.
        return adminOverride || (team != null && team.isMember(player.getUniqueId()));
    }

    /**
     * Decision order: no team denies; admin override allows; the owner is always allowed; a
     * non-member is denied; a member's own override for that permission wins, and only when it is
     * null does the team-wide member default apply. Example: the team lets members INVITE but one
     * member has override false, so that member is denied.
     */
    public boolean hasTeamPermission(Player player, Team team, TeamPermission permission, boolean adminOverride) {
        if (team == null) {
            return false;
        }
        if (adminOverride) {
            return true;
        }
        if (team.isOwner(player.getUniqueId())) {
            return true;
        }
        if (!team.isMember(player.getUniqueId())) {
            return false;
        }
        Boolean override = team.getPlayerPermissionOverride(player.getUniqueId(), permission);
        return override != null ? override : team.hasMemberPermission(permission);
    }

    /**
     * Sweeps invites, ally requests and neutral confirmations whose age has reached the configured
     * expiry. The settings are in seconds and turned into milliseconds; a zero or negative invite
     * expiry returns at once and so skips the ally and neutral sweeps as well, while a zero or
     * negative ally or neutral setting only skips its own sweep.
     */
    public void cleanupExpiredInvites() {
        long inviteExpiryMillis = plugin.getConfig().getLong("security.invite-expiry-seconds", 60L) * 1000L;
        if (inviteExpiryMillis <= 0L) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example with the default 60 s: an invite created at time t is removed by any sweep at or
        // after t + 60000 ms.
        pendingInvites.entrySet().removeIf(entry -> now - entry.getValue().getCreatedAt() >= inviteExpiryMillis);
        long allyExpiryMillis = plugin.getConfig().getLong("security.ally-request-expiry-seconds", 120L) * 1000L;
        if (allyExpiryMillis > 0L) {
            pendingAllyRequests.entrySet().removeIf(entry -> now - entry.getValue().getCreatedAt() >= allyExpiryMillis);
        }
        long neutralExpiryMillis = plugin.getConfig().getLong("security.ally-neutral-confirm-seconds", 20L) * 1000L;
        if (neutralExpiryMillis > 0L) {
            pendingNeutralConfirmations.entrySet().removeIf(entry -> now - entry.getValue() >= neutralExpiryMillis);
        }
    }

    /**
     * Checks run from cheapest to the cancellable pre-create event last, so listeners only see
     * requests that would otherwise succeed. The team is indexed and queued for saving before
     * TeamCreateEvent fires, so listeners can already find it by name or by member.
     */
    public void createTeam(Player player, String name) {
        if (getTeam(player.getUniqueId()) != null) {
            player.sendMessage(plugin.message("messages.already-in-team"));
            return;
        }
        String error = validateTeamName(name);
        if (error != null) {
            player.sendMessage(error);
            return;
        }
        if (teamsByName.containsKey(normalize(name))) {
            player.sendMessage(plugin.message("messages.team-exists"));
            return;
        }
        // A cancelled pre-create is reported with the generic no-permission message rather than a
        // reason of its own.
        if (!callCancellableEvent(new TeamPreCreateEvent(player, name))) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        Team team = new Team(name, player.getUniqueId());
        teamsByName.put(normalize(name), team);
        teamsByMember.put(player.getUniqueId(), team);
        saveTeamsAsync();
        callEvent(new TeamCreateEvent(player, team));
        player.sendMessage(plugin.format("messages.team-created", "%team%", name));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.0F);
        discord("Team Created", "**" + player.getName() + "** created team **" + name + "**.", 0x57F287);
    }

    /**
     * Only the owner, or a player with admin access, may rename. The name goes through the same
     * validation as creation, and the new normalized name must be free.
     */
    public void renameTeam(Player player, String newName) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        if (ownerCheckFailed(player, team, plugin.hasAdminAccess(player))) {
            return;
        }
        String error = validateTeamName(newName);
        if (error != null) {
            player.sendMessage(error);
            return;
        }
        String normalizedNewName = normalize(newName);
        if (teamsByName.containsKey(normalizedNewName)) {
            player.sendMessage(plugin.message("messages.team-exists"));
            return;
        }
        String oldName = team.getName();
        // An open chest is closed and saved under the old name first, which also frees its lock.
        closeTeamChestViewers(team);
        // Removed under the old normalized key. A case-only rename such as "reds" to "Reds" never
        // gets here, because the new normalized key is still taken by this same team and the check
        // above refuses it.
        teamsByName.remove(normalize(oldName));
        team.setName(newName);
        teamsByName.put(normalizedNewName, team);
        // Other teams store allies by display name, so each one listing the old name, matched
        // exactly as stored, has it swapped for the new one.
        for (Team other : teamsByName.values()) {
            if (other == team || !other.getAllies().contains(oldName)) {
                continue;
            }
            other.removeRelation(oldName);
            other.addAlly(newName);
        }
        // Pending ally requests are keyed and stored by name, so both their keys and their entries
        // are rebuilt for the new name.
        remapPendingAllyReferences(oldName, newName);
        saveTeamsAsync();
        String message = plugin.format("messages.team-renamed", "%old_team%", oldName, "%team%", newName);
        broadcastTeam(team, message);
        discord("Team Renamed", "**" + player.getName() + "** renamed **" + oldName + "** to **" + newName + "**.", 0x3498DB);
    }

    public void invitePlayer(Player inviter, Player target) {
        Team team = getTeam(inviter.getUniqueId());
        if (team == null) {
            inviter.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        // Requires the INVITE permission on the inviter's own team; invitePlayerToTeam itself
        // checks no permission, so admin paths can call it for any team.
        if (!hasTeamPermission(inviter, team, TeamPermission.INVITE, plugin.hasAdminAccess(inviter))) {
            sendPermissionDenied(inviter, TeamPermission.INVITE);
            return;
        }
        invitePlayerToTeam(inviter, target, team);
    }

    /**
     * Refuses a missing team, self-invites, targets already in a team and a full team. The size
     * check counts current members only; acceptInvite checks the size again when the invite is
     * used.
     */
    public void invitePlayerToTeam(Player inviter, Player target, Team team) {
        if (team == null) {
            inviter.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (inviter.getUniqueId().equals(target.getUniqueId())) {
            inviter.sendMessage(plugin.message("messages.cannot-invite-self"));
            return;
        }
        if (getTeam(target.getUniqueId()) != null) {
            inviter.sendMessage(plugin.message("messages.target-already-in-team"));
            return;
        }
        if (team.size() >= getMaxMembers()) {
            inviter.sendMessage(plugin.message("messages.team-full"));
            return;
        }
        // Replaces any earlier invite for the same target, and the timestamp starts the expiry
        // window swept by cleanupExpiredInvites.
        pendingInvites.put(target.getUniqueId(), new PendingInvite(team.getName(), inviter.getName(), System.currentTimeMillis()));
        inviter.sendMessage(plugin.format("messages.invite-sent", "%player%", target.getName(), "%team%", team.getName()));
        target.sendMessage(plugin.format("messages.invited", "%player%", inviter.getName(), "%team%", team.getName()));
        sendAcceptInvitePrompt(target, inviter.getName(), team.getName());
        discord("Team Invite", "**" + inviter.getName() + "** invited **" + target.getName() + "** to **" + team.getName() + "**.", 0xFEE75C);
    }

    /**
     * Sweeps expired invites first so an invite past its expiry is reported as missing. The invite
     * is removed before the team and size checks, so a full team or a cancelled join event uses it
     * up and the player needs a new invite.
     */
    public void acceptInvite(Player player) {
        cleanupExpiredInvites();
        if (getTeam(player.getUniqueId()) != null) {
            player.sendMessage(plugin.message("messages.already-in-team"));
            return;
        }
        PendingInvite invite = pendingInvites.remove(player.getUniqueId());
        if (invite == null) {
            player.sendMessage(plugin.message("messages.no-pending-invite"));
            return;
        }
        // Looked up by the name stored in the invite, so a team renamed or disbanded since the
        // invite is not found and the invite counts as expired.
        Team team = teamsByName.get(normalize(invite.getTeamName()));
        if (team == null) {
            player.sendMessage(plugin.message("messages.invite-expired"));
            return;
        }
        if (team.size() >= getMaxMembers()) {
            player.sendMessage(plugin.message("messages.team-full"));
            return;
        }
        if (!callCancellableEvent(new TeamMemberJoinEvent(player, team, TeamMemberJoinEvent.JoinReason.ACCEPT_INVITE))) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        // The Team and the member index are updated together so getTeam finds the new member at
        // once.
        team.addMember(player.getUniqueId());
        teamsByMember.put(player.getUniqueId(), team);
        saveTeamsAsync();
        broadcastTeam(team, plugin.format("messages.member-joined", "%player%", player.getName()));
        discord("Member Joined", "**" + player.getName() + "** joined **" + team.getName() + "**.", 0x57F287);
    }

    /**
     * Also sweeps first, so an expired invite gets the no-pending-invite message instead of a
     * denial.
     */
    public void denyInvite(Player player) {
        cleanupExpiredInvites();
        PendingInvite invite = pendingInvites.remove(player.getUniqueId());
        if (invite == null) {
            player.sendMessage(plugin.message("messages.no-pending-invite"));
            return;
        }
        player.sendMessage(plugin.format("messages.invite-denied", "%team%", invite.getTeamName()));
    }

    public void leaveTeam(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        // The owner is refused here; ownership has to move or the team be disbanded first.
        if (team.isOwner(player.getUniqueId())) {
            player.sendMessage(plugin.message("messages.owner-cannot-leave"));
            return;
        }
        // The leave event carries the member's UUID and the MEMBER_LEFT reason; a cancel leaves
        // membership unchanged.
        if (!callCancellableEvent(new TeamMemberLeaveEvent(player.getUniqueId(), team, TeamMemberLeaveEvent.LeaveReason.MEMBER_LEFT))) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        team.removeMember(player.getUniqueId());
        teamsByMember.remove(player.getUniqueId());
        saveTeamsAsync();
        broadcastTeam(team, plugin.format("messages.member-left", "%player%", player.getName()));
        discord("Member Left", "**" + player.getName() + "** left **" + team.getName() + "**.", 0xED4245);
    }

    public void kickMember(Player player, UUID targetId, String targetName) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        kickMemberFromTeam(player, team, targetId, targetName, plugin.hasAdminAccess(player));
    }

    /**
     * The target is checked first, so kicking the owner is refused even with admin override. Past
     * the target checks, only the owner or an admin override may kick; member permissions are not
     * consulted.
     */
    public void kickMemberFromTeam(Player player, Team team, UUID targetId, String targetName, boolean adminOverride) {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (team.isOwner(targetId)) {
            player.sendMessage(plugin.message("messages.cannot-kick-owner"));
            return;
        }
        if (!team.isMember(targetId) || team.isOwner(targetId)) {
            player.sendMessage(plugin.message("messages.cannot-kick"));
            return;
        }
        if (!adminOverride && !team.isOwner(player.getUniqueId())) {
            player.sendMessage(plugin.message("messages.no-member-permission"));
            return;
        }
        if (!callCancellableEvent(new TeamMemberLeaveEvent(targetId, team, TeamMemberLeaveEvent.LeaveReason.KICKED))) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        team.removeMember(targetId);
        teamsByMember.remove(targetId);
        saveTeamsAsync();
        broadcastTeam(team, plugin.format("messages.member-kicked", "%player%", targetName));
        // Told separately because broadcastTeam runs after the removal and no longer reaches the
        // kicked player.
        Player targetPlayer = Bukkit.getPlayer(targetId);
        if (targetPlayer != null) {
            targetPlayer.sendMessage(plugin.format("messages.you-were-kicked", "%team%", team.getName()));
        }
        discord("Member Kicked", "**" + targetName + "** was removed from **" + team.getName() + "** by **" + player.getName() + "**.", 0xED4245);
    }

    public void promoteMember(Player player, UUID targetId, String targetName) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        promoteMember(player, team, targetId, targetName, plugin.hasAdminAccess(player));
    }

    /**
     * ownerCheckFailed covers a missing team, a non-member caller and a non-owner caller, and
     * admin override skips the last two. The target must already be a member of the team.
     */
    public void promoteMember(Player player, Team team, UUID targetId, String targetName, boolean adminOverride) {
        if (ownerCheckFailed(player, team, adminOverride)) {
            return;
        }
        if (targetId.equals(team.getOwner())) {
            player.sendMessage(plugin.format("messages.player-already-owner", "%player%", targetName));
            return;
        }
        if (!team.isMember(targetId)) {
            player.sendMessage(plugin.message("messages.cannot-promote"));
            return;
        }
        team.setOwner(targetId);
        saveTeamsAsync();
        broadcastTeam(team, plugin.format("messages.owner-changed", "%player%", targetName));
        discord("Owner Changed", "**" + targetName + "** is now the owner of **" + team.getName() + "**.", 0x5865F2);
    }

    /**
     * Returns false without any message for a missing team, a non-member target or a target who
     * already owns the team; no cancellable event is fired on this path.
     */
    public boolean adminSetOwner(String actorName, Team team, UUID targetId, String targetName) {
        if (team == null || !team.isMember(targetId) || targetId.equals(team.getOwner())) {
            return false;
        }
        team.setOwner(targetId);
        saveTeamsAsync();
        broadcastTeam(team, plugin.format("messages.owner-changed", "%player%", targetName));
        discord("Owner Changed", "**" + actorName + "** transferred ownership of **" + team.getName() + "** to **" + targetName + "**.", 0x5865F2);
        return true;
    }

    /**
     * Sets a member's override with no permission check of its own and returns false for a missing
     * team or a non-member. The save is queued even when the override already had the requested
     * value and the loop did not run.
     */
    public boolean discordSetPlayerPermission(String actorName, Team team, UUID targetId, TeamPermission permission, Boolean value, String targetName) {
        if (team == null || !team.isMember(targetId)) {
            return false;
        }
        // Cycle the override until it matches the requested value (null means inherit).
        Boolean current = team.getPlayerPermissionOverride(targetId, permission);
        while ((value == null && current != null) || (value != null && !value.equals(current))) {
            // Example: value false and current null, so the override is cycled and reread until
            // getPlayerPermissionOverride returns false; the loop relies on the cycle reaching the
            // requested state.
            team.cyclePlayerPermissionOverride(targetId, permission);
            current = team.getPlayerPermissionOverride(targetId, permission);
        }
        saveTeamsAsync();
        String label = value == null ? "Inherit" : (value ? "Allowed" : "Denied");
        discord("Permission Override", "**" + actorName + "** set **" + permission.getTitle() + "** for **" + targetName + "** in **" + team.getName() + "** to **" + label + "**.", 0x5865F2);
        return true;
    }

    public void disbandTeam(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        disbandTeam(player, team, plugin.hasAdminAccess(player));
    }

    /**
     * ownerCheckFailed first, then a cancellable TeamDisbandEvent; a cancel leaves everything as
     * it was.
     */
    public void disbandTeam(Player player, Team team, boolean adminOverride) {
        if (ownerCheckFailed(player, team, adminOverride)) {
            return;
        }
        if (!callCancellableEvent(new TeamDisbandEvent(player, team))) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        // Unindexed before the relation loop below, so that loop visits only the other teams.
        teamsByName.remove(normalize(team.getName()));
        for (UUID memberId : new HashSet<>(team.getMembers())) {
            // Leave events here use callEvent, so listeners are told about each member but cannot
            // cancel their removal.
            callEvent(new TeamMemberLeaveEvent(memberId, team, TeamMemberLeaveEvent.LeaveReason.DISBANDED));
            teamsByMember.remove(memberId);
            Player memberPlayer = Bukkit.getPlayer(memberId);
            if (memberPlayer != null) {
                memberPlayer.sendMessage(plugin.format("messages.team-disbanded", "%team%", team.getName()));
            }
        }
        // Removes the disbanded team's name from every remaining team's relations, so no ally list
        // keeps the old name.
        for (Team other : teamsByName.values()) {
            other.removeRelation(team.getName());
        }
        saveTeamsAsync();
        discord("Team Disbanded", "**" + team.getName() + "** was disbanded by **" + player.getName() + "**.", 0xED4245);
    }

    /**
     * Only checks team membership; the chat delivery itself is left to plugin.sendTeamChat.
     */
    public void sendTeamMessage(Player player, String message) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        plugin.sendTeamChat(player, message);
    }

    public void sendAllyMessage(Player player, String message) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        plugin.sendAllyChat(player, message);
    }

    public void setHome(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        setHome(player, team.getName(), plugin.hasAdminAccess(player));
    }

    /**
     * Looks the team up by name so admins can set another team's home. The event can veto, and the
     * stored home is the player's current location together with their name.
     */
    public void setHome(Player player, String teamName, boolean adminOverride) {
        Team team = getTeamByName(teamName);
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (!hasTeamPermission(player, team, TeamPermission.SET_HOME, adminOverride)) {
            sendPermissionDenied(player, TeamPermission.SET_HOME);
            return;
        }
        if (!callCancellableEvent(new TeamHomeSetEvent(player, team, player.getLocation()))) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        team.setHome(player.getLocation(), player.getName());
        saveTeamsAsync();
        player.sendMessage(plugin.format("messages.home-set-team", "%team%", team.getName()));
        discord("Home Updated", "**" + player.getName() + "** updated the home for **" + team.getName() + "**.", 0x3498DB);
    }

    public void teleportHome(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        teleportHome(player, team.getName(), plugin.hasAdminAccess(player));
    }

    /**
     * Home access for a team other than the player's own comes from either of two routes: a mutual
     * alliance with a target that has ally home access on, or the USE_HOME permission, which admin
     * override always satisfies.
     */
    public void teleportHome(Player player, String teamName, boolean adminOverride) {
        if (!canUseFeature(player, "itzzteam.use.teamhome", adminOverride)) {
            return;
        }
        Team targetTeam = getTeamByName(teamName);
        if (targetTeam == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        Team ownTeam = getTeam(player.getUniqueId());
        // Example: Reds lists Blues, Blues lists Reds and Blues has ally home access on, so a Reds
        // member may use the Blues home without USE_HOME on Blues; if Blues does not list Reds,
        // the alliance route fails.
        boolean allyAccess = !adminOverride
                && ownTeam != null
                && !ownTeam.equals(targetTeam)
                && ownTeam.alliesView().contains(targetTeam.getName())
                && targetTeam.alliesView().contains(ownTeam.getName())
                && targetTeam.isAllyHomeAccessEnabled();
        // Without ally access, the normal team permission decides, which denies outsiders because
        // hasTeamPermission refuses non-members.
        if (!allyAccess && !hasTeamPermission(player, targetTeam, TeamPermission.USE_HOME, adminOverride)) {
            sendPermissionDenied(player, TeamPermission.USE_HOME);
            return;
        }
        Location home = targetTeam.getHome();
        if (home == null) {
            player.sendMessage(plugin.message("messages.no-home"));
            return;
        }
        // Uses the regular home delay path; teleportAllyHome passes true for the ally delay.
        startHomeTeleport(player, targetTeam, home);
    }

    /**
     * Unlike teleportHome, the caller must be in a team, and the alliance must be listed on both
     * sides; admin override skips both the alliance check and the target's home access toggle.
     */
    public void teleportAllyHome(Player player, String teamName, boolean adminOverride) {
        if (!canUseFeature(player, "itzzteam.use.teamallyhome", adminOverride)) {
            return;
        }
        Team ownTeam = getTeam(player.getUniqueId());
        Team targetTeam = getTeamByName(teamName);
        if (ownTeam == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        if (targetTeam == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (!adminOverride && (!ownTeam.alliesView().contains(targetTeam.getName()) || !targetTeam.alliesView().contains(ownTeam.getName()))) {
            player.sendMessage(plugin.message("messages.not-allied"));
            return;
        }
        // The ally decides with its home access toggle, as in teleportHome.
        if (!adminOverride && !targetTeam.isAllyHomeAccessEnabled()) {
            player.sendMessage(plugin.message("messages.no-team-access"));
            return;
        }
        if (targetTeam.getHome() == null) {
            player.sendMessage(plugin.message("messages.ally-no-home"));
            return;
        }
        startHomeTeleport(player, targetTeam, targetTeam.getHome(), true);
    }

    public void toggleFriendlyFire(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        toggleFriendlyFire(player, team.getName(), plugin.hasAdminAccess(player));
    }

    /**
     * Needs MANAGE_FRIENDLY_FIRE on the named team; admin override grants it through
     * hasTeamPermission.
     */
    public void toggleFriendlyFire(Player player, String teamName, boolean adminOverride) {
        Team team = getTeamByName(teamName);
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (!hasTeamPermission(player, team, TeamPermission.MANAGE_FRIENDLY_FIRE, adminOverride)) {
            sendPermissionDenied(player, TeamPermission.MANAGE_FRIENDLY_FIRE);
            return;
        }
        team.setFriendlyFire(!team.isFriendlyFire());
        saveTeamsAsync();
        // Built straight from config with the prefix and a %state% swap, then broadcast to every
        // online member rather than only the player who toggled.
        String message = plugin.color(plugin.getConfig().getString("messages.prefix", "&#00FFDD&lTeam &7» ") + plugin.getConfig().getString("messages.team-pvp-toggled", "&7TEAM PVP is now %state%&7 for your team.").replace("%state%", team.isFriendlyFire() ? "&#00ffddon" : "&#00ffddoff"));
        broadcastTeam(team, message);
        discord("Team PVP", "**" + player.getName() + "** set TEAM PVP for **" + team.getName() + "** to **" + (team.isFriendlyFire() ? "ENABLED" : "DISABLED") + "**.", 0x9B59B6);
    }

    /**
     * Guarded by canManageAllies instead of a dedicated permission, and only the toggling player
     * is told. canDamage needs both allied teams to have this on before allies can hurt each
     * other.
     */
    public void toggleAllyPvp(Player player, Team team, boolean adminOverride) {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (!canManageAllies(player, team, adminOverride)) {
            player.sendMessage(plugin.message("messages.no-member-permission"));
            return;
        }
        team.setAllyPvpEnabled(!team.isAllyPvpEnabled());
        saveTeamsAsync();
        String state = team.isAllyPvpEnabled() ? "&#00ffddon" : "&#00ffddoff";
        player.sendMessage(plugin.color(plugin.getConfig().getString("messages.prefix", "&#00FFDD&lTeam &7» ") + plugin.getConfig().getString("messages.ally-pvp-toggled", "&7ALLY PVP is now %state%&7 for your team.").replace("%state%", state)));
        discord("Ally PVP", "**" + player.getName() + "** set ALLY PVP for **" + team.getName() + "** to **" + (team.isAllyPvpEnabled() ? "ENABLED" : "DISABLED") + "**.", 0x5865F2);
    }

    /**
     * Decides whether allied teams may use this team's home in teleportHome and teleportAllyHome;
     * it has no effect on this team's own members.
     */
    public void toggleAllyHomeAccess(Player player, Team team, boolean adminOverride) {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (!canManageAllies(player, team, adminOverride)) {
            player.sendMessage(plugin.message("messages.no-member-permission"));
            return;
        }
        team.setAllyHomeAccessEnabled(!team.isAllyHomeAccessEnabled());
        saveTeamsAsync();
        String state = team.isAllyHomeAccessEnabled() ? "&#00ffddon" : "&#00ffddoff";
        player.sendMessage(plugin.color(plugin.getConfig().getString("messages.prefix", "&#00FFDD&lTeam &7» ") + plugin.getConfig().getString("messages.ally-home-access-toggled", "&7ALLY HOME ACCESS is now %state%&7 for your team.").replace("%state%", state)));
    }

    /**
     * Paid from the team bank, not the player's balance, though the economy must still be enabled.
     * A price of -1 from getNextAllySlotPrice means no more slots can be bought. The slot is added
     * only after removeFromBank reports success, and the transaction records the balance left
     * after the purchase.
     */
    public void purchaseAllySlot(Player player, Team team, boolean adminOverride) throws IOException {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (!canManageAllySlots(player, team, adminOverride)) {
            player.sendMessage(plugin.message("messages.no-member-permission"));
            return;
        }
        double price = getNextAllySlotPrice(team);
        if (price < 0.0) {
            player.sendMessage(prefixedMessage("messages.ally-slot-maxed", "&cYour team already bought the maximum ally slots."));
            return;
        }
        if (!economyHook.isEnabled()) {
            player.sendMessage(plugin.message("messages.bank-disabled"));
            return;
        }
        if (!team.removeFromBank(price)) {
            player.sendMessage(plugin.message("messages.not-enough-bank"));
            return;
        }
        team.addPurchasedAllySlot();
        recordBankTransaction(team, player.getName(), "ALLY_SLOT_UPGRADE", price);
        saveTeamsAsync();
        // getMaxAllies already includes the slot added above, so the message shows the new limit.
        player.sendMessage(prefixedFormat("messages.ally-slot-purchased", "&aBought an ally slot upgrade for &e%price%&a. New ally limit: &f%slots%", "%price%", economyHook.format(price), "%slots%", String.valueOf(getMaxAllies(team))));
        broadcastTeam(team, prefixedFormat("messages.ally-slot-purchased-broadcast", "&e%player% &abought an ally slot upgrade for &e%price%&a. New ally limit: &f%slots%", "%player%", player.getName(), "%price%", economyHook.format(price), "%slots%", String.valueOf(getMaxAllies(team))));
        discord("Ally Slot Upgrade", "**" + player.getName() + "** purchased an ally slot upgrade for **" + team.getName() + "** for **" + economyHook.format(price) + "**.", 0x57F287);
    }

    /**
     * Any relation word other than "ally", compared ignoring case, starts the neutral-confirmation
     * path; for example "neutral" and "enemy" both ask to remove an alliance.
     */
    public void setRelation(Player player, String teamName, String relation) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        if (!canManageAllies(player, team, plugin.hasAdminAccess(player))) {
            player.sendMessage(plugin.message("messages.no-member-permission"));
            return;
        }
        Team target = getTeamByName(teamName);
        if (target == null || target.equals(team)) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        switch (relation.toLowerCase(Locale.ENGLISH)) {
            case "ally":
                requestAlly(player, team, target);
                break;
            default:
                requestNeutralConfirmation(player, team, target);
                break;
        }
    }

    public void openMainMenu(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        // Opens the non-admin view of the main menu for the player's own team.
        player.openInventory(menuFactory.createMainMenu(team, false));
    }

    public void openAllyMenu(Player player, Team team, boolean adminOverride) {
        openAllyMenu(player, team, adminOverride, 0);
    }

    public void openAllyMenu(Player player, Team team, boolean adminOverride, int page) {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (!canAccessTeam(player, team, adminOverride)) {
            player.sendMessage(plugin.message("messages.no-team-access"));
            return;
        }
        // Incoming and outgoing requests are computed fresh on each open, so the menu reflects
        // requests swept or answered since the last view.
        player.openInventory(menuFactory.createAllyMenu(team, getIncomingAllyRequests(team), getOutgoingAllyRequests(team), adminOverride, page));
    }

    public void openAllyTeamMenu(Player player, Team team, String targetName, boolean adminOverride) {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        Team target = getTeamByName(targetName);
        // Non-admins may only open teams on their own team's ally list, and an unknown or
        // non-allied name gets the same team-missing message.
        if (target == null || (!adminOverride && !team.alliesView().contains(target.getName()))) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        player.openInventory(menuFactory.createAllyTeamMenu(team, target, adminOverride));
    }

    public void openAllySlotConfirmMenu(Player player, Team team, boolean adminOverride) {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        player.openInventory(menuFactory.createAllySlotConfirmMenu(team, adminOverride));
    }

    public void openNeutralConfirmMenu(Player player, Team team, String targetName, boolean adminOverride) {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        player.openInventory(menuFactory.createNeutralConfirmMenu(team, targetName, adminOverride));
    }

    /**
     * Matches on the normalized target name and sorts oldest first; a null team yields an empty
     * list.
     */
    public List<PendingAllyRequest> getIncomingAllyRequests(Team team) {
        if (team == null) {
            return List.of();
        }
        String normalizedName = normalize(team.getName());
        return pendingAllyRequests.values().stream()
                .filter(request -> normalize(request.getToTeamName()).equals(normalizedName))
                .sorted(Comparator.comparingLong(PendingAllyRequest::getCreatedAt))
                .toList();
    }

    /**
     * Same as the incoming list but matched on the sending team's name.
     */
    public List<PendingAllyRequest> getOutgoingAllyRequests(Team team) {
        if (team == null) {
            return List.of();
        }
        String normalizedName = normalize(team.getName());
        return pendingAllyRequests.values().stream()
                .filter(request -> normalize(request.getFromTeamName()).equals(normalizedName))
                .sorted(Comparator.comparingLong(PendingAllyRequest::getCreatedAt))
                .toList();
    }

    /**
     * Counts members whose UUID resolves to an online player; a null team counts as zero.
     */
    public int getOnlineMembers(Team team) {
        if (team == null) {
            return 0;
        }
        int count = 0;
        for (UUID memberId : team.memberView()) {
            if (Bukkit.getPlayer(memberId) != null) {
                count++;
            }
        }
        return count;
    }

    public void acceptAllyRequest(Player player, String fromTeamName) {
        // Swept first, as acceptInvite does, so a request past its expiry is not accepted.
        cleanupExpiredInvites();
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        if (!canManageAllies(player, team, plugin.hasAdminAccess(player))) {
            player.sendMessage(plugin.message("messages.no-member-permission"));
            return;
        }
        // Removed before the alliance checks, so a refusal, for example either side at its ally
        // limit, discards the request and it has to be sent again.
        PendingAllyRequest request = pendingAllyRequests.remove(allyRequestKey(fromTeamName, team.getName()));
        if (request == null) {
            player.sendMessage(plugin.message("messages.no-pending-ally-request"));
            return;
        }
        Team fromTeam = getTeamByName(request.getFromTeamName());
        if (fromTeam == null) {
            player.sendMessage(plugin.message("messages.ally-request-expired"));
            return;
        }
        // quiet only hides the null-team message; the already-allied and limit refusals still
        // reach the player.
        if (!canCreateAlliance(fromTeam, team, player, true)) {
            return;
        }
        // Both sides get the ally entry so the alliance is mutual, which teleportHome and
        // teleportAllyHome require.
        fromTeam.addAlly(team.getName());
        team.addAlly(fromTeam.getName());
        saveTeamsAsync();
        player.sendMessage(plugin.format("messages.ally-request-accepted", "%team%", fromTeam.getName()));
        broadcastTeam(fromTeam, plugin.format("messages.ally-created-broadcast", "%team%", team.getName()));
        broadcastTeam(team, plugin.format("messages.ally-created-broadcast", "%team%", fromTeam.getName()));
        discord("Alliance Accepted", "**" + team.getName() + "** accepted an ally request from **" + fromTeam.getName() + "**.", 0x57F287);
    }

    /**
     * Runs no expiry sweep, so a request that has expired but not yet been swept can still be
     * denied; denying simply discards it. The message echoes the team name as typed.
     */
    public void denyAllyRequest(Player player, String fromTeamName) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        if (!canManageAllies(player, team, plugin.hasAdminAccess(player))) {
            player.sendMessage(plugin.message("messages.no-member-permission"));
            return;
        }
        PendingAllyRequest request = pendingAllyRequests.remove(allyRequestKey(fromTeamName, team.getName()));
        if (request == null) {
            player.sendMessage(plugin.message("messages.no-pending-ally-request"));
            return;
        }
        player.sendMessage(plugin.format("messages.ally-request-denied", "%team%", fromTeamName));
        discord("Alliance Denied", "**" + team.getName() + "** denied an ally request from **" + fromTeamName + "**.", 0xED4245);
    }

    /**
     * The key runs from this team to the target, the reverse of accept and deny. The cooldown
     * entry stays, so a fresh request to the same team still waits out the cooldown.
     */
    public void cancelOutgoingAllyRequest(Player player, String targetTeamName) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        if (!canManageAllies(player, team, plugin.hasAdminAccess(player))) {
            player.sendMessage(plugin.message("messages.no-member-permission"));
            return;
        }
        PendingAllyRequest request = pendingAllyRequests.remove(allyRequestKey(team.getName(), targetTeamName));
        if (request == null) {
            player.sendMessage(plugin.message("messages.no-outgoing-ally-request"));
            return;
        }
        player.sendMessage(plugin.format("messages.ally-request-cancelled", "%team%", targetTeamName));
    }

    /**
     * Expiry is checked here as well because no sweep may have run since the prompt. Example with
     * the default 20 s: confirming 25 s after the prompt is refused and the removal must be asked
     * for again. A zero or negative setting means the confirmation does not expire here.
     */
    public void confirmNeutralRelation(Player player, String teamName) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        if (!canManageAllies(player, team, plugin.hasAdminAccess(player))) {
            player.sendMessage(plugin.message("messages.no-member-permission"));
            return;
        }
        Team target = getTeamByName(teamName);
        if (target == null || target.equals(team)) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        String key = neutralConfirmationKey(player.getUniqueId(), target.getName());
        Long requestedAt = pendingNeutralConfirmations.get(key);
        long expiryMillis = plugin.getConfig().getLong("security.ally-neutral-confirm-seconds", 20L) * 1000L;
        if (requestedAt == null || (expiryMillis > 0L && System.currentTimeMillis() - requestedAt >= expiryMillis)) {
            pendingNeutralConfirmations.remove(key);
            player.sendMessage(plugin.message("messages.neutral-confirm-expired"));
            return;
        }
        pendingNeutralConfirmations.remove(key);
        clearAlliance(player, team, target);
    }

    /**
     * Has no permission checks of its own; callers decide. Relations are removed on both sides and
     * both teams are told.
     */
    public void clearAlliance(Player player, Team team, Team other) {
        team.removeRelation(other.getName());
        other.removeRelation(team.getName());
        saveTeamsAsync();
        player.sendMessage(plugin.format("messages.neutral-cleared", "%team%", other.getName()));
        broadcastTeam(team, plugin.format("messages.neutral-cleared-broadcast", "%team%", other.getName()));
        broadcastTeam(other, plugin.format("messages.neutral-cleared-broadcast", "%team%", team.getName()));
        discord("Neutral", "**" + team.getName() + "** cleared relations with **" + other.getName() + "**.", 0xFEE75C);
    }

    /**
     * Removes whatever is stored and sends the cancelled message even when nothing was pending.
     */
    public void cancelNeutralConfirmation(Player player, String teamName) {
        pendingNeutralConfirmations.remove(neutralConfirmationKey(player.getUniqueId(), teamName));
        player.sendMessage(plugin.format("messages.neutral-cancelled", "%team%", teamName));
    }

    public void openAdminMenu(Player player, String teamName) {
        Team team = getTeamByName(teamName);
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        player.openInventory(menuFactory.createMainMenu(team, true));
    }

    public void openAdminBankLeaderboard(Player player, int page) {
        openAdminBankLeaderboard(player, page, "bank");
    }

    public void openAdminBankLeaderboard(Player player, int page, String sortOrder) {
        if (!plugin.hasAdminAccess(player)) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        // The viewer's own team, which may be null, is passed so the leaderboard can mark it.
        player.openInventory(menuFactory.createAdminBankLeaderboard(getTeams(), getTeam(player.getUniqueId()), page, sortOrder));
    }

    public void openAdminBankDetail(Player player, String teamName, int page) {
        openAdminBankDetail(player, teamName, page, "bank");
    }

    /**
     * Computes the team's 1-based rank under the same sort as the leaderboard. Example with the
     * default order and balances Blues 900, Reds 500, Ashes 500: Blues ranks 1, then Ashes 2 and
     * Reds 3 because equal balances sort by name ignoring case.
     */
    public void openAdminBankDetail(Player player, String teamName, int page, String sortOrder) {
        if (!plugin.hasAdminAccess(player)) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        Team team = getTeamByName(teamName);
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        List<Team> ranked = new ArrayList<>(getTeams());
        // A null or unknown sort order ranks by balance descending; only "asc" ranks ascending.
        Comparator<Team> comparator = switch (sortOrder == null ? "bank" : sortOrder.toLowerCase(Locale.ENGLISH)) {
            case "asc" -> Comparator.comparingDouble(Team::getBankBalance).thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
            default -> Comparator.comparingDouble(Team::getBankBalance).reversed().thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER);
        };
        ranked.sort(comparator);
        int rank = 1;
        for (Team candidate : ranked) {
            if (candidate.getName().equalsIgnoreCase(team.getName())) {
                break;
            }
            rank++;
        }
        player.openInventory(menuFactory.createAdminBankDetail(team, rank, page, sortOrder));
    }

    public void openTeamListMenu(Player player, int page) {
        openTeamListMenu(player, page, "bank");
    }

    public void openTeamListMenu(Player player, int page, String sortOrder) {
        // Opens for any player; the list itself carries no permission check here.
        player.openInventory(menuFactory.createTeamListMenu(getTeams(), page, sortOrder));
    }

    public void openHomeMenu(Player player, Team team, boolean adminOverride) {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (!canAccessTeam(player, team, adminOverride)) {
            player.sendMessage(plugin.message("messages.no-team-access"));
            return;
        }
        player.openInventory(menuFactory.createHomeMenu(team, adminOverride));
    }

    public void openPermissionsMenu(Player player, Team team, boolean adminOverride) {
        // canManagePermissions returns false for a null team, so a missing team also gets the
        // permission-denied message.
        if (!canManagePermissions(player, team, adminOverride)) {
            sendPermissionDenied(player, TeamPermission.MANAGE_PERMISSIONS);
            return;
        }
        player.openInventory(menuFactory.createPermissionsMenu(team, adminOverride));
    }

    public void openLeaveConfirmMenu(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        // Owners are refused here as in leaveTeam, before any confirmation is shown.
        if (team.isOwner(player.getUniqueId())) {
            player.sendMessage(plugin.message("messages.owner-cannot-leave"));
            return;
        }
        player.openInventory(menuFactory.createLeaveConfirmMenu(team));
    }

    public void openDisbandConfirmMenu(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        // The owner or any player with admin access may open it; disbandTeam checks again when the
        // choice is made.
        if (!team.isOwner(player.getUniqueId()) && !plugin.hasAdminAccess(player)) {
            player.sendMessage(plugin.message("messages.no-member-permission"));
            return;
        }
        player.openInventory(menuFactory.createDisbandConfirmMenu(team));
    }

    public void toggleMemberPermission(Player player, Team team, TeamPermission permission, boolean adminOverride) {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (!canManagePermissions(player, team, adminOverride)) {
            sendPermissionDenied(player, TeamPermission.MANAGE_PERMISSIONS);
            return;
        }
        // Flips the team-wide default, which applies to every member without a personal override
        // for this permission.
        team.toggleMemberPermission(permission);
        saveTeamsAsync();
        String message = plugin.color(plugin.getConfig().getString("messages.prefix", "&#00FFDD&lTeam &7» ") + plugin.getConfig().getString("messages.permission-toggled", "&7%permission% &7is now %state%&7 for team members.").replace("%permission%", permission.getTitle()).replace("%state%", team.hasMemberPermission(permission) ? "&#00ffddon" : "&#00ffddoff"));
        player.sendMessage(message);
    }

    /**
     * Either bank permission opens the menu, and a denial names the deposit permission.
     * hasTeamPermission returns false for a null team, so a missing team is refused here as well.
     */
    public void openBankMenu(Player player, Team team, boolean adminOverride) {
        if (!canUseFeature(player, "itzzteam.use.bank", adminOverride)) {
            return;
        }
        boolean allowed = hasTeamPermission(player, team, TeamPermission.BANK_DEPOSIT, adminOverride)
                || hasTeamPermission(player, team, TeamPermission.BANK_WITHDRAW, adminOverride);
        if (!allowed) {
            sendPermissionDenied(player, TeamPermission.BANK_DEPOSIT);
            return;
        }
        if (!economyHook.isEnabled()) {
            player.sendMessage(plugin.message("messages.bank-disabled"));
            return;
        }
        player.openInventory(menuFactory.createBankMenu(team, player, adminOverride));
    }

    public void openOwnBankMenu(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        openBankMenu(player, team, false);
    }

    /**
     * Uses the same either-permission rule as openBankMenu but checks neither the feature node nor
     * the economy.
     */
    public void openBankHistoryMenu(Player player, Team team, int page, boolean adminOverride) {
        boolean allowed = hasTeamPermission(player, team, TeamPermission.BANK_DEPOSIT, adminOverride)
                || hasTeamPermission(player, team, TeamPermission.BANK_WITHDRAW, adminOverride);
        if (!allowed) {
            sendPermissionDenied(player, TeamPermission.BANK_DEPOSIT);
            return;
        }
        player.openInventory(menuFactory.createBankHistoryMenu(team, page));
    }

    /**
     * Admin access is checked before the team, so non-admins never learn whether the team exists.
     */
    public void openChestBackupMenu(Player player, Team team, int page) {
        if (!plugin.hasAdminAccess(player)) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        player.openInventory(menuFactory.createChestBackupMenu(team, page));
    }

    public void openChestBackupPreview(Player player, Team team, int page, int backupIndex) {
        if (!plugin.hasAdminAccess(player)) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        // The backup index is resolved by the backup manager; null means no backup with that index
        // for this team.
        var details = plugin.getChestBackupManager().getBackupDetails(team.getName(), backupIndex);
        if (details == null) {
            player.sendMessage(plugin.color("&7No chest backup exists with that index."));
            return;
        }
        player.openInventory(menuFactory.createChestBackupPreviewMenu(team, page, details));
    }

    public void openChestBackupRestoreConfirm(Player player, Team team, int page, int backupIndex) {
        if (!plugin.hasAdminAccess(player)) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        var details = plugin.getChestBackupManager().getBackupDetails(team.getName(), backupIndex);
        if (details == null) {
            player.sendMessage(plugin.color("&7No chest backup exists with that index."));
            return;
        }
        player.openInventory(menuFactory.createChestBackupConfirmMenu(team, page, details));
    }

    /**
     * Admin-only. One free slot is required first, so the single shulker added below fits. Returns
     * false, after messaging, for every refusal.
     */
    public boolean exportChestBackupToShulker(Player player, Team team, int backupIndex) {
        if (!plugin.hasAdminAccess(player)) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return false;
        }
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return false;
        }
        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(plugin.color("&7You need &f1 &7empty inventory slot to export this backup."));
            return false;
        }
        var details = plugin.getChestBackupManager().getBackupDetails(team.getName(), backupIndex);
        if (details == null) {
            player.sendMessage(plugin.color("&7No chest backup exists with that index."));
            return false;
        }
        // Null when the item's meta is not a block-state meta, in which case nothing is added to
        // the inventory.
        ItemStack shulker = createBackupShulker(team, details);
        if (shulker == null) {
            player.sendMessage(plugin.color("&7That backup could not be exported right now."));
            return false;
        }
        player.getInventory().addItem(shulker);
        player.sendMessage(plugin.color("&#00ffddExported chest backup &f#" + backupIndex + " &#00ffddinto a shulker box."));
        return true;
    }

    /**
     * Permission is checked when the prompt opens and again by depositToBank or withdrawFromBank
     * when the amount arrives. The inventory is closed so the player can type in chat, and the
     * prompt keeps the team name rather than the Team.
     */
    public void promptBankAmount(Player player, Team team, boolean withdraw, boolean adminOverride) {
        if (!canUseFeature(player, "itzzteam.use.bank", adminOverride)) {
            return;
        }
        TeamPermission permission = withdraw ? TeamPermission.BANK_WITHDRAW : TeamPermission.BANK_DEPOSIT;
        if (!hasTeamPermission(player, team, permission, adminOverride)) {
            sendPermissionDenied(player, permission);
            return;
        }
        pendingBankPrompts.put(player.getUniqueId(), new BankPrompt(team.getName(), withdraw));
        player.closeInventory();
        player.sendMessage(plugin.message(withdraw ? "messages.bank-custom-withdraw-prompt" : "messages.bank-custom-deposit-prompt"));
    }

    public boolean hasPendingBankPrompt(UUID playerId) {
        return pendingBankPrompts.containsKey(playerId);
    }

    public void cancelPendingBankPrompt(UUID playerId) {
        pendingBankPrompts.remove(playerId);
    }

    public void handleBankPrompt(Player player, String input) {
        // Removed first, so the prompt answers only this one chat line whatever the outcome.
        BankPrompt prompt = pendingBankPrompts.remove(player.getUniqueId());
        if (prompt == null) {
            return;
        }
        // The word cancel, in any case, ends the prompt and reopens the bank menu if the team
        // still exists.
        if (input.equalsIgnoreCase("cancel")) {
            player.sendMessage(plugin.message("messages.bank-custom-cancelled"));
            Team promptTeam = getTeamByName(prompt.getTeamName());
            if (promptTeam != null) {
                openBankMenu(player, promptTeam, plugin.hasAdminAccess(player));
            }
            return;
        }
        double amount;
        try {
            // A NumberFormatException from the parser reports an invalid amount and reopens the
            // bank menu without moving money.
            amount = parseAmountInput(input);
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.message("messages.invalid-amount"));
            Team promptTeam = getTeamByName(prompt.getTeamName());
            if (promptTeam != null) {
                openBankMenu(player, promptTeam, plugin.hasAdminAccess(player));
            }
            return;
        }
        // Looked up again by name because the team may have been renamed or disbanded while the
        // player was typing.
        Team team = getTeamByName(prompt.getTeamName());
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        try {
            if (prompt.isWithdraw()) {
                withdrawFromBank(player, team, amount, plugin.hasAdminAccess(player));
            } else {
                depositToBank(player, team, amount, plugin.hasAdminAccess(player));
            }
        } catch (IOException e) {
            player.sendMessage(plugin.message("messages.storage-error"));
            plugin.getLogger().severe("Failed to process custom bank amount: " + e.getMessage());
        }
        // Looked up once more after the transaction so the reopened menu shows the updated
        // balance.
        Team refreshedTeam = getTeamByName(prompt.getTeamName());
        if (refreshedTeam != null) {
            openBankMenu(player, refreshedTeam, plugin.hasAdminAccess(player));
        }
    }

    /**
     * Only one player may have a team's chest open at a time; a second player gets the busy
     * message until the lock is released.
     */
    public void openTeamEnderChest(Player player, Team team, boolean adminOverride) {
        if (!canUseFeature(player, "itzzteam.use.enderchest", adminOverride)) {
            return;
        }
        if (!hasTeamPermission(player, team, TeamPermission.ENDER_CHEST, adminOverride)) {
            sendPermissionDenied(player, TeamPermission.ENDER_CHEST);
            return;
        }
        String key = normalize(team.getName());
        if (openTeamChests.contains(key)) {
            player.sendMessage(plugin.message("messages.team-chest-busy"));
            return;
        }
        // The holder carries the team name so closeTeamChestViewers and the inventory handlers can
        // tell which team a view belongs to.
        Inventory inventory = Bukkit.createInventory(
                new TeamChestHolder(team.getName()),
                27,
                plugin.configText("gui", "titles.enderchest-menu", "&lTeam | EnderChest")
        );
        // The lock and the at-open snapshot are both set before the view opens; saveChestContents
        // releases both.
        inventory.setContents(team.getEnderChestContents());
        openTeamChests.add(key);
        chestContentsAtOpen.put(key, team.getEnderChestContents());
        player.openInventory(inventory);
    }

    public void openOwnEnderChest(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        openTeamEnderChest(player, team, false);
    }

    public void saveChestContents(String teamName, ItemStack[] contents) {
        Team team = getTeamByName(teamName);
        // Released first, whether or not the team still exists, so a disbanded team's chest lock
        // does not linger.
        openTeamChests.remove(normalize(teamName));
        // Compared with the contents at open, since each click has already copied its change into
        // the team (refreshChestContents).
        ItemStack[] before = chestContentsAtOpen.remove(normalize(teamName));
        // Without a recorded snapshot the team's current contents stand in as the before state.
        if (before == null && team != null) {
            before = team.getEnderChestContents();
        }
        // Arrays.equals compares slot by slot with ItemStack.equals, so an unchanged chest makes
        // no backup and no save; a change writes one backup of the old contents and one of the
        // new.
        if (team != null && !Arrays.equals(before, contents)) {
            backupChestSnapshot(team, before, "before-close-save");
            team.setEnderChestContents(contents);
            backupChestSnapshot(team, contents, "after-close-save");
            saveTeamsAsync();
        }
    }

    /**
     * Closes the team chest for whoever has it open; the close saves their contents through
     * saveChestContents and releases the lock.
     */
    private void closeTeamChestViewers(Team team) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getOpenInventory().getTopInventory().getHolder() instanceof TeamChestHolder holder
                    && normalize(holder.getTeamName()).equals(normalize(team.getName()))) {
                viewer.closeInventory();
            }
        }
    }

    /**
     * Copies the live contents into the team on each change and queues a save; backups are made
     * only when the chest is closed.
     */
    public void refreshChestContents(String teamName, ItemStack[] contents) {
        Team team = getTeamByName(teamName);
        if (team != null) {
            team.setEnderChestContents(contents);
            saveTeamsAsync();
        }
    }

    public void depositToBank(Player player, double amount) throws IOException {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        depositToBank(player, team, amount, plugin.hasAdminAccess(player));
    }

    /**
     * Checks run in this order: feature node, BANK_DEPOSIT, economy enabled, a finite positive
     * amount, then the cancellable event. Example: balance 100 and a deposit of 50 give the event
     * 100 as before and 150 as after; the player is charged first, and the bank is credited only
     * if withdrawPlayer succeeded.
     */
    public void depositToBank(Player player, Team team, double amount, boolean adminOverride) throws IOException {
        if (!canUseFeature(player, "itzzteam.use.bank", adminOverride)) {
            return;
        }
        if (!hasTeamPermission(player, team, TeamPermission.BANK_DEPOSIT, adminOverride)) {
            sendPermissionDenied(player, TeamPermission.BANK_DEPOSIT);
            return;
        }
        if (!economyHook.isEnabled()) {
            player.sendMessage(plugin.message("messages.bank-disabled"));
            return;
        }
        if (!Double.isFinite(amount) || amount <= 0.0) {
            player.sendMessage(plugin.message("messages.invalid-amount"));
            return;
        }
        if (!callCancellableEvent(new TeamBankDepositEvent(player, team, amount, team.getBankBalance(), team.getBankBalance() + amount))) {
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        if (!economyHook.has(player, amount) || !economyHook.withdrawPlayer(player, amount)) {
            player.sendMessage(plugin.message("messages.not-enough-money"));
            return;
        }
        team.addToBank(amount);
        recordBankTransaction(team, player.getName(), "DEPOSIT", amount);
        saveTeamsAsync();
        broadcastTeam(team, plugin.format("messages.bank-deposit", "%player%", player.getName(), "%amount%", economyHook.format(amount)));
        discord("Bank Deposit", "**" + player.getName() + "** deposited **" + economyHook.format(amount) + "** into **" + team.getName() + "**.", 0x57F287);
    }

    public void withdrawFromBank(Player player, double amount) throws IOException {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
            return;
        }
        withdrawFromBank(player, team, amount, plugin.hasAdminAccess(player));
    }

    /**
     * The bank is debited before the event so the event sees real balances, for example 200 before
     * and 150 after a withdrawal of 50. A cancelled event or a failed payout puts the amount back,
     * and in those cases nothing is recorded or saved.
     */
    public void withdrawFromBank(Player player, Team team, double amount, boolean adminOverride) throws IOException {
        if (!canUseFeature(player, "itzzteam.use.bank", adminOverride)) {
            return;
        }
        if (!hasTeamPermission(player, team, TeamPermission.BANK_WITHDRAW, adminOverride)) {
            sendPermissionDenied(player, TeamPermission.BANK_WITHDRAW);
            return;
        }
        if (!economyHook.isEnabled()) {
            player.sendMessage(plugin.message("messages.bank-disabled"));
            return;
        }
        if (!Double.isFinite(amount) || amount <= 0.0) {
            player.sendMessage(plugin.message("messages.invalid-amount"));
            return;
        }
        if (!team.removeFromBank(amount)) {
            player.sendMessage(plugin.message("messages.not-enough-bank"));
            return;
        }
        if (!callCancellableEvent(new TeamBankWithdrawEvent(player, team, amount, team.getBankBalance() + amount, team.getBankBalance()))) {
            team.addToBank(amount);
            player.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        if (!economyHook.depositPlayer(player, amount)) {
            team.addToBank(amount);
            player.sendMessage(plugin.message("messages.bank-transfer-failed"));
            return;
        }
        recordBankTransaction(team, player.getName(), "WITHDRAW", amount);
        saveTeamsAsync();
        broadcastTeam(team, plugin.format("messages.bank-withdraw", "%player%", player.getName(), "%amount%", economyHook.format(amount)));
        discord("Bank Withdraw", "**" + player.getName() + "** withdrew **" + economyHook.format(amount) + "** from **" + team.getName() + "**.", 0xED4245);
    }

    /**
     * Only the bank feature node is checked, not a team bank permission.
     */
    public void showBank(Player player, Team team) {
        if (!canUseFeature(player, "itzzteam.use.bank", plugin.hasAdminAccess(player))) {
            return;
        }
        player.sendMessage(plugin.format("messages.bank-balance", "%amount%", economyHook.format(team.getBankBalance())));
    }

    /**
     * Zero is allowed, unlike deposits and withdrawals. The transaction records the new balance as
     * both the amount and the resulting balance.
     */
    public void adminSetBank(Player player, Team team, double amount) throws IOException {
        if (!Double.isFinite(amount) || amount < 0.0) {
            player.sendMessage(plugin.message("messages.invalid-amount"));
            return;
        }
        team.setBankBalance(amount);
        recordBankTransaction(team, player.getName(), "ADMIN_SET", amount);
        saveTeamsAsync();
        player.sendMessage(plugin.format("messages.bank-set", "%team%", team.getName(), "%amount%", economyHook.format(amount)));
        discord("Admin Bank Set", "**" + player.getName() + "** set **" + team.getName() + "** bank to **" + economyHook.format(amount) + "**.", 0x5865F2);
    }

    /**
     * Each stat change queues a save; queueSave folds a burst of these into one write in flight
     * plus at most one follow-up. Players without a team are ignored.
     */
    public void recordKill(UUID playerId) throws IOException {
        Team team = getTeam(playerId);
        if (team != null) {
            team.getStats(playerId).addKill();
            saveTeamsAsync();
        }
    }

    public void recordDeath(UUID playerId) throws IOException {
        Team team = getTeam(playerId);
        if (team != null) {
            team.getStats(playerId).addDeath();
            saveTeamsAsync();
        }
    }

    public void recordMobKill(UUID playerId) {
        Team team = getTeam(playerId);
        if (team != null) {
            team.getStats(playerId).addMobKill();
            saveTeamsAsync();
        }
    }

    public void recordBlockPlaced(UUID playerId) {
        Team team = getTeam(playerId);
        if (team != null) {
            team.getStats(playerId).addBlockPlaced();
            saveTeamsAsync();
        }
    }

    public void recordBlockBroken(UUID playerId) {
        Team team = getTeam(playerId);
        if (team != null) {
            team.getStats(playerId).addBlockBroken();
            saveTeamsAsync();
        }
    }

    /**
     * The seconds are added as given; no save happens for a player outside a team.
     */
    public void recordPlaytimeTick(UUID playerId, long seconds) {
        Team team = getTeam(playerId);
        if (team != null) {
            team.getStats(playerId).addPlaytimeSeconds(seconds);
            saveTeamsAsync();
        }
    }

    /**
     * Tries the online player first and refreshes the cache from them, then a non-blank cached
     * name, then the server's offline record.
     */
    public String getName(UUID playerId) {
        Player onlinePlayer = Bukkit.getPlayer(playerId);
        if (onlinePlayer != null) {
            String onlineName = onlinePlayer.getName();
            playerNameCache.put(playerId, onlineName);
            return onlineName;
        }
        String cachedName = playerNameCache.get(playerId);
        if (cachedName != null && !cachedName.isBlank()) {
            return cachedName;
        }
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
        // Falls back to the UUID string when the server knows no name; that fallback is cached too
        // and stays until the player is seen online again.
        String resolvedName = offlinePlayer.getName() != null ? offlinePlayer.getName() : playerId.toString();
        playerNameCache.put(playerId, resolvedName);
        return resolvedName;
    }

    /**
     * No owner or permission checks here; the target must have no team and the team must have
     * room, and the join event can still veto.
     */
    public void adminAddPlayer(Player actor, Team team, Player target) {
        if (getTeam(target.getUniqueId()) != null) {
            actor.sendMessage(plugin.message("messages.target-already-in-team"));
            return;
        }
        if (team.size() >= getMaxMembers()) {
            actor.sendMessage(plugin.message("messages.team-full"));
            return;
        }
        if (!callCancellableEvent(new TeamMemberJoinEvent(target, team, TeamMemberJoinEvent.JoinReason.ADMIN_ADD))) {
            actor.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        team.addMember(target.getUniqueId());
        teamsByMember.put(target.getUniqueId(), team);
        saveTeamsAsync();
        broadcastTeam(team, plugin.format("messages.member-joined", "%player%", target.getName()));
        actor.sendMessage(plugin.format("messages.admin-added-player", "%player%", target.getName(), "%team%", team.getName()));
        discord("Admin Added Player", "**" + actor.getName() + "** added **" + target.getName() + "** to **" + team.getName() + "**.", 0x5865F2);
    }

    public void adminForceJoin(Player actor, Player target, Team team) {
        // A refused move (an owner, a full team, a cancelled event) must not be reported as done.
        actor.sendMessage(adminForceJoin(actor.getName(), target, team)
                ? plugin.format("messages.admin-added-player", "%player%", target.getName(), "%team%", team.getName())
                : plugin.message("messages.cannot-kick"));
    }

    /**
     * Being in the target team already counts as success with no change. The owner of another team
     * is refused. The old team is left only after the size and join checks pass, so a refusal
     * leaves the player where they were.
     */
    public boolean adminForceJoin(String actorName, Player target, Team team) {
        if (team == null) {
            return false;
        }
        Team currentTeam = getTeam(target.getUniqueId());
        if (currentTeam != null) {
            if (currentTeam.getName().equalsIgnoreCase(team.getName())) {
                return true;
            }
            if (currentTeam.isOwner(target.getUniqueId())) {
                return false;
            }
            if (!callCancellableEvent(new TeamMemberLeaveEvent(target.getUniqueId(), currentTeam, TeamMemberLeaveEvent.LeaveReason.FORCE_JOIN_REPLACED))) {
                return false;
            }
        }
        // A full team or a cancelled join is refused before the player leaves their old team.
        if (team.size() >= getMaxMembers()) {
            return false;
        }
        if (!callCancellableEvent(new TeamMemberJoinEvent(target, team, TeamMemberJoinEvent.JoinReason.FORCE_JOIN))) {
            return false;
        }
        if (currentTeam != null) {
            currentTeam.removeMember(target.getUniqueId());
            teamsByMember.remove(target.getUniqueId());
            broadcastTeam(currentTeam, plugin.format("messages.member-left", "%player%", target.getName()));
        }
        team.addMember(target.getUniqueId());
        teamsByMember.put(target.getUniqueId(), team);
        saveTeamsAsync();
        broadcastTeam(team, plugin.format("messages.member-joined", "%player%", target.getName()));
        discord("Admin Force Join", "**" + actorName + "** force-joined **" + target.getName() + "** into **" + team.getName() + "**.", 0x5865F2);
        return true;
    }

    /**
     * Finds the team from the target's own membership; the owner cannot be removed and the leave
     * event can veto.
     */
    public void adminRemovePlayer(Player actor, UUID targetId, String targetName) {
        Team team = getTeam(targetId);
        if (team == null) {
            actor.sendMessage(plugin.message("messages.team-missing-player"));
            return;
        }
        if (team.isOwner(targetId)) {
            actor.sendMessage(plugin.message("messages.cannot-kick"));
            return;
        }
        if (!callCancellableEvent(new TeamMemberLeaveEvent(targetId, team, TeamMemberLeaveEvent.LeaveReason.ADMIN_REMOVED))) {
            actor.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        team.removeMember(targetId);
        teamsByMember.remove(targetId);
        saveTeamsAsync();
        broadcastTeam(team, plugin.format("messages.member-kicked", "%player%", targetName));
        actor.sendMessage(plugin.format("messages.admin-removed-player", "%player%", targetName, "%team%", team.getName()));
        discord("Admin Removed Player", "**" + actor.getName() + "** removed **" + targetName + "** from **" + team.getName() + "**.", 0x5865F2);
    }

    /**
     * Returns false without messaging for a missing team, a non-member or the owner, and when a
     * listener cancels.
     */
    public boolean adminKickFromTeam(String actorName, Team team, UUID targetId, String targetName) {
        if (team == null || !team.isMember(targetId) || team.isOwner(targetId)) {
            return false;
        }
        if (!callCancellableEvent(new TeamMemberLeaveEvent(targetId, team, TeamMemberLeaveEvent.LeaveReason.ADMIN_REMOVED))) {
            return false;
        }
        team.removeMember(targetId);
        teamsByMember.remove(targetId);
        saveTeamsAsync();
        broadcastTeam(team, plugin.format("messages.member-kicked", "%player%", targetName));
        Player targetPlayer = Bukkit.getPlayer(targetId);
        if (targetPlayer != null) {
            targetPlayer.sendMessage(plugin.format("messages.you-were-kicked", "%team%", team.getName()));
        }
        discord("Admin Team Kick", "**" + actorName + "** removed **" + targetName + "** from **" + team.getName() + "**.", 0x5865F2);
        return true;
    }

    /**
     * The disband event is fired, and so can veto, only when actorName matches an online player
     * exactly; otherwise the team is disbanded with no cancellable event. Members still get
     * non-cancellable leave events and relations are cleared as in disbandTeam.
     */
    public boolean forceDisbandTeam(String teamName, String actorName) throws IOException {
        Team team = getTeamByName(teamName);
        if (team == null) {
            return false;
        }
        Player actor = Bukkit.getPlayerExact(actorName);
        if (actor != null && !callCancellableEvent(new TeamDisbandEvent(actor, team))) {
            return false;
        }
        teamsByName.remove(normalize(team.getName()));
        for (UUID memberId : new HashSet<>(team.getMembers())) {
            callEvent(new TeamMemberLeaveEvent(memberId, team, TeamMemberLeaveEvent.LeaveReason.DISBANDED));
            teamsByMember.remove(memberId);
            Player memberPlayer = Bukkit.getPlayer(memberId);
            if (memberPlayer != null) {
                memberPlayer.sendMessage(plugin.format("messages.team-disbanded", "%team%", team.getName()));
            }
        }
        for (Team other : teamsByName.values()) {
            other.removeRelation(team.getName());
        }
        saveTeamsAsync();
        discord("Team Force Disbanded", "**" + team.getName() + "** was force-disbanded by **" + actorName + "**.", 0xED4245);
        return true;
    }

    public boolean hasPendingHomeTeleport(UUID playerId) {
        return pendingHomeTeleports.containsKey(playerId);
    }

    /**
     * With nothing pending it only clears the stored origin and sends no message, whatever notify
     * says.
     */
    public void cancelPendingHomeTeleport(UUID playerId, boolean notify) {
        SchedulerAdapter.TaskHandle handle = pendingHomeTeleports.remove(playerId);
        pendingHomeTeleportOrigins.remove(playerId);
        if (handle != null) {
            handle.cancel();
            if (notify) {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null) {
                    player.sendMessage(plugin.message("messages.home-teleport-cancelled"));
                }
            }
        }
    }

    /**
     * Returns an error message, or null when the name is acceptable. String.matches must cover the
     * whole name, so with the default pattern "red team" fails on the space; with the default
     * minimum of 3, "ab" is too short. Blocked fragments are compared lowercased and blank entries
     * are skipped.
     */
    private String validateTeamName(String name) {
        int minLength = plugin.getConfig().getInt("security.name-min-length", 3);
        int maxLength = plugin.getConfig().getInt("security.name-max-length", 12);
        String pattern = plugin.getConfig().getString("security.name-pattern", "[A-Za-z0-9_]+");
        if (name == null || name.length() < minLength || name.length() > maxLength || !name.matches(pattern)) {
            return plugin.message("messages.invalid-name");
        }
        List<String> blockedParts = plugin.getConfig().getStringList("security.blocked-name-contains");
        String lowerName = name.toLowerCase(Locale.ENGLISH);
        for (String blocked : blockedParts) {
            if (!blocked.isBlank() && lowerName.contains(blocked.toLowerCase(Locale.ENGLISH))) {
                return plugin.message("messages.invalid-name");
            }
        }
        return null;
    }

    /**
     * Returns true after messaging the player when the action must stop; admin override skips the
     * membership and owner checks but not the null-team check.
     */
    private boolean ownerCheckFailed(Player player, Team team, boolean adminOverride) {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return true;
        }
        if (adminOverride) {
            return false;
        }
        if (!team.isMember(player.getUniqueId())) {
            player.sendMessage(plugin.message("messages.no-team-access"));
            return true;
        }
        if (!team.isOwner(player.getUniqueId())) {
            player.sendMessage(plugin.message("messages.not-owner"));
            return true;
        }
        return false;
    }

    /**
     * Reaches online members only; offline members get nothing.
     */
    private void broadcastTeam(Team team, String message) {
        for (UUID memberId : team.memberView()) {
            Player memberPlayer = Bukkit.getPlayer(memberId);
            if (memberPlayer != null) {
                memberPlayer.sendMessage(message);
            }
        }
    }

    /**
     * Sweeps expired requests first. The alliance checks come before the cooldown and the
     * reverse-request check, so a team at its limit is refused even when the other side already
     * asked.
     */
    private void requestAlly(Player player, Team team, Team target) {
        cleanupExpiredInvites();
        if (!canCreateAlliance(team, target, player, false)) {
            return;
        }
        String cooldownKey = allyRequestKey(team.getName(), target.getName());
        long cooldownMillis = plugin.getConfig().getLong("security.ally-request-cooldown-seconds", 30L) * 1000L;
        Long lastRequestedAt = allyRequestCooldowns.get(cooldownKey);
        // Example with the default 30 s: a request at time t blocks another from the same team to
        // the same target until t + 30000 ms, and this check also stops the reverse-request
        // shortcut below during that window.
        if (cooldownMillis > 0L && lastRequestedAt != null && System.currentTimeMillis() - lastRequestedAt < cooldownMillis) {
            player.sendMessage(plugin.message("messages.ally-request-cooldown"));
            return;
        }
        String outgoingKey = allyRequestKey(team.getName(), target.getName());
        PendingAllyRequest reverseRequest = pendingAllyRequests.get(allyRequestKey(target.getName(), team.getName()));
        // The other team already asked us, so treat this as accepting their request.
        if (reverseRequest != null) {
            // Goes through acceptAllyRequest, so that path's permission, expiry and limit checks
            // apply as well.
            acceptAllyRequest(player, target.getName());
            return;
        }
        if (pendingAllyRequests.containsKey(outgoingKey)) {
            player.sendMessage(plugin.message("messages.ally-request-already-sent"));
            return;
        }
        // The requester's name is kept for the prompt text and survives a rename through
        // remapPendingAllyReferences.
        PendingAllyRequest request = new PendingAllyRequest(team.getName(), target.getName(), player.getName(), System.currentTimeMillis());
        pendingAllyRequests.put(outgoingKey, request);
        allyRequestCooldowns.put(cooldownKey, request.getCreatedAt());
        player.sendMessage(plugin.format("messages.ally-request-sent", "%team%", target.getName()));
        broadcastTeam(target, plugin.format("messages.ally-request-received", "%team%", team.getName(), "%player%", player.getName()));
        sendAllyRequestPrompt(target, team.getName(), player.getName());
        discord("Alliance Request", "**" + team.getName() + "** sent an ally request to **" + target.getName() + "**.", 0xFEE75C);
    }

    /**
     * Only current allies can be removed. The timestamp starts the confirmation window, and asking
     * again restarts it.
     */
    private void requestNeutralConfirmation(Player player, Team team, Team target) {
        if (!team.alliesView().contains(target.getName())) {
            player.sendMessage(plugin.message("messages.not-allied"));
            return;
        }
        pendingNeutralConfirmations.put(neutralConfirmationKey(player.getUniqueId(), target.getName()), System.currentTimeMillis());
        player.sendMessage(plugin.format("messages.neutral-confirm-prompt", "%team%", target.getName()));
        sendNeutralConfirmationPrompt(player, target.getName());
    }

    /**
     * Refuses a missing team, the same team, an existing alliance, and either side at its limit.
     * Example with the default base of 3 and one purchased slot: a team already holding 4 allies
     * cannot add another.
     */
    private boolean canCreateAlliance(Team team, Team other, Player player, boolean quiet) {
        if (team == null || other == null) {
            if (!quiet) {
                player.sendMessage(plugin.message("messages.team-missing"));
            }
            return false;
        }
        if (team.equals(other)) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return false;
        }
        if (team.alliesView().contains(other.getName())) {
            player.sendMessage(plugin.message("messages.already-allied"));
            return false;
        }
        if (team.getAllies().size() >= getMaxAllies(team)) {
            player.sendMessage(plugin.message("messages.max-allies-reached"));
            return false;
        }
        if (other.getAllies().size() >= getMaxAllies(other)) {
            player.sendMessage(plugin.format("messages.target-max-allies-reached", "%team%", other.getName()));
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the whole map because keys change with the name. Names are matched ignoring case,
     * and the requester and creation time are carried over.
     */
    private void remapPendingAllyReferences(String oldName, String newName) {
        Map<String, PendingAllyRequest> remapped = new HashMap<>();
        for (PendingAllyRequest request : pendingAllyRequests.values()) {
            String fromName = request.getFromTeamName().equalsIgnoreCase(oldName) ? newName : request.getFromTeamName();
            String toName = request.getToTeamName().equalsIgnoreCase(oldName) ? newName : request.getToTeamName();
            PendingAllyRequest remappedRequest = new PendingAllyRequest(fromName, toName, request.getRequesterName(), request.getCreatedAt());
            remapped.put(allyRequestKey(fromName, toName), remappedRequest);
        }
        pendingAllyRequests.clear();
        pendingAllyRequests.putAll(remapped);
    }

    /**
     * At least 1 whatever the config says, so every team can hold one ally.
     */
    public int getMaxAllies() {
        return Math.max(1, plugin.getConfig().getInt("settings.max-allies", 3));
    }

    public int getMaxAllies(Team team) {
        int baseAllies = getMaxAllies();
        // Example: base 3 plus 2 purchased slots gives 5; a negative purchased count adds nothing.
        return team == null ? baseAllies : baseAllies + Math.max(0, team.getPurchasedAllySlots());
    }

    /**
     * With a price list, the next price is the entry at the number already bought. Example with
     * prices 1000 and 2500: the first purchase costs 1000, the second 2500, then -1 marks the
     * maximum. Without a list, a flat price applies until max-purchased-ally-slots, which is at
     * least 1. Negative prices become 0.
     */
    public double getNextAllySlotPrice(Team team) {
        List<Double> prices = plugin.getConfig().getDoubleList("settings.ally-slot-prices");
        if (prices == null || prices.isEmpty()) {
            double basePrice = plugin.getConfig().getDouble("settings.ally-slot-price", 50000.0D);
            int maxSlots = Math.max(1, plugin.getConfig().getInt("settings.max-purchased-ally-slots", 5));
            if (team != null && team.getPurchasedAllySlots() >= maxSlots) {
                return -1.0;
            }
            return Math.max(0.0, basePrice);
        }
        int purchased = team == null ? 0 : team.getPurchasedAllySlots();
        if (purchased >= prices.size()) {
            return -1.0;
        }
        return Math.max(0.0, prices.get(purchased));
    }

    private String allyRequestKey(String fromName, String toName) {
        // Example: "Reds" to "Blues" gives "reds->blues".
        return normalize(fromName) + "->" + normalize(toName);
    }

    private String neutralConfirmationKey(UUID playerId, String teamName) {
        // Example: a player UUID and "Blues" give that UUID followed by "->blues".
        return playerId + "->" + normalize(teamName);
    }

    /**
     * Locale.ENGLISH keeps the lowercasing the same on every server locale, so keys stay stable.
     */
    private String normalize(String name) {
        return name.toLowerCase(Locale.ENGLISH);
    }

    private String prefixedMessage(String key, String defaultText) {
        // Reads from the message source with a built-in default, so a missing key still produces
        // readable text.
        String prefix = plugin.getMessageSource().getString("messages.prefix", "&#00FFDD&lTeam &7» ");
        return plugin.color(prefix + plugin.getMessageSource().getString(key, defaultText));
    }

    /**
     * Any one of admin override, admin access or the permission node is enough; a refusal is
     * messaged here so callers just return.
     */
    private boolean canUseFeature(Player player, String permission, boolean adminOverride) {
        if (adminOverride || plugin.hasAdminAccess(player) || plugin.hasPermissionNode(player, permission)) {
            return true;
        }
        player.sendMessage(plugin.message("messages.no-permission"));
        return false;
    }

    private String prefixedFormat(String key, String defaultText, String... replacements) {
        String prefix = plugin.getMessageSource().getString("messages.prefix", "&#00FFDD&lTeam &7» ");
        String text = plugin.getMessageSource().getString(key, defaultText);
        // Token replacement happens before colouring, so replaced values can carry colour codes of
        // their own.
        return plugin.color(prefix + plugin.replaceTokens(text, replacements));
    }

    private void discord(String title, String body, int color) {
    }

    private void backupChestSnapshot(Team team, ItemStack[] contents, String reason) {
        plugin.getChestBackupManager().backupSnapshot(team.getName(), contents, reason);
    }

    private void callEvent(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    /**
     * Returns true when no listener cancelled the event. The cast is needed because Cancellable is
     * an interface, not an Event.
     */
    private boolean callCancellableEvent(Cancellable event) {
        callEvent((Event) event);
        return !event.isCancelled();
    }

    /**
     * Sends the invite box with clickable buttons that run /team accept and /team deny, plus a
     * hint line for players who type the commands instead.
     */
    private void sendAcceptInvitePrompt(Player player, String inviterName, String teamName) {
        player.sendMessage(plugin.color(plugin.getMessageSource().getString("messages.invite-ui-line",
                "&7&m----------------------------------------")));
        player.sendMessage(plugin.color(plugin.getMessageSource().getString("messages.invite-ui-title",
                "&#ffb347&lTeam Invitation")));
        player.sendMessage(plugin.color(plugin.replaceTokens(plugin.getMessageSource().getString("messages.invite-ui-body",
                "&7You have been invited to join &#00ffdd%team% &7by &#00ffdd%player%"),
                "%team%", teamName, "%player%", inviterName)));

        TextComponent accept = new TextComponent(TextComponent.fromLegacyText(plugin.color(
                plugin.getMessageSource().getString("messages.invite-ui-accept", "&#32ff7e&l[ACCEPT]"))));
        accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team accept"));
        accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.color(
                plugin.getMessageSource().getString("messages.invite-ui-accept-hover", "&7Click to accept this invitation."))).create()));

        TextComponent spacer = new TextComponent(TextComponent.fromLegacyText(plugin.color(" ")));

        TextComponent decline = new TextComponent(TextComponent.fromLegacyText(plugin.color(
                plugin.getMessageSource().getString("messages.invite-ui-decline", "&#ff5555&l[DECLINE]"))));
        decline.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team deny"));
        decline.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.color(
                plugin.getMessageSource().getString("messages.invite-ui-decline-hover", "&7Click to deny this invitation."))).create()));

        TextComponent hint = new TextComponent(TextComponent.fromLegacyText(plugin.color(
                plugin.getMessageSource().getString("messages.invite-ui-command-hint", "&7Use &f/team accept &7or &f/team deny &7too."))));

        // The buttons go through the Spigot chat API because plain sendMessage cannot carry click
        // and hover events.
        player.spigot().sendMessage(new BaseComponent[]{accept, spacer, decline});
        player.spigot().sendMessage(hint);
        player.sendMessage(plugin.color(plugin.getMessageSource().getString("messages.invite-ui-line",
                "&7&m----------------------------------------")));
    }

    /**
     * The components are built once and sent to every online member of the receiving team; the
     * buttons run /team ally accept or deny with the sending team's name.
     */
    private void sendAllyRequestPrompt(Team team, String fromTeamName, String requesterName) {
        String acceptHover = plugin.color(plugin.replaceTokens(plugin.getMessageSource().getString(
                        "messages.ally-invite-ui-accept-hover",
                        "&7Accept ally request from &#00ffdd%team%&7."),
                "%team%", fromTeamName, "%player%", requesterName));
        String declineHover = plugin.color(plugin.replaceTokens(plugin.getMessageSource().getString(
                        "messages.ally-invite-ui-decline-hover",
                        "&7Deny ally request from &#00ffdd%team%&7."),
                "%team%", fromTeamName, "%player%", requesterName));

        TextComponent accept = new TextComponent(TextComponent.fromLegacyText(plugin.color(
                plugin.getMessageSource().getString("messages.invite-ui-accept", "&#32ff7e&l[ACCEPT]"))));
        accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team ally accept " + fromTeamName));
        accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(acceptHover)));

        TextComponent spacer = new TextComponent(TextComponent.fromLegacyText(plugin.color(" ")));

        TextComponent decline = new TextComponent(TextComponent.fromLegacyText(plugin.color(
                plugin.getMessageSource().getString("messages.invite-ui-decline", "&#ff5555&l[DECLINE]"))));
        decline.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team ally deny " + fromTeamName));
        decline.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(declineHover)));

        TextComponent hint = new TextComponent(TextComponent.fromLegacyText(plugin.color(plugin.replaceTokens(
                plugin.getMessageSource().getString("messages.ally-invite-ui-command-hint",
                        "&7Use &f/team ally accept %team% &7or &f/team ally deny %team%&7 too."),
                "%team%", fromTeamName))));

        for (UUID memberId : team.memberView()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member == null) {
                continue;
            }
            member.sendMessage(plugin.color(plugin.getMessageSource().getString("messages.invite-ui-line",
                    "&7&m----------------------------------------")));
            member.sendMessage(plugin.color(plugin.getMessageSource().getString("messages.ally-invite-ui-title",
                    "&#00ffdd&lAlly Invitation")));
            member.sendMessage(plugin.color(plugin.replaceTokens(plugin.getMessageSource().getString("messages.ally-invite-ui-body",
                            "&7You have been invited to ally with &#00ffdd%team% &7by &#00ffdd%player%"),
                    "%team%", fromTeamName, "%player%", requesterName)));
            member.spigot().sendMessage(new BaseComponent[]{accept, spacer, decline});
            member.spigot().sendMessage(hint);
            member.sendMessage(plugin.color(plugin.getMessageSource().getString("messages.invite-ui-line",
                    "&7&m----------------------------------------")));
        }
    }

    /**
     * Shown only to the player who asked; the buttons run /team neutral confirm or cancel with the
     * team name.
     */
    private void sendNeutralConfirmationPrompt(Player player, String teamName) {
        String confirmHover = plugin.color(plugin.replaceTokens(plugin.getMessageSource().getString(
                        "messages.neutral-ui-confirm-hover",
                        "&7Confirm removing ally relation with &#00ffdd%team%&7."),
                "%team%", teamName));
        String cancelHover = plugin.color(plugin.replaceTokens(plugin.getMessageSource().getString(
                        "messages.neutral-ui-cancel-hover",
                        "&7Cancel ally removal for &#00ffdd%team%&7."),
                "%team%", teamName));

        TextComponent confirm = new TextComponent(TextComponent.fromLegacyText(plugin.color(
                plugin.getMessageSource().getString("messages.neutral-ui-confirm", "&#ff5555&l[CONFIRM REMOVE]"))));
        confirm.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team neutral confirm " + teamName));
        confirm.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(confirmHover).create()));

        TextComponent spacer = new TextComponent(TextComponent.fromLegacyText(plugin.color(" ")));

        TextComponent cancel = new TextComponent(TextComponent.fromLegacyText(plugin.color(
                plugin.getMessageSource().getString("messages.neutral-ui-cancel", "&#32ff7e&l[CANCEL]"))));
        cancel.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team neutral cancel " + teamName));
        cancel.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(cancelHover).create()));

        player.sendMessage(plugin.color(plugin.getMessageSource().getString("messages.invite-ui-line",
                "&7&m----------------------------------------")));
        player.sendMessage(plugin.color(plugin.getMessageSource().getString("messages.neutral-ui-title",
                "&#ff5555&lAlly Removal")));
        player.sendMessage(plugin.color(plugin.replaceTokens(plugin.getMessageSource().getString("messages.neutral-ui-body",
                        "&7Click below to confirm removing ally status with &#00ffdd%team%&7."),
                "%team%", teamName)));
        player.spigot().sendMessage(new BaseComponent[]{confirm, spacer, cancel});
        player.sendMessage(plugin.color(plugin.getMessageSource().getString("messages.invite-ui-line",
                "&7&m----------------------------------------")));
    }

    private void startHomeTeleport(Player player, Team team, Location destination) {
        startHomeTeleport(player, team, destination, false);
    }

    /**
     * Any earlier pending teleport for the player is cancelled first, so only one countdown runs
     * per player. The delay setting is clamped to at least 0, and the bypass node makes it 0. With
     * no delay the event and teleport happen at once.
     */
    private void startHomeTeleport(Player player, Team team, Location destination, boolean allyHome) {
        cancelPendingHomeTeleport(player.getUniqueId(), false);
        String delayPath = allyHome ? "teleport.ally-home.delay-seconds" : "teleport.home.delay-seconds";
        int delaySeconds = Math.max(0, plugin.getConfig().getInt(delayPath, 5));
        if (plugin.hasPermissionNode(player, "itzzteam.bypass.home-delay")) {
            delaySeconds = 0;
        }
        if (delaySeconds == 0) {
            if (!callCancellableEvent(new TeamTeleportEvent(player, team, destination))) {
                player.sendMessage(plugin.message("messages.no-permission"));
                return;
            }
            completeHomeTeleport(player, team, destination);
            return;
        }

        // A copy of the starting location, stored with the task for as long as the countdown runs.
        Location origin = player.getLocation().clone();
        pendingHomeTeleportOrigins.put(player.getUniqueId(), origin);
        // A one-element array so the repeating lambda can count down a value it captured.
        int[] countdown = {delaySeconds};
        // Runs at once and then every 20 ticks. Example with a delay of 5: it announces 5, 4, 3, 2
        // and 1 on successive runs, and on the sixth run, about 5 seconds after the start, the
        // count is 0 and the teleport happens.
        SchedulerAdapter.TaskHandle handle = plugin.getSchedulerAdapter().runPlayerRepeating(player, () -> {
            // A player who logged out ends the countdown silently.
            if (!player.isOnline()) {
                cancelPendingHomeTeleport(player.getUniqueId(), false);
                return;
            }
            if (countdown[0] <= 0) {
                if (!callCancellableEvent(new TeamTeleportEvent(player, team, destination))) {
                    cancelPendingHomeTeleport(player.getUniqueId(), false);
                    player.sendMessage(plugin.message("messages.no-permission"));
                    return;
                }
                // Cleared before teleporting so the task stops repeating and
                // hasPendingHomeTeleport turns false.
                cancelPendingHomeTeleport(player.getUniqueId(), false);
                completeHomeTeleport(player, team, destination);
                return;
            }
            player.sendMessage(plugin.color(plugin.getConfig().getString("messages.home-teleport-countdown", "&#b8f6ffTeleporting in &#2fe6ff%seconds% &#b8f6ffseconds...")
                    .replace("%seconds%", String.valueOf(countdown[0]))));
            playTeleportSound(player, "teleport.home-countdown-sound", Sound.BLOCK_NOTE_BLOCK_PLING);
            countdown[0]--;
        }, 0L, 20L);
        pendingHomeTeleports.put(player.getUniqueId(), handle);
    }

    /**
     * The config value is uppercased before Sound.valueOf, so "block_note_block_pling" also works;
     * an unknown name plays the fallback at volume and pitch 1.
     */
    private void playTeleportSound(Player player, String soundPathKey, Sound fallback) {
        String soundName = plugin.getConfig().getString(soundPathKey, fallback.name());
        try {
            Sound sound = Sound.valueOf(soundName.toUpperCase(Locale.ENGLISH));
            float volume = (float) plugin.getConfig().getDouble("teleport.home-sound-volume", 1.0D);
            float pitch = (float) plugin.getConfig().getDouble("teleport.home-sound-pitch", 1.0D);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            player.playSound(player.getLocation(), fallback, 1.0F, 1.0F);
        }
    }

    public double parseAmountInput(String input) {
        // Parsing is delegated to AmountParser; its NumberFormatException is what handleBankPrompt
        // catches.
        return AmountParser.parsePositiveFinite(input);
    }

    private void completeHomeTeleport(Player player, Team team, Location destination) {
        // The success message is scheduled back on the player's scheduler because the future may
        // complete on another thread; a failed teleport sends nothing.
        player.teleportAsync(destination).thenAccept(success -> {
            if (success) {
                plugin.getSchedulerAdapter().runPlayer(player, () -> {
                    player.sendMessage(plugin.format("messages.home-teleported-team", "%team%", team.getName()));
                    playTeleportSound(player, "teleport.home-complete-sound", Sound.ENTITY_ENDERMAN_TELEPORT);
                });
            }
        });
    }

    /**
     * Lists backups as index and day, and the index shown is the one the restore command takes.
     */
    public void sendChestBackupList(Player player, Team team) {
        List<TeamChestBackupManager.ChestBackupView> backups = plugin.getChestBackupManager().getBackups(team.getName());
        player.sendMessage(plugin.color("&8&m------------------------------------------------"));
        player.sendMessage(plugin.color("&#00ffdd&lTeam Chest Backups &7for &f" + team.getName()));
        if (backups.isEmpty()) {
            player.sendMessage(plugin.color("&7No chest backups are available."));
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            for (TeamChestBackupManager.ChestBackupView backup : backups) {
                player.sendMessage(plugin.color("&7#" + backup.index() + " &f" + dateFormat.format(backup.createdAt())
                ));
            }
        }
        player.sendMessage(plugin.color("&7Use &f/team admin echest " + team.getName() + " restore <index> &7to restore one."));
        player.sendMessage(plugin.color("&8&m------------------------------------------------"));
    }

    /**
     * Returns false when the backup manager has no contents for that index. An open chest is
     * closed and saved first, so its viewer can't write stale contents over the restore. The
     * current contents are backed up so the restore itself can be undone, and the chest lock is
     * cleared.
     */
    public boolean restoreChestBackup(Player player, Team team, int backupIndex) {
        ItemStack[] contents = plugin.getChestBackupManager().restoreBackup(team.getName(), backupIndex);
        if (contents == null) {
            return false;
        }
        closeTeamChestViewers(team);
        backupChestSnapshot(team, team.getEnderChestContents(), "before-restore");
        team.setEnderChestContents(contents);
        saveTeamsAsync();
        openTeamChests.remove(normalize(team.getName()));
        return true;
    }

    private ItemStack createBackupShulker(Team team, TeamChestBackupManager.ChestBackupDetails details) {
        ItemStack shulker = new ItemStack(Material.PURPLE_SHULKER_BOX);
        ItemMeta meta = shulker.getItemMeta();
        if (!(meta instanceof BlockStateMeta blockMeta)) {
            return null;
        }
        // The box contents are set on the block state and the state is written back into the meta,
        // otherwise the item would carry no contents.
        ShulkerBox box = (ShulkerBox) blockMeta.getBlockState();
        ItemStack[] contents = cloneContents(details.contents());
        box.getInventory().setContents(contents);
        blockMeta.setBlockState(box);
        blockMeta.setDisplayName(plugin.color("&#00ffddChest Backup #" + details.index()));
        List<String> lore = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        lore.add(plugin.color("&7Team: &f" + team.getName()));
        lore.add(plugin.color("&7Date: &f" + dateFormat.format(details.createdAt())));
        // Counts the backup's own contents, not the 27-slot copy, so empty slots and AIR are left
        // out.
        lore.add(plugin.color("&7Contains: &f" + countNonEmpty(details.contents()) + " &7stacks"));
        blockMeta.setLore(lore);
        shulker.setItemMeta(blockMeta);
        return shulker;
    }

    /**
     * Always returns 27 slots. Example: a null array gives 27 empty slots, and a 30-slot array has
     * its first 27 items cloned and the rest dropped.
     */
    private ItemStack[] cloneContents(ItemStack[] contents) {
        ItemStack[] copy = new ItemStack[27];
        if (contents == null) {
            return copy;
        }
        for (int i = 0; i < copy.length && i < contents.length; i++) {
            ItemStack item = contents[i];
            copy[i] = item == null ? null : item.clone();
        }
        return copy;
    }

    /**
     * Counts slots holding an item that is not AIR; null contents count as zero.
     */
    private int countNonEmpty(ItemStack[] contents) {
        int count = 0;
        if (contents == null) {
            return 0;
        }
        for (ItemStack item : contents) {
            if (item != null && item.getType() != Material.AIR) {
                count++;
            }
        }
        return count;
    }

    private String describeBackupReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "Unknown";
        }
        return switch (reason.toLowerCase(Locale.ENGLISH)) {
            case "open" -> "Chest opened";
            case "before-close-save" -> "Before chest save";
            case "after-close-save" -> "After chest save";
            case "before-restore" -> "Before restore";
            default -> {
                String normalized = reason.replace('-', ' ').replace('_', ' ').toLowerCase(Locale.ENGLISH);
                yield Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
            }
        };
    }

    /**
     * The owner can never be managed, not even with admin override. Otherwise admins may manage
     * any member and players only members of a team they own.
     */
    public boolean canManageMember(Player player, Team team, UUID memberId, boolean adminOverride) {
        if (team == null || !team.isMember(memberId)) {
            return false;
        }
        if (team.isOwner(memberId)) {
            return false;
        }
        if (adminOverride) {
            return true;
        }
        return team.isOwner(player.getUniqueId());
    }

    public void cyclePlayerPermission(Player player, Team team, UUID memberId, TeamPermission permission, boolean adminOverride) {
        if (team == null) {
            player.sendMessage(plugin.message("messages.team-missing"));
            return;
        }
        if (!canManageMember(player, team, memberId, adminOverride)) {
            sendPermissionDenied(player, TeamPermission.MANAGE_PERMISSIONS);
            return;
        }
        // Moves the member's override to its next state and saves; no message is sent here.
        team.cyclePlayerPermissionOverride(memberId, permission);
        saveTeamsAsync();
    }

    private void sendPermissionDenied(Player player, TeamPermission permission) {
        // A switch expression with no default must cover every TeamPermission constant, so adding
        // a constant to that enum requires a case here before the code compiles.
        String messageKey = switch (permission) {
            case BANK_DEPOSIT -> "messages.no-bank-deposit-permission";
            case BANK_WITHDRAW -> "messages.no-bank-withdraw-permission";
            case ENDER_CHEST -> "messages.no-echest-permission";
            case USE_HOME -> "messages.no-home-permission";
            case SET_HOME -> "messages.no-sethome-permission";
            case INVITE -> "messages.no-invite-permission";
            case TEAM_CHAT -> "messages.no-team-chat-permission";
            case MANAGE_FRIENDLY_FIRE -> "messages.no-pvp-permission";
            case MANAGE_ALLIES -> "messages.no-allies-permission";
            case BUY_ALLY_SLOT -> "messages.no-ally-slot-permission";
            case MANAGE_PERMISSIONS -> "messages.no-manage-permissions";
        };
        player.sendMessage(plugin.message(messageKey));
    }

    public boolean canManageAllies(Player player, Team team, boolean adminOverride) {
        if (team == null) {
            return false;
        }
        // hasTeamPermission is called with override false because admin override is handled just
        // before it.
        return adminOverride || team.isOwner(player.getUniqueId()) || hasTeamPermission(player, team, TeamPermission.MANAGE_ALLIES, false);
    }

    public boolean canManageAllySlots(Player player, Team team, boolean adminOverride) {
        if (team == null) {
            return false;
        }
        return adminOverride || team.isOwner(player.getUniqueId()) || hasTeamPermission(player, team, TeamPermission.BUY_ALLY_SLOT, false);
    }

    public boolean canManagePermissions(Player player, Team team, boolean adminOverride) {
        if (team == null) {
            return false;
        }
        return adminOverride || team.isOwner(player.getUniqueId()) || hasTeamPermission(player, team, TeamPermission.MANAGE_PERMISSIONS, false);
    }

    /**
     * The entry stores the balance after the change, and the team keeps at most the configured
     * history limit, 25 by default.
     */
    private void recordBankTransaction(Team team, String actorName, String type, double amount) {
        int historyLimit = plugin.getConfig().getInt("settings.bank-history-limit", 25);
        team.addBankTransaction(new BankTransaction(System.currentTimeMillis(), actorName, type, amount, team.getBankBalance()), historyLimit);
    }

    /**
     * Builds a new Team per team from its getters and views while saveLock is held, so the async
     * writer works on this list and not on the live Team objects.
     */
    private List<Team> snapshotTeams() {
        List<Team> snapshot = new ArrayList<>(teamsByName.size());
        for (Team team : teamsByName.values()) {
            snapshot.add(new Team(
                    team.getName(),
                    team.getOwner(),
                    team.memberView(),
                    team.statsView(),
                    team.bankTransactionsView(),
                    team.memberPermissionsView(),
                    team.getPlayerPermissionOverrides(),
                    team.alliesView(),
                    team.enemiesView(),
                    team.isFriendlyFire(),
                    team.isAllyPvpEnabled(),
                    team.isAllyHomeAccessEnabled(),
                    team.getPurchasedAllySlots(),
                team.getHome(),
                team.getHomeSetBy(),
                team.getBankBalance(),
                team.getEnderChestContents()
            ));
        }
        return snapshot;
    }
}
