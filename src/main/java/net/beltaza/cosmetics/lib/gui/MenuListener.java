package net.beltaza.cosmetics.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.cosmetics.lib.sound.Sounds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/** Keeps every item of a plugin's menus in place and hands the clicks to the menu. */
public final class MenuListener implements Listener {

    /** Set on every settings load, so a reload changes the click sound of menus already open. */
    private static final Map<Plugin, Sounds> KLAENGE = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** The sounds this plugin's menus play: {@code menu-click} on each click handed on. */
    public static void useSounds(Plugin plugin, Sounds sounds) {
        KLAENGE.put(plugin, sounds);
    }

    private Menu menu(InventoryView view) {
        return view.getTopInventory().getHolder() instanceof Menu menu && menu.isOwnedBy(plugin) ? menu : null;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        Menu menu = menu(event.getView());
        if (menu == null) return;
        // Every click is cancelled, in the player's own half too: a shift click there would move an
        // item into the menu.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Sounds sounds = KLAENGE.get(plugin);
        if (sounds != null) sounds.play(player, "menu-click");
        menu.onClick(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (menu(event.getView()) != null) event.setCancelled(true);
    }
}
