package net.beltaza.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.cosmetics.lib.gui.MenuConfig;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The menu library: layout slots, rendering, paging buttons and actions. */
class MenuConfigTest {

    /**
     * Slots are row*9+column: '<' at 9, 'e' at 10 to 16, '>' at 17, 'X' at 19 and '?' at 25; the
     * short fourth row and the unknown material are there to draw warnings.
     */
    private static final String FILE = """
            menu:
              title: "&8Test"
              layout: ["#########", "<eeeeeee>", "#X#####?#", "1234"]
              filler-symbol: "#"
              content-symbol: "e"
            items:
              filler: { material: GRAY_STAINED_GLASS_PANE, name: " " }
              previous: { symbol: "<", action: previous, material: ARROW }
              next: { symbol: ">", action: next, material: arrow }
              close: { symbol: "X", action: close, material: BARRIER, name: "&c%who%", lore: ["%who% %nope%"] }
              ghost: { symbol: "?", action: haunt, material: NOT_A_THING }
            """;

    @Test
    void layoutRendersPagesAndAnswersActions(@TempDir Path dir) throws Exception {
        new StandInServer(dir.toFile(), true, null);
        List<String> warnings = new ArrayList<>();
        MenuConfig menu = MenuConfig.load(Harness.yaml(FILE), "menu.layout", Harness.capture(warnings));

        assertTrue(warnings.stream().anyMatch(line -> line.contains("line 4 '1234' is not 9 symbols")));
        assertTrue(warnings.stream().anyMatch(line -> line.contains("symbol '1' has no item")));
        assertTrue(warnings.stream().anyMatch(line -> line.contains("material 'NOT_A_THING' is not an item")));
        assertTrue(warnings.stream().noneMatch(line -> line.contains("symbol 'e'")));
        assertEquals(List.of(10, 11, 12, 13, 14, 15, 16), menu.layout().slotsOf('e'));
        assertEquals(4, menu.rows());
        assertEquals("close", menu.actionAt(19));
        // Slot 0 is filler, which has no action, and slot 30 is the '4' of the short row, a symbol
        // with no item, so both give null.
        assertNull(menu.actionAt(0));
        assertNull(menu.actionAt(30));
        assertEquals(List.of(17), menu.slotsOfAction("next"));

        Inventory inventory = Bukkit.createInventory(null, menu.rows() * 9, menu.title());
        menu.render(inventory, Map.of("who", "Alex"), 'e');
        // The %who% token is filled from the map, the unknown %nope% is left as written, and item
        // text starts with a reset code.
        assertEquals("§r§cAlex", inventory.getItem(19).getItemMeta().getDisplayName());
        assertEquals(List.of("§rAlex %nope%"), inventory.getItem(19).getItemMeta().getLore());
        // Render leaves the content slot empty, and slot 25 stays empty because its item's
        // material was refused.
        assertNull(inventory.getItem(10));
        assertNull(inventory.getItem(25));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, inventory.getItem(0).getType());

        // On page 0 of 2 the previous button shows filler while next shows its arrow; on the last
        // page it is the other way round.
        menu.paging(inventory, 0, 2);
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, inventory.getItem(9).getType());
        assertEquals(Material.ARROW, inventory.getItem(17).getType());
        menu.render(inventory, Map.of(), 'e');
        menu.paging(inventory, 1, 2);
        assertEquals(Material.ARROW, inventory.getItem(9).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, inventory.getItem(17).getType());
    }
}
