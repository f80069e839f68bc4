/*
 * Shows one category's cosmetics across pages in a chest menu. draw first renders the configured
 * fixtures and paging items, then fills the content slots from the catalogue and records in drawn
 * which cosmetic id sits in each slot. onClick reads drawn first, so clicking a cosmetic toggles
 * it. Other slots fall through to the configured action names. Both paths redraw through refresh.
 */
package net.beltaza.cosmetics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.cosmetics.lib.gui.ItemSpec;
import net.beltaza.cosmetics.lib.gui.Menu;
import net.beltaza.cosmetics.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * One tab (particles / name colors / chat colors).
 *
 * <p>{@link #perPage()} is derived from the config and is the single source for
 * the page count used in rendering and paging.
 */
final class CategoryMenu extends Menu {

    private final CosmeticsPlugin plugin;
    private final MenuFile file;
    private final Category category;
    /** Slot to cosmetic id for the current frame. */
    private final Map<Integer, String> drawn = new HashMap<>();
    /**
     * Zero-based page index; values shows it as page + 1, and draw pulls it back when the
     * catalogue has fewer pages than it points at.
     */
    private int page;

    CategoryMenu(Player viewer, CosmeticsPlugin plugin, Category category) {
        super(viewer);
        this.plugin = plugin;
        this.file = plugin.categoryMenuFile();
        this.category = category;
    }

    /**
     * Only the four plain clicks (left, right and their shift forms) act; number
     * keys, offhand swaps and every other click type are refused.
     */
    static boolean plainClick(InventoryClickEvent event) {
        ClickType click = event.getClick();
        return click == ClickType.LEFT
                || click == ClickType.RIGHT
                || click == ClickType.SHIFT_LEFT
                || click == ClickType.SHIFT_RIGHT;
    }

    /**
     * The floor of 1 keeps pageCount from dividing by zero when the config has no content slots.
     */
    private int perPage() {
        return Math.max(1, file.contentSlots().size());
    }

    /**
     * For example, 20 cosmetics on 9 slots give ceil(2.22) = 3 pages, and 0 cosmetics still give 1
     * page, so page 0 is always valid.
     */
    private int pageCount(int amount) {
        return Math.max(1, (int) Math.ceil(amount / (double) perPage()));
    }

    private Map<String, String> values(int pageCount) {
        Map<String, String> values = plugin.menuValues(viewer);
        values.put("category", plugin.categoryName(category));
        values.put("page", String.valueOf(page + 1));
        values.put("max_page", String.valueOf(pageCount));
        values.put("count", String.valueOf(plugin.catalogue().size(category)));
        return values;
    }

    @Override
    protected String title() {
        return Text.apply(file.title(), values(pageCount(plugin.catalogue().size(category))));
    }

    @Override
    protected int rows() {
        return file.rows();
    }

    @Override
    protected void draw() {
        List<Cosmetic> cosmetics = plugin.catalogue().of(category);
        int pageCount = pageCount(cosmetics.size());
        // The catalogue may now hold fewer cosmetics than when page was set, so page is clamped to
        // the last existing page before anything is drawn.
        if (page >= pageCount) page = pageCount - 1;

        Map<String, String> values = values(pageCount);
        // Fixtures are rendered first, so the entries drawn afterwards take
        // precedence in the content slots.
        file.config().render(getInventory(), values, file.contentSymbol());
        file.config().paging(getInventory(), page, pageCount);

        // Cleared each frame so a slot that is now filler no longer maps to the cosmetic it showed
        // before.
        drawn.clear();
        // Content slots past the last cosmetic get the filler item.
        ItemSpec filler = file.config().item("filler");
        List<Integer> slots = file.contentSlots();
        // For example, page index 2 with 9 slots per page starts at cosmetic 18, and content slot
        // i shows cosmetic 18 + i.
        int from = page * perPage();
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            // A slot outside the inventory is skipped, but its index is still used up, so the
            // cosmetic meant for it is not shown on this page.
            if (slot < 0 || slot >= getInventory().getSize()) continue;
            int index = from + i;
            if (index >= cosmetics.size()) {
                ItemStack pad = filler == null ? null : filler.build(values);
                // A missing or air filler empties the slot, which also removes any fixture
                // rendered there.
                getInventory().setItem(slot, pad == null || pad.getType().isAir() ? null : pad);
                continue;
            }
            Cosmetic cosmetic = cosmetics.get(index);
            MenuFile.State state = plugin.state(viewer, cosmetic);
            getInventory().setItem(slot, plugin.entryIcon(viewer, file, cosmetic, state, values));
            drawn.put(slot, cosmetic.id());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event) || !plainClick(event)) return;
        int slot = event.getSlot();

        // A cosmetic in a slot takes precedence over an action configured for the same slot.
        String id = drawn.get(slot);
        if (id != null) {
            // The id is looked up again because the catalogue may have been replaced since
            // drawing. The menu redraws even when the id is gone.
            Cosmetic cosmetic = plugin.catalogue().get(category, id);
            if (cosmetic != null) plugin.toggle(viewer, cosmetic);
            refresh();
            return;
        }

        String action = file.config().actionAt(slot);
        if (action == null) return;
        switch (action) {
            case "remove" -> {
                plugin.unequip(viewer, category, true);
                refresh();
            }
            case "back" -> spaeter(() -> plugin.openMain(viewer));
            case "next" -> {
                // The page count comes from the current catalogue size, so next never moves past
                // the last page.
                if (page + 1 < pageCount(plugin.catalogue().size(category))) {
                    page++;
                    refresh();
                }
            }
            case "previous" -> {
                if (page > 0) {
                    page--;
                    refresh();
                }
            }
            case "close" -> spaeter(viewer::closeInventory);
            default -> { /* unknown action: do nothing */ }
        }
    }
}
