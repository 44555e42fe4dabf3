/*
 * Mutable per-player counters for kills, deaths, mob kills, blocks placed and broken, and
 * playtime. Team keeps one per member in its stats map, and the add methods update them in place.
 * Playtime is clamped at zero on construction and on each add; the int counters have no such
 * bound.
 */
package com.dalmenix.godxteam.model;

public final class PlayerStats {
    private int kills;
    private int deaths;
    private int mobKills;
    private int blocksPlaced;
    private int blocksBroken;
    private long playtimeSeconds;

    public PlayerStats() {
        this(0, 0, 0, 0, 0, 0L);
    }

    /**
     * The two-argument form leaves mob kills, block counts and playtime at zero.
     */
    public PlayerStats(int kills, int deaths) {
        this(kills, deaths, 0, 0, 0, 0L);
    }

    public PlayerStats(int kills, int deaths, int mobKills, int blocksPlaced, int blocksBroken, long playtimeSeconds) {
        this.kills = kills;
        this.deaths = deaths;
        this.mobKills = mobKills;
        this.blocksPlaced = blocksPlaced;
        this.blocksBroken = blocksBroken;
        this.playtimeSeconds = Math.max(0L, playtimeSeconds);
    }

    public int getKills() {
        return kills;
    }

    public int getDeaths() {
        return deaths;
    }

    public int getMobKills() {
        return mobKills;
    }

    public int getBlocksPlaced() {
        return blocksPlaced;
    }

    public int getBlocksBroken() {
        return blocksBroken;
    }

    public long getPlaytimeSeconds() {
        return playtimeSeconds;
    }

    public void addKill() {
        this.kills++;
    }

    public void addDeath() {
        this.deaths++;
    }

    public void addMobKill() {
        this.mobKills++;
    }

    public void addBlockPlaced() {
        this.blocksPlaced++;
    }

    public void addBlockBroken() {
        this.blocksBroken++;
    }

    /**
     * Negative values subtract, but the result never drops below zero, so adding -100 to 30
     * seconds gives 0.
     */
    public void addPlaytimeSeconds(long seconds) {
        this.playtimeSeconds = Math.max(0L, this.playtimeSeconds + seconds);
    }
}
