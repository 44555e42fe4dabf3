// Stand-in of Vault's interface net.milkbowl.vault.economy.Economy, written for the stand-in
// server (provided by com.dalmenix.standin.StandinEconomy through the "Vault" companion plug-in).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
