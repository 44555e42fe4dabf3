/*
 * Keeps a short per-team history of chest snapshots in a YAML file in the plugin's data folder,
 * and returns them as summaries, details or item arrays to restore. Every method that touches the
 * file holds the shared lock and reloads the whole file. It then reads the team's section into a
 * newest-first list and prunes entries older than the configured retention, writing the section
 * back when something changed. Snapshots are stored as YAML text with one key per slot, so writer
 * and readers agree on a 27-slot layout. Indexes seen by callers are 1-based positions in the
 * newest-first order, so an index can point at a different snapshot once a new one is added or old
 * ones expire.
 */
package com.dalmenix.godxteam.manager;

import com.dalmenix.godxteam.TeamsPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class TeamChestBackupManager {
    private final TeamsPlugin plugin;
    private final File backupsFile;
    /**
     * Every method that loads or saves the backup file holds this lock for the whole
     * read-modify-write, so two callers on this instance cannot overwrite each other's changes.
     */
    private final Object lock = new Object();

    public TeamChestBackupManager(TeamsPlugin plugin) {
        this.plugin = plugin;
        this.backupsFile = new File(plugin.getDataFolder(), "team-chest-backups.yml");
    }

    /**
     * Defaults to enabled when the key is absent. Only backupSnapshot checks it, so listing and
     * restoring existing backups still work while it is off.
     */
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("team-chest-backups.enabled", true);
    }

    /**
     * Puts a snapshot at the front of the team's list unless it serializes identically to the
     * newest remaining one, then trims the list to max-backups-per-team. For example, with a limit
     * of 10 and 10 stored, the new snapshot becomes index 1 and the oldest is dropped. On the
     * duplicate path nothing is saved, even if pruning removed expired entries.
     */
    public void backupSnapshot(String teamName, ItemStack[] contents, String reason) {
        if (!isEnabled()) {
            return;
        }
        if (teamName == null || teamName.isBlank()) {
            return;
        }

        synchronized (lock) {
            YamlConfiguration config = loadBackups();
            String key = normalize(teamName);
            List<ChestBackup> backups = readBackups(config.getConfigurationSection("teams." + key));
            pruneExpiredBackups(backups);
            String serialized = serializeContents(contents);
            // The comparison runs after pruning, so an unchanged chest adds no entry unless the
            // previous newest entry has just expired.
            if (!backups.isEmpty() && backups.get(0).serializedContents().equals(serialized)) {
                return;
            }

            backups.add(0, new ChestBackup(System.currentTimeMillis(), reason, serialized));

            // Math.max keeps a configured 0 or negative limit from deleting every backup,
            // including the one just added.
            int maxBackups = Math.max(1, plugin.getConfig().getInt("team-chest-backups.max-backups-per-team", 10));
            while (backups.size() > maxBackups) {
                backups.remove(backups.size() - 1);
            }

            // Clearing the section first drops the old numbered keys, so a shorter list leaves no
            // stale entries behind.
            config.set("teams." + key, null);
            writeBackups(config.createSection("teams." + key), backups);
            saveBackups(config);
        }
    }

    /**
     * Returns 1-based summaries, newest first, without item data; an unknown team gives an empty
     * list. Expired entries are pruned and saved as a side effect.
     */
    public List<ChestBackupView> getBackups(String teamName) {
        if (teamName == null || teamName.isBlank()) {
            return Collections.emptyList();
        }

        synchronized (lock) {
            YamlConfiguration config = loadBackups();
            String key = normalize(teamName);
            ConfigurationSection section = config.getConfigurationSection("teams." + key);
            List<ChestBackup> backups = readBackups(section);
            if (pruneExpiredBackups(backups)) {
                saveTeamBackups(config, key, backups);
            }
            List<ChestBackupView> views = new ArrayList<>(backups.size());
            for (int index = 0; index < backups.size(); index++) {
                ChestBackup backup = backups.get(index);
                views.add(new ChestBackupView(index + 1, backup.createdAt(), backup.reason()));
            }
            return views;
        }
    }

    /**
     * Returns null for a blank name, an index below 1, or an index past the end of the list after
     * pruning; index 1 is the newest snapshot.
     */
    public ChestBackupDetails getBackupDetails(String teamName, int backupIndex) {
        if (teamName == null || teamName.isBlank() || backupIndex < 1) {
            return null;
        }

        synchronized (lock) {
            YamlConfiguration config = loadBackups();
            String key = normalize(teamName);
            ConfigurationSection section = config.getConfigurationSection("teams." + key);
            List<ChestBackup> backups = readBackups(section);
            if (pruneExpiredBackups(backups)) {
                saveTeamBackups(config, key, backups);
            }
            if (backupIndex > backups.size()) {
                return null;
            }
            ChestBackup backup = backups.get(backupIndex - 1);
            return new ChestBackupDetails(backupIndex, backup.createdAt(), backup.reason(), deserializeContents(backup.serializedContents()));
        }
    }

    /**
     * Same lookup as getBackupDetails but returns only the items. The stored list is not changed,
     * so the restored snapshot stays in the history.
     */
    public ItemStack[] restoreBackup(String teamName, int backupIndex) {
        if (teamName == null || teamName.isBlank() || backupIndex < 1) {
            return null;
        }

        synchronized (lock) {
            YamlConfiguration config = loadBackups();
            String key = normalize(teamName);
            ConfigurationSection section = config.getConfigurationSection("teams." + key);
            List<ChestBackup> backups = readBackups(section);
            if (pruneExpiredBackups(backups)) {
                saveTeamBackups(config, key, backups);
            }
            if (backupIndex > backups.size()) {
                return null;
            }
            return deserializeContents(backups.get(backupIndex - 1).serializedContents());
        }
    }

    /**
     * A missing file reads as an empty configuration, so the first use needs no setup.
     */
    private YamlConfiguration loadBackups() {
        if (!backupsFile.exists()) {
            return new YamlConfiguration();
        }
        return YamlConfiguration.loadConfiguration(backupsFile);
    }

    /**
     * IOExceptions are logged and not rethrown, so callers carry on even when the file was not
     * written.
     */
    private void saveBackups(YamlConfiguration config) {
        try {
            if (!backupsFile.exists()) {
                File parent = backupsFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                backupsFile.createNewFile();
            }
            config.save(backupsFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save team chest backups: " + exception.getMessage());
        }
    }

    /**
     * Each child section becomes one backup, and keys that are not sections are skipped. Missing
     * fields default to time 0, reason "unknown" and empty contents. Sorting by createdAt,
     * descending, gives newest-first order whatever order the keys have in the file.
     */
    private List<ChestBackup> readBackups(ConfigurationSection section) {
        if (section == null) {
            return new ArrayList<>();
        }

        List<ChestBackup> backups = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection backupSection = section.getConfigurationSection(key);
            if (backupSection == null) {
                continue;
            }
            backups.add(new ChestBackup(
                    backupSection.getLong("created-at"),
                    backupSection.getString("reason", "unknown"),
                    backupSection.getString("serialized", "")
            ));
        }
        backups.sort(Comparator.comparingLong(ChestBackup::createdAt).reversed());
        return backups;
    }

    /**
     * Keys are list positions 0, 1, 2 and so on, which match the newest-first order, though
     * readBackups re-sorts by time anyway.
     */
    private void writeBackups(ConfigurationSection section, List<ChestBackup> backups) {
        for (int index = 0; index < backups.size(); index++) {
            ChestBackup backup = backups.get(index);
            ConfigurationSection backupSection = section.createSection(String.valueOf(index));
            backupSection.set("created-at", backup.createdAt());
            backupSection.set("reason", backup.reason());
            backupSection.set("serialized", backup.serializedContents());
        }
    }

    /**
     * An empty list leaves no section at all for the team rather than an empty one.
     */
    private void saveTeamBackups(YamlConfiguration config, String teamKey, List<ChestBackup> backups) {
        config.set("teams." + teamKey, null);
        if (!backups.isEmpty()) {
            writeBackups(config.createSection("teams." + teamKey), backups);
        }
        saveBackups(config);
    }

    /**
     * Returns whether anything was removed; callers use this to decide whether to save. A
     * retention of 0 or less, the default, keeps backups forever. With 7 days the cutoff is now
     * minus 604,800,000 ms, and the long literals make the product long arithmetic.
     */
    private boolean pruneExpiredBackups(List<ChestBackup> backups) {
        int retentionDays = Math.max(0, plugin.getConfig().getInt("team-chest-backups.retention-days", 0));
        if (retentionDays <= 0) {
            return false;
        }
        long cutoff = System.currentTimeMillis() - (retentionDays * 24L * 60L * 60L * 1000L);
        return backups.removeIf(backup -> backup.createdAt() < cutoff);
    }

    private String serializeContents(ItemStack[] contents) {
        YamlConfiguration config = new YamlConfiguration();
        // A null array is stored as 27 empty slots. Slots past the end of a short array are
        // written as null, and entries past index 26 are not stored.
        ItemStack[] safeContents = contents == null ? new ItemStack[27] : contents;
        for (int slot = 0; slot < 27; slot++) {
            config.set("slot-" + slot, slot < safeContents.length ? safeContents[slot] : null);
        }
        return config.saveToString();
    }

    /**
     * A blank or unparsable string gives an all-empty 27-slot array. Parse errors are logged
     * rather than thrown, so restoring a damaged entry yields empty slots instead of an exception.
     */
    private ItemStack[] deserializeContents(String serialized) {
        ItemStack[] contents = new ItemStack[27];
        if (serialized == null || serialized.isBlank()) {
            return contents;
        }
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.loadFromString(serialized);
            for (int slot = 0; slot < contents.length; slot++) {
                contents[slot] = config.getItemStack("slot-" + slot);
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not restore team chest backup: " + exception.getMessage());
        }
        return contents;
    }

    /**
     * Lowercases with the English locale and replaces each character outside a-z, 0-9, underscore
     * and hyphen with an underscore, so "Red Team!" is keyed as "red_team_". Different names can
     * share a key, for example "A B" and "a_b".
     */
    private String normalize(String teamName) {
        return teamName.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_\\-]", "_");
    }

    /**
     * Stored form of one snapshot; serializedContents is the YAML text produced by
     * serializeContents.
     */
    private record ChestBackup(long createdAt, String reason, String serializedContents) {
    }

    /**
     * Listing entry; index is the 1-based position a caller passes back to getBackupDetails or
     * restoreBackup.
     */
    public record ChestBackupView(int index, long createdAt, String reason) {
    }

    public record ChestBackupDetails(int index, long createdAt, String reason, ItemStack[] contents) {
    }
}
