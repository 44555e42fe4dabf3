/*
 * Mutable model of one team: owner and members, per-member stats, and a bank balance with a capped
 * transaction history. It also holds default member permissions with per-player overrides, ally
 * and enemy team names, PvP and home flags, a home location and a 27-slot chest. Constructors and
 * setters copy incoming collections, locations and item stacks. getX methods return copies, while
 * xView methods return read-only wrappers over the live state. The owner is always kept in the
 * member set, and each member gets a stats entry when added; both other constructors delegate to
 * the main one.
 */
package com.dalmenix.godxteam.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public final class Team {
    private String name;
    private UUID owner;
    /**
     * Insertion-ordered, so listings follow the order in which members were added.
     */
    private final Set<UUID> members;
    private final Map<UUID, PlayerStats> stats;
    private final List<BankTransaction> bankTransactions;
    /**
     * Team-wide member permission settings. They start from defaultPermissions, so those keys
     * always have a value.
     */
    private final EnumMap<TeamPermission, Boolean> memberPermissions;
    /**
     * Per-player tri-state: no entry means no override, and TRUE or FALSE set the value
     * explicitly. This class never combines these with memberPermissions.
     */
    private final Map<UUID, EnumMap<TeamPermission, Boolean>> playerPermissionOverrides;
    /**
     * Both relation sets hold team names. addAlly and addEnemy remove the name from the other set,
     * so those methods never leave a name in both.
     */
    private final Set<String> allies;
    private final Set<String> enemies;
    private boolean friendlyFire;
    private boolean allyPvpEnabled;
    private boolean allyHomeAccessEnabled;
    private int purchasedAllySlots;
    private Location home;
    private String homeSetBy;
    private double bankBalance;
    /**
     * Always a 27-element array of cloned stacks, built by copyContents.
     */
    private ItemStack[] enderChestContents;

    /**
     * Creates a team with default permissions, no relations, a zero bank and an empty chest, and
     * registers the owner as the first member with fresh stats.
     */
    public Team(String name, UUID owner) {
        this(name, owner, new LinkedHashSet<>(), new HashMap<>(), new ArrayList<>(), defaultPermissions(), new HashMap<>(), new LinkedHashSet<>(), new LinkedHashSet<>(), false, false, false, 0, null, null, 0.0d, new ItemStack[27]);
        this.members.add(owner);
        this.stats.put(owner, new PlayerStats());
    }

    /**
     * Every collection argument is copied, so later changes by the caller don't reach the team.
     * Null permission, override, ally and enemy maps count as empty, but members, stats and
     * transactions must be non-null. Given permissions overlay the defaults, so missing keys keep
     * their default values. Negative ally slots become 0, while the bank balance is stored as
     * given, with no clamping.
     */
    public Team(String name, UUID owner, Set<UUID> members, Map<UUID, PlayerStats> stats, List<BankTransaction> bankTransactions, Map<TeamPermission, Boolean> memberPermissions, Map<UUID, EnumMap<TeamPermission, Boolean>> playerPermissionOverrides, Set<String> allies, Set<String> enemies, boolean friendlyFire, boolean allyPvpEnabled, boolean allyHomeAccessEnabled, int purchasedAllySlots, Location home, String homeSetBy, double bankBalance, ItemStack[] enderChestContents) {
        this.name = name;
        this.owner = owner;
        this.members = new LinkedHashSet<>(members);
        this.stats = new HashMap<>(stats);
        this.bankTransactions = new ArrayList<>(bankTransactions);
        this.memberPermissions = defaultPermissions();
        if (memberPermissions != null) {
            this.memberPermissions.putAll(memberPermissions);
        }
        this.playerPermissionOverrides = new HashMap<>();
        if (playerPermissionOverrides != null) {
            for (Map.Entry<UUID, EnumMap<TeamPermission, Boolean>> entry : playerPermissionOverrides.entrySet()) {
                this.playerPermissionOverrides.put(entry.getKey(), new EnumMap<>(entry.getValue()));
            }
        }
        this.allies = new LinkedHashSet<>();
        if (allies != null) {
            this.allies.addAll(allies);
        }
        this.enemies = new LinkedHashSet<>();
        if (enemies != null) {
            this.enemies.addAll(enemies);
        }
        this.friendlyFire = friendlyFire;
        this.allyPvpEnabled = allyPvpEnabled;
        this.allyHomeAccessEnabled = allyHomeAccessEnabled;
        this.purchasedAllySlots = Math.max(0, purchasedAllySlots);
        this.home = home == null ? null : home.clone();
        this.homeSetBy = homeSetBy;
        this.bankBalance = bankBalance;
        this.enderChestContents = copyContents(enderChestContents);
        // Added after copying so the owner is a member even if the given set omits them; every
        // member lacking stats then gets a zeroed PlayerStats.
        this.members.add(owner);
        for (UUID member : this.members) {
            this.stats.putIfAbsent(member, new PlayerStats());
        }
    }

    // The extra map argument is accepted but ignored.
    public Team(String name, UUID owner, Set<UUID> members, Map<UUID, PlayerStats> stats, List<BankTransaction> bankTransactions, Map<TeamPermission, Boolean> memberPermissions, Map<?, ?> extraMap, Map<UUID, EnumMap<TeamPermission, Boolean>> playerPermissionOverrides, Set<String> allies, Set<String> enemies, boolean friendlyFire, Location home, String homeSetBy, double bankBalance, ItemStack[] enderChestContents) {
        this(name, owner, members, stats, bankTransactions, memberPermissions, playerPermissionOverrides, allies, enemies, friendlyFire, false, false, 0, home, homeSetBy, bankBalance, enderChestContents);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getOwner() {
        return owner;
    }

    /**
     * The previous owner stays a member; only the new owner is added if missing.
     */
    public void setOwner(UUID owner) {
        this.owner = owner;
        this.members.add(owner);
        this.stats.putIfAbsent(owner, new PlayerStats());
    }

    public Set<UUID> getMembers() {
        return new LinkedHashSet<>(members);
    }

    /**
     * Read-only live view: it reflects later changes and throws on modification, whereas
     * getMembers returns a separate copy.
     */
    public Set<UUID> memberView() {
        return Collections.unmodifiableSet(members);
    }

    public Map<UUID, PlayerStats> getStats() {
        return new HashMap<>(stats);
    }

    public Map<UUID, PlayerStats> statsView() {
        return Collections.unmodifiableMap(stats);
    }

    /**
     * Creates and stores an entry for an unknown id, so looking up a non-member adds a stats
     * entry. The returned object is live, and its add methods change the team's stats directly.
     */
    public PlayerStats getStats(UUID playerId) {
        return stats.computeIfAbsent(playerId, ignored -> new PlayerStats());
    }

    public boolean isOwner(UUID playerId) {
        return owner.equals(playerId);
    }

    public boolean isMember(UUID playerId) {
        return members.contains(playerId);
    }

    public void addMember(UUID member) {
        members.add(member);
        stats.putIfAbsent(member, new PlayerStats());
    }

    /**
     * Also drops the player's stats and permission overrides.
     */
    public void removeMember(UUID member) {
        members.remove(member);
        stats.remove(member);
        playerPermissionOverrides.remove(member);
    }

    public int size() {
        return members.size();
    }

    public boolean isFriendlyFire() {
        return friendlyFire;
    }

    public void setFriendlyFire(boolean friendlyFire) {
        this.friendlyFire = friendlyFire;
    }

    public boolean isAllyPvpEnabled() {
        return allyPvpEnabled;
    }

    public void setAllyPvpEnabled(boolean allyPvpEnabled) {
        this.allyPvpEnabled = allyPvpEnabled;
    }

    public boolean isAllyHomeAccessEnabled() {
        return allyHomeAccessEnabled;
    }

    public void setAllyHomeAccessEnabled(boolean allyHomeAccessEnabled) {
        this.allyHomeAccessEnabled = allyHomeAccessEnabled;
    }

    public int getPurchasedAllySlots() {
        return purchasedAllySlots;
    }

    public void setPurchasedAllySlots(int purchasedAllySlots) {
        this.purchasedAllySlots = Math.max(0, purchasedAllySlots);
    }

    public void addPurchasedAllySlot() {
        this.purchasedAllySlots++;
    }

    /**
     * Returns a clone, so moving the result does not move the stored home.
     */
    public Location getHome() {
        return home == null ? null : home.clone();
    }

    /**
     * Leaves homeSetBy unchanged; the two-argument form also records who set it.
     */
    public void setHome(Location home) {
        this.home = home == null ? null : home.clone();
    }

    public String getHomeSetBy() {
        return homeSetBy;
    }

    public void setHome(Location home, String homeSetBy) {
        this.home = home == null ? null : home.clone();
        this.homeSetBy = homeSetBy;
    }

    public double getBankBalance() {
        return bankBalance;
    }

    /**
     * Negative values are stored as 0.
     */
    public void setBankBalance(double bankBalance) {
        this.bankBalance = Math.max(0.0d, bankBalance);
    }

    /**
     * A negative amount goes through setBankBalance and stops at 0, so adding -50 to a balance of
     * 30 gives 0.
     */
    public void addToBank(double amount) {
        setBankBalance(this.bankBalance + amount);
    }

    /**
     * Returns false and leaves the balance untouched when the amount exceeds it; withdrawing
     * exactly the balance leaves 0.
     */
    public boolean removeFromBank(double amount) {
        if (amount > bankBalance) {
            return false;
        }
        bankBalance -= amount;
        return true;
    }

    public List<BankTransaction> getBankTransactions() {
        return new ArrayList<>(bankTransactions);
    }

    public List<BankTransaction> bankTransactionsView() {
        return Collections.unmodifiableList(bankTransactions);
    }

    /**
     * Inserts newest first at index 0, then drops the oldest entries until the size is at most
     * maxSize. With maxSize 0 or less, the list ends up empty, including the entry just added.
     */
    public void addBankTransaction(BankTransaction transaction, int maxSize) {
        bankTransactions.add(0, transaction);
        while (bankTransactions.size() > maxSize) {
            bankTransactions.remove(bankTransactions.size() - 1);
        }
    }

    public Map<TeamPermission, Boolean> getMemberPermissions() {
        return new EnumMap<>(memberPermissions);
    }

    public Map<TeamPermission, Boolean> memberPermissionsView() {
        return Collections.unmodifiableMap(memberPermissions);
    }

    /**
     * A permission that was never set counts as disabled.
     */
    public boolean hasMemberPermission(TeamPermission permission) {
        return memberPermissions.getOrDefault(permission, false);
    }

    public void setMemberPermission(TeamPermission permission, boolean enabled) {
        memberPermissions.put(permission, enabled);
    }

    public void toggleMemberPermission(TeamPermission permission) {
        setMemberPermission(permission, !hasMemberPermission(permission));
    }

    public Map<UUID, EnumMap<TeamPermission, Boolean>> getPlayerPermissionOverrides() {
        Map<UUID, EnumMap<TeamPermission, Boolean>> copy = new HashMap<>();
        for (Map.Entry<UUID, EnumMap<TeamPermission, Boolean>> entry : playerPermissionOverrides.entrySet()) {
            copy.put(entry.getKey(), new EnumMap<>(entry.getValue()));
        }
        return copy;
    }

    public Map<UUID, EnumMap<TeamPermission, Boolean>> playerPermissionOverridesView() {
        return Collections.unmodifiableMap(playerPermissionOverrides);
    }

    /**
     * Returns null when the player has no override for that permission, which is different from an
     * explicit FALSE.
     */
    public Boolean getPlayerPermissionOverride(UUID playerId, TeamPermission permission) {
        EnumMap<TeamPermission, Boolean> overrides = playerPermissionOverrides.get(playerId);
        return overrides == null ? null : overrides.get(permission);
    }

    // Cycles unset -> allowed -> denied -> unset.
    public void cyclePlayerPermissionOverride(UUID playerId, TeamPermission permission) {
        EnumMap<TeamPermission, Boolean> overrides = playerPermissionOverrides.computeIfAbsent(playerId, key -> new EnumMap<>(TeamPermission.class));
        Boolean current = overrides.get(permission);
        if (current == null) {
            overrides.put(permission, Boolean.TRUE);
        } else if (current) {
            overrides.put(permission, Boolean.FALSE);
        } else {
            overrides.remove(permission);
        }
        // Empty override maps are removed, so a player without overrides has no entry at all.
        if (overrides.isEmpty()) {
            playerPermissionOverrides.remove(playerId);
        }
    }

    /**
     * Each stack is cloned, so changing the returned items does not change the stored chest.
     */
    public ItemStack[] getEnderChestContents() {
        return copyContents(enderChestContents);
    }

    public void setEnderChestContents(ItemStack[] enderChestContents) {
        this.enderChestContents = copyContents(enderChestContents);
    }

    /**
     * Sums over every stats entry, which can include players outside the member set, such as ones
     * passed to the constructor or looked up through getStats(UUID).
     */
    public int getTotalKills() {
        return stats.values().stream().mapToInt(PlayerStats::getKills).sum();
    }

    public int getTotalDeaths() {
        return stats.values().stream().mapToInt(PlayerStats::getDeaths).sum();
    }

    public Set<String> getAllies() {
        return new LinkedHashSet<>(allies);
    }

    public Set<String> alliesView() {
        return Collections.unmodifiableSet(allies);
    }

    public Set<String> getEnemies() {
        return new LinkedHashSet<>(enemies);
    }

    public Set<String> enemiesView() {
        return Collections.unmodifiableSet(enemies);
    }

    public void addAlly(String teamName) {
        enemies.remove(teamName);
        allies.add(teamName);
    }

    public void addEnemy(String teamName) {
        allies.remove(teamName);
        enemies.add(teamName);
    }

    public void removeRelation(String teamName) {
        allies.remove(teamName);
        enemies.remove(teamName);
    }

    /**
     * Only two roles result: OWNER for the owner, and MEMBER for anyone else, non-members
     * included.
     */
    public TeamRole getRole(UUID playerId) {
        return isOwner(playerId) ? TeamRole.OWNER : TeamRole.MEMBER;
    }

    // Roles follow from ownership, so there is nothing to store.
    public void setRole(UUID member, TeamRole role) {
    }

    public Map<UUID, TeamRole> getMemberRoles() {
        Map<UUID, TeamRole> roles = new HashMap<>();
        for (UUID member : members) {
            roles.put(member, getRole(member));
        }
        return roles;
    }

    /**
     * Built fresh on each call, so unlike the other views it does not follow later changes.
     */
    public Map<UUID, TeamRole> memberRolesView() {
        return Collections.unmodifiableMap(getMemberRoles());
    }

    /**
     * Always returns a new 27-element array. A shorter source leaves trailing slots null, entries
     * past index 26 are dropped, and each non-null stack is cloned.
     */
    private ItemStack[] copyContents(ItemStack[] source) {
        if (source == null) {
            return new ItemStack[27];
        }
        ItemStack[] copy = new ItemStack[27];
        for (int i = 0; i < copy.length && i < source.length; i++) {
            copy[i] = source[i] == null ? null : source[i].clone();
        }
        return copy;
    }

    /**
     * BANK_DEPOSIT, ENDER_CHEST, USE_HOME and TEAM_CHAT start enabled, and every other listed
     * permission starts disabled. A new map is built on each call, so teams never share one.
     */
    private static EnumMap<TeamPermission, Boolean> defaultPermissions() {
        EnumMap<TeamPermission, Boolean> permissions = new EnumMap<>(TeamPermission.class);
        permissions.put(TeamPermission.BANK_DEPOSIT, true);
        permissions.put(TeamPermission.BANK_WITHDRAW, false);
        permissions.put(TeamPermission.ENDER_CHEST, true);
        permissions.put(TeamPermission.USE_HOME, true);
        permissions.put(TeamPermission.SET_HOME, false);
        permissions.put(TeamPermission.INVITE, false);
        permissions.put(TeamPermission.TEAM_CHAT, true);
        permissions.put(TeamPermission.MANAGE_FRIENDLY_FIRE, false);
        permissions.put(TeamPermission.MANAGE_ALLIES, false);
        permissions.put(TeamPermission.BUY_ALLY_SLOT, false);
        permissions.put(TeamPermission.MANAGE_PERMISSIONS, false);
        return permissions;
    }
}
