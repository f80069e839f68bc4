package net.beltaza.cosmetics.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plugin of the suite, with the small helpers every one of them needs.
 */
public abstract class SKModule extends JavaPlugin {

    /**
     * Disables this plugin.
     *
     * <p>Call it and return straight after - {@code onEnable} carries on past
     * this line otherwise.</p>
     */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Whether a command belongs to this plugin. A {@code null} command gives
     * {@code false}.
     */
    protected final boolean owns(PluginCommand command) {
        // Compares with this plugin instance: a command declared by any other plugin, even one of
        // the suite, gives false.
        return command != null && equals(command.getPlugin());
    }
}
