package net.beltaza.cosmetics;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Placeholders for other plugins, registered under {@code skcosmetics}; the values come from
 * {@link CosmeticsPlugin}.
 */
final class CosmeticsPlaceholders extends PlaceholderExpansion {

    private final CosmeticsPlugin plugin;

    /**
     * Private: instances come only from register().
     */
    private CosmeticsPlaceholders(CosmeticsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registriert die Erweiterung – {@code true}, wenn es gelungen ist (setzt ein installiertes PlaceholderAPI voraus). */
    static boolean register(CosmeticsPlugin plugin) {
        return new CosmeticsPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skcosmetics";
    }

    @Override
    public String getAuthor() {
        return "Northwind Labs";
    }

    @Override
    public String getVersion() {
        // The reported version follows the plugin's own description.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;   // stays registered even if PAPI reloads expansions
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // The plugin builds every value; this class only forwards the part after "skcosmetics_".
        return plugin.placeholder(player, params);
    }
}
