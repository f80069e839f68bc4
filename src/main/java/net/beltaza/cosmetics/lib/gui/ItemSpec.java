package net.beltaza.cosmetics.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.cosmetics.lib.text.Placeholders;
import net.beltaza.cosmetics.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** One item of a menu file: where it sits, what a click on it does, and how it looks. */
public final class ItemSpec {

    private final char symbol;
    private final String action;
    private final Material material;
    private final String name;
    private final List<String> lore;

    ItemSpec(char symbol, String action, Material material, String name, List<String> lore) {
        this.symbol = symbol;
        this.action = action;
        this.material = material;
        this.name = name;
        this.lore = List.copyOf(lore);
    }

    /** The layout symbol, or {@code '\0'} for an item that is not placed by symbol. */
    char symbol() {
        return symbol;
    }

    /** What a click does, or {@code null}. */
    String action() {
        return action;
    }

    /**
     * The item with the %tokens% filled, colours translated and handed to PlaceholderAPI, the same
     * way entry icons are made. Air gives an item that leaves its slot empty.
     */
    public ItemStack build(Map<String, String> values) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Air has no meta.
        if (meta == null) return item;
        if (name != null) meta.setDisplayName(Text.item(Placeholders.imMenue(Text.apply(name, values))));
        if (!lore.isEmpty()) {
            List<String> lines = new ArrayList<>(lore.size());
            for (String line : lore) lines.add(Text.apply(line, values));
            meta.setLore(Text.lore(Placeholders.imMenue(lines)));
        }
        item.setItemMeta(meta);
        return item;
    }
}
