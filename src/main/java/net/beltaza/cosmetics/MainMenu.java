package net.beltaza.cosmetics;

import java.util.Map;

import net.beltaza.cosmetics.lib.gui.ItemSpec;
import net.beltaza.cosmetics.lib.gui.Menu;
import net.beltaza.cosmetics.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Das Hauptmenue: ein Eintrag pro Kategorie, dazu Alles-entfernen und Schliessen. */
final class MainMenu extends Menu {

    private final MenuFile file;

    private final CosmeticsPlugin plugin;

    MainMenu(Player viewer, CosmeticsPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.file = plugin.mainMenuFile();
    }

    @Override
    protected String title() {
        return Text.apply(file.title(), plugin.menuValues(viewer));
    }

    @Override
    protected int rows() {
        return file.rows();
    }

    @Override
    protected void draw() {
        Map<String, String> values = plugin.menuValues(viewer);
        // The configured layout is drawn first, and the chat slots below overwrite it.
        file.config().render(getInventory(), values);

        if (!plugin.chatEnabled()) {
            // Chat is disabled: show the "chat-disabled" item on the chat slots, if one is configured.
            ItemSpec disabled = file.config().item("chat-disabled");
            if (disabled == null) {
                // No own item configured: fill the chat slots.
                file.config().fill(getInventory(), "chat");
            } else {
                for (int slot : file.config().slotsOfAction("chat")) {
                    // Slots outside the inventory are skipped instead of failing the draw.
                    if (slot < 0 || slot >= getInventory().getSize()) continue;
                    getInventory().setItem(slot, Menu.displayOnly(disabled.build(values)));
                }
            }
        }
    }

    @Override
    protected void onClick(InventoryClickEvent click) {
        Category kategorie;
        // Only plain clicks in the menu itself count; clicks in the player's own inventory are
        // ignored.
        if (!clickedTopInventory(click) || !CategoryMenu.plainClick(click)) return;

        // The action configured for the clicked slot.
        String action = file.config().actionAt(click.getSlot());
        if (action == null) return;   // slot without action

        switch (action) {
            case "particles" -> kategorie = Category.PARTICLE;
            case "names" -> kategorie = Category.NAME;
            case "chat" -> kategorie = Category.CHAT;
            case "remove-all" -> {
                plugin.removeAll(viewer);
                // Redraws so the menu shows the removed cosmetics at once.
                refresh();
                return;
            }
            case "close" -> {
                spaeter(viewer::closeInventory);   // not while the click event runs
                return;
            }
            default -> {
                return;   // unknown action: ignore
            }
        }
        open(kategorie);
    }

    /** Oeffnet eine Kategorie — den Chat nur, wenn er aktiviert ist. */
    private void open(Category kategorie) {
        // Checked again on click, since the chat slots keep their "chat" action while the disabled
        // item is shown.
        if (kategorie == Category.CHAT && !plugin.chatEnabled()) {
            plugin.deny(viewer, "chat-disabled", Map.of());
            return;
        }
        // Deferred like closing, so the category does not open while the click event runs.
        spaeter(() -> plugin.openCategory(viewer, kategorie));
    }
}
