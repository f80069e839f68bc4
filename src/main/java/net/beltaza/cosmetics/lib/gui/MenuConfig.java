package net.beltaza.cosmetics.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.beltaza.cosmetics.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;

/**
 * A menu as a file describes it: the {@code layout} lines draw the chest, one symbol per slot, and
 * {@code items} says what each symbol shows and does.
 *
 * <pre>
 * menu:
 *   title: "&amp;8Cosmetics"
 *   layout: ["#########", "#P#N#C#R#"]
 *   filler-symbol: "#"
 * items:
 *   filler: { material: GRAY_STAINED_GLASS_PANE, name: " " }
 *   particles: { symbol: "P", action: particles, material: BLAZE_POWDER, name: "&amp;6Particles" }
 * </pre>
 */
public final class MenuConfig {

    /** The layout lines, one row of nine symbols each. */
    public record Layout(List<String> lines) {

        /** The slots showing the symbol, in fill order: row by row, left to right. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int row = 0; row < lines.size(); row++) {
                String line = lines.get(row);
                for (int column = 0; column < Math.min(9, line.length()); column++) {
                    if (line.charAt(column) == symbol) slots.add(row * 9 + column);
                }
            }
            return slots;
        }

        char at(int slot) {
            int row = slot / 9;
            int column = slot % 9;
            if (slot < 0 || row >= lines.size() || column >= lines.get(row).length()) return ' ';
            return lines.get(row).charAt(column);
        }
    }

    private static final String FILLER = "filler";

    private final String title;
    private final Layout layout;
    private final char fillerSymbol;
    /** By name, in file order. */
    private final Map<String, ItemSpec> items;
    private final Map<Character, ItemSpec> bySymbol;

    private MenuConfig(String title, Layout layout, char fillerSymbol, Map<String, ItemSpec> items,
                       Map<Character, ItemSpec> bySymbol) {
        this.title = title;
        this.layout = layout;
        this.fillerSymbol = fillerSymbol;
        this.items = items;
        this.bySymbol = bySymbol;
    }

    /**
     * Reads the menu whose layout lies at {@code layoutPath}; title, filler and content symbol are
     * its neighbours, the items the file's {@code items} section. What cannot be used is warned about
     * and left out.
     */
    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger logger) {
        int dot = layoutPath.lastIndexOf('.');
        String base = dot < 0 ? "" : layoutPath.substring(0, dot + 1);
        String title = yaml.getString(base + "title", "");
        // Warnings name the menu by its title, the one thing an admin sees of it.
        String where = "Menu '" + Text.strip(title) + "'";

        List<String> lines = new ArrayList<>(yaml.getStringList(layoutPath));
        if (lines.size() > 6) {
            logger.warning(where + ": " + layoutPath + " has " + lines.size() + " lines - a chest has at most 6, the rest is left out.");
            lines = lines.subList(0, 6);
        }
        for (int row = 0; row < lines.size(); row++) {
            if (lines.get(row).length() != 9) {
                logger.warning(where + ": " + layoutPath + " line " + (row + 1) + " '" + lines.get(row)
                        + "' is not 9 symbols - one symbol per slot.");
            }
        }
        char filler = symbol(yaml.getString(base + "filler-symbol", ""));
        char content = symbol(yaml.getString(base + "content-symbol", ""));

        Map<String, ItemSpec> items = new LinkedHashMap<>();
        Map<Character, ItemSpec> bySymbol = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("items");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection raw = section.getConfigurationSection(name);
                if (raw == null) continue;
                ItemSpec spec = new ItemSpec(symbol(raw.getString("symbol", "")), raw.getString("action"),
                        material(raw.getString("material", ""), where + " item " + name, logger),
                        raw.getString("name"), raw.getStringList("lore"));
                items.put(name, spec);
                if (spec.symbol() != '\0') bySymbol.putIfAbsent(spec.symbol(), spec);
            }
        }
        if (filler != '\0') bySymbol.putIfAbsent(filler, items.get(FILLER));

        // Every symbol the layout uses needs an item; the content symbol is the caller's to fill.
        Set<Character> ohneItem = new LinkedHashSet<>();
        for (String line : lines) {
            for (char symbol : line.toCharArray()) {
                if (symbol != content && bySymbol.get(symbol) == null) ohneItem.add(symbol);
            }
        }
        for (char symbol : ohneItem) {
            logger.warning(where + ": the layout symbol '" + symbol + "' has no item"
                    + (symbol == filler ? " - add one named '" + FILLER + "'" : "") + ", so its slots stay empty.");
        }
        return new MenuConfig(title, new Layout(List.copyOf(lines)), filler, items, bySymbol);
    }

    private static char symbol(String raw) {
        return raw == null || raw.isEmpty() ? '\0' : raw.charAt(0);
    }

    private static Material material(String raw, String where, Logger logger) {
        Material material = raw == null || raw.isBlank() ? null : Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
        if (material == null || !material.isAir() && !material.isItem()) {
            logger.warning(where + ": material '" + raw + "' is not an item - its slots stay empty.");
            return Material.AIR;
        }
        return material;
    }

    public Layout layout() {
        return layout;
    }

    public char fillerSymbol() {
        return fillerSymbol;
    }

    public String title() {
        return title;
    }

    /** As many rows as the layout has lines, at least one. */
    public int rows() {
        return Math.max(1, layout.lines().size());
    }

    /** The item of this name, or {@code null}. */
    public ItemSpec item(String name) {
        return items.get(name);
    }

    /** Puts every layout slot's item in, built with the values. */
    public void render(Inventory inventory, Map<String, String> values) {
        render(inventory, values, '\0');
    }

    /** Like {@link #render(Inventory, Map)}, leaving the slots of {@code skipSymbol} to the caller. */
    public void render(Inventory inventory, Map<String, String> values, char skipSymbol) {
        for (int slot = 0; slot < Math.min(inventory.getSize(), rows() * 9); slot++) {
            char symbol = layout.at(slot);
            if (symbol == skipSymbol) continue;
            ItemSpec spec = bySymbol.get(symbol);
            inventory.setItem(slot, spec == null ? null : Menu.displayOnly(spec.build(values)));
        }
    }

    /** The {@code previous} and {@code next} buttons show only when there is such a page; else the filler. */
    public void paging(Inventory inventory, int page, int pageCount) {
        if (page <= 0) fill(inventory, "previous");
        if (page + 1 >= pageCount) fill(inventory, "next");
    }

    /** The slots of that action get the filler. */
    public void fill(Inventory inventory, String action) {
        ItemSpec filler = items.get(FILLER);
        for (int slot : slotsOfAction(action)) {
            if (slot >= inventory.getSize()) continue;
            inventory.setItem(slot, filler == null ? null : Menu.displayOnly(filler.build(Map.of())));
        }
    }

    /** The slots whose item has that action. */
    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < rows() * 9; slot++) {
            ItemSpec spec = bySymbol.get(layout.at(slot));
            if (spec != null && action.equals(spec.action())) slots.add(slot);
        }
        return slots;
    }

    /** The action of the item at the slot, or {@code null}. */
    public String actionAt(int slot) {
        ItemSpec spec = bySymbol.get(layout.at(slot));
        return spec == null ? null : spec.action();
    }
}
