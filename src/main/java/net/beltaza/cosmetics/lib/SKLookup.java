package net.beltaza.cosmetics.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Plugin lookup by name.
 *
 * <p>{@link org.bukkit.plugin.PluginManager#getPlugin} answers from the
 * server's plugin list, so resolving an optional partner needs nothing else
 * to be set up first.</p>
 */
public final class SKLookup {

    private SKLookup() {}

    /**
     * The named plugin if it is installed, otherwise {@code null}.
     */
    public static Plugin find(String name) {
        // Gives null when no plugin of that name is loaded, so every caller must check before use.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
