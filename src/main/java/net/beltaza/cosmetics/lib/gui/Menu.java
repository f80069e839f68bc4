package net.beltaza.cosmetics.lib.gui;

import net.beltaza.cosmetics.lib.platform.Scheduler;
import net.beltaza.cosmetics.lib.text.Placeholders;
import net.beltaza.cosmetics.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu for one player. The subclass says what it shows ({@link #title}, {@link #rows},
 * {@link #draw}) and what a click does ({@link #onClick}); {@link MenuListener} keeps every item in
 * place and hands the clicks on.
 */
public abstract class Menu implements InventoryHolder {

    /** The player the menu belongs to. */
    protected final Player viewer;

    private Inventory inventory;
    /** The title the open inventory was made with; a changed title needs a new inventory. */
    private String shownTitle;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    /** Builds the inventory, draws it and opens it for the viewer. */
    public void open() {
        Placeholders.fuer(viewer, () -> {
            shownTitle = titel();
            // A chest has 1 to 6 rows; anything else would make createInventory throw.
            inventory = Bukkit.createInventory(this, Math.max(1, Math.min(6, rows())) * 9, shownTitle);
            draw();
        });
        viewer.openInventory(inventory);
    }

    /** Draws the menu again after a click; a changed title opens it afresh, after the click. */
    protected void refresh() {
        if (inventory == null) return;
        Placeholders.fuer(viewer, () -> {
            if (!titel().equals(shownTitle)) {
                // An inventory's title cannot change, and none may be opened while the click runs.
                spaeter(this::open);
                return;
            }
            inventory.clear();
            draw();
        });
    }

    private String titel() {
        return Text.chat(Placeholders.imMenue(title()));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Whether the click landed in this menu rather than in the player's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return inventory != null && event.getClickedInventory() == inventory;
    }

    /** Runs the job after the click event, on the viewer's scheduler; dropped when the viewer is gone. */
    protected void spaeter(Runnable job) {
        try {
            Scheduler.atEntity(JavaPlugin.getProvidingPlugin(getClass()), viewer, job);
        } catch (RuntimeException gone) {
            // The viewer left, or the plugin is stopping: there is nothing left to show.
        }
    }

    /** Whether the menu's classes come from this plugin. */
    public boolean isOwnedBy(Plugin plugin) {
        try {
            return JavaPlugin.getProvidingPlugin(getClass()) == plugin;
        } catch (IllegalArgumentException notAPlugin) {
            return false;
        }
    }

    /**
     * The item as a menu shows it: air leaves the slot empty. Nothing shown can be taken, because
     * MenuListener cancels every click and drag in a menu.
     */
    public static ItemStack displayOnly(ItemStack item) {
        return item == null || item.getType().isAir() ? null : item;
    }
}
