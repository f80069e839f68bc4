package net.beltaza.cosmetics.lib.platform;

import org.bukkit.plugin.Plugin;

/** The one line every plugin of the suite logs once it is up. */
public final class Startup {

    private Startup() { }

    /** Logs that the plugin, with its version, is enabled - called only after a start that went through. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " enabled.");
    }
}
