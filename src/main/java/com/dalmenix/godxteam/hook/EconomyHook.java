/*
 * Wraps a Vault economy provider and formats money amounts. The provider is looked up once, from
 * the constructor. If Vault isn't enabled or no provider is registered, economy stays null: the
 * balance method then returns 0 and the money methods return false. format still works, because it
 * reads only the config.
 */
package com.dalmenix.godxteam.hook;

import com.dalmenix.godxteam.TeamsPlugin;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class EconomyHook {

    private final TeamsPlugin plugin;
    /**
     * Null means no economy; every money method checks this first.
     */
    private Economy economy;

    public EconomyHook(TeamsPlugin plugin) {
        this.plugin = plugin;
        hook();
    }

    public boolean isEnabled() {
        return economy != null;
    }

    /**
     * The pattern "#,##0.##" groups thousands and keeps at most two decimals, dropping trailing
     * zeros. Locale.ENGLISH fixes a comma as the group sign and a dot as the decimal sign on any
     * server locale. For example, 1234.5 gives "1,234.5", and 1000 gives "$1,000" with the default
     * prefix symbol.
     */
    public String format(double amount) {
        String symbol = plugin.getConfig().getString("currency.symbol", "$");
        String position = plugin.getConfig().getString("currency.symbol-position", "prefix");
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
        DecimalFormat formatter = new DecimalFormat("#,##0.##", symbols);
        String formatted = formatter.format(amount);
        // Only "suffix" (any case) puts the symbol after the number; any other position value
        // gives a prefix.
        return "suffix".equalsIgnoreCase(position) ? formatted + symbol : symbol + formatted;
    }

    public double getBalance(Player player) {
        return economy == null ? 0D : economy.getBalance(player);
    }

    public boolean withdrawPlayer(Player player, double amount) {
        if (economy == null) {
            return false;
        }
        EconomyResponse response = economy.withdrawPlayer(player, amount);
        return response.transactionSuccess();
    }

    public boolean depositPlayer(Player player, double amount) {
        if (economy == null) {
            return false;
        }
        EconomyResponse response = economy.depositPlayer(player, amount);
        return response.transactionSuccess();
    }

    public boolean has(Player player, double amount) {
        // Reports false both when the player lacks the amount and when there is no economy.
        return economy != null && economy.has(player, amount);
    }

    /**
     * Called only from the constructor, so a provider that registers later is not picked up.
     */
    private void hook() {
        // Without an enabled Vault plugin, the services manager is never asked.
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Vault")) {
            return;
        }
        RegisteredServiceProvider<Economy> registration = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (registration != null) {
            economy = registration.getProvider();
        }
    }
}
