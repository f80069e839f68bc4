package net.beltaza.cosmetics.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import net.beltaza.cosmetics.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Acts on the menus players have open. */
public final class Menus {

    private Menus() { }

    /** Closes the open inventory of every online player whose top inventory's holder matches. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            if (!which.test(player.getOpenInventory().getTopInventory().getHolder())) continue;
            // On Folia only the player's own thread may close it; a stopping plugin can no longer
            // schedule, and closes it straight away.
            if (Scheduler.folia() && plugin.isEnabled()) {
                try {
                    Scheduler.atEntity(plugin, player, player::closeInventory);
                } catch (RuntimeException gone) {
                    // Left meanwhile - nothing to close.
                }
            } else {
                player.closeInventory();
            }
        }
    }
}
