// Stand-in Minecraft server, written for this project: a chest-like inventory and the view of it.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Holds a fixed number of slots, storing air or null as an empty null slot, and a View record that
 * pairs it with a player's own inventory under one title.
 */
public final class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return items.length; }

    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override public void clear() { java.util.Arrays.fill(items, null); }

    @Override public InventoryHolder getHolder() { return holder; }

    String title() { return title; }

    /** What a player sees: this inventory above their own. */
    record View(Inventory top, Inventory bottom, HumanEntity player, String title) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }

        @Override public Inventory getBottomInventory() { return bottom; }

        @Override public HumanEntity getPlayer() { return player; }

        @Override public String getTitle() { return title; }
    }
}
